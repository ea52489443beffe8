/*
 * Records and looks up links between records received from an ERP system (origin id and number)
 * and the records they became in this system (target id and number), stored in
 * t_eb_erp_mappingrelation and queried as the entity eb_erp_mappingrelation, scoped by model,
 * business model and entity number. Writes are batch inserts whose parameter arrays follow the
 * twelve-column order fixed in the static block. Reads are existence checks and set queries that
 * tell callers whether a member, id or number is ERP-controlled. Members of a view are keyed by
 * the view-member entity number plus "_" and the view id, both when collected in
 * getMemberControlDto and when checked in checkSingleErpControl. Callers share one instance
 * through getInstance.
 */
package kd.epm.eb.business.erp.receive;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.erp.dto.MemberControlDto;
import kd.epm.eb.business.erp.dto.receive.ErpMappingRelationInsertPojo;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.orm.erp.EbErpMappingrelation;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.base.DbUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 映射关系接口
 */
public class ErpMappingRelationService {

    /**
     * Eagerly created single instance; the class keeps no per-call state, so every caller shares
     * it.
     */
    private static final ErpMappingRelationService mappingRelationService = new ErpMappingRelationService();

    public static ErpMappingRelationService getInstance() {
        return mappingRelationService;
    }

    private ErpMappingRelationService() {
    }

    /**
     * Inserts prebuilt mapping objects as they are, ids and audit fields included, so callers must
     * fill the id and timestamps themselves.
     */
    public void saveEbErpMappingrelation(List<EbErpMappingrelation> ebErpMappingrelationList) {
        if (CollectionUtils.isEmpty(ebErpMappingrelationList)) {
            return;
        }
        List<Object[]> sqlParamObjectArrayList = new ArrayList<>(ebErpMappingrelationList.size());
        for (EbErpMappingrelation ebErpMappingrelation : ebErpMappingrelationList) {
            // Each slot index must match the position of its column in the field list used to
            // build INSERT_SQL_STRING (0 is fid, 11 is fmodifytime); reordering either side would
            // write values into the wrong columns.
            Object[] sqlParamObjectArray = new Object[12];
            sqlParamObjectArrayList.add(sqlParamObjectArray);
            sqlParamObjectArray[0] = ebErpMappingrelation.getIdLong();
            sqlParamObjectArray[1] = ebErpMappingrelation.getModelLong();
            sqlParamObjectArray[2] = ebErpMappingrelation.getBizmodelLong();
            sqlParamObjectArray[3] = ebErpMappingrelation.getEntitynumberString();
            sqlParamObjectArray[4] = ebErpMappingrelation.getTargetbizidLong();
            sqlParamObjectArray[5] = ebErpMappingrelation.getTargetbiznumberString();
            sqlParamObjectArray[6] = ebErpMappingrelation.getOriginbizidLong();
            sqlParamObjectArray[7] = ebErpMappingrelation.getOriginbiznumberString();
            sqlParamObjectArray[8] = ebErpMappingrelation.getCreaterLong();
            sqlParamObjectArray[9] = ebErpMappingrelation.getCreatetimeDate();
            sqlParamObjectArray[10] = ebErpMappingrelation.getModifierLong();
            sqlParamObjectArray[11] = ebErpMappingrelation.getModifytimeDate();
        }
        if (!sqlParamObjectArrayList.isEmpty()) {
            DB.executeBatch(BgBaseConstant.epm, INSERT_SQL_STRING, sqlParamObjectArrayList);
        }
    }

