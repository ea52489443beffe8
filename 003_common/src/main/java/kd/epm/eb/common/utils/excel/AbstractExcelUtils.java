package kd.epm.eb.common.utils.excel;

import java.io.Closeable;
import java.io.IOException;

/**
 * Excel 工具的基类
 */
public abstract class AbstractExcelUtils {

    /** Closes a stream, ignoring null and a failure to close. */
    protected static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        // Only IOException is swallowed. A runtime exception from close still propagates.
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing left to do with a stream that cannot be closed
        }
    }
}
