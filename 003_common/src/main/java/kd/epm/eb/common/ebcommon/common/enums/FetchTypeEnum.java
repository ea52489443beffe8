package kd.epm.eb.common.ebcommon.common.enums;

/**
 * Fetch types of a ledger fetch formula (the fourth argument). Each names the ledger field that is
 * read: a local currency field when the formula gives no currency, the original currency field when
 * it does. Account formulas read balance fields and cash flow formulas read amount fields; a fetch
 * type without a field for the formula type has none.
 */
public enum FetchTypeEnum {
    QCYE("QCYE", "期初余额", AcctTypeEnum.ACCT, "beginlocal", "beginfor"),
    JFFSE("JFFSE", "借方发生额", AcctTypeEnum.ACCT, "debitlocal", "debitfor"),
    DFFSE("DFFSE", "贷方发生额", AcctTypeEnum.ACCT, "creditlocal", "creditfor"),
    QMYE("QMYE", "期末余额", AcctTypeEnum.ACCT, "endlocal", "endfor"),
    NCYE("NCYE", "年初余额", AcctTypeEnum.ACCT, "yearbeginlocal", "yearbeginfor"),
    BNJFLJ("BNJFLJ", "本年借方累计", AcctTypeEnum.ACCT, "yeardebitlocal", "yeardebitfor"),
    BNDFLJ("BNDFLJ", "本年贷方累计", AcctTypeEnum.ACCT, "yearcreditlocal", "yearcreditfor"),
    FSE("FSE", "发生额", AcctTypeEnum.ACCTCF, "amountlocal", "amountfor"),
    BNLJ("BNLJ", "本年累计", AcctTypeEnum.ACCTCF, "yearamountlocal", "yearamountfor");

    private final String value;
    private final String name;
    private final AcctTypeEnum acctType;
    private final String localField;
    private final String foreignField;

    FetchTypeEnum(String value, String name, AcctTypeEnum acctType, String localField, String foreignField) {
        this.value = value;
        this.name = name;
        this.acctType = acctType;
        this.localField = localField;
        this.foreignField = foreignField;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * The field that the fetch type reads for the formula type (an AcctTypeEnum index; null means an
     * account formula) and currency (null or 0 means local currency); null when the fetch type is
     * unknown or does not apply to the formula type.
     */
    public static String getField(String fetchType, String formulaType, Long currencyId) {
        // A null formula type counts as ACCT. Any other text must equal an AcctTypeEnum index
        // exactly.
        String type = formulaType == null ? AcctTypeEnum.ACCT.index : formulaType;
        for (FetchTypeEnum fetch : values()) {
            // Both the value and the formula type must match. For example, FSE with ACCT finds
            // nothing and returns null, since FSE belongs to ACCTCF.
            if (fetch.value.equals(fetchType) && fetch.acctType.index.equals(type)) {
                // For example, QMYE with ACCT and a currency of null or 0 gives endlocal; any
                // other currency id gives endfor.
                return currencyId == null || currencyId.longValue() == 0L ? fetch.localField : fetch.foreignField;
            }
        }
        return null;
    }
}
