package kd.epm.eb.common.examine.bo;

import java.util.Map;

public class ExamineItem {

    private boolean relate;
    private Long datasetId;
    private String memberKey;
    private Map<String, String> members;

    public ExamineItem() {
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public Map<String, String> getMembers() {
        return members;
    }

    public void setRelate(boolean relate) {
        this.relate = relate;
    }

    public boolean isRelate() {
        return relate;
    }
}
