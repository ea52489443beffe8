package kd.epm.eb.common.examine.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * Result of an examine check, from best to worst in the order of the severity.
 */
public enum ExamineCheckResultEnum {
    /**
     * Declared from best to worst by severity. index is the display/storage code and is not
     * ordered; compare results only through severity.
     */
    Pass(new MultiLangEnumBridge("通过", "ExamineCheckResultEnum_1", "epm-eb-common"), 1, 0),
    /**
     * Severity 1, so a later Pass is not worse, yet addExamineCheckResultForExamine still replaces
     * NoExamine with it.
     */
    NoExamine(new MultiLangEnumBridge("未校验", "ExamineCheckResultEnum_0", "epm-eb-common"), 0, 1),
    Annotation(new MultiLangEnumBridge("已批注", "ExamineCheckResultEnum_4", "epm-eb-common"), 4, 2),
    NoPassIgnore(new MultiLangEnumBridge("不通过（可忽略）", "ExamineCheckResultEnum_5", "epm-eb-common"), 5, 3),
    OverRange(new MultiLangEnumBridge("超出校验范围", "ExamineCheckResultEnum_6", "epm-eb-common"), 6, 4),
    NoPassCanAnnotation(new MultiLangEnumBridge("不通过（可批注）", "ExamineCheckResultEnum_3", "epm-eb-common"), 3, 5),
    NoPass(new MultiLangEnumBridge("不通过", "ExamineCheckResultEnum_2", "epm-eb-common"), 2, 6);

    private final MultiLangEnumBridge description;
    private final int index;
    private final int severity;

    ExamineCheckResultEnum(MultiLangEnumBridge description, int index, int severity) {
        this.description = description;
        this.index = index;
        this.severity = severity;
    }

    public MultiLangEnumBridge getDescription() {
        return description;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Whether the other result is worse than the current one (a missing current result is worse
     * than any).
     */
    public static boolean worse(ExamineCheckResultEnum current, ExamineCheckResultEnum other) {
        if (other == null) {
            return false;
        }
        // A null current result loses to any non-null one. Example: worse(Annotation, OverRange)
        // is true, because 4 > 2.
        return current == null || other.severity > current.severity;
    }
}
