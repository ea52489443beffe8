/*
 * Null-tolerant string helpers: blank checks where whitespace-only counts as empty, null-aware
 * equality for plain and localized strings, strict date parsing against a fixed pattern list,
 * joining and splitting through Apache Commons, placeholder substitution, and small trim, truncate
 * and count utilities. All methods are stateless statics. The trim-based rule in isEmpty underlies
 * isEmptyArrays, isNotEmpty, getBlank, equals with ignBlank, firstUpperCase, isNumeric and the map
 * form of replace, so changing it changes all of them. Localized strings are compared key by key
 * through the String equals.
 */
package kd.epm.eb.common.utils;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.ILocaleString;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.time.DateUtils;
import org.jetbrains.annotations.NotNull;

public final class StringUtils {
    @SdkDeprecated
    public static boolean isEmpty(String str) {
        // Trims first, so " " and "\n" count as empty.
        return null == str || "".equals(str.trim());
    }

    /**
     * Null is blank; strings use the Commons blank test; any non-String object is never blank,
     * even if its toString is.
     */
    public static boolean isBlankString(Object value) {
        if (value == null){
            return true;
        }
        if (value instanceof String){
            return org.apache.commons.lang3.StringUtils.isBlank((String)value);
        }
        return false;
    }

    /**
     * True when the array is null or empty or any element is empty: ("a", " ") gives true.
     */
    public static boolean isEmptyArrays(String... strings) {
        if (strings == null || strings.length == 0){
            return true;
        }
        for (String _str : strings){
            if (isEmpty(_str)){
                return true;
            }
        }
        return false;
    }

    /**
     * 判断一个数组是否为空 <b>0<=>null</b>
     *
     * @param str
     * @return
     */
    public static boolean isEmptyArray(String... str) {
        // Checks only the array itself: an array holding just "" gives false.
        return (null == str || str.length == 0);
    }

    /**
     * 判断一个字符串是否为非空
     *
     * @param str
     * @return
     */
    @SdkDeprecated
    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * 	yyyy-MM-dd'T'HH:mm:ss.SSS Z 日期或时间字符串类型（时间跟日期之间做强制隔离处理）
     *  例如：2011-12-03T10:15:30.000 UTC
     */
    private static final String[] DATA_PATTERN = {
            "yyyy-MM-dd'T'HH:mm:ss.SSS Z",
            "yyyy-MM-dd",
            "yyyy-MM-dd HH:mm:ss",


    };

    /**
     * Returns null instead of throwing for blank or unparseable input. Every 'Z' becomes " UTC" so
     * that a trailing Z fits the space-and-zone part of the first pattern. Strict parsing rejects
     * out-of-range fields such as month 13.
     */
    public static Date isDate(String dateTime) {
        if (org.apache.commons.lang3.StringUtils.isBlank(dateTime))
            return null;
        dateTime = dateTime.replace("Z", " UTC");
        Date date = null;
        try {
            date = DateUtils.parseDateStrictly(dateTime, DATA_PATTERN);
        } catch (Exception e) {
        }
        return date;
    }

    /**
     * 比较2个字符串是否相等，含null值比较
     *
     * @param str
     * @param str2
     * @return
     */
    @SdkDeprecated
    public static boolean equals(String str, String str2) {
        // Without ignBlank, null equals only null and " " differs from "".
        return equals(str, str2, false);
    }

    /**
     * 比较2个字符串是否相等，含null值比较
     *
     * @param str
     * @param str2
     * @return
     */
    public static boolean equals(ILocaleString str, ILocaleString str2) {
        return equals(str, str2, false);
    }

    /**
     * 比较2个字符串是否相等，含null值比较
     *
     * @param str
     * @param ignBlank
     *            空与null相等
     * @return
     */
    public static boolean equals(String str, String str2, boolean ignBlank) {
        // Traces: (null, " ", true) gives true because getBlank(" ") is ""; (null, " ", false)
        // gives false; (" a ", "a", true) gives true.
        if (null == str) {
            return ignBlank ? (null == str2 ? true : "".equals(StringUtils.getBlank(str2)))
                    : null == str2 ? true
                    : false;
        }
        // getBlank(null) is "", so with ignBlank "  " equals null while "abc" does not.
        return ignBlank ? StringUtils.getBlank(str)
                .equals(StringUtils.getBlank(str2)) : str.equals(str2);
    }

