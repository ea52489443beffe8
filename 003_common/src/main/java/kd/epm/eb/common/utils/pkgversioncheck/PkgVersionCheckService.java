package kd.epm.eb.common.utils.pkgversioncheck;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Asks whether a platform class is present, and how new the package that holds it is (from the
 * Implementation-Version of its jar), so that features needing a newer client can be turned off.
 */
public class PkgVersionCheckService {

    private static final PkgVersionCheckService INSTANCE = new PkgVersionCheckService();

    private final Map<String, Boolean> classPresent = new ConcurrentHashMap<>(16);

    public static PkgVersionCheckService getInstance() {
        return INSTANCE;
    }

    /** True when the class can be loaded; answers are kept. */
    public boolean hasClass(String className) {
        if (className == null) {
            return false;
        }
        // Both answers are kept, so a class that becomes loadable later is still reported missing
        // under the same name.
        return classPresent.computeIfAbsent(className, name -> load(name) != null);
    }

    /**
     * True when the package of the class is at least the given version (compared part by part as
     * numbers). A missing class gives false; a class whose version is not known gives defaultValue.
     */
    public boolean checkPkgVersionOverOrDefault(String className, String version, boolean defaultValue) {
        // Unlike hasClass, the class is loaded again on every call.
        Class<?> clazz = load(className);
        if (clazz == null) {
            return false;
        }
        Package pkg = clazz.getPackage();
        String current = pkg == null ? null : pkg.getImplementationVersion();
        if (current == null || version == null) {
            // The jar has no Implementation-Version, or no version was asked for.
            return defaultValue;
        }
        return compare(current, version) >= 0;
    }

    private static Class<?> load(String className) {
        try {
            // initialize is false, so static initialisers of the checked class do not run; any
            // Throwable, linkage errors included, counts as a missing class.
            return Class.forName(className, false, PkgVersionCheckService.class.getClassLoader());
        } catch (Throwable e) {
            return null;
        }
    }

    static int compare(String v1, String v2) {
        // Dots and hyphens both separate parts: "1.2-3" gives 1, 2 and 3.
        String[] a = v1.split("[.\\-]");
        String[] b = v2.split("[.\\-]");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // A missing part counts as 0, so "1.2" equals "1.2.0".
            int x = i < a.length ? toInt(a[i]) : 0;
            int y = i < b.length ? toInt(b[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    private static int toInt(String part) {
        // Only the leading digits of a part count: "3RC1" is 3 and "beta" is 0.
        String digits = part.replaceAll("\\D.*$", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
