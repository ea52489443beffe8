/*
 * Builds the text shown for a dimension member from a display type: name, number, simple name, or
 * a colon-joined pair of these, plus long-name and long-number variants. getNotLongDisplayString
 * always works out the short form first, treating each long type as its short counterpart.
 * getLongNameNumberString then replaces that text with the long form for the four long types, but
 * only when long display is supported. The int overloads convert through getMemberDisplayTypeEnum,
 * so an unknown index matches no branch: the short form is null, and the long step falls back to
 * whatever short text it was given.
 */
package kd.epm.eb.common.utils.base;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;

import org.apache.commons.lang3.StringUtils;

public class DisplayUtils {

    public static String getLongNameString(IModelCacheHelper modelCacheHelper, Long viewIdLong, Member member) {
        // The member builds its long name from its parents in the given view, which the model
        // cache supplies in order.
        return member.getLongName(modelCacheHelper.getParentsByOrder(viewIdLong, member, false));
    }

    /**
     * 根据 显示类型 获取显示字符串
     *
     * @param memberDisplayTypeEnum         memberDisplayTypeEnum
     * @param supportLongNameNumberBoolean  支持 长名称 长编码
     * @param modelCacheHelper              modelCacheHelper
     * @param viewIdLong                    viewIdLong 路径使用
     * @param member                        member
     * @return String
     */
    public static String getDisplayString(MemberDisplayTypeEnum memberDisplayTypeEnum, boolean supportLongNameNumberBoolean, IModelCacheHelper modelCacheHelper, Long viewIdLong, Member member) {
        // When long display is supported, the parent lookup for the long name runs for every type,
        // even types that end up using the short form.
        String notLongDisplayString = getNotLongDisplayString(memberDisplayTypeEnum, member.getName(), member.getNumber(), member.getSimpleName());
        if (!supportLongNameNumberBoolean) {
            return notLongDisplayString;
        }
        return getLongNameNumberString(memberDisplayTypeEnum, getLongNameString(modelCacheHelper, viewIdLong, member), member.getLongNumber(), notLongDisplayString);
    }

    public static MemberDisplayTypeEnum getMemberDisplayTypeEnum(int memberDisplayTypeInt) {
        // Linear scan over all constants by index; returns null when no constant has that index.
        for (MemberDisplayTypeEnum memberDisplayTypeEnum : MemberDisplayTypeEnum.values()) {
            if (memberDisplayTypeEnum.getIndex() == memberDisplayTypeInt) {
                return memberDisplayTypeEnum;
            }
        }

        return null;
    }

    /**
     * 不支持 获取显示字符串
     * <p>
     * MemberDisplayTypeEnum.LONGNAME
     * MemberDisplayTypeEnum.LONGNUMBER
     * 获取支持类型的字符串
     *
     * @param memberDisplayTypeEnum         memberDisplayTypeEnum
     * @param nameString                    nameString
     * @param numberString                  numberString
     * @param simpleNameString              simpleNameString
     * @return String
     */
    public static String getNotLongDisplayString(MemberDisplayTypeEnum memberDisplayTypeEnum, String nameString, String numberString, String simpleNameString) {
        // A blank simple name falls back to the name before any branch runs. The long types return
        // their short equivalents here: LONGNAMENUMBER with name "Cash" and number "1001" gives
        // "Cash:1001", and SIMNAMENUMBER with a blank simple name gives the same text. A null or
        // unmatched type gives null.
        if (StringUtils.isBlank(simpleNameString)) {
            simpleNameString = nameString;
        }

        if (MemberDisplayTypeEnum.NAME == memberDisplayTypeEnum || MemberDisplayTypeEnum.LONGNAME == memberDisplayTypeEnum) {
            return nameString;
        }
        if (MemberDisplayTypeEnum.NUMBER == memberDisplayTypeEnum || MemberDisplayTypeEnum.LONGNUMBER == memberDisplayTypeEnum) {
            return numberString;
        }
        if (MemberDisplayTypeEnum.SIMPLENAME == memberDisplayTypeEnum) {
            return getSimpleNameString(nameString, simpleNameString);
        }
        if (MemberDisplayTypeEnum.NAMEANDNUMBER == memberDisplayTypeEnum || MemberDisplayTypeEnum.LONGNAMENUMBER == memberDisplayTypeEnum) {
            return nameString + ":" + numberString;
        }
        if (MemberDisplayTypeEnum.NUMBERANDNAME == memberDisplayTypeEnum || MemberDisplayTypeEnum.LONGNUMBERNAME == memberDisplayTypeEnum) {
            return numberString + ":" + nameString;
        }
        if (MemberDisplayTypeEnum.SIMNAMENUMBER == memberDisplayTypeEnum) {
            return getSimpleNameString(nameString, simpleNameString) + ":" + numberString;
        }
        if (MemberDisplayTypeEnum.NUMBERSIMNAME == memberDisplayTypeEnum) {
            return numberString + ":" + getSimpleNameString(nameString, simpleNameString);
        }
        return null;
    }

