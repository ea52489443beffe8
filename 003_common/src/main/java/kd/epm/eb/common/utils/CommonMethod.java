/*
 * A mixin interface of default helpers for form plugins, built on the two methods an implementer
 * must supply, getView and getPageCache, plus overridable hooks such as getModelId, the field-key
 * getters, getBizAppId and triggerPropChange. The helpers register listeners on controls found by
 * key, read model values (unwrapping locale text or a base-data property), and store objects in
 * the page cache as JSON, Base64 or gzip-compressed big objects. A "newEbForm" page-cache flag is
 * the state shared by the budget-form logic: setBgMarkOnSetView, setBgMarkBeforeBindData and
 * dealModelChanged4Bg write it, isNewEbForm reads it, and setBgDefaultField only fills and hides
 * default fields while it reads "true". It also writes operation logs and keeps a JSON map from F7
 * key to dimension view id under one cache key.
 */
package kd.epm.eb.common.utils;

import com.alibaba.fastjson.JSON;

import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.compress.NewGzipUtils;

import org.jetbrains.annotations.NotNull;

public interface CommonMethod {

    /**
     * Adds the same before-F7 listener to each base-data field named in key; keys with no matching
     * control are skipped, and nothing happens when there is no view.
     */
    default void addF7SelectListener(BeforeF7SelectListener beforeF7SelectListener,String... key) {
        IFormView view = getView();
        if (view != null) {
            for (String k : key) {
                BasedataEdit bd = view.getControl(k);
                if (bd != null) {
                    bd.addBeforeF7SelectListener(beforeF7SelectListener);
                }
            }
        }
    }
    default void addAfterF7SelectListener(AfterF7SelectListener afterF7SelectListener, String... key) {
        IFormView view = getView();
        if (view != null) {
            for (String k : key) {
                BasedataEdit bd = view.getControl(k);
                if (bd != null) {
                    bd.addAfterF7SelectListener(afterF7SelectListener);
                }
            }
        }
    }

    /**
     * Same pattern as the F7 helpers, adding one enter listener to each search control found.
     */
    default void addSearchListener(SearchEnterListener searchEnterListener, String... key) {
        IFormView view = getView();
        if (view != null) {
            for (String k : key) {
                Search searchCtrl = view.getControl(k);
                if(searchCtrl != null){
                    searchCtrl.addEnterListener(searchEnterListener);
                }
            }
        }
    }

    /**
     * Takes a single key; a missing view or tree control leaves nothing registered.
     */
    default void addTreeNodeClickListener(TreeNodeClickListener treeNodeClickListener, String key) {
        IFormView view = getView();
        if (view != null) {
            TreeView bd = view.getControl(key);
            if (bd != null) {
                bd.addTreeNodeClickListener(treeNodeClickListener);
            }
        }
    }

