/*
 * Base class for budget control implementations. It holds the control parameter and log stats, and
 * traces the current business bill upstream to find source bills that already have control
 * records. getSourceBillsV2 tries three lookups in turn: the relation lookup on the business
 * object, then level-by-level calls to a related-bill helper loaded by reflection, then the BOTP
 * link-up tree. Each lookup tests candidate ids against every model's control record table through
 * queryControlRecord, and the method returns as soon as one lookup finds recorded bills.
 * checkSource requires linked source units on some reimbursement entries, and checkResult throws
 * when the result is beyond the balance and otherwise logs a success message.
 */
package kd.epm.eb.control.impl;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ControlMessageTypeEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.control.BgContParamUtils;
import kd.epm.eb.common.utils.lock.Lock;
import kd.epm.eb.common.utils.lock.LockHandler;
import kd.epm.eb.control.eums.ControlLogTypeEnum;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.face.IResultCause;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgControlRelationUtils;
import kd.epm.eb.control.utils.BgControlUtils;

public abstract class AbstractControlImpl {

    private static final Log log = LogFactory.getLog(AbstractControlImpl.class);

    private static final DBRoute db_ai = DBRoute.of("ai");

    /**
     * Set by the constructor, which may pass null. getParameter then replaces null with a new
     * ControlParameter, so that getter never returns null.
     */
    private IControlParameter parameter = null;

    protected IControlParameter getParameter() {
        if (parameter == null) {
            parameter = new ControlParameter();
        }
        return parameter;
    }

    private LogStats stats = null;

    /**
     * The stats are created on first use. checkResult writes control messages and log details into
     * this one shared instance.
     */
    public LogStats getStats() {
        if (stats == null) {
            stats = new LogStats("budget-control-log : ");
        }
        return stats;
    }

    public AbstractControlImpl(IControlParameter parameter) {
        this.parameter = parameter;
    }

    protected void checkParameter() {
        if (getParameter() == null) {
            ControlException.errorControlParameter();
        }
    }

    //---------------------------

    protected Set<Long> getParentOrgIds(BgControlData controlData) {
        // Null-safe: no control data yields null rather than an exception.
        return controlData != null ? controlData.getParentIds() : null;
    }

    protected boolean[] getManagerParam(BizOrgUnit bizOrgUnit) {
        // The flags come from the entity number of the current parameter and the unit's org id.
        // isControl and isShowBeyondMessage read the returned array.
        return BgContParamUtils.getManagerParam(getParameter().getEntityNumber(), bizOrgUnit.getOrgId());
    }

    protected boolean isControl(boolean[] param) {
        return BgContParamUtils.isControl(param);
    }

    protected boolean isShowBeyondMessage(boolean[] param) {
        return BgContParamUtils.isShowBeyondMessage(param);
    }

    //---------------------------

