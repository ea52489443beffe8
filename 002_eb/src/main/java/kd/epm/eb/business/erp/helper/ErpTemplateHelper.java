/*
 * Supports receiving budget templates from another model. It matches received template records to
 * local templates by number and fills an entry grid with source values, local values and a tip,
 * graying rows already received or modified. It writes the user's choices back to
 * t_eb_receive_data as SAVED and rewrites a template's JSON so ids and numbers for datasets,
 * catalogs, dimension relations, dimension views, dimensions and members point at their
 * equivalents in the target model, using the mappings held by ReceiveSchemeContext. fillEntryData
 * drives the grid path through getLocalTemplateMap, queryLocalTemplateList and changeStyle.
 * replaceData drives the JSON path, branching to the fixed-area or the dynamic-area rewrite.
 */
package kd.epm.eb.business.erp.helper;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.dto.TemplateDto;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.ReceiveStatusEnum;
import kd.epm.eb.business.erp.enums.TemplateTipEnum;
import kd.epm.eb.business.erp.receive.EbReceiveDataService;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.orm.erp.EbReceiveData;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * @Description: 模板协同帮助类
 */
public class ErpTemplateHelper {

    /**
     * Entry grid field keys that changeStyle grays; each key gets its own CellStyle for the row,
     * so one call produces five styles.
     */
    private static final String[] STYLE_FIELDS = {
            "localtempname", "localtempnumber",
            "tip", "modifier", "modifytime"};


    /**
     * Only the first record's status is read and taken to stand for the whole batch, so the list
     * must be non-empty (get(0)); fillEntryData checks for an empty list before calling. When that
     * status is INIT, every record's origin number is looked up, whatever that record's own status
     * is.
     */
    public static Map<String, TemplateDto> getLocalTemplateMap(Long modelId, List<EbReceiveData> receiveTemplates) {
        String receiveStatus = receiveTemplates.get(0).getStatusString();
        if (ReceiveStatusEnum.INIT.getCode().equals(receiveStatus)) {
            // Collecting into a set means duplicate origin numbers are queried only once.
            Set<String> templateNumbers = receiveTemplates.stream().map(EbReceiveData::getOrigindatanumberString).collect(Collectors.toSet());
            return queryLocalTemplateList(modelId, templateNumbers);
        }
        // For a batch that is not INIT, an empty map is returned, so fillEntryData shows the
        // stored target values instead of a live lookup.
        return Maps.newHashMap();
    }

    /**
     * Returns the local templates of the model whose numbers are in the given set, keyed by
     * number, and marks as controlled those the mapping relation service reports as already
     * received.
     */
    public static Map<String, TemplateDto> queryLocalTemplateList(Long modelId, Set<String> templateNumbers) {
        // 必须是本系统的模版
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("number", "in",  templateNumbers);
        // Only templates whose templatestatus is "B" or empty are matched; templates in any other
        // status are treated as having no local match.
        qFilter.and("templatestatus", "in", Arrays.asList("B", ""));
        DynamicObjectCollection templates = QueryServiceHelper.query("eb_templateentity", "id,name,number", qFilter.toArray());
        // Keyed by number, so if two rows share a number, the one read last replaces the earlier
        // one.
        Map<String, TemplateDto> templateMap = new HashMap<>(templates.size());
        for (DynamicObject template : templates) {
            templateMap.put(template.getString("number"), new TemplateDto(template.getLong("id"), template.getString("number"), template.getString("name")));
        }
        // 查询已接收的编码
        Set<String> controlledNumbers = ErpMappingRelationService.getInstance().getReceivedNumbers("eb_templateentity", modelId, templateNumbers);
        // 标记已接收
        if (CollectionUtils.isEmpty(controlledNumbers)) {
            // Without any received numbers, the DTOs are returned as constructed, with
            // setControlled never called.
            return templateMap;
        }
        // Only numbers that both exist locally and were reported as received get flagged; reported
        // numbers with no local template are ignored.
        for (Map.Entry<String, TemplateDto> entry : templateMap.entrySet()) {
            String templateNumber = entry.getKey();
            if (controlledNumbers.contains(templateNumber)) {
                entry.getValue().setControlled(true);
            }
        }
        return templateMap;
    }

