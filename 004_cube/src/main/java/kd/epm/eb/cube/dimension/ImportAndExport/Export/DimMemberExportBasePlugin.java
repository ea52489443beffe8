/*
 * Exports the members of one model dimension into an xlsx workbook built from the dimension's
 * import template, saves it in the temporary file cache and returns its URL. exportData drives the
 * flow: getWorkbook builds the template from getImportEntity, getExportData queries member rows
 * and enriches them, buildTree links the rows into a parent/child tree, and setDataToBook walks
 * that tree depth-first, writing one row per member that filterMember accepts. The model cache,
 * dimension, permissions, language list, header entity and similar values are computed on first
 * use and then cached in instance fields. Protected no-op or default hooks let subclasses add
 * columns, extra data, user lookups and multilingual fields.
 */
package kd.epm.eb.cube.dimension.ImportAndExport.Export;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IPageCache;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.cache.utils.ObjectCache;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.memberimport.LanguageHelper;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DynamicObjectUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.olap.service.view.bean.utils.MemberVOAssistUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.jetbrains.annotations.NotNull;

/**
 * Base exporter for dimension members; subclasses override the hooks (setSelfDataToBook,
 * queryExtData, collectUserIds, getExportMulLangFiled, isEnableExportMulLangDim) to add
 * dimension-specific columns and data.
 */
public class DimMemberExportBasePlugin {

    private static final Log log = LogFactory.getLog(DimMemberExportBasePlugin.class);

    /**
     * Entity key of the member table; it is queried directly when there is no view, and it is
     * always used for multilingual loads and the template context.
     */
    protected String memberKey;
    protected long modelId;
    protected long dimensionId;
    /**
     * View id; hasView treats it as a view only when IDUtils.isNotNull accepts it and the model is
     * not an EB model.
     */
    protected long viewId;
    /**
     * Template header entity, filled lazily by getImportEntity and reused for the header map and
     * the file name.
     */
    protected ImportEntity importData;
    private MemberVOAssistUtils voUtils = null;

    protected MemberVOAssistUtils getVoUtils() {
        if (voUtils == null) {
            voUtils = MemberVOAssistUtils.get();
        }
        return voUtils;
    }

    public DimMemberExportBasePlugin(String memberKey, long modelId, long dimensionId, long viewId) {
        this.memberKey = memberKey;
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        this.viewId = viewId;
    }

