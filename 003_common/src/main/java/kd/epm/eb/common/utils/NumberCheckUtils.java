package kd.epm.eb.common.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.pojo.NumberTipTypeEnum;

/**
 * Rules for dimension and member numbers: letters, digits, "_", "." and "-" only (so no Chinese
 * and no other special characters), not starting with a special character, and none of the
 * reserved words of the multidimensional store ('all', 'none', 'null', 'other', any case).
 */
public class NumberCheckUtils {

    /**
     * The first character must be a letter or digit, and "_", "." and "-" are allowed only after
     * it. So "A01_x.1" passes, while "_A01" and "" fail.
     */
    private static final Pattern NUMBER = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9_.\\-]*$");

    private static final Set<String> RESERVED_WORDS = new HashSet<>(Arrays.asList("all", "none", "null", "other"));

    /** True when the number keeps the character rules. */
    public static boolean checkNumber(String number) {
        return number != null && NUMBER.matcher(number).matches();
    }

    /** True when the number is a reserved word. */
    public static boolean checkReservedWordNumber(String number) {
        // The value is trimmed and lower-cased with the root locale, so " NULL " counts as
        // reserved. checkNumber does not trim, so that same text fails the character rules because
        // of its spaces.
        return number != null && RESERVED_WORDS.contains(number.trim().toLowerCase(Locale.ROOT));
    }

    /** The show number of a member of the dimension keeps the same character rules as a number. */
    public static boolean checkShowNumberBoolean(Dimension dimension, String showNumber) {
        // The dimension is not read, so the result depends on the text alone.
        return checkNumber(showNumber);
    }

    /**
     * The tip that tells the rules of a code (CODE) or an internal code (INTERNAL_CODE); with
     * invSuffixTip it adds that "_inv" may not end it, with offsetEntryTip that offset-entry members
     * are named by the system.
     */
    public static String getNumberTipString(NumberTipTypeEnum type, boolean invSuffixTip, boolean offsetEntryTip) {
        StringBuilder sb = new StringBuilder();
        // Any other type, null included, gets the tip for a code.
        if (type == NumberTipTypeEnum.INTERNAL_CODE) {
            sb.append(ResManager.loadKDString("内码只能包含字母、数字、下划线、“.”和“-”，不能以特殊字符开头，且不能为保留字：'all', 'none', 'null', 'other'。", "NumberCheckUtils_1", "epm-eb-common", new Object[0]));
        } else {
            sb.append(ResManager.loadKDString("编码只能包含字母、数字、下划线、“.”和“-”，不能以特殊字符开头，且不能为保留字：'all', 'none', 'null', 'other'。", "NumberCheckUtils_0", "epm-eb-common", new Object[0]));
        }
        if (invSuffixTip) {
            sb.append(ResManager.loadKDString("不能以“_inv”结尾。", "NumberCheckUtils_2", "epm-eb-common", new Object[0]));
        }
        if (offsetEntryTip) {
            sb.append(ResManager.loadKDString("抵销成员的编码由系统生成。", "NumberCheckUtils_3", "epm-eb-common", new Object[0]));
        }
        return sb.toString();
    }
}