    /**
     * 保存模板数据
     *
     * @param batchId
     * @param templateList
     */
    public static void saveTemplateReceiveDatas(Long batchId, DynamicObjectCollection templateList) {
        // Builds one parameter row per grid row. Its order must match the placeholders of
        // updateSql: slots 0 to 5 fill the SET columns and slots 6 and 7 (batchId, originBizId)
        // fill the WHERE clause. For example, a row with origintempid 1001 in batch 7 updates only
        // the record where fbatchid=7 and foriginbizid=1001.
        List<Object[]> sqlParams = new ArrayList<>(16);
        // The user and the time are read once, so every row saved in one call carries the same
        // modifier and modify time.
        Long userId = UserUtils.getUserId();
        Date modifyTime = TimeServiceHelper.now();
        for (DynamicObject template : templateList) {
            Long originBizId = template.getLong("origintempid");
            String targetBizNumber = template.getString("localtempnumber");
            String targetBizName = template.getString("localtempname");
            String tip = template.getString("tip");
            Object[] sqlParam = new Object[8];
            sqlParam[0] = targetBizNumber;
            sqlParam[1] = targetBizName;
            // A null tip is stored as an empty string rather than null.
            sqlParam[2] = tip==null?"":tip;
            // Marking the rows SAVED means a later getLocalTemplateMap on this batch, whose first
            // record is no longer INIT, skips the live lookup, and fillEntryData then shows these
            // stored values.
            sqlParam[3] = ReceiveStatusEnum.SAVED.getCode();
            sqlParam[4] = userId;
            sqlParam[5] = modifyTime;
            sqlParam[6] = batchId;
            sqlParam[7] = originBizId;
            sqlParams.add(sqlParam);
        }
        // A grid row whose batch and origin id match no record changes nothing, because the UPDATE
        // simply affects zero rows.
        String updateSql = "update t_eb_receive_data set ftargetbiznumber=?,ftargetbizname=?,ftips=?,fstatus=?,fmodifier=?,fmodifytime=? where fbatchid=? and foriginbizid=?";
        EbReceiveDataService.getInstance().saveReceiveData(sqlParams, updateSql);
    }

    /**
     * Adds every catalog number of the model to the caller's set as an output and returns the id
     * of the catalog numbered "root". It returns 0 when no such catalog exists; if several exist,
     * the one read last wins.
     */
    public static Long getLocalTemplateCatalogs(Long modelId, Set<String> catalogNumbers) {
        Long rootCatalogId = 0L;
        // 必须是本系统的模版
        QFilter qFilter = new QFilter("model", "=", modelId);
        DynamicObjectCollection templateCatalogs = QueryServiceHelper.query("eb_templatecatalog", "id,number", qFilter.toArray());
        for (DynamicObject catalog : templateCatalogs) {
            String number = catalog.getString("number");
            catalogNumbers.add(number);
            if ("root".equals(number)) {
                rootCatalogId = catalog.getLong("id");
            }
        }
        return rootCatalogId;
    }

    /**
     * Returns the distinct template style numbers of the model; an empty query yields an empty
     * set.
     */
    public static Set<String> getTemplateStyleNumbers(Long modelId) {
        // 必须是本系统的模版
        QFilter qFilter = new QFilter("model", "=", modelId);
        DynamicObjectCollection templateStyleList = QueryServiceHelper.query("eb_templatestyle", "number", qFilter.toArray());
        return templateStyleList.stream().map(style -> style.getString("number")).collect(Collectors.toSet());
    }

    /**
     * The JSON is parsed twice so there are two separate object graphs. templateModel is the read
     * side, and its entries are renumbered in place. newTemplateModel receives the mapped base
     * info and view map, and its lists are cleared and refilled with the renumbered source
     * entries. Parts the branches skip keep the values parsed from the JSON.
     */
    public static String replaceData(ReceiveSchemeContext context, Long newTemplateId, String data) {
        ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
        ITemplateModel newTemplateModel = TemplateModelJSONUtil.parseITemplateModel(data);

        // 模板基本信息替换
        replaceTemplateBaseInfo(context, newTemplateId, newTemplateModel);

        // viewdimmap处理
        replaceDimViewMap(context, templateModel, newTemplateModel);

        // 固定区
        if (templateModel instanceof FixTemplateModel) {
            // The model's runtime type decides both the rewrite and the serializer:
            // FixtemplateSerializerUtil for fixed templates, TemplateModelJSONUtil for all others.
            return replaceFixTemplateData(context, templateModel, newTemplateModel);
        }

        // 伸缩区
        return replaceDynamicTemplateData(context, templateModel, newTemplateModel);
    }

