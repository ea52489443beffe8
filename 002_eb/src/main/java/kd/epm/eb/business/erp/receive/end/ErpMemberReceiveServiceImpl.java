/*
 * Receives dimension members staged in eb_receive_data for one batch and tenant. It can either
 * preview them as a checked tree that yields validation messages, or save them through
 * per-dimension member services. initData groups the root rows (originparentid 0) by origin
 * dimension and origin view into splitReceiveMap. The preview and save paths walk that map,
 * resolve the target dimension and view through the context's mappings, and pass each batch of at
 * most 1000 row ids to a service chosen by the dimension's member model. The private previewTree
 * and receiveData then read each batch, feed its rows to that service, and recurse into child rows
 * whose originparentid is one of the batch's originbizid values. The instance keeps state in its
 * fields, so initData must run before either path reads splitReceiveMap.
 */
package kd.epm.eb.business.erp.receive.end;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.erp.dto.ReceiveMemberTreeNode;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.dto.receive.ErpReceiveInsertPojo;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.business.erp.receive.EbReceiveDataService;
import kd.epm.eb.business.erp.receive.end.member.AbstractErpMemberReceiveService;
import kd.epm.eb.business.erp.receive.end.member.ErpMemberReceiveServiceFactory;
import kd.epm.eb.business.utils.BusinessTipUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.orm.erp.EbReceiveData;
import kd.epm.eb.common.shrek.service.ShrekMemberServiceHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.epbs.business.erp.bean.McToDoListBean;
import kd.epm.epbs.business.erp.service.ErpMcToDoListHepler;

/**
 * Holds per-call state in isInit, splitReceiveMap, receivehelper and isAddSub, so one instance
 * should serve one receive scheme at a time; validateData followed by saveReceiveData on the same
 * instance reuses the grouping built by the first call.
 */
public class ErpMemberReceiveServiceImpl extends AbstractErpReceiveService {
    private final static Log log = LogFactory.getLog(AbstractErpReceiveService.class);

    /**
     * Guards initData: it becomes true only after a non-empty grouping was built, and the
     * six-argument previewTree sets it back to false so each preview regroups.
     */
    private boolean isInit = false;

    /**
     * Origin dimension id to origin view id to the ids of root receive rows; saveReceiveData also
     * adds empty lists for newly created views so those views still get initViewData and
     * clearViewData.
     */
    private Map<Long, Map<Long, List<Long>>> splitReceiveMap;

    /**
     * Model cache of the target model, assigned in initData, so getReceivehelper returns null
     * until initData has run once.
     */
    private IModelCacheHelper receivehelper = null;

    public IModelCacheHelper getReceivehelper() {
        return receivehelper;
    }

    /**
     * Loaded per target model in initData; when false, a non-leaf target member that keeps other
     * existing children gets tip "2" even if the received node has no children of its own.
     */
    private boolean isAddSub = false;


    /**
     * Runs the full preview with no staged data and no dimension or view filter, and with
     * isValidateData set, so dimensions with no target are skipped; returns the joined messages or
     * null when none were produced.
     */
    @Override
    public String validateData(ReceiveSchemeContext context) {
        Map<Long, ReceiveMemberTreeNode> resultDatas = new HashMap<>(16);
        return previewTree(context, null, null, null, resultDatas, true);
    }

    /**
     * Preview for display: fills resultDatas with every view's nodes and drops the message string;
     * dimensions without a target are handled by the user-defined member service instead of being
     * skipped.
     */
    public void previewTree(ReceiveSchemeContext context, List<DynamicObject> tempDatas,
                            Long origindimensionId, Long originviewId, Map<Long, ReceiveMemberTreeNode> resultDatas) {
        previewTree(context, tempDatas, origindimensionId, originviewId, resultDatas, false);
    }

