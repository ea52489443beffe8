/*
 * Immutable ledger period value: the id, number and end date are set once in the constructor and
 * only read after that.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * 总账会计期间：id、编码及结束日期
 */
public class GlPeriod implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String number;
    /**
     * Date is mutable and is stored as given, so getEndDate returns the same Date instance the
     * caller passed in.
     */
    private final Date endDate;

    public GlPeriod(Long id, String number, Date endDate) {
        this.id = id;
        this.number = number;
        this.endDate = endDate;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public Date getEndDate() {
        return endDate;
    }
}