    /**
     * 模板基本信息替换
     * @param context 编号映射
     * @param newTemplateId 模板id
     * @param newTemplateModel 模板基本信息
     */
    private static void replaceTemplateBaseInfo(ReceiveSchemeContext context, Long newTemplateId, ITemplateModel newTemplateModel) {
        // 替换基本信息
        BgTemplate bgTemplate = newTemplateModel.getTemplateBaseInfo();
        // With no base info, nothing is replaced here, but the view map and area rewrites in
        // replaceData still run.
        if (bgTemplate == null) {
            return;
        }
        // Model and business model come straight from the notice bean's target ids rather than
        // from a mapping lookup.
        bgTemplate.setModelID(context.getMcSchemeNoticeBean().getTarModelId());
        bgTemplate.setBizModel(context.getMcSchemeNoticeBean().getTarBizModelId());
        // 替换数据集ID
        bgTemplate.setDatasetID(context.getMapping(BizEntityLoadProperty.EB_DATASET.getEntityNumber(), bgTemplate.getDatasetID()));
        // The template id is not mapped; it takes the id the caller allocated for the new
        // template.
        bgTemplate.setId(newTemplateId);
        // 替换模板目录
        bgTemplate.setCatalog(context.getMapping(BizEntityLoadProperty.TEMPLATE_CATALOG.getEntityNumber(), bgTemplate.getCatalog()));
        // 替换维度关系
        List<Long> dimRelationIds = bgTemplate.getDimRelations();
        // Each relation id is looked up in the DIM_RELATION_SCHEME id map in list order, so
        // position i of the new list holds the mapping of position i of the old list.
        if (CollectionUtils.isNotEmpty(dimRelationIds)) {
            Map<Long, Long> relationIdMapping = context.getMappings().get(BizEntityLoadProperty.DIM_RELATION_SCHEME.getEntityNumber());
            List<Long> newDimRelationIds = new ArrayList<>(dimRelationIds.size());
            for (Long dimRelationId : dimRelationIds) {
                Long newDimRelationId = relationIdMapping.get(dimRelationId);
                newDimRelationIds.add(newDimRelationId);
            }
            bgTemplate.setDimRelations(newDimRelationIds);
        }
    }

