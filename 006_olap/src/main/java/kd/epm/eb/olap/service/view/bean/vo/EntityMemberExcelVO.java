/*
 * Extends the Excel member row with owner and executor id, name and number, a custom property
 * string and a currency id for entity members. The owner and executor name/number accessors
 * override those inherited from MemberExcelVO, so calls on an instance of this class read and
 * write the fields declared here, not the parent's private fields. The three id fields start at 0L
 * instead of null.
 */
package kd.epm.eb.olap.service.view.bean.vo;

public class EntityMemberExcelVO extends MemberExcelVO {

    private Long ownerId = 0L;
    private String ownerName;
    private String ownerNumber;

    private Long executorId = 0L;
    private String executorName;
    private String executorNumber;

    /**
     * customProperty and currencyId have no counterpart in MemberExcelVO, MemberVO or IMemberVO.
     */
    private String customProperty;
    private Long currencyId = 0L;
    
    public void setOwnerId(Long ownerId){
        this.ownerId = ownerId;
    }

    public Long getOwnerId(){
        return ownerId;
    }

    public String getOwnerName(){
        return ownerName;
    }
    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getOwnerNumber() {
        return ownerNumber;
    }
    public void setOwnerNumber(String ownerNumber) {
        this.ownerNumber = ownerNumber;
    }

    public void setExecutorId(Long executorId) {
        this.executorId = executorId;
    }
    public Long getExecutorId(){
        return executorId;
    }

    public String getExecutorName() {
        return executorName;
    }
    public void setExecutorName(String executorName) {
        this.executorName = executorName;
    }
    public String getExecutorNumber() {
        return executorNumber;
    }

    public void setExecutorNumber(String executorNumber) {
        this.executorNumber = executorNumber;
    }
    
    public String getCustomProperty() {
        return customProperty;
    }

    public void setCustomProperty(String customProperty) {
        this.customProperty = customProperty;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getCurrencyId(){
        return currencyId;
    }

}