    /**
     * 获取字符串空白 包含null, "", " ", "\n\n"
     *
     * @param str
     * @return
     */
    public static String getBlank(String str) {
        // null, "", spaces and line breaks all map to ""; anything else is trimmed.
        if (isEmpty(str)) {
            return "";
        }
        return str.trim();
    }

    /**
     * 比较2个字符串是否相等，含null值比较
     *
     * @param str
     * @param ignBlank
     *            空与null相等
     * @return
     */
    public static boolean equals(ILocaleString str, ILocaleString str2,
                                 boolean ignBlank) {
        if (str == null && str2 == null) {
            return true;
        }

        // result starts false, so a case where only one side is null falls through to false.
        boolean result = false;
        if (null != str && null != str2) {
            if (str.isEmpty() && str2.isEmpty()) {
                return true;
            }
            // A differing size alone means not equal; it also covers one side empty while the
            // other is not.
            if (str.size() != str2.size()) {
                return false;
            }

            // 循环遍历，只要一个不相等，则返回不相等
            Iterator iterator = str.keySet().iterator();
            while (iterator.hasNext()) {
                String _key = (String) iterator.next();
                // Each key of str is looked up in str2; a key missing from str2 compares against
                // null under the same ignBlank rule. Example with ignBlank true: {k:"a"} vs {k:" a
                // "} is equal.
                result = equals(str.get(_key), str2.get(_key), ignBlank);
                if (!result) {
                    break;
                }
            }
        }
        return result;
    }

    public static boolean notEquals(String str, String str2) {
        return !equals(str, str2);
    }

    public static boolean notEquals(String str, String str2, boolean ignBlank) {
        return !equals(str, str2, ignBlank);
    }

    /**
     * 比较2个字符串是否相等，含null值比较
     *
     * @param str
     * @return
     */
    public static boolean notEquals(ILocaleString str, ILocaleString str2) {
        return !equals(str, str2);
    }

    /**
     * 比较2个字符串是否相等，含null值比较
     *
     * @param str
     * @param ignBlank
     *            空与null相等
     * @return
     */
    public static boolean notEquals(ILocaleString str, ILocaleString str2,
                                    boolean ignBlank) {
        return !equals(str, str2, ignBlank);
    }

    /**
     * 比较2个字符串是否相等，含null值比较，忽略大小写
     *
     * @param str
     * @param str2
     * @return
     */
    public static boolean equalsIgnoreCase(String str, String str2) {
        // null matches only null; a null str2 against a non-null str is false through
        // String.equalsIgnoreCase.
        if (null == str) {
            return null == str2 ? true : false;
        }
        return str.equalsIgnoreCase(str2);
    }

    public static String join(Object[] array, char separator) {
        // The join overloads delegate to commons-lang StringUtils, which returns null for a null
        // array or collection.
        return org.apache.commons.lang.StringUtils.join(array, separator);
    }

    public static String join(Object[] array, String separator) {
        return org.apache.commons.lang.StringUtils.join(array, separator);
    }


    public static String join(Collection array, char separator) {
        return org.apache.commons.lang.StringUtils.join(array, separator);
    }


    public static String join(Collection array, String separator) {
        return org.apache.commons.lang.StringUtils.join(array, separator);
    }


    /**
     *
     * <p>Description: 将字符串首字符转换大写</p>
     *
     * @param str 要转换的字符串
     * @return 转换之后的字符串
     */
    public static String firstUpperCase(String str) {
        // null and whitespace-only input come back unchanged.
        if (StringUtils.isEmpty(str)) {
            return str;
        }

        char [] cs = str.toCharArray();
        // Subtracting 32 maps ASCII a-z to A-Z: "abc" gives "Abc". Non-ASCII first characters stay
        // as they are.
        if (cs[0]>='a' && cs[0]<='z') cs[0]-=32;

        return String.valueOf(cs);

    }