    public Map<String, HashSet<Long>> getSourceBillsV2(Collection<BizModel> models, final IControlParameter parameter, LogStats stats) {
        // Maps bill entity number to the bill ids gathered so far, starting with the current bill.
        // It is a LinkedHashMap, so the BOTP lookup at the end tries the current bill before the
        // upstream bills added later.
        Map<String, HashSet<Long>> param = new LinkedHashMap<>();
        // 表单中要有bizobj，而且bizobj中有 上游应用单据 属性
        Map<String, HashSet<Long>> lkmap = null;
        if (parameter.getBizObj() != null) {
            String entityNumber = parameter.getEntityNumber();
            Long bizId = IDUtils.toLong(parameter.getBizId());

            // An anonymous HashSet subclass whose instance initializer adds the single bill id.
            param.put(entityNumber, new HashSet() {
                {
                    this.add(bizId);
                }
            });
            // A failure in the relation lookup is only counted in stats. The method then carries
            // on with the related-bill helper and BOTP.
            try {
                lkmap = getRelationSource(parameter);
                stats.add("lk get upstreamId");
            } catch (Exception e) {
                //ignore
                stats.add("lk get exception");
            }
            if (lkmap != null && !lkmap.isEmpty()) {
                // 单据id存在时，检测单据是否已经记录
                Map<String, HashSet<Long>> retmap = new HashMap();
                // Keeps each bill type with at least one recorded id, together with its whole id
                // set. For example, from {A:[1,2], B:[3]} with only id 2 recorded, the result is
                // {A:[1,2]}.
                for (Map.Entry<String, HashSet<Long>> entry : lkmap.entrySet()) {
                    if (CollectionUtils.isEmpty(entry.getValue())) {
                        continue;
                    }
                    Set<String> idStrs = entry.getValue().stream().map(v -> String.valueOf(v)).collect(Collectors.toSet());
                    //根据单据id，查询记录表是否存在数据，存在即可认为是有效数据，可以穿透
                    Set<String> _ctrlIds = queryControlRecord(models, idStrs);

                    if (_ctrlIds != null && !_ctrlIds.isEmpty()) {
                        retmap.put(entry.getKey(), entry.getValue());
                    }
                }
                if (!retmap.isEmpty()) {
                    stats.add("lk get upstreamId record");
                    return retmap;
                } else {
                    // No relation source is recorded, so those bills are added to param (new keys
                    // only). The upstream walk and BOTP lookup then also start from them.
                    computIfAbsent(param, lkmap);
                }
            }
        } else if (parameter.getBizId() != null && parameter.getEntityNumber() != null) {
            param.put(parameter.getEntityNumber(), new HashSet() {{
                this.add(IDUtils.toLong(parameter.getBizId()));
            }});
        } else {
            return new HashMap<>();
        }

        // Every id already checked against the record tables. The loop below uses it to detect
        // cycles.
        HashSet<String> queryIds = new HashSet<>(16);
        // 根据param，追溯上游
        try {
            // The current frontier, copied so that clearing it leaves param intact.
            Map<String, HashSet<Long>> relateParam = new HashMap<>(param);

            while (relateParam.entrySet().iterator().hasNext()) {
                Map<String, HashSet<Long>> sourceRelated = getSourceRelated(relateParam);
                log.info("getSourceRelatedlog>>" + JSONUtils.toString(sourceRelated));

                // Cleared before being refilled, so a level with no sources leaves it empty and
                // ends the loop.
                relateParam.clear();
                if (!sourceRelated.isEmpty()) {
                    // 有来源
                    Iterator<Map.Entry<String, HashSet<Long>>> iterator = sourceRelated.entrySet().iterator();

                    Set<String> idStrs = new HashSet<>(16);
                    while (iterator.hasNext()) {
                        Set<String> value = iterator.next().getValue().stream().map(hs -> String.valueOf(hs)).collect(Collectors.toSet());

                        idStrs.addAll(value);
                    }
                    // 检测是否已经循环，如果从本单可以追溯到本单，直接退出循环
                    if (queryIds.containsAll(idStrs)) {
                        break;
                    }
                    Set<String> _ctrlIds = queryControlRecord(models, idStrs);

                    queryIds.addAll(idStrs);
                    if (_ctrlIds != null && !_ctrlIds.isEmpty()) {
                        stats.add("relation get upstream");
                        // Returns this level's full source map, including ids of the same level
                        // that have no record.
                        return sourceRelated;
                    }
                    // This level's sources become the next frontier. param gains only bill types
                    // it lacks, because computIfAbsent never merges ids into an existing key.
                    computIfAbsent(relateParam, sourceRelated);
                    computIfAbsent(param, sourceRelated);
                }
            }
        } catch (Exception e) {
            // Reflection or helper errors land here and are only logged. The BOTP lookup below
            // still runs.
            log.error("search-upstrem-relation-error", e);
        }
        // 没有从lk或关系式单据中查询，尝试查botp
        Iterator<Map.Entry<String, HashSet<Long>>> paramIterator = param.entrySet().iterator();

        Boolean hasRecord = Boolean.FALSE;
        Map<String, HashSet<Long>> sourceIdMap = new HashMap<>();
        // Stops at the first param entry whose link-up tree yields recorded sources. sourceIdMap
        // is overwritten for each entry that has nodes, so the last getSourceIds result (empty or
        // null) is returned when none match.
        while (paramIterator.hasNext() && !hasRecord) {
            Map.Entry<String, HashSet<Long>> next = paramIterator.next();

            List<BFRowLinkUpNode> nodes = loadLinkUpNodes(next);

            // find out all source id.
            if (nodes != null && !nodes.isEmpty()) {
                stats.add("botp get upstreamId record");
                Map<Integer, Map<String, Set<Long>>> sourceIds = Maps.newLinkedHashMap();
                for (BFRowLinkUpNode node : nodes) {
                    // Each top node gets its own visited set. sourceIds is shared, so ids from all
                    // nodes merge by level.
                    Set<Long> _queryIds = new HashSet<>();
                    buildSourceIds(sourceIds, next.getValue(), node, 0, _queryIds);
                }
                // find one level exists record
                sourceIdMap = getSourceIds(sourceIds, models);
                hasRecord = sourceIdMap != null && !sourceIdMap.isEmpty();
            }
        }
        return sourceIdMap;
    }

