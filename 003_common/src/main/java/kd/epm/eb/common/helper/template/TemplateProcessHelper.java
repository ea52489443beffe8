/*
 * Opens the platform's modal forms for budget templates, style schemes, filter dimensions and
 * linked-page dimensions, and builds the control keys used by the style-editing form. Style
 * schemes are read from and written to the eb_templatestyle entity. Row, column and cell settings
 * are stored there as JSON and the name as a Base64-serialized locale string. A template's style
 * is resolved in three steps: by the template's stored style number within its model, then by the
 * model's "default" scheme, then by a built-in default. Every scheme loaded from storage passes
 * through setDefaultTemplateStylePojo, so blank fields are always filled before callers see it.
 */
package kd.epm.eb.common.helper.template;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.constant.DynamicTemplateConstant;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.template.pojo.OpenTemplatePojo;
import kd.epm.eb.common.template.style.AlignAndFontPojo;
import kd.epm.eb.common.template.style.CellPojo;
import kd.epm.eb.common.template.style.ColumnPojo;
import kd.epm.eb.common.template.style.EmptyRowColumnEnum;
import kd.epm.eb.common.template.style.RowPojo;
import kd.epm.eb.common.template.style.SetFilterDimensionPojo;
import kd.epm.eb.common.template.style.TemplateStylePojo;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.CollUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * All members are static and the class keeps no state, so its methods can be called in any order
 * without an instance.
 */
public class TemplateProcessHelper implements DynamicTemplateConstant {

    /**
     * Hex colour strings. setDefaultTemplateStylePojo uses F3F3F5 as the row and column
     * background, FFFFFF for input cells and D7D7D7 for read-only cells.
     */
    public static final String COLOR_FFFFFF_SIGN_STRING = "#FFFFFF";
    public static final String COLOR_D7D7D7_SIGN_STRING = "#D7D7D7";
    public static final String COLOR_F3F3F5_SIGN_STRING = "#F3F3F5";
    public static final String COLOR_2391F8_SIGN_STRING = "#2391F8";
    public static final String COLOR_81D3F8_SIGN_STRING = "#81D3F8";
    public static final String COLOR_666_SIGN_STRING = "#666";
    public static final String COLOR_EFF3FD_SIGN_STRING = "#EFF3FD";
    /**
     * Font size used when a stored size is null or zero; getDefaultAlignAndFontPojo writes the
     * same value as a literal.
     */
    public static final int DEFAULT_FONT_INT = 12;


    /**
     * Shows eb_templateentity as a modal child of formView. The callback is attached only when
     * non-null, so passing null opens the form without a close notification.
     */
    public static void open(IFormView formView, OpenTemplatePojo openTemplatePojo, CloseCallBack closeCallBack) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_templateentity");
        formShowParameter.setParentPageId(formView.getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(
                ResManager.loadKDString(
                        "预算模板", "BgTemplateListPlugin_14",
                        "epm-eb-formplugin"));
        if (closeCallBack != null) {
            formShowParameter.setCloseCallBack(closeCallBack);
        }
        //自定义参数
        Map<String, String> customParamMap = openTemplatePojo.getCustomParamMap();
        // Each entry of the pojo's map becomes its own custom parameter; a null or empty map adds
        // nothing.
        if (MapUtils.isNotEmpty(customParamMap)) {
            for (Map.Entry<String, String> entry : customParamMap.entrySet()) {
                formShowParameter.setCustomParam(entry.getKey(), entry.getValue());
            }
        }
        // Runs after the map entries are copied, so any parameters it derives from the pojo are
        // applied last.
        KdUtils.setCustomParam(formShowParameter, openTemplatePojo);
        formView.showForm(formShowParameter);
    }


    /**
     * A linked map keeps the order hori, vert, font. getClickKeyStringList depends on that order,
     * so the key list comes out in a stable sequence.
     */
    public static Map<String, List<String>> getAlignAndFontKeyMap() {
        Map<String, List<String>> keyStringMap = Maps.newLinkedHashMapWithExpectedSize(3);
        keyStringMap.put("hori", Lists.newArrayList("left", "mid", "right"));
        keyStringMap.put("vert", Lists.newArrayList("top", "mid", "below"));
        keyStringMap.put("font", Lists.newArrayList("b", "i", "u"));
        return keyStringMap;
    }

