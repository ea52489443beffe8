/*
 * Mutable container for the scope of an approval type: its bill number, audit object, dimension
 * view, requested member numbers and templates, a main dimension, and a map from Long keys to
 * Integer counts. Each field has a getter and setter pair with no validation, defaulting or
 * copying. Collections passed in are shared with the caller, and every field stays null until it
 * is set.
 */
package kd.epm.eb.common.approvetype;

import java.util.Map;
import java.util.Set;

public class ApproveTypeScope {

    // 审批类型单据编码
    private String number;
    // 审批类型审批对象
    private String auditType;
    // 维度视图
    private Long dimViewId;
    // 申请维度成员
    private Set<String> dimMemNumbers;
    // 申请模板
    private Set<String> tempNumbers;
    // 维度
    private String mainDim;
    // 模板id
    private Set<Long> tempIds;
    // 维度-成批成员
    private Map<Long, Integer> dimMemMap;

    /**
     * Kept apart from tempNumbers and tempIds; nothing in this class links the three template
     * collections, so callers must keep them consistent themselves.
     */
    private Set<String> tempMembers;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getAuditType() {
        return auditType;
    }

    public void setAuditType(String auditType) {
        this.auditType = auditType;
    }

    public Long getDimViewId() {
        return dimViewId;
    }

    public void setDimViewId(Long dimViewId) {
        this.dimViewId = dimViewId;
    }

    public Set<String> getDimMemNumbers() {
        return dimMemNumbers;
    }

    public void setDimMemNumbers(Set<String> dimMemNumbers) {
        this.dimMemNumbers = dimMemNumbers;
    }

    public Set<String> getTempNumbers() {
        return tempNumbers;
    }

    public void setTempNumbers(Set<String> tempNumbers) {
        this.tempNumbers = tempNumbers;
    }

    public String getMainDim() {
        return mainDim;
    }

    public void setMainDim(String mainDim) {
        this.mainDim = mainDim;
    }

    public Set<Long> getTempIds() {
        return tempIds;
    }

    public void setTempIds(Set<Long> tempIds) {
        this.tempIds = tempIds;
    }

    /**
     * Returns the stored map itself, so changes made through it alter this scope.
     */
    public Map<Long, Integer> getDimMemMap() {
        return dimMemMap;
    }

    public void setDimMemMap(Map<Long, Integer> dimMemMap) {
        this.dimMemMap = dimMemMap;
    }

    public Set<String> getTempMembers() {
        return tempMembers;
    }

    public void setTempMembers(Set<String> tempMembers) {
        this.tempMembers = tempMembers;
    }


}
