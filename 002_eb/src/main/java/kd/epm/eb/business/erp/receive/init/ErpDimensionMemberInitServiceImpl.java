/*
 * Fills receive rows for dimension members from snapshot JSON and, after a batch is saved, matches
 * them to existing members of the target model. innerAddProperty copies the member's origin id,
 * number, name, parent, leaf flag, view and dimension onto each row. afterSave groups the batch's
 * rows by origin dimension and view. It loads the target dimension's members once per dimension
 * through queryMemberMap and runs processMapping on each row to build mapping updates. It also
 * resets parents that fall outside the view to 0, clears target parent numbers, and writes the
 * mappings in batches. updateMappingsNoMemberMap covers a dimension with no target members.
 */
package kd.epm.eb.business.erp.receive.init;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.erp.dto.MemberSnapshotDto;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.ReceiveTypeEnum;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.ebcommon.common.Tuple;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.orm.erp.EbErpMappingrelation;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.bean.McToDoListBean;

public class ErpDimensionMemberInitServiceImpl extends ErpJsonInitServiceImpl {

    public ErpDimensionMemberInitServiceImpl() {
        super();
    }

    /**
     * Runs the inherited JSON handling first, then re-parses the same data as a MemberSnapshotDto
     * and overwrites or adds member-specific fields. A null DTO leaves only the inherited values.
     */
    @Override
    protected void innerAddProperty(IModelCacheHelper modelCacheHelper, BizEntityLoadProperty bizEntityLoadProperty, McSchemeNoticeBean mcSchemeNoticeBean, McToDoListBean mcToDoListBean, DynamicObject dynamicObject, Map<String, Object> jsonMap) {
        super.innerAddProperty(modelCacheHelper, bizEntityLoadProperty, mcSchemeNoticeBean, mcToDoListBean, dynamicObject, jsonMap);
        MemberSnapshotDto dto = JSONUtils.parse(mcToDoListBean.getData(), MemberSnapshotDto.class);
        if (dto != null) {
            // A non-null reference view id marks the row REFERENCE, and processMapping later keeps
            // that tip even when a match is found.
            if (IDUtils.isNotNull(dto.getRefViewId())) {
                dynamicObject.set("tips", ReceiveTypeEnum.REFERENCE.getValue());
            }
            // viewId is only a fallback: if the member JSON carries a dataset, its id replaces
            // this value below, and afterSave later uses the stored value as the view key.
            dynamicObject.set("originviewid", dto.getViewId());
            Map memberJsonMap = null;
            // viewMember JSON, when non-empty, wins over the plain member JSON as the source of
            // every member field read below.
            if (StringUtils.isNotEmpty(dto.getViewMember())) {
                memberJsonMap = JSONUtils.parse(dto.getViewMember(), HashMap.class);
            } else {
                memberJsonMap = JSONUtils.parse(dto.getMember(), HashMap.class);
            }
            Map<String, Object> dataset = (Map<String, Object>) getObject(memberJsonMap, "dataset");
            if (dataset != null) {
                dynamicObject.set("originviewid", IDUtils.toLong(dataset.get("id")));
            }

            //parent
            String parentNumber = (String) ErpCommonHelper.getObject(memberJsonMap, "parent.number");
            // targetbiznumber is written only for a non-empty parent number, so rows without a
            // parent keep any value set earlier. processMapping compares this value with the
            // preset parent numbers.
            if (StringUtils.isNotEmpty(parentNumber)) {
                dynamicObject.set("targetbiznumber", parentNumber);
            }

            // originbizid and originparentid drive the parent check in afterSave: a row whose
            // origin parent is not another row's origin id in the same view gets parent 0.
            dynamicObject.set("originbizid", IDUtils.toLong(this.getObject(memberJsonMap, "id")));
            // isleaf falls back to false through the default passed to Convert.toBool.
            dynamicObject.set("originleaf", Convert.toBool(this.getObject(memberJsonMap, "isleaf"), false));
            dynamicObject.set("origindataname", LocaleString.fromMap((Map) this.getObject(memberJsonMap, "name")));
            dynamicObject.set("origindatanumber", this.getObject(memberJsonMap, "number"));
            // parent.id is stored without conversion, unlike the id above.
            dynamicObject.set("originparentid", this.getObject(memberJsonMap, "parent.id"));
            dynamicObject.set("origindimensionnid", dto.getDimensionId());
        }
    }

    /**
     * Hands the inherited name-field hook null; the name is instead written from the member JSON
     * in innerAddProperty.
     */
    @Override
    protected String getNameField() {
        return null;
    }

