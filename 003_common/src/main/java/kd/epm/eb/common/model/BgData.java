package kd.epm.eb.common.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * One budget cell of a model: its member number per dimension number and its value. Cells are
 * grouped by a data key of the form "modelId!Dim_member!Dim_member!..." in the order of the model's
 * dimensions, the form the control keys of a parameter take; the key without periods, version and
 * change type matches the cells of one control parameter over every period, version and change
 * type. Ignored cells take no part in the balance.
 */
public class BgData implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    public static final String DATA_KEY_SEPARATOR = "!";
    public static final String PERIOD_KEY_SEPARATOR = "_";

    private Long modelId;
    /**
     * Insertion ordered, so toString lists members in the order they were set. The data key order
     * comes from the dimensions passed instead.
     */
    private Map<String, String> memberMap = new LinkedHashMap<>(16);
    private BigDecimal value;
    private boolean ignore;

    /** A cell not read from a model, such as an amount still in transit. */
    public BgData() {
    }

    public BgData(Long modelId) {
        this.modelId = modelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setMember(String dimNumber, String memberNumber) {
        // Setting a dimension again replaces its member.
        memberMap.put(dimNumber, memberNumber);
    }

    public String getMemberNumber(String dimNumber) {
        return memberMap.get(dimNumber);
    }

    /** Member number per dimension number; the map itself. */
    public Map<String, String> getMemberMap() {
        return memberMap;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public boolean isIgnore() {
        return ignore;
    }

    public void setIgnore(boolean ignore) {
        this.ignore = ignore;
    }

    /** The full key: the member of every given dimension, in order. */
    public String getDataKey(Collection<Dimension> dimensions) {
        // For example, model 1 with Entity E1 and Account A1 gives "1!Entity_E1!Account_A1!",
        // always ending in "!".
        return getDataKey(dimensions, false);
    }

    /**
     * The key of the members of the given dimensions, in order; with withoutPeriodAndVersion the
     * year, period, budget period, version and change type members are left out.
     */
    public String getDataKey(Collection<Dimension> dimensions, boolean withoutPeriodAndVersion) {
        StringBuilder key = new StringBuilder(64);
        key.append(modelId).append(DATA_KEY_SEPARATOR);
        for (Dimension dimension : dimensions) {
            String dimNumber = dimension.getNumber();
            if (withoutPeriodAndVersion && isPeriodOrVersion(dimNumber)) {
                continue;
            }
            // A dimension the cell has no member for is written as "Dim_null", so keys of
            // incomplete cells still differ from complete ones.
            key.append(dimNumber).append('_').append(memberMap.get(dimNumber)).append(DATA_KEY_SEPARATOR);
        }
        return key.toString();
    }

    private static boolean isPeriodOrVersion(String dimNumber) {
        // Year, period, budget period, version and change type are dropped, so one key covers a
        // cell across all of them.
        return SysDimensionEnum.Year.getNumber().equals(dimNumber)
                || SysDimensionEnum.Period.getNumber().equals(dimNumber)
                || SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)
                || SysDimensionEnum.Version.getNumber().equals(dimNumber)
                || SysDimensionEnum.ChangeType.getNumber().equals(dimNumber);
    }

    /**
     * The period of the cell: year and period ("FY2024_M_M01") in a model with years and periods,
     * the budget period ("FY2024.M01") otherwise.
     */
    public String getPeriodKey(boolean ebByModel) {
        if (ebByModel) {
            // A missing year or period member shows as "null" in the key, for example
            // "FY2024_null".
            return memberMap.get(SysDimensionEnum.Year.getNumber()) + PERIOD_KEY_SEPARATOR
                    + memberMap.get(SysDimensionEnum.Period.getNumber());
        }
        return memberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
    }

    /** A copy with its own member map. */
    @Override
    public BgData clone() {
        try {
            BgData copy = (BgData) super.clone();
            // Without a new map, the copy would share and change the original's members. The
            // BigDecimal value can be shared because it is immutable.
            copy.memberMap = new LinkedHashMap<>(memberMap);
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return memberMap + "=" + value;
    }
}
