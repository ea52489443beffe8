/*
 * Fills the output text field with the string that `EpmHelperUtils.getManifestString` returns for
 * a class name. Three fixed buttons each pass a preset class name. The generic manifest button
 * instead reads its class name, and an optional path listing, from the input text field. All
 * output goes to the same field, so each click replaces the previous result.
 */
package kd.epm.eb.formplugin.others;

import com.google.common.collect.Maps;

import java.net.URL;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractListPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 一些公共的功能实现
 */
public class EpmHelperPlugin extends AbstractListPlugin implements EpmHelperConstant {

    private static final Log log = LogFactory.getLog(EpmHelperPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on items of all three toolbars reach `itemClick`, where the item key selects the
        // action.
        this.addItemClickListeners(toolbarap, input_advcontoolbarap, output_advcontoolbarap);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Any exception thrown here, including from the chosen action, is caught below and handled
        // by `dealException`.
        try {
            super.itemClick(evt);

            String itemKeyString = evt.getItemKey();
            switch (itemKeyString) {
                case btn_epm_manifest : {
                    this.btnEpmManifest();
                    break;
                }
                case btn_olap_manifest : {
                    this.btnOlapManifest();
                    break;
                }
                case btn_epmbd_manifest : {
                    this.btnEpmbdManifest();
                    break;
                }
                case btn_manifest : {
                    LambdaUtils.run(()-> {

                        String inputParamString = Convert.toStr(this.getModel().getValue(input_largetextfield));
                        if (StringUtils.isBlank(inputParamString)) {
                            return;
                        }
                        // Splitting by newline means a single line with no newline is treated as a
                        // bare class path, while several lines are read as key=value parameters.
                        String[] splitStringArray = inputParamString.split("\n");
                        if (ArrayUtils.isEmpty(splitStringArray)) {
                            return;
                        }

                        if (splitStringArray.length == 1) {
                            // 动作类，只需要写类路径
                            String manifestString = EpmHelperUtils.getManifestString(inputParamString);
                            this.getModel().setValue(output_largetextfield, manifestString);
                            return;
                        }
                        // 自由参数定制的，需要换行和换等号
                        Map<String, String> map = Maps.newLinkedHashMapWithExpectedSize(splitStringArray.length);
                        for (String splitString : splitStringArray) {
                            String[] keyValueStringArray = splitString.split("=");
                            // Only lines that split into exactly two parts are kept: "a=b" becomes
                            // a:b, while "a=b=c" (three parts) and "a=" (one part, since the
                            // trailing empty part is dropped) are skipped.
                            if (!ArrayUtils.isEmpty(keyValueStringArray) && keyValueStringArray.length == 2) {
                                String keyString = keyValueStringArray[0];
                                if (StringUtils.isBlank(keyString)) {
                                    // 没有key则跳过
                                    continue;
                                }
                                map.put(keyString, keyValueStringArray[1]);
                            }
                        }
                        // If no class line was given, this is null and is still passed on.
                        String classString = map.get("class");

                        // The holder lets the lambda, which can only capture effectively final
                        // variables, build the list lazily. It stays null if no URL is ever
                        // reported.
                        AtomicReference<List<String>> atomicReference = new AtomicReference<>();
                        Consumer<URL> consumer = null;
                        // The path listing is enabled only by the exact, case-sensitive value
                        // "true". Otherwise the consumer stays null.
                        if ("true".equals(map.get(showpath))) {
                            consumer = url -> {
                                List<String> lines = atomicReference.get();
                                if (lines == null) {
                                    lines = new ArrayList<String>(1);
                                    atomicReference.set(lines);
                                }
                                lines.add("showpath: "+url.toString());
                            };
                        }

                        // Each URL reported to the consumer becomes a line "showpath: <url>".
                        // These lines are appended below the returned string, one per line. For
                        // two URLs the output has three lines.
                        String manifestString = EpmHelperUtils.getManifestString(classString, consumer);
                        List<String> lineStringList = atomicReference.get();
                        if (CollectionUtils.isNotEmpty(lineStringList)) {
                            manifestString = manifestString + "\n" + String.join("\n", lineStringList);
                        }

                        this.getModel().setValue(output_largetextfield, manifestString);

                    });
                    break;
                }
            }

        } catch (Exception e) {
            // The tag names the handler, so a logged or shown error can be traced to this click
            // handling.
            CommonServiceHelper.dealException(this, "EpmHelperPlugin#itemClick", e);
        }
    }

    private void btnEpmbdManifest() {
        String manifestString = EpmHelperUtils.getManifestString("kd.epm.epbs.common.constant.SystemSeparator");
        this.getModel().setValue(output_largetextfield, manifestString);
    }

    private void btnOlapManifest() {
        String manifestString = EpmHelperUtils.getManifestString("kd.bos.olap.dataSources.MetadataCommandInfo");
        this.getModel().setValue(output_largetextfield, manifestString);
    }

    private void btnEpmManifest() {
        // Uses this plugin's own class name rather than a fixed string.
        String manifestString = EpmHelperUtils.getManifestString(EpmHelperPlugin.class.getName());
        this.getModel().setValue(output_largetextfield, manifestString);
    }
}
