/*
 * Holds one mapping between an origin business object and a target business object, each given by
 * id and number, plus the entity number it belongs to. The four id and number fields can be set at
 * construction or through setters that return this, so calls can be chained.
 */
package kd.epm.eb.business.erp.dto.receive;

public class ErpMappingRelationInsertPojo {
    private String entityNumber;
    private Long originbizidLong;
    private String originbiznumberString;
    private Long targetbizidLong;
    private String targetbiznumberString;
    public ErpMappingRelationInsertPojo(){
    }
    /**
     * Leaves entityNumber null; it can only be filled through setEntityNumber.
     */
    public ErpMappingRelationInsertPojo(Long originbizidLong, String originbiznumberString, Long targetbizidLong, String targetbiznumberString){
        this.originbizidLong = originbizidLong;
        this.originbiznumberString = originbiznumberString;
        this.targetbizidLong = targetbizidLong;
        this.targetbiznumberString = targetbiznumberString;
    }

    public Long getOriginbizidLong() {
        return originbizidLong;
    }

    /**
     * Returns this so that setters can be chained after the no-argument constructor.
     */
    public ErpMappingRelationInsertPojo setOriginbizidLong(Long originbizidLong) {
        this.originbizidLong = originbizidLong;
        return this;
    }

    public String getOriginbiznumberString() {
        return originbiznumberString;
    }

    public ErpMappingRelationInsertPojo setOriginbiznumberString(String originbiznumberString) {
        this.originbiznumberString = originbiznumberString;
        return this;
    }

    public Long getTargetbizidLong() {
        return targetbizidLong;
    }

    public ErpMappingRelationInsertPojo setTargetbizidLong(Long targetbizidLong) {
        this.targetbizidLong = targetbizidLong;
        return this;
    }

    public String getTargetbiznumberString() {
        return targetbiznumberString;
    }

    public ErpMappingRelationInsertPojo setTargetbiznumberString(String targetbiznumberString) {
        this.targetbiznumberString = targetbiznumberString;
        return this;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /**
     * Unlike the other setters this one returns void, so it cannot sit inside a setter chain and
     * must be called as a separate statement.
     */
    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
