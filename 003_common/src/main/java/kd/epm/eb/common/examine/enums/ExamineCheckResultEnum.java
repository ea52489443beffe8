package kd.epm.eb.common.examine.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum ExamineCheckResultEnum {
    NoExamine(new MultiLangEnumBridge("NoExamine", "ExamineCheckResultEnum_0", "epm-eb-common"), "0"),
    Pass(new MultiLangEnumBridge("Pass", "ExamineCheckResultEnum_1", "epm-eb-common"), "1"),
    NoPass(new MultiLangEnumBridge("NoPass", "ExamineCheckResultEnum_2", "epm-eb-common"), "2"),
    NoPassCanAnnotation(new MultiLangEnumBridge("NoPassCanAnnotation", "ExamineCheckResultEnum_3", "epm-eb-common"), "3"),
    Annotation(new MultiLangEnumBridge("Annotation", "ExamineCheckResultEnum_4", "epm-eb-common"), "4"),
    NoPassIgnore(new MultiLangEnumBridge("NoPassIgnore", "ExamineCheckResultEnum_5", "epm-eb-common"), "5"),
    OverRange(new MultiLangEnumBridge("OverRange", "ExamineCheckResultEnum_6", "epm-eb-common"), "6");

    private final MultiLangEnumBridge description;
    private final String index;

    ExamineCheckResultEnum(MultiLangEnumBridge description, String index) {
        this.description = description;
        this.index = index;
    }

    public String getDescription() {
        return description.loadKDString();
    }

    public String getIndex() {
        return index;
    }
}