    /**
     * Builds the full key set for the clickable style controls: 4 areas × 3 groups × 3 options × 3
     * suffixes = 108 keys. For example, "row", "hori", "left" yields row_hori_left_flex_t1,
     * row_hori_left_flex_t2 and row_hori_left_flex_icon. Button and font-size keys are not part of
     * this list.
     */
    public static List<String> getClickKeyStringList() {
        List<String> firstKeyStringList = Lists.newArrayList("row", "col", "cel", "tit");
        // Sized to exactly 108, the count computed above, so the list never has to grow.
        List<String> keyStringList = new ArrayList<>(108);
        for (String firstKeyString : firstKeyStringList) {
            // The map is rebuilt for every area. The order stays the same because each call builds
            // an identical linked map.
            for (Map.Entry<String, List<String>> entry : getAlignAndFontKeyMap().entrySet()) {
                String secondKeyString = entry.getKey();
                for (String thirdKeyString : entry.getValue()) {
                    keyStringList.add(getFlexT1KeyString(firstKeyString, secondKeyString, thirdKeyString));
                    keyStringList.add(getFlexT2KeyString(firstKeyString, secondKeyString, thirdKeyString));
                    keyStringList.add(getFlexIconKeyString(firstKeyString, secondKeyString, thirdKeyString));
                }
            }

        }
        return keyStringList;
    }


    /**
     * Every key builder below goes through here. Each {} placeholder is filled from argObjectArray
     * in order by StrUtils.format.
     */
    public static String getKeyString(String flexKeyTemplateString, Object... argObjectArray) {
        return StrUtils.format(flexKeyTemplateString, argObjectArray);
    }

    public static String getFlexT1KeyString(String firstKeyString, String secondKeyString, String thirdKeyString) {
        return getKeyString("{}_{}_{}_flex_t1", firstKeyString, secondKeyString, thirdKeyString);
    }

    public static String getFlexT2KeyString(String firstKeyString, String secondKeyString, String thirdKeyString) {
        return getKeyString("{}_{}_{}_flex_t2", firstKeyString, secondKeyString, thirdKeyString);
    }

    public static String getFlexIconKeyString(String firstKeyString, String secondKeyString, String thirdKeyString) {
        return getKeyString("{}_{}_{}_flex_icon", firstKeyString, secondKeyString, thirdKeyString);
    }

    public static String getBtnKeyString(String firstKeyString, String secondKeyString, String thirdKeyString) {
        return getKeyString("{}_{}_{}_btn", firstKeyString, secondKeyString, thirdKeyString);
    }

    /**
     * Only one part is needed here, e.g. "cel" gives cel_font_size.
     */
    public static String getFontSizeKeyString(String firstKeyString) {
        return getKeyString("{}_font_size", firstKeyString);
    }

    //获取默认样式
    public static AlignAndFontPojo getDefaultAlignAndFontPojo() {
        // Each call returns a new instance, so callers can change it without affecting other
        // styles. Font styles are null rather than an empty set, which matches the normalisation
        // in setDefaultAlignAndFontPojo.
        AlignAndFontPojo alignAndFontPojo = new AlignAndFontPojo();
        alignAndFontPojo.setHorizontalString("mid");
        alignAndFontPojo.setVerticalString("mid");
        alignAndFontPojo.setFontStyleStringSet(null);
        alignAndFontPojo.setFontSizeInteger(12);
        return alignAndFontPojo;
    }

    //获取默认
    public static TemplateStylePojo getDefaultTemplateStylePojo() {
        return setDefaultTemplateStylePojo(new TemplateStylePojo());
    }

