/*
 * Closes OLAP and other resources, and builds the names used for OLAP cubes and sandboxes. close
 * accepts a mix of objects and routes each one by type. Reader, writer and Closeable failures are
 * logged and ignored; connection failures are not caught. The cube number helpers return null when
 * the dataset id or number is missing, so callers can tell that there is no usable cube.
 */
package kd.epm.eb.common.shrek.util;

import java.io.Closeable;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.ObjUtils;

public class ShrekOlapUtils {

    public static final Log log = LogFactory.getLog(ShrekOlapUtils.class);

    /**
     * Null elements are skipped. A non-null object of an unsupported type throws, but any elements
     * before it in the array have already been closed.
     */
    public static void close(Object... elements) {
        if (elements == null) {
            return;
        }

        for (Object element : elements) {
            if (element instanceof OlapConnection) {
                close((OlapConnection) element);
            } else if (element instanceof OlapDataReader) {
                close((OlapDataReader) element);
            } else if (element instanceof OlapDataWriter) {
                close((OlapDataWriter) element);
            } else if (element instanceof Closeable) {
                close((Closeable) element);
            } else if (element != null) {
                throw new KDBizException("unsupported element");
            }
        }
    }

    /**
     * Closes only connections that are still open. Any exception thrown by Close is not caught and
     * reaches the caller.
     */
    private static void close(OlapConnection conn) {
        if (conn != null && !conn.isClosed()) {
            conn.Close();
        }
    }

    private static void close(OlapDataReader reader) {
        if (reader != null) {
            try {
                reader.close();
            }catch (Exception ex){
                log.error("close olapDataReader error: ", ex);
            }
        }
    }

    private static void close(OlapDataWriter writer) {
        if (writer != null) {
            try {
                writer.close();
            }catch (Exception ex){
                log.error("close olapDataWriter error: ", ex);
            }
        }
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            }catch (Exception ex){
                log.error("close closeable error: ", ex);
            }
        }
    }

    public static String getCubeNumber(Model model) {
        if (model != null && !StringUtils.isEmpty(model.getCubeNumber())) {
            return model.getCubeNumber();
        } else {
            return null;
        }
    }

    /**
     * Returns null unless the dataset has a non-empty number and a non-zero id.
     */
    public static String getCubeNumber(Dataset dataset) {
        if(null != dataset && !StringUtils.isEmpty(dataset.getNumber())) {
            return getCubeNumber(dataset.getNumber(), dataset.getId());
        } else {
            return null;
        }
    }

    public static String getSandboxName(int boxSeq) {
        return "FMONEYANA" + boxSeq;
    }

    /**
     * Neither argument is checked for null. The tenant id is read from the current RequestContext.
     */
    public static String getCubeCaption(Model model, Dataset dataset) {
        return model
                .getNumber() + "(" + dataset.getNumber() + "," + RequestContext.get().getTenantId() + ")";
    }

    /**
     * Builds the cube number by plain concatenation; for example, number "DS01" with id 123 gives
     * "CUBEDS01123".
     */
    public static String getCubeNumber(String datasetNumberString, Long datasetIdLong) {
        if (ObjUtils.nullOrZero(datasetIdLong) || org.apache.commons.lang3.StringUtils.isBlank(datasetNumberString)) {
            return null;
        }
        return "CUBE" + datasetNumberString + datasetIdLong;
    }

}
