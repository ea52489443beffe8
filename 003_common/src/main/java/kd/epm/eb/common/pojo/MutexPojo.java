/*
 * Carries one key string, readable through a getter.
 */
package kd.epm.eb.common.pojo;

public class MutexPojo {

    private String keyString;

    public MutexPojo() {
    }

    public String getKeyString() {
        return keyString;
    }
}
