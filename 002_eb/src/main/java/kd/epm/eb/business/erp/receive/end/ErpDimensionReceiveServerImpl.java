package kd.epm.eb.business.erp.receive.end;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.erp.dto.DimensionSnapshotDto;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.dto.receive.ErpMappingRelationInsertPojo;
import kd.epm.eb.business.erp.dto.receive.ErpReceiveInsertPojo;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.ReceiveTypeEnum;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.business.erp.receive.EbReceiveDataService;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.DbBatchCorePojo;
import kd.epm.eb.common.resource.ResourceUtils;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.epbs.business.erp.bean.McToDoListBean;
import kd.epm.epbs.business.erp.service.ErpMcToDoListHepler;

import org.jetbrains.annotations.NotNull;

/**
 * Receiver for the dimension entity. getMapping, generateId, generateStringId, getLocales,
 * getLocaleString and addDbBatchCorePojo are called here without a qualifier, so they come from
 * the AbstractErpReceiveService hierarchy.
 */
public class ErpDimensionReceiveServerImpl extends AbstractErpReceiveService {
    /**
     * Performs no checks of its own and returns null for every context.
     */
    @Override
    public String validateData(ReceiveSchemeContext context) {
        return null;
    }

    /**
     * Builds one DbBatchCorePojo per SQL statement and fills each with parameter rows while it
     * walks the staged dimensions. Nothing is written here; every row is only queued in the
     * returned ErpReceiveInsertPojo, along with the source-to-target relations for each entity
     * type.
     */
    @Override
    public ErpReceiveInsertPojo saveReceiveData(ReceiveSchemeContext context) {
        // Both counters start at 0, so in a model with no dimensions the first new dimension gets
        // dseq 1 and field mapping "dim1".
        int maxSeq = 0, maxfieldmapped = 0;
        Long tarModelId = context.getMcSchemeNoticeBean().getTarModelId(), tarBizModelId = context.getMcSchemeNoticeBean().getTarBizModelId();
        // Every lookup below is limited to the target model, so numbers and sequences are unique
        // per model, not globally.
        QFBuilder builder = new QFBuilder("model", "=", tarModelId);
        try (
                DataSet ds = QueryServiceHelper.queryDataSet("queryDimMaxSeq", BizEntityLoadProperty.EB_DIMENSION
                        .getEntityNumber(), "dseq,fieldmapped", builder.toArray(), null);
        )
        {
            // The null check on the DataSet lets an empty or absent result simply leave both
            // counters at 0.
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                maxSeq = Math.max(maxSeq, row.getInteger("dseq"));
                String fieldmapped = row.getString("fieldmapped");
                if (StringUtils.isEmpty(fieldmapped)) continue;
                // A fieldmapped value such as "dim12" loses its three-letter prefix and parses to
                // 12. A tail that is not an integer makes parseInt throw, which ends the whole
                // receive.
                maxfieldmapped = Math.max(maxfieldmapped, Integer.parseInt(fieldmapped.substring("dim".length())));
            }
        }
        // Each batch object pairs one SQL text with a list of Object[] rows; each row must supply
        // values in exactly the order of that statement's placeholders.
        ErpReceiveInsertPojo insertPojo = new ErpReceiveInsertPojo();
        DbBatchCorePojo    insertDimPojo =  new DbBatchCorePojo();
        insertDimPojo.setParamArrayList(new ArrayList<>(16));
        insertDimPojo.setEntityNumberString(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber());
        // This insert has 18 placeholders, so every row added to insertDimPojo below must hold 18
        // values in this column order.
        insertDimPojo.setSqlString( "INSERT INTO t_eb_dimension (fid, fname, fnumber, fshortnumber, fissysdimension, fdseq, fmodelid, fdescription, fcreatorid, fcreatetime, fmodifierid, fmodifytime, fstatus, fenable, fmembermodel, fmembertable, ffieldmapped, fversion) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        // Language rows are rebuilt rather than edited: every id that gets new language rows is
        // first queued for a delete by fid in the matching _l table.
        DbBatchCorePojo    deleteDimLangPojo =  new DbBatchCorePojo();
        deleteDimLangPojo.setEntityNumberString(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber());
        deleteDimLangPojo.setParamArrayList(new ArrayList<>(16));
        deleteDimLangPojo.setSqlString("DELETE FROM t_eb_dimension_l WHERE fid = ?");
        DbBatchCorePojo    insertDimLangPojo =  new DbBatchCorePojo();
        insertDimLangPojo.setEntityNumberString(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber());
        insertDimLangPojo.setParamArrayList(new ArrayList<>(16));
        insertDimLangPojo.setSqlString("INSERT INTO t_eb_dimension_l (fpkid, fid, flocaleid, fname, fdescription) VALUES(?, ?, ?, ?, ?)");
        // Updated dimensions change only name, description and modifier fields; number, sequence
        // and field mapping of an existing dimension are left as they are.
        DbBatchCorePojo    updateDimPojo =  new DbBatchCorePojo();
        updateDimPojo.setEntityNumberString(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber());
        updateDimPojo.setParamArrayList(new ArrayList<>(16));
        updateDimPojo.setSqlString( "UPDATE t_eb_dimension SET fname = ?, fdescription = ?, fmodifierid = ?, fmodifytime = ? WHERE fid = ?");
        DbBatchCorePojo    insertViewGroupPojo =  new DbBatchCorePojo();
        insertViewGroupPojo.setEntityNumberString(BizEntityLoadProperty.EB_VIEWGROUP.getEntityNumber());
        insertViewGroupPojo.setParamArrayList(new ArrayList<>(16));
        insertViewGroupPojo.setSqlString( "INSERT INTO t_eb_dimensionview_group (fid, fname, fmodelid, fcreatorid, fcreatetime, fmodifierid, fmodifytime, fparentid, fdimensionid, ftype, fsource, fdefaultview, fnumber) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        DbBatchCorePojo    updateViewGroupPojo =  new DbBatchCorePojo();
        updateViewGroupPojo.setEntityNumberString(BizEntityLoadProperty.EB_VIEWGROUP.getEntityNumber());
        updateViewGroupPojo.setParamArrayList(new ArrayList<>(16));
        updateViewGroupPojo.setSqlString( "UPDATE t_eb_dimensionview_group SET fname = ?, fmodifierid = ?, fmodifytime = ? WHERE fid = ?");
        DbBatchCorePojo    deleteViewGroupLangPojo =  new DbBatchCorePojo();
        deleteViewGroupLangPojo.setEntityNumberString(BizEntityLoadProperty.EB_VIEWGROUP.getEntityNumber());
        deleteViewGroupLangPojo.setParamArrayList(new ArrayList<>(16));
        deleteViewGroupLangPojo.setSqlString("DELETE FROM t_eb_dimensionview_group_l  WHERE fid = ?");
        DbBatchCorePojo    insertViewGroupLangPojo =  new DbBatchCorePojo();
        insertViewGroupLangPojo.setEntityNumberString(BizEntityLoadProperty.EB_VIEWGROUP.getEntityNumber());
        insertViewGroupLangPojo.setParamArrayList(new ArrayList<>(16));
        insertViewGroupLangPojo.setSqlString( "INSERT INTO t_eb_dimensionview_group_l (fpkid, fid, flocaleid, fname) VALUES(?, ?, ?, ?)");
        // This batch writes entry rows of the business model: one row per dimension that the model
        // does not yet reference, carrying the dimension's default view group.
        DbBatchCorePojo    insertBizModelDimPojo =  new DbBatchCorePojo();
        insertBizModelDimPojo.setEntityNumberString("eb_businessmodel");
        insertBizModelDimPojo.setParamArrayList(new ArrayList<>(16));
        insertBizModelDimPojo.setSqlString( "INSERT INTO t_eb_viewentry (fid, fentryid, fseq, fdimensionid, fviewid,  fviewgroupid) VALUES(?, ?, ?, ?, ?, ?)");
        DbBatchCorePojo    insertViewPojo =  new DbBatchCorePojo();
        insertViewPojo.setEntityNumberString(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber());
        insertViewPojo.setParamArrayList(new ArrayList<>(16));
        insertViewPojo.setSqlString( "INSERT INTO t_eb_dimensionview (fid, fnumber, fname, fmodelid, fdescription, fcreatorid, fmodifierid, fcreatetime, fmodifytime, fdimensionid, fdseq, fviewgroupid) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        DbBatchCorePojo    updateViewPojo =  new DbBatchCorePojo();
        updateViewPojo.setEntityNumberString(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber());
        updateViewPojo.setParamArrayList(new ArrayList<>(16));
        updateViewPojo.setSqlString( "UPDATE t_eb_dimensionview SET fname = ?, fdescription =?, fmodifierid = ?, fmodifytime = ? WHERE fid = ?");
        DbBatchCorePojo    deleteViewLangPojo =  new DbBatchCorePojo();
        deleteViewLangPojo.setEntityNumberString(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber());
        deleteViewLangPojo.setParamArrayList(new ArrayList<>(16));
        deleteViewLangPojo.setSqlString("DELETE FROM t_eb_dimensionview_l  WHERE fid = ?");
        DbBatchCorePojo    insertViewLangPojo =  new DbBatchCorePojo();
        insertViewLangPojo.setEntityNumberString(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber());
        insertViewLangPojo.setParamArrayList(new ArrayList<>(16));
        insertViewLangPojo.setSqlString( "INSERT INTO t_eb_dimensionview_l (fpkid, fid, flocaleid, fname, fdescription) VALUES(?, ?, ?, ?, ?)");
        // The dataset catalog and dataset batches below stay empty unless an Account snapshot is
        // found in the batch.
        DbBatchCorePojo insertDataSetTypePojo = new DbBatchCorePojo();
        insertDataSetTypePojo.setEntityNumberString(BizEntityLoadProperty.EB_DATASET_CATEGORY.getEntityNumber());
        insertDataSetTypePojo.setParamArrayList(new ArrayList<>(16));
        insertDataSetTypePojo.setSqlString("INSERT INTO t_eb_datasetcatalog (fid, fnumber, fname, fdescription, fmodelid, fcreatorid, fcreatetime, fmodifierid, fmodifytime, fparentid) VALUES(?,?,?,?,?,?,?,?,?,?)");
        DbBatchCorePojo updateDataSetTypePojo = new DbBatchCorePojo();
        updateDataSetTypePojo.setEntityNumberString(BizEntityLoadProperty.EB_DATASET_CATEGORY.getEntityNumber());
        updateDataSetTypePojo.setParamArrayList(new ArrayList<>(16));
        updateDataSetTypePojo.setSqlString("UPDATE t_eb_datasetcatalog SET fname = ?, fdescription = ?, fmodifierid = ?, fmodifytime = ? WHERE fid = ?");
        DbBatchCorePojo deleteDataSetTypeLangPojo =  new DbBatchCorePojo();
        deleteDataSetTypeLangPojo.setEntityNumberString(BizEntityLoadProperty.EB_DATASET_CATEGORY.getEntityNumber());
        deleteDataSetTypeLangPojo.setParamArrayList(new ArrayList<>(16));
        deleteDataSetTypeLangPojo.setSqlString("DELETE FROM t_eb_datasetcatalog_l  WHERE fid = ?");
        DbBatchCorePojo insertDataSetTypeLangPojo = new DbBatchCorePojo();
        insertDataSetTypeLangPojo.setEntityNumberString(BizEntityLoadProperty.EB_DATASET_CATEGORY.getEntityNumber());
        insertDataSetTypeLangPojo.setParamArrayList(new ArrayList<>(16));
        insertDataSetTypeLangPojo.setSqlString("INSERT INTO t_eb_datasetcatalog_l (fpkid, fid, flocaleid, fname, fdescription) VALUES(?, ?, ?, ?, ?)");
        DbBatchCorePojo insertDataSetPojo = new DbBatchCorePojo();
        insertDataSetPojo.setEntityNumberString(BizEntityLoadProperty.EB_DATASET.getEntityNumber());
        insertDataSetPojo.setParamArrayList(new ArrayList<>(16));
        insertDataSetPojo.setSqlString("INSERT INTO t_eb_dataset (fid, fnumber, fname, fdescription, fcatalog, fmodel, fcreator, fcreatedate, fmodifier, fmodifydate, fbizmodelid) VALUES(?,?,?,?,?,?,?,?,?,?,?)");
        DbBatchCorePojo updateDataSetPojo = new DbBatchCorePojo();
        updateDataSetPojo.setEntityNumberString(BizEntityLoadProperty.EB_DATASET.getEntityNumber());
        updateDataSetPojo.setParamArrayList(new ArrayList<>(16));
        updateDataSetPojo.setSqlString("UPDATE t_eb_dataset SET fname = ?, fdescription = ?, fmodifier = ?, fmodifydate = ? WHERE fid = ?");
        DbBatchCorePojo deleteDataSetLangPojo =  new DbBatchCorePojo();
        deleteDataSetLangPojo.setEntityNumberString(BizEntityLoadProperty.EB_DATASET.getEntityNumber());
        deleteDataSetLangPojo.setParamArrayList(new ArrayList<>(16));
        deleteDataSetLangPojo.setSqlString("DELETE FROM t_eb_dataset_l  WHERE fid = ?");
        DbBatchCorePojo insertDataSetLangPojo = new DbBatchCorePojo();
        insertDataSetLangPojo.setEntityNumberString(BizEntityLoadProperty.EB_DATASET.getEntityNumber());
        insertDataSetLangPojo.setParamArrayList(new ArrayList<>(16));
        insertDataSetLangPojo.setSqlString("INSERT INTO t_eb_dataset_l (fpkid, fid, flocaleid, fname, fdescription) VALUES(?, ?, ?, ?, ?)");
        // Rows of this batch link a dataset to a dimension, with fseq continuing after the highest
        // sequence already stored for that dataset.
        DbBatchCorePojo insertDataSetDimPojo = new DbBatchCorePojo();
        insertDataSetDimPojo.setEntityNumberString(BizEntityLoadProperty.EB_DATASET.getEntityNumber());
        insertDataSetDimPojo.setParamArrayList(new ArrayList<>(16));
        insertDataSetDimPojo.setSqlString("INSERT INTO t_eb_datasetdim (fid, fentryid, fseq, fdatasetdim) VALUES(?, ?, ?, ?)");
        // One relation list per entity type. Each entry pairs source id and number with target id
        // and number, and all five lists go into the result map at the end.
        List<ErpMappingRelationInsertPojo> dimensionRelations =  new ArrayList<>(16);
        List<ErpMappingRelationInsertPojo> viewGroupRelations =  new ArrayList<>(16);
        List<ErpMappingRelationInsertPojo> viewRelations =  new ArrayList<>(16);
        List<ErpMappingRelationInsertPojo> datasettypeRelations =  new ArrayList<>(16);
        List<ErpMappingRelationInsertPojo> datasetRelations =  new ArrayList<>(16);
        // Reads the staged rows for this batch and tenant. Each row points to a to-do record whose
        // data field holds the JSON snapshot for one dimension.
        DynamicObjectCollection dims = EbReceiveDataService.getInstance().queryDynamicObjectCollection(context
                .getMcSchemeNoticeBean().getBatchId(), context.getTenant(), BizEntityLoadProperty.EB_DIMENSION
                .getEntityNumber(), "id,todoid,modifier,modifytime,tips,origindatanumber,origindataname,entitynumber,originbizid,originseq,mappingrelation,origindimensionnid,targetbiznumber");
        // With nothing staged, the returned pojo has no batches and no relation map.
        if (dims == null || dims.size() == 0) return insertPojo;
        // Sorting by originseq makes new dimensions take dseq and "dimN" field mappings in the
        // source model's order; for example, originseq 3, 1, 2 is processed as 1, 2, 3.
        dims.sort(Comparator.comparingInt(o -> o.getInt("originseq")));
        // All to-do ids are collected first so the snapshots can be fetched with a single
        // queryMcToDoList call.
        List<Long> toDoList =  new ArrayList<>(dims.size());
        for (DynamicObject dim : dims) {
            toDoList.add(dim.getLong("todoid"));
        }
        // queryExistsDimNumbers fills shortNumbers as a side effect (dimension id to short
        // number), which is used later to re-key "None" presets.
        Map<Long, String> shortNumbers =  new HashMap<>(16);
        Map<String, Long> existsDims = queryExistsDimNumbers(tarModelId, shortNumbers);
        // This reverse map starts with dimension ids. The two queries below also add view group
        // ids and view ids to it, so a single id-to-number map serves all three entity types.
        final Map<Long, String> exists_id_numbers =  new HashMap<>(16);
        existsDims.forEach((dimNumber, dimId) -> exists_id_numbers.put(dimId, dimNumber));
        // A separate copy of the existing dimension numbers is handed to buildNumber, so
        // existsDims itself keeps only what was read from the database.
        Set<String> existsDimNumbers =  new HashSet<>(existsDims.keySet());
        // oldGroups keeps each existing view group row by id; receiveViews uses it to attach an
        // existing group object to a newly built view.
        Map<Long, DynamicObject> oldGroups =  new HashMap<>(16);
        Map<Long, Set<String>> existsGroupNumbers = queryExistsGroupNumbers(tarModelId, exists_id_numbers,
                oldGroups);
        // maxViewDseqs holds, per view group id, the highest view dseq already stored, so new
        // views in that group continue from there.
        Map<Long, Integer> maxViewDseqs =  new HashMap<>(16);
        Map<Long, Set<String>> existsViewNumbers =  new HashMap<>();
        queryExistsViewNumbers(tarModelId, existsViewNumbers, maxViewDseqs, exists_id_numbers);
        Map<Long, Long> bizModelViewGroups =  new HashMap<>(16);
        // bizModelViewGroups maps dimension id to the view group the business model already uses.
        // The returned value is the highest fseq of those entries, or 0 when there are none.
        int            maxBizModeSeq       = queryBizModelViewGroups(tarBizModelId, bizModelViewGroups);
        // Collectors.toMap throws IllegalStateException if two beans share an id; each staged row
        // must find its to-do here, or bean below is null.
        Map<Long, McToDoListBean> todoListMap = ErpMcToDoListHepler.queryMcToDoList(toDoList)
                .stream().collect(Collectors.toMap(McToDoListBean::getId,mcToDoListBean -> mcToDoListBean));
        // One user id and one timestamp are shared by every row queued in this call, so all
        // created and modified stamps match.
        Long          currUserId    = RequestContext.get().getCurrUserId();
        Date          now           = new Date(System.currentTimeMillis());
        // After the loop this holds the snapshot of the last staged row whose source number is the
        // Account dimension's number, and it drives the dataset phase.
        DimensionSnapshotDto accountDto = null;
        for (DynamicObject dim : dims) {
            String tips = dim.getString("tips");
            Long todoid = dim.getLong("todoid");
            McToDoListBean bean = todoListMap.get(todoid);
            DimensionSnapshotDto dto = JSONUtils.parse(bean.getData(),
                    DimensionSnapshotDto.class);
            // A mutable copy of the snapshot's presets, keyed by source numbers; the branches
            // below re-key entries to target numbers before it is stored per dimension.
            Map<String, Long> presetMap = new HashMap<>(dto.getPresets());
            if (SysDimensionEnum.Account.getNumber().equals(dim.getString("origindatanumber"))) {
                accountDto = dto;
            }
            Long bizId = dim.getLong("originbizid");
            // The dimension JSON supplies the name and description locale maps, number,
            // shortnumber, membermodel, membertable, issysdimension and version used below.
            Map<String, Object> dimensionJson = (Map<String, Object>) JSONUtils.parse(dto.getDimension(), HashMap.class);
            Map<String, String> dimNameJson = (Map<String, String>) dimensionJson.get("name");
            Map<String, String> descriptionJson = (Map<String, String>) dimensionJson.get("description");
            Long dimid = null;
            boolean isAddDim = false;
            // If the member model is not user-defined, the target dimension is matched by its
            // source number among the existing dimensions and nothing is inserted or updated.
            // dimid stays null when no dimension with that number exists.
            if (!BgDimensionServiceHelper.hasUserDefinedDimension((String) dimensionJson.get("membermodel"))) {
                dimid = existsDims.get(dim.getString("origindatanumber"));
                context.addMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), bizId,  dimid);
            } else {
                // A user-defined dimension with no mapping relation is created as a new dimension;
                // one that has a mapping relation reuses the mapped target id.
                if (IDUtils.isNull(dim.getLong("mappingrelation"))) {
                    isAddDim = true;
                    String targetNumber = dim.getString("targetbiznumber");
                    // The target number falls back to the source number when none was set, and
                    // buildNumber derives the final number against the numbers already in the
                    // model, with 30 as its length argument.
                    if (StringUtils.isEmpty(targetNumber))
                        targetNumber = dim.getString("origindatanumber");
                    targetNumber = ErpCommonHelper.buildNumber(targetNumber, existsDimNumbers, 30);
                    // Writing the number back into the staged row lets the relation step further
                    // down pick it up as the target number.
                    dim.set("targetbiznumber", targetNumber);
                    // getMapping is called with its last argument true, and the id it returns
                    // becomes the fid of the new dimension row.
                    dimid = getMapping(context, BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), bizId, true);
                    DynamicObject newDim = BusinessDataServiceHelper.newDynamicObject(BizEntityLoadProperty
                            .EB_DIMENSION.getEntityNumber());
                    newDim.set("id", dimid);
                    newDim.set("number", targetNumber);
                    newDim.set("name", LocaleString.fromMap(dimNameJson));
                    newDim.set("shortnumber",dimensionJson.get("shortnumber"));
                    Map<String, String> description = (Map<String, String>) dimensionJson.get("description");
                    // Registering the new dimension in the context tells receiveViewGroups that
                    // this dimension did not exist before, so it will not look for an existing
                    // preset group for it.
                    context.getNewDynamicObjects().computeIfAbsent(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(),k -> new HashMap<>(16)).put(dimid, newDim);
                    // Example: with stored max dseq 7 and highest field mapping "dim5", this row
                    // gets fdseq 8 and ffieldmapped "dim6". Missing GLang descriptions are stored
                    // as a single space, and status and enable are written as the chars 'C' and
                    // '1'.
                    insertDimPojo.getParamArrayList().add(new Object[]{
                            dimid,
                            dim.getString("origindataname"),
                            targetNumber,
                            dimensionJson.get("shortnumber"),
                            Convert.toBool(dimensionJson.get("issysdimension")),
                            ++maxSeq,
                            tarModelId,
                            (description.get("GLang") == null ? " " : description.get("GLang")),
                            currUserId,
                            now,
                            currUserId,
                            now,
                            'C',
                            '1',
                            dimensionJson.get("membermodel"),
                            dimensionJson.get("membertable"),
                            "dim" + (++maxfieldmapped),
                            IDUtils.toLong(dimensionJson.get("version"))
                    });
                    // Moves the preset entry from the source number to the target number. If the
                    // source number had no entry, a null value is stored under the target number.
                    presetMap.put(targetNumber, presetMap.remove(dimensionJson.get("number")));
                    // A number mapping is recorded only when the target number differs from the
                    // source, and later steps read it to translate references.
                    if (!StringUtils.equals(targetNumber, (String) dimensionJson.get("number")))
                        context.addNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(),
                                (String) dimensionJson.get("number"),targetNumber);
                } else {
                    // The staged row already names its target dimension, so the context maps the
                    // source id to it and the existing number is taken from the reverse map.
                    dimid = dim.getLong("mappingrelation");
                    context.addMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), bizId, dimid);
                    String targetNumber = exists_id_numbers.get(dimid);
                    if (!StringUtils.equals(targetNumber, (String) dimensionJson.get("number")))
                        context.addNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(),
                                (String) dimensionJson.get("number"), targetNumber);
                    // For a user-defined dimension, the name and description are refreshed and the
                    // old language rows are queued for deletion, so that the rows inserted below
                    // replace them.
                    if (BgDimensionServiceHelper.hasUserDefinedDimension((String) dimensionJson.get("membermodel"))) {
                        updateDimPojo.getParamArrayList().add(new Object[]{
                                dim.getString("origindataname"),
                                getLocaleString(descriptionJson.get("GLang")),
                                currUserId,
                                now,
                                dimid
                        });
                        deleteDimLangPojo.getParamArrayList().add(new Object[]{
                                dimid});
                        // Presets are re-keyed twice, once by the existing number and once by
                        // short number plus "None". For example, source short number "CC" and
                        // target "CD" turn key "CCNone" into "CDNone".
                        presetMap.put(exists_id_numbers.get(dimid), presetMap.remove(dimensionJson.get("number")));
                        presetMap.put(shortNumbers.get(dimid) + "None", presetMap.remove(dimensionJson.get("shortnumber") + "None"));
                        // The same short number translation is recorded under the member model's
                        // entity, scoped by the source dimension number, so member references can
                        // be rewritten.
                        context.addNumberMapping((String) dimensionJson.get("membermodel"), dimensionJson.get("number"), dimensionJson.get("shortnumber") + "None",
                                shortNumbers.get(dimid) + "None");
                    }
                }
            }
            // Presets are stored per target dimension id; receiveViews later reads this map to add
            // entries keyed by target view roots.
            context.getDisPresets().put(dimid, presetMap);
            // Language rows are written only for user-defined dimensions with a resolved id, one
            // row per locale found in the name and description maps.
            if (IDUtils.isNotNull(dimid) && BgDimensionServiceHelper.hasUserDefinedDimension((String) dimensionJson.get("membermodel"))) {

                for (String lang : getLocales(dimNameJson,descriptionJson)) {
                    insertDimLangPojo.getParamArrayList().add(new Object[]{
                            generateStringId(context),
                            dimid,
                            lang,
                            getLocaleString(dimNameJson.get(lang)),
                            getLocaleString(descriptionJson.get(lang))
                    });
                }
            }
            // The relation's target number prefers the number set on the staged row, then the
            // existing number for the id, and finally the source number.
            String targetNumber = dim.getString("targetbiznumber");
            if (StringUtils.isEmpty(targetNumber)) {
                if (exists_id_numbers.containsKey(dimid)) {
                    targetNumber = exists_id_numbers.get(dimid);
                } else {
                    targetNumber = dim.getString("origindatanumber");
                }
            }
            dimensionRelations.add(new ErpMappingRelationInsertPojo(
                    bizId,
                    dim.getString("origindatanumber"),
                    dimid,
                    targetNumber
            ));
            // defaultGroupId goes in as null and comes back as the dimension's root or preset view
            // group, when receiveViewGroups resolves one.
            Long defaultGroupId = null;
            defaultGroupId = receiveViewGroups(context, tarModelId, insertViewGroupPojo, updateViewGroupPojo,
                    insertViewGroupLangPojo, deleteViewGroupLangPojo, existsGroupNumbers, bizModelViewGroups,
                    currUserId, now, tips, dto, dimid, defaultGroupId, viewGroupRelations, exists_id_numbers);
            // Dimensions the business model does not reference yet get a new entry with the next
            // fseq, view id 0 and the default group; for example, a stored max fseq of 4 gives 5.
            if (!bizModelViewGroups.containsKey(dimid)) {
                insertBizModelDimPojo.getParamArrayList().add(new Object[]{
                        tarBizModelId,
                        generateId(context),
                        ++maxBizModeSeq,
                        dimid,
                        0L,
                        defaultGroupId
                });
            }
            // Adds short number plus "001" to the numbers already taken in the default group, so
            // views received into that group are numbered around it.
            if (IDUtils.isNotNull(defaultGroupId)) {
                existsViewNumbers.computeIfAbsent(defaultGroupId, k -> new HashSet<>(16)).add(dimensionJson.get("shortnumber") + "001");
            }
            // Views are received only after the groups, because each view resolves its target
            // group through the mapping that receiveViewGroups just recorded.
            receiveViews(context, tarModelId, insertViewPojo, updateViewPojo, deleteViewLangPojo, insertViewLangPojo,
                    maxViewDseqs, existsViewNumbers, currUserId, now, dto, dimid, viewRelations,
                    exists_id_numbers, oldGroups);
            // Only dimensions created in this call get a generated preset view group and base
            // view.
            if (isAddDim)
                addBaseDimView(context, tarModelId, dimid, (String) dimensionJson.get("shortnumber"), dimNameJson,
                        insertViewGroupPojo, insertViewGroupLangPojo, insertViewPojo, insertViewLangPojo);
        }
        // Dataset catalogs and datasets are received only when the Account snapshot was part of
        // this batch.
        if (accountDto != null) {
            Map<Long, Set<Long>> datasetDimMap =  new HashMap<>(16);
            Map<Long, Integer> datasetMaxSeqMap =  new HashMap<>(16);
            Set<String> existsDataSetNumbers =  new HashSet<>(16);
            // Fills the dataset maps for the target business model and the set of all dataset
            // numbers in the model in one query.
            queryExistsDataSets(tarModelId, tarBizModelId, datasetDimMap, datasetMaxSeqMap, existsDataSetNumbers);
            Set<String> existsDataSetTypeNumbers = queryExistsDataSetTypes(tarModelId);
            // Catalogs are received first, because receiveDataSet resolves each dataset's catalog
            // through the catalog mapping recorded here.
            receiveDataSetCatalog(context, tarModelId, insertDataSetTypePojo, updateDataSetTypePojo,
                    deleteDataSetTypeLangPojo, insertDataSetTypeLangPojo, currUserId, now, accountDto, datasettypeRelations, existsDataSetTypeNumbers);
            receiveDataSet(context, tarModelId, tarBizModelId, insertDataSetPojo, updateDataSetPojo,
                    deleteDataSetLangPojo, insertDataSetLangPojo, insertDataSetDimPojo, currUserId, now,
                    accountDto, datasetDimMap, datasetMaxSeqMap, datasetRelations, existsDataSetNumbers);
        }
        // Batches are added in this fixed order. For each language table the delete batch is
        // listed before its insert batch, so the rows just queued are not removed by the deletes.
        addDbBatchCorePojo(insertPojo, insertDimPojo);
        addDbBatchCorePojo(insertPojo, deleteDimLangPojo);
        addDbBatchCorePojo(insertPojo, insertDimLangPojo);
        addDbBatchCorePojo(insertPojo, updateDimPojo);
        addDbBatchCorePojo(insertPojo, insertViewGroupPojo);
        addDbBatchCorePojo(insertPojo, updateViewGroupPojo);
        addDbBatchCorePojo(insertPojo, deleteViewGroupLangPojo);
        addDbBatchCorePojo(insertPojo, insertViewGroupLangPojo);
        addDbBatchCorePojo(insertPojo, insertBizModelDimPojo);
        addDbBatchCorePojo(insertPojo, insertViewPojo);
        addDbBatchCorePojo(insertPojo, updateViewPojo);
        addDbBatchCorePojo(insertPojo, deleteViewLangPojo);
        addDbBatchCorePojo(insertPojo, insertViewLangPojo);
        addDbBatchCorePojo(insertPojo, insertDataSetTypePojo);
        addDbBatchCorePojo(insertPojo, updateDataSetTypePojo);
        addDbBatchCorePojo(insertPojo, deleteDataSetTypeLangPojo);
        addDbBatchCorePojo(insertPojo, insertDataSetTypeLangPojo);
        addDbBatchCorePojo(insertPojo, insertDataSetPojo);
        addDbBatchCorePojo(insertPojo, updateDataSetPojo);
        addDbBatchCorePojo(insertPojo, deleteDataSetLangPojo);
        addDbBatchCorePojo(insertPojo, insertDataSetLangPojo);
        addDbBatchCorePojo(insertPojo, insertDataSetDimPojo);
        // The relation lists are keyed by entity type so the caller can store source-to-target
        // records for each type separately.
        Map<BizEntityLoadProperty, List<ErpMappingRelationInsertPojo>> erpMappingRelationInsertPojoListMap = new HashMap<>(16);
        erpMappingRelationInsertPojoListMap.put(BizEntityLoadProperty.EB_DIMENSION,dimensionRelations);
        erpMappingRelationInsertPojoListMap.put(BizEntityLoadProperty.EB_VIEWGROUP,viewGroupRelations);
        erpMappingRelationInsertPojoListMap.put(BizEntityLoadProperty.EB_DATASET,datasetRelations);
        erpMappingRelationInsertPojoListMap.put(BizEntityLoadProperty.EB_DIMENSION_VIEW,viewRelations);
        erpMappingRelationInsertPojoListMap.put(BizEntityLoadProperty.EB_DATASET_CATEGORY,datasettypeRelations);
        insertPojo.setErpMappingRelationInsertPojoListMap(erpMappingRelationInsertPojoListMap);
        return insertPojo;
    }

    /**
     * Makes sure a newly created dimension has a preset view group (source "1") and that each of
     * its view groups created in this call holds a source "1" base view. Both are numbered short
     * number plus "001", for example "CC001" for short number "CC", and every new object is queued
     * both in the context and in the insert batches.
     */
    private void addBaseDimView(ReceiveSchemeContext context, Long tarModelId, Long dimid, String shortnumber, Map<String, String> dimNameJson,
                                DbBatchCorePojo insertViewGroupPojo, DbBatchCorePojo insertViewGroupLangPojo,
                                DbBatchCorePojo insertViewPojo, DbBatchCorePojo insertViewLangPojo) {
        DynamicObject defaultGroup = null;
        // Searches only view groups created during this receive; the first one for this dimension
        // with source "1" counts as the preset group.
        for (DynamicObject group : context.getNewDynamicObjects().getOrDefault(BizEntityLoadProperty.EB_VIEWGROUP.getEntityNumber(), new HashMap<>()).values()) {
            if (IDUtils.equals(group.getLong("dimension.id"),dimid) && "1".equals(group.getString("source"))) {
                defaultGroup = group;
                break;
            }
        }
        // When the snapshot brought no preset group, one is built with a localized name template
        // whose %1 is filled from the dimension's names.
        if (defaultGroup == null) {

            Long viewGroupId = generateId(context);
            LocaleString localeString = ResManager.getLocaleString("%1维度预置视图组",
                    "AddDimemsionPlugin_4", "epm-eb-formplugin");
            LocaleString name = ResourceUtils.buildLocaleString(localeString, dimNameJson);
            DynamicObject viewGroupDyn = BusinessDataServiceHelper.newDynamicObject("eb_dimensionview_group");
            viewGroupDyn.set("id", viewGroupId);
            viewGroupDyn.set("number", shortnumber + "001");
            viewGroupDyn.set("name", name);
            viewGroupDyn.set("type", "1");
            // The preset group's default view id is generated here; the base view created further
            // down reuses this id, because no view with it exists yet.
            viewGroupDyn.set("defaultview", generateId(context));
            viewGroupDyn.set("description", "");
            viewGroupDyn.set("model", tarModelId);
            viewGroupDyn.set("creater", UserUtils.getUserId());
            viewGroupDyn.set("createdate", TimeServiceHelper.now());
            viewGroupDyn.set("modifier", UserUtils.getUserId());
            viewGroupDyn.set("modifydate", TimeServiceHelper.now());
            DynamicObject dimObj = BusinessDataServiceHelper.newDynamicObject(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber());
            dimObj.set("id", dimid);
            viewGroupDyn.set("dimension", dimObj);
            viewGroupDyn.set("source", "1");
            viewGroupDyn.set("parent", 0L);
            // The new group is registered in the context so the view loop below finds it among
            // this dimension's groups.
            context.getNewDynamicObjects().computeIfAbsent(BizEntityLoadProperty.EB_VIEWGROUP.getEntityNumber(), k -> new HashMap<>(16)).put(viewGroupId, viewGroupDyn);

            // Parameter order follows the view group insert: parent 0, type "1", source "1", then
            // the default view id and the number.
            insertViewGroupPojo.getParamArrayList().add(new Object[]{
                    viewGroupId,
                    viewGroupDyn.getString("name"),
                    tarModelId,
                    UserUtils.getUserId(),
                    TimeServiceHelper.now(),
                    UserUtils.getUserId(),
                    TimeServiceHelper.now(),
                    0L,
                    dimid,
                    viewGroupDyn.get("type"),
                    viewGroupDyn.get("source"),
                    viewGroupDyn.getLong("defaultview"),
                    viewGroupDyn.getString("number")
            });
            // One language row per locale present in the built name.
            for (String locale : getLocales(name)) {
                insertViewGroupLangPojo.getParamArrayList().add(new Object[]{
                        generateStringId(context),
                        viewGroupId,
                        locale,
                        name.get(locale)
                });
            }
        }
        // Groups the views created in this receive by their view group id, so each group's views
        // can be checked without a second scan.
        Map<Long, List<DynamicObject>> viewGroups =  new HashMap<>(16);
        for (DynamicObject view : context.getNewDynamicObjects().getOrDefault(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(), new HashMap<>()).values()) {
            viewGroups.computeIfAbsent(view.getLong("viewgroup.id"), k -> new ArrayList<>(16)).add(view);
        }
        // Only groups that belong to this dimension are handled here; groups of other dimensions
        // are skipped.
        for (DynamicObject group : context.getNewDynamicObjects().getOrDefault(BizEntityLoadProperty.EB_VIEWGROUP.getEntityNumber(), new HashMap<>()).values()) {
            if (!IDUtils.equals(group.getLong("dimension.id"),dimid)) continue;
            // computeIfAbsent gives groups with no new views an empty list, so they always get a
            // base view.
            List<DynamicObject> views = viewGroups.computeIfAbsent(group.getLong("id"), k -> new ArrayList<>(16));
            DynamicObject defaultView = null;
            Long defaultViewId = group.getLong("defaultView");
            DynamicObject groupDefaultView = null;
            // If several views have source "1", the last one in iteration order is taken as the
            // base view.
            for (DynamicObject view : views) {
                if ("1".equals(view.getString("source"))){
                    defaultView = view;
                }
                if (IDUtils.equals(view.getLong("id"),defaultViewId)) {
                    groupDefaultView = view;
                }
            }
            // When a group has no source "1" view, a base view is built for it.
            if (defaultView == null) {
                defaultView = BusinessDataServiceHelper.newDynamicObject("eb_dimensionview");
                Long newid = null;
                // The group's stored default view id is reused when no view with that id exists
                // yet; otherwise a fresh global id is taken so the new view does not collide with
                // it.
                if (groupDefaultView == null ) {
                    newid = defaultViewId;
                } else {
                    newid = GlobalIdUtil.genGlobalLongId();
                }
                defaultView.set("id", newid);
                LocaleString name = ResourceUtils.buildLocaleString(ResManager.getLocaleString("%1维度基准视图", "AddDimemsionPlugin_0", "epm-eb-formplugin"),
                        dimNameJson);
                String number = shortnumber + "001";
                defaultView.set("name", name);
                defaultView.set("number", number);
                defaultView.set("model", tarModelId);

                DynamicObject dim = BusinessDataServiceHelper.newDynamicObject(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber());
                dim.set("id", dimid);
                defaultView.set("dimension", dim);
                // The base view is a top-level leaf with level 1, dseq 1, parent 0 and long number
                // "!" plus its number, for example "!CC001".
                defaultView.set("level", 1);
                defaultView.set("dseq", 1);
                defaultView.set("longnumber", "!" + number);
                defaultView.set("isleaf", Boolean.TRUE);
                defaultView.set("source", "1");
                defaultView.set("parent", 0L);
                defaultView.set("usage", "0");
                defaultView.set("baseview", 0L );
                defaultView.set("creater", UserUtils.getUserId());
                defaultView.set("createdate", TimeServiceHelper.now());
                defaultView.set("description", "");
                context.getNewDynamicObjects().computeIfAbsent(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(), k -> new HashMap<>(16)).put(newid, defaultView);
                // The description column gets two spaces and fdseq gets 1, matching the values set
                // on the dynamic object.
                insertViewPojo.getParamArrayList().add(new Object[]{
                        newid,
                        number,
                        defaultView.getString("name"),
                        tarModelId,
                        "  ",
                        UserUtils.getUserId(),
                        UserUtils.getUserId(),
                        TimeServiceHelper.now(),
                        TimeServiceHelper.now(),
                        dimid,
                        1,
                        group.getLong("id")
                });
                // Locales with no name get a single space in the language row, and the description
                // column is always a single space.
                for (String locale : getLocales(name)) {
                    insertViewLangPojo.getParamArrayList().add(new Object[]{
                            generateStringId(context),
                            newid,
                            locale,
                            name.get(locale) == null ? " " : name.get(locale),
                            " "
                    });
                }
            }
        }

    }


    /**
     * Collects the numbers of every dataset catalog in the target model, which buildNumber uses
     * when new catalogs need unique numbers.
     */
    private Set<String> queryExistsDataSetTypes(Long tarModelId) {
        Set<String> existsDataSetTypeNumbers =  new HashSet<>(16);
        try (
                DataSet ds = QueryServiceHelper.queryDataSet("queryexistsdatasettype", BizEntityLoadProperty.EB_DATASET_CATEGORY
                                .getEntityNumber(), "id,number", new QFBuilder("model", "=", tarModelId).toArray(),
                        null);
        )
        {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                existsDataSetTypeNumbers.add(row.getString("number"));
            }
        }
        return existsDataSetTypeNumbers;
    }

    /**
     * Reads one row per dataset dimension entry of every dataset in the model. Numbers are
     * collected for all datasets, but the dimension sets and highest entry sequences are kept only
     * for datasets of the given business model.
     */
    public static void queryExistsDataSets(Long tarModelId, Long tarBizModelId, Map<Long, Set<Long>> datasetDimMap,
                                           Map<Long, Integer> datasetMaxSeqMap, Set<String> existsDatasetNumbers) {
        QFBuilder builder = new QFBuilder("model", "=", tarModelId);
        try (
                DataSet ds = QueryServiceHelper.queryDataSet("querydatasetdim", BizEntityLoadProperty.EB_DATASET
                                .getEntityNumber(), "id,number,businessmodel.id,entryentity.datasetdim.id, entryentity.seq",
                        builder.toArray(), null);
        )
        {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                existsDatasetNumbers.add(row.getString("number"));
                // Datasets of other business models still reserve their numbers but are skipped
                // for the dimension and sequence maps.
                if (!IDUtils.equals(tarBizModelId, IDUtils.toLong(row.get("businessmodel.id")))) continue;
                Long datasetId = row.getLong("id");
                Long dimId = row.getLong("entryentity.datasetdim.id");
                datasetDimMap.computeIfAbsent(datasetId, k -> new HashSet<>(16)).add(dimId);
                // Keeps the highest entry seq per dataset; for example, entries with seq 1 and 2
                // store 2, so the next linked dimension gets 3.
                datasetMaxSeqMap.put(datasetId,
                        Math.max(datasetMaxSeqMap.getOrDefault(datasetId, 0), row.getInteger("entryentity.seq")));
            }
        }
    }


    /**
     * Reads the business model's view entries with plain SQL against the epm route. Each dimension
     * id maps to its view group id, and if a dimension has several entries, the last one read
     * wins.
     */
    public static int queryBizModelViewGroups(Long tarBizModelId, Map<Long, Long> bizModelViewGroups) {
        int maxBizModeSeq =  0;
        SqlBuilder sqlBuilder =  new SqlBuilder();
        sqlBuilder.append("select fdimensionid,fviewgroupid,fseq from t_eb_viewentry ");
        sqlBuilder.append("where fid = ?",tarBizModelId);
        try (
                DataSet ds = DB.queryDataSet("queryBizModelViewGroup", BgBaseConstant.epm, sqlBuilder);
        )
        {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                maxBizModeSeq =  Math.max(maxBizModeSeq,row.getInteger("fseq"));
                bizModelViewGroups.put(row.getLong("fdimensionid"), row.getLong("fviewgroupid"));
            }
        }
        return maxBizModeSeq;
    }

    /**
     * Fills three shared maps from the model's views: view numbers per view group, the highest
     * view dseq per view group, and view id to view number in the same reverse map used for
     * dimensions and groups.
     */
    @NotNull
    public static void queryExistsViewNumbers(Long tarModelId, Map<Long, Set<String>> existsGroupNumbers
            , Map<Long, Integer> maxViewDseqs, Map<Long, String> exists_id_numbers) {
        try (
                DataSet ds = QueryServiceHelper.queryDataSet("queryExistsViewNumber",BizEntityLoadProperty.EB_DIMENSION_VIEW
                                .getEntityNumber(), "id,viewgroup.id,number,dseq",
                        new QFilter("model", "=", tarModelId).toArray(), null);
        )
        {
            while (ds != null && ds.hasNext()) {
                Row row =  ds.next();
                Long groupId = row.getLong("viewgroup.id");
                existsGroupNumbers.computeIfAbsent(groupId, f -> new HashSet<>(16)).add(row.getString("number"));
                // A group's highest dseq starts at 0, so a group with views at dseq 2 and 5 stores
                // 5.
                maxViewDseqs.put(groupId, Math.max(maxViewDseqs.getOrDefault(groupId, 0), row.getInteger("dseq")));
                exists_id_numbers.put(row.getLong("id"), row.getString("number"));
            }
        }
    }

    /**
     * Returns, per dimension id, the numbers of its view groups in the model. It also adds every
     * group's id and number to the shared reverse map and keeps each group row by id.
     */
    @NotNull
    private static Map<Long, Set<String>> queryExistsGroupNumbers(Long tarModelId,
                                                                       Map<Long, String> exists_id_numbers,
                                                                       Map<Long, DynamicObject> oldGroups) {
        Map<Long, Set<String>> existsGroupNumbers =  new HashMap<>(16);
        DynamicObjectCollection collection = QueryServiceHelper.query("queryExistsViewGroupNumber",
                BizEntityLoadProperty.EB_VIEWGROUP.getEntityNumber(), "id,dimension.id,number,type,parent.id"
                ,new QFilter("model","=",tarModelId).toArray(),null);
        // An empty model returns an empty map and leaves the two passed-in maps untouched.
        if (collection == null || collection.size() == 0) return existsGroupNumbers;
        for (DynamicObject row : collection) {
            existsGroupNumbers.computeIfAbsent(row.getLong("dimension.id"), f -> new HashSet<>(16)).add(row.getString("number"));
            exists_id_numbers.put(row.getLong("id"), row.getString("number"));
            oldGroups.put(row.getLong("id"), row);
        }
        return existsGroupNumbers;
    }


    /**
     * Returns dimension number to id for the model and fills shortNumbers with id to short number.
     * If two rows shared a number, the later row would replace the earlier one.
     */
    public static Map<String, Long> queryExistsDimNumbers(Long tarModelId, Map<Long, String> shortNumbers) {
        Map<String, Long> existsDimNumbers =  new HashMap<>(16);
        QFBuilder builder = new QFBuilder("model", "=", tarModelId);
        try (
                DataSet ds = QueryServiceHelper.queryDataSet("queryExistDimNumber", BizEntityLoadProperty.EB_DIMENSION
                        .getEntityNumber(), "id,number,shortnumber", builder.toArray(), null);
        )
        {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                existsDimNumbers.put(row.getString("number"), row.getLong("id"));
                shortNumbers.put(row.getLong("id"), row.getString("shortnumber"));
            }
        }
        return existsDimNumbers;
    }

    /**
     * Creates or updates one dataset per JSON entry in the Account snapshot, rebuilds its language
     * rows, and links the received dimensions that the target dataset does not already have.
     * Datasets created here belong to the target business model.
     */
    private void receiveDataSet(ReceiveSchemeContext context, Long tarModelId, Long tarBizModelId,
                                DbBatchCorePojo insertDataSetPojo, DbBatchCorePojo updateDataSetPojo,
                                DbBatchCorePojo deleteDataSetLangPojo, DbBatchCorePojo insertDataSetLangPojo,
                                DbBatchCorePojo insertDataSetDimPojo, Long currUserId, Date now,
                                DimensionSnapshotDto accountDto, Map<Long, Set<Long>> datasetDimMap,
                                Map<Long, Integer> datasetMaxSeqMap, List<ErpMappingRelationInsertPojo> datasetRelations, Set<String> existsDataSetNumbers) {
        // Holds the dataset ids generated in this call; an entry whose resolved id is already in
        // it takes the insert branch.
        Set<Long> newDataSetIds =  new HashSet<>(1);
        for (String dataset : accountDto.getDatasets()) {
            Map<String, Object> datasetJson = (Map<String, Object>) JSONUtils.parse(dataset, HashMap.class);
            Map<String, String> nameJson = (Map<String, String>) datasetJson.get("name");
            Map<String, String> descJson = (Map<String, String>) datasetJson.get("description");
            String originnumber = (String) datasetJson.get("number");
            String targetnumber = null;
            Long oldId = IDUtils.toLong(datasetJson.get("id"));
            // The current mapping is tried first and the mapping from earlier receives second; a
            // null from both means the dataset is new.
            Long newId = getMapping(context, BizEntityLoadProperty.EB_DATASET.getEntityNumber(), oldId, false);
            if (IDUtils.isNull(newId)) newId = context.getOldMapping(BizEntityLoadProperty.EB_DATASET.getEntityNumber(), oldId);
            if (IDUtils.isNull(newId) || newDataSetIds.contains(newId)) {
                if (IDUtils.isNull(newId)) {
                    newId = generateId(context);
                    context.addMapping(BizEntityLoadProperty.EB_DATASET.getEntityNumber(), oldId, newId);
                    newDataSetIds.add(newId);
                }
                // The catalog id is resolved through the catalog mapping recorded by
                // receiveDataSetCatalog, which must run before this method.
                Long catalogid = IDUtils.toLong(ErpCommonHelper.getObject(datasetJson, "catalog.id"));
                // New datasets take a number unique among all datasets in the model, with 30 as
                // the length argument.
                targetnumber = ErpCommonHelper.buildNumber(originnumber, existsDataSetNumbers, 30);
                Long newCatalogId = getMapping(context, BizEntityLoadProperty.EB_DATASET_CATEGORY.getEntityNumber(),
                        catalogid, false);

                insertDataSetPojo.getParamArrayList().add(new Object[]{
                        newId,
                        targetnumber,
                        getLocaleString(nameJson.get("GLang")),
                        getLocaleString(descJson.get("GLang")),
                        newCatalogId,
                        tarModelId,
                        currUserId,
                        now,
                        currUserId,
                        now,
                        tarBizModelId
                });
            } else {
                // An existing dataset gets its name, description and modifier refreshed, and its
                // language rows are queued for deletion before the new ones are inserted.
                updateDataSetPojo.getParamArrayList().add(new Object[]{
                        getLocaleString(nameJson.get("GLang")),
                        getLocaleString(descJson.get("GLang")),
                        currUserId,
                        now,
                        newId
                });
                deleteDataSetLangPojo.getParamArrayList().add(new Object[]{newId});
                targetnumber = context.getOldNumberMapping(BizEntityLoadProperty.EB_DATASET_CATEGORY.getEntityNumber(),
                        null, originnumber, true);
            }
            // The mapping is recorded for both branches, so later lookups for this source dataset
            // return the same target id.
            context.addMapping(BizEntityLoadProperty.EB_DATASET.getEntityNumber(), oldId, newId);

            for (String lang : getLocales(nameJson,descJson)) {
                insertDataSetLangPojo.getParamArrayList().add(new Object[]{
                        generateStringId(context),
                        newId, lang,
                        getLocaleString(nameJson.get(lang)),
                        getLocaleString(descJson.get(lang))
                });
            }
            datasetRelations.add(new ErpMappingRelationInsertPojo(oldId,originnumber,newId,targetnumber));
            // Entries are sorted by their seq so linked dimensions are appended in the source
            // dataset's order.
            List<Map<String, Object>> entryentity = (List<Map<String, Object>>) datasetJson.get("entryentity");
            entryentity.sort(( o1,  o2) -> {
                return IDUtils.toLong(ErpCommonHelper.getObject(o1,"seq"))
                        .compareTo(IDUtils.toLong(ErpCommonHelper.getObject(o2,"seq")));

            });
            for (Map<String,Object> entry : entryentity) {
                Long oldDimId = IDUtils.toLong(ErpCommonHelper.getObject(entry,"datasetdim.id"));
                // Each entry's source dimension is translated through the dimension mappings
                // recorded in saveReceiveData.
                Long newDimId = getMapping(context, BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), oldDimId, false);
                // Dimensions the target dataset already links are skipped; the set only holds
                // links read from the database before this call.
                if (datasetDimMap.get(newId) != null && datasetDimMap.get(newId).contains(newDimId))  continue;
                // New links continue after the stored maximum; for example, max 4 gives 5, then 6
                // for the next link.
                int seq = datasetMaxSeqMap.getOrDefault(newId, 0) + 1;
                datasetMaxSeqMap.put(newId, seq);
                insertDataSetDimPojo.getParamArrayList().add(new Object[]{
                        newId,
                        generateId(context),
                        seq,
                        newDimId
                });
            }
        }
    }


    /**
     * Receives the dataset catalogs from a snapshot. The source root catalog is first mapped onto
     * the root already in the target model, and every other catalog is then inserted or updated
     * with its language rows and number mapping.
     */
    public void receiveDataSetCatalog(ReceiveSchemeContext context, Long tarModelId,
                                      DbBatchCorePojo insertDataSetTypePojo, DbBatchCorePojo updateDataSetTypePojo,
                                      DbBatchCorePojo deleteDataSetTypeLangPojo, DbBatchCorePojo insertDataSetTypeLangPojo,
                                      Long currUserId, Date now, DimensionSnapshotDto dto, List<ErpMappingRelationInsertPojo> datasettypeRelations, Set<String> existsDataSetTypeNumbers) {
        Set<Long> newDataSetTypeIds =  new HashSet<>(1);
        // The iterator is used so the matched root entry can be removed from the snapshot's own
        // list, which keeps the second loop from inserting or updating it.
        Iterator<String> it = dto.getDatasettypes().iterator();
        while (it.hasNext()) {
            String datasettype = it.next();
            Map<String, Object> datasettypeJson = (Map<String, Object>) JSONUtils.parse(datasettype, HashMap.class);
            String number= (String) datasettypeJson.get("number");
            // Only the entry numbered "datasetroot" is considered in this first pass.
            if (!"datasetroot".equals(number))  continue;
            QFBuilder builder = new QFBuilder("model", "=", tarModelId);
            builder.and("number", "=", "datasetroot");
            List<Object> rootIds = QueryServiceHelper.queryPrimaryKeys("queryDataSetRoot",
                    BizEntityLoadProperty.EB_DATASET_CATEGORY.getEntityNumber(), builder.toArray(),
                    null, 1);
            // If the target model has no root catalog, the source root stays in the list and is
            // treated like any other catalog below.
            if (rootIds.size() <= 0) continue;
            Long oldRootId = IDUtils.toLong(datasettypeJson.get("id"));
            Long rootId = IDUtils.toLong(rootIds.get(0));
            context.addMapping(BizEntityLoadProperty.EB_DATASET_CATEGORY.getEntityNumber(), oldRootId, rootId);
            it.remove();
            // At most one root entry is mapped and removed.
            break;
        }
        for (String datasettype : dto.getDatasettypes()) {
            Map<String, Object> datasettypeJson = (Map<String, Object>) JSONUtils.parse(datasettype, HashMap.class);
            Map<String, String> nameJson = (Map<String, String>) datasettypeJson.get("name");
            Map<String, String> descJson = (Map<String, String>) datasettypeJson.get("description");
            String originalNumber = datasettypeJson.get("number").toString();
            String targetNumber = null;
            Long oldId = IDUtils.toLong(datasettypeJson.get("id"));
            // Unlike receiveDataSet, the mapping from earlier receives is checked before the
            // current one.
            Long newId = context.getOldMapping(BizEntityLoadProperty.EB_DATASET_CATEGORY.getEntityNumber(), oldId);
            if (IDUtils.isNull(newId))
                newId = context.getMapping(BizEntityLoadProperty.EB_DATASET_CATEGORY.getEntityNumber(), oldId);
            // newDataSetTypeIds is filled only by getParentId. For example, if a child whose
            // parent 900 is unmapped comes first, the parent gets a generated id X; when entry 900
            // arrives, its id X is in the set, so it is inserted rather than updated.
            if (IDUtils.isNull(newId) || newDataSetTypeIds.contains(newId)) {
                if (IDUtils.isNull(newId)) {
                    newId = generateId(context);
                    context.addMapping(BizEntityLoadProperty.EB_DATASET_CATEGORY.getEntityNumber(), oldId, newId);
                }
                // The parent id is 0 for catalogs without a parent.
                Long oldParentId = IDUtils.toLong(ErpCommonHelper.getObject(datasettypeJson,"parent.id"));
                Long parentId = getParentId(context, BizEntityLoadProperty.EB_DATASET_CATEGORY, newDataSetTypeIds, oldParentId);
                targetNumber = ErpCommonHelper.buildNumber(originalNumber, existsDataSetTypeNumbers, 30);
                insertDataSetTypePojo.getParamArrayList().add(new Object[]{
                        newId,
                        targetNumber,
                        getLocaleString(nameJson.get("GLang")),
                        getLocaleString(descJson.get("GLang")),
                        tarModelId,
                        currUserId,
                        now,
                        currUserId,
                        now,
                        parentId
                });
            } else {
                updateDataSetTypePojo.getParamArrayList().add(new Object[]{
                        getLocaleString(nameJson.get("GLang")),
                        getLocaleString(descJson.get("GLang")),
                        currUserId,
                        now,
                        newId
                });
                deleteDataSetTypeLangPojo.getParamArrayList().add(new Object[]{newId});
                // An existing catalog keeps the number recorded by an earlier receive, read
                // through the old number mapping.
                targetNumber = context.getOldNumberMapping(BizEntityLoadProperty.EB_DATASET_CATEGORY.getEntityNumber(),
                        null, originalNumber, true);
            }
            context.addMapping(BizEntityLoadProperty.EB_DATASET_CATEGORY.getEntityNumber(), oldId, newId);
            // A number mapping is recorded only when the target number differs from the source
            // number.
            if (!StringUtils.equals(originalNumber, targetNumber)) {
                context.addNumberMapping(BizEntityLoadProperty.EB_DATASET_CATEGORY.getEntityNumber(), null,
                        originalNumber, targetNumber);
            }
            datasettypeRelations.add(new ErpMappingRelationInsertPojo(oldId,originalNumber,newId, targetNumber));
            for (String lang : getLocales(nameJson,descJson)) {
                insertDataSetTypeLangPojo.getParamArrayList().add(new Object[]{
                        generateStringId(context),
                        newId,
                        lang,
                        getLocaleString(nameJson.get(lang)),
                        getLocaleString(descJson.get(lang))
                });
            }
        }
    }

    /**
     * Maps a source parent id to a target id, returning 0 when there is no parent. An unmapped
     * parent gets a generated id, which is recorded and added to the set so that the parent's own
     * entry is later inserted under that id.
     */
    private Long getParentId(ReceiveSchemeContext context, BizEntityLoadProperty loadProperty,
                             Set<Long> newDataSetTypeIds, Long oldParentId) {
        Long parentId = 0L;
        if (IDUtils.isNotNull(oldParentId)) {
            parentId = getMapping(context, loadProperty.getEntityNumber(), oldParentId, false);
            if (IDUtils.isNull(parentId)) {
                parentId = generateId(context);
                context.addMapping(loadProperty.getEntityNumber(), oldParentId, parentId);
                newDataSetTypeIds.add(parentId);
            }
        }
        return parentId;
    }

    /**
     * Receives the views of one dimension. Each view is either inserted into its mapped group with
     * a unique number and the next dseq, or updated in place. The method also records view and
     * member-root number mappings, extends the dimension's presets and rebuilds language rows.
     */
    public void receiveViews(ReceiveSchemeContext context, Long tarModelId, DbBatchCorePojo insertViewPojo,
                             DbBatchCorePojo updateViewPojo, DbBatchCorePojo deleteViewLangPojo, DbBatchCorePojo insertViewLangPojo, Map<Long, Integer> maxViewDseqs, Map<Long, Set<String>> existsViewNumbers, Long currUserId, Date now, DimensionSnapshotDto dto,
                             Long dimid, List<ErpMappingRelationInsertPojo> viewRelations
    , Map<Long, String> exists_id_numbers, Map<Long, DynamicObject> oldGroups) {
        // A snapshot with no view list is given an empty list, so the loop simply does nothing.
        if (dto.getViews() == null) dto.setViews(new ArrayList<>(16));
        List<Map<String, Object>> viewJsons = new ArrayList<>(dto.getViews().size());
        dto.getViews().forEach(f -> viewJsons.add(JSONUtils.parse(f, HashMap.class)));
        // Views are handled in ascending source dseq, so new views take target dseqs in the same
        // order; source dseq 3, 1, 2 becomes 1, 2, 3.
        viewJsons.sort((v1, v2) -> IDUtils.toLong(v1.get("dseq")).compareTo(IDUtils.toLong(v2.get("dseq"))));
        // A localized name format from ResManager; each received view name is substituted for its
        // %1.
        LocaleString disFormat = ResManager.getLocaleString("%1_集团下发",
                "ErpDimensionReceiveServerImpl_1", "epm-eb-business");
        Map<String, Object> dimJson = (Map<String, Object>) JSONUtils.parse(dto.getDimension(), HashMap.class);
        String orginDimNumber = (String) dimJson.get("number");
        // The target dimension number comes from the number mapping recorded in saveReceiveData;
        // no mapping means the number was kept.
        String targetDimNumber = context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(),
                orginDimNumber);
        if (targetDimNumber == null) targetDimNumber = orginDimNumber;
        // Member number mappings go to the user-defined member entity, or to the member tree model
        // of the system dimension whose number matches the source number.
        String entityNumber = BizEntityLoadProperty.MEMBER_USERDEFINED.getEntityNumber();
        SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumber(orginDimNumber);
        if (dimensionEnum != null) entityNumber = dimensionEnum.getMemberTreemodel();
        for (Map<String, Object> viewJson : viewJsons) {
            viewJson.put("source", '0');
            Map<String, String> viewNameJson = (Map<String, String>) viewJson.get("name");
            // Iterates a copy of the locale keys while the name values are replaced with the
            // formatted ones.
            for (String lacale : new HashSet<>(viewNameJson.keySet())) {
                if (disFormat.get(lacale) != null) {
                    // The name is inserted literally, so characters such as "$" or "\" are kept
                    // as they are.
                    viewNameJson.put(lacale, disFormat.get(lacale).replace("%1", viewNameJson.get(lacale)));
                } else if ("GLang".equals(lacale) && Lang.defaultLang() != null
                && disFormat.get(Lang.defaultLang().toString()) != null ) {
                    viewNameJson.put(lacale, disFormat.get(Lang.defaultLang().toString()).replace("%1", viewNameJson.get(lacale)));
                }
            }
            Map<String, String> viewDescJson = (Map<String, String>) viewJson.get("description");
            String orginnumber = (String)viewJson.get("number");
            // A view numbered short number plus "001" is the preset view; for example, short
            // number "CC" marks "CC001".
            boolean isPreset = orginnumber.equals(dimJson.get("shortnumber") + "001");
            String targetnumber = null;
            // A missing description becomes an empty map, so the lookups below return null instead
            // of failing.
            if (viewDescJson == null) viewDescJson =  new HashMap<>(1);
            Long oldViewId = IDUtils.toLong(viewJson.get("id"));
            Long oldGroupId = IDUtils.toLong(ErpCommonHelper.getObject(viewJson, "viewgroup.id"));
            // Only the mapping from earlier receives decides whether the view already exists in
            // the target model.
            Long viewId = context.getOldMappings().getOrDefault(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(),  new HashMap<>(1))
                    .get(oldViewId);
            if (IDUtils.isNull(viewId)) {
                if (IDUtils.isNull(viewId)) {
                    viewId = getMapping(context, BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(), oldViewId,
                            true);
                }
                // The target group comes from the mapping that receiveViewGroups recorded for this
                // view's source group.
                Long groupId = getMapping(context, BizEntityLoadProperty.EB_VIEWGROUP.getEntityNumber(), oldGroupId,
                        false);
                // The number is made unique among the numbers already taken in the target group,
                // with 50 as the length argument.
                targetnumber = ErpCommonHelper.buildNumber(orginnumber,
                        existsViewNumbers.computeIfAbsent(groupId, f -> new HashSet<>(1)), 50);
                // The new view takes the group's highest dseq plus one; a group whose max is 4
                // gives 5, and the map is updated so the next view gets 6.
                int dseq = IDUtils.toLong(maxViewDseqs.get(groupId)).intValue() + 1;
                maxViewDseqs.put(groupId, dseq);
                DynamicObject newView = BusinessDataServiceHelper.newDynamicObject(BizEntityLoadProperty
                        .EB_DIMENSION_VIEW.getEntityNumber());
                newView.set("id",viewId);
                newView.set("number",targetnumber);
                newView.set("name", LocaleString.fromMap(viewNameJson));
                // The group object is taken from the groups read at the start, or else from the
                // groups created during this receive.
                DynamicObject group = oldGroups.get(groupId);
                if (group == null)
                    group = context.getNewDynamicObjects().getOrDefault(BizEntityLoadProperty
                            .EB_VIEWGROUP.getEntityNumber(), new HashMap<>(1)).get(groupId);
                newView.set("viewgroup", group);
                DynamicObject dim = BusinessDataServiceHelper.newDynamicObject(BizEntityLoadProperty.EB_DIMENSION
                        .getEntityNumber());
                dim.set("id", dimid);
                newView.set("dimension", dim);
                // New views are registered in the context, where addBaseDimView looks for source
                // "1" views in each group.
                context.getNewDynamicObjects().computeIfAbsent(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(),
                        f -> new HashMap<>(1)).put(viewId, newView);
                insertViewPojo.getParamArrayList().add(new Object[]{
                        viewId,
                        targetnumber,
                        getLocaleString(viewNameJson.get("GLang")),
                        tarModelId,
                        getLocaleString(viewDescJson.get("GLang")),
                        currUserId,
                        currUserId,
                        now,
                        now,
                        dimid,
                        dseq,
                        groupId
                });
            } else {
                // An existing view keeps its number, read from the shared reverse map, and only
                // its name, description and modifier fields are refreshed.
                updateViewPojo.getParamArrayList().add(new Object[]{
                        getLocaleString(viewNameJson.get("GLang")),
                        getLocaleString(viewDescJson.get("GLang")),
                        currUserId,
                        now,
                        viewId
                });
                deleteViewLangPojo.getParamArrayList().add(new Object[]{viewId});
                context.addMapping(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(), oldViewId, viewId);
                targetnumber = exists_id_numbers.get(viewId);
            }
            if (!StringUtils.equals(orginnumber, targetnumber)) {
                context.addNumberMapping(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(),
                        orginnumber, targetnumber);
            }
            // Member roots are the dimension number for the preset view and dimension_view
            // otherwise; for example, dimension "CC" to "CC1" with view "V1" gives "CC_V1" to
            // "CC1_V1".
            String originRoot = isPreset ? orginDimNumber : orginDimNumber + "_" + orginnumber;
            String targetRoot = isPreset ? targetDimNumber : targetDimNumber + "_" + targetnumber;

            if (!StringUtils.equals(originRoot, targetRoot))
                context.addNumberMapping(entityNumber, orginDimNumber,originRoot, targetRoot);

            // The preset stored for the source root is copied under the target root, and the
            // source key stays in the map.
            Map<String,Long> presetMap = context.getDisPresets().get(dimid);
            if (presetMap != null)
                presetMap.put(targetRoot, presetMap.get(originRoot));
            viewRelations.add(new ErpMappingRelationInsertPojo(oldViewId,orginnumber,viewId,targetnumber));
            // The language rows of every view id handled here are queued for deletion before the
            // rows built below are inserted.
            deleteViewLangPojo.getParamArrayList().add(new Object[]{viewId});

            for (String lang : getLocales(viewNameJson,viewDescJson)) {
                insertViewLangPojo.getParamArrayList().add(new Object[]{
                        generateStringId(context),
                        viewId,
                        lang,
                        getLocaleString(viewNameJson.get(lang)),
                        getLocaleString(viewDescJson.get(lang))
                });
            }
        }
    }

    /**
     * Receives the view groups of one dimension. Each group is created, updated, or mapped onto an
     * existing group, depending on the tips value and on what the target model and business model
     * already hold. Language rows are rebuilt for every resolved id. The return value is the
     * dimension's default group: the root group created here, or the preset group found by query,
     * or else the value passed in.
     */
    public Long receiveViewGroups(ReceiveSchemeContext context, Long tarModelId, DbBatchCorePojo
            insertViewGroupPojo, DbBatchCorePojo updateViewGroupPojo, DbBatchCorePojo insertViewGroupLangPojo,
                             DbBatchCorePojo deleteViewGroupLangPojo, Map<Long, Set<String>> existsGroupNumbers,
                                  Map<Long, Long> bizModelViewGroups, Long currUserId, Date now, String tips, DimensionSnapshotDto dto,
                             Long dimid, Long defaultGroupId, List<ErpMappingRelationInsertPojo> viewGroupRelations, Map<Long, String> exists_id_numbers) {
        // Filled by getParentId with parent ids generated in this call, so that a parent's own
        // entry is inserted under that id.
        Set<Long> newGroupIds =  new HashSet<>(1);
        for (String json : dto.getViewGroups()) {
            Map<String, Object> viewGroupJson = (Map<String, Object>) JSONUtils.parse(json, HashMap.class);
            Map<String, String> viewGroupNameJson = (Map<String, String>) viewGroupJson.get("name");
            IDUtils.toLong(ErpCommonHelper.getObject(viewGroupJson, "parent.id"));
            Long oldViewGroupId = IDUtils.toLong(viewGroupJson.get("id"));
            Long viewGroupId = null;
            // Groups are always created when the staged row is marked new.
            boolean isNeedNew = ReceiveTypeEnum.MARKEDNEW.getValue().equals(tips);
            String source = (String) viewGroupJson.get("source");
            // For a preset group (source "1") of a dimension that already existed, the target's
            // preset group is reused: first the business model's entry, then a query by model,
            // dimension and source.
            if ("1".equals(source) && !context.getNewDynamicObjects().getOrDefault(BizEntityLoadProperty.EB_DIMENSION
                    .getEntityNumber(), new HashMap<>(1)).containsKey(dimid)) {
                if (bizModelViewGroups.get(dimid) != null) {
                    viewGroupId = bizModelViewGroups.get(dimid);
                    context.addMapping(BizEntityLoadProperty.EB_VIEWGROUP.getEntityNumber(), oldViewGroupId, viewGroupId);
                    // tips is reassigned here, and the new value stays in effect for the rest of
                    // this dimension's groups.
                    tips = ReceiveTypeEnum.RECEIVED.getValue();
                } else {
                    QFBuilder builder = new QFBuilder("model", "=", tarModelId);
                    builder.and("dimension.id", "=",dimid);
                    builder.and("source", "=", "1");
                    List<Object> ids = QueryServiceHelper.queryPrimaryKeys(BizEntityLoadProperty.EB_VIEWGROUP.getEntityNumber()
                            , builder.toArray(), null, 1);
                    if (ids != null && !ids.isEmpty()) {
                        viewGroupId = IDUtils.toLong(ids.get(0));
                        defaultGroupId = viewGroupId;
                        context.addMapping(BizEntityLoadProperty.EB_VIEWGROUP.getEntityNumber(), oldViewGroupId, viewGroupId);
                        tips = ReceiveTypeEnum.RECEIVED.getValue();
                    }
                }
            }
            // Otherwise a group is created when its mapped id was generated as a parent in this
            // call, or when it has no mapping and the business model has no group for the
            // dimension.
            if (!isNeedNew && !ReceiveTypeEnum.RECEIVED.getValue().equals(tips)) {
                viewGroupId = getMapping(context, BizEntityLoadProperty.EB_VIEWGROUP.getEntityNumber(), oldViewGroupId,
                        false);
                if (newGroupIds.contains(viewGroupId)) isNeedNew = true;
                else if (IDUtils.isNull(viewGroupId) && IDUtils.isNull(bizModelViewGroups.get(dimid))) isNeedNew = true;
            }
            String originnumber = (String) viewGroupJson.get("number");
            String targetnumber = null;
            if (isNeedNew) {
                // With a mapping already set, the number is made unique within the dimension's
                // group numbers (30 as the length argument) and written back into the JSON, so the
                // insert row uses it.
                if (ReceiveTypeEnum.SETEDMAPPING.getValue().equals(tips)) {
                    String viewGroupNumber = viewGroupJson.get("number").toString();
                    viewGroupNumber = ErpCommonHelper.buildNumber(viewGroupNumber, existsGroupNumbers.computeIfAbsent(dimid, k -> new HashSet<>(16)), 30);
                    viewGroupJson.put("number", viewGroupNumber);
                    targetnumber = viewGroupNumber;
                } else {
                    targetnumber = originnumber;
                }
                viewGroupId = getMapping(context, BizEntityLoadProperty.EB_VIEWGROUP.getEntityNumber(), oldViewGroupId,
                        true);
                Long oldParentId = IDUtils.toLong(ErpCommonHelper.getObject(viewGroupJson, "parent.id"));
                Long parentId = 0L;
                // A group with no parent becomes the dimension's default group.
                if (IDUtils.isNotNull(oldParentId)) {
                    parentId = getParentId(context, BizEntityLoadProperty.EB_VIEWGROUP, newGroupIds, oldParentId);
                } else {
                    defaultGroupId = viewGroupId;
                }
                Long oldDefalutViewId = IDUtils.toLong(ErpCommonHelper.getObject(viewGroupJson,"defaultview.id"));
                Long defaultViewId = 0L;
                // The default view id is resolved through the view mapping, the same call
                // receiveViews makes for each view id, so both name the same target view.
                if (IDUtils.isNotNull(oldDefalutViewId)) {
                    defaultViewId = getMapping(context,  BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(),
                            oldDefalutViewId, true);
                }
                DynamicObject newGroup = BusinessDataServiceHelper.newDynamicObject(BizEntityLoadProperty
                        .EB_VIEWGROUP.getEntityNumber());
                newGroup.set("id",viewGroupId);
                newGroup.set("source",viewGroupJson.get("source"));
                newGroup.set("number",targetnumber);
                newGroup.set("defaultview", defaultViewId);
                DynamicObject dimObj = BusinessDataServiceHelper.newDynamicObject(BizEntityLoadProperty.EB_DIMENSION
                        .getEntityNumber());
                dimObj.set("id",dimid);
                newGroup.set("dimension", dimObj);
                // New groups are registered in the context, where receiveViews and addBaseDimView
                // look them up.
                context.getNewDynamicObjects().computeIfAbsent(BizEntityLoadProperty.EB_VIEWGROUP.getEntityNumber(),
                        k -> new HashMap<>(1)).put(viewGroupId,newGroup);
                // The number column takes the JSON number, which the branch above may have
                // rewritten.
                insertViewGroupPojo.getParamArrayList().add(new Object[]{
                        viewGroupId,
                        getLocaleString(viewGroupNameJson.get("GLang")),
                        tarModelId,
                        currUserId,
                        now,
                        currUserId,
                        now,
                        parentId,
                        dimid,
                        viewGroupJson.get("type"),
                        viewGroupJson.get("source"),
                        defaultViewId,
                        viewGroupJson.get("number")
                });
            }
            else if (ReceiveTypeEnum.RECEIVED.getValue().equals(tips)) {
                // A group that was already received is updated through its mapping and keeps the
                // number recorded by the earlier receive.
                viewGroupId = getMapping(context, BizEntityLoadProperty.EB_VIEWGROUP.getEntityNumber(), oldViewGroupId,
                        false);
                updateViewGroupPojo.getParamArrayList().add(new Object[]{
                        getLocaleString(viewGroupNameJson.get("GLang")),
                        currUserId,
                        now,
                        viewGroupId
                });
                targetnumber = context.getOldNumberMapping(BizEntityLoadProperty.EB_VIEWGROUP.getEntityNumber(), null,
                        originnumber, true);
            } else if (bizModelViewGroups.containsKey(dimid)) {
                viewGroupId = bizModelViewGroups.get(dimid);
                context.addMapping(BizEntityLoadProperty.EB_VIEWGROUP.getEntityNumber(), oldViewGroupId, viewGroupId);
                updateViewGroupPojo.getParamArrayList().add(new Object[]{
                        getLocaleString(viewGroupNameJson.get("GLang")),
                        currUserId,
                        now,
                        viewGroupId
                });
            }
            // Language rows are rebuilt only when a target id was resolved; a group with no id
            // queues no language rows.
            if (IDUtils.isNotNull(viewGroupId)) {
                deleteViewGroupLangPojo.getParamArrayList().add(new Object[]{viewGroupId});
                for (String lang : getLocales(viewGroupNameJson)) {
                    insertViewGroupLangPojo.getParamArrayList().add(new Object[]{
                            generateStringId(context),
                            viewGroupId,
                            lang,
                            getLocaleString(viewGroupNameJson.get(lang))
                    });
                }
            }
            // A relation is added for every source group, even one whose target id stayed null.
            viewGroupRelations.add(new ErpMappingRelationInsertPojo(oldViewGroupId,originnumber,viewGroupId,targetnumber));
        }
        return defaultGroupId;
    }

}
