/*
 * Builds the comma-separated field list that is selected when loading view members. Every request
 * starts from the common fields, and a page key with its own constant appends that constant's
 * extra fields.
 */
package kd.epm.eb.common.enums.dimensionEnums;

public enum ViewMemberSelectFieldsEnum{
    common("","id,name,number,shownumber,dseq,parent,aggoprt,modifier.name,modifydate,isleaf,level,disable,refview.name,view.name,showchildren,isoffsetentry,memberid"),
    Entity_V("epm_entitymembertree",",isinnerorg,isouterorg"),
    ;
    private String memberKey;
    private String selectFileds;

    ViewMemberSelectFieldsEnum(String memberKey, String selectFileds) {
        this.memberKey = memberKey;
        this.selectFileds = selectFileds;
    }

    /**
     * Example: "epm_entitymembertree" gives the common list followed by ",isinnerorg,isouterorg".
     * An unmatched or null key returns only the common fields.
     */
    public static String getSelectFields(String memberKey) {
        StringBuilder sb = new StringBuilder(common.selectFileds);
        for(ViewMemberSelectFieldsEnum value : values()) {
            if (value.memberKey.equals(memberKey)) {
                // Each suffix starts with a comma, so it can be appended to the common list
                // directly.
                sb.append(value.selectFileds);
                return sb.toString();
            }
        }
        return sb.toString();
    }
}
