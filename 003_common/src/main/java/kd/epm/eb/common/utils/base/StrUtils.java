package kd.epm.eb.common.utils.base;

import java.util.UUID;

/**
 * 字符串工具
 */
public class StrUtils {

    /**
     * Puts the arguments into the "{}" places in order; extra places stay as they are.
     * For example format("a {} b {}", 1, 2) gives "a 1 b 2".
     */
    public static String format(String pattern, Object... args) {
        // With no arguments the pattern comes back unchanged, "{}" included.
        if (pattern == null || args == null || args.length == 0) {
            return pattern;
        }
        StringBuilder sb = new StringBuilder(pattern.length() + 16 * args.length);
        int from = 0;
        int argIndex = 0;
        // Arguments beyond the places are dropped, and null prints as "null". For example,
        // format("{} and {}", "x") gives "x and {}".
        while (argIndex < args.length) {
            int at = pattern.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(pattern, from, at).append(args[argIndex++]);
            from = at + 2;
        }
        sb.append(pattern.substring(from));
        return sb.toString();
    }

    /**
     * A random UUID without the dashes.
     */
    public static String getSimpleUuidIdString() {
        // This gives 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