    protected List<BFRowLinkUpNode> loadLinkUpNodes(Map.Entry<String, HashSet<Long>> next) {
        return BFTrackerServiceHelper.loadLinkUpNodes(next.getKey(), "", next.getValue().toArray(new Long[0]));
    }

    protected Map<String, HashSet<Long>> getRelationSource(final IControlParameter parameter) {
        return BgControlRelationUtils.get().getSource(parameter.getBizObj());
    }

    /**
     * Walks the link-up tree depth first and groups upstream bill ids by depth, then by entity
     * number. Ids from currBillIds are not collected. The walk stops at an already visited bill or
     * at depth 100.
     */
    private void buildSourceIds(Map<Integer, Map<String, Set<Long>>> sourceIds, Set<Long> currBillIds, BFRowLinkUpNode node, int level, Set<Long> _queryIds) {
        if (sourceIds == null || currBillIds == null || node == null || node.getRowId() == null) {
            return;
        }
        if (_queryIds.contains(node.getRowId().getBillId()) || level >= 100) {
            log.info("getsourceid-abort{},{}" + node.getRowId().getBillId(), level);
            return;
        }
        if (!currBillIds.contains(node.getRowId().getBillId())) {
            Map<String, Set<Long>> sourceIdMap = sourceIds.computeIfAbsent(level, f -> Maps.newLinkedHashMap());

            // A row whose table has no definition is left out of the map, but its own sources are
            // still walked.
            TableDefine tableDefine = EntityMetadataCache.loadTableDefine(node.getRowId().getTableId());
            if (tableDefine != null) {
                Set<Long> ids = sourceIdMap.computeIfAbsent(tableDefine.getEntityNumber(), f -> Sets.newHashSet());
                ids.add(node.getRowId().getBillId());
            }
        }
        _queryIds.add(node.getRowId().getBillId());
        if (node.getSNodes() != null) {
            for (Map.Entry<BFRowId, BFRowLinkUpNode> entry : node.getSNodes().entrySet()) {
                buildSourceIds(sourceIds, currBillIds, entry.getValue(), level + 1, _queryIds);
            }
        }
    }

