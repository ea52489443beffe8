/*
 * Wraps a dimension short number in backticks so it can serve as an MDX dimension name, e.g. ABC
 * becomes `ABC`.
 */
package kd.epm.eb.olap.impl.utils;

/**
 * mdx 拼写工具
 */
public class OlapUtils {

    private OlapUtils() {
    }

    /**
     * 维度简码作为 mdx 维度名时需要用反引号括起来
     */
    public static String handlerDimShortNum(String dimShortNumber) {
        return "`" + dimShortNumber + "`";
    }
}
