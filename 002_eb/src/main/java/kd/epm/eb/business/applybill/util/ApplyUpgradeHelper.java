/*
 * Wraps the apply template upgrade in a required transaction; any throwable marks it for rollback,
 * is logged and is rethrown as KDBizException carrying the original message.
 */
package kd.epm.eb.business.applybill.util;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;

public class ApplyUpgradeHelper {
    private static final Log log = LogFactory.getLog(ApplyUpgradeHelper.class);
    public static void applyUpgrade(IFormView view, Long modelId){
        try(TXHandle tx = TX.required()){
            try {
                ApplyTemplateUpgradeHelper.getInstance().upgrade (view, modelId);
            } catch (Throwable ex) {
                tx.markRollback();
                log.error(ex.getMessage(), ThrowableHelper.toString(ex));
                // The stack trace is only logged; callers see the message alone.
                throw new KDBizException(ex.getMessage());
            }
        }

    }
}
