package kd.epm.eb.common.examine.bo;

import java.util.List;

public class ExamineCheckMemGroup {

    private Object dimIndex;
    private List<Object> dimNums;
    private String examineNumber;
    private List<Object> memberKeys;

    public ExamineCheckMemGroup() {
    }

    public Object getDimIndex() {
        return dimIndex;
    }

    public List<Object> getDimNums() {
        return dimNums;
    }

    public String getExamineNumber() {
        return examineNumber;
    }

    public List<Object> getMemberKeys() {
        return memberKeys;
    }
}