    /**
     * For each origin dimension and view in splitReceiveMap, builds the node tree of that view
     * into a reused map, copies it to allresultDatas, then sets check tips on the nodes and
     * appends one line per flagged target member to the result, joined with CRLF.
     */
    public String previewTree(ReceiveSchemeContext context, List<DynamicObject> tempDatas,
                              Long origindimensionId, Long originviewId, Map<Long, ReceiveMemberTreeNode> allresultDatas, boolean isValidateData) {
        // Staged rows keyed by receive row id, later laid over the stored tips, target number and
        // mapping; Collectors.toMap throws IllegalStateException if two staged rows share an id.
        Map<Long, DynamicObject> tempDataMap = tempDatas == null ? new HashMap<>(1) : tempDatas.stream().collect(Collectors.toMap(f -> IDUtils.toLong(f.get("id")), f -> f));
        // Forces initData to regroup with this call's dimension and view filter instead of reusing
        // an earlier grouping.
        isInit = false;
        initData(context, origindimensionId, originviewId);
        StringBuilder result = new StringBuilder();
        ErpMemberReceiveServiceFactory factory = ErpMemberReceiveServiceFactory.getInstance();
        // Datasets of the target business model; when there are none, the preset-member data check
        // below is skipped entirely.
        List<Long> datasetIds = DatasetServiceHelper.getDataSetIdByBusModelIds(Sets.newHashSet(context.getMcSchemeNoticeBean().getTarBizModelId()));
        List<Dataset> datasets = new ArrayList<>(datasetIds.size());
        DynamicObjectCollection _datasets = DatasetServiceHelper.loadDatasets(datasetIds.toArray(new Long[0]));
        if (_datasets != null && !_datasets.isEmpty()) {
            _datasets.forEach(d -> datasets.add(Dataset.of(d)));
        }
        // View ids of the business model's view group, keyed by dimension number, used to limit
        // the leaf-member query to those views.
        Map<String, List<Long>> viewGroupViewsMap = BusinessModelServiceHelper.getViewGroupViewIdsByBusinessModel(context.getMcSchemeNoticeBean().getTarBizModelId());

        // Reused for every view and cleared before each one, so the checks below only see one
        // view's nodes while allresultDatas collects all of them.
        Map<Long, ReceiveMemberTreeNode> resultDatas = new HashMap<>(16);
        for (Map.Entry<Long, Map<Long, List<Long>>> entry : splitReceiveMap.entrySet()) {
            Long originDimensionId = entry.getKey();
            Long dimensionId = context.getMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), originDimensionId);
            Dimension dimension = getReceivehelper().getDimension(dimensionId);
            // During validation a dimension with no target dimension is not checked at all.
            if (dimension == null && isValidateData) {
                continue;
            }
            // The target dimension's member model picks the member service; a missing dimension
            // falls back to the user-defined member service.
            BizEntityLoadProperty baseprop = dimension == null ? BizEntityLoadProperty.MEMBER_USERDEFINED : BizEntityLoadProperty.indexByEntityNumber(dimension.getMemberModel());
            AbstractErpMemberReceiveService service = factory.getService(baseprop);
            if (service == null) {
                log.info("saveReceiveData-service-null:" + baseprop.getEntityNumber());
                // Stops the whole preview at the first dimension without a service and returns
                // null, discarding messages gathered so far.
                return null;
            }
            // The chain must set context, property, owner, dimension id and dimension before
            // initInsertDbPojo and initDimensionData, which read them.
            service.setContext(context).setLoadProperty(baseprop).setService(this)
                    .setDimensionId(dimensionId).setDimension(dimension).initInsertDbPojo().initDimensionData();

            // hasDataIds and noDataIds remember the data-check result per target member across
            // this dimension's views, so each member is asked about at most once.
            Set<Long> hasDataIds = new HashSet<>(16);
            Set<Long> noDataIds = new HashSet<>(16);
            Map<String, Long> needCheckIds = new HashMap<>(16);
            // Target ids that already produced a message; it spans all views of the dimension, so
            // a member flagged in one view adds no second line in another.
            Set<Long> hasErrorIds = new HashSet<>(16);

