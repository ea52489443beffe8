package kd.epm.eb.common.entity.impExp;

import java.io.Serializable;

/**
 * A title over a run of export columns: its text and the first and last column index (0-based,
 * inclusive) it spans.
 */
public class TitleGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String groupName;
    private final int beginIndex;
    private final int endIndex;

    /**
     * Immutable. Both indexes are inclusive, so a group over one column has beginIndex equal to
     * endIndex, e.g. 2 and 2.
     */
    public TitleGroup(String groupName, int beginIndex, int endIndex) {
        this.groupName = groupName;
        this.beginIndex = beginIndex;
        this.endIndex = endIndex;
    }

    public String getGroupName() {
        return groupName;
    }

    public int getBeginIndex() {
        return beginIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }
}