    /**
     * 不支持 获取显示字符串
     * <p>
     * MemberDisplayTypeEnum.LONGNAME
     * MemberDisplayTypeEnum.LONGNUMBER
     * 获取支持类型的字符串
     *
     * @param memberDisplayTypeInt         memberDisplayTypeInt
     * @param nameString                    nameString
     * @param numberString                  numberString
     * @param simpleNameString              simpleNameString
     * @return String
     */
    public static String getNotLongDisplayString(int memberDisplayTypeInt, String nameString, String numberString, String simpleNameString) {
        return getNotLongDisplayString(getMemberDisplayTypeEnum(memberDisplayTypeInt), nameString, numberString, simpleNameString);
    }

    /**
     * 获取简单名称
     *
     * @param nameString        nameString
     * @param simpleNameString  simpleNameString
     * @return String
     */
    public static String getSimpleNameString(String nameString, String simpleNameString) {
        // Blank covers null, empty and whitespace-only values.
        if (StringUtils.isBlank(simpleNameString)) {
            return nameString;
        }
        return simpleNameString;
    }

    /**
     * 根据 显示类型 获取显示字符串
     *
     * @param memberDisplayTypeEnum         memberDisplayTypeEnum
     * @param supportLongNameNumberBoolean  支持 长名称 长编码
     * @param nameString                    nameString
     * @param numberString                  numberString
     * @param simpleNameString              simpleNameString
     * @param longNameString                longNameString
     * @param longNumberString              longNumberString
     * @return String
     */
    public static String getDisplayString(MemberDisplayTypeEnum memberDisplayTypeEnum, boolean supportLongNameNumberBoolean, String nameString, String numberString, String simpleNameString, String longNameString, String longNumberString) {
        String notLongDisplayString = getNotLongDisplayString(memberDisplayTypeEnum, nameString, numberString, simpleNameString);
        if (!supportLongNameNumberBoolean) {
            return notLongDisplayString;
        }

        // Blank long values fall back to the plain name and number, so LONGNAME without a long
        // name shows the name.
        if (StringUtils.isBlank(longNameString)) {
            longNameString = nameString;
        }

        if (StringUtils.isBlank(longNumberString)) {
            longNumberString = numberString;
        }

        return getLongNameNumberString(memberDisplayTypeEnum, longNameString, longNumberString, notLongDisplayString);
    }