    /**
     * Inserts new mappings for one model and business model, generating ids and stamping the
     * current user and the given date as both creator and modifier; historyControlledIds must be
     * non-null, and any pojo whose target id is already in it is skipped, so a rerun does not
     * insert a second row for the same target.
     */
    public void saveErpMappingRelationInsertPojo(Long modelIdLong, Long bizModelIdLong,
                                                 Map<BizEntityLoadProperty, List<ErpMappingRelationInsertPojo>> erpMappingRelationInsertPojoListMap,
                                                 Date date, Set<Long> historyControlledIds) {
        if (MapUtils.isEmpty(erpMappingRelationInsertPojoListMap)) {
            return;
        }
        long currUserIdLong = RequestContext.get().getCurrUserId();
        List<Object[]> sqlParamObjectArrayList = new LinkedList<>();
        for (Map.Entry<BizEntityLoadProperty, List<ErpMappingRelationInsertPojo>> entry : erpMappingRelationInsertPojoListMap.entrySet()) {
            List<ErpMappingRelationInsertPojo> erpMappingRelationInsertPojoList = entry.getValue();
            // One id is generated per pojo in the group, including pojos later skipped, so the
            // loop bound equals the list size and ids stay aligned with list positions.
            long[] idLongArray = GlobalIdUtil.genGlobalLongIds(erpMappingRelationInsertPojoList.size());
            for (int i = 0; i < idLongArray.length; i++) {
                ErpMappingRelationInsertPojo erpMappingRelationInsertPojo = erpMappingRelationInsertPojoList.get(i);
                if (!historyControlledIds.contains(erpMappingRelationInsertPojo.getTargetbizidLong())) {
                    // A pojo's own entity number wins; only when it is null does the group's key
                    // supply it, so one group can hold rows for several entities.
                    String entityNumberString = (erpMappingRelationInsertPojo.getEntityNumber() != null ?
                            erpMappingRelationInsertPojo.getEntityNumber() : entry.getKey().getEntityNumber());
                    Object[] sqlParamObjectArray = new Object[12];
                    sqlParamObjectArrayList.add(sqlParamObjectArray);
                    sqlParamObjectArray[0] = idLongArray[i];
                    sqlParamObjectArray[1] = modelIdLong;
                    sqlParamObjectArray[2] = bizModelIdLong;
                    sqlParamObjectArray[3] = entityNumberString;
                    sqlParamObjectArray[4] = erpMappingRelationInsertPojo.getTargetbizidLong();
                    sqlParamObjectArray[5] = erpMappingRelationInsertPojo.getTargetbiznumberString();
                    sqlParamObjectArray[6] = erpMappingRelationInsertPojo.getOriginbizidLong();
                    sqlParamObjectArray[7] = erpMappingRelationInsertPojo.getOriginbiznumberString();
                    sqlParamObjectArray[8] = currUserIdLong;
                    sqlParamObjectArray[9] = date;
                    sqlParamObjectArray[10] = currUserIdLong;
                    sqlParamObjectArray[11] = date;
                }
            }
        }
        if (!sqlParamObjectArrayList.isEmpty()) {
            DB.executeBatch(BgBaseConstant.epm, INSERT_SQL_STRING, sqlParamObjectArrayList);
        }
    }

    //单据映射表插入Sql语句
    public static final String INSERT_SQL_STRING;

    static {
        // The order of this list fixes the column order of the insert statement, which both save
        // methods rely on when filling their twelve-slot arrays.
        List<String> fieldStringList = Lists.newArrayList("fid", "fmodel", "fbizmodel", "fentitynumber", "ftargetbizid", "ftargetbiznumber", "foriginbizid", "foriginbiznumber", "fcreater", "fcreatetime", "fmodifier", "fmodifytime");
        INSERT_SQL_STRING = DbUtils.getInsertSqlString("t_eb_erp_mappingrelation", fieldStringList);
    }

