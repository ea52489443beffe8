package kd.epm.eb.common.ebcommon.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常的文本
 */
public class ThrowableHelper {

    /**
     * The exception with its stack trace.
     */
    public static String toString(Throwable ex) {
        // A null exception gives empty text rather than "null".
        if (ex == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        ex.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * The message of the innermost cause that has one, else the exception's class name.
     */
    public static String getMessage(Throwable ex) {
        String message = null;
        // Walks the cause chain and keeps the last non-null message. For a wrapper "a" caused by
        // an exception "b", the result is "b". A cause that is the exception itself ends the walk.
        for (Throwable t = ex; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t.getMessage() != null) {
                message = t.getMessage();
            }
        }
        return message != null ? message : (ex == null ? "" : ex.getClass().getName());
    }

    /**
     * A short error line: the exception class and its message.
     */
    public static String printError(Throwable ex) {
        // The text looks like "IOException: b"; null gives empty text.
        return ex == null ? "" : ex.getClass().getSimpleName() + ": " + getMessage(ex);
    }
}
