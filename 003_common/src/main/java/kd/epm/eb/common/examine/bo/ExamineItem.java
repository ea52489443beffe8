package kd.epm.eb.common.examine.bo;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One member combination an examine formula reads: the dataset it reads from, its key (as the
 * formula's member group gives it) and its dimension -> member numbers. Related when it can touch
 * the range being checked.
 */
public class ExamineItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts false; only setRelate changes it.
     */
    private boolean relate;
    private Long datasetId;
    private String memberKey;
    /**
     * A new empty map for the no-arg constructor; setMembers and the full constructor replace it
     * with the caller's map, which may be null.
     */
    private Map<String, String> members = new LinkedHashMap<>(8);

    public ExamineItem() {
    }

    public ExamineItem(Long datasetId, String memberKey, Map<String, String> members) {
        this.datasetId = datasetId;
        this.memberKey = memberKey;
        this.members = members;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public Map<String, String> getMembers() {
        return members;
    }

    public void setMembers(Map<String, String> members) {
        this.members = members;
    }

    public void setRelate(boolean relate) {
        this.relate = relate;
    }

    public boolean isRelate() {
        return relate;
    }
}
