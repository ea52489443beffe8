/*
 * Distinguishes the two kinds of permission target, a plain member or a custom property value,
 * pairing each with a localized label and a form identifier.
 */
package kd.epm.eb.common.permission.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum MemberType {

    MEMBER(getMEMBER(),"epm_entitymembertree"),
    PROPERTY(getPROPERTY(),"eb_custompropertyvalue");

    private MultiLangEnumBridge name;

    private String formId;

    MemberType(MultiLangEnumBridge name, String formId) {
        this.name = name;
        this.formId = formId;
    }

    private static MultiLangEnumBridge getMEMBER() {
        return new MultiLangEnumBridge("成员","MemberType_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getPROPERTY() {
        return new MultiLangEnumBridge("属性","MemberType_2", "epm-eb-common");
    }

    public String getFormId() {
        return formId;
    }

    /**
     * Resolves the label through loadKDString on every call instead of caching it.
     */
    public String getName(){
        return name.loadKDString();
    }
}