    /**
     * Checks every collected id in one pass, then scans depths from 1 upward and returns only the
     * recorded ids at the nearest depth that has any. Example: depth 1 {X:[10]} unrecorded and
     * depth 2 {Y:[20,21]} with 21 recorded gives {Y:[21]}. Depth 0 is never scanned.
     */
    private Map<String, HashSet<Long>> getSourceIds(Map<Integer, Map<String, Set<Long>>> sourceIds, Collection<BizModel> models) {
        if (sourceIds == null || sourceIds.isEmpty() || models == null || models.isEmpty()) {
            return null;
        }

        Set<String> tmpIds = Sets.newLinkedHashSet();
        for (Map<String, Set<Long>> bizBill : sourceIds.values()) {
            for (Set<Long> billIds : bizBill.values()) {
                for (Long billId : billIds) {
                    tmpIds.add(billId.toString());
                }
            }
        }
        Set<String> hasRecord = queryControlRecord(models, tmpIds);

        Map<String, HashSet<Long>> _sourceIds = Maps.newLinkedHashMap();

        if (!hasRecord.isEmpty()) {
            int count = sourceIds.size();
            for (int level = 1; level <= count; level++) {
                Map<String, Set<Long>> tmpMap = sourceIds.get(level);
                if (tmpMap != null) {
                    for (Map.Entry<String, Set<Long>> bills : tmpMap.entrySet()) {
                        for (Long billId : bills.getValue()) {
                            if (hasRecord.contains(billId.toString())) {
                                HashSet<Long> _sourceId = _sourceIds.computeIfAbsent(bills.getKey(), f -> new HashSet<>());
                                _sourceId.add(billId);
                            }
                        }
                    }
                    if (!_sourceIds.isEmpty()) {
                        return _sourceIds;
                    }
                }
            }
        }
        return _sourceIds;
    }

    /**
     * Returns the union of recorded fbizid values across all models, or null when models or ids
     * are empty. Every caller tests for null.
     */
    private Set<String> queryControlRecord(Collection<BizModel> models, Set<String> bizBillIds) {
        if (models != null && !models.isEmpty() && bizBillIds != null && !bizBillIds.isEmpty()) {
            log.info("bgControlData.size=" + models.size());

            Set<String> hasRecord = Sets.newHashSetWithExpectedSize(bizBillIds.size());
            for (BizModel bizModel : models) {
                queryControlRecord(bizBillIds, hasRecord, bizModel);
            }
            return hasRecord;
        }
        return null;
    }

