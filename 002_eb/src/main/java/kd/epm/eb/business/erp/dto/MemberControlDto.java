/*
 * Decides, for one dimension and view, whether a member may be edited and whether a child may be
 * added under it. isAllowEdit looks only at controlNumbers. isAllowAddSub first reuses that check,
 * then consults the isAddSub switch and noChildControlNumbers. Both sets start empty, so a fresh
 * instance allows everything.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class MemberControlDto implements Serializable {

    private Long dimensionId;

    private Long viewId;

    public MemberControlDto(Long dimensionId, Long viewId){
        this.dimensionId = dimensionId;
        this.viewId = viewId;
    }

    /**
     * Defaults to true, so controlled members listed in noChildControlNumbers may get children
     * unless this switch is turned off.
     */
    private boolean isAddSub = true;
    /**
     * 受控（不可编辑）的编码set
     */
    private Set<String> controlNumbers = new HashSet<>(16);
    /**
     * 受控但仍允许新增下级的编码set
     */
    private Set<String> noChildControlNumbers = new HashSet<>(16);


    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public boolean isAddSub() {
        return isAddSub;
    }

    public void setAddSub(boolean addSub) {
        isAddSub = addSub;
    }

    public Set<String> getControlNumbers() {
        return controlNumbers;
    }

    public void setControlNumbers(Set<String> controlNumbers) {
        this.controlNumbers = controlNumbers;
    }

    public Set<String> getNoChildControlNumbers() {
        return noChildControlNumbers;
    }

    public void setNoChildControlNumbers(Set<String> noChildControlNumbers) {
        this.noChildControlNumbers = noChildControlNumbers;
    }

    /**
     * Only the member number is looked up; the stored dimensionId and viewId play no part in the
     * answer.
     */
    public boolean isAllowEdit(String number){
        //TODO isAllow不能只看编码 需要结合维度和视图判断
        return !getControlNumbers().contains(number);
    }

    /**
     * Example: with "A" controlled, isAddSub true and "A" in noChildControlNumbers, the result is
     * true; if "A" is missing from that set, the result is false; an uncontrolled "B" is always
     * true.
     */
    public boolean isAllowAddSub(String number) {
        boolean isControl = !isAllowEdit(number);
        if(!isControl){
            return true;
        }
        if(!isAddSub){
            return false;
        }else{
            return getNoChildControlNumbers().contains(number);
        }
    }
}
