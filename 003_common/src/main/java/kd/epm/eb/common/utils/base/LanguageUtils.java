/*
 * Reads the current language and locale text from platform objects. It falls back to defaults
 * instead of failing when the request context, its language or the value is missing.
 */
package kd.epm.eb.common.utils.base;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.jetbrains.annotations.NotNull;

public class LanguageUtils {
    private static final Log log = LogFactory.getLog(LanguageUtils.class);

    public static String getLocalString(@NotNull DynamicObject dbItem, @NotNull String propName) {
        // Returns the current-locale value when the property holds an ILocaleString, and an empty
        // string otherwise, unlike getLocaleValue, which returns null.
        Object itemValue = dbItem.get(propName);
        if (itemValue instanceof ILocaleString) {
            return ((ILocaleString) itemValue).getLocaleValue();
        } else {
            return "";
        }
    }

    public static Lang getLang(Lang defaultLang) {
        // Falls back to defaultLang, logging at info level, when there is no request context or
        // the context carries no language.
        RequestContext rc = RequestContext.get();
        if (rc == null) {
            log.info("Could not get lang from request context, default lang:" + defaultLang);
            return defaultLang;
        }
        Lang lang = rc.getLang();
        if (lang == null) {
            log.info("Could not get lang from request context, default lang:" + defaultLang);
            return defaultLang;
        }
        return lang;
    }

    // 获取多语言对象的当前语言值，非多语言对象返回null
    public static String getLocaleValue(Object localeObj) {
        return localeObj instanceof ILocaleString ? getLocaleValue((ILocaleString) localeObj) : null;
    }

    public static String getLocaleValue(ILocaleString localeObj) {
        return localeObj != null ? localeObj.getLocaleValue() : null;
    }

    public static LocaleString getLocaleValue(String value, String resourceKey, String systemType) {
        return ResManager.getLocaleString(value, resourceKey, systemType);
    }

    public static ILocaleString filterGLang(ILocaleString localeString) {
        if (localeString == null) {
            return localeString;
        }

        // Removes the "GLang" entry in place and returns the same object, so the caller's instance
        // is changed.
        localeString.remove("GLang");
        return localeString;
    }


}