    /**
     * Runs one query per model against that model's own record table. fbizid is read as a string,
     * which is why callers convert ids with String.valueOf.
     */
    private void queryControlRecord(Set<String> bizBillIds, Set<String> hasRecord, BizModel bizModel) {
        // find exists
        SqlBuilder sql = new SqlBuilder();
        sql.append("select distinct fbizid from ");
        sql.append(bizModel.getBgControlRecordTable());
        sql.append(" where ");
        sql.appendIn("fbizid", bizBillIds.toArray());

        // try-with-resources closes the DataSet even when reading a row fails.
        try (DataSet ds = DB.queryDataSet("querySourceIds", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    hasRecord.add(row.getString("fbizid"));
                }
            }
        }
    }


    //---------------------------

    public void checkSource() {
        // A bill without a business object is not checked.
        if (getParameter() == null || getParameter().getBizObj() == null) {
            return;
        }

        // 反关联业务
        if (getParameter().getDataManager().getSourceBizUnit() != null
                && !getParameter().getDataManager().getSourceBizUnit().isEmpty()) {
            // Source units are already present, so the bill is linked and no entry check is
            // needed.
            return;
        }

        // 业务校验
        switch (getParameter().getEntityNumber()) {
            // Each array starts with the entry property name; any further elements are keys into
            // the source unit map, tried in order.
            case "er_dailyreimbursebill":
            case "er_publicreimbursebill":
                checkBillEntry(new String[]{"writeoffapply"}, new String[]{"writeoffmoney"});
                break;
            case "er_tripreimbursebill":
                checkBillEntry(new String[]{"clearloanentry"});
                break;
            default:
                break;
        }
    }

    /**
     * 检查单据体，并确保有 关联业务
     *
     * @param entries
     */
    private void checkBillEntry(String[]... entries) {
        if (entries == null || entries.length == 0) {
            return;
        }
        // If the entry has rows and the source map is non-null, the first key with a non-empty id
        // set satisfies the check, and otherwise errorErLoanBill is called. A one-element array
        // such as clearloanentry checks no key, so any rows in that entry raise the error.
        for (String[] entry : entries) {
            Object obj = getParameter().getBizObj().get(entry[0]);

            if (obj instanceof DynamicObjectCollection) {
                if (!((DynamicObjectCollection) obj).isEmpty()) {
                    if (getParameter().getDataManager().getSourceBizUnit() != null) {
                        HashSet<Long> sourceIds = null;
                        for (int i = 1; i < entry.length; i++) {
                            if (sourceIds == null || sourceIds.isEmpty()) {
                                sourceIds = getParameter().getDataManager().getSourceBizUnit().get(entry[i]);
                            }
                        }

                        if (sourceIds == null || sourceIds.isEmpty()) {
                            ControlException.errorErLoanBill();
                        }
                    }
                }
            }
        }
    }

    //---------------------------

    protected void lock(LockHandler handler) {
        // A null handler means nothing to lock. Otherwise the handler is marked as needing a lock
        // before Lock.doLock runs.
        if (handler == null) {
            return;
        }
        handler.setNeedLock(true);
        Lock.doLock(handler);
    }

    /**
     * Loads RelatedBillHelper by name at run time and calls its static relatedBill(Map). Every
     * reflection exception is thrown to the caller, and getSourceBillsV2 logs it there.
     */
    protected Map<String, HashSet<Long>> getSourceRelated(Map<String, HashSet<Long>> billMap) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        //将反关联的异常抛出,由上层进行控制
        String classPath = "kd.bos.ext.fi.bill.RelatedBillHelper";
        Class<?> clazz = Class.forName(classPath);
        Method method = clazz.getMethod("relatedBill", Map.class);
        return (Map<String, HashSet<Long>>) method.invoke(null, billMap);
    }

    /**
     * Copies only keys missing from m1. Existing keys keep their own sets, and copied sets are the
     * same objects as in m2, not copies.
     */
    private void computIfAbsent(Map<String, HashSet<Long>> m1, Map<String, HashSet<Long>> m2) {
        Iterator<Map.Entry<String, HashSet<Long>>> iterator = m2.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, HashSet<Long>> next = iterator.next();
            if (!m1.containsKey(next.getKey())) {
                m1.put(next.getKey(), next.getValue());
            }
        }
    }

    //---------------------------

    // 校验结果
    protected void checkResult(IControlParameter parameter) {

        // The result must be set before this check.
        if (parameter == null || parameter.getResult() == null) {
            throw new NullPointerException("not control result.");
        }

        // 不计算余额时，此处不做超控处理
        if (!parameter.getControlManager().isCalcBalance()) {
            return;
        }

        // A BEYOND result builds the budget-not-enough message, records it in stats and as a
        // level-2 control-result detail, then throws. Any other result is logged as a successful
        // request.
        if (parameter.getResult().getResult().getNumber().equals(ControlResultEnum.BEYOND.getNumber())) {
            List<IResultCause> causeList = parameter.getResult().getCause();

            String entityNumber = parameter.getEntityNumber();
            Boolean showBeyondMessage = parameter.getResult().getShowBeyondMessage();
            String typeNumber = ControlMessageTypeEnum.BUDGET_NOT_ENOUGH.getNumber();

            String controlMessage = BgControlUtils.getControlMessage(causeList, entityNumber, showBeyondMessage, typeNumber);
            getStats().addInfo(controlMessage);

            // 超控日志
            BgControlLogUtils.addDetail(getStats(), ControlLogTypeEnum.CONTROLRESULT, 2, null, controlMessage, null, false);
            ControlException.errorOutOfBalance(controlMessage);
        } else {
            // Tries bizNo, then getBizNumber with any Throwable ignored, then falls back to an
            // empty string.
            String bizno = getParameter().getBizNo();
            if (bizno == null) {
                try {
                    bizno = getParameter().getBizNumber();
                } catch (Throwable e) {
                }
            }
            if (bizno == null) {
                bizno = "";
            }

            BgControlLogUtils.addDetail(getStats(), ControlLogTypeEnum.CONTROLRESULT, 0, parameter.getResult().getCode(), ControlException.requestBudget(bizno), null, false);
            getStats().addInfo(ControlException.requestBudget(bizno));
        }
    }
}
