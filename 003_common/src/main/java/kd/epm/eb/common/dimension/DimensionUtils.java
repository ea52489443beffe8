/*
 * Five fixed sets of dimension keys are filled once in the static initializer and never changed by
 * this class. Each has one boolean lookup method that tests exact string membership. Some sets
 * hold both dimension numbers and member tree model keys, so one method can answer for either kind
 * of key. Others hold only one kind, so a caller must pass the matching kind of string or get
 * false.
 */
package kd.epm.eb.common.dimension;

import java.util.HashSet;
import java.util.Set;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * Represents a bunch of dimension utilities
 */
public final class DimensionUtils {

    /**
     * Mixes plain dimension names with the tree models from SysDimensionEnum plus one literal tree
     * model key, so hasDisable is true for either a name or a tree model of those dimensions.
     */
    private static final Set<String> DISABLE_DIMS = new HashSet<>();
    /**
     * Holds only tree model keys, so passing a dimension number to hasSimpleName gives false.
     */
    private static final Set<String> SIMPLE_NAME_DIMS = new HashSet<>();
    /**
     * Unlike SHOW_LONG_NAME_DIMS, this set also has the ChangeType and InternalCompany tree models
     * and holds no dimension numbers.
     */
    private static final Set<String> SHOW_DIM_MODEL = new HashSet<>();
    /**
     * Entity and Account appear here both by dimension number and by tree model, so
     * hasShowLongName matches either key for them.
     */
    private static final Set<String> SHOW_LONG_NAME_DIMS = new HashSet<>();
    private static final Set<String> PERIOD_DIMS = new HashSet<>();

    static {
        DISABLE_DIMS.add("Account");
        DISABLE_DIMS.add("DataType");
        DISABLE_DIMS.add("Version");
        DISABLE_DIMS.add("Metric");
        DISABLE_DIMS.add("Entity");
        DISABLE_DIMS.add("InternalCompany");
        DISABLE_DIMS.add(SysDimensionEnum.Entity.getMemberTreemodel());
        DISABLE_DIMS.add(SysDimensionEnum.Account.getMemberTreemodel());
        DISABLE_DIMS.add(SysDimensionEnum.DataType.getMemberTreemodel());
        DISABLE_DIMS.add(SysDimensionEnum.Version.getMemberTreemodel());
        DISABLE_DIMS.add(SysDimensionEnum.Metric.getMemberTreemodel());
        DISABLE_DIMS.add(SysDimensionEnum.InternalCompany.getMemberTreemodel());
        //自定义维度
        DISABLE_DIMS.add("epm_userdefinedmembertree");

        SIMPLE_NAME_DIMS.add(SysDimensionEnum.Entity.getMemberTreemodel());
        SIMPLE_NAME_DIMS.add(SysDimensionEnum.Account.getMemberTreemodel());
        SIMPLE_NAME_DIMS.add("epm_userdefinedmembertree");

        SHOW_DIM_MODEL.add(SysDimensionEnum.Entity.getMemberTreemodel());
        SHOW_DIM_MODEL.add(SysDimensionEnum.Account.getMemberTreemodel());
        SHOW_DIM_MODEL.add(SysDimensionEnum.ChangeType.getMemberTreemodel());
        SHOW_DIM_MODEL.add(SysDimensionEnum.InternalCompany.getMemberTreemodel());
        //自定义维度
        SHOW_DIM_MODEL.add("epm_userdefinedmembertree");

        // 对于这类维度，需要显示成长编码的形式
        SHOW_LONG_NAME_DIMS.add(SysDimensionEnum.Entity.getNumber());
        SHOW_LONG_NAME_DIMS.add(SysDimensionEnum.Account.getNumber());
        SHOW_LONG_NAME_DIMS.add(SysDimensionEnum.Entity.getMemberTreemodel());
        SHOW_LONG_NAME_DIMS.add(SysDimensionEnum.Account.getMemberTreemodel());
        //自定义维度
        SHOW_LONG_NAME_DIMS.add("epm_userdefinedmembertree");

        // Only dimension numbers are stored, so isPeriodNumber returns false for a tree model key
        // of these period dimensions.
        PERIOD_DIMS.add(SysDimensionEnum.BudgetPeriod.getNumber());
        PERIOD_DIMS.add(SysDimensionEnum.Year.getNumber());
        PERIOD_DIMS.add(SysDimensionEnum.Period.getNumber());
    }

    public static boolean hasDisable(String memberModel) {
        return DISABLE_DIMS.contains(memberModel);
    }

    public static boolean hasSimpleName(String memberModel) {
        return SIMPLE_NAME_DIMS.contains(memberModel);
    }

    /**
     * Reads SHOW_DIM_MODEL, not SHOW_LONG_NAME_DIMS; the two sets overlap only partly.
     */
    public static boolean isShowShowNumber(String memberTreeModel) {
        return SHOW_DIM_MODEL.contains(memberTreeModel);
    }

    public static boolean hasShowLongName(String memberTreeModel) {
        return SHOW_LONG_NAME_DIMS.contains(memberTreeModel);
    }

    public static boolean isPeriodNumber(String dimensionNumber) {
        return PERIOD_DIMS.contains(dimensionNumber);
    }

}