    /**
     * 获取已存在映射关系的系统内部编码
     */
    public Set<Long> getControlledIds(Long modelId, String entityNumber, Set<Long> targetBizIds) {
        // The model condition is added only when modelId is set; without it, matches from every
        // model are returned. The result holds only the target ids from targetBizIds that already
        // have a mapping row.
        QFilter qFilter = new QFilter("entitynumber", "=", entityNumber);
        qFilter.and("targetbizid", "in", targetBizIds);
        if (IDUtils.isNotNull(modelId)) {
            qFilter.and("model", "in", modelId);
        }
        DynamicObjectCollection mappingRelations = QueryServiceHelper.query("eb_erp_mappingrelation", "targetbizid", qFilter.toArray());
        return mappingRelations.stream().map(mappingRelation -> mappingRelation.getLong("targetbizid")).collect(Collectors.toSet());
    }

    /**
     * 判断指定id是否受Erp管控
     */
    public boolean isErpControlId(Long modelId, String entityNumber, Long tarId) {
        // True when at least one mapping row has exactly this model, entity number and target id.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("entitynumber", "=", entityNumber);
        qFilter.and("targetbizid", "=", tarId);
        return QueryServiceHelper.exists("eb_erp_mappingrelation", qFilter.toArray());
    }

    /**
     * 判断指定编码是否受Erp管控
     */
    public boolean isErpControlNum(Long modelId, String entityNumber, String tarNum) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("entitynumber", "=", entityNumber);
        qFilter.and("targetbiznumber", "=", tarNum);
        return QueryServiceHelper.exists("eb_erp_mappingrelation", qFilter.toArray());
    }

    /**
     * Erp 辅助控制是否存在系统管控
     */
    public boolean isExistErpControl(Long modelId) {
        // Checks the model alone, ignoring business model and entity, so any mapping in the model
        // makes this true.
        return QueryServiceHelper.exists("eb_erp_mappingrelation", new QFilter("model", "=", modelId).toArray());
    }

    /**
     * 获取已存在同步数据接口的外部编码
     */
    public Set<String> getControlledNumbers(String entityNumber, Long modelId, Collection<String> targetBizNumbers) {
        // When targetBizNumbers is null or empty the number condition is dropped and all
        // controlled target numbers of the entity in the model are returned, not an empty set.
        QFilter qFilter = new QFilter("entitynumber", "=", entityNumber);
        qFilter.and("model", "=", modelId);
        if (CollectionUtils.isNotEmpty(targetBizNumbers)) {
            qFilter.and("targetbiznumber", "in", targetBizNumbers);
        }
        DynamicObjectCollection mappingRelations = QueryServiceHelper.query("eb_erp_mappingrelation", "targetbiznumber", qFilter.toArray());
        return mappingRelations.stream().map(mappingRelation -> mappingRelation.getString("targetbiznumber")).collect(Collectors.toSet());
    }

    /**
     * 获取已接收过的来源编码
     */
    public Set<String> getReceivedNumbers(String entityNumber, Long modelId, Set<String> originBizNumbers) {
        // Matches on the origin side, so the result is the subset of originBizNumbers already
        // received for this entity and model, which callers can use to spot repeat sends.
        QFilter qFilter = new QFilter("entitynumber", "=", entityNumber);
        qFilter.and("model", "=", modelId);
        qFilter.and("originbiznumber", "in", originBizNumbers);
        DynamicObjectCollection mappingRelations = QueryServiceHelper.query("eb_erp_mappingrelation", "originbiznumber", qFilter.toArray());
        return mappingRelations.stream().map(mappingRelation -> mappingRelation.getString("originbiznumber")).collect(Collectors.toSet());
    }

    /**
     * 删除编码映射表
     */
    public void deleteEbErpMappingrelation(Long modelIdLong, Long bizModelIdLong, QFilter extFilter) {
        // Deletion is always limited to one model and business model; extFilter can only narrow it
        // further. The entity cache is cleared only after the delete returns, so a failing delete
        // leaves the cache as it was.
        QFilter qFilter = new QFilter("model", "=", modelIdLong);
        qFilter.and("bizmodel", "=", bizModelIdLong);
        if (extFilter != null) {
            qFilter.and(extFilter);
        }
        DeleteServiceHelper.delete("eb_erp_mappingrelation", qFilter.toArray());
        CacheServiceHelper.clearEntityCache("eb_erp_mappingrelation");
    }

    /**
     * 获取业务模型下的映射数据
     */
    public List<Map<String, Object>> queryInitMappings(Long modelId, Long bizModelId) {
        // Each returned map carries the five selected fields of one mapping row; the DataSet is
        // closed by the try block once it has been converted.
        QFBuilder builder = new QFBuilder("model", "=", modelId);
        builder.and("bizmodel", "=", bizModelId);
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryInitMappings",
                "eb_erp_mappingrelation", "entitynumber,originbizid,originbiznumber,targetbizid,targetbiznumber",
                builder.toArray(), null)) {
            return CommonServiceHelper.transDataSet(ds);
        }
    }

    /**
     * 判断列表是否需要批量反控
     */
    public boolean checkBatchErpControl(BillList billList) {
        // An empty or absent selection returns false without a query. The check has no model or
        // entity condition, so a selected id mapped in any model counts.
        Object[] pkIds = billList.getSelectedRows().getPrimaryKeyValues();
        if (pkIds != null && pkIds.length > 0) {
            // Primary keys are converted to Long and collected in a set so duplicate selections
            // give a single filter value.
            Set<Long> selectIds = new HashSet<>(pkIds.length);
            for (Object id : pkIds) {
                selectIds.add(IDUtils.toLong(id));
            }
            QFilter qFilter = new QFilter("targetbizid", "in", selectIds.toArray());
            return QueryServiceHelper.exists("eb_erp_mappingrelation", qFilter.toArray());
        }
        return false;
    }

    /**
     * Matches the target id alone, across all models and entities; childErpControlled and the
     * fallback in checkSingleErpControlByMember rely on this broad match.
     */
    public boolean checkSingleErpControl(Long selectId) {
        QFilter qFilter = new QFilter("targetbizid", "=", selectId);
        return QueryServiceHelper.exists("eb_erp_mappingrelation", qFilter.toArray());
    }

    /**
     * Without entityNumberString all entities of the model are loaded; only the fields named in
     * selectFieldString are read before each row is turned into a mapping object.
     */
    public List<EbErpMappingrelation> getEbErpMappingrelationList(Long modelIdLong, String entityNumberString,
                                                                  String selectFieldString, QFilter extFilter) {
        QFilter qFilter = new QFilter("model", "=", modelIdLong);
        if (entityNumberString != null) {
            qFilter.and("entitynumber", "=", entityNumberString);
        }
        if (extFilter != null) {
            qFilter.and(extFilter);
        }
        return QueryServiceHelper.query("eb_erp_mappingrelation", selectFieldString, qFilter.toArray())
                .stream().map(item -> EbErpMappingrelation.load(item))
                .collect(Collectors.toList());
    }

    /**
     * 获取所有映射的模型ID
     */
    public List<Long> getControlModelIds() {
        // Lists each model that has at least one mapping row, once, in whatever order the database
        // returns.
        SqlBuilder sql = new SqlBuilder();
        sql.append("select distinct fmodel from t_eb_erp_mappingrelation");
        try (DataSet ds = DB.queryDataSet("getControlModelIds", BgBaseConstant.epm, sql)) {
            List<Object> objs = CommonServiceHelper.transDataSetByField(ds, "fmodel");
            return IDUtils.toLongs(objs);
        }
    }

    /**
     * Collects the numbers of controlled members of one dimension; with a view id the lookup
     * switches to view members, matching their fmemberid against mapping rows stored under the
     * view-specific entity number.
     */
    public MemberControlDto getMemberControlDto(Long modelId, Long dimensionId, String entityNumber, String memberTable, Long viewId) {
        MemberControlDto dto = new MemberControlDto(dimensionId, viewId);
        String mappingentitynumber = entityNumber;
        String idfield = "fid";
        if (IDUtils.isNotNull(viewId)) {
            // For example, view id 100 gives the view-member entity number followed by "_100", the
            // same key checkSingleErpControl builds, so both see the same mapping rows.
            mappingentitynumber = BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber() + "_" + viewId;
            memberTable = "t_eb_viewmember";
            idfield = "fmemberid";
        }

        dto.setAddSub(ErpCommonHelper.isAddSub(modelId));
        SqlBuilder sql = new SqlBuilder();
        if (dto.isAddSub()) {
            // When adding children is allowed, a self-join also fetches each member's parent
            // number so members that are parents of other controlled members can be found below.
            sql.append("select t0.fnumber mynumber, t1.fnumber parentnumber from " + memberTable + " t0 left join "
                    + memberTable + " t1 on t0.fparentid = t1.fid ");
        } else {
            sql.append("select t0.fnumber mynumber from " + memberTable + " t0 ");
        }
        sql.append(" where t0.fmodelid = ?", modelId);
        // Members are narrowed to one dimension only for views and for user-defined members; other
        // member tables are filtered by model alone.
        if (IDUtils.isNotNull(viewId)) {
            sql.append(" and t0.fdimensionid = ? and t0.fviewid = ?", dimensionId, viewId);
        } else if (BizEntityLoadProperty.MEMBER_USERDEFINED.getEntityNumber().equals(entityNumber)) {
            sql.append(" and t0.fdimensionid = ?", dimensionId);
        }
        // Only members whose id appears as a target id in a mapping row of this model and entity
        // number are returned, so uncontrolled members never reach the DTO.
        sql.append(" and t0." + idfield + " in(select ftargetbizid from t_eb_erp_mappingrelation where fmodel =? " +
                "and fentitynumber = ?)", modelId, mappingentitynumber);

        Set<String> hasChilds = new HashSet<>(16);
        try (DataSet ds = DB.queryDataSet("getControlNumbers", BgBaseConstant.epm, sql)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                dto.getControlNumbers().add(row.getString("mynumber"));
                if (dto.isAddSub()) {
                    hasChilds.add(row.getString("parentnumber"));
                }
            }
        }
        // Leaf controlled members are the controlled numbers minus every number that is a parent
        // of another controlled member; for controlled A and B where B's parent is A, hasChilds is
        // {A} and the result is {B}.
        if (dto.isAddSub()) {
            dto.getNoChildControlNumbers().addAll(dto.getControlNumbers());
            dto.getNoChildControlNumbers().removeAll(hasChilds);
        }
        return dto;
    }

    /**
     * 是否允许拖入
     *
     * @param modelId     模型Id
     * @param destId      拖拽到某节点id
     * @param memberId    拖拽的成员id
     * @param entitynumber 成员实体
     * @param viewId      视图id
     * @return true允许拖入，false不允许拖入
     */
    public boolean isAllowAddSub(Long modelId, Long destId, Long memberId, String entitynumber, Long viewId) {
        // The drag is allowed unless the moved member is controlled; then it is allowed only when
        // the model permits adding children and the target node's first found child is not
        // controlled.
        boolean isErpControl = getInstance().checkSingleErpControl(modelId, entitynumber, viewId, memberId);
        boolean isAllow = true;
        // 受管控时默认不允许拖入
        if (isErpControl) {
            isAllow = false;
            // 允许添加子节点时继续判断
            boolean isAllowAddSub = ErpCommonHelper.isAddSub(modelId);
            if (isAllowAddSub) {
                isAllow = true;
                // 是否添加过子节点
                List<Object> childIds = QueryServiceHelper.queryPrimaryKeys("queryOneChild", entitynumber,
                        new QFilter("parent.id", "=", destId).toArray(), null, 1);
                // 已有子节点且该子节点受管控，不允许拖入
                if (childErpControlled(childIds)) {
                    isAllow = false;
                }
            }
        }
        return isAllow;
    }


    private boolean childErpControlled(List<Object> childIds) {
        // An empty or null list means the target node has no child, which never blocks the drag;
        // otherwise the child id is matched across all models and entities.
        return childIds != null && !childIds.isEmpty() && getInstance().checkSingleErpControl(IDUtils.toLong(childIds.get(0)));
    }

    /**
     * When the id belongs to a view-member row, the check uses that row's model, view and member
     * id; an id with no such row falls back to the plain target-id check.
     */
    public boolean checkSingleErpControlByMember(Long id) {
        try (DataSet ds = QueryServiceHelper.queryDataSet("checkSingleErpControlByMember",
                BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber(), "memberid,model.id,view.id",
                new QFilter("id", "=", id).toArray(), null)) {
            if (ds != null && ds.hasNext()) {
                Row row = ds.next();
                return checkSingleErpControl(row.getLong("model.id"), BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber(),
                        row.getLong("view.id"), row.getLong("memberid"));
            }
        }
        return checkSingleErpControl(id);
    }

    public boolean checkSingleErpControl(Long modelId, String entityNumber, Long viewId, Long memberId) {
        QFilter qFilter = new QFilter("targetbizid", "=", memberId);
        qFilter.and("model", "=", modelId);
        // View members are stored under a per-view entity number, so the plain view-member entity
        // number is replaced by the number plus "_" and the view id before matching; other entity
        // numbers are used as given.
        if (BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber().equals(entityNumber)) {
            entityNumber = BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber() + "_" + viewId;
        }
        qFilter.and("entitynumber", "=", entityNumber);
        return QueryServiceHelper.exists("eb_erp_mappingrelation", qFilter.toArray());
    }

    /**
     * 设置erp系统管控标识是否可见
     */
    public void  setErpControlColumnVisible(Long modelId, BeforeCreateListColumnsArgs columnsArgs) {
        // Adds the control-flag column only when the model has any mapping and the column is
        // absent, and removes it when the model has no mappings, so repeated calls neither add
        // duplicates nor leave a stale column.
        boolean exist =
                columnsArgs.getListColumns().stream().anyMatch(listColumn -> "iserpcontrol".equals(listColumn.getFieldName()));
        boolean existErpControl = getInstance().isExistErpControl(modelId);
        if (existErpControl) {
            if (exist) {
                return;
            }
            ListColumn column = new ListColumn();
            column.setKey("iserpcontrol");
            column.setFieldName("iserpcontrol");
            column.setListFieldKey("iserpcontrol");
            column.setCaption(new LocaleString(ResManager.loadKDString("管控标识", "ErpMappingRelationService_1", "epm-eb-business", new Object[0])));
            column.setTextAlign("center");
            column.setVisible(11);
            columnsArgs.addListColumn(column);
        } else {
            if (exist) {
                columnsArgs.getListColumns().removeIf(listColumn -> "iserpcontrol".equals(listColumn.getFieldName()));
            }
        }
    }

    /**
     * 查询历史所有的 映射关系
     *
     * @return Set<Long> controlledIds
     */
    public Set<Long> getHistoryControlledIds(Long modelId,Long bizModelId){
        // Gathers the target ids of every mapping in the model and business model, which is the
        // kind of set saveErpMappingRelationInsertPojo expects in historyControlledIds; an empty
        // table gives an empty set, never null.
        Set<Long> controlledIds = new HashSet<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select ftargetbizid from t_eb_erp_mappingrelation where ");
        sqlBuilder.append(" fmodel = ?",modelId);
        sqlBuilder.append(" and fbizmodel = ?",bizModelId);
        try (final DataSet dataSet = DB.queryDataSet("queryErpMappingRelation", DBRoute.of("epm"), sqlBuilder)) {
            for (Row row : dataSet) {
                Long targetBizId = row.getLong("ftargetbizid");
                controlledIds.add(targetBizId);
            }
            return controlledIds;
        }
    }

}