    /**
     * Runs the whole export in a fixed order: template, data, tree, rows, file. A missing template
     * or an empty data list ends it with a business exception; business exceptions are logged and
     * rethrown unchanged, while any other failure is logged and rethrown as a business exception
     * carrying its message, or its stack trace text when the message is empty. If no root is
     * found, the file is still written and holds only the template.
     */
    public String exportData() {
        LogStats stats = new LogStats("budget-export-log : ");
        stats.addInfo("begin-export.");
        Workbook workbook = null;
        try {
            // 拿到模板
            workbook = getWorkbook();
            if (workbook == null) {
                throw new KDBizException(ResManager.loadKDString("下载模板失败，请联系管理员。", "DimMemberExportBasePlugin_0", "epm-eb-cube", new Object[0]));
            }
            // 拿到导出数据
            List<Map<String, Object>> exportData = getExportData();
            if (exportData == null || exportData.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("没有可导出的数据或者没有当前维度的管理权限。", "DimMemberExportBasePlugin_1", "epm-eb-cube", new Object[0]));
            }
            // 构建树节点
            MemberTreeNode root = buildTree(exportData);
            // 填充数据
            if (root != null) {
                // Data rows start right after the last template row, so header rows are never
                // overwritten; only the root's children are passed, so the root member itself gets
                // no row.
                Sheet sheetAt = workbook.getSheetAt(0);
                setDataToBook(root.getChildren(), sheetAt.getLastRowNum() + 1, sheetAt);
                // flush
                POIUtils.flush(sheetAt);
            }
            // 写入临时文件
            try {
                return writeFile(workbook, getImportEntity().getTemplateName());
            } catch (IOException ex) {
                throw new KDException(ex, BosErrorCode.systemError, new Object[0]);
            }
        } catch (KDBizException ex) {
            log.error(CommonServiceHelper.getStackTraceStr(ex));
            throw ex;
        } catch (Throwable ex) {
            log.error(CommonServiceHelper.getStackTraceStr(ex));
            String tip = StringUtils.isEmpty(ex.getMessage()) ? Arrays.toString(ex.getStackTrace()) : ex.getMessage();
            throw new KDBizException(tip);
        } finally {
            // The workbook is closed in every case, after the file is written or after a failure.
            POIUtils.safeClose(workbook);
            stats.addInfo("end-export.");
            log.info(stats.toString());
        }
    }

    /**
     * Writes nodes in pre-order (each member before its subtree) and returns the next free row
     * index, so sibling subtrees continue below each other. A node rejected by filterMember gets
     * no row, but its children are still visited. Each child list is sorted with
     * MemberTreeNode.compareTo (dseq, then number) before recursion.
     */
    private int setDataToBook(List<MemberTreeNode> nodes,
                              int rowIndex, Sheet firstSheet) {

        if (CollectionUtils.isEmpty(nodes)) {
            return rowIndex;
        }

        // Header map keys are column indexes as strings and must parse as integers; columnNum
        // names the field. Example: key "5" with columnNum "isleaf" gives isleaf -> 5 in the
        // lookup that writeRow uses.
        Map<String, Header> headerData = getHeaderData();
        Map<String, Integer> numberRowHeadMap = new HashMap<>(16);
        for (Map.Entry<String, Header> headerEntry : headerData.entrySet()) {
            String columnNum = headerEntry.getValue().getColumnNum();
            if (StringUtils.isNotEmpty(columnNum)) {
                numberRowHeadMap.put(columnNum, Integer.parseInt(headerEntry.getKey()));
            }
        }

        for (MemberTreeNode node : nodes) {
            if (filterMember(node)) {
                writeRow(rowIndex, firstSheet, node.getSelf(), numberRowHeadMap);
                rowIndex++;
            }
            rowIndex = setDataToBook(node.sort().getChildren(), rowIndex, firstSheet);
        }
        return rowIndex;
    }

    /**
     * Returns true when the member should be written: a non-null node whose id passes the manage
     * permission check, whose membersource is not in getMemberSource and whose number is not in
     * getExcludeNumbers.
     */
    protected boolean filterMember(MemberTreeNode member) {
        if (member == null) {
            return false;// 为空跳过，不导出
        }
        Long memberId;

        boolean hasView = hasView();
        // View rows come from eb_viewmember, whose own id is not the member id, so the member id
        // is read from the memberid column; permissions are keyed by member id.
        if (hasView) {
            memberId = IDUtils.toLong(member.getSelf().get("memberid"));
        } else {
            memberId = IDUtils.toLong(member.getSelf().get("id"));
        }
        // 校验管理权限，并过滤指定来源的成员和排除的编码
        return checkPermission(memberId) &&
                !getMemberSource().contains((String) member.getSelf().get("membersource")) &&
                !getExcludeNumbers().contains((String) member.getSelf().get("number"));
    }

    //过滤的成员来源
    private Set<String> MEMBER_SOURCE = null;

    /**
     * Member sources that are never exported, built once: with a view only the preset view source,
     * otherwise the preset, analyze-view and invisible sources.
     */
    protected Set<String> getMemberSource() {
        if (MEMBER_SOURCE == null) {
            MEMBER_SOURCE = new HashSet<>();
            if (hasView()) { // TODO 视图是否还需要这个常量？
                MEMBER_SOURCE.add(ViewMemberSourceEnum.PRESET.getIndex());
            } else {
                MEMBER_SOURCE.add(MemberSourceEnum.PRESET.getIndex());
                MEMBER_SOURCE.add(MemberSourceEnum.ANALYZE_VIEW.getIndex());
                MEMBER_SOURCE.add(MemberSourceEnum.COSMIC_INVISIBLE.getIndex());
            }
        }
        return MEMBER_SOURCE;
    }

    private Set<String> EXCLUDE_NUMBERS = null;

    /**
     * Numbers that are never exported, built once; when the dimension reports hasUserDefinedDim,
     * its none-member number is added, otherwise the set stays empty.
     */
    protected Set<String> getExcludeNumbers() {
        if (EXCLUDE_NUMBERS == null) {
            EXCLUDE_NUMBERS = new HashSet<>();
            Dimension dimension = getDimension();
            if (dimension.hasUserDefinedDim()) {

                EXCLUDE_NUMBERS.add(dimension.getNoneNumber());
            }
        }
        return EXCLUDE_NUMBERS;
    }


    private IModelCacheHelper modelCacheHelper = null;

    /**
     * Model cache for this model id, fetched once and shared by the getters below.
     */
    protected IModelCacheHelper getModelCache() {
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        }
        return modelCacheHelper;
    }

    protected Model getModel() {
        return getModelCache().getModelobj();
    }

    private Dimension dimension = null;

    /**
     * Dimension looked up in the model cache by dimension id and kept for later calls.
     */
    protected Dimension getDimension() {
        if (dimension == null) {
            dimension = getModelCache().getDimension(getDimensionId());
        }
        return dimension;
    }

    protected String getDimensionNumber() {
        return getDimension().getNumber();
    }


    /**
     * 写入每行数据
     *
     * @param rowIndex
     * @param sheet
     * @param object
     */
    protected void writeRow(int rowIndex, Sheet sheet, Map<String, Object> object, Map<String, Integer> headRowMap) {
        int cellNum = 0;
        // 编码，第一列
        Row row = sheet.createRow(rowIndex);
        setCellValue(row.createCell(cellNum++), (String) object.get("number"));
        // BGEB
        if (!getModel().isModelByEB()) {
            setCellValue(row.createCell(cellNum++), (String) object.get("shownumber"));
        }

        // 多语支持
        if (isExportMulLang()) {
            List<EnabledLang> enabledLangList = getEnabledLangList();
            for (EnabledLang enabledLang : enabledLangList) {
                setCellValue(row.createCell(cellNum++), (String) object.get("name." + enabledLang.getNumber()));
            }
            for (EnabledLang enabledLang : enabledLangList) {
                setCellValue(row.createCell(cellNum++), (String) object.get("simplename." + enabledLang.getNumber()));
            }
        } else {
            setCellValue(row.createCell(cellNum++), (String) object.get("name"));
            setCellValue(row.createCell(cellNum++), (String) object.get("simplename"));
        }

        // parent.number is set by buildTree only when the parent row was found, so top-level and
        // parentless members get an empty cell.
        setCellValue(row.createCell(cellNum++), (String) object.get("parent.number"));
        // 自定义项
        setSelfDataToBook(row, cellNum, object, headRowMap);
        // 是否末级
        Integer isLeafIndex = headRowMap.get("isleaf");
        if (isLeafIndex != null) {
            // isleaf is unboxed to boolean, so each written row needs a non-null isleaf value; it
            // is shown as the localized yes/no text.
            setCellValue(row.createCell(isLeafIndex), (boolean) object.get("isleaf") ? ResManager.loadKDString("是", "DimMemberExportBasePlugin_17", "epm-eb-cube", new Object[0]) :
                    ResManager.loadKDString("否", "DimMemberExportBasePlugin_18", "epm-eb-cube", new Object[0]));
        }

        // 维度含停用属性或非预设维度时，导出停用列
        Dimension dimension = getDimension();
        // The disable column is written only for dimensions with a disable attribute or for
        // non-preset dimensions, and only when the template has that column.
        if (Dimension.hasDisable(dimension.getDimNum()) || !dimension.isPreset()) {
            // 停用
            Integer disableRow = headRowMap.get("disable");
            if (disableRow != null) {
                setCellValue(row.createCell(disableRow), getVoUtils().getDisable(object.get("disable")));
            }
        }

        // 多语支持
        if (isExportMulLang()) {
            List<EnabledLang> enabledLangList = getEnabledLangList();
            for (EnabledLang enabledLang : enabledLangList) {
                String lang = "description." + enabledLang.getNumber();
                Integer descriptionIndex = headRowMap.get(lang);
                if (descriptionIndex != null) {
                    // 说明
                    setCellValue(row.createCell(descriptionIndex), (String) object.get(lang));
                }
            }
        } else {
            Integer descriptionIndex = headRowMap.get("description");
            if (descriptionIndex != null) {
                // 说明
                setCellValue(row.createCell(descriptionIndex), (String) object.get("description"));
            }
        }
    }


    /**
     * Hook for extra columns; cellNum is the first column after the parent number, and the header
     * map gives named column positions.
     */
    protected void setSelfDataToBook(Row row, int cellNum, Map<String, Object> object, Map<String, Integer> numberRowHeadMap) {
    }

    /**
     * Writes one column per custom property, only for BGMD and new EB models. The value is looked
     * up by dimension number, property key and member number; the column index advances even when
     * a member has no value so later properties stay in their own columns. cellNum is a local
     * copy, so the caller does not see the advanced index.
     */
    protected void exportCustomProperty(Row row, int cellNum, Map<String, Object> object) {
        if (getModel().isModelByBGMD() || getModel().isModelByNewEB()) {
            Map<String, CustomProperty> properties = getCustomProperties();
            if (CollectionUtils.isEmpty(properties)) {
                return;
            }
            for (Map.Entry<String, CustomProperty> entry : properties.entrySet()) {
                CustomPropertyValue propValue = getPropCache()
                        .getPropertyValueByMemNumber(getDimensionNumber(), entry.getKey(), (String) object.get("number"));
                if (propValue != null) {
                    setCellValue(row.createCell(cellNum), propValue.getNumber());
                }
                cellNum++;
            }
        }
    }


    private MemberPropCache propCache = null;

    /**
     * Member property cache for this model, fetched once.
     */
    protected MemberPropCache getPropCache() {
        if (propCache == null) {
            propCache = MemberPropCacheService.getOrCreate(getModelId());
        }
        return propCache;
    }


    /**
     * The dataset is closed by try-with-resources as soon as it is converted to maps, before any
     * enrichment. Filtering runs first so the multilingual, extension and user lookups only touch
     * rows that can still be exported.
     */
    protected List<Map<String, Object>> getExportData() {
        ObjectCache objectCache = ObjectCache.get();
        List<Map<String, Object>> result;
        try ( // 查询导出数据
              DataSet ds = QueryServiceHelper.queryDataSet("queryExportData",
                      getQueryMemberModel(),
                      getQueryFields(),
                      getQueryBuilder().toArray(),
                      null
              )
        ) {
            // 转换业务约束的数据返回总集
            result = CommonServiceHelper.transDataSet(ds, objectCache);
        }
        // 过滤编码以._inv结尾的成员
        result = filerInvMember(result);
        // 查询多语支持
        queryMulLangInfo(result);
        // 扩展的数据
        queryExtData(result);
        // 人
        queryUser(result);
        return result;
    }

    /**
     * Users keyed by id; it stays empty until queryUser finds at least one user id and replaces it
     * with the loaded map.
     */
    private Map<Object, DynamicObject> user = Maps.newHashMap();

    protected Map<Object, DynamicObject> getUser() {
        return user;
    }

    /**
     * Null or empty input gives a new empty list. Rows with a null number are dropped too; the
     * suffix test trims first, so "A01._inv " is removed as well.
     */
    protected List<Map<String, Object>> filerInvMember(List<Map<String, Object>> result) {
        if (CollectionUtils.isEmpty(result)) {
            return new ArrayList<>();
        }
        // 过滤掉编码以._inv结尾的成员
        return result.stream().filter(m -> {
            String _number = (String) m.get("number");
            return _number != null && !_number.trim().endsWith("._inv");
        }).collect(Collectors.toList());
    }

    /**
     * 扩展的数据
     *
     * @param result
     */
    protected void queryExtData(List<Map<String, Object>> result) {

    }


    /**
     * Fields to load per language; the default null makes queryMulLangInfo a no-op until a
     * subclass returns a list.
     */
    protected List<String> getExportMulLangFiled() {
        return null;
    }


    /**
     * Base multilingual fields; simplename is included only when the member entity supports simple
     * names.
     */
    protected List<String> getBaseExportMulLangFiled() {
        if (Dimension.hasSimpleName(getMemberKey())) {
            return Arrays.asList("name", "simplename", "description");
        }
        return Arrays.asList("name", "description");
    }

    /**
     * 获取多语信息
     *
     * @param result
     */
    protected void queryMulLangInfo(List<Map<String, Object>> result) {
        if (!isExportMulLang()) {
            return;
        }

        if (CollectionUtils.isEmpty(result)) {
            return;
        }

        List<String> filedKeys = getExportMulLangFiled();
        if (CollectionUtils.isEmpty(filedKeys)) {
            return;
        }

        String LangName = Lang.get().name();
        List<EnabledLang> enabledLangList = getEnabledLangList();
        if (CollectionUtils.isEmpty(enabledLangList)) {
            return;
        }
        ObjectCache objectCache = ObjectCache.get();
        // With a view the rows hold view-member ids, so the memberid column is used to match the
        // rows loaded from the member entity.
        String idFiledKey = hasView() ? "memberid" : "id";
        List<Map<String, Object>>[] batchResult = DynamicObjectUtils.getBatchObjects(result, 100000);
        for (List<Map<String, Object>> _result : batchResult) {
            if (CollectionUtils.isEmpty(_result)) {
                continue;
            }

            List<Object> memberIds = _result.stream().map(e -> e.get(idFiledKey)).collect(Collectors.toList());

            DynamicObject[] query = BusinessDataServiceHelper.load(getMemberKey(),
                    "id," + StringUtils.join(filedKeys, ","),
                    new QFilter("id", "in", memberIds).toArray());
            if (query == null || query.length == 0) {
                return;
            }

            Map<Object, DynamicObject> memberMap = Arrays.stream(query).collect(Collectors.toMap(e -> e.get("id"), e -> e));
            for (Map<String, Object> objectMap : _result) {
                DynamicObject object = memberMap.get(objectMap.get(idFiledKey));
                if (object == null) {
                    continue;
                }

                for (String filedKey : filedKeys) {

                    ILocaleString localeString = object.getLocaleString(filedKey);
                    if (localeString == null) {
                        continue;
                    }
                    for (EnabledLang enabledLang : enabledLangList) {
                        String lang = enabledLang.getNumber();
                        if (localeString.containsKey(lang)) {
                            // Example: field name with enabled languages A and B stored on the
                            // member gives the keys name.A and name.B, read later by writeRow.
                            objectMap.put(objectCache.valueOf(filedKey + "." + lang), objectCache.valueOf(localeString.get(lang)));
                        }
                    }
                    // When the current session language had no stored value, its key falls back to
                    // the field's plain string value so the current language column is not left
                    // empty.
                    String curLang = objectCache.valueOf(filedKey + "." + LangName);
                    if (objectMap.get(curLang) == null) {
                        objectMap.put(curLang, objectCache.valueOf(object.getString(filedKey)));
                    }
                }
            }
        }
    }

    private List<EnabledLang> enabledLangList = null;

    /**
     * Enabled languages, fetched once; the same list and order drive both the query keys and the
     * written columns.
     */
    protected List<EnabledLang> getEnabledLangList() {
        if (enabledLangList == null) {
            enabledLangList = LanguageHelper.getEnabledLangList();
        }
        return enabledLangList;
    }

    private Boolean exportMulLang = null;


    /**
     * 当前维度是否支持导入多语，即导入模板是否增加多语列
     * 默认否，子类自主控制
     *
     * @return true/false
     */
    protected Boolean isExportMulLang() {
        if (exportMulLang == null) {
            exportMulLang = isEnableExportMulLangDim() && LanguageHelper.isExportMulLang(getModelId());
        }
        return exportMulLang;
    }

    /**
     * 当前维度是否启用多语导出功能
     * 默认否，子类自主控制
     *
     * @return true/false
     */
    protected boolean isEnableExportMulLangDim() {
        return false;
    }


    /**
     * 获取人
     *
     * @param result
     */
    protected void queryUser(List<Map<String, Object>> result) {
        if (CollectionUtils.isEmpty(result)) {
            return;
        }
        Set<Long> userIds = Sets.newLinkedHashSet();

        result.forEach(obj -> collectUserIds(obj, userIds));

        if (CollectionUtils.isNotEmpty(userIds)) {
            user = BusinessDataServiceHelper.loadFromCache("bos_user",
                    "id,number,name",
                    new QFilter("id", "in", userIds).toArray());
        }
    }

    /**
     * 重载这个方法，放出userId
     *
     * @param obj
     */
    protected void collectUserIds(@NotNull Map<String, Object> obj, @NotNull Set<Long> userIds) {

    }


    /**
     * 查询成员的实体，有视图时从 eb_viewmember 读取
     *
     * @return
     */
    protected String getQueryMemberModel() {
        if (hasView()) {
            return "eb_viewmember";
        }
        return getMemberKey();
    }


    /**
     * parent.id is aliased to parent, which buildTree uses to link rows. Example with multilingual
     * export off, a non-EB model and simple names supported: the base fields plus
     * ",name,shownumber,simplename". With multilingual export on, names are not queried here and
     * come from queryMulLangInfo instead.
     */
    protected String getQueryFields() {
        String fields = "id,number,isleaf,aggoprt,dseq,disable,parent.id as parent,membersource";
        if (!isExportMulLang()) {
            fields += ",name";
        }
        if (!getModel().isModelByEB()) {
            fields += ",shownumber";
        }

        if (!isExportMulLang() && Dimension.hasSimpleName(getMemberKey())) {
            fields += ",simplename";
        }
        return fields;
    }

    /**
     * Restricts the query to this model and this dimension; subclasses can add conditions to the
     * returned builder.
     */
    protected QFBuilder getQueryBuilder() {
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", getModelId());
        builder.add("dimension", "=", getDimensionId());
        return builder;
    }

    //初始化成员范围管理-管理权限
    private boolean initPermission = false;
    private Set<Long> permissions = null;

    /**
     * Loads once the ids of members the user may manage in this dimension and view; a null result
     * is logged as admin and lets checkPermission accept every member.
     */
    public Set<Long> getPermissions() {
        if (!initPermission) {
            permissions = DimMembPermHelper.getPermMembIds(
                    getDimensionNumber(), getModelId(), 0L, getViewId(),
                    DimMembPermType.MANAGER, true);//管理权限（包含使用，查看权限）

            if (permissions == null) {
                log.info("MemberPermValidator-is admin.");
            }
            initPermission = true;
        }
        return permissions;
    }

    protected boolean checkPermission(Long memberId) {
        return getPermissions() == null || getPermissions().contains(memberId);
    }

    /**
     * Returns null when there is no workbook or no file name. Otherwise the workbook is written to
     * memory and saved in the temporary file cache under the name plus ".xlsx", and the cache's
     * URL is returned; the input stream is closed afterwards in every case.
     */
    public static String writeFile(Workbook wb, String fileName) throws IOException {
        if (wb == null || StringUtils.isEmpty(fileName)) {
            return null;
        }
        ByteArrayInputStream inStream = null;
        try (ByteArrayOutputStream outStream = new ByteArrayOutputStream()) {
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", inStream, 10000);
        } finally {
            POIUtils.safeClose(inStream);
        }
    }

    /**
     * Streaming workbook that keeps 100 rows in memory with compressed temp files and a shared
     * strings table; rows flushed out of that window cannot be revisited, which is why rows are
     * written strictly in increasing order.
     */
    protected Workbook getWorkbook() {
        SXSSFWorkbook wb = new SXSSFWorkbook(null, 100, true, true);

        return FileImportUtils.getInstance(getImportEntity()).createImportTemplate(wb);
    }

    protected void setCellValue(Cell cell, String value) {
        cell.setCellValue(value);
    }

    protected String getMemberKey() {
        return memberKey;
    }

    private Boolean hasView = null;

    protected boolean hasView() {
        if (hasView == null) {
            hasView = !getModel().isModelByEB() && IDUtils.isNotNull(getViewId());
        }
        return hasView;
    }

    protected long getModelId() {
        return modelId;
    }

    protected long getDimensionId() {
        return dimensionId;
    }

    protected long getViewId() {
        return viewId;
    }

    /**
     * Builds the template entity once through reflection: an import context is made from the model
     * cache, the dimension number and name and the member key, then
     * ImportTemplateHeader.get(context).getTemplateData(false) returns the entity. get is invoked
     * with the class object as target, which Method.invoke ignores for a static method. Any
     * failure becomes a business exception carrying the cause's message.
     */
    protected ImportEntity getImportEntity() {
        if (importData == null) {
            try {
                Class<?> _clazz = Class.forName("kd.epm.eb.formplugin.importplugin.ImportContext");
                Constructor<?> constructor = _clazz.getDeclaredConstructor(IPageCache.class, IModelCacheHelper.class, String.class, String.class, String.class);
                String dimensionName = getDimension().getName();
                String dimensionNumber = getDimensionNumber();

                // 度量枚举模板下载支持
                if ("metric_enum".equals(getMemberKey())) {
                    dimensionName = ResManager.loadKDString("度量枚举", "DimMemberExportBasePlugin_19", "epm-eb-cube", new Object[0]);
                    dimensionNumber = "metric_enum";
                }
                Object _context = constructor.newInstance(null, getModelCache(), dimensionNumber, dimensionName, getMemberKey());
                Class<?> _headClazz = Class.forName("kd.epm.eb.formplugin.importplugin.ImportTemplateHeader");
                Method _method = _headClazz.getMethod("get", _clazz);
                Object _header = _method.invoke(_clazz, _context);
                _method = _header.getClass().getMethod("getTemplateData", boolean.class);
                importData = (ImportEntity) _method.invoke(_header, false);
            } catch (Throwable ex) {
                throw new KDBizException(ex.getMessage());
            }
        }
        return importData;
    }

    /**
     * Header map of the template sheet, keyed by column index string.
     */
    protected Map<String, Header> getHeaderData() {
        return getImportEntity().getSheetHeaderMap();
    }

    private Map<String, CustomProperty> customProperties = null;

    /**
     * Custom properties exist only for BGMD and new EB models; other models get an empty map, and
     * the query result is cached after the first call.
     */
    protected Map<String, CustomProperty> getCustomProperties() {
        if (!getModel().isModelByBGMD() && !getModel().isModelByNewEB()) {
            return Collections.emptyMap();
        }
        if (customProperties == null) {
            customProperties = DimensionPropertyServiceHelper.getInstance().queryDimCustomProperties(getModelId(),
                    getDimensionId());
        }
        return customProperties;
    }

    /**
     * Indexes the rows by id in query order, then links each to its parent by the parent id. A row
     * whose parent is missing becomes the root if its number equals the dimension number or the
     * view root's number; otherwise it is kept as parentless. Example: D (dimension number, no
     * parent), A (parent D), B (parent absent) gives root D with child A, and B appended after A.
     * Without a root, null is returned and no rows are written.
     */
    protected MemberTreeNode buildTree(List<Map<String, Object>> datas) {
        Map<Long, MemberTreeNode> dataMap = new LinkedHashMap<>(datas.size());
        for (Map<String, Object> data : datas) {
            dataMap.put(IDUtils.toLong(data.get("id")), new MemberTreeNode(data));
        }
        // 是否存在根节点
        MemberTreeNode root = null;
        // 需要寻找根节点的视图
        Member viewRootMember = null;
        if (IDUtils.isNotNull(getViewId())) {
            viewRootMember = getModelCache().getRootMember(getDimensionNumber(), getViewId());
        }
        List<MemberTreeNode> noParentMember = new ArrayList<>(dataMap.size());
        for (MemberTreeNode entry : dataMap.values()) {
            MemberTreeNode parent = dataMap.get(IDUtils.toLong(entry.getSelf().get("parent")));
            // 获取父级成员
            if (parent == null) {
                // 未能获取父级成员，根据维度编码判定，如果查询到通过维度编码查询到的数据根节点为当前节点
                if (StringUtils.equals(getDimensionNumber(), (String) entry.getSelf().get("number"))) {
                    root = entry;
                }
                // 然后根据视图的根查询
                else if (viewRootMember != null && StringUtils.equals(viewRootMember.getNumber(), (String) entry.getSelf().get("number"))) {
                    root = entry;
                }
                // 否则记录该节点
                else {
                    noParentMember.add(entry);
                }
            } else {
                parent.addChildren(entry);
                entry.getSelf().put("parent.number", parent.getSelf().get("number"));
            }
        }
        // 按 dseq 和编码排序
        Comparator<MemberTreeNode> _comparator = Comparator.comparingLong(n -> IDUtils.toLong(n.getSelf().get("dseq")));
        _comparator = _comparator.thenComparing(n -> (String) n.getSelf().get("number"));
        // 如果根节点存在，进行拼接
        if (root != null) {
            // 主根不需要递归处理，从根的下一级开始递归处理
            root.allSort(_comparator);
            if (!noParentMember.isEmpty()) {
                root.addChildren(noParentMember);
            }
        }
        return root;
    }


    /**
     * 成员构造的树节点
     */
    public static class MemberTreeNode implements Comparable<MemberTreeNode> {
        private final Map<String, Object> self;
        private List<MemberTreeNode> children = null;

        private MemberTreeNode(Map<String, Object> self) {
            this.self = self;
        }

        public List<MemberTreeNode> getChildren() {
            return children;
        }

        public void addChildren(MemberTreeNode child) {
            if (child == null) {
                return;
            }
            if (children == null) {
                children = Lists.newArrayList();
            }
            children.add(child);
        }

        public void addChildren(List<MemberTreeNode> children) {
            if (children == null || children.isEmpty()) {
                return;
            }
            if (this.children == null) {
                this.children = Lists.newArrayList();
            }
            this.children.addAll(children);
        }

        public Map<String, Object> getSelf() {
            return self;
        }

        /**
         * Sorts only the direct children using compareTo and returns this so the call can be
         * chained before getChildren.
         */
        public MemberTreeNode sort() {
            if (children != null) {
                Collections.sort(children);
            }
            return this;
        }

        /**
         * Sorts children with the given comparator and recurses into each child, so the whole
         * subtree ends up ordered; a null comparator or no children does nothing.
         */
        public void allSort(Comparator<MemberTreeNode> comparator) {
            if (comparator == null || children == null) {
                return;
            }
            children.sort(comparator);
            for (MemberTreeNode _child : children) {
                _child.allSort(comparator);
            }
        }

        @Override
        public int compareTo(MemberTreeNode o) {
            Object seq1 = self.get("dseq");
            Object seq2 = o.getSelf().get("dseq");
            int compare = IDUtils.toLong(seq1).compareTo(IDUtils.toLong(seq2));
            if (compare == 0) {
                compare = ((String) self.get("number")).compareTo((String) o.getSelf().get("number"));
            }
            return compare;
        }
    }

}
