/*
 * Helpers for localized text. load resolves a multi-language enum through ResManager, loadLocale
 * fills numbered placeholders in every language of an ILocaleString in place, and clone copies
 * each language entry into a new LocaleString.
 */
package kd.epm.eb.common.resource;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

import org.jetbrains.annotations.NotNull;

import java.util.regex.Matcher;

/**
 * 资源工具类
 */
public final class ResUtils {

    /**
     * load枚举
     */
    public static String load(MultiLangEnumBridge langEnumBridge, Object[] params) {
        // A null enum gives an empty string instead of a lookup.
        if (langEnumBridge == null) {
            return "";
        }
        return ResManager.loadKDString(langEnumBridge.getDescription(), langEnumBridge.getResourceID(),
                langEnumBridge.getSystemType(), params);
    }


    /**
     * Changes and returns the same object it is given; with no params it comes back unchanged.
     */
    public static ILocaleString loadLocale(@NotNull ILocaleString localeString, Object... params) {
        if (params != null && params.length > 0) {
            for (String lang : localeString.keySet()) {
                String context = localeString.getItem(lang);
                // Replacing from the highest index down keeps "%1" from consuming the start of
                // "%10" and above. The value is quoted for replaceFirst, so "$" or "\" in a
                // parameter is kept as written.
                for (int i = params.length - 1; i >= 0; i--) {
                    // replaceFirst fills only the first occurrence of each placeholder, so "%1 and
                    // %1" with "a" becomes "a and %1".
                    context = context.replaceFirst("%" + (i + 1), Matcher.quoteReplacement(String.valueOf(params[i])));
                }
                localeString.setItem(lang, context);
            }
        }
        return localeString;
    }

    public static ILocaleString clone(@NotNull ILocaleString localeString) {
        // The copy is a new object, so later setItem calls on either one leave the other
        // unchanged.
        ILocaleString clone = new LocaleString();
        for (String lang : localeString.keySet()) {
            clone.put(lang, localeString.getItem(lang));
        }
        return clone;
    }
}
