/*
 * Classifies the entries of a range picker into four categories: member, member property, variable
 * and system variable. Each category carries a numeric index string and a description. A category
 * can be looked up by index through ofIndex, or by a separate letter code through of.
 */
package kd.epm.eb.common.enums.dimensionEnums;

public enum RangeF7PropertyCataEnum {
    Member("1", "dimMember"),
    Property("2", "dimMemProperty"),
    Var("3", "dimVar"),
    SysVar("4","dimSysVar");
    private String index;
    private String description;

    RangeF7PropertyCataEnum(String index, String description) {
        this.index = index;
        this.description = description;
    }

    public String getIndex() {
        return index;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The letter codes do not follow index order: "B" gives Var (index "3") and "C" gives Property
     * (index "2"). Any other letter, "D" included, returns null, and a null type throws
     * NullPointerException from the string switch.
     */
    public static RangeF7PropertyCataEnum of(String type){
        RangeF7PropertyCataEnum result = null;
        switch (type){
            case "A" :
                result = RangeF7PropertyCataEnum.Member;
                break;
            case "B" :
                result = RangeF7PropertyCataEnum.Var;
                break;
            case "C" :
                result = RangeF7PropertyCataEnum.Property;
                break;
            case "E" :
                result = RangeF7PropertyCataEnum.SysVar;
                break;
        }
        return result;
    }
    /**
     * Returns null when no index matches, including for a null argument, because equals(null) is
     * false.
     */
    public static RangeF7PropertyCataEnum ofIndex(String index){
        for(RangeF7PropertyCataEnum item : RangeF7PropertyCataEnum.values()){
            if(item.getIndex().equals(index)){
                return item;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "RangeF7PropertyCataEnum{" +
                "index='" + index + '\'' +
                ", description='" + description + '\'' +
                '}';
    }
}
