/*
 * Lists which member properties each dimension tree page shows when members are displayed under a
 * view. Each constant pairs a page key with an ordered array of property keys, and "all" holds the
 * widest list. getShowList looks up the constant for a given key and fails loudly when none
 * exists. Pages without their own constant, such as the account tree, therefore cannot use this
 * lookup unless they ask for "all".
 */
package kd.epm.eb.common.enums.dimensionEnums;

public enum ViewShowProperyEnum {
    ALL("all",new String[]{"number","shownumber1","name","aggoprt","storagetype","accounttype","drcrdirect","datatype","currency",
            "isinnerorg","effdate","expdate","formulaname","vtype","isagg","modifier","modifytime","modifydate","description",
        "bizchangetype","bizeffdate","orgcata","disable","view","isleaf","showchildren","memberref1","isoffsetentry"}),
    ENTITY("epm_entitymembertree", new String[]{"number","shownumber1","name","aggoprt","modifier","modifydate",
            "disable","view","isleaf1","showchildren","isoffsetentry","memberref1","description"}),
    AUDITTRIAL("epm_audittrialmembertree", new String[]{"number","shownumber1","name","aggoprt","modifier","modifydate","description"}),
    CHANGETYPE("epm_changetypemembertree", new String[]{"number","shownumber1","name","aggoprt","formulaname","modifier","modifydate","view","isleaf1","showchildren","memberref1","description"}),
    USERDEFINED("epm_userdefinedmembertree", new String[]{"number","shownumber1","name","aggoprt","modifier","modifydate","disable","view","isleaf1","showchildren","memberref1","description"}),
    BUDGETPERIOD("epm_bperiodmembertree", new String[]{"number","shownumber1","name","aggoprt","effdate","expdate","modifier","modifydate"}),
    INTERNALCOMPANY("epm_icmembertree", new String[]{"number","shownumber1","name","aggoprt","modifier","modifydate","disable","view","isleaf1","showchildren","memberref1","description"}),

    ;

    /**
     * Page key matched by getShowList.
     */
    private String sign;

    /**
     * Property keys in display order for that page.
     */
    private String[] showlist;

    ViewShowProperyEnum(String sign,String[] showlist){
        this.sign = sign;
        this.showlist = showlist;
    }


    /**
     * Scans the constants in declaration order and returns the list of the first one whose key
     * equals sign. A null sign throws NullPointerException. An unknown sign throws
     * RuntimeException, so callers get either a list or an exception, never null or an empty
     * array.
     */
    public static String[] getShowList(String sign) {
        for(ViewShowProperyEnum d : ViewShowProperyEnum.values()) {
            if (sign.equals(d.sign)){
                return d.showlist;
            }
        }
        throw new RuntimeException(String.format("not found DimTypesEnum by number:%s", sign));
    }

}
