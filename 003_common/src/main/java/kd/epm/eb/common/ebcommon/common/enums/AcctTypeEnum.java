package kd.epm.eb.common.ebcommon.common.enums;

/**
 * Ledger fetch formula types: an account balance formula and a cash flow item formula. The index is
 * the formula's function name, the first part of a formula model's text.
 */
public enum AcctTypeEnum {
    ACCT("ACCT"),
    ACCTCF("ACCTCF");

    /**
     * FetchTypeEnum.getField compares this text exactly.
     */
    public final String index;

    AcctTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
