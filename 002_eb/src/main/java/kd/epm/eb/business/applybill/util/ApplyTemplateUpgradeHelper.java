/*
 * Upgrades a model's apply templates from the legacy column layout to one with business-plan tabs.
 * Templates whose entry config JSON lacks the text bizTableConfigList are picked. For each one,
 * doUpgrade rebuilds the legacy columns, adds a default business-plan tab with its row-dimension
 * columns and writes the JSON back. If the business entry table exists, it also stamps that
 * table's rows with the new tab key, and then saves all templates in one call. The column helpers
 * read modelCacheHelper and varIdNumberMap, which only doUpgrade sets. backOldData backs up the
 * templates that the same filter selects, and restoreOldData rolls rows back from the backup
 * table.
 */
package kd.epm.eb.business.applybill.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimAreaCfgService;
import kd.epm.eb.business.ebupgrades.utils.UpgradesTaskUtil;
import kd.epm.eb.common.applyTemplate.TempDimConfig;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.BizTableConfig;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.DimFlexInfo;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApplyDimAreaPanelEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;

public class ApplyTemplateUpgradeHelper {
    private static final Log log = LogFactory.getLog(ApplyTemplateUpgradeHelper.class);
    private static final ApplyTemplateUpgradeHelper instance = new ApplyTemplateUpgradeHelper();

    private static final ApplyTemplateDimAreaCfgService dimAreaCfgService = ApplyTemplateDimAreaCfgService.getInstance();

    /**
     * Cache of the model being upgraded, used to look up dimensions, members and views; it stays
     * null until doUpgrade has run once.
     */
    private IModelCacheHelper modelCacheHelper;

    /**
     * Maps each period variable id of the current model to its number, so data-map dimensions
     * flagged as variables can get a member number.
     */
    private Map<Long, String> varIdNumberMap;


    public static ApplyTemplateUpgradeHelper getInstance() {
        return instance;
    }

    /**
     * 填报项升级
     *
     * @param view
     * @param modelId
     */
    public void upgrade(IFormView view, Long modelId) {
        //处理数据
        List<DynamicObject> needUpgradeTemplates = checkNeedUpgradeTemplates(modelId);
        // An empty list means no template of the model still lacks bizTableConfigList in its JSON,
        // which includes a model with no templates. view may be null, as for callers without a
        // form, and then notifications are skipped.
        if (needUpgradeTemplates.isEmpty()) {
            if (view != null) {
                view.showTipNotification(ResManager.loadKDString("当前体系的申报模板无需升级。", "ApplyTemplateUpgradeHelper_1", "epm-eb-business", new Object[0]));
            }
            return;
        }
        // All writes happen here; the success tip below is shown only if doUpgrade returns without
        // throwing.
        doUpgrade(modelId, needUpgradeTemplates);

        //提示信息
        if (view != null) {
            view.showSuccessNotification(ResManager.loadKDString("升级成功。", "ApplyTemplateUpgradeHelper_2", "epm-eb-business", new Object[0]));
        }
    }

