package kd.epm.eb.common.dimension.dimensionrelation.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of a member relation write: the number of relation rows saved (-1 when the write failed)
 * and the errors found, by data row.
 */
public class RelationWriteResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * -1 marks a failed write.
     */
    private int count;
    private List<ErrorMark> errorMarkList = new ArrayList<>(16);

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /** The errors; the list itself, so callers add to it. */
    public List<ErrorMark> getErrorMarkList() {
        return errorMarkList;
    }

    public void setErrorMarkList(List<ErrorMark> errorMarkList) {
        this.errorMarkList = errorMarkList;
    }

    public boolean isSuccess() {
        // Depends only on the errors; count is not consulted.
        return errorMarkList.isEmpty();
    }
}
