/*
 * Turns the examine-category and examine snapshots carried by a receive scheme into parameterised
 * delete and insert batches for the target model, returning them together with the ERP
 * source-to-target mapping relations. saveReceiveData builds the mapping relations first and
 * passes each list to saveMappingToContext; the two batch builders then read their
 * source-to-target id maps back from context.getMappings() and use context.getNumberMapping for
 * codes. Categories are built before examines because each examine row resolves its group and
 * shared categories through the category id map. Every batch lists its delete statements ahead of
 * its insert statements, both keyed by the same new ids.
 */
package kd.epm.eb.business.erp.receive.end;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.erp.dto.ExamineCategoryDimDto;
import kd.epm.eb.business.erp.dto.ExamineCategorySnapshotDto;
import kd.epm.eb.business.erp.dto.ExamineSnapshotDto;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.dto.receive.ErpMappingRelationInsertPojo;
import kd.epm.eb.business.erp.dto.receive.ErpReceiveInsertPojo;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.EbStrategyEnum;
import kd.epm.eb.business.erp.helper.ErpExamineHelper;
import kd.epm.eb.business.erp.helper.ErpToDoListHelper;
import kd.epm.eb.common.pojo.DbBatchCorePojo;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * description: 考核保存服务接口
 */
public class ErpExamineReceiveServiceImpl extends AbstractErpReceiveService {


    /**
     * Category code that gets special handling: a snapshot with this number keeps its own id as
     * the new id and its own parent id, instead of using the id mapping.
     */
    private static final String SYS_GROUP = "SYS_group";

    /**
     * Each delete statement here takes one parameter, the new target fid, so one shared
     * one-element parameter list can drive every delete for an entity.
     */
    private static final String DELETE_EXAMINE_CATALOG_SQL = "delete from t_eb_examinecategory where fid=?";

    private static final String DELETE_EXAMINE_CATALOG_LANG_SQL = "delete from t_eb_examinecategory_l where fid=?";

    private static final String DELETE_EXAMINE_CATALOG_MEMBER_SQL = "delete from t_eb_examine_memberscope where fid=?";

    private static final String DELETE_EXAMINE_SQL = "delete from t_eb_examine where fid=?";

    private static final String DELETE_EXAMINE_TEMP_SQL = "delete from t_eb_examine_temp where fid=?";

    private static final String DELETE_EXAMINE_RELATION_SQL = "delete from t_eb_examine_relation where fid=?";

    private static final String DELETE_EXAMINE_DIMSET_SQL = "delete from t_eb_examine_dimset where fid=?";

    private static final String DELETE_EXAMINE_DIMGROP_SQL = "delete from t_eb_examine_dimgrop where fid=?";

    /**
     * Sixteen placeholders, matching the sixteen-element param array filled per category in
     * getExamineCatalogBatchDataList.
     */
    private static final String INSERT_EXAMINE_CATALOG_SQL = "insert into t_eb_examinecategory" +
            "(fid,fcode,fname,fmodelid,fbusinessmodel,fparentid,fseq,flevel,fisleaf,fsyncstatus,fsyncdate,frangediminfo,fcreatorid,fcreatetime,fmodifierid,fmodifytime)" +
            " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Four placeholders: generated row key, owning category id, locale and localized name.
     */
    private static final String INSERT_EXAMINE_CATALOG_LANG_SQL = "insert into t_eb_examinecategory_l" +
            "(fpkid,fid,flocaleid,fname) values(?,?,?,?)";

    /**
     * Eight placeholders, filled once per dimension entry of a category.
     */
    private static final String INSERT_EXAMINE_CATALOG_MEMBER_SQL = "insert into t_eb_examine_memberscope" +
            "(fid,fentryid,fseq,fdimnumber,fdimname,fmemberscope,fscopemodifier,fscopemodifytime)" +
            " values (?,?,?,?,?,?,?,?)";

