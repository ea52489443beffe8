package kd.epm.eb.common.utils.base;

/**
 * Stack of the calling thread as text, for logs.
 */
public class ThreadUtils {

    /**
     * The current thread's stack frames, one "class.method(file:line)" per line, leaving out the
     * frames of Thread, of this class and of the named class (the logger asking).
     */
    public static String getExcludedStackTraceElementString(String excludedClassName) {
        StringBuilder sb = new StringBuilder();
        // The first frames are Thread.getStackTrace and this method, which is why Thread and this
        // class are left out. A null name excludes nothing more.
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            String className = element.getClassName();
            if (Thread.class.getName().equals(className) || ThreadUtils.class.getName().equals(className)
                    || className.equals(excludedClassName)) {
                continue;
            }
            sb.append(element).append('\n');
        }
        return sb.toString();
    }
}