    //获取默认
    public static TemplateStylePojo setDefaultTemplateStylePojo(TemplateStylePojo templateStylePojo) {
        //1.行
        RowPojo rowPojo = templateStylePojo.getRowPojo();
        if (rowPojo == null) {
            rowPojo = new RowPojo();
            templateStylePojo.setRowPojo(rowPojo);
        }
        if (StringUtils.isBlank(rowPojo.getShowNameString())) {
            // The show-name setting stores the enum index as a string, not the enum name.
            rowPojo.setShowNameString(ObjUtils.getString(MemberDisplayTypeEnum.NAME.getIndex()));
        }
        if (StringUtils.isBlank(rowPojo.getBackgroundColorString())) {
            rowPojo.setBackgroundColorString(COLOR_F3F3F5_SIGN_STRING);
        }
        AlignAndFontPojo rowAlignAndFontPojo = rowPojo.getAlignAndFontPojo();
        // A missing align/font block gets a full default. An existing one is patched field by
        // field, so a stored horizontal "left" survives while a blank vertical becomes "mid".
        if (rowAlignAndFontPojo == null) {
            rowAlignAndFontPojo = getDefaultAlignAndFontPojo();
            rowPojo.setAlignAndFontPojo(rowAlignAndFontPojo);
        } else {
            setDefaultAlignAndFontPojo(rowAlignAndFontPojo);
        }

        //2.列
        ColumnPojo columnPojo = templateStylePojo.getColumnPojo();
        if (columnPojo == null) {
            columnPojo = new ColumnPojo();
            templateStylePojo.setColumnPojo(columnPojo);
        }
        if (StringUtils.isBlank(columnPojo.getShowNameString())) {
            columnPojo.setShowNameString(ObjUtils.getString(MemberDisplayTypeEnum.NAME.getIndex()));
        }
        if (StringUtils.isBlank(columnPojo.getBackgroundColorString())) {
            columnPojo.setBackgroundColorString(COLOR_F3F3F5_SIGN_STRING);
        }
        AlignAndFontPojo columnAlignAndFontPojo = columnPojo.getAlignAndFontPojo();
        if (columnAlignAndFontPojo == null) {
            columnAlignAndFontPojo = getDefaultAlignAndFontPojo();
            columnPojo.setAlignAndFontPojo(columnAlignAndFontPojo);
        } else {
            setDefaultAlignAndFontPojo(columnAlignAndFontPojo);
        }

        //3.单元格
        CellPojo cellPojo = templateStylePojo.getCellPojo();
        if (cellPojo == null) {
            cellPojo = new CellPojo();
            templateStylePojo.setCellPojo(cellPojo);
        }
        // Cells carry two backgrounds, one for input cells and one for read-only cells, instead of
        // the single background used by rows and columns.
        if (StringUtils.isBlank(cellPojo.getInputBackgroundColorString())) {
            cellPojo.setInputBackgroundColorString(COLOR_FFFFFF_SIGN_STRING);
        }
        if (StringUtils.isBlank(cellPojo.getReadOnlyBackgroundColorString())) {
            cellPojo.setReadOnlyBackgroundColorString(COLOR_D7D7D7_SIGN_STRING);
        }
        AlignAndFontPojo cellAlignAndFontPojo = cellPojo.getAlignAndFontPojo();
        if (cellAlignAndFontPojo == null) {
            cellAlignAndFontPojo = getDefaultAlignAndFontPojo();
            cellPojo.setAlignAndFontPojo(cellAlignAndFontPojo);
        } else {
            setDefaultAlignAndFontPojo(cellAlignAndFontPojo);
        }

        // A blank empty-row/column setting falls back to SHOW_EMPTY_ALL.
        if (StringUtils.isBlank(cellPojo.getEmptyRowColumnString()))
            cellPojo.setEmptyRowColumnString(EmptyRowColumnEnum.SHOW_EMPTY_ALL.getValueString());
        return templateStylePojo;
    }

    /**
     * Shared by the row, column and cell branches above to patch a stored align/font block.
     */
    private static void setDefaultAlignAndFontPojo(AlignAndFontPojo alignAndFontPojo) {
        if (StringUtils.isBlank(alignAndFontPojo.getHorizontalString())) {
            alignAndFontPojo.setHorizontalString("mid");
        }
        if (StringUtils.isBlank(alignAndFontPojo.getVerticalString())) {
            alignAndFontPojo.setVerticalString("mid");
        }
        // An empty set is turned into null, so "no font styles" always has one form whether it was
        // stored as [] or missing.
        if (CollectionUtils.isEmpty(alignAndFontPojo.getFontStyleStringSet())) {
            alignAndFontPojo.setFontStyleStringSet(null);
        }
        // Zero counts as unset, so a stored size of 0 becomes 12, the same as null.
        if (alignAndFontPojo.getFontSizeInteger() == null || alignAndFontPojo.getFontSizeInteger() == 0) {
            alignAndFontPojo.setFontSizeInteger(DEFAULT_FONT_INT);
        }
    }