    /**
     * Twenty-six placeholders, matching the twenty-six-element param array built per examine in
     * getExamineBatchDataList.
     */
    private static final String INSERT_EXAMINE_SQL = "insert into t_eb_examine"+
            "(fid,fnumber,fname,fgroup,fisconntemp,fcreater,fcreatedate,fmodifier,fmodifydate,fcreateorg,fstatus,ffailoverway,fcheckinfluence,ffailoverval,"+
            "frangediminfo,fformula,fmodelid,fdimsetinfo,fsyncstatus,fsyncdate,fsyncmainnumber,fmaindimension,fremarkcolor,fexplain,ftempletetype,fformulaextend) values "+
            "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * The four link-table inserts all take owning examine id, a generated row key and the linked
     * target id.
     */
    private static final String INSERT_EXAMINE_TEMP_SQL = "insert into t_eb_examine_temp(fid,fpkid,fbasedataid) values (?,?,?)";

    private static final String INSERT_EXAMINE_RELATION_SQL = "insert into t_eb_examine_relation(fid,fpkid,fbasedataid) values (?,?,?)";

    private static final String INSERT_EXAMINE_DIMSET_SQL = "insert into t_eb_examine_dimset(fid,fpkid,fbasedataid) values (?,?,?)";

    private static final String INSERT_EXAMINE_DIMGROP_SQL = "insert into t_eb_examine_dimgrop(fid,fpkid,fbasedataid) values (?,?,?)";

    /**
     * Performs no checks and returns null for every context.
     */
    @Override
    public String validateData(ReceiveSchemeContext context) {

        return null;
    }

    /**
     * Combines the mapping relations and the category and examine batches into one result, with
     * category statements placed before examine statements in the list.
     */
    @Override
    public ErpReceiveInsertPojo saveReceiveData(ReceiveSchemeContext context) {

        ErpReceiveInsertPojo erpReceiveInsertPojo = new ErpReceiveInsertPojo();

        // Must run before the batch builders, since those builders read the id maps from
        // context.getMappings() and this step is where saveMappingToContext receives each mapping
        // list.
        Map<BizEntityLoadProperty, List<ErpMappingRelationInsertPojo>> erpMappingRelationMap = getErpMappingRelationMap(context);

        erpReceiveInsertPojo.setErpMappingRelationInsertPojoListMap(erpMappingRelationMap);

        List<DbBatchCorePojo>dbBatchDataList = new ArrayList<>(16);

        // Returns null when the scheme carries no category snapshots; the guard then leaves the
        // combined list without category statements.
        List<DbBatchCorePojo> examineCatalogBatchDataList = getExamineCatalogBatchDataList(context);

        if (CollectionUtils.isNotEmpty(examineCatalogBatchDataList)) {
            dbBatchDataList.addAll(examineCatalogBatchDataList);
        }

        // Also returns null when there are no examine snapshots, in which case only category
        // statements (or none) are passed on.
        List<DbBatchCorePojo> examineBatchDataList = getExamineBatchDataList(context);

        if (CollectionUtils.isNotEmpty(examineBatchDataList)) {
            dbBatchDataList.addAll(examineBatchDataList);
        }


        // The list may be empty when neither snapshot kind is present; it is still set, never left
        // null.
        erpReceiveInsertPojo.setDbBatchCorePojoList(dbBatchDataList);

        return erpReceiveInsertPojo;
    }

