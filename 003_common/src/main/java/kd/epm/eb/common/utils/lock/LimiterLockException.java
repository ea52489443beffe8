/*
 * Business exception carrying a message, which LimiterLock shows as an error notification.
 */
package kd.epm.eb.common.utils.lock;

import kd.bos.exception.KDBizException;

public class LimiterLockException extends KDBizException {

    private static final long serialVersionUID = -1665137503757406153L;

    public LimiterLockException(String message) {
        super(message);
    }

}
