package kd.epm.eb.common.elasticsearch;

/**
 * 写数审计日志（Elasticsearch）工具
 */
public class OlapDataLogEsUtils {

    /**
     * Turns full-width characters (as typed with a Chinese input method, e.g. "１２７．０．０．１",
     * "：") into their half-width forms and trims the text; null stays null.
     */
    public static String toEn(String text) {
        if (text == null) {
            return null;
        }
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            // The ideographic space becomes an ASCII space before trim, so it is trimmed at the
            // ends too; trim alone removes only characters up to U+0020.
            if (c == '\u3000') {
                chars[i] = ' ';
            } else if (c >= '\uFF01' && c <= '\uFF5E') {
                // Full-width U+FF01..U+FF5E map to ASCII U+0021..U+007E by subtracting 0xFEE0. For
                // example, '１' (U+FF11) becomes '1' (U+0031).
                chars[i] = (char) (c - 0xFEE0);
            } else if (c == '\u3002') {
                // The ideographic full stop is outside that range, so it is mapped to '.' on its
                // own.
                chars[i] = '.';
            }
        }
        return new String(chars).trim();
    }
}