    /**
     * erp映射关系map
     * @param context 场景上下文
     * @return key：实体，value：映射关系列表
     */
    private Map<BizEntityLoadProperty, List<ErpMappingRelationInsertPojo>> getErpMappingRelationMap(ReceiveSchemeContext context) {

        // Holds an entry only for entity types whose relation list is non-empty, so callers must
        // not expect both keys.
        Map<BizEntityLoadProperty, List<ErpMappingRelationInsertPojo>> erpMappingRelationInsertPojoListMap = new HashMap<>(16);

        //考核分类
        Set<String> catalogNumbers = ErpExamineHelper.getLocalExamineCatalogs(context.getMcSchemeNoticeBean().getTarModelId(), context.getMcSchemeNoticeBean().getTarBizModelId());

        // The local category codes for the target model and business model are passed in,
        // presumably so the relation builder can take existing local codes into account when
        // assigning target codes.
        List<ErpMappingRelationInsertPojo> examineCatalogMappingRelationList = getBizEntityMappingRelationList(context, BizEntityLoadProperty.EB_EXAMINE_CATALOG.getEntityNumber(),catalogNumbers,50);

        if (CollectionUtils.isNotEmpty(examineCatalogMappingRelationList)) {
            erpMappingRelationInsertPojoListMap.put(BizEntityLoadProperty.EB_EXAMINE_CATALOG, examineCatalogMappingRelationList);
            saveMappingToContext(context,BizEntityLoadProperty.EB_EXAMINE_CATALOG.getEntityNumber(), examineCatalogMappingRelationList);
        }

        //考核
        Set<String> examineNumbers = ErpExamineHelper.getLocalExamineNumbers(context.getMcSchemeNoticeBean().getTarModelId());

        // Examine codes are looked up by target model only, unlike categories which also use the
        // business model id.
        List<ErpMappingRelationInsertPojo> examineMappingRelationList = getBizEntityMappingRelationList(context, BizEntityLoadProperty.EB_EXAMINE.getEntityNumber(),examineNumbers,50);

        if (CollectionUtils.isNotEmpty(examineMappingRelationList)) {
            erpMappingRelationInsertPojoListMap.put(BizEntityLoadProperty.EB_EXAMINE, examineMappingRelationList);
            saveMappingToContext(context,BizEntityLoadProperty.EB_EXAMINE.getEntityNumber(), examineMappingRelationList);
        }


        return erpMappingRelationInsertPojoListMap;

    }



