/*
 * Orders the enabled languages for member import and export. The current language comes first,
 * then zh_CN, en_US and zh_TW when they are enabled, then the remaining languages in ascending
 * order of their number. isExportMulLang reads a model parameter that says whether names are
 * exported in several languages.
 */
package kd.epm.eb.common.memberimport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;

public class LanguageHelper {
    public static List<EnabledLang> getEnabledLangList() {
        List<EnabledLang> sortEnabledLangList = new ArrayList<>(10);
        List<EnabledLang> enabledLangList = InteServiceHelper.getMultiLangEnabledLang();
        // The sorted number list tracks which languages are not yet placed. remove returns false
        // for a language that is not enabled or already placed, so no language appears twice.
        // Example: enabled ja_JP, en_US and zh_CN with current language en_US gives en_US, zh_CN,
        // ja_JP. Collectors.toMap throws IllegalStateException if two languages share a number.
        List<String> numberList = enabledLangList.stream().map(EnabledLang::getNumber).sorted().collect(Collectors.toList());
        Map<String, EnabledLang> collectMap = enabledLangList.stream().collect(Collectors.toMap(EnabledLang::getNumber, e -> e));
        String lang;
        // 第一位当前语言
        if (numberList.remove(lang=ResManager.getLanguage())) {
            sortEnabledLangList.add(collectMap.get(lang));
        }
        // 第2位中文
        if (numberList.remove(lang=Lang.zh_CN.getLocale().toString())) {
            sortEnabledLangList.add(collectMap.get(lang));
        }
        // 第3位英文
        if (numberList.remove(lang=Lang.en_US.getLocale().toString())) {
            sortEnabledLangList.add(collectMap.get(lang));
        }
        // 第4位 台湾繁体
        if (numberList.remove(lang=Lang.zh_TW.getLocale().toString())) {
            sortEnabledLangList.add(collectMap.get(lang));
        }
        if (!numberList.isEmpty()) {
            // 其它按语言标识 升序
            numberList.forEach(e -> sortEnabledLangList.add(collectMap.get(e)));
        }
        return sortEnabledLangList;
    }
    /**
     * 是否导出多语言名字
     */
    public static boolean isExportMulLang(Long modelId) {
       // Boolean model parameter BG077 for the given model id.
       return ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG077);
    }

}