            for (Map.Entry<Long, List<Long>> entry1 : entry.getValue().entrySet()) {
                Long _originviewId = entry1.getKey();

                // The view mapping is looked up by origin view first; for non-account dimensions a
                // missing mapping falls back to the inherited getMapping with its last argument
                // true.
                Long newViewId = context.getOldMapping(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(), _originviewId);
                if (IDUtils.isNull(newViewId) && IDUtils.isNotNull(_originviewId) && baseprop != BizEntityLoadProperty.MEMBER_ACCOUNT) {
                    newViewId = getMapping(context, BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(), _originviewId, true);
                }

                resultDatas.clear();
                service.initViewData(newViewId);
                Long _viewId = BizEntityLoadProperty.MEMBER_ACCOUNT == baseprop ? Long.valueOf(0L) : newViewId;
                List<Long> receiveDataIds = entry1.getValue();
                // Splits the root ids into runs of 1000; for example, 2500 ids become batches of
                // 1000, 1000 and 500, and each batch recurses into its own children.
                List<List<Long>> partitions = Lists.partition(receiveDataIds, 1000);
                if (partitions != null) {
                    partitions.forEach(f -> previewTree(context, service, originDimensionId, _originviewId, f, resultDatas, tempDataMap));
                }

                //处理数据
                service.clearViewData(newViewId);
                needCheckIds.clear();
                // putAll copies references to the same node objects, so the tips set on them below
                // also show in allresultDatas.
                allresultDatas.putAll(resultDatas);
                //期间不需要判断
                if (dimension != null && !SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                    // Preset members per dimension: Budget for DataType, EntityInput for
                    // AuditTrail, ICEntity and ICOEntity for InternalCompany; other dimensions get
                    // an empty set and skip the query.
                    Set<String> hasDataPersets = new HashSet<>(2);
                    if (!datasets.isEmpty()) {
                        if (SysDimensionEnum.DataType.getNumber().equals(dimension.getNumber())) {
                            hasDataPersets.add("Budget");
                        } else if (SysDimensionEnum.AuditTrail.getNumber().equals(dimension.getNumber())) {
                            hasDataPersets.add("EntityInput");
                        } else if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
                            hasDataPersets.add("ICEntity");
                            hasDataPersets.add("ICOEntity");
                        }
                        if (!hasDataPersets.isEmpty()) {
                            // Narrows the preset numbers to those that already hold data in any of
                            // the model's datasets.
                            hasDataPersets = ShrekMemberServiceHelper.getExistDataMember(getReceivehelper().getModelobj(), datasets, dimension.getNumber(), hasDataPersets);
                        }
                        if (!hasDataPersets.isEmpty()) {
                            QFilter build = new QFilter("model", "=", context.getMcSchemeNoticeBean().getTarModelId());
                            build.and("isleaf", "=", true);
                            build.and("number", "in", new HashSet<>(hasDataPersets));
                            // The filter already holds a copy of the numbers, so the set can be
                            // cleared and refilled with only those that are leaf members.
                            hasDataPersets.clear();
                            String entityNumber = dimension.getMemberModel();
                            // Dimensions that use views are queried on the view-member entity
                            // inside the business model's view-group views; if the dimension has
                            // no views there, build becomes null and the set stays empty.
                            if (!View.NoViewDimNums.contains(dimension.getNumber())) {
                                entityNumber = BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber();
                                if (viewGroupViewsMap.get(dimension.getNumber()) != null) {
                                    build.and("view.id", "in", viewGroupViewsMap.get(dimension.getNumber()));
                                } else {
                                    build = null;
                                }
                            }
                            if (build != null) {
                                try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryLeafMember", entityNumber, "number",
                                        build.toArray(), null)) {
                                    while (dataSet != null && dataSet.hasNext()) {
                                        hasDataPersets.add(dataSet.next().getString("number"));
                                    }
                                }
                            }
                        }
                    }
                    //判断直属下级删除的情况
                    Set<Long> targetIds = new HashSet<>(16);
                    for (ReceiveMemberTreeNode node : resultDatas.values()) {
                        if (IDUtils.isNotNull(node.getTargetbizid())) {
                            targetIds.add(node.getTargetbizid());
                        }
                        // Collects, by member number, targets that get children in the tree and
                        // have not been checked yet, so their data status is read in one call.
                        if (IDUtils.isNotNull(node.getTargetbizid()) && node.getChildren() != null && !node.getChildren().isEmpty()) {
                            if (hasDataIds.contains(node.getTargetbizid()) || noDataIds.contains(node.getTargetbizid())) {
                                continue;
                            }
                            Member member = getReceivehelper().getMemberByAnyView(Long.valueOf(context.getMcSchemeNoticeBean().getTarBizModelId()), dimension.getNumber(), node.getTargetbizid());
                            if (member != null) {
                                needCheckIds.put(member.getNumber(), node.getTargetbizid());
                            }
                        }
                    }
                    if (needCheckIds.size() > 0) {
                        Set<String> existNumber = ShrekMemberServiceHelper.getExistDataMember(getReceivehelper().getModelobj(), datasets, dimension.getNumber(), needCheckIds.keySet());
                        if (existNumber == null) {
                            existNumber = new HashSet<>(1);
                        }
                        // Each number with data is removed from needCheckIds and its id goes to
                        // hasDataIds; whatever is left has no data. For example, {A:1, B:2} with A
                        // existing gives hasDataIds {1} and noDataIds {2}.
                        existNumber.forEach(f -> hasDataIds.add(needCheckIds.remove(f)));
                        noDataIds.addAll(needCheckIds.values());
                    }

                    // Target ids already met in this view; a second node with the same target gets
                    // tip "3".
                    Set<Long> receivedIds = new HashSet<>(16);

                    for (ReceiveMemberTreeNode node : resultDatas.values()) {
                        //校验节点与上级节点的视图是否交叉
                        if (checkViewCross(node, service, resultDatas, newViewId)) {
                            // Tip "4" is set together with the view-cross message, and the
                            // dimension name is stored on the node for display.
                            node.setCheckTips("4");
                            node.setDimension(dimension.getName());
                            if (!hasErrorIds.contains(node.getTargetbizid())) {
                                Member member = getReceivehelper().getMemberByAnyView(dimension.getNumber(), node.getTargetbizid());
                                hasErrorIds.add(node.getTargetbizid());
                                if (result.length() > 0) {
                                    result.append("\r\n");
                                }
                                result.append(BusinessTipUtils.erpReceiveViewCross(dimension.getName(), member.getName()));
                            }
                        }
                        // A root node whose parent number is a preset leaf member that already
                        // holds data gets tip "1", because children would be hung under a member
                        // with data.
                        if (IDUtils.isNull(node.getPid()) && hasDataPersets.contains(node.getParentNumber())) {
                            node.setCheckTips("1");
                            node.setDimension(dimension.getName());
                            if (!hasErrorIds.contains(node.getTargetbizid())) {
                                hasErrorIds.add(node.getTargetbizid());
                                if (result.length() > 0) {
                                    result.append("\r\n");
                                }
                                result.append(BusinessTipUtils.erpReceiveHasData(dimension.getName(), node.getTargetName()));
                            }
                        } else if (IDUtils.isNotNull(node.getTargetbizid())) {
                            Member member = getReceivehelper().getMemberByAnyView(dimension.getNumber(), node.getTargetbizid());
                            if (receivedIds.contains(node.getTargetbizid())) {
                                node.setCheckTips("3");
                                node.setDimension(dimension.getName());
                                if (!hasErrorIds.contains(node.getTargetbizid())) {
                                    hasErrorIds.add(node.getTargetbizid());
                                    if (result.length() > 0) {
                                        result.append("\r\n");
                                    }
                                    result.append(BusinessTipUtils.erpReceiveRepeat(dimension.getName(), member.getName()));
                                }
                            } else {
                                receivedIds.add(node.getTargetbizid());
                                // A target that is a leaf now would become a parent, so it is
                                // flagged with tip "1" only when it receives children and already
                                // holds data.
                                if (member.isLeaf()) {
                                    if (node.getChildren() != null && !node.getChildren().isEmpty()) {
                                        if (hasDataIds.contains(node.getTargetbizid())) {
                                            node.setCheckTips("1");
                                            node.setDimension(dimension.getName());
                                            if (!hasErrorIds.contains(node.getTargetbizid())) {
                                                hasErrorIds.add(node.getTargetbizid());
                                                if (result.length() > 0) {
                                                    result.append("\r\n");
                                                }
                                                result.append(BusinessTipUtils.erpReceiveHasData(dimension.getName(), member.getName()));
                                            }
                                        }
                                    }
                                } else {
                                    // Works on a copy of the member's children, dropping those
                                    // that are also targets in this tree; for example, children
                                    // {10, 11} with 10 received leave {11}, so the node is
                                    // flagged.
                                    List<Member> existingChildren = new ArrayList<>(member.getChildren());
                                    Iterator<Member> it = existingChildren.iterator();
                                    while (it.hasNext()) {
                                        if (targetIds.contains(it.next().getId())) {
                                            it.remove();
                                        }
                                    }
                                    if (!existingChildren.isEmpty()) {
                                        // Remaining untouched children give tip "2" when the node
                                        // brings its own children, or in any case when isAddSub is
                                        // false.
                                        if (node.getChildren() != null && !node.getChildren().isEmpty()) {
                                            node.setCheckTips("2");
                                            node.setDimension(dimension.getName());
                                            if (!hasErrorIds.contains(node.getTargetbizid())) {
                                                hasErrorIds.add(node.getTargetbizid());
                                                if (result.length() > 0) {
                                                    result.append("\r\n");
                                                }
                                                result.append(BusinessTipUtils.erpReceiveCannotAddSub(dimension.getName(), member.getName()));
                                            }
                                        } else if (!isAddSub) {
                                            node.setCheckTips("2");
                                            node.setDimension(dimension.getName());
                                            if (!hasErrorIds.contains(node.getTargetbizid())) {
                                                hasErrorIds.add(node.getTargetbizid());
                                                if (result.length() > 0) {
                                                    result.append("\r\n");
                                                }
                                                result.append(BusinessTipUtils.erpReceiveCannotAddSub(dimension.getName(), member.getName()));
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (node.getChildren() != null && !node.getChildren().isEmpty()) {

                        }
                    }
                }
                if (isValidateData) {
                    //上面已记录数据,一个一个视图处理,先前的删除
                    resultDatas.clear();
                }
            }
        }
        // Null, not an empty string, means no node produced a message.
        if (result.length() == 0) {
            return null;
        }
        return result.toString();

    }

    /**
     * 检查树上节点的视图是否与其上级节点的视图交叉
     */
    private boolean checkViewCross(ReceiveMemberTreeNode node, AbstractErpMemberReceiveService service, Map<Long, ReceiveMemberTreeNode> resultDatas, Long newViewId) {
        // A node without a target or without a parent in the tree is never treated as crossing.
        if (node == null || IDUtils.isNull(node.getTargetbizid())) {
            return false;
        }
        if (IDUtils.isNull(node.getPid()) || resultDatas.isEmpty()) {
            return false;
        }
        // The base view comes from the service's map keyed by target member id; a target with no
        // entry there is not checked.
        Long thisBaseViewId = service.getBaseViewMap().get(node.getTargetbizid());
        if (IDUtils.isNull(thisBaseViewId)) {
            return false;
        }

        return checkParentViewCross(node, service, resultDatas, thisBaseViewId, newViewId);
    }

    /**
     * Walks up the tree from the node. A parent with no base view, with the node's own base view,
     * or with the view now being received is skipped and the walk continues upward. The first
     * ancestor with any other base view returns true. For example, node view 5, parent view 5,
     * grandparent view 7, current view 9 gives true. Reaching a root, or a parent missing from the
     * map, gives false.
     */
    private boolean checkParentViewCross(ReceiveMemberTreeNode node, AbstractErpMemberReceiveService service,
                                         Map<Long, ReceiveMemberTreeNode> resultDatas, Long thisBaseViewId, Long newViewId) {
        if (service == null || node == null || IDUtils.isNull(node.getTargetbizid())) {
            return false;
        }
        if (IDUtils.isNull(node.getPid()) || resultDatas.isEmpty() || IDUtils.isNull(thisBaseViewId)) {
            return false;
        }

        ReceiveMemberTreeNode parentNode = resultDatas.get(node.getPid());
        if (parentNode == null) {
            return false;
        }
        Long parentBaseViewId = service.getBaseViewMap().get(parentNode.getTargetbizid());
        if (!IDUtils.isNotNull(parentBaseViewId)
                || IDUtils.equals(thisBaseViewId, parentBaseViewId)
                || IDUtils.equals(parentBaseViewId, newViewId)) {
            return checkParentViewCross(parentNode, service, resultDatas, thisBaseViewId, newViewId);
        }

        return true;
    }


    /**
     * Reads one batch of receive rows ordered by originseq then origindatanumber, overlays staged
     * values, and hands each row with its to-do bean to service.previewData. It then recurses in
     * batches of 1000 into rows whose originparentid is one of this batch's originbizid values,
     * within the same origin dimension and view.
     */
    private void previewTree(ReceiveSchemeContext context, AbstractErpMemberReceiveService service,
                             Long originDimensionId, Long originviewId, List<Long> ids,
                             Map<Long, ReceiveMemberTreeNode> resultDatas, Map<Long, DynamicObject> tempDataMap) {
        if (IDUtils.isNull(originDimensionId) || ids == null || ids.isEmpty()) {
            return;
        }
        List<Map<String, Object>> dataList = new ArrayList<>(ids.size());
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryReceiveDataPartition", "eb_receive_data",
                "id,todoid,originbizid,originparentid,originseq,mappingrelation,tips,origindatanumber,origindataname",
                new QFilter("id", "in", ids).toArray(), "originseq,origindatanumber")) {
            dataList = CommonServiceHelper.transDataSet(dataSet);
        }

        if (dataList == null || dataList.isEmpty()) {
            return;
        }
        for (Map<String, Object> map : dataList) {
            // Rows without a staged copy keep the stored tips and mapping, and have no
            // targetbiznumber key.
            DynamicObject tempData = tempDataMap.get(IDUtils.toLong(map.get("id")));
            if (tempData == null) {
                continue;
            }
            //用暂存数据覆盖提示、目标编码和映射关系
            map.put("tips", tempData.get("tips"));
            map.put("targetbiznumber", tempData.get("targetbiznumber"));
            map.put("mappingrelation", IDUtils.toLong(tempData.get("mappingrelation")));
        }

        List<Long> todoids = new ArrayList<>(dataList.size());
        dataList.forEach(f -> todoids.add(IDUtils.toLong(f.get("todoid"))));
        // To-do beans are fetched once per batch and keyed by their id for the per-row lookup.
        Map<Long, McToDoListBean> toDoListBeans = ErpMcToDoListHepler.queryMcToDoList(todoids).stream().collect(Collectors.toMap(f -> f.getId(), f -> f));
        List<Long> orginbizids = new ArrayList<>(dataList.size());
        for (Map<String, Object> map : dataList) {
            orginbizids.add(IDUtils.toLong(map.get("originbizid")));
            Long todoid = IDUtils.toLong(map.get("todoid"));
            McToDoListBean toDoListBean = toDoListBeans.get(todoid);
            if (toDoListBean == null) {
                log.info("receiveData-todobean-null:" + todoid);
                // A missing to-do bean ends this batch: later rows and the child recursion of this
                // batch are skipped.
                return;
            }
            service.previewData(toDoListBean, map, resultDatas);
        }
        if (!service.isNeedReceiveChild()) {
            //无需处理下级时不再递归
            return;
        }
        // The parent ids are the originbizid values of this batch, so each level of the member
        // tree costs one query plus one per 1000 children.
        List<Map<String, Object>> splits = getEbReceiveData(context, orginbizids, originDimensionId, originviewId);
        if (splits == null || splits.isEmpty()) {
            return;
        }
        List<Long> childIds = new ArrayList<>(splits.size());
        splits.forEach(f -> childIds.add(IDUtils.toLong(f.get("id"))));
        List<List<Long>> partitions = Lists.partition(childIds, 1000);
        if (partitions != null) {
            partitions.forEach(f -> previewTree(context, service, originDimensionId, originviewId, f, resultDatas, tempDataMap));
        }
    }

    /**
     * Builds the insert payload for all member dimensions. It adds empty entries for newly created
     * views, runs init and clear for mapped dimensions that have no rows, then makes one pass per
     * view with the reference flag off. A second pass with it on follows when the service handles
     * children, and each dimension's service result is merged into the returned pojo.
     */
    @Override
    public ErpReceiveInsertPojo saveReceiveData(ReceiveSchemeContext context) {
        // No dimension or view filter is given; when isInit is already true from an earlier
        // preview, that grouping is reused as is.
        initData(context, null, null);
        ErpReceiveInsertPojo insertPojo = new ErpReceiveInsertPojo();
        insertPojo.setDbBatchCorePojoList(new ArrayList<>(1));
        insertPojo.setErpMappingRelationInsertPojoListMap(new HashMap<>(16));
        ErpMemberReceiveServiceFactory factory = ErpMemberReceiveServiceFactory.getInstance();
        //获取新id到老id的映射
        Map<Long, Long> new_old_dimension = new HashMap<>(16);
        // Inverts the old-to-new dimension mapping; if two old ids map to the same new id, the
        // later entry read wins.
        Map<Long, Long> map = context.getMappings().get(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber());
        if (map != null) {
            map.entrySet().forEach(f -> new_old_dimension.put(f.getValue(), f.getKey()));
        }
        Map<Long, Long> new_old_view = new HashMap<>(16);
        map = context.getMappings().get(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber());
        if (map != null) {
            map.entrySet().forEach(f -> new_old_view.put(f.getValue(), f.getKey()));
        }

        if (context.getNewDynamicObjects() != null) {
            // Each new view under a known old dimension gets a splitReceiveMap entry, possibly
            // empty. A view with no old id is mapped to itself, so the getMapping lookups below
            // resolve it.
            for (DynamicObject viewobj : context.getNewDynamicObjects()
                    .getOrDefault(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(), new HashMap<>(1)).values()) {
                Long dimensionId = viewobj.getLong("dimension.id");
                Long oldDimensionId = new_old_dimension.get(dimensionId);
                Long newViewId = viewobj.getLong("id");
                Long oldViewId = new_old_view.get(newViewId);
                if (IDUtils.isNotNull(oldDimensionId)) {
                    Map<Long, List<Long>> dimMap = splitReceiveMap.computeIfAbsent(oldDimensionId, f -> new HashMap<>(16));
                    if (IDUtils.isNull(oldViewId)) {
                        oldViewId = newViewId;
                        context.addMapping(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(), oldViewId, newViewId);
                    }
                    if (!dimMap.containsKey(oldViewId)) {
                        dimMap.put(oldViewId, new ArrayList<>(1));
                    }
                }
            }
        }
        //先初始化没有接收数据的维度
        for (Long originDimensionId : context.getMappings().get(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber()).keySet()) {
            // Dimensions that have rows are set up in the main loop instead.
            if (splitReceiveMap.containsKey(originDimensionId)) {
                continue;
            }
            Long dimensionId = context.getMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), originDimensionId);
            Dimension dimension = getReceivehelper().getDimension(dimensionId);
            BizEntityLoadProperty baseprop = dimension == null ? BizEntityLoadProperty.MEMBER_USERDEFINED : BizEntityLoadProperty.indexByEntityNumber(dimension.getMemberModel());
            AbstractErpMemberReceiveService service = factory.getService(baseprop);
            if (service == null) {
                log.info("saveReceiveData-service-null:" + baseprop.getEntityNumber());
                // A missing service ends the whole save and returns the pojo with only what was
                // merged so far.
                return insertPojo;
            }
            service.setContext(context).setLoadProperty(baseprop).setService(this)
                    .setDimensionId(dimensionId).setDimension(dimension).initInsertDbPojo().initDimensionData();
            // Only setup and cleanup run here; no rows are received and addToInsertPojo is not
            // called for these dimensions.
            service.clearDimensionData();
        }

        for (Map.Entry<Long, Map<Long, List<Long>>> entry : splitReceiveMap.entrySet()) {
            Long originDimensionId = entry.getKey();
            Long dimensionId = context.getMapping(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), originDimensionId);
            Dimension dimension = getReceivehelper().getDimension(dimensionId);
            BizEntityLoadProperty baseprop = dimension == null ? BizEntityLoadProperty.MEMBER_USERDEFINED : BizEntityLoadProperty.indexByEntityNumber(dimension.getMemberModel());
            AbstractErpMemberReceiveService service = factory.getService(baseprop);

            if (service == null) {
                log.info("saveReceiveData-service-null:" + baseprop.getEntityNumber());
                return insertPojo;
            }
            // Clears dimension data and resets the insert pojo before this dimension is set up, so
            // state left by the init loop or an earlier dimension is not carried over.
            service.clearDimensionData();
            service.resetInsertDbPojo();
            service.setContext(context).setLoadProperty(baseprop).setService(this)
                    .setDimensionId(dimensionId).setDimension(dimension).initInsertDbPojo().initDimensionData();
            service.setReceiveRefence(false);
            // Ids of members that rows of this origin dimension already map to, read once per
            // dimension for the service.
            service.setMappingMemberIds(queryMappingids(context, originDimensionId));
            for (Map.Entry<Long, List<Long>> entry1 : entry.getValue().entrySet()) {
                Long originviewId = entry1.getKey();
                Long newViewId = context.getMapping(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(), originviewId);
                service.initViewData(newViewId);
                List<Long> receiveDataIds = entry1.getValue();
                List<List<Long>> partitions = Lists.partition(receiveDataIds, 1000);
                if (partitions != null) {
                    // First pass receives every row of each view, children included, with the
                    // reference flag off.
                    partitions.forEach(f -> receiveData(context, service, originDimensionId, originviewId, f));
                }
                service.clearViewData(newViewId);
            }
            if (!service.isNeedReceiveChild()) {
                //无需处理下级时跳过
                continue;
            }
            //处理树
            service.setReceiveRefence(true);
            // Second pass reads the same ids again with the reference flag on, after all members
            // of every view exist from the first pass.
            for (Map.Entry<Long, List<Long>> entry1 : entry.getValue().entrySet()) {
                Long originviewId = entry1.getKey();
                Long newViewId = context.getMapping(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(), originviewId);
                service.initViewData(newViewId);
                List<Long> receiveDataIds = entry1.getValue();
                List<List<Long>> partitions = Lists.partition(receiveDataIds, 1000);
                if (partitions != null) {
                    partitions.forEach(f -> receiveData(context, service, originDimensionId, originviewId, f));
                }
                service.clearViewData(newViewId);
            }
            //缓存的清理以及insertPojo的合并
            service.clearDimensionData();
            // Merges this dimension's results only after both passes and the cleanup.
            service.addToInsertPojo(insertPojo);
        }
        return insertPojo;
    }

    /**
     * Collects the non-zero mappingrelation values of this batch's view-member rows for one origin
     * dimension; an empty set when the service returns null.
     */
    private Set<Long> queryMappingids(ReceiveSchemeContext schemeContext, Long originDimensionId) {
        Set<Long> mappingids = new HashSet<>(16);
        QFilter filter = new QFilter("origindimensionnid", "=", originDimensionId);
        filter.and("mappingrelation", "!=", 0L);
        List<EbReceiveData> datas = EbReceiveDataService.getInstance().queryEbReceiveDataList(schemeContext.getMcSchemeNoticeBean().getBatchId(),
                schemeContext.getTenant(), BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber(), "mappingrelation", filter);
        if (datas != null) {
            datas.forEach(f -> mappingids.add(f.getMappingrelationLong()));
        }
        return mappingids;
    }

    /**
     * Same batch walk as the preview version but without staged data or ordering: each row goes to
     * service.receiveData, then child rows are received recursively in batches of 1000.
     */
    private void receiveData(ReceiveSchemeContext context, AbstractErpMemberReceiveService service,
                             Long originDimensionId, Long originviewId, List<Long> ids) {
        if (IDUtils.isNull(originDimensionId)
                || ids == null || ids.isEmpty()) {
            return;
        }
        List<Map<String, Object>> dataList = new ArrayList<>(ids.size());
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryReceiveDataPartition", "eb_receive_data",
                "id,todoid,originbizid,originparentid,originseq,mappingrelation,tips",
                new QFilter("id", "in", ids).toArray(), null)) {
            dataList = CommonServiceHelper.transDataSet(dataSet);
        }
        if (dataList == null || dataList.isEmpty()) {
            return;
        }

        List<Long> todoids = new ArrayList<>(dataList.size());
        dataList.forEach(f -> todoids.add(IDUtils.toLong(f.get("todoid"))));
        Map<Long, McToDoListBean> toDoListBeans = ErpMcToDoListHepler.queryMcToDoList(todoids).stream().collect(Collectors.toMap(f -> f.getId(), f -> f));
        List<Long> orginbizids = new ArrayList<>(dataList.size());
        for (Map<String, Object> map : dataList) {
            orginbizids.add(IDUtils.toLong(map.get("originbizid")));
            Long todoid = IDUtils.toLong(map.get("todoid"));
            McToDoListBean toDoListBean = toDoListBeans.get(todoid);
            if (toDoListBean == null) {
                log.info("receiveData-todobean-null:" + todoid);
                // A missing to-do bean skips the rest of the batch and its children.
                return;
            }
            service.receiveData(toDoListBean, map);
        }

        if (!service.isNeedReceiveChild()) {
            //无需处理下级时不再递归
            return;
        }
        // Children are found by originparentid among this batch's originbizid values, limited to
        // the same origin dimension and view.
        List<Map<String, Object>> splits = getEbReceiveData(context, orginbizids, originDimensionId, originviewId);
        if (splits == null || splits.isEmpty()) {
            return;
        }
        List<Long> childIds = new ArrayList<>(splits.size());
        splits.forEach(f -> childIds.add(IDUtils.toLong(f.get("id"))));
        List<List<Long>> partitions = Lists.partition(childIds, 1000);
        if (partitions != null) {
            partitions.forEach(f -> receiveData(context, service, originDimensionId, originviewId, f));
        }
    }


    /**
     * Runs once per instance until isInit is set; previewTree resets isInit so each preview
     * regroups with its own dimension/view filter. If no root rows are found it returns before
     * setting isInit, so the next call queries again.
     */
    private void initData(ReceiveSchemeContext context, Long origindimensionId, Long originviewId) {
        if (isInit) {
            return;
        }
        //按原维度、原视图分组根节点数据
        splitReceiveMap = new HashMap<>(16);
        // Root rows have originparentid 0; a null dimension id groups every dimension and view of
        // the batch.
        List<Map<String, Object>> splits = getEbReceiveData(context, Lists.newArrayList(0L), origindimensionId, originviewId);
        // The cache and isAddSub are set before the empty check, so they are available even when
        // no root rows exist.
        receivehelper = ModelCacheContext.getOrCreate(Long.valueOf(context.getMcSchemeNoticeBean().getTarModelId()));
        isAddSub = ErpCommonHelper.isAddSub(context.getMcSchemeNoticeBean().getTarModelId());
        if (splits == null || splits.isEmpty()) {
            return;
        }
        // Reuses the parameters as loop variables; for example, rows (dim 1, view 2, id 7) and
        // (dim 1, view 2, id 8) give {1: {2: [7, 8]}}.
        for (Map<String, Object> split : splits) {
            origindimensionId = IDUtils.toLong(split.get("origindimensionnid"));
            originviewId = IDUtils.toLong(split.get("originviewid"));
            splitReceiveMap.computeIfAbsent(origindimensionId, k -> new HashMap<>(16))
                    .computeIfAbsent(originviewId, k -> new ArrayList<>(16))
                    .add(IDUtils.toLong(split.get("id")));
        }

        isInit = true;
    }

    /**
     * Returns id, origindimensionnid and originviewid of view-member rows in this batch and tenant
     * whose originparentid is in parentids, ordered by originseq then origindatanumber. The view
     * is filtered only when a dimension id is given.
     */
    private static List<Map<String, Object>> getEbReceiveData(ReceiveSchemeContext context, List<Long> parentids, Long origindimensionId, Long originviewId) {
        QFilter filter = new QFilter("originparentid", "in", parentids);
        filter.and("batchid", "=", context.getMcSchemeNoticeBean().getBatchId());
        filter.and("tenant", "=", context.getTenant());
        filter.and("entitynumber", "=", BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber());
        if (origindimensionId != null) {
            filter.and("origindimensionnid", "=", origindimensionId);
            filter.and("originviewid", "=", IDUtils.toLong(originviewId));
        }
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryReceiveDataPartition", "eb_receive_data",
                "id,origindimensionnid,originviewid", filter.toArray(), "originseq,origindatanumber")) {
            return CommonServiceHelper.transDataSet(dataSet);
        }
    }

}
