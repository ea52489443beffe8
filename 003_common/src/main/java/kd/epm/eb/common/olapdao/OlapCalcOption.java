/*
 * Options for an OLAP calculation. Its only flag, returning the changed data, is off by default,
 * so callers must turn it on to receive changes.
 */
package kd.epm.eb.common.olapdao;

import java.io.Serializable;

/**
 * 计算选项
 */
public class OlapCalcOption implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 计算后返回变化的数据 */
    private boolean returnChangeData = false;

    public boolean isReturnChangeData() {
        return returnChangeData;
    }
    public void setReturnChangeData(boolean returnChangeData) {
        this.returnChangeData = returnChangeData;
    }
}