    /**
     * 考核分类
     * @param context 场景信息
     * @return 考核分类
     */
    private List<DbBatchCorePojo> getExamineCatalogBatchDataList(ReceiveSchemeContext context) {

        // Reads the category snapshots of the EXAMINE strategy from the scheme notice; the
        // returned list is later modified in place by inserting the fixed category at its head.
        List<ExamineCategorySnapshotDto> examineCatalogSnapshotList = ErpToDoListHelper.getMcToDoListBeanDto(context.getMcSchemeNoticeBean(),
                EbStrategyEnum.EXAMINE, BizEntityLoadProperty.EB_EXAMINE_CATALOG);

        // No category snapshots means no statements at all, including no fixed category row.
        if (CollectionUtils.isEmpty(examineCatalogSnapshotList)) {
            return null;
        }

        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();

        List<String> locales = getLocales();
        Long tarModelId = context.getMcSchemeNoticeBean().getTarModelId();
        Long tarBizModelId = context.getMcSchemeNoticeBean().getTarBizModelId();
        //考核分类id映射关系
        Map<Long/*源id*/, Long/*目标id*/> idMapping = context.getMappings().get(BizEntityLoadProperty.EB_EXAMINE_CATALOG.getEntityNumber());
        // One delete parameter row per processed category, reused below for the main, language and
        // member-scope deletes.
        List<Object[]> deleteSqlParamList = new ArrayList<>(16);
        List<Object[]> categorySqlParamList = new ArrayList<>(16);
        List<Object[]> categoryLangParamList = new ArrayList<>(16);
        List<Object[]> categoryMemberParamList = new ArrayList<>(16);
        //生成一个固定的考核分类，用于存放其他考核分类使用
        ExamineCategorySnapshotDto controlCategory = ErpExamineHelper.getControlledCategory(tarModelId, tarBizModelId);
        //固定分类放在最前面，一并写入
        examineCatalogSnapshotList.add(0, controlCategory);

        // The fixed category is at index 0, so its row is the first in every parameter list and
        // its id is available as the parent for top-level categories that follow.
        for (ExamineCategorySnapshotDto snapshotDto : examineCatalogSnapshotList) {
            //新的考核分类id
            Long newId = idMapping.get(snapshotDto.getId());
            String oldNumber = snapshotDto.getNumber();
            // For a SYS_GROUP category the new id is its snapshot id, not a mapped id.
            if (SYS_GROUP.equals(oldNumber)) {
                newId = snapshotDto.getId();
            }
            //考核分类插入
            Object[] param = new Object[16];
            // newId comes from the category id map built in getErpMappingRelationMap; the same
            // value keys the language, member-scope and delete rows below.
            param[0] = newId;
            //根据编码映射获取新的编码
            String newNumber = context.getNumberMapping(BizEntityLoadProperty.EB_EXAMINE_CATALOG.getEntityNumber(), oldNumber);
            param[1] = newNumber;


            param[2] = snapshotDto.getNameString();
            param[3] = tarModelId;
            param[4] = tarBizModelId;
            Long oldBizModelId = snapshotDto.getBizModelId();
            Long oldParentId = snapshotDto.getParentId();
            Long newParentId;
            // Parent resolution: for a non-SYS_GROUP category with parentId 101, the parent
            // becomes idMapping.get(101); if its parentId is null by IDUtils or equals its own
            // business model id (say both 900), it becomes a child of the fixed category instead.
            if (!SYS_GROUP.equals(oldNumber)) {
                newParentId = idMapping.get(oldParentId);
                // Comparing with the snapshot's business model id treats a parent pointing at the
                // model node as top-level, so received roots hang under the fixed category rather
                // than under an unmapped id.
                if (IDUtils.isNull(oldParentId) || oldBizModelId.equals(oldParentId)) {
                    newParentId = controlCategory.getId();
                }
            } else {
                newParentId = oldParentId;
            }
            param[5] = newParentId;
            // Sequence is written as 0 for every received category rather than copied from the
            // snapshot.
            param[6] = 0L;
            param[7] = snapshotDto.getLevel();
            param[8] = snapshotDto.isLeaf() ? 1 : 0;
            // Sync status is written empty and sync date null, so received categories start
            // unsynchronised.
            param[9] = "";
            param[10] = null;
            // The dimension range info is regenerated from the category's dimension list against
            // the context rather than copied as text.
            param[11] = ErpExamineHelper.generateNewDimRangeInfo(context, snapshotDto.getExamineCategoryDimList());
            param[12] = userId;
            param[13] = now;
            param[14] = userId;
            param[15] = now;
            categorySqlParamList.add(param);

            ILocaleString nameLocale = snapshotDto.getName();
            // Writes one language row per locale that has a non-empty name; for locales zh_CN and
            // en_US with only a Chinese name, exactly one row is produced.
            for (String locale : locales) {
                if (StringUtils.isEmpty(nameLocale.get(locale))) {
                    continue;
                }
                Object[] langParam = new Object[4];
                langParam[0] = generateStringId(context);
                langParam[1] = newId;
                langParam[2] = locale;
                langParam[3] = nameLocale.get(locale);
                categoryLangParamList.add(langParam);
            }

            // Categories without dimension entries produce no member-scope rows, while their
            // earlier member-scope rows are still removed by the shared delete.
            if (CollectionUtils.isNotEmpty(snapshotDto.getExamineCategoryDimList())) {
                for (ExamineCategoryDimDto dimDto : snapshotDto.getExamineCategoryDimList()) {
                    String dimNumber = dimDto.getDimNumber();
                    //根据编码映射获取新维度编号
                    String newDimNumber = context.getNumberMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), dimNumber);

                    // The member scope is rewritten using the original dimension number, before
                    // the dimension number itself is translated into the target code.
                    String newMemberScopeStr = ErpExamineHelper.replaceMemberScope(context, dimNumber, dimDto.getMemberScope());

                    Object[] dimParam = new Object[8];
                    dimParam[0] = newId;
                    dimParam[1] = generateId(context);
                    dimParam[2] = dimDto.getSeq();
                    dimParam[3] = newDimNumber;
                    dimParam[4] = dimDto.getDimName();
                    dimParam[5] = newMemberScopeStr;
                    dimParam[6] = userId;
                    dimParam[7] = now;
                    categoryMemberParamList.add(dimParam);

                }
            }

