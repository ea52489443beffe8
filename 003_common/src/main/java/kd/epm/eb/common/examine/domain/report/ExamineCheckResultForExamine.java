/*
 * Mutable, serializable result of one examine rule. It holds the rule's number, id and dto, the
 * overall result enum, the member, dimension and view maps noted below, and the per-item results.
 * Items accumulate through addExamineCheckResultItem into a list that starts empty, while every
 * other field starts null until set.
 */
package kd.epm.eb.common.examine.domain.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;

public class ExamineCheckResultForExamine implements Serializable {

    /**
     * Fixed version id, so serialized forms stay compatible as long as the fields are unchanged.
     */
    private static final long serialVersionUID = 8152810611872652457L;

    private String examineNumber;

    private Long examineId;

    private ExamineDto examineDto;

    private ExamineCheckResultEnum examineCheckResultEnum;

    // 相同的维度成员
    private Map<String, String> sameMembers;

    // 不同的维度
    private List<String> diffDimensions;

    // 成员键对应的使用维度
    private Map<String, Set<String>> memberKeyUsedDimMap;

    // 检核结果项
    private List<ExamineCheckResultItem> examineCheckResultItemList = new ArrayList<>(16);

    // 视图
    private Map<String, Long> viewMap;

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    public Long getExamineId() {
        return examineId;
    }

    public void setExamineId(Long examineId) {
        this.examineId = examineId;
    }

    public  String getExamineNumber() {
        return examineNumber;
    }

    public void setExamineNumber( String examineNumber) {
        this.examineNumber = examineNumber;
    }

    public ExamineDto getExamineDto() {
        return examineDto;
    }

    public void setExamineDto(ExamineDto examineDto) {
        this.examineDto = examineDto;
    }

    public ExamineCheckResultEnum getExamineCheckResultEnum() {
        return examineCheckResultEnum;
    }

    public void setExamineCheckResultEnum(ExamineCheckResultEnum examineCheckResultEnum) {
        this.examineCheckResultEnum = examineCheckResultEnum;
    }

    public Map<String, String> getSameMembers() {
        return sameMembers;
    }

    public void setSameMembers(Map<String, String> sameMembers) {
        this.sameMembers = sameMembers;
    }

    public List<String> getDiffDimensions() {
        return diffDimensions;
    }

    public void setDiffDimensions(List<String> diffDimensions) {
        this.diffDimensions = diffDimensions;
    }

    public Map<String, Set<String>> getMemberKeyUsedDimMap() {
        return memberKeyUsedDimMap;
    }

    public void setMemberKeyUsedDimMap(Map<String, Set<String>> memberKeyUsedDimMap) {
        this.memberKeyUsedDimMap = memberKeyUsedDimMap;
    }

    /**
     * Returns the live list, not a copy, so changes made through it show up here.
     */
    public List<ExamineCheckResultItem> getExamineCheckResultItemList(){
        return examineCheckResultItemList;
    }

    /**
     * Replaces the list outright; passing null makes a later addExamineCheckResultItem throw
     * NullPointerException.
     */
    public void setExamineCheckResultItemList(List<ExamineCheckResultItem> examineCheckResultItemList) {
        this.examineCheckResultItemList = examineCheckResultItemList;
    }

    /**
     * Appends to whichever list is current, including one supplied through the setter, so a
     * caller-owned list is modified too.
     */
    public void addExamineCheckResultItem(ExamineCheckResultItem examineCheckResultItem){
        examineCheckResultItemList.add(examineCheckResultItem);
    }

}