    /**
     * Opens the filter-dimension form. Dimensions are passed as JSON strings. Unlike the template
     * overload, the callback is set even when it is null.
     */
    public static void open(IFormView formView, SetFilterDimensionPojo setFilterDimensionPojo, CloseCallBack closeCallBack) {
        FormShowParameter showParam = new FormShowParameter();
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        showParam.setFormId("eb_setfilterdim");
        showParam.setCaption(
                ResManager.loadKDString("设置过滤维度", "DynamicTemplateProcess_21", "epm-eb-formplugin"));
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(2);
        // The full list of dimension number/name maps is always sent, even when empty, so the
        // target form always receives a "dimMaps" parameter.
        params.put("dimMaps", SerializationUtils.toJsonString(setFilterDimensionPojo.getDimensionNumberNameMapList()));
        // The preselection key "filterDims" is added only when the list has entries; otherwise the
        // form gets no such parameter.
        if (CollectionUtils.isNotEmpty(setFilterDimensionPojo.getFilterDimensionNumberStringList())) {
            params.put("filterDims", SerializationUtils.toJsonString(setFilterDimensionPojo.getFilterDimensionNumberStringList()));
        }
        showParam.setCustomParams(params);
        showParam.setCloseCallBack(closeCallBack);
        formView.showForm(showParam);
    }


    /**
     * 打开联动页面维度设置
     * @param formView 当前页面
     * @param setFilterDimensionPojo 联动页面维度
     * @param closeCallBack 页面回调
     * @param hasTemplateSetSysVar 模板是否已设置联动页面维
     */
    public static void openSysCurVarSetting(IFormView formView, SetFilterDimensionPojo setFilterDimensionPojo, CloseCallBack closeCallBack, boolean hasTemplateSetSysVar) {
        // Same parameter layout as the filter-dimension form, but the preselection goes under
        // "sysvarDims" and the form opened is eb_setsyscurvardim.
        FormShowParameter showParam = new FormShowParameter();
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        showParam.setFormId("eb_setsyscurvardim");
        showParam.setCaption(ResManager.loadKDString("设置联动页面维","TemplateProcessHelper_1","epm-eb-common"));
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(2);
        params.put("dimMaps", SerializationUtils.toJsonString(setFilterDimensionPojo.getDimensionNumberNameMapList()));
        if (CollectionUtils.isNotEmpty(setFilterDimensionPojo.getFilterDimensionNumberStringList())) {
            params.put("sysvarDims", SerializationUtils.toJsonString(setFilterDimensionPojo.getFilterDimensionNumberStringList()));
        }
        // Passed as a Boolean object, not as a JSON string like the lists above.
        params.put("hasTemplateSetSysVar",hasTemplateSetSysVar);
        showParam.setCustomParams(params);
        showParam.setCloseCallBack(closeCallBack);
        formView.showForm(showParam);
    }


