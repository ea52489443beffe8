/*
 * Pairs one update SQL statement with its list of parameters so the two can be passed or
 * serialized together.
 */
package kd.epm.eb.business.report.reportupdate;

import java.io.Serializable;
import java.util.List;

/**
 * 保存了报表修改sql语句及参数的类
 *
 */
public class ReportUpdateSql implements Serializable {
    private String updateSql;
    /**
     * Each Object[] is one set of parameter values for updateSql. The constructor and setter store
     * the given list reference as it is.
     */
    private List<Object[]> updateParams;

    public ReportUpdateSql(String updateSql, List<Object[]> updateParams) {
        this.updateSql = updateSql;
        this.updateParams = updateParams;
    }

    public String getUpdateSql() {
        return updateSql;
    }

    public void setUpdateSql(String updateSql) {
        this.updateSql = updateSql;
    }

    public List<Object[]> getUpdateParams() {
        return updateParams;
    }

    public void setUpdateParams(List<Object[]> updateParams) {
        this.updateParams = updateParams;
    }
}
