/*
 * Carries one adjustment bill as a plain bean: its id, number and type, the base data it refers to
 * (each a BasicData of id, number and name) and its AdjustBillDetail rows. A caller fills it
 * through the no-argument constructor and setters. The getters return the stored objects
 * themselves.
 */
package kd.epm.eb.common.adjust;

import java.util.List;

public class AdjustBill {

    /**
     * billId is boxed, so it is null until setBillId runs; actual is a primitive and starts false.
     */
    private Long billId;
    private String billNumber;
    private String billType;
    private BasicData bizModel;
    private BasicData changeType;
    private BasicData currency;
    private BasicData dataType;
    /**
     * setDetailList keeps the caller's list by reference, so later changes to that list show
     * through getDetailList, which returns null before the list is set.
     */
    private List<AdjustBillDetail> detailList;
    private BasicData model;
    private BasicData version;
    private BasicData year;
    private boolean actual;

    public AdjustBill() {
    }

    public Long getBillId() {
        return billId;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public String getBillType() {
        return billType;
    }

    public BasicData getBizModel() {
        return bizModel;
    }

    public BasicData getChangeType() {
        return changeType;
    }

    public BasicData getCurrency() {
        return currency;
    }

    public BasicData getDataType() {
        return dataType;
    }

    public List<AdjustBillDetail> getDetailList() {
        return detailList;
    }

    public BasicData getModel() {
        return model;
    }

    public BasicData getVersion() {
        return version;
    }

    public BasicData getYear() {
        return year;
    }

    public boolean isActual() {
        return actual;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public void setBizModel(BasicData bizModel) {
        this.bizModel = bizModel;
    }

    public void setChangeType(BasicData changeType) {
        this.changeType = changeType;
    }

    public void setCurrency(BasicData currency) {
        this.currency = currency;
    }

    public void setDataType(BasicData dataType) {
        this.dataType = dataType;
    }

    public void setDetailList(List<AdjustBillDetail> detailList) {
        this.detailList = detailList;
    }

    public void setModel(BasicData model) {
        this.model = model;
    }

    public void setVersion(BasicData version) {
        this.version = version;
    }
}