    /**
     * Maps each source key through the EB_DIMENSION number mapping and each view id through the
     * EB_DIMENSION_VIEW id mapping. If two source dimension numbers map to the same target number,
     * the entry put last wins. An empty source map leaves the new model's map as parsed.
     */
    private static void replaceDimViewMap(ReceiveSchemeContext context, ITemplateModel templateModel, ITemplateModel newTemplateModel) {
        Map<String, Long> dimViewMap = templateModel.getDimemsionViews();
        if (CollectionUtils.isNotEmpty(dimViewMap)) {
            Map<String, Long> newDimViewMap = new HashMap<>(16);
            for (Map.Entry<String, Long> entry : dimViewMap.entrySet()) {
                // 1.替换维度编号
                String dimNumber = entry.getKey();
                String newDimNumber = context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimNumber);
                // 2.替换维度视图id
                Long viewId = entry.getValue();
                Long newViewId = context.getMapping(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(), viewId);
                newDimViewMap.put(newDimNumber, newViewId);
            }
            // 3.重新赋值
            newTemplateModel.getDimemsionViews().clear();
            newTemplateModel.getDimemsionViews().putAll(newDimViewMap);
        }
    }

    /**
     * 固定区模板数据替换
     */
    private static String replaceFixTemplateData(ReceiveSchemeContext context, ITemplateModel templateModel, ITemplateModel newTemplateModel) {
        // 1.替换视点成员
        List<IViewPointDimensionEntry> newViewPointMembEntry = new ArrayList<>(16);
        // The source dimension number is read before any setter runs, because getNewMemNumber
        // needs the source number both to choose the member tree model and as the lookup key.
        for (IViewPointDimensionEntry entry : templateModel.getViewpointmembentry()) {
            String dimNumber = entry.getDimension().getNumber();
            String newDimNumber = context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimNumber);

            String memNumber = entry.getMember().getNumber();
            // The member's type decides which mapping is used (see getNewMemNumber); both new
            // numbers are computed before either is written back.
            String newMemNumber = getNewMemNumber(context, dimNumber, memNumber, entry.getMember().getType());

            // 替换为新的维度成员编号
            entry.getDimension().setNumber(newDimNumber);
            entry.getMember().setNumber(newMemNumber);
            newViewPointMembEntry.add(entry);
        }
        // The new model's list is replaced by the source entries after their in-place renumbering.
        newTemplateModel.getViewpointmembentry().clear();
        newTemplateModel.getViewpointmembentry().addAll(newViewPointMembEntry);

        // 2.替换页面成员
        List<IPageDimensionEntry> newPageDimensionEntryList = new ArrayList<>(16);
        // A page entry holds several members, and each is mapped with the source dimension number
        // captured above.
        for (IPageDimensionEntry entry : templateModel.getPagemembentry()) {
            String dimNumber = entry.getDimension().getNumber();
            String newDimNumber = context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimNumber);
            List<IDimensionMember> dimMembers = entry.getMembers();
            for (IDimensionMember dimMember : dimMembers) {
                String memNumber = dimMember.getNumber();
                String newMemNumber = getNewMemNumber(context, dimNumber, memNumber, dimMember.getType());
                dimMember.setNumber(newMemNumber);
            }
            // The dimension is renumbered only after its members, although the members loop
            // already uses the captured local dimNumber.
            entry.getDimension().setNumber(newDimNumber);
            newPageDimensionEntryList.add(entry);
        }
        newTemplateModel.getPagemembentry().clear();
        newTemplateModel.getPagemembentry().addAll(newPageDimensionEntryList);

        // 3.替换多区域
        List<IMultiAreaSetting> newMultiAreaSettings = new ArrayList<>(16);
        // Each area setting is renumbered in place and then moved into the new model's list.
        for (IMultiAreaSetting multiAreaSetting : templateModel.getAreaRanges()) {
            // 3.1替换当前区域下视点成员
            for (IViewPointDimensionEntry entry : multiAreaSetting.getAreaViewpointmembentry()) {
                String dimNumber = entry.getDimension().getNumber();
                String newDimNumber = context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimNumber);

                String memNumber = entry.getMember().getNumber();
                String newMemNumber = getNewMemNumber(context, dimNumber, memNumber, entry.getMember().getType());

                // 替换为新的维度成员编号
                entry.getDimension().setNumber(newDimNumber);
                entry.getMember().setNumber(newMemNumber);
            }
            // 3.2替换具体sheet内数据
            multiAreaSetting.getAreaSheet().iteratorECells((cell) -> {
                Object _dimNumber = cell.getUserObject("dimnumber");
                Object _memNumber = cell.getUserObject("number");
                // 单元格没有设置维度，忽略
                if (_dimNumber == null || _memNumber == null) {
                    return;
                }

                // 替换为新的维度成员编号
                String dimNumber = String.valueOf(_dimNumber);
                String newDimNumber = context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimNumber);

                // 成员编号含@时按变量处理
                String memNumber = String.valueOf(_memNumber);
                String newMemNumber;
                // Cells carry no member type, so the only test for a variable is whether the
                // number contains "@"; every other number is treated as a member of the
                // dimension's tree.
                if (memNumber.contains("@")) {
                    // 变量
                    newMemNumber = context.getNumberMapping(BizEntityLoadProperty.VARIABLE_VALUE.getEntityNumber(), memNumber);
                } else {
                    // 维度成员
                    newMemNumber = context.getNumberMapping(SysDimensionEnum.getMemberTreemodelByNumber(dimNumber), dimNumber, memNumber);
                }
                cell.setUserObject("dimnumber", newDimNumber);
                cell.setUserObject("number", newMemNumber);
            });
            // 3.3.替换插入信息
            if (multiAreaSetting.getFloatOnWhere() != -1) {
                multiAreaSetting.getFloatInfos().forEach(floatInfo -> {
                    RowColPartition rowColPartition = floatInfo.getPartition();
                    // Keyed by object identity, so each entry finds its own recorded source number
                    // no matter how equals or hashCode treat entries whose dimension number was
                    // just changed.
                    Map<IRowColDimensionEntry, String> oldDimNumbers = new IdentityHashMap<>(16);
                    for (IRowColDimensionEntry entry : rowColPartition.getRowColDimensionEntries()) {
                        String dimNumber = entry.getDimension().getNumber();
                        oldDimNumbers.put(entry, dimNumber);
                        String newDimNumber = context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimNumber);
                        List<IDimensionMember> dimMembers = entry.getMembers();
                        for (IDimensionMember dimMember : dimMembers) {
                            String memNumber = dimMember.getNumber();
                            String newMemNumber = getNewMemNumber(context, dimNumber, memNumber, dimMember.getType());
                            dimMember.setNumber(newMemNumber);
                        }
                        entry.getDimension().setNumber(newDimNumber);
                    }
                    // This is a second pass over the same entries, which the loop above already
                    // renumbered, so the source number recorded there is used as the key for
                    // the default parent lookup.
                    for (IRowColDimensionEntry rowColDimensionEntry : rowColPartition.getRowColDimensionEntries()) {
                        // Only quick-add-new entries that have a dimension and a non-empty default
                        // parent number get their default parent remapped.
                        if (rowColDimensionEntry == null || !rowColDimensionEntry.isQuickAddNew()
                                || rowColDimensionEntry.getDimension() == null || StringUtils.isEmpty(rowColDimensionEntry.getDefaultParentNum())) {
                            continue;
                        }
                        // The source dimension number recorded in the first pass selects the tree
                        // model and scopes the member lookup.
                        String dimNumber = oldDimNumbers.get(rowColDimensionEntry);
                        String newDimNumber = context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimNumber);
                        String memNumber = rowColDimensionEntry.getDefaultParentNum();
                        if (StringUtils.isEmpty(memNumber)) {
                            continue;
                        }
                        // 成员编号含@时按变量处理
                        String newMemNumber;
                        if (memNumber.contains("@")) {
                            // 变量
                            newMemNumber = context.getNumberMapping(BizEntityLoadProperty.VARIABLE_VALUE.getEntityNumber(), memNumber);
                        } else {
                            // 维度成员
                            newMemNumber = context.getNumberMapping(SysDimensionEnum.getMemberTreemodelByNumber(dimNumber), dimNumber, memNumber);
                        }
                        // 替换为新的维度成员编号
                        rowColDimensionEntry.getDimension().setNumber(newDimNumber);
                        // The default parent number is mapped by the same rule as the cell member
                        // numbers: variable mapping when it contains "@", otherwise the
                        // dimension's member tree.
                        rowColDimensionEntry.setDefaultParentNum(newMemNumber);
                    }
                });
            }
            // The renumbered setting object is what goes into the new model; newTemplateModel's
            // own parsed settings are discarded when its list is cleared.
            newMultiAreaSettings.add(multiAreaSetting);
        }

        newTemplateModel.getAreaRanges().clear();
        newTemplateModel.getAreaRanges().addAll(newMultiAreaSettings);
        // Fixed templates are written with the fixed-template serializer rather than
        // TemplateModelJSONUtil.
        return FixtemplateSerializerUtil.toJson(newTemplateModel);
    }

    /**
     * 变动区模板数据替换
     */
    private static String replaceDynamicTemplateData(ReceiveSchemeContext context, ITemplateModel templateModel, ITemplateModel newTemplateModel) {
        // 1.替换维度、维度成员
        // 1.1视点成员
        List<IViewPointDimensionEntry> viewPointDimensionEntryList = new ArrayList<>(16);

        // Read from the source model. When it is null, the new model keeps its own parsed area
        // range entry with source ids and numbers unmapped.
        IAreaRangeEntry areaRangeEntry = templateModel.getAreaRangeEntry();

        if (areaRangeEntry != null) {
            // 替换行表头维度
            List<IHeaderInfo> rowHeaders = areaRangeEntry.getRowHeaders();
            // Header ids and numbers are mapped independently: the id through the EB_DIMENSION id
            // map, the number through the EB_DIMENSION number map.
            for (IHeaderInfo headerInfo : rowHeaders) {
                Long dimId = headerInfo.getId();
                String dimNumber = headerInfo.getNumber();
                headerInfo.setId(context.getMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimId));
                headerInfo.setNumber(context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimNumber));
            }
            // 替换行作用维度
            List<IDimension> rowDimensions = areaRangeEntry.getRowdimensions();
            for (IDimension dimension : rowDimensions) {
                Long dimId = dimension.getId();
                String dimNumber = dimension.getNumber();
                dimension.setId(context.getMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimId));
                dimension.setNumber(context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimNumber));
            }
            // 替换列作用维度
            List<IDimension> colDimensions = areaRangeEntry.getColdimensions();
            for (IDimension dimension : colDimensions) {
                Long dimId = dimension.getId();
                String dimNumber = dimension.getNumber();
                dimension.setId(context.getMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimId));
                dimension.setNumber(context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimNumber));
            }
            // 替换列表头维度
            List<IHeaderInfo> colHeaders = areaRangeEntry.getColHeaders();
            for (IHeaderInfo headerInfo : colHeaders) {
                Long dimId = headerInfo.getId();
                String dimNumber = headerInfo.getNumber();
                headerInfo.setId(context.getMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimId));
                headerInfo.setNumber(context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimNumber));
            }

            // The renumbered source entry replaces the new model's parsed one.
            newTemplateModel.setAreaRangeEntry(areaRangeEntry);
        }


        // Unlike the fixed branch, ids are mapped here as well as numbers. The local dimNumber
        // keeps the source number after setNumber, so the member lookups below still use it.
        for (IViewPointDimensionEntry entry : templateModel.getViewpointmembentry()) {
            IDimension dimension = entry.getDimension();
            Long dimId = dimension.getId();
            Long newDimId = context.getMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimId);
            String dimNumber = dimension.getNumber();
            String newDimNumber = context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimNumber);
            dimension.setId(newDimId);
            dimension.setNumber(newDimNumber);

            IDimensionMember dimMember = entry.getMember();
            Long memId = dimMember.getId();

            // Called while the member still has its source number, because an "@" in that number
            // routes the id to the variable mapping.
            Long newMemId = getNewMemId(context, dimNumber, memId, dimMember.getNumber(), dimMember.getType());

            // Both new values are computed before setId and setNumber run, so neither lookup sees
            // an already mapped value.
            String memNumber = dimMember.getNumber();
            String newMemNumber = getNewMemNumber(context, dimNumber, memNumber, dimMember.getType());
            // 替换为新的维度成员id
            dimMember.setId(newMemId);
            dimMember.setNumber(newMemNumber);
            viewPointDimensionEntryList.add(entry);
        }
        newTemplateModel.getViewpointmembentry().clear();
        newTemplateModel.getViewpointmembentry().addAll(viewPointDimensionEntryList);

        // 1.2页面成员
        List<IPageDimensionEntry> newPageDimensionEntryList = new ArrayList<>(16);
        // Page entries are handled like viewpoint entries, except that each entry can hold several
        // members.
        for (IPageDimensionEntry entry : templateModel.getPagemembentry()) {
            IDimension dimension = entry.getDimension();
            Long dimId = dimension.getId();
            Long newDimId = context.getMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimId);
            String dimNumber = dimension.getNumber();
            String newDimNumber = context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimNumber);

            List<IDimensionMember> dimMembers = entry.getMembers();
            for (IDimensionMember dimMember : dimMembers) {
                Long memId = dimMember.getId();
                Long newMemId = getNewMemId(context, dimNumber, memId, dimMember.getNumber(), dimMember.getType());
                String memNumber = dimMember.getNumber();
                String newMemNumber = getNewMemNumber(context, dimNumber, memNumber, dimMember.getType());
                // 替换为新的维度成员id
                dimMember.setId(newMemId);
                dimMember.setNumber(newMemNumber);
            }

            // The dimension is written after its members; the members loop uses the captured
            // dimNumber either way.
            dimension.setId(newDimId);
            dimension.setNumber(newDimNumber);
            newPageDimensionEntryList.add(entry);
        }
        newTemplateModel.getPagemembentry().clear();
        newTemplateModel.getPagemembentry().addAll(newPageDimensionEntryList);

        // 1.3行列信息
        IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
        if (partitionSetting != null) {
            // 行表头区
            for (RowColPartition partition : partitionSetting.getRowPartition()) {
                for (IRowColDimensionEntry entry : partition.getRowColDimensionEntries()) {
                    IDimension dimension = entry.getDimension();
                    Long dimId = dimension.getId();
                    Long newDimId = context.getMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimId);
                    String dimNumber = dimension.getNumber();
                    String newDimNumber = context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimNumber);

                    // Here the dimension is updated before its members, but the local dimNumber
                    // still holds the source number, so the member lookups are unaffected.
                    dimension.setId(newDimId);
                    dimension.setNumber(newDimNumber);

                    List<IDimensionMember> dimMembers = entry.getMembers();
                    for (IDimensionMember dimMember : dimMembers) {
                        Long memId = dimMember.getId();
                        Long newMemId = getNewMemId(context, dimNumber, memId, dimMember.getNumber(), dimMember.getType());
                        String memNumber = dimMember.getNumber();
                        String newMemNumber = getNewMemNumber(context, dimNumber, memNumber, dimMember.getType());
                        // 替换为新的维度成员id
                        dimMember.setId(newMemId);
                        dimMember.setNumber(newMemNumber);
                    }
                }
                // 处理指标维度成员
                List<IMetricDimMmeber> metricDimMemberList = partition.getMetricDimMmebers();
                if (CollectionUtils.isNotEmpty(metricDimMemberList)) {
                    for (IMetricDimMmeber metricDimMember : metricDimMemberList) {
                        String dimNumber = metricDimMember.getDimnumber();
                        String newDimNumber = context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimNumber);

                        Long memId = metricDimMember.getId();
                        Long newMemId = getNewMemId(context, dimNumber, memId, metricDimMember.getNumber(), metricDimMember.getType());
                        String memNumber = metricDimMember.getNumber();
                        String newMemNumber = getNewMemNumber(context, dimNumber, memNumber, metricDimMember.getType());
                        metricDimMember.setId(newMemId);
                        metricDimMember.setDimnumber(newDimNumber);
                        metricDimMember.setNumber(newMemNumber);
                    }
                }
            }
            // 列表头区
            for (RowColPartition partition : partitionSetting.getColPartition()) {
                for (IRowColDimensionEntry entry : partition.getRowColDimensionEntries()) {
                    IDimension dimension = entry.getDimension();
                    Long dimId = dimension.getId();
                    Long newDimId = context.getMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimId);
                    String dimNumber = dimension.getNumber();
                    String newDimNumber = context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimNumber);

                    dimension.setId(newDimId);
                    dimension.setNumber(newDimNumber);

                    List<IDimensionMember> dimMembers = entry.getMembers();
                    for (IDimensionMember dimMember : dimMembers) {
                        Long memId = dimMember.getId();
                        Long newMemId = getNewMemId(context, dimNumber, memId, dimMember.getNumber(), dimMember.getType());
                        String memNumber = dimMember.getNumber();
                        String newMemNumber = getNewMemNumber(context, dimNumber, memNumber, dimMember.getType());
                        // 替换为新的维度成员id
                        dimMember.setId(newMemId);
                        dimMember.setNumber(newMemNumber);
                    }
                }
                // 处理指标维度成员
                List<IMetricDimMmeber> metricDimMemberList = partition.getMetricDimMmebers();
                if (CollectionUtils.isNotEmpty(metricDimMemberList)) {
                    for (IMetricDimMmeber metricDimMember : metricDimMemberList) {
                        String dimNumber = metricDimMember.getDimnumber();
                        String newDimNumber = context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimNumber);

                        Long memId = metricDimMember.getId();
                        Long newMemId = getNewMemId(context, dimNumber, memId, metricDimMember.getNumber(), metricDimMember.getType());
                        String memNumber = metricDimMember.getNumber();
                        String newMemNumber = getNewMemNumber(context, dimNumber, memNumber, metricDimMember.getType());
                        metricDimMember.setId(newMemId);
                        metricDimMember.setDimnumber(newDimNumber);
                        metricDimMember.setNumber(newMemNumber);
                    }
                }
            }
            // The renumbered source partition setting replaces the new model's parsed one.
            newTemplateModel.setPartitionSetting(partitionSetting);
        }
        // Dynamic templates are serialized with TemplateModelJSONUtil.
        return TemplateModelJSONUtil.toJSONString(newTemplateModel);
    }

    /**
     * 获取新的维度成员id
     *
     * @param context 编号映射
     * @param dimNumber 维度编码
     * @param memId 维度成员旧id
     * @param memNumber 维度成员编码
     * @param type 维度成员类型
     * @return 维度成员新id
     */
    private static Long getNewMemId(ReceiveSchemeContext context, String dimNumber, Long memId, String memNumber, String type) {
        // The branches are checked in order: a Property type always uses the custom property value
        // map, even if the number contains "@". Otherwise a Var type or an "@" in the number uses
        // the variable value map, and anything else uses the member tree model of the source
        // dimension. memNumber must be non-null unless the type is Property, since contains is
        // called on it.
        if (RangeF7PropertyCataEnum.Property.getIndex().equals(type)) {
            return context.getMapping(BizEntityLoadProperty.CUSTOM_PROPERTY_VALUE.getEntityNumber(), memId);
        } else if (RangeF7PropertyCataEnum.Var.getIndex().equals(type) || memNumber.contains("@")) {
            return context.getMapping(BizEntityLoadProperty.VARIABLE_VALUE.getEntityNumber(), memId);
        } else {
            return context.getMapping(SysDimensionEnum.getMemberTreemodelByNumber(dimNumber), memId);
        }
    }

    /**
     * 获取新的维度成员编码
     *
     * @param context 编号映射
     * @param dimNumber 维度编码
     * @param memNumber 维度成员旧编码
     * @param type 维度成员类型
     * @return 维度成员新编码
     */
    private static String getNewMemNumber(ReceiveSchemeContext context, String dimNumber, String memNumber, String type) {
        // The same precedence as getNewMemId, applied to numbers. Ordinary members use the
        // three-argument lookup scoped by dimension number, while property and variable numbers
        // are looked up by number alone.
        if (RangeF7PropertyCataEnum.Property.getIndex().equals(type)) {
            return context.getNumberMapping(BizEntityLoadProperty.CUSTOM_PROPERTY_VALUE.getEntityNumber(), memNumber);
        } else if (RangeF7PropertyCataEnum.Var.getIndex().equals(type) || memNumber.contains("@")) {
            return context.getNumberMapping(BizEntityLoadProperty.VARIABLE_VALUE.getEntityNumber(), memNumber);
        } else {
            return context.getNumberMapping(SysDimensionEnum.getMemberTreemodelByNumber(dimNumber), dimNumber, memNumber);
        }
    }

    /**
     * Row i of the grid is filled from the i-th received record. An empty list returns before
     * anything is set.
     */
    public static void fillEntryData(Long modelId, List<EbReceiveData> receiveTemplates, IDataModel dataModel, EntryGrid entryGrid) {
        if (CollectionUtils.isEmpty(receiveTemplates)) {
            return;
        }
        // The map holds entries only when the first record is INIT; otherwise the lookup below is
        // never reached for non-INIT records.
        Map<String, TemplateDto> localTemplateMap = getLocalTemplateMap(modelId, receiveTemplates);
        for (int i = 0; i < receiveTemplates.size(); i++) {
            EbReceiveData receiveTemplate = receiveTemplates.get(i);
            //源模板信息
            dataModel.setValue("origintempid", receiveTemplate.getOriginbizidLong(), i);
            dataModel.setValue("origintempname", receiveTemplate.getOrigindatanameString(), i);
            dataModel.setValue("origintempnumber", receiveTemplate.getOrigindatanumberString(), i);
            // INIT rows show the matched local template. An INIT row with no local match keeps its
            // local fields, tip and style unset.
            if (ReceiveStatusEnum.INIT.getCode().equals(receiveTemplate.getStatusString())) {
                TemplateDto localTemplate = localTemplateMap.get(receiveTemplate.getOrigindatanumberString());
                if (localTemplate != null) {
                    // 本地模板信息
                    dataModel.setValue("localtempid", localTemplate.getTemplateId(), i);
                    dataModel.setValue("localtempname", localTemplate.getTemplateName(), i);
                    dataModel.setValue("localtempnumber", localTemplate.getTemplateNumber(), i);
                    // A template already received gets the RECEIVED tip and grayed cells.
                    // Otherwise it gets the NEED_MODIFY tip and a localized "修改" label in the
                    // operate column.
                    if (localTemplate.isControlled()) {
                        dataModel.setValue("tip", TemplateTipEnum.RECEIVED.getCode(), i);
                        changeStyle(entryGrid, TemplateTipEnum.RECEIVED.getCode(), i);
                    } else {
                        dataModel.setValue("tip", TemplateTipEnum.NEED_MODIFY.getCode(), i);
                        dataModel.setValue("operate", ResManager.loadKDString("修改", "AbstractListPlugin_4", "epm-eb-formplugin", new Object[]{}), i);
                    }
                }
            } else {
                // 本地模板信息
                dataModel.setValue("localtempname", receiveTemplate.getTargetbiznameString(), i);
                // Non-INIT rows show the target number and name saved earlier by
                // saveTemplateReceiveDatas, not a fresh lookup.
                dataModel.setValue("localtempnumber", receiveTemplate.getTargetbiznumberString(), i);
                // 本地模板信息提示
                dataModel.setValue("tip", receiveTemplate.getTipsString(), i);
                // Modifier and modify time are shown only when the stored tip is MODIFIED.
                if (TemplateTipEnum.MODIFIED.getCode().equals(receiveTemplate.getTipsString())) {
                    // 更新人与更新时间
                    dataModel.setValue("modifier", receiveTemplate.getModifierLong(), i);
                    dataModel.setValue("modifytime", receiveTemplate.getModifytimeDate(), i);
                }
                // The stored tip decides graying; changeStyle acts only on MODIFIED or RECEIVED.
                changeStyle(entryGrid, receiveTemplate.getTipsString(), i);
            }
        }
    }

    /**
     * 已修改或已接收的行，相关单元格字体置灰
     *
     * @param entryGrid
     * @param tip
     * @param rowIndex
     */
    public static void changeStyle(EntryGrid entryGrid, String tip, int rowIndex) {
        // Any other tip, including null, adds no style, and cells grayed earlier are not reset
        // here.
        if (TemplateTipEnum.MODIFIED.getCode().equals(tip) || TemplateTipEnum.RECEIVED.getCode().equals(tip)) {
            List<CellStyle> styleList = new ArrayList<>(16);
            for (String fieldKey : STYLE_FIELDS) {
                CellStyle style = new CellStyle();
                style.setFieldKey(fieldKey);
                style.setRow(rowIndex);
                style.setForeColor("gray");
                styleList.add(style);
            }
            // All five styles for the row are sent in a single setCellStyle call.
            entryGrid.setCellStyle(styleList);
        }
    }
}
