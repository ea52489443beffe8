package kd.epm.eb.common.dimension.dimensionrelation.pojo;

import java.io.Serializable;

/**
 * An error of a member relation write: the data row it belongs to (0 for the whole write) and the
 * message.
 */
public class ErrorMark implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 0 stands for the whole write rather than a data row.
     */
    private int row;
    private String message;

    /**
     * Leaves row at 0 and message null.
     */
    public ErrorMark() {
    }

    public ErrorMark(int row, String message) {
        this.row = row;
        this.message = message;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        // For example, row 3 with message m gives "3:m".
        return row + ":" + message;
    }
}