            // Deleting by newId before inserting lets a category received again replace its
            // earlier rows instead of duplicating them.
            Object[] deleteParam = new Object[1];
            deleteParam[0] = newId;
            deleteSqlParamList.add(deleteParam);
        }

        List<DbBatchCorePojo> dbBatchCorePojoList = new ArrayList<>(16);

        // The three deletes share deleteSqlParamList and precede the three inserts, so the main,
        // language and member-scope rows for each new id are cleared before rewriting.
        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.EB_EXAMINE_CATALOG.getEntityNumber(), deleteSqlParamList, DELETE_EXAMINE_CATALOG_SQL));
        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.EB_EXAMINE_CATALOG.getEntityNumber(), deleteSqlParamList, DELETE_EXAMINE_CATALOG_LANG_SQL));
        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.EB_EXAMINE_CATALOG.getEntityNumber(), deleteSqlParamList, DELETE_EXAMINE_CATALOG_MEMBER_SQL));
        // Insert order is main row, then language rows, then member-scope rows, all keyed on the
        // new category id.
        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.EB_EXAMINE_CATALOG.getEntityNumber(), categorySqlParamList, INSERT_EXAMINE_CATALOG_SQL));
        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.EB_EXAMINE_CATALOG.getEntityNumber(), categoryLangParamList, INSERT_EXAMINE_CATALOG_LANG_SQL));
        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.EB_EXAMINE_CATALOG.getEntityNumber(), categoryMemberParamList, INSERT_EXAMINE_CATALOG_MEMBER_SQL));

        return dbBatchCorePojoList;

    }
    /**
     * 考核
     * @param context 接收方案上下文
     * @return dbBatchCorePojoList
     */
    private List<DbBatchCorePojo> getExamineBatchDataList(ReceiveSchemeContext context) {
        // Reads the examine snapshots of the same strategy; an empty result yields null and no
        // examine statements.
        List<ExamineSnapshotDto> examineSnapshotList = ErpToDoListHelper.getMcToDoListBeanDto(context.getMcSchemeNoticeBean(),
                EbStrategyEnum.EXAMINE, BizEntityLoadProperty.EB_EXAMINE);
        if (CollectionUtils.isEmpty(examineSnapshotList)) {
            return null;
        }
        // Four id maps are read from the context: categories, examines, templates and dimensions;
        // all must already be present for the lookups below.
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        Long tarModelId = context.getMcSchemeNoticeBean().getTarModelId();
        //考核分类id映射关系
        Map<Long/*源id*/, Long/*目标id*/> catalogIdMapping = context.getMappings().get(BizEntityLoadProperty.EB_EXAMINE_CATALOG.getEntityNumber());
        //考核id映射关系
        Map<Long/*源id*/, Long/*目标id*/> idMapping = context.getMappings().get(BizEntityLoadProperty.EB_EXAMINE.getEntityNumber());
        //模板id映射关系
        Map<Long/*源id*/, Long/*目标id*/> templateIdMapping = context.getMappings().get(BizEntityLoadProperty.TEMPLATE.getEntityNumber());
        //维度id映射关系
        Map<Long/*源id*/, Long/*目标id*/> dimIdMapping = context.getMappings().get(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber());


        // Like the category builder, one delete row per examine, shared across the five delete
        // statements.
        List<Object[]> deleteSqlParams = new ArrayList<>(16);
        //EXAMINE_SQL
        List<Object[]> examineSqlParams = new ArrayList<>(16);
        //EXAMINE_TEMP_SQL
        List<Object[]> examineTempSqlParams = new ArrayList<>(16);
        //EXAMINE_RELATION_SQL
        List<Object[]> examineRelationSqlParams = new ArrayList<>(16);
        //EXAMINE_DIMSET_SQL
        List<Object[]> examineDimSetSqlParams = new ArrayList<>(16);
        //EXAMINE_DIMGROP_SQL
        List<Object[]> examineDimGropSqlParams = new ArrayList<>(16);


        for (ExamineSnapshotDto snapshotDto : examineSnapshotList) {
            //新的考核id
            Long examineId = idMapping.get(snapshotDto.getId());
            // Array indexes follow the column order of INSERT_EXAMINE_SQL, from fid at index 0 to
            // fformulaextend at index 25.
            Object[] param = new Object[26];
            param[0] = examineId;
            param[1] = context.getNumberMapping(BizEntityLoadProperty.EB_EXAMINE.getEntityNumber(), snapshotDto.getNumber());
            param[2] = snapshotDto.getName();
            // The group is translated through the category id map, so it points at a category
            // written by the category batch of the same receive.
            param[3] = catalogIdMapping.get(snapshotDto.getGroupId());
            // Examine flags are stored as the strings "1" and "0", whereas the category leaf flag
            // is stored as the integer 1 or 0.
            param[4] = snapshotDto.isConnTemp() ? "1" : "0";
            param[5] = userId;
            param[6] = now;
            param[7] = userId;
            param[8] = now;
            param[9] = snapshotDto.getCreateOrg();
            param[10] = snapshotDto.isStatus() ? "1" : "0";
            param[11] = snapshotDto.getFailOverWay();
            param[12] = snapshotDto.getCheckInfluence();
            param[13] = snapshotDto.getFailOverVal();

            // Range dimension info, formula and extended formula are rewritten through the context
            // only when non-empty; empty or null values are written unchanged.
            String rangeDimInfo = snapshotDto.getRangeDimInfo();
            if (StringUtils.isNotEmpty(rangeDimInfo)) {
                rangeDimInfo = ErpExamineHelper.replaceRangeDimInfo(context, rangeDimInfo);
            }
            param[14] = rangeDimInfo;
            String formula = snapshotDto.getFormula();
            if (StringUtils.isNotEmpty(formula)) {
                formula = ErpExamineHelper.replaceExamineFormula(context, formula);
            }

            param[15] = formula;
            param[16] = tarModelId;
            // Dimension set info and the sync status and date are copied from the snapshot without
            // translation.
            param[17] = snapshotDto.getDimSetInfo();
            param[18] = snapshotDto.getSyncStatus();
            param[19] = snapshotDto.getSyncDate();
            // Sync main number is always written as an empty string.
            param[20] = "";
            param[21] = snapshotDto.getMainDimension();
            param[22] = snapshotDto.getRemarkColor();
            param[23] = snapshotDto.getExplain();
            param[24] = snapshotDto.isTemplateType() ? "1" : "0";

            // The extended formula goes through its own rewriting helper, separate from the main
            // formula.
            String formulaExtend = snapshotDto.getFormulaExtend();
            if (StringUtils.isNotEmpty(formulaExtend)) {
                formulaExtend = ErpExamineHelper.replaceFormulaExtend(context, formulaExtend);
            }
            param[25] = formulaExtend;

            examineSqlParams.add(param);

            //考核模板
            List<Long> templateIds = snapshotDto.getTemplateIds();
            // Only templates present in the template id map are linked; e.g. with snapshot
            // templates 11 and 12 and only 11 mapped, one link row is written.
            if (CollectionUtils.isNotEmpty(templateIds)) {
                for (Long templateId : templateIds) {
                    // Checking containsKey before the lookup lets unmapped templates be skipped
                    // rather than stored with no target id.
                    if (!templateIdMapping.containsKey(templateId)) {
                        continue;
                    }
                    Object[] tempParam = new Object[3];
                    // 考核 -- 考核模板
                    tempParam[0] = examineId;
                    tempParam[1] = generateId(context);
                    tempParam[2] = templateIdMapping.get(templateId);
                    examineTempSqlParams.add(tempParam);

                }

            }

            //主维度集
            List<Long> dimSetIds = snapshotDto.getDimSetIds();
            // Main dimension set ids are translated through the dimension id map and written as
            // one link row each.
            if (CollectionUtils.isNotEmpty(dimSetIds)) {
                for (Long dimSetId : dimSetIds) {
                    Object[] dimSetParam = new Object[3];
                    dimSetParam[0] = examineId;
                    dimSetParam[1] = generateId(context);
                    dimSetParam[2] = dimIdMapping.get(dimSetId);

                    examineDimSetSqlParams.add(dimSetParam);

                }

            }

            //辅助维度集
            List<Long> scopeDimIds = snapshotDto.getScopeDimIds();
            // Scope dimension ids go to the separate dimgrop table, also translated through the
            // dimension id map.
            if (CollectionUtils.isNotEmpty(scopeDimIds)) {
                for (Long scopeDimId : scopeDimIds) {
                    Object[] dimParam = new Object[3];
                    dimParam[0] = examineId;
                    dimParam[1] = generateId(context);
                    dimParam[2] = dimIdMapping.get(scopeDimId);

                    examineDimGropSqlParams.add(dimParam);

                }

            }

            //共享分类
            Set<Long> examineCategoryIds = snapshotDto.getExamineCategoryIds();
            // Shared categories are translated through the category id map into relation rows; a
            // Set means each source category yields at most one row per examine.
            if (CollectionUtils.isNotEmpty(examineCategoryIds)) {
                for (Long examineCategoryId : examineCategoryIds) {
                    Object[] tempParam = new Object[3];
                    tempParam[0] = examineId;
                    tempParam[1] = generateId(context);
                    tempParam[2] = catalogIdMapping.get(examineCategoryId);
                    examineRelationSqlParams.add(tempParam);

                }

            }

            // The examine id queued here drives the delete of the main row and of all four link
            // tables.
            Object[] deleteParam = new Object[1];
            deleteParam[0] = examineId;
            deleteSqlParams.add(deleteParam);


        }

        List<DbBatchCorePojo> dbBatchCorePojoList = new ArrayList<>(16);

        // All five deletes, for the main table and the temp, relation, dimset and dimgrop link
        // tables, are listed before any insert and share deleteSqlParams.
        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.EB_EXAMINE.getEntityNumber(), deleteSqlParams, DELETE_EXAMINE_SQL));

        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.EB_EXAMINE.getEntityNumber(), deleteSqlParams, DELETE_EXAMINE_TEMP_SQL));
        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.EB_EXAMINE.getEntityNumber(), deleteSqlParams, DELETE_EXAMINE_RELATION_SQL));
        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.EB_EXAMINE.getEntityNumber(), deleteSqlParams, DELETE_EXAMINE_DIMSET_SQL));
        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.EB_EXAMINE.getEntityNumber(), deleteSqlParams, DELETE_EXAMINE_DIMGROP_SQL));


        // Inserts follow in the order main row, templates, main dimension sets, scope dimension
        // groups and shared-category relations; each parameter list may be empty when no snapshot
        // had that kind of link.
        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.EB_EXAMINE.getEntityNumber(), examineSqlParams, INSERT_EXAMINE_SQL));
        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.EB_EXAMINE.getEntityNumber(), examineTempSqlParams, INSERT_EXAMINE_TEMP_SQL));
        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.EB_EXAMINE.getEntityNumber(), examineDimSetSqlParams, INSERT_EXAMINE_DIMSET_SQL));
        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.EB_EXAMINE.getEntityNumber(), examineDimGropSqlParams, INSERT_EXAMINE_DIMGROP_SQL));
        dbBatchCorePojoList.add(new DbBatchCorePojo(BizEntityLoadProperty.EB_EXAMINE.getEntityNumber(), examineRelationSqlParams, INSERT_EXAMINE_RELATION_SQL));

        return dbBatchCorePojoList;


    }
}