    /**
     * Runs after the batch rows are saved and reads columns that innerAddProperty filled:
     * dimension, view, origin id, origin parent, number and target parent number.
     */
    @Override
    public void afterSave(ReceiveSchemeContext schemeContext, IModelCacheHelper modelCacheHelper, BizEntityLoadProperty bizEntityLoadProperty, McSchemeNoticeBean mcSchemeNoticeBean) {
        super.afterSave(schemeContext, modelCacheHelper, bizEntityLoadProperty, mcSchemeNoticeBean);

        // Collects each origin dimension id with the distinct view ids used by this batch, tenant
        // and entity. For example, rows (dim 5, view 7) and (dim 5, view 8) give {5: [7, 8]}.
        Map<Long, List<Long>> batchIndexs = new HashMap<>(16);
        SqlBuilder builder = new SqlBuilder();
        builder.append("select distinct forigindimensionnid,foriginviewid from t_eb_receive_data ");
        builder.append(" where fbatchid = ? ", mcSchemeNoticeBean.getBatchId());
        builder.append(" and ftenant = ? ", schemeContext.getTenant());
        builder.append(" and fentitynumber = ?", bizEntityLoadProperty.getEntityNumber());
        try (DataSet ds = DB.queryDataSet("queryDimViewIds", BgBaseConstant.epm, builder)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                batchIndexs.computeIfAbsent(row.getLong("forigindimensionnid"), k -> new ArrayList<>(16))
                        .add(row.getLong("foriginviewid"));
            }
        }