    /**
     * A character-set heuristic: the length must be a multiple of 4, the value must not be all
     * digits or all letters, and only Base64 alphabet characters may appear. "abcd" is rejected as
     * all letters; "ab1=" is accepted.
     */
    public static <T> boolean isBase64Encode(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        if (value.length() % 4 != 0) {
            return false;
        }
        if (value.matches("[0-9]+")) {
            return false;
        }
        if (value.matches("[a-zA-Z]+")) {
            return false;
        }
        char[] chrs = value.toCharArray();
        for (char chr : chrs) {
            //a-z
            if ((chr < 97 || chr > 122)
                    //A-Z
                    && (chr < 65 || chr > 90)
                    //0-9
                    && (chr < 48 || chr > 57)
                    //+
                    && chr != 43
                    // /
                    && chr != 47
                    //=
                    && chr != 61) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNumeric(String str){
        if (isEmpty(str)) {
            return false;
        }
        // Empty input was already excluded, so a match means one or more ASCII digits: "12a", "-1"
        // and " 12" all give false.
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**
     * 数组转列表
     * @param texts 关键词key
     * @return 列表
     */
    public static List<String> asList(String... texts){
        // Null or empty input gives an immutable empty list; otherwise a new mutable ArrayList is
        // returned.
        if (texts == null || texts.length == 0){
            return Collections.emptyList();
        }
        List<String> list = Lists.newArrayListWithCapacity(texts.length);
        Collections.addAll(list, texts);
        return list;
    }

    /**
     * 分隔字符串
     * @param str 字符串
     * @param separatorChars 分隔符
     * @return 分隔结果
     */

    public static String[] split(String str,String separatorChars){
        // Each character of separatorChars is a separator, runs of separators collapse, and a null
        // str gives null.
        return org.apache.commons.lang3.StringUtils.split(str,separatorChars);
    }

    /**
     * 替换str内的参数占位符
     * 注：默认按照参数出现顺序替换占位符中的数字
     * 如：源str为"%1%2%3",args为{stra,strb}，替换后"strastrb%3"
     * @param str 源模板
     * @param args 参数
     */
    public static String replace(@NotNull String str, Object... args){
        // A null element becomes the text "null" through String.valueOf. Placeholders beyond
        // args.length stay as they are.
        if (args == null){
            return str;
        }
        int count = args.length;
        for (int i=1; i<=count; i++){
            str = str.replace("%"+i, String.valueOf(args[i-1]));
        }
        return str;
    }

    public static String replace(@NotNull String str, HashMap<String, String> replaceArgs){
        if (isEmpty(str)  || replaceArgs == null || replaceArgs.isEmpty()){
            return str;
        }
        for (Map.Entry<String, String> replace : replaceArgs.entrySet()) {
            // Keys are regular expressions and values are replacement strings in which $ and \ are
            // special. HashMap order is unspecified, so overlapping keys may apply in any order.
            str = str.replaceAll(replace.getKey(), replace.getValue());
        }
        return str;
    }

    //如果是字符串，先trim
    public static String toTrimString(Object value){
        // null stays null; any other value is converted with toString and trimmed.
        if (value == null){
            return null;
        }
        if (value instanceof String){
            return ((String)value).trim();
        }
        return value.toString().trim();
    }


    /**
     * Same as toTrimString except that null becomes "".
     */
    public static String toNoEmptyString(Object value){
        if (value == null){
            return "";
        }
        if (value instanceof String){
            return ((String)value).trim();
        }
        return value.toString().trim();
    }

    /**
     * Keeps the first len characters; len must not be negative, or substring throws.
     */
    public static String substring(String str, int len){
        if (str == null){
            return null;
        }
        if (str.length() > len){
            return str.substring(0, len);
        }
        return str;
    }

    /**
     * False when either argument is null.
     */
    public static boolean include(String str, String text){
        return str != null && (text != null) && str.contains(text);
    }

    /**
     * 通用方法，去除空格
     * @param str
     * @return
     */
    public static String removeBlank(String str){
        // Removes only ASCII spaces and the full-width space U+3000; tabs and line breaks remain.
        return str != null ? str.replaceAll(" ","").replaceAll("\u3000","") : str;
    }

    /**
     * Counts occurrences of whatever char is passed, not only spaces; null gives 0.
     */
    public static int countSpaces(String str, char value){
        if (str == null){
            return 0;
        }
        int count = 0;

        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == value){
                count++;
            }
        }
        return count;
    }
}