    //需要事务
    private synchronized void doUpgrade(Long modelId, List<DynamicObject> needUpgradeTemplates) {
        // Guard for direct calls; upgrade already returns before this on an empty list.
        if (CollectionUtils.isEmpty(needUpgradeTemplates))  return;

        // modelCacheHelper and varIdNumberMap are instance fields on a shared singleton, so they
        // must be set here before upgradeColumns and getBizColumnKeys read them; this method is
        // synchronized so concurrent upgrades run one at a time.
        modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Built from all eb_periodvariable rows of this model before any template is processed,
        // because dealDataMapDimensions looks variable ids up here.
        varIdNumberMap = QueryServiceHelper.query("eb_periodvariable", "id,number", new QFilter("model", "=", modelId).toArray())
                .stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("number")));

        long startUpgradeTime = System.currentTimeMillis();
        log.info("needUpgradeTemplates size : " + needUpgradeTemplates.size());
        // Within each template the order matters: upgradeColumns must run before
        // setDefaultBizTableConfig. getBizColumnKeys only matches main columns that are
        // RowDimensionColumn instances, and legacy DimensionColumn and RelationDimensionColumn
        // entries become that type only after conversion.
        for (DynamicObject object : needUpgradeTemplates) {
            long dataSetId = object.getLong("dataset.id");
            DimFlexInfo dimFlexInfo = new DimFlexInfo();
            // cachedata_tag holds the template's dimension configs; their row dimensions, read
            // through dimFlexInfo.getRowDims, become the main row dimensions that the default
            // business columns are compared against.
            List<TempDimConfig> tempDimConfigList = SerializationUtils.fromJsonStringToList(object.getString("cachedata_tag"), TempDimConfig.class);
            tempDimConfigList.forEach(dimFlexInfo::addDimConfig);
            ColumnList columnList = SerializationUtils.fromJsonString(object.getString("entrycfgjson_tag"), ColumnList.class);
            upgradeColumns(dataSetId, columnList);
            BizTableConfig bizTableConfig = setDefaultBizTableConfig(dataSetId, columnList, dimFlexInfo);

            // Serialised after both upgradeColumns and setDefaultBizTableConfig, so the stored
            // JSON holds the converted columns, the added row-dimension columns and the new
            // bizTableConfigList. That text also keeps checkNeedUpgradeTemplates from picking this
            // template again.
            object.set("entrycfgjson_tag", SerializationUtils.toJsonString(columnList));

            String bizEntryTable = columnList.getEntityinfomap().get("bizentryentity");
            // A null config means the template has no business-category columns, so there is no
            // tab key to stamp. The table name comes from the entity info entry keyed
            // bizentryentity, and a table missing from the database is skipped.
            if (bizTableConfig == null || !DB.exitsTable(DBRoute.of("epm"), bizEntryTable)) continue;
            upgradeBizPlanTable(bizTableConfig, bizEntryTable);
        }
        // Saved once after the loop; if any template throws, this save is not reached, while
        // business tables of earlier templates have already been altered or updated.
        SaveServiceHelper.save(needUpgradeTemplates.toArray(new DynamicObject[0]));
        log.info("upgrade time :" + (System.currentTimeMillis() - startUpgradeTime));
    }

    /**
     * Runs after the template's bizTableConfig is built, since the tab key written here must match
     * the one stored in the template JSON.
     */
    private void upgradeBizPlanTable (BizTableConfig bizTableConfig, String bizEntryTable) {
        // 业务表不存在页签字段则新增
        if (!SqlBatchUtils.hasColumn(bizEntryTable, "fbizplantabkey")) {
            DB.execute(DBRoute.of("epm"), "alter table " + bizEntryTable + " add (fbizplantabkey nvarchar(100) default '');");
        }
        // Writes the new tab key into each row whose fbillnumber is neither empty nor a single
        // space, so existing business rows belong to the default tab; the key is generated per
        // run, so it differs between runs.
        DB.execute(DBRoute.of("epm"), "update " + bizEntryTable + " set fbizplantabkey = '" + bizTableConfig.getTabKey() + "' where fbillnumber != '' and fbillnumber != ' ';");
    }

    // 判断是否需要处理
    private List<DynamicObject> checkNeedUpgradeTemplates (Long modelId) {
        // Only entrycfgjson_tag, cachedata_tag and dataset are loaded, which is all doUpgrade
        // reads or writes on these objects before saving them.
        DynamicObject[] objects = BusinessDataServiceHelper.load("eb_applytemplate", "entrycfgjson_tag,cachedata_tag,dataset",
                new QFilter("model", "=", modelId).toArray());

        // Plain text containment on the JSON, not parsing: a template counts as upgraded once its
        // config mentions bizTableConfigList anywhere, so repeated runs skip it.
        return Arrays.stream(objects).filter(
                e -> !StringUtils.include(e.getString("entrycfgjson_tag"), "bizTableConfigList")
        ).collect(Collectors.toList());
    }

    // 设置默认业务计划
    private BizTableConfig setDefaultBizTableConfig (Long dataSetId, ColumnList columnList, DimFlexInfo dimFlexInfo) {
        // Business columns are found by category alone. The filtered list holds the same column
        // objects, so setting the tab key on them later changes the columns inside columnList.
        List<BaseColumn> bizColumnList = columnList.getColumns().stream().filter(c -> ApplyDimAreaPanelEnum.BIZ.getColumnCategory().equals(c.getCategory())).collect(Collectors.toList());
        if (!bizColumnList.isEmpty()) {
            // The tab key is a freshly generated string id in lower case, so each upgraded
            // template gets its own key.
            BizTableConfig bizTableConfig = new BizTableConfig(GlobalIdUtil.genStringId().toLowerCase());
            bizTableConfig.setSort(0);
            // 升级后默认为业务计划的值
            bizTableConfig.setTabNumber("default");
            bizTableConfig.setTabName(ResManager.loadKDString("默认业务计划", "ApplyTemplateDimAreaEditPlugin_22", "epm-eb-formplugin", new Object[0]));
            bizTableConfig.setDimFlexInfo(dimFlexInfo);

            // getBizColumnKeys also appends the default row-dimension columns to bizColumnList and
            // to the template's full column collection, setting the tab key on those defaults
            // itself.
            bizTableConfig.setColumnKeys(getBizColumnKeys(dataSetId, columnList.getColumns(), bizColumnList, bizTableConfig, dimFlexInfo.getRowDims()));

            // Covers the original business columns as well as the defaults just added, so every
            // column of the tab carries the same key.
            bizColumnList.forEach(e -> e.setBizPlanTabKey(bizTableConfig.getTabKey()));
            columnList.addBizTableConfig(bizTableConfig);
            return bizTableConfig;
        }

        // With no business columns, no tab config is added and doUpgrade skips the business table.
        return null;
    }

    // 处理业务表
    private Set<String> getBizColumnKeys (Long dataSetId, Collection<BaseColumn> columns, List<BaseColumn> bizColumnList, BizTableConfig bizTableConfig, Set<String> mainRowDims) {
        // Keys are taken before any default column is added, so they cover only the template's own
        // columns when passed to the service.
        Set<String> existKeys = columns.stream().map(BaseColumn::getKey).collect(Collectors.toSet());

        List<BaseColumn> mainColumns = columns.stream().filter(
                e -> ApplyDimAreaPanelEnum.MAIN.getColumnCategory().equals(e.getCategory())
        ).collect(Collectors.toList());

        // Default row-dimension columns for the business category come from the dim-area config
        // service, given the dataset, the main row dimensions and the existing keys.
        List<RowDimensionColumn> defaultDimColumns = dimAreaCfgService.getDefaultRowDimColumns(modelCacheHelper, dataSetId, mainRowDims, ApplyDimAreaPanelEnum.BIZ.getColumnCategory(), existKeys);
        for (RowDimensionColumn bizRowDimColumn : defaultDimColumns) {
            bizRowDimColumn.setBizPlanTabKey(bizTableConfig.getTabKey());
            String dimNumber = bizRowDimColumn.getDimNumber();

            // For a dimension that is also a main row dimension, the first main RowDimensionColumn
            // with that number supplies member ranges, relation flag and relation schemas, so the
            // business tab starts with the main tab's restrictions. Without such a column the
            // service defaults stay.
            if (mainRowDims.contains(dimNumber)) {
                // 存在相同单据行维度
                Optional<BaseColumn> first = mainColumns.stream().filter(e -> e instanceof RowDimensionColumn && ((RowDimensionColumn) e).getDimNumber().equals(dimNumber)).findFirst();
                if (first.isPresent()) {
                    RowDimensionColumn rowDimensionColumn = (RowDimensionColumn) first.get();
                    bizRowDimColumn.setDimensionMemberRanges(rowDimensionColumn.getDimensionMemberRanges());
                    bizRowDimColumn.setEnableDimensionRelation(rowDimensionColumn.getEnableDimensionRelation());
                    bizRowDimColumn.setDimensionRelationSchemas(rowDimensionColumn.getDimensionRelationSchemas());
                }
            }
        }

        bizColumnList.addAll(defaultDimColumns);
        // 默认行维度列同时加入全部列
        columns.addAll(defaultDimColumns);
        // The key set merges the original and default business columns; equal keys collapse into
        // one entry.
        return bizColumnList.stream().map(BaseColumn::getKey).collect(Collectors.toSet());
    }

    /**
     * 填报项利旧
     *
     * @param columnList
     */
    private void upgradeColumns(Long dataSetId, ColumnList columnList) {
        // The converted list replaces the content of the collection from getColumns by clear and
        // addAll, not through a setter, and keeps the original column order.
        Collection<BaseColumn> columns = columnList.getColumns();
        List<BaseColumn> afterUpdateColumns = new ArrayList<>(columns.size());

        for (BaseColumn column : columns) {
            BaseColumn updateColumn = null;
            // A plain dimension column becomes a visible row-dimension column with dimension
            // relation turned off, keeping its member ranges and dimension number.
            if (column instanceof DimensionColumn) {
                DimensionColumn dimensionColumn = (DimensionColumn) column;
                RowDimensionColumn rowDimensionColumn = new RowDimensionColumn();
                updateColumn = rowDimensionColumn;
                setBaseColumnFields(dimensionColumn, rowDimensionColumn);
                rowDimensionColumn.setHide(false);
                rowDimensionColumn.setShowOptionEnum(dimensionColumn.getShowOptionEnum());
                rowDimensionColumn.setBussinessModelId(dimensionColumn.getBussinessModelId());
                rowDimensionColumn.setDimensionId(dimensionColumn.getDimensionId());
                rowDimensionColumn.setDimensionMemberRanges(dimensionColumn.getDimensionMemberRanges());
                rowDimensionColumn.setDimNumber(dimensionColumn.getDimNumber());
                rowDimensionColumn.setEnableDimensionRelation(false);
            } else if (column instanceof RelationDimensionColumn) {
                RelationDimensionColumn relationDimensionColumn = (RelationDimensionColumn) column;
                RowDimensionColumn rowDimensionColumn = new RowDimensionColumn();
                updateColumn = rowDimensionColumn;
                setBaseColumnFields(relationDimensionColumn, rowDimensionColumn);

                Dimension dimension = modelCacheHelper.getDimension(relationDimensionColumn.getDimensionId());
                rowDimensionColumn.setHide(false);
                rowDimensionColumn.setShowOptionEnum(relationDimensionColumn.getShowOptionEnum());
                rowDimensionColumn.setBussinessModelId(relationDimensionColumn.getBussinessModelId());
                rowDimensionColumn.setDimensionId(relationDimensionColumn.getDimensionId());
                rowDimensionColumn.setDimNumber(dimension != null ? dimension.getDimNum() : null);
                rowDimensionColumn.setDimensionMemberRanges(relationDimensionColumn.getDimensionMemberRanges());
                rowDimensionColumn.setEnableDimensionRelation(true);
                rowDimensionColumn.setDimensionRelationSchemas(Collections.singletonList(relationDimensionColumn.getDimensionBussSchemeId()));
            } else if (column instanceof MeasureColumn) {
                MeasureColumn measureColumn = (MeasureColumn) column;
                DimensionDataColumn dimensionDataColumn = new DimensionDataColumn();
                updateColumn = dimensionDataColumn;
                setBaseColumnFields(measureColumn, dimensionDataColumn);

                dimensionDataColumn.setIsaggregation(measureColumn.isIsaggregation());
                dimensionDataColumn.setSummaryDisplay(measureColumn.isSummaryDisplay());
                dimensionDataColumn.setBeforesubmitnolook(measureColumn.isBeforesubmitnolook());
                dimensionDataColumn.setDataMapDimensions(dealDataMapDimensions(dataSetId, measureColumn.getDataMapDimensions()));
                dimensionDataColumn.setIssummary(measureColumn.isIssummary());
                dimensionDataColumn.setHcolumnkey(measureColumn.getHcolumnkey());
                dimensionDataColumn.setContainRowDim(measureColumn.isContainRowDim());
                dimensionDataColumn.setFormula("");

            } else if (column instanceof CalculateColumn) {
                CalculateColumn calculateColumn = (CalculateColumn) column;
                DimensionDataColumn dimensionDataColumn = new DimensionDataColumn();
                updateColumn = dimensionDataColumn;
                setBaseColumnFields(calculateColumn, dimensionDataColumn);

                dimensionDataColumn.setBeforesubmitnolook(calculateColumn.isBeforesubmitnolook());
                dimensionDataColumn.setDataMapDimensions(dealDataMapDimensions(dataSetId, calculateColumn.getDataMapDimensions()));
                dimensionDataColumn.setIssummary(calculateColumn.isIssummary());
                dimensionDataColumn.setHcolumnkey(calculateColumn.getHcolumnkey());
                dimensionDataColumn.setFormula(calculateColumn.getFormula());
                // 旧版计算列默认开启计算公式
                dimensionDataColumn.setOpenCalFormula(true);
            }

            if (updateColumn != null) {
                afterUpdateColumns.add(updateColumn);
            } else {
                // 其他类型保持原样
                afterUpdateColumns.add(column);
            }
        }
        columns.clear();
        columns.addAll(afterUpdateColumns);
    }

    /**
     * Fills missing numbers in place and returns the same list; null or empty input comes back
     * unchanged. Only entries with a null dimension number are touched, and a member number is
     * added only when it is also null and the stored member id is non-empty. Example: dimNum null,
     * dimension found in cache, isVar true, member id 7, varIdNumberMap {7 -> V7} gives the
     * dimension's number and membNum V7. An id missing from the map sets membNum to null.
     */
    private List<DataMapDimension> dealDataMapDimensions(Long dataSetId, List<DataMapDimension> dataMapDimensions) {
        if (CollectionUtils.isEmpty(dataMapDimensions)) {
            return dataMapDimensions;
        }
        for (DataMapDimension dataMapDimension : dataMapDimensions) {
            String dimNum = dataMapDimension.getDimNum();
            long dimensionId = dataMapDimension.getDimensionId();
            String membNum = dataMapDimension.getMembNum();
            long dimensionRememberId = dataMapDimension.getDimensionRememberId();

            if (dimNum == null) {
                // A dimension id unknown to the cache leaves the entry as it was.
                Dimension dimension = modelCacheHelper.getDimension(dimensionId);
                if (dimension != null) {

                    dataMapDimension.setDimNum(dimension.getNumber());

                    if (membNum == null && IDUtils.isNotEmptyLong(dimensionRememberId)) {
                        if (dataMapDimension.isVar()) {
                            dataMapDimension.setMembNum(varIdNumberMap.get(dimensionRememberId));
                        } else {
                            // Non-variable members are resolved in the view the model assigns to
                            // this dataset and dimension; an unknown member leaves membNum null.
                            Long viewId = modelCacheHelper.getViewByDataSetAndDimNumber(dataSetId, dimension.getNumber());
                            Member member = dimension.getMember(viewId, dimensionRememberId);
                            if (member != null) {
                                dataMapDimension.setMembNum(member.getNumber());
                            }
                        }

                    }
                }
            }
        }

        return dataMapDimensions;
    }

    /**
     * Copies the attributes shared by all column types, including key, category and sort. A
     * converted column thus keeps its place in the template and is still found by the category
     * filters in setDefaultBizTableConfig and getBizColumnKeys.
     */
    private void setBaseColumnFields(BaseColumn oldColumn, BaseColumn newColumn) {
        newColumn.setWidth(oldColumn.getWidth());
        newColumn.setBaseVisible(oldColumn.isBaseVisible());
        newColumn.setCustomVisible(oldColumn.isCustomVisible());
        newColumn.setStyle(oldColumn.getStyle());
        newColumn.setEnable(oldColumn.isEnable());
        newColumn.setFireUpdEvt(oldColumn.isFireUpdEvt());
        newColumn.setScale(oldColumn.getScale());
        newColumn.setEnumdata(oldColumn.getEnumdata());
        newColumn.setCategory(oldColumn.getCategory());
        newColumn.setIsdoubletitle(oldColumn.isIsdoubletitle());
        newColumn.setGrouptitle(oldColumn.getGrouptitle());
        newColumn.setPkid(oldColumn.getPkId());
        newColumn.setSort(oldColumn.getSort());
        newColumn.setTitle(oldColumn.getTitle());
        newColumn.setKey(oldColumn.getKey());
        newColumn.setIsmustinput(oldColumn.getIsmustinput());
        newColumn.setIspullfrommodel(oldColumn.getIspullfrommodel());
        newColumn.setBaseEntityId(oldColumn.getBaseEntityId());
        newColumn.setFreeze(oldColumn.isFreeze());
        newColumn.setIgnoreDB(oldColumn.isIgnoreDB());
        newColumn.setFieldtype(oldColumn.getFieldtype());
    }

    /**
     * 恢复旧数据
     * @param view
     * @param modelId
     */
    public void restoreOldData(IFormView view, Long modelId){
        //处理数据
        Set<Long> pkIds = new HashSet<>(16);
        // Backup rows of this model in t_eb_applytemplate_bak decide which templates are restored.
        String sql = "select fid from t_eb_applytemplate_bak where fmodelid = ? ";
        try (DataSet ds = DB.queryDataSet("queryPkIds", DBRoute.of("epm"), sql, new Object[]{modelId})) {
            while (ds.hasNext()) {
                pkIds.add(ds.next().getLong("fid"));
            }
        }
        // view is used here without a null check, unlike in upgrade, so callers must pass a form
        // view.
        if (pkIds.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("没有可回滚的数据。", "ApplyTemplateUpgradeHelper_3", "epm-eb-business", new Object[0]));
            return;
        }

        log.info("rollBack Data:" + SerializationUtils.toJsonString(pkIds));
        // Restricted to this model and the backed-up ids found above, and passed to
        // rollDataFromBak in its string form.
        QFilter qFilter = new QFilter("fmodelid", "=", modelId).and("fid", "in", pkIds);
        UpgradesTaskUtil.getInstance().rollDataFromBak("t_eb_applytemplate", qFilter.toString());

        //提示信息
        view.showSuccessNotification(ResManager.loadKDString("还原成功。", "ApplyTemplateUpgradeHelper_4", "epm-eb-business", new Object[0]));
    }


    /**
     * 将处理的申报模版的数据备份
     *
     * @param modelId
     */
    public void backOldData(Long modelId) {
        // Uses the same model filter and bizTableConfigList text test as
        // checkNeedUpgradeTemplates, so it selects the templates an upgrade run at that moment
        // would rewrite.
        DynamicObject[] objects = BusinessDataServiceHelper.load("eb_applytemplate", "id,entrycfgjson_tag",
                new QFilter("model", "=", modelId).toArray());

        Set<Long> ids = Arrays.stream(objects).filter(
                e -> !StringUtils.include(e.getString("entrycfgjson_tag"), "bizTableConfigList")
        ).map(e -> e.getLong("id")).collect(Collectors.toSet());

        // Nothing left to upgrade means nothing to back up.
        if(ids.size() == 0){
            return;
        }
        // Backup rows are matched on the fid column.
        UpgradesTaskUtil.getInstance().backupsDataByIds("t_eb_applytemplate", ids, "fid");
    }
}
