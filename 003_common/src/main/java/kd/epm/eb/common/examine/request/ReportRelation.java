package kd.epm.eb.common.examine.request;

import java.util.ArrayList;
import java.util.List;

public class ReportRelation {

    private String[] dimNumbers;
    private ArrayList<Object> floatRowMemberInfoList;
    private List<String[]> memberRelationList;

    public ReportRelation() {
    }

    public String[] getDimNumbers() {
        return dimNumbers;
    }

    public ArrayList<Object> getFloatRowMemberInfoList() {
        return floatRowMemberInfoList;
    }

    public List<String[]> getMemberRelationList() {
        return memberRelationList;
    }

    public void setDimNumbers(String[] dimNumbers) {
        this.dimNumbers = dimNumbers;
    }

    public void setFloatRowMemberInfoList(ArrayList<Object> floatRowMemberInfoList) {
        this.floatRowMemberInfoList = floatRowMemberInfoList;
    }

    public void setMemberRelationList(List<String[]> memberRelationList) {
        this.memberRelationList = memberRelationList;
    }
}