    /**
     * With valueName "string" a multilingual value becomes its current-locale text; any non-null
     * valueName on a base-data object reads that property, e.g. "id" returns the referenced
     * object's id; anything else comes back as stored. The unchecked cast means a wrong T fails at
     * the caller's assignment.
     */
    default <T> T getValue(String key, String valueName) {
        IDataModel model = getView().getModel();
        Object value = model.getValue(key);
        if (valueName != null) {
            if (value instanceof OrmLocaleValue && "string".equals(valueName)) {
                value = ((OrmLocaleValue) value).getLocaleValue();
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).get(valueName);
            }
        }
        return (T) value;
    }

    /**
     * Supplies no entry grid key, so callers should pass a real row index; see the four-argument
     * overload for how -1 is handled.
     */
    default <T> T getEntryValue(String key, String valueName, int rowIndex) {
        return getEntryValue("", key, valueName, rowIndex);
    }

    /**
     * Passes -1 so the four-argument overload resolves the grid's focused row.
     */
    default <T> T getFocusEntryValue(String entryKey, String key, String valueName) {
        return getEntryValue(entryKey, key, valueName, -1);
    }

    /**
     * Row -1 means the focused row of grid entryKey, or row 0 when no such grid control exists;
     * any other index goes straight to the model. Unwrapping of the value matches getValue.
     */
    default <T> T getEntryValue(String entryKey, String key, String valueName, int rowIndex) {
        if (rowIndex == -1) {
            EntryGrid control = getView().getControl(entryKey);
            if (control == null) {
                rowIndex = 0;
            } else {
                rowIndex = control.getEntryState().getFocusRow();
            }
        }
        IDataModel model = getView().getModel();
        Object value = model.getValue(key, rowIndex);

        if (valueName != null) {
            if (value instanceof OrmLocaleValue && "string".equals(valueName)) {
                value = ((OrmLocaleValue) value).getLocaleValue();
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).get(valueName);
            }
        }
        return (T) value;
    }


    /**
     * 获取IModelCacheHelper
     */
    default IModelCacheHelper getIModelCacheHelper() {
        // Keyed by getModelId(), so an implementer that keeps the default id works against the
        // cache for model 0.
        return ModelCacheContext.getOrCreate(getModelId());
    }

    /**
     * 模型id
     */
    default Long getModelId() {
        // Default 0 is the same value dealModelChanged4Bg uses when the model field is cleared;
        // implementers override it so defaults and new-budget checks use the form's real model.
        return 0L;
    }

    IFormView getView();

    /**
     * The cache readers fall back to their supplier or null when this returns null; putCache,
     * putBase64Cache and removeCache call it without that check.
     */
    IPageCache getPageCache();

    default <T> T getCustomFormParam(String key) {
        return (T) getView().getFormShowParameter().getCustomParam(key);
    }

    default void removeCache(String key) {
        getPageCache().remove(key);
    }

    /**
     * Stores JSON text; read it back with getCache and a matching class, not with the Base64
     * readers.
     */
    default <T> void putCache(String key, T t) {
        String value = SerializationUtils.toJsonString(t);
        getPageCache().put(key, value);
    }

    /**
     * The supplier's value is returned, not stored, when there is no page cache or the entry is
     * missing or empty; otherwise the JSON is parsed into tClass and cast to T.
     */
    default <T> T getCache(String key, Class<?> tClass, Supplier<T> supplier) {
        IPageCache pageCache = getPageCache();
        if (pageCache == null) {
            return supplier.get();
        }
        String val = pageCache.get(key);
        if (StringUtils.isEmpty(val)) {
            return supplier.get();
        }
        return (T) SerializationUtils.fromJsonString(val, tClass);
    }

    default <T> T getCache(String key, Class<?> tClass) {
        return getCache(key, tClass, () -> null);
    }

    /**
     * Counterpart of getBase64Cache; the two JSON and Base64 formats are not interchangeable under
     * one key.
     */
    default <T> void putBase64Cache(String key, T t) {
        String value = SerializationUtils.serializeToBase64(t);
        getPageCache().put(key, value);
    }

    /**
     * A null t stores a null big object under the key; otherwise the value is gzip-compressed and
     * Base64-encoded, to be read back with getBase64CacheByBigObject.
     */
    default  <T> void putBase64CacheByBigObject(@NotNull String key, T t){
        String value = null;
        if (t != null) {
            value = NewGzipUtils.compressToBase64(t);
        }

        IPageCache pageCache = getPageCache();
        if(pageCache != null){
            getPageCache().putBigObject(key, value);
        }
    }

    /**
     * Returns null when there is no page cache or no entry; otherwise reverses
     * putBase64CacheByBigObject.
     */
    default Object getBase64CacheByBigObject(@NotNull String key){
        IPageCache pageCache = getPageCache();
        if (pageCache == null) {
            return null;
        }
        String val = pageCache.getBigObject(key);
        if(val != null){
            return NewGzipUtils.unCompressFormBase64(val);
        }
        return null;
    }

    default <T> T getBase64Cache(String key) {
        return getBase64Cache(key, () -> null);
    }

    /**
     * Same fallback rules as getCache, decoding the Base64 form written by putBase64Cache.
     */
    default <T> T getBase64Cache(String key, Supplier<T> supplier) {
        IPageCache pageCache = getPageCache();
        if (pageCache == null) {
            return supplier.get();
        }
        String val = pageCache.get(key);
        if (StringUtils.isEmpty(val)) {
            return supplier.get();
        }
        return (T) SerializationUtils.deSerializeFromBase64(val);
    }

    default boolean isEmptyStr(String str) {
        return StringUtils.isEmpty(str);
    }

    /**
     * Null and an empty collection both count as empty.
     */
    default boolean isEmptyColl(Collection collection) {
        if (collection == null || collection.isEmpty()) {
            return true;
        }
        return false;
    }

    default boolean isNotEmptyColl(Collection collection) {
        return !isEmptyColl(collection);

    }

    /**
     * Only null, empty strings, Long zero, empty collections and empty maps count as empty; any
     * other type is non-empty, so isEmpty(0L) is true while isEmpty(0), a boxed Integer, is false.
     */
    default boolean isEmpty(Object value) {

        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return StringUtils.isEmpty((String) value);

        } else if (value instanceof Long) {
            return value.equals(0L);

        } else if (value instanceof Collection) {
            return ((Collection) value).isEmpty();
        } else if (value instanceof Map) {
            return ((Map) value).isEmpty();

        } else {
            return false;
        }
    }

    default boolean notEmpty(Object value) {
        return !isEmpty(value);
    }

    /**
     * @param view 表单视图
     */
    default void setBgMarkOnSetView(IFormView view) {
        IPageCache pageCache = view.getPageCache();
        //判断是否已经定过了
        String newEbFormSing = pageCache.get("newEbForm");
        if (StringUtils.isNotEmpty(newEbFormSing)) {
            return;
        }
        boolean newEbApp =NewEbAppUtil.isNewEbApp(view);
        markNewEbForm(newEbApp);
    }

    /**
     * True only when the flag text is exactly "true"; a missing flag or a null view gives false.
     */
    default boolean isNewEbForm() {
        boolean result = false;
        IFormView view = getView();
        if (view != null) {
            String formSign = getView().getPageCache().get("newEbForm");
            result ="true".equals(formSign);
        }
        return result;
    }

    /**
     * An empty key means the form has no such field: setBgDefaultFieldVal skips it.
     */
    default String getBizCtrlRangeKey() {
        return "";
    }

    default String getBizModelKey() {
        return "";
    }


    /**
     * When empty, setBgMarkBeforeBindData and dealModelChanged4Bg do nothing.
     */
    default String getModelFieldKey() {
        return "";
    }

    /**
     * Uses the triggerPropChange hook and always runs afterSetBgDefaultField.
     */
    default void setBgDefaultField() {
        boolean triggerPropChange = triggerPropChange();
        setBgDefaultField(triggerPropChange, false);
    }

    /**
     * The control-range field is filled before the biz-model field, then the model is marked
     * unchanged so filled defaults do not show as unsaved edits. ignoreDefBm true skips the
     * afterSetBgDefaultField hook, as dealModelChanged4Bg does.
     */
    default void setBgDefaultField(boolean triggerPropChange, boolean ignoreDefBm) {

        if (isNewEbForm()) {
            //默认值业务
            //业务模型

            String bizCtrlRangeKey = getBizCtrlRangeKey();
            setBgDefaultBCR(bizCtrlRangeKey, triggerPropChange);

            String bizModelKey = getBizModelKey();
            setBgDefaultBM(bizModelKey, triggerPropChange);


            //重置数据状态
            getView().getModel().setDataChanged(false);

            if (!ignoreDefBm){
                afterSetBgDefaultField();
            }
        }
    }

    /**
     * The control-range field takes its default from the eb_businessmodel base data.
     */
    default void setBgDefaultBCR(String fieldKey, boolean triggerPropChange) {
        setBgDefaultFieldVal("eb_businessmodel", fieldKey, triggerPropChange);
    }

    /**
     * The biz-model field takes its default from the eb_dataset base data.
     */
    default void setBgDefaultBM(String bizModelKey, boolean triggerPropChange) {
        setBgDefaultFieldVal("eb_dataset", bizModelKey, triggerPropChange);
    }

    /**
     * A non-empty field is always hidden, even when it already holds a value; the default is
     * fetched only when the value is null. triggerPropChange true writes through the model so its
     * change handling runs, false sets the data entity directly.
     */
    default void setBgDefaultFieldVal(String baseDataFormKey,String fieldKey, boolean triggerPropChange) {

        if (StringUtils.isNotEmpty(fieldKey)) {
            Long modelId = getModelId();
            IFormView formView = getView();
            //            获取字段值
            DynamicObject dataEntity = formView.getModel().getDataEntity();
            Object currentVal = dataEntity.get(fieldKey);
            //隐藏字段
            formView.setVisible(false, fieldKey);
//            此处没有值再取默认值
            if (null == currentVal) {
                DynamicObject val = NewEbAppUtil.getDefaultObj(baseDataFormKey, modelId);
                if (triggerPropChange) {
                    formView.getModel().setValue(fieldKey, val);
                } else {
                    dataEntity.set(fieldKey, val);
                }
            }
        }

    }

    /**
     * Hook run after defaults are filled unless ignoreDefBm is set.
     */
    default void afterSetBgDefaultField() {
        return;
    }


    /**
     * Decides whether setBgDefaultField writes defaults through the model or straight into the
     * entity.
     */
    default boolean triggerPropChange() {
        return false;
    }


    /**
     * Stored as "true" or "false" text; isNewEbForm compares against "true".
     */
    default void markNewEbForm(boolean newEbForm) {
        getView().getPageCache().put("newEbForm", String.valueOf(newEbForm));

    }

    /**
     * 绑定数据前，若当前模型为新预算模型则标记为新预算表单
     */
    default void setBgMarkBeforeBindData() {


        // Only ever marks true, and only when the form has a model field, is not yet marked and
        // getModelId() names a new budget model.
        String modelFieldKey = getModelFieldKey();
        if (notEmpty(modelFieldKey) && !isNewEbForm()) {
            if (NewEbAppUtil.isNewEbModel(getModelId())) {
                markNewEbForm(true);
            }
        }
    }

    /**
     * 选择模型
     * 根据模型设置业务模型和业务系统的默认值及可见性
     */
    default void dealModelChanged4Bg(PropertyChangedArgs args) {
        // Reacts only when the changed property is the model field; the new value is read from the
        // first change-set entry, and a cleared field gives id 0.
        String modelFieldKey = getModelFieldKey();
        String propertyName = args.getProperty().getName();
        if (notEmpty(modelFieldKey)) {
            if (modelFieldKey.equals(propertyName)) {
                long modelId=0L;
                Object newValue = args.getChangeSet()[0].getNewValue();
                if (newValue != null) {
                    modelId = ((DynamicObject) newValue).getLong("id");
                }

                Long newModelId=modelId;
                boolean preIsNewEbForm = isNewEbForm();
                boolean nowIsNewEbForm=NewEbAppUtil.isNewEbModel(newModelId);
                // A new budget model marks the form and fills defaults through the model without
                // the after hook.
                if (nowIsNewEbForm) {
                    if (!preIsNewEbForm) {
                        markNewEbForm(true);
                    }
                    setBgDefaultField(true,true);
                } else if (preIsNewEbForm) {
                    // Moving from a new model to another model, e.g. id 123, unmarks the form and
                    // shows both fields again; clearing the field (id 0) keeps the flag true and
                    // the fields hidden.
                    if(newModelId!=0L){
                        markNewEbForm(false);
                        //显示业务模型和业务系统字段
                        String bizCtrlRangeKey = getBizCtrlRangeKey();
                        String bizModelKey = getBizModelKey();
                        getView().setVisible(true,bizCtrlRangeKey,bizModelKey);
                    }
                }
            }
        }
    }

    /**
     * Copies the "app_special" parameter into a form about to be opened so that form sees the same
     * value; it is left unset when absent.
     */
    default void addSpecialParam(FormShowParameter formShowParameter) {
        Object specialAppId = getView().getFormShowParameter().getCustomParam("app_special");
        if (specialAppId != null) {
            formShowParameter.setCustomParam("app_special", specialAppId);
        }
    }

    default boolean existSpecialParam() {
        Object specialAppId = getView().getFormShowParameter().getCustomParam("app_special");
        return specialAppId != null ? true : false;
    }

    /**
     * Precondition: the event source must be a Control, or the cast fails.
     */
    default String getClickCtrlKey(EventObject evt) {
        return ((Control)evt.getSource()).getKey();
    }

    /**
     * Same lookup as getOrCacheObj, but when nothing is found a new instance is built with
     * objClass's no-argument constructor, and construction failures are rethrown as
     * RuntimeException.
     */
    default <T> T getOrCacheObjWithDef(T obj, T globalObj, String cacheKey, boolean byJson, Class<?> objClass, boolean isBigObject) {
        obj = getOrCacheObj(obj, globalObj, cacheKey, byJson, objClass, isBigObject);
        if (obj == null) {
            try {
                obj = (T)objClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return obj;
    }

    /**
     * Three cases: a non-null obj is written to the cache and returned; a null obj with a non-null
     * globalObj returns globalObj and leaves the cache alone; both null reads the cache and yields
     * null when it is empty. byJson and isBigObject must match between the write and the later
     * read.
     */
    default <T> T getOrCacheObj(T obj, T globalObj, String cacheKey, boolean byJson, Class<?> objClass, boolean isBigObject) {
        if (obj == null) {
            if (globalObj == null) {
                // 从前端缓存获取
                String cacheStr;
                if (isBigObject) {
                    cacheStr = getView().getPageCache().getBigObject(cacheKey);
                } else {
                    cacheStr = getView().getPageCache().get(cacheKey);
                }
                if (notEmpty(cacheStr)) {
                    if (byJson) {
                        obj = (T) SerializationUtils.fromJsonString(cacheStr, objClass);
                    } else {
                        obj = (T) SerializationUtils.deSerializeFromBase64(cacheStr);
                    }
                }
            } else {
                obj = globalObj;
            }
        } else {
            // 更新前端缓存
            String cacheStr;
            if (byJson) {
                cacheStr = JSON.toJSONString(obj);
            } else {
                cacheStr = SerializationUtils.serializeToBase64(obj);
            }
            if (isBigObject) {
                getView().getPageCache().putBigObject(cacheKey, cacheStr);
            } else {
                getView().getPageCache().put(cacheKey, cacheStr);
            }

        }
        return obj;
    }

    /**
     * Logs against the list's entity or the form id, chosen by getBaseFormKey.
     */
    default void addObjOpLog(String opName, MultiLangEnumBridge opNameBridge, Object numberListInfo) {
        String formNumber = getBaseFormKey();
        addObjOpLog(formNumber, opName, opNameBridge, numberListInfo);
    }

    /**
     * 用来在单据列表上和侧边树记录操作日志
     * @param opName 操作名称
     * @param numberListInfo 操作的内容
     */
    default void addObjOpLog(String formNumber, String opName, MultiLangEnumBridge opNameBridge, Object numberListInfo) {
        // A null numberListInfo logs as empty text, and an empty getBizAppId falls back to the
        // form config's app number; the description uses a two-placeholder template.
        String numStr = (numberListInfo == null) ? "" : numberListInfo.toString();
        String bizAppId = getBizAppId();
        if (isEmpty(bizAppId)) {
            IFormView view = getView();
            if (view != null) {
                bizAppId = view.getFormShowParameter().getFormConfig().getBizAppNumber();
            }
        }
        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("编号%1$s，%2$s成功。", "CommonMethod_0", "epm-eb-common");
        OperationLogUtil.log(bizAppId, formNumber, "", "", opNameBridge, opDescBridge, numStr, opName);
    }

    /**
     * A bill list control keyed "billlistap" makes the list's entity id the form number; otherwise
     * the opened form id is used, and no view gives "".
     */
    default String getBaseFormKey() {
        IFormView view = getView();
        if (view == null) {
            return "";
        }
        Control billListAp = view.getControl("billlistap");
        String formNumber;
        if (billListAp instanceof BillList) {
            formNumber = ((BillList) billListAp).getEntityId();
        } else {
            formNumber = view.getFormShowParameter().getFormId();
        }

        return formNumber;
    }

    default String getBizAppId() {
        return "eb";
    }

    /**
     * A null or zero viewId (isEmpty treats Long 0 as empty) removes the key; the cache is
     * rewritten only when the map changed, so removing an absent key writes nothing.
     */
    default void cacheDimViewId(Long viewId, String f7Key) {
        boolean updated = false;
        Map<String, Long> viewIdKeyMap = getDimViewIdsFromCache();
        if (isEmpty(viewId)) {
            if (viewIdKeyMap.remove(f7Key) != null) {
                updated = true;
            }
        } else {
            viewIdKeyMap.put(f7Key, viewId);
            updated = true;
        }

        if (updated) {
            cacheDimViewIds(viewIdKeyMap);
        }
    }

    /**
     * An empty map removes the cached entry, so removing the last key leaves nothing behind for
     * the next read.
     */
    default void cacheDimViewIds(Map<String, Long> viewIdKeyMap) {
        if (notEmpty(viewIdKeyMap)) {
            getView().getPageCache().put("DimViewIdF7KeyMap", SerializationUtils.toJsonString(viewIdKeyMap));
        } else {
            getView().getPageCache().remove("DimViewIdF7KeyMap");
        }
    }

    default Long getDimViewIdFromCache(String f7Key) {
        return getDimViewIdsFromCache().get(f7Key);
    }

    /**
     * Never returns null: a missing entry gives a new mutable map, which callers may change and
     * pass to cacheDimViewIds. Requires a non-null view.
     */
    default Map<String, Long> getDimViewIdsFromCache() {
        IFormView view = getView();
        String paramStr = view.getPageCache().get("DimViewIdF7KeyMap");
        Map<String, Long> viewIdKeyMap;
        if (isEmpty(paramStr)) {
            viewIdKeyMap = new HashMap<>(16);
        } else {
            viewIdKeyMap = (Map<String, Long>)SerializationUtils.fromJsonString(paramStr, HashMap.class);
        }
        return viewIdKeyMap;
    }

    /**
     * Reverses a gzip-compressed JSON TreeNode stored under the key; an absent entry or a null
     * decompression result gives null, and the decompressed value must be a String.
     */
    default TreeNode getTreeNodeCache(String entryOrTreeKey) {
        String memberNodeCache = getPageCache().get(entryOrTreeKey);
        if (StringUtils.isEmpty(memberNodeCache)) {
            return null;
        } else {
            final Object nodeCacheObj = NewGzipUtils.unCompress(memberNodeCache);
            if (nodeCacheObj == null) {
                return null;
            }
            return SerializationUtils.fromJsonString((String) nodeCacheObj, TreeNode.class);
        }
    }

}
