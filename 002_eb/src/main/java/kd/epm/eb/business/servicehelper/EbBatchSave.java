package kd.epm.eb.business.servicehelper;

import java.util.List;

import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;

/**
 * Writes cells to a cube in one batch: open with the save command (dimensions, measure, increment
 * or overwrite), add the cells, flush, and always close.
 */
public class EbBatchSave {

    private OlapConnection conn = null;

    private OlapDataWriter writer = null;

    public void open(String cubeNumber, SaveCommandInfo command) {
        conn = EbOlapServiceHelper.getOlapConnection(cubeNumber);
        conn.Open();
        writer = new OlapCommand(conn, command).CreateWriter();
    }

    /**
     * Adds one cell: the members of the data in the order of the dimension numbers (which must be
     * those of the save command), then its value.
     */
    public void add(List<String> dimNumbers, BgData data) {
        // The row has one slot per dimension plus the value at the end. For example, 3 dimensions
        // give a row of 4: three member numbers, then the value.
        Object[] row = new Object[dimNumbers.size() + 1];
        for (int i = 0; i < dimNumbers.size(); i++) {
            row[i] = data.getMemberNumber(dimNumbers.get(i));
        }
        row[dimNumbers.size()] = data.getValue();
        writer.write(row);
    }

    public void flush() {
        writer.flush();
    }

    /**
     * Closes the writer and the connection; safe when open failed or was never called.
     */
    public void close() {
        try {
            if (writer != null) {
                writer.close();
            }
        } finally {
            // These are cleared in finally, so the connection is closed even when closing the
            // writer throws. A later close does not close the writer again.
            writer = null;
            ShrekOlapUtils.close(conn);
            conn = null;
        }
    }
}