        for (Map.Entry<Long, List<Long>> entry : batchIndexs.entrySet()) {
            //根据维度的mapping实例,构造哈希表
            Long targetdimensionid = schemeContext.getMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), entry.getKey());
            // The origin dimension id is translated to the target model's dimension through the
            // scheme's EB_DIMENSION mapping. The member map is built once here and reused for
            // every view of that dimension.
            Dimension dimension = modelCacheHelper.getDimension(targetdimensionid);
            Map<String, Tuple<Long, String, Long>> memberMap = queryMemberMap(modelCacheHelper, targetdimensionid);
            for (Long viewId : entry.getValue()) {
                //找出表内所有行
                List<Object[]> updateMappings = new ArrayList<>(16);

                // Keyed by origin member id, so a duplicate origin id within one view overwrites
                // the earlier entry.
                Map<Long, Long[]> idMap = new HashMap<>(16);//原始ID为KEY，值为[fid, 父ID]
                builder = new SqlBuilder();
                builder.append("select fid,foriginbizid,foriginparentid,ftips,forigindatanumber,ftargetbiznumber from t_eb_receive_data ");
                builder.append(" where fbatchid = ?", mcSchemeNoticeBean.getBatchId());
                builder.append(" and fentitynumber = ?", bizEntityLoadProperty.getEntityNumber());
                builder.append(" and forigindimensionnid = ?", entry.getKey());
                builder.append(" and foriginviewid = ?", viewId);

                //如果是科目，需要校验科目是否挂接数据集是否和历史保持一致
                Long newdatasetid = 0L;
                // Only for the Account dimension, this looks up the target data set mapped from
                // this view id, which innerAddProperty may have set from the member's dataset id.
                // The first mapping found is used. With no mapping, or for other dimensions,
                // newdatasetid stays 0.
                if (dimension != null && SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                    QFilter filter = new QFilter("originbizid", "=", IDUtils.toLong(viewId));
                    List<EbErpMappingrelation> mappings = ErpMappingRelationService.getInstance()
                            .getEbErpMappingrelationList(mcSchemeNoticeBean.getTarModelId(), BizEntityLoadProperty.EB_DATASET.getEntityNumber(), "targetbizid", filter);
                    if (mappings != null && !mappings.isEmpty()) {
                        newdatasetid = mappings.get(0).getTargetbizidLong();
                    }
                }

                // Each row is recorded for the parent check and passed to processMapping, which
                // appends at most one update per row.
                try (DataSet ds = queryDataSet("queryparentIds", BgBaseConstant.epm, builder)) {
                    while (ds != null && ds.hasNext()) {
                        Row row = ds.next();
                        idMap.put(row.getLong("foriginbizid"), new Long[]{row.getLong("fid"), row.getLong("foriginparentid")});
                        processMapping(row, memberMap, updateMappings, targetdimensionid, dimension == null ? null : dimension.getNumber(), newdatasetid);
                    }
                }

                // Example: rows with origin ids 10 (parent 0), 11 (parent 10) and 12 (parent 99).
                // Neither 0 nor 99 is a key, so the first and third rows are reset to parent 0,
                // while row 11 keeps 10. The target numbers are cleared only after this view's
                // rows were read, so processMapping has already used them.
                Set<Long> noParentIds = new HashSet<>();
                for (Long[] idPair : idMap.values()) {
                    if (!idMap.containsKey(idPair[1])) {
                        //id不在集合中，则说明parent是根，parent = 0
                        noParentIds.add(idPair[0]);
                    }
                }
                //处理targetbiznumber，清空上次设置的期望数据
                updateTargetBizNumber(mcSchemeNoticeBean.getBatchId(), schemeContext.getTenant(), entry.getKey(), viewId);
                //处理需要修改parent==0时。批量更新
                if (!noParentIds.isEmpty()) {
                    // The id list is split into chunks of at most 1000, and each chunk gets its
                    // own update statement.
                    List<List<Long>> partition = Lists.partition(new ArrayList<>(noParentIds), 1000);
                    for (List<Long> ps : partition) {
                        builder = new SqlBuilder();
                        builder.appendIn("update t_eb_receive_data set foriginparentid = 0 where fid ", ps.toArray());
                        execute(BgBaseConstant.epm, builder);
                    }
                }

                // Writes this view's collected mappings in one batch; nothing runs when none were
                // built.
                updateMappingsHasMemberMap(updateMappings);
            }
            // Runs once per dimension, after all its views. It only changes rows when the
            // dimension has no target members, since processMapping then added no updates.
            updateMappingsNoMemberMap(mcSchemeNoticeBean.getBatchId(), schemeContext.getTenant(), entry.getKey(), memberMap, targetdimensionid);
        }
    }



    /**
     * Static wrapper over DB.execute on the given route.
     */
    public static boolean execute(DBRoute dbRoute, SqlBuilder sb) {
        return DB.execute(dbRoute, sb);
    }

    /**
     * Static wrapper over DB.queryDataSet; the caller closes the returned DataSet, as afterSave
     * does with try-with-resources.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, SqlBuilder sb) {
        return DB.queryDataSet(algoKey, dbRoute, sb);
    }
    /**
     * 更新和主表有对应关系的
     *
     * @param updateMappings
     */
    public static void updateMappingsHasMemberMap(List<Object[]> updateMappings) {
        // Each element must be {mappingrelation, tips, originext, fid} in that order, as
        // processMapping builds them.
        if (updateMappings != null && !updateMappings.isEmpty()) {
            DB.executeBatch(BgBaseConstant.epm, "update t_eb_receive_data set fmappingrelation = ?, ftips = ?,foriginext = ? where fid = ?", updateMappings);
        }
    }

    /**
     * 修改和主表没有关系的
     *
     * @param batchId
     * @param tenant
     * @param orgindimensionid
     * @param memberMap
     * @param targetdimensionid
     */
    public static void updateMappingsNoMemberMap(Long batchId, String tenant, Long orgindimensionid, Map<String, Tuple<Long, String, Long>> memberMap, Long targetdimensionid) {
        //处理依然是需要新增的历史记录
        if (memberMap == null || memberMap.isEmpty()) {
            // Marks the origin dimension's remaining rows as NEEDNEW, with mapping 0 and the
            // target dimension id in foriginext. Rows already RECEIVED or REFERENCE are skipped.
            // The nine parameters follow the placeholders in order.
            SqlBuilder sql = new SqlBuilder();
            sql.append("update t_eb_receive_data set fmappingrelation = ?, ftips = ?, foriginext = ? where fbatchid = ? and ftenant = ? and forigindimensionnid =? and fentitynumber = ? and ftips not in (?,?)",
                    new Object[]{0L, ReceiveTypeEnum.NEEDNEW.getValue(), String.valueOf(targetdimensionid), batchId, tenant, orgindimensionid, BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber(),
                            ReceiveTypeEnum.RECEIVED.getValue(), ReceiveTypeEnum.REFERENCE.getValue()});
            DB.execute(BgBaseConstant.epm, sql);
        }
    }

    public static void updateTargetBizNumber(Long batchId, String tenant, Long orgindimensionid, Long originviewid) {
        SqlBuilder sql = new SqlBuilder();
        // Sets ftargetbiznumber to a single space for every member row of one origin dimension and
        // view in this batch and tenant.
        sql.append("update t_eb_receive_data set ftargetbiznumber = ' ' where fbatchid = ? and ftenant = ? and forigindimensionnid =? and foriginviewid = ? and fentitynumber = ?"
                , new Object[]{batchId, tenant, orgindimensionid, originviewid, BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber()});
        DB.execute(BgBaseConstant.epm, sql);
    }

    /**
     * 组装行
     *
     * @param row
     * @param memberMap
     * @param updateMappings
     * @param targetdimensionid
     */
    public static void processMapping(Row row, Map<String, Tuple<Long, String, Long>> memberMap, List<Object[]> updateMappings, Long targetdimensionid, String targetdimnumber, Long newdatasetid) {
        // An empty member map, or a missing row or list, adds nothing and leaves the row to
        // updateMappingsNoMemberMap.
        if (memberMap == null || memberMap.isEmpty() || row == null || updateMappings == null) return;

        String tips = row.getString("ftips");
        boolean isRefence = ReceiveTypeEnum.REFERENCE.getValue().equals(tips);
        // Rows already RECEIVED are never rewritten here.
        if (ReceiveTypeEnum.RECEIVED.getValue().equals(tips)) return;

        String number = row.getString("forigindatanumber");

        boolean hasMap = false;
        // Matching is by origin member number against target member numbers.
        Tuple<Long, String, Long> member = memberMap.get(number);
        //如果是科目，还需要根据挂接数据集校验是否一致的
        if (member != null && SysDimensionEnum.Account.getNumber().equals(targetdimnumber)) {
            // For Account, a same-number member counts only if its data set id equals the one
            // mapped for this view. For example, mapped 55 against member 60 drops the match.
            if (!IDUtils.equals(newdatasetid, member.p3)) member = null;
        }

        if (member != null) {
            hasMap = true;
            //需要满足默认级次的要求
            String parentnumber = row.getString("ftargetbiznumber");
            // The row's expected parent cancels the match only when it is one of the preset
            // numbers for the target dimension and differs from the existing member's parent
            // number.
            if (StringUtils.isNotEmpty(parentnumber)
                    && StringUtils.isNotEmpty(targetdimnumber)) {
                Set<String> presetNumber = ErpCommonHelper.getPersetNumbers(targetdimnumber);
                if (presetNumber != null
                        && presetNumber.contains(parentnumber)
                        && !parentnumber.equals(member.p2)) {
                    //预置父级与已有成员的父级不一致，则检测失败
                    hasMap = false;
                }
            }
        }

        // A REFERENCE row keeps its tip either way. Otherwise a match gives CHECK with the member
        // id, and a miss gives NEEDNEW with id 0.
        if (hasMap) {
            updateMappings.add(new Object[]{memberMap.get(number).p1, isRefence ? ReceiveTypeEnum.REFERENCE.getValue() : ReceiveTypeEnum.CHECK.getValue(), String.valueOf(targetdimensionid), row.getLong("fid")});
        } else {
            updateMappings.add(new Object[]{0L, isRefence ? ReceiveTypeEnum.REFERENCE.getValue() : ReceiveTypeEnum.NEEDNEW.getValue(), String.valueOf(targetdimensionid), row.getLong("fid")});
        }
    }

    /**
     * 查询维度成员哈希表
     *
     * @param modelCacheHelper
     * @param targetdimensionid
     * @return
     */
    public static Map<String, Tuple<Long, String, Long>> queryMemberMap(IModelCacheHelper modelCacheHelper, Long targetdimensionid) {
        // Maps member number to (id, parent number, data set id); an unknown target dimension
        // yields an empty map.
        Map<String, Tuple<Long, String, Long>> memberMap = new HashMap<>(16);//number,<id,parentnumber,datasetid>
        Dimension dimension = modelCacheHelper.getDimension(targetdimensionid);
        if (dimension == null) return memberMap;

        QFBuilder builder = new QFBuilder("model", "=", modelCacheHelper.getModelobj().getId());
        // Rows are limited to the target dimension only when BgDimensionServiceHelper reports a
        // user-defined dimension; otherwise the model filter alone applies.
        if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
            builder.and("dimension.id", "=", targetdimensionid);
        }
        boolean isAccount = SysDimensionEnum.Account.getNumber().equals(dimension.getNumber());
        //成员表是否有父属性
        boolean hasParent = BusinessDataServiceHelper.newDynamicObject(dimension.getMemberModel()).getDataEntityType().getProperties().containsKey("parent");

        // Whether the member entity has a parent property is checked on a new empty instance, and
        // the selected fields follow from that. For example, Account with a parent reads
        // "id,number,parent.number,dataset.id". Without a parent, the parent number is blank, and
        // non-Account data set ids are 0.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryMemberMap", dimension.getMemberModel(), "id,number" + (hasParent ? ",parent.number" : "") + (isAccount ? ",dataset.id" : ""), builder.toArray(), null)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                Long id = row.getLong("id");
                String parentNumber = hasParent ? row.getString("parent.number") : "";
                Long datasetid = isAccount ? row.getLong("dataset.id") : 0L;
                // When two rows share a number, the last row read wins.
                memberMap.put(row.getString("number"), Tuple.create(id, parentNumber, datasetid));
            }
        }
        return memberMap;
    }
}