    /**
     * 获取长名称和长编码显示
     *
     * @param memberDisplayTypeEnum         memberDisplayTypeEnum
     * @param longNameString                longNameString
     * @param longNumberString              longNumberString
     * @param notLongDisplayString          notLongDisplayString
     * @return String
     */
    public static String getLongNameNumberString(MemberDisplayTypeEnum memberDisplayTypeEnum, String longNameString, String longNumberString, String notLongDisplayString) {
        // Only the four long types use the long strings; for example, LONGNUMBERNAME with long
        // number "N" and long name "M" gives "N:M". Every other type, or null, returns
        // notLongDisplayString unchanged.
        if (MemberDisplayTypeEnum.LONGNAME == memberDisplayTypeEnum) {
            return longNameString;
        }

        if (MemberDisplayTypeEnum.LONGNUMBER == memberDisplayTypeEnum) {
            return longNumberString;
        }

        if (MemberDisplayTypeEnum.LONGNAMENUMBER == memberDisplayTypeEnum) {
            return longNameString + ":" + longNumberString;
        }

        if (MemberDisplayTypeEnum.LONGNUMBERNAME == memberDisplayTypeEnum) {
            return longNumberString + ":" + longNameString;
        }

        return notLongDisplayString;
    }

    /**
     * 获取长名称和长编码显示
     *
     * @param memberDisplayTypeInt         memberDisplayTypeInt
     * @param longNameString                longNameString
     * @param longNumberString              longNumberString
     * @param notLongDisplayString          notLongDisplayString
     * @return String
     */
    public static String getLongNameNumberString(int memberDisplayTypeInt, String longNameString, String longNumberString, String notLongDisplayString) {
        // An unknown index becomes null, so the short text passed in is returned.
        return getLongNameNumberString(getMemberDisplayTypeEnum(memberDisplayTypeInt), longNameString, longNumberString, notLongDisplayString);
    }

    /**
     * 根据 显示类型 获取显示字符串
     *
     * @param memberDisplayTypeInt          memberDisplayTypeInt
     * @param supportLongNameNumberBoolean  支持 长名称 长编码
     * @param nameString                    nameString
     * @param numberString                  numberString
     * @param simpleNameString              simpleNameString
     * @param longNameString                longNameString
     * @param longNumberString              longNumberString
     * @return String
     */
    public static String getDisplayString(int memberDisplayTypeInt, boolean supportLongNameNumberBoolean, String nameString, String numberString, String simpleNameString, String longNameString, String longNumberString) {
        // An unknown index becomes null, so both steps yield null.
        return getDisplayString(getMemberDisplayTypeEnum(memberDisplayTypeInt), supportLongNameNumberBoolean, nameString, numberString, simpleNameString, longNameString, longNumberString);
    }

    /**
     * 是否有长名称长编码显示
     *
     * @param memberDisplayTypeInt         memberDisplayTypeInt
     * @return boolean
     */
    public static boolean displayLongNameNumberBoolean(int memberDisplayTypeInt) {
        // True exactly for the indexes of LONGNUMBER, LONGNAME, LONGNAMENUMBER and LONGNUMBERNAME,
        // the same four types that getLongNameNumberString treats as long.
        if (MemberDisplayTypeEnum.LONGNUMBER.getIndex() == memberDisplayTypeInt) {
            return true;
        }

        if (MemberDisplayTypeEnum.LONGNAME.getIndex() == memberDisplayTypeInt) {
            return true;
        }

        if (MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex() == memberDisplayTypeInt) {
            return true;
        }

        if (MemberDisplayTypeEnum.LONGNUMBERNAME.getIndex() == memberDisplayTypeInt) {
            return true;
        }
        return false;
    }

    /**
     * 获取长名称长编码的按钮key
     *
     * @return List<String>
     */
    public static List<String> getLongNameNumberKeyStringList() {
        // Returns a new mutable list on each call, holding the button keys of the four long types
        // in this fixed order: long name, long number, long name-number, long number-name.
        List<String> longNameNumberKeyStringList = new ArrayList<>(4);
        longNameNumberKeyStringList.add(MemberDisplayTypeEnum.LONGNAME.getBtnKey());
        longNameNumberKeyStringList.add(MemberDisplayTypeEnum.LONGNUMBER.getBtnKey());
        longNameNumberKeyStringList.add(MemberDisplayTypeEnum.LONGNAMENUMBER.getBtnKey());
        longNameNumberKeyStringList.add(MemberDisplayTypeEnum.LONGNUMBERNAME.getBtnKey());
        return longNameNumberKeyStringList;
    }
}
