/*
 * Keys and preset member lists for a dimension view with a left and a right tree. It holds the
 * tree controls, entry entities, select, clear, expand and collapse buttons, the per-side node and
 * cache keys, and the preset member numbers of several dimensions. Left and right keys mirror each
 * other, differing only by a prefix or a trailing 1, so code for one side can pick its keys by
 * side.
 */
package kd.epm.eb.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public interface DimensionViewConstant {
    /**
     * Each LEFT_ button key has a RIGHT_ twin with the same suffix.
     */
    String LEFT_SELECTALL = "leftselectall";
    String LEFT_CLEANALL = "leftcleanall";
    String LEFT_OPENALL = "leftopenall";
    String LEFT_CLOSEALL = "leftcloseall";
    String RIGHT_SELECTALL = "rightselectall";
    String RIGHT_CLEANALL = "rightcleanall";
    String RIGHT_OPENALL = "rightopenall";
    String RIGHT_CLOSEALL = "rightcloseall";
    String BTN_ADD_SELECT = "addselect";
    String BTN_ADD_SUBLEVEL = "addsublevel";
    String BTN_ADD_SAMELEVEL = "addsamelevel";
    /**
     * BTN_REMOVE and BACK below share the value remove, so an event key matching one also matches
     * the other.
     */
    String BTN_REMOVE = "remove";
    String BTN_REMOVEALL = "removeall";
    String BTN_ENTRYSELECT = "go";
    String BTN_ENTRYSELECTALL = "allgo";
    String BTN_ENTRYBACK = "back";
    String BTN_ENTRYBACKALL = "allback";
    String BTN_CONFIRM = "btn_confirm";

    String LEFT_TREE = "lefttreeview";
    String RIGHT_TREE = "righttreeview";
    String LEFT_TREEIDS = "lefttreeids";
    String RIGHT_TREEIDS = "righttreeids";

    String LEFT_CURRENTNODE = "left_curNode";
    String RIGHT_CURRENTNODE = "right_curNode";
    String LEFT_ROOTNODEID = "left_rootNodeId";
    String RIGHT_ROOTNODEID = "right_rootNodeId";
    String ROOT_NODE = "rootNode";

    String LEFT_ENTRYENTITY = "treeentryentity";
    /**
     * The right entry entity key is the left one with a trailing 1.
     */
    String RIGHT_ENTRYENTITY = "treeentryentity1";

    String LEFT_SELECTNODES = "left_selectNode";
    String RIGHT_SELECTNODES = "right_selectNode";



    /**
     * The L and R prefixes mark the left and right side's result, focus and old-cache keys.
     */
    String LRESULT = "lresult";
    String LFOCUS = "lfocus";
    String LOLDCACHE = "loldcache";
    String RRESULT = "rresult";
    String RFOCUS = "rfocus";
    String ROLDCACHE = "roldcache";

    /**
     * GO's value is add, not go; the value go belongs to BTN_ENTRYSELECT.
     */
    String GO = "add";
    String BACK = "remove";

    /**
     * Same value as BgTaskExecuteConstant.ENTRYENTITY_ORGLIST.
     */
    String ENTRYENTITY = "entryentity";
    //*******************DimensionView* preset member ***********************

    List<String> CHANGETYPE_VIEW_PRESET_LEVEL_ONE = Collections.unmodifiableList(Arrays.asList(
            "CurrentPeriod",
            "EndingBalance",
            "BOP",
            "YTD",
            "EBChanges"));

    /**
     * Its first five entries equal the level-one list above in the same order; the rest appear
     * only here. Being an unmodifiable view over Arrays.asList, any add, remove or set call throws
     * UnsupportedOperationException.
     */
    List<String> CHANGETYPE_VIEW_ALL_PRESET = Collections.unmodifiableList(Arrays.asList(
            "CurrentPeriod",
            "EndingBalance",
            "BOP",
            "YTD",
            "EBChanges",
            "ControlChanges",
            "Occupation",
            "Execute",
            "ActualChanges",
            "DataIntegration"));

    /**
     * singletonList is also immutable; its one entry is the first entry of the full internal
     * company list below.
     */
    List<String> INTERNALCOMPANY_VIEW_PRESET_LEVEL_ONE =
            Collections.singletonList("ICTotal");

    List<String> INTERNALCOMPANY_VIEW_ALL_PRESET = Collections.unmodifiableList(Arrays.asList(
            "ICTotal",
            "ICNone",
            "ICEntity",
            "ICOEntity"));

    List<String> AUDITTRAIL_VIEW_ALL_PRESET = Collections.unmodifiableList(Arrays.asList(
            "EntityInput",
            "AuditTrail",
            "ADJE",
            "ATTotal",
            "AutoCWP",
            "BudgetOccupation"
    ));

    /**
     * The first entry here and in the metric, data type and version lists is the word from the
     * constant's own name, followed by the other members.
     */
    List<String> CURRENCY_VIEW_ALL_PRESET = Collections.unmodifiableList(Arrays.asList(
            "Currency",
            "CNY",
            "CNone"));

    List<String> METRIC_VIEW_ALL_PRESET = Collections.unmodifiableList(Arrays.asList(
            "Metric",
            "Money",
            "Amount",
            "UnitPrice"));

    List<String> DATATYPE_VIEW_ALL_PRESET = Collections.unmodifiableList(Arrays.asList(
            "DataType",
            "Actual",
            "Budget",
            "RollBudget"));

    List<String> VERSION_VIEW_ALL_PRESET = Collections.unmodifiableList(Arrays.asList(
            "Version",
            "ACTUAL",
            "VNone"));
}