    /**
     * Reverse of the mapping in getTemplateStylePojoList. The name must be the Base64 form of a
     * serialized ILocaleString, as produced there. A null row, column or cell pojo leaves its JSON
     * field unset instead of writing "null".
     */
    public static DynamicObject templateStylePojoToDynamicObject(TemplateStylePojo templateStylePojo) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_templatestyle");
        dynamicObject.set("id", templateStylePojo.getIdLong());
        // The cast fails at runtime if the Base64 text decodes to something other than an
        // ILocaleString.
        ILocaleString nameLocaleString = (ILocaleString) SerializationUtils.deSerializeFromBase64(templateStylePojo.getNameString());
        dynamicObject.set("name", nameLocaleString);
        dynamicObject.set("number", templateStylePojo.getNumberString());
        RowPojo rowPojo = templateStylePojo.getRowPojo();
        if (rowPojo != null) {
            dynamicObject.set("rowjson", JsonUtils.getJsonString(rowPojo));
        }
        ColumnPojo columnPojo = templateStylePojo.getColumnPojo();
        if (columnPojo != null) {
            dynamicObject.set("coljson", JsonUtils.getJsonString(columnPojo));
        }
        CellPojo cellPojo = templateStylePojo.getCellPojo();
        if (cellPojo != null) {
            dynamicObject.set("celjson", JsonUtils.getJsonString(cellPojo));
        }
        return dynamicObject;
    }


    /**
     * Loads eb_templatestyle rows matching the filters and maps each to a pojo. Each pojo is then
     * completed with defaults, so callers never see a blank row, column or cell block. "model" is
     * loaded but not copied into the pojo.
     */
    public static List<TemplateStylePojo> getTemplateStylePojoList(QFilter[] filterArray) {
        List<String> ormFieldNameStringList = new ArrayList<>(16);
        ormFieldNameStringList.add("id");
        ormFieldNameStringList.add("model");
        ormFieldNameStringList.add("name");
        ormFieldNameStringList.add("number");
        ormFieldNameStringList.add("rowjson");
        ormFieldNameStringList.add("coljson");
        ormFieldNameStringList.add("celjson");
        DynamicObject[] dynamicObjectArray = BusinessDataServiceHelper.load(
                "eb_templatestyle",
                String.join(",",ormFieldNameStringList),
                filterArray);
        // No matching rows gives null, not an empty list, so callers must null-check the result.
        if (dynamicObjectArray != null && dynamicObjectArray.length != 0) {
            List<TemplateStylePojo> templateStylePojoList = new ArrayList<>(dynamicObjectArray.length);
            for (DynamicObject dynamicObject : dynamicObjectArray) {
                TemplateStylePojo templateStylePojo = new TemplateStylePojo();
                templateStylePojoList.add(templateStylePojo);
                templateStylePojo.setIdLong(dynamicObject.getLong("id"));
                // The locale name is kept as Base64 text so the pojo can carry it as a plain
                // string; templateStylePojoToDynamicObject turns it back.
                String nameBase64String = SerializationUtils.serializeToBase64(dynamicObject.getLocaleString("name"));
                templateStylePojo.setNameString(nameBase64String);
                templateStylePojo.setNumberString(dynamicObject.getString("number"));
                String rowJsonString = dynamicObject.getString("rowjson");
                if (StringUtils.isNotBlank(rowJsonString)) {
                    templateStylePojo.setRowPojo(JsonUtils.readValue(rowJsonString, RowPojo.class));
                }
                String colJsonString = dynamicObject.getString("coljson");
                if (StringUtils.isNotBlank(colJsonString)) {
                    templateStylePojo.setColumnPojo(JsonUtils.readValue(colJsonString, ColumnPojo.class));
                }
                String celJsonString = dynamicObject.getString("celjson");
                if (StringUtils.isNotBlank(celJsonString)) {
                    templateStylePojo.setCellPojo(JsonUtils.readValue(celJsonString, CellPojo.class));
                }
                // Runs after all three JSON fields are parsed. A field that was blank in storage
                // therefore gets a fresh default object here.
                setDefaultTemplateStylePojo(templateStylePojo);
            }
            return templateStylePojoList;
        }
        return null;
    }


    /**
     * Null or 0 is treated as "no scheme" and returns null without a query. 0 is what
     * queryDefaultByModelId returns when a model has no default.
     */
    public static TemplateStylePojo getByIdTemplateStylePojo(Long templateStyleIdLong) {
        if (ObjUtils.nullOrZero(templateStyleIdLong)) {
            return null;
        }
        QFilter[] filterArray = new QFilter("id", "=", templateStyleIdLong).toArray();
        List<TemplateStylePojo> templateStylePojoList = getTemplateStylePojoList(filterArray);
        // The id filter is expected to match at most one row, so the first element is returned.
        if (templateStylePojoList != null && CollectionUtils.isNotEmpty(templateStylePojoList)) {
            return templateStylePojoList.get(0);
        }
        return null;
    }


    /**
     * Deletes by id without checking that the scheme exists.
     */
    public static void deleteTemplateStyle(Long templateStyleIdLong) {
        DeleteServiceHelper.delete(
                "eb_templatestyle",
                CollUtils.getArray(new QFilter("id", "=", templateStyleIdLong)));
    }

    /**
     * Returns the style scheme id for a template. A null or 0 template id gives null. A missing
     * template row, or a blank style number, falls back to the model's "default" scheme via
     * modelId. Otherwise the number is looked up in the template's own model.
     */
    public static Long getByTemplateTemplateStyleIdLong(Long templateIdLong, Long modelId) {
        if (ObjUtils.nullOrZero(templateIdLong)) {
            return null;
        }
        QFilter[] filterArray = new QFilter("id", "=", templateIdLong).toArray();
        String selectFieldString = String.join(",","model","templatestylenumber");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(
                "eb_templateentity",
                selectFieldString,
                filterArray
        );
        if (dynamicObject == null) {
            return queryDefaultByModelId(modelId);
        }
        String templateStyleNumberString = dynamicObject.getString("templatestylenumber");
        if (StringUtils.isBlank(templateStyleNumberString)) {
            return queryDefaultByModelId(modelId);
        }
        //同一体系下编码相同的样式方案只允许有1个，遇到重复时直接抛出，提示修改数据
        QFilter qFilter = new QFilter("model", "=", dynamicObject.getLong("model"));
        qFilter.and(new QFilter("number", "=", templateStyleNumberString));
        DynamicObjectCollection templateStyleDynamicObjectCollection = QueryServiceHelper.query(
                "eb_templatestyle",
                String.join(",","id", "name"),
                qFilter.toArray()
        );
        // A style number that matches no scheme gives null here, not the model default.
        if (templateStyleDynamicObjectCollection == null || templateStyleDynamicObjectCollection.isEmpty()) {
            return null;
        }
        DynamicObject templateStyleDynamicObject = templateStyleDynamicObjectCollection.get(0);
        // Duplicate numbers are rejected. The message lists each row as "id,name" followed by ";".
        // For rows 11/A and 12/B the argument is "11,A;12,B;".
        if (templateStyleDynamicObjectCollection.size() > 1) {
            String messageString = templateStyleDynamicObjectCollection.stream()
                    .map(item -> String.join(",", item.getString("id"), item.getString("name")))
                    .collect(Collectors.joining(";", "", ";"));
            throw new KDBizException(
                    ResManager.loadResFormat("样式方案编码重复，请删除重复的样式方案:%1", "TemplateService_1", "epm-eb-formplugin", messageString));
        }
        return templateStyleDynamicObject.getLong("id");
    }

    /**
     * Finds the scheme numbered "default" in the given model. It returns 0L, not null, when none
     * exists, despite the annotation.
     */
    @Nullable
    private static Long queryDefaultByModelId(Long modelId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("number", "=", "default"));
        DynamicObject templateStyleDynamicObject = QueryServiceHelper.queryOne(
                "eb_templatestyle",
                "id",
                qFilter.toArray()
        );
        if (templateStyleDynamicObject != null) {
            return templateStyleDynamicObject.getLong("id");
        }
        // The caller chain treats 0 like null: getByIdTemplateStylePojo returns null for it
        // without querying.
        return 0L;
    }


    /**
     * Resolves the style id for the template, then loads the full pojo by that id. A null result
     * means no stored scheme applies.
     */
    public static TemplateStylePojo getByTemplateIdTemplateStylePojo(Long templateIdLong, Long modelId) {
        if (ObjUtils.nullOrZero(templateIdLong)) {
            return null;
        }
        Long templateStyleIdLong = getByTemplateTemplateStyleIdLong(templateIdLong, modelId);
        if (ObjUtils.nullOrZero(templateIdLong)) {
            return null;
        }
        // A null or 0 style id from the lookup yields null here through the check inside
        // getByIdTemplateStylePojo.
        return getByIdTemplateStylePojo(templateStyleIdLong);
    }


    /**
     * Returns the pojo cached on the page if present. Otherwise it loads the template's stored
     * scheme, then falls back to the built-in default, so the result is never null. This method
     * only reads the page cache and does not store what it loads.
     */
    public static TemplateStylePojo getTemplateStylePojo(IPageCache pageCache, Long templateIdLong, Long modelId) {
        //1.先从缓存拿
        TemplateStylePojo templateStylePojo = CacheUtils.get(pageCache, TemplateStylePojo.class);
        if (templateStylePojo != null) {
            return templateStylePojo;
        }
        // A template with no scheme and a model with no "default" scheme both end here as null,
        // leading to the built-in default below.
        templateStylePojo = getByTemplateIdTemplateStylePojo(templateIdLong, modelId);
        if (templateStylePojo != null) {
            return templateStylePojo;
        }
        return getDefaultTemplateStylePojo();
    }

}
