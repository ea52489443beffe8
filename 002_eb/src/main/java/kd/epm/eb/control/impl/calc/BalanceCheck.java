/*
 * Checks the budget balance for a business document and builds the budget control records it
 * produces. calc() gathers the ids of the document and its sources, loads their existing records,
 * and for occupation and execute params calls occupationRequest. occupationRequest deducts each
 * request from earlier source occupations period by period; when the document already carries
 * records, it hands the new ones to diffCalControlRecod, which keeps only differences. calc then
 * sums amounts by budget key, group key and parent member, lets each IControlParam compute its
 * balance, and writes PASS or BEYOND into the parameter's result. setParameter and
 * setControlParams must be called first, and new records accumulate in bgControlRecords.
 */
package kd.epm.eb.control.impl.calc;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BooleanProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.BillFieldTypeEmum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.ChangeTypeServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.EntityUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IControlAmount;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.AbstractBgControlRecord;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.impl.model.BgControlSetting;
import kd.epm.eb.control.impl.model.ControlOccRecord;
import kd.epm.eb.control.impl.model.ControlOccValue;
import kd.epm.eb.control.impl.model.ResultCause;
import kd.epm.eb.control.utils.BalanceCheckUtils;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgControlParamUtils;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgControlRuleUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.control.utils.BgRegisterUtils;

/**
 * Holds per-run state: the parameter, the params, the shared createTime and changeTypes cache, and
 * the bgControlRecords list, which is only ever appended to, so reusing an instance keeps records
 * from earlier runs.
 */
public class BalanceCheck {
    private static Log log = LogFactory.getLog(BalanceCheck.class);
    // 是否需要占用
    private boolean isNeedOccupation = true;

    /**
     * When set to false, calc never calls occupationRequest, so no records are built and
     * currRecords stays empty; the flag is also passed to
     * BalanceCheckUtils.handleBalanceCheckControlParam.
     */
    public void setNeedOccupation(boolean isNeedOccupation) {
        this.isNeedOccupation = isNeedOccupation;
    }

    /**
     * Shared log collector given to the constructor; calc, occupationRequest and
     * setBillWarningStatus append trace lines to it, and calc also hands it to BgControlData and
     * every BalanceCheckUtils roll-up.
     */
    private LogStats stats = null;

    protected LogStats getStats() {
        return stats;
    }

    // 预算体系
    private IControlParameter parameter = null;

    /**
     * Fluent setter; calc returns false without touching any result when this was never set.
     */
    public BalanceCheck setParameter(IControlParameter parameter) {
        this.parameter = parameter;
        return this;
    }

    public IControlParameter getParameter() {
        return parameter;
    }

    // 预算占用控制参数
    private Collection<IControlParam> controlParams = null;

    /**
     * calc returns false when this is null or empty. The collection is iterated many times, and
     * its iteration order decides which param comes first in the standard-mode warning fallback at
     * the end of calc.
     */
    public BalanceCheck setControlParams(Collection<IControlParam> controlParams) {
        this.controlParams = controlParams;
        return this;
    }

    public Collection<IControlParam> getControlParams() {
        return controlParams;
    }

    // 预算生成的管控记录，后续需要回写
    private Collection<BgControlRecord> bgControlRecords = new ArrayList<>();

    /**
     * Returns the live list that occupation, request, occupationRequest, diffCalControlRecod and
     * the execute netting step append to; callers read it after calc.
     */
    public Collection<BgControlRecord> getBgControlRecords() {
        return bgControlRecords;
    }

    public BalanceCheck(LogStats stats) {
        this.stats = stats;
    }

    /**
     * Equivalent to the constructor; each call gives a fresh instance with an empty record list
     * and a fresh createTime.
     */
    public static BalanceCheck getInterface(LogStats stats) {
        return new BalanceCheck(stats);
    }

    // 对未绑定动态事项变动维度的，缓存预算的默认事项变动值
    private Map<Long, Map<String, Map<String, Object>>> changeTypes = new HashMap<>();
    // 管控时间
    private Date createTime = new Date();

    // 历史管控预算占用与执行
    private List<BgControlRecord> historyRecords = null;

    /**
     * Holds a copy of the list loaded in calc, or null when the query returned null, and is null
     * until calc has run. Only the list is copied: diffCalControlRecod later negates amounts and
     * sets delete flags on these same record objects.
     */
    public List<BgControlRecord> getHistoryRecords() {
        return historyRecords;
    }

    /**
     * Runs the whole check. It returns true unless some param is still beyond budget while either
     * balance validation is on or its setting forbids exceeding; it returns false early when the
     * parameter or params are missing.
     */
    public boolean calc() {
        // With no parameter or no params there is nothing to check, so false is returned and the
        // result object is left untouched.
        if (getParameter() == null || getControlParams() == null || getControlParams().isEmpty())
            return false;

        // 为占用且是写入方案 参数
        Map<Long, Set<String>> unitWriteOffIds = new HashMap<>(10);
        // Write-off params whose target scheme id is set are keyed by model key, then by scheme
        // id, to the business ids they refer to.
        Map<Long, Map<Long, Set<String>>> nounitWriteSchemIds = new HashMap<>();

        // Only write-off params are indexed. Those with a non-null target scheme go into
        // nounitWriteSchemIds; the rest go into unitWriteOffIds keyed by model. occupationRequest
        // never deducts from a source whose id appears in the map that applies to a param.
        for (IControlParam controlParam : getControlParams()) {
            if (!controlParam.isWriteOffs()) {
                continue;
            } else {
                if (IDUtils.isNotNull(controlParam.getTargetSchemeId())) { // 不为0 为写入方案
                    nounitWriteSchemIds.computeIfAbsent(controlParam.getBizModel().getKey(), f -> new HashMap<>(10)).computeIfAbsent(controlParam.getTargetSchemeId(), g -> new HashSet<>(10)).add(controlParam.getRefBizId());
                } else {
                    unitWriteOffIds.computeIfAbsent(controlParam.getBizModel().getKey(), f -> new HashSet<>(10)).add(controlParam.getRefBizId());
                }
            }
        }

        // Insertion order matters: the current bizId goes in first, then source units, source ids,
        // sourceamount ids and the upstream id; the set drops duplicates.
        Set<String> bizIds = Sets.newLinkedHashSet();
        bizIds.add(getParameter().getBizId());
        // Each source business unit id, a Long, is stored as a String so it compares equal to
        // record bizIds.
        if (getParameter().getDataManager().getSourceBizUnit() != null) {
            for (HashSet<Long> sIds : getParameter().getDataManager().getSourceBizUnit().values()) {
                for (Long sId : sIds) {
                    bizIds.add(String.valueOf(sId));
                }
            }
        }
        // 历史版本 增加 变更单和历史业务单据
        Map<String, Set<String>> sources = EntityUtils.getSourceIds(getParameter().getBizObj());
        // Empty ids are skipped, and ids already present are ignored by the set.
        for (Set<String> ids : sources.values()) {
            for (String id : ids) {
                if (StringUtils.isNotEmpty(id)) {
                    bizIds.add(id);
                }
            }
        }

        //源单控制金额，如果有源单控制金额里面，将来源单据bizid全部考量进来
        List<Map<String, Object>> objMaps = getParameter().getBizObjMaps();
        // Each row either names one sourceid or, when that is empty, carries a sourceamount list
        // whose non-null id entries are added; a row with neither adds nothing.
        if (objMaps != null) {
            List<Map<String, Object>> _sourceAmounts = null;
            for (Map<String, Object> entry : objMaps) {
                String _sourceId = (String) entry.get("sourceid");
                if (StringUtils.isNotEmpty(_sourceId)) {
                    bizIds.add(_sourceId);
                } else {
                    _sourceAmounts = (List<Map<String, Object>>) entry.get("sourceamount");
                    if (_sourceAmounts == null || _sourceAmounts.isEmpty())
                        continue;
                    for (Map<String, Object> subMap : _sourceAmounts) {

                        if (subMap.get("id") != null)
                            bizIds.add(String.valueOf(subMap.get("id")));
                    }
                }
            }
        }

        // 获取前序事项id
        if (StringUtils.isNotEmpty(getParameter().getDataManager().getUpstreamId())) {
            // The upstream item id is the last id added, so it comes last in the deduction order.
            bizIds.add(getParameter().getDataManager().getUpstreamId());
        }

        // Logged before querying so the id set shows up in the trace even when the query fails.
        getStats().addInfo("bizIds = " + JSON.toJSONString(bizIds));
        // Loads existing control records for every collected id within the data manager's model.
        List<BgControlRecord> records = BgControlRecordUtils.query(bizIds, getParameter().getDataManager().getModel(), true);

        // 历史占用统计版本 为保留报告链数据，此记录更新不做处理
        if (records != null) {
            // A null result leaves historyRecords null, not empty, so callers must check for null.
            historyRecords = new ArrayList<>(records);
        } else {
            historyRecords = null;
        }

        // Only a non-empty result is logged.
        if (records != null && !records.isEmpty()) {
            getStats().addInfo("recordsSize = " + records.size());
        }

        // 统计已占用的 回冲
        List<BgControlRecord> writeOffRecords = records == null ? new ArrayList<>(1) : records.stream().filter(k -> {
            // When the control manager returns budget, records of the current document are dropped
            // from the set passed to occupationRequest; otherwise every loaded record is kept.
            if (getParameter().getControlManager().isReturnBudget()) {
                return !k.getBizId().equals(getParameter().getBizId());
            } else {
                return true;
            }
        }).collect(Collectors.toList());

        // Reset here so every record built in this run carries one timestamp.
        createTime = new Date();
        List<IControlParam> occupations = new ArrayList<>();
        List<IControlParam> executes = new ArrayList<>();
        List<IControlParam> writeOffs = new ArrayList<>();
        // Write-off params are gathered first so they can be appended to both the occupation list
        // and the execute list below.
        for (IControlParam controlParam : getControlParams()) {
            if (!controlParam.isWriteOffs()) {
                continue;
            } else {
                writeOffs.add(controlParam);
            }
        }
        // Non-write-off params are split by control type. NOTCONTROL params enter neither list, so
        // they build no records, but they still take part in the sums that follow.
        for (IControlParam controlParam : getControlParams()) {
            if (controlParam.isWriteOffs()) {
                continue;
            } else {
                if (controlParam.getControlType() == ControlTypeEnum.OCCUPATION) {
                    occupations.add(controlParam);
                } else if (controlParam.getControlType() == ControlTypeEnum.EXECUTE) {
                    executes.add(controlParam);
                } else if (controlParam.getControlType() == ControlTypeEnum.NOTCONTROL) {// 暂时无用，预留
                }
            }
        }

        // Ordered ids from calcControlBizIds merged with bizIds without duplicates;
        // occupationRequest draws on prior documents in this order.
        LinkedHashSet<String> controlBizIds = calcControlBizIds();
        controlBizIds.addAll(bizIds);
        // Logged after the merge so the trace shows the final deduction order.
        getStats().addInfo("controlBizIds = " + JSONUtils.toString(controlBizIds));

        // Filled by diffCalControlRecod with deleted or negated history records and by the execute
        // netting step; its records are then added to the sums below.
        List<BgControlRecord> currRecords = new ArrayList<>();
        // 构建预算占用管控记录
        if (isNeedOccupation) {
            // Write-offs are appended only when at least one occupation exists. If both lists are
            // non-empty, the same write-off params are passed to both calls.
            if (!occupations.isEmpty()) {
                occupations.addAll(writeOffs);
                // isRequest false selects the occupation path, which uses INITOCC/REVOCC types and
                // the occupation change type.
                occupationRequest(occupations, controlBizIds, writeOffRecords, false, currRecords, unitWriteOffIds, nounitWriteSchemIds);
            }
            // 构建预算执行管控记录
            if (!executes.isEmpty()) {
                executes.addAll(writeOffs);
                // isRequest true selects the execute path with EXECUTE/REVEXEC types and the
                // executed change type.
                occupationRequest(executes, controlBizIds, writeOffRecords, true, currRecords, unitWriteOffIds, nounitWriteSchemIds);
            }
        }
        // 对本次申请进行参数汇总 业务年度+预算元素+预算期间
        // 所有预算表金额汇总占用
        Map<String, BigDecimal> mergeAmends = new TreeMap<>(String::compareTo);
        // Same keys as mergeAmends, but holds adjust-check amounts, only for params whose
        // adjust-check flag is on.
        Map<String, BigDecimal> mergeAdjustCheckAmends = new TreeMap<>(String::compareTo);
        // 组一、组二金额汇总 同时占用一条控制 或所有公有成员一致时
        Map<String, BigDecimal> groupAmends = Maps.newHashMapWithExpectedSize(getControlParams().size());
        // Group-key counterpart of mergeAdjustCheckAmends, fed by grouped and parent-group params
        // that have the adjust-check flag.
        Map<String, BigDecimal> groupAdjustCheckAmends = Maps.newHashMapWithExpectedSize(getControlParams().size());
        // controlParamMap lists the params under each budget key so BalanceCheckUtils can roll
        // them up to parent members; recordMap holds the stamped clones of current records under
        // the same kind of key.
        Map<String, List<IControlParam>> controlParamMap = Maps.newHashMapWithExpectedSize(getControlParams().size());
        Map<String, List<BgControlRecord>> recordMap = Maps.newHashMapWithExpectedSize(getControlParams().size());
        // Params listed per group key, read by calcSumPeriodGroupAmount and the adjust-check group
        // sums.
        Map<String, List<IControlParam>> groupParamMap = Maps.newHashMapWithExpectedSize(getControlParams().size());

        // Write-off-only sums, keyed like mergeAmends and groupAmends, so write-offs can be rolled
        // up on their own.
        Map<String, BigDecimal> mergeAmendswriteoff = new TreeMap<>(String::compareTo);
        Map<String, BigDecimal> groupAmendswriteoff = Maps.newHashMapWithExpectedSize(getControlParams().size());
        // Budget keys and group keys that have at least one occupation param; passed to every
        // roll-up and to each param's calc.
        Set<String> hasOccMemberKeys = new HashSet<>(16);
        // Reset to null for each param so the parent-group comparison only ever sees that param's
        // own group key.
        String groupNoKey = null;

        // Running total of adjust-check amounts per budget key. Each step adds the current merge
        // total, not the single amend: amends 10 then 20 on one key give mergeAdjustCheckAmends 30
        // and totalAdjustAmendMap 10 + 30 = 40.
        Map<String, BigDecimal> totalAdjustAmendMap = new HashMap<>(16);

        //预构建备用维度数据
        Map<Long, Map<String, Member>> budetMembers = new HashMap<>(1);
        // For each model key, the first param seen supplies the DataType, Version and ChangeType
        // members; later params of the same model are ignored.
        if (!getControlParams().isEmpty()) {
            for (IControlParam controlParam : getControlParams()) {
                Long modelKey = controlParam.getBizModel().getKey();
                if (!budetMembers.containsKey(modelKey)) {
                    Map<String, Member> memberMap = budetMembers.getOrDefault(modelKey, new HashMap<>());
                    memberMap.put(SysDimensionEnum.DataType.getNumber(), controlParam.getMember(true, SysDimensionEnum.DataType.getNumber()));
                    memberMap.put(SysDimensionEnum.Version.getNumber(), controlParam.getVersion(true));
                    memberMap.put(SysDimensionEnum.ChangeType.getNumber(), controlParam.getChangeType(true));
                    budetMembers.put(modelKey, memberMap);
                }
            }
        }
        // 设置历史管控记录参数，用于获取数据
        if (!budetMembers.isEmpty() && CollectionUtils.isNotEmpty(currRecords)) { // 主要用于获取额度占用、管控记录
            // Each current record is taken through getClone and stamped with its model's three
            // members before keying, so its key is built the same way as the params' budget keys
            // and history adds into the same sums.
            for (BgControlRecord record : currRecords) {
                Long modelKey = record.getBizModel().getKey();
                Map<String, Member> memberMap = budetMembers.get(modelKey);
                // Records of a model with no param in this run have no members to stamp and are
                // left out of the sums.
                if (memberMap == null) {
                    continue;
                }
                record = record.getClone();
                record.setMember(memberMap.get(SysDimensionEnum.Version.getNumber()));
                record.setMember(memberMap.get(SysDimensionEnum.ChangeType.getNumber()));
                record.setMember(memberMap.get(SysDimensionEnum.DataType.getNumber()));

                // getMemberKey(false) on the stamped clone has to produce the same string as
                // getMemberKeyByBudget on a param, or history and request amounts land under
                // different keys.
                String dataKey = record.getMemberKey(false);
                BigDecimal amend = mergeAmends.computeIfAbsent(dataKey, f -> BigDecimal.ZERO);
                amend = amend.add(record.getAmount());
                mergeAmends.put(dataKey, amend);
                // 按预算维度+业务+汇总预算占用
                if (!recordMap.containsKey(dataKey)) {
                    recordMap.put(dataKey, new ArrayList<>(10));
                }
                recordMap.get(dataKey).add(record);
            }
        }
        // 汇总管控数据 包含历史数据+本次管控数据（若有）
        for (IControlParam controlParam : getControlParams()) {
            // Every param is summed here, write-offs included, on top of any history already
            // placed under the key.
            String dataKey = controlParam.getMemberKeyByBudget();
            BigDecimal amend = mergeAmends.computeIfAbsent(dataKey, f -> BigDecimal.ZERO);
            amend = amend.add(controlParam.getAmend());
            mergeAmends.put(dataKey, amend);
            // Write-off amounts are also kept apart so their roll-up can run separately.
            if (controlParam.isWriteOffs()) { // 回冲
                amend = mergeAmendswriteoff.computeIfAbsent(dataKey, f -> BigDecimal.ZERO);
                amend = amend.add(controlParam.getAmend());
                mergeAmendswriteoff.put(dataKey, amend);
            }
            if (controlParam.isOccupation()) {
                hasOccMemberKeys.add(dataKey);
            }
            // Adjust-check amounts are summed on their own, and totalAdjustAmendMap later
            // overwrites each param's adjust-check amend through
            // handleControlParamMapBySameBgDataKey.
            if (controlParam.getAdjustCheckFlag()) {
                BigDecimal adjustCheckAmend = mergeAdjustCheckAmends.computeIfAbsent(dataKey, f -> BigDecimal.ZERO);
                adjustCheckAmend = adjustCheckAmend.add(controlParam.getAdjustCheckAmend());
                mergeAdjustCheckAmends.put(dataKey, adjustCheckAmend);
                BigDecimal totalAdjustAmend = totalAdjustAmendMap.computeIfAbsent(dataKey, f -> BigDecimal.ZERO);
                totalAdjustAmend = totalAdjustAmend.add(adjustCheckAmend);
                totalAdjustAmendMap.put(dataKey, totalAdjustAmend);
            }

            // The list collects every param sharing a budget key, for dependent control and for
            // rolling up to parent members.
            List<IControlParam> params = controlParamMap.computeIfAbsent(dataKey, f -> Lists.newArrayList());
            // 用于依赖控制
            params.add(controlParam);


            // 查找组一、组二参数---groupNoHasNoEqualsDims
            int groupNo = controlParam.getSetting().getGroupNo();
            groupNoKey = null;
            // A group number of zero or less means the param belongs to no group, and only the
            // parent-group loop below can give it group keys.
            if (groupNo > 0) {
                // 公有维度成员（组公有成员：组下所有预算，<组内全部条目维度交集> 前13列 预算维度，固定跳过可录入的，业务单据无）
                Map<Long, Set<String>> oboMemberNumberMap = controlParam.getSetting().getOboMemberNumberMap();
                List<Long> oboDims = controlParam.getSetting().getOboDimIds();
                // 生成分组条件 基于管控成员，组不一定与预算一致
                groupNoKey = controlParam.getGroupKey(controlParam, oboMemberNumberMap, oboDims, null);
                amend = groupAmends.computeIfAbsent(groupNoKey, f -> BigDecimal.ZERO);
                amend = amend.add(controlParam.getAmend());
                groupAmends.put(groupNoKey, amend);
                if (controlParam.isWriteOffs()) {
                    amend = groupAmendswriteoff.computeIfAbsent(groupNoKey, f -> BigDecimal.ZERO);
                    amend = amend.add(controlParam.getAmend());
                    groupAmendswriteoff.put(groupNoKey, amend);
                }
                if (controlParam.getAdjustCheckFlag()) {
                    //组合计校验，如果没有自定义维度，就跳过
                    if (controlParam.getAdjustCheckTotalFlag()
                            && (!controlParam.getGroupKeyHasUserDimFlag())) {
                        // This continue moves on to the next param: a grouped param with the total
                        // flag but no user dimension in its group key is left out of groupParamMap
                        // and of the parent-group loop as well.
                        continue;
                    }
                    BigDecimal adjustCheckAmend = groupAdjustCheckAmends.computeIfAbsent(groupNoKey, f -> BigDecimal.ZERO);
                    adjustCheckAmend = adjustCheckAmend.add(controlParam.getAdjustCheckAmend());
                    groupAdjustCheckAmends.put(groupNoKey, adjustCheckAmend);
                }
                params = groupParamMap.computeIfAbsent(groupNoKey, f -> Lists.newArrayList());
                if (controlParam.isOccupation()) {
                    hasOccMemberKeys.add(groupNoKey);
                }
                params.add(controlParam);
            }
            // 查找其他上级组公有成员参数 生成多维混合管控主键
            for (BgControlSetting setting : controlParam.getActParentGroupSetting()) {
                // 公有维度成员（上级组公有成员：组下所有预算，<最底层<组内全部条目维度交集>+父级维度成员> 前13列 预算维度，固定跳过可录入的，业务单据无）
                Map<Long, Set<String>> oboMemberNumberMap = setting.getOboMemberNumberMap();
                List<Long> oboDims = setting.getOboDimIds();
                // 生成分组条件 基于管控成员，组不一定与预算一致
                String _groupNoKey = controlParam.getGroupKey(setting, controlParam, oboMemberNumberMap, oboDims, null);
                // A parent setting that yields the same key as the param's own group is skipped,
                // so the amount is not added twice under one key.
                if (StringUtils.equals(groupNoKey, _groupNoKey)) {
                    continue;
                }
                amend = groupAmends.computeIfAbsent(_groupNoKey, f -> BigDecimal.ZERO);
                amend = amend.add(controlParam.getAmend());
                groupAmends.put(_groupNoKey, amend);
                if (controlParam.isWriteOffs()) {
                    amend = groupAmendswriteoff.computeIfAbsent(_groupNoKey, f -> BigDecimal.ZERO);
                    amend = amend.add(controlParam.getAmend());
                    groupAmendswriteoff.put(_groupNoKey, amend);
                }
                if (controlParam.getAdjustCheckFlag()) {
                    if (controlParam.getAdjustCheckTotalFlag()
                            && (!controlParam.getGroupKeyHasUserDimFlag())) {
                        // Here continue only moves to the next parent setting, unlike the one in
                        // the own-group branch above.
                        continue;
                    }
                    BigDecimal adjustCheckAmend = groupAdjustCheckAmends.computeIfAbsent(_groupNoKey, f -> BigDecimal.ZERO);
                    adjustCheckAmend = adjustCheckAmend.add(controlParam.getAdjustCheckAmend());
                    groupAdjustCheckAmends.put(_groupNoKey, adjustCheckAmend);
                }
                params = groupParamMap.computeIfAbsent(_groupNoKey, f -> Lists.newArrayList());
                if (controlParam.isOccupation()) {
                    hasOccMemberKeys.add(_groupNoKey);
                }
                params.add(controlParam);
            }
        }
        //补齐统计字段
        for (IControlParam controlParam : getControlParams()) {
            // Ensures a group entry exists for every actual period of addup params, so per-period
            // group sums find a slot even where nothing was requested.
            for (BgControlSetting setting : controlParam.getActParentGroupSetting()) {
                Map<Long, Set<String>> oboMemberNumberMap = setting.getOboMemberNumberMap();
                List<Long> oboDims = setting.getOboDimIds();
                // calcHasPeriods must run before getHasActualPeriods is read; a period key already
                // present keeps its amount.
                if (controlParam.isAddup()) {
                    controlParam.calcHasPeriods();
                    for (String actualPeriod : controlParam.getHasActualPeriods()) {
                        // 生成分组条件 基于管控成员，组不一定与预算一致
                        String groupKey = controlParam.getGroupKey(controlParam, oboMemberNumberMap, oboDims, actualPeriod);
                        if (!groupAmends.containsKey(groupKey)) {
                            groupAmends.put(groupKey, BigDecimal.ZERO);
                        }
                    }
                }
            }
        }
        // Turns the current records back into OCCUPATION params and adds their amounts to the
        // group sums, so history also counts toward group limits; it only runs when groups and
        // current records both exist.
        if (!groupAmends.isEmpty() && !currRecords.isEmpty()) {
            try {
                List<IControlParam> controlParams = BgControlRecord.createControlParam(getParameter(), currRecords);
                if (controlParams != null && !controlParams.isEmpty()) {
                    // Every rebuilt param is treated as an occupation, whatever record it came
                    // from.
                    controlParams.forEach(f -> f.setControlType(ControlTypeEnum.OCCUPATION));
                    Map<Long, BizModel> bizModelMap = BgControlUtils.buildBizModelMap(controlParams);
                    BgControlData controlData = new BgControlData(true, null, null, stats);
                    controlData.setBizModels(bizModelMap);
                    Map<Long, List<IControlParam>> paramMap = BgControlUtils.buildParamMap(controlParams);
                    for (List<IControlParam> _param : paramMap.values()) {
                        // Members are filled per model, because buildParamMap splits the rebuilt
                        // params by model key.
                        BgControlParamUtils.get().setParameter(getParameter()).fillMembers(controlData, _param);
                    }
                    // Rules are queried so each rebuilt param gets a setting, and with it the
                    // group number used next.
                    BgControlRuleUtils.getInterface().queryControlRule(controlData, controlParams);
                    for (IControlParam controlParam : controlParams) {
                        int groupNo = controlParam.getSetting().getGroupNo();
                        if (groupNo > 0) {
                            // 公有维度成员（组公有成员：组下所有预算，<组内全部条目维度交集> 前13列 预算维度，固定跳过可录入的，业务单据无）
                            Map<Long, Set<String>> oboMemberNumberMap = controlParam.getSetting().getOboMemberNumberMap();
                            List<Long> oboDims = controlParam.getSetting().getOboDimIds();
                            // 生成分组条件 基于管控成员，组不一定与预算一致
                            groupNoKey = controlParam.getGroupKey(controlParam, oboMemberNumberMap, oboDims, null);
                            BigDecimal amend = groupAmends.computeIfAbsent(groupNoKey, f -> BigDecimal.ZERO);
                            amend = amend.add(controlParam.getAmend());
                            groupAmends.put(groupNoKey, amend);
                            List<IControlParam> params = groupParamMap.computeIfAbsent(groupNoKey, f -> Lists.newArrayList());
                            if (controlParam.isOccupation()) {
                                hasOccMemberKeys.add(groupNoKey);
                            }
                            params.add(controlParam);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure is only logged; the group sums then hold the request params alone.
                log.error("returnRecord-groupMerge-error", e);
            }
        }
        // 汇总各占用维度 父级维度 合计维度值(资金)

        Map<String, Boolean> isEbModelMap = new HashMap<>();
        Map<Long, Set<String>> members = new HashMap<>();
        // Rolls budget-key sums up to parent members twice, first from the params and then from
        // the history records, passing the first result map into the second call; the raw Map cast
        // lets both list types be passed as IControlAmount lists.
        Map<String, BigDecimal> parentAmends = BalanceCheckUtils.calcParentAmount(getStats(), mergeAmends, (Map<String, List<IControlAmount>>) (Map) controlParamMap, isEbModelMap, null, members, hasOccMemberKeys);
        parentAmends = BalanceCheckUtils.calcParentAmount(getStats(), mergeAmends, (Map<String, List<IControlAmount>>) (Map) recordMap, isEbModelMap, parentAmends, members, hasOccMemberKeys);
        // 汇总期间统计
        BalanceCheckUtils.calcSumPeriodAmount(getStats(), mergeAmends, parentAmends, controlParamMap, isEbModelMap, hasOccMemberKeys);
        // Adds period totals to the group sums using the params listed per group key.
        BalanceCheckUtils.calcSumPeriodGroupAmount(getStats(), groupAmends, groupParamMap, hasOccMemberKeys);

        // 回冲汇总父级维度
        Map<String, BigDecimal> parentAmends1 = BalanceCheckUtils.calcParentAmount(getStats(), mergeAmendswriteoff, (Map<String, List<IControlAmount>>) (Map) controlParamMap, isEbModelMap, null, members, hasOccMemberKeys);
        // Same parent and period roll-up for the write-off-only sums, reusing isEbModelMap and
        // members from the first roll-up.
        parentAmends1 = BalanceCheckUtils.calcParentAmount(getStats(), mergeAmendswriteoff, (Map<String, List<IControlAmount>>) (Map) recordMap, isEbModelMap, parentAmends1, members, hasOccMemberKeys);
        BalanceCheckUtils.calcSumPeriodAmount(getStats(), mergeAmendswriteoff, parentAmends1, controlParamMap, isEbModelMap, hasOccMemberKeys);
        BalanceCheckUtils.calcSumPeriodGroupAmount(getStats(), groupAmendswriteoff, groupParamMap, hasOccMemberKeys);
        //允许调剂检验校验维度汇总
        if (getParameter().isHasAdjustCheck()) {
            //根据预算维度对同一个类型数据进行金额回写
            handleControlParamMapBySameBgDataKey(controlParamMap, totalAdjustAmendMap);

            // Runs after the overwrite above, so period sums read the shared adjust-check totals
            // set on each param.
            BalanceCheckUtils.calcSumAdjustCheckPeriodAmount(getStats(), mergeAdjustCheckAmends, controlParamMap);

            // Group counterpart of the adjust-check period sums.
            BalanceCheckUtils.calcSumAdjustCheckPeriodPeriodGroupAmount(getStats(), groupAdjustCheckAmends, groupParamMap);
        }
        //处理标准版余额校验数据
        BalanceCheckUtils.handleBalanceCheckControlParam(getControlParams(), isNeedOccupation);

        // 主数据模型参与控制标识
        Set<String> ebModels = BalanceCheckUtils.getEbModels(getControlParams());
        // 前置设定值处理
        Map<String, Map<String, BigDecimal>> dealmergeAmends = BalanceCheckUtils.beforeDealMergeAmends(mergeAmends, ebModels);
        // Both results come from the same preparation, applied to the normal sums and to the
        // adjust-check sums.
        Map<String, Map<String, BigDecimal>> dealmergeAdjustAmends = BalanceCheckUtils.beforeDealMergeAmends(mergeAdjustCheckAmends, ebModels);
        // 取数及计算
        for (IControlParam controlParam : getControlParams()) {

            controlParam.getSetting().getId();
            // Adjust-check params compute against the adjust-check sums with empty write-off maps;
            // all other params use the full sums together with the write-off sums.
            if (controlParam.getAdjustCheckFlag()) {
                controlParam.calc(mergeAdjustCheckAmends, dealmergeAdjustAmends, new HashMap<>(1), groupAdjustCheckAmends, new HashMap<>(1), controlParam.getSetting().getOboMemberNumberMap(), controlParam.getSetting().getOboDimIds(), hasOccMemberKeys);
            } else {
                controlParam.calc(mergeAmends, dealmergeAmends, mergeAmendswriteoff, groupAmends, groupAmendswriteoff, controlParam.getSetting().getOboMemberNumberMap(), controlParam.getSetting().getOboDimIds(), hasOccMemberKeys);
            }
            // Beyond-budget is cleared when balance calculation is off, when the param is
            // NOTCONTROL, or when it is a write-off, so these params never fail the check below.
            if (controlParam.isBeyondBudget()) {
                if (!getParameter().getControlManager().isCalcBalance() || controlParam.getControlType().getIndex() == ControlTypeEnum.NOTCONTROL.getIndex() || controlParam.isWriteOffs()) {
                    controlParam.setBeyondBudget(false); // 下游不校验
                }
            }
        }
        // Example: one param beyond budget whose setting allows exceeding passes unless balance
        // validation is on; a param whose setting forbids exceeding fails either way.
        Boolean isPass = !getControlParams().stream().anyMatch(param -> param.isBeyondBudget() && (getParameter().getControlManager().isValidBalance() || param.getSetting() != null && !param.getSetting().isBeyond()));
        // 校验不通过时，设置校验不通过原因
        if (getControlParams().stream().anyMatch(param -> param.getSetting() != null && (!param.getSetting().isBeyond()) && param.isBeyondBudget())) {
            // 校验不通过原因
            List<IControlParam> collect = getControlParams().stream().filter(param -> param.getSetting() != null && !param.getSetting().isBeyond() && param.isBeyondBudget()).collect(Collectors.toList());
            // Causes are added for each param whose setting forbids exceeding and is still beyond
            // budget; with balance validation on, params that may exceed are not added as causes
            // in this branch.
            getParameter().getResult().setResult(ControlResultEnum.BEYOND);
            for (IControlParam iControlParam : collect) {
                getParameter().getResult().addCause(ResultCause.createFromControlParam(iControlParam, iControlParam.getSetting().isBeyond()));
            }
        } else {// 在预算执行情况不校验时，不更新校验结果
            // Only when no setting forbids exceeding: with balance validation on, every
            // beyond-budget param becomes a cause.
            if (getControlParams().stream().anyMatch(param -> getParameter().getControlManager().isValidBalance() && param.isBeyondBudget())) {
                getParameter().getResult().setResult(ControlResultEnum.BEYOND);
                List<IControlParam> collect = getControlParams().stream().filter(param -> getParameter().getControlManager().isValidBalance() && param.isBeyondBudget()).collect(Collectors.toList());
                for (IControlParam iControlParam : collect) {
                    getParameter().getResult().addCause(ResultCause.createFromControlParam(iControlParam, iControlParam.getSetting().isBeyond()));
                }
            } else {
                // Reached when nothing is beyond budget in a way that counts, so PASS is set along
                // with the success code.
                getParameter().getResult().setCode("success");
                // 校验通过
                getParameter().getResult().setResult(ControlResultEnum.PASS);
            }
        }

        //是否需要设置标准版预警字段或者专业版标准模式预警信息
        //有预警字段，只能单据里面一种参数规则，还要在单据表，整单只能有一条数据
        //专业版标准模式，就是第一条控制参数预警结果，考虑整单预警，之前已经将预警信息加在了控制结果中，逻辑在上面
        if (getParameter().getControlManager().isStandard()) {

            // In standard mode, the first param flagged for warning marks the bill with "1"; if
            // none is flagged, the first param overall clears it with "0".
            if (getControlParams().stream().anyMatch(param -> param.isBeyondWarning())) {
                IControlParam controlParam = getControlParams().stream().filter(param -> param.isBeyondWarning()).findFirst().get();
                String billId = controlParam.getBizId();
                String formId = getParameter().getEntityNumber();
                if (StringUtils.isNotEmpty(billId)) {
                    // Long.parseLong throws NumberFormatException on a non-numeric bizId, while
                    // the clearing branch uses IDUtils.toLong.
                    setBillWarningStatus(Long.parseLong(billId), formId, getParameter().getBizObj(), "1");
                }
            } else {
                // next() always finds an element here, because calc returns early on an empty
                // collection.
                IControlParam controlParam = getControlParams().iterator().next();
                if (StringUtils.isNotEmpty(controlParam.getBizId())) {
                    setBillWarningStatus(IDUtils.toLong(controlParam.getBizId()), getParameter().getEntityNumber(), getParameter().getBizObj(), "0");
                }
            }
        }
        return isPass;
    }

    /**
     * Sets each param's adjust-check amend to the running total for its budget key; params under
     * keys missing from totalAdjustAmendMap keep their own value.
     */
    private void handleControlParamMapBySameBgDataKey(Map<String, List<IControlParam>> controlParamMap, Map<String, BigDecimal> totalAdjustAmendMap) {
        for (Map.Entry<String, List<IControlParam>> entry : controlParamMap.entrySet()) {
            String key = entry.getKey();
            List<IControlParam> controlParams = entry.getValue();
            for (IControlParam controlParam : controlParams) {
                if (totalAdjustAmendMap.containsKey(key)) {
                    controlParam.setAdjustCheckAmend(totalAdjustAmendMap.get(key));
                }
            }
        }
    }

    /**
     * Rebuilds the same ordered id set as the start of calc: current bizId, source business units,
     * the biz object's source ids, sourceid or sourceamount ids, then the upstream id.
     */
    private LinkedHashSet<String> calcControlBizIds() {
        LinkedHashSet<String> bizIds = Sets.newLinkedHashSet();
        bizIds.add(getParameter().getBizId());
        if (getParameter().getDataManager().getSourceBizUnit() != null) {
            for (HashSet<Long> sIds : getParameter().getDataManager().getSourceBizUnit().values()) {
                for (Long sId : sIds) {
                    // Long ids become Strings so they compare equal to record bizIds.
                    bizIds.add(String.valueOf(sId));
                }
            }
        }
        // 历史版本 增加 变更单和历史业务单据
        Map<String, Set<String>> sources = EntityUtils.getSourceIds(getParameter().getBizObj());
        for (Set<String> ids : sources.values()) {
            for (String id : ids) {
                // Empty ids are skipped, and ids already present are ignored by the set.
                if (StringUtils.isNotEmpty(id)) {
                    bizIds.add(id);
                }
            }
        }

        //源单控制金额，如果有源单控制金额里面，将来源单据bizid全部考量进来
        List<Map<String, Object>> objMaps = getParameter().getBizObjMaps();
        if (objMaps != null) {
            List<Map<String, Object>> _sourceAmounts = null;
            for (Map<String, Object> entry : objMaps) {
                String _sourceId = (String) entry.get("sourceid");
                // A row with a sourceid adds only that id; its sourceamount list is not read.
                if (StringUtils.isNotEmpty(_sourceId)) {
                    bizIds.add(_sourceId);
                } else {
                    _sourceAmounts = (List<Map<String, Object>>) entry.get("sourceamount");
                    if (_sourceAmounts == null || _sourceAmounts.isEmpty())
                        continue;
                    for (Map<String, Object> subMap : _sourceAmounts) {

                        // Ids pass through String.valueOf, so numeric ids match string bizIds.
                        if (subMap.get("id") != null)
                            bizIds.add(String.valueOf(subMap.get("id")));
                    }
                }
            }
        }

        // 获取前序事项id
        if (StringUtils.isNotEmpty(getParameter().getDataManager().getUpstreamId())) {
            bizIds.add(getParameter().getDataManager().getUpstreamId());
        }

        // The caller merges calc's own bizIds into this set.
        return bizIds;
    }

    // 设置单据预警状态
    private void setBillWarningStatus(Long fid, String formId, DynamicObject bizBill, String value) {
        // Looks up the warning field registered for this form. The value "1" or "0" is put into
        // the result's warning map only if the bill has a boolean property of that name; fid is
        // only logged.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("type", "=", BillFieldTypeEmum.WARNING.getNumber()));
        filters.add(new QFilter("fieldtable", "=", formId));
        // A missing registration or a null bill leaves the warning map untouched and logs nothing.
        DynamicObject regDy = QueryServiceHelper.queryOne("eb_bgcontrolbizreg", "number", filters.toArray(new QFilter[0]));
        if (regDy != null && bizBill != null) {
            String fieldName = regDy.getString("number");
            getStats().addInfo("setBillWarningStatusFieldName : " + String.format("fieldName = %s,fid = %s,formid = %s", fieldName, fid, formId));
            // The property is looked up on the data entity type first, then its type is read from
            // the dynamic object type.
            Boolean isContainKey = bizBill.getDataEntityType().getProperties().containsKey(fieldName);
            if (isContainKey) {
                DynamicProperty fieldType = bizBill.getDynamicObjectType().getProperty(fieldName);
                if (fieldType instanceof BooleanProp) {
                    getParameter().getResult().getWarningResult().put(fieldName, value);
                } else {
                    getStats().addInfo(ResManager.loadResFormat("setBillWarningStatusFieldValue : 非布尔类型:%1",
                            "BalanceCheck_0", "epm-eb-business", fieldName));
                }
            } else {
                getStats().addInfo(ResManager.loadResFormat("setBillWarningStatusFieldValue : 不存在属性:%1",
                        "BalanceCheck_1", "epm-eb-business", fieldName));
            }
        }
    }

    // 用于余额查询，添加管控参数后执行
    public void check() {
        // Balance-query path: only params flagged for budget query are calculated, with null sums
        // and empty member maps, so none of calc's aggregated amounts take part and no records are
        // built.
        for (IControlParam controlParam : getControlParams()) {
            if (!controlParam.isQueryBudget())
                continue;
            // 取数及计算
            controlParam.calc(null, null, null, null, null, new HashMap<>(16), new ArrayList<>(16), null);
            // The message is built in a supplier, so toMap runs only when logging is active.
            BgControlLogUtils.infoThread(getStats(), controlParam.isNeedLog(), () -> "queryBalance ControlParam.toMap:" + JSONUtils.toString(controlParam.toMap()));
        }
    }

    /**
     * 构建预算占用管控记录
     */
    protected void occupation(Collection<IControlParam> occupations) {
        // Builds one occupation record per param without deducting from other documents;
        // occupationRequest uses it when there is no history.
        if (occupations == null || createTime == null)
            return;
        BgControlRecord record = null;
        // Sums by full member key leave write-offs out, so applyValue is null only for write-off
        // params.
        Map<String, BigDecimal> sumApplyValues = getSumApplyValue(occupations); // 申请金额汇总值集合
        for (IControlParam occupation : occupations) {
            String ctrlKey = occupation.getMemberKey(false, occupation.getBizModel().getDimensions());
            // The skip condition below reads applyValue only for non-write-offs, so its null value
            // for write-offs is never dereferenced.
            BigDecimal applyValue = sumApplyValues.get(ctrlKey);
            // 回冲金额为0或未开启否定占用且申请汇总为负时不生成记录
            if ((occupation.isWriteOffs() && (occupation.getAmount() == null || occupation.getAmount().compareTo(BigDecimal.ZERO) == 0))
                    || (!occupation.isOnlyCheck() && !occupation.isWriteOffs() && !getParameter().getControlManager().isNegativeOcc() && applyValue.compareTo(BigDecimal.ZERO) < 0)) {
                // Skipped: zero or null write-offs, and params whose key sums below zero while
                // negative occupation is off. Example: amounts 100 and -150 on one key sum to -50,
                // so neither gets a record unless it is only-check.
                continue;
            }
            record = createBgControlRecord(occupation);
            if (record != null) {
                if (occupation.isWriteOffs()) {
                    setWriteoffInfo(record, occupation);
                } else {
                    // Non-write-off records get the occupation change type and INITOCC.
                    record.setMember(ChangeTypeServiceHelper.loadChangeType(ChangeTypeServiceHelper.getOccupation(record.getBizModel(), changeTypes)));
                    record.setOccType(BgControlRecord.OccupationType.INITOCC.getNumber());
                }
                getBgControlRecords().add(record);
            }
        }
    }

    /**
     * Marks the record as a write-off (WOOCC) against the param's entry. OCCUPATION params get the
     * occupation change type; any other control type gets the executed one.
     */
    protected void setWriteoffInfo(BgControlRecord record, IControlParam occupation) {
        record.setRefEntryId(occupation.getEntryId());
        record.setOccType(BgControlRecord.OccupationType.WOOCC.getNumber());
        if (occupation.getControlType() == ControlTypeEnum.OCCUPATION) {
            record.setMember(ChangeTypeServiceHelper.loadChangeType(ChangeTypeServiceHelper.getOccupation(occupation.getBizModel(), changeTypes)));
        } else {
            record.setMember(ChangeTypeServiceHelper.loadChangeType(ChangeTypeServiceHelper.getExecuted(occupation.getBizModel(), changeTypes)));
        }
    }

    /**
     * Sums getAmount per full member key over non-write-off params; every amount must be non-null,
     * since BigDecimal.add throws on null.
     */
    protected Map<String, BigDecimal> getSumApplyValue(Collection<IControlParam> controlParams) {
        Map<String, BigDecimal> applyValues = Maps.newHashMapWithExpectedSize(controlParams.size());
        for (IControlParam controlParam : controlParams) {
            if (controlParam.isWriteOffs())
                continue;
            // 申请金额汇总 + 当
            String actualKey = controlParam.getMemberKey(false, controlParam.getBizModel().getDimensions());
            BigDecimal sumValue = applyValues.computeIfAbsent(actualKey, f -> BigDecimal.ZERO);
            sumValue = sumValue.add(controlParam.getAmount());
            applyValues.put(actualKey, sumValue);
        }
        return applyValues;
    }

    /**
     * True when occupation control is on and some record of bizId already carries the Occupation
     * change type. records must be non-null here.
     */
    private Boolean isReviewOcc(String bizId, Collection<BgControlRecord> records) {
        // 多维管控，预算未做调整才能重新下账
        return getParameter().getControlManager().isOccupation()
                && records.stream().anyMatch(k -> k.getBizId().equals(bizId) && k.getMember(SysDimensionEnum.ChangeType.getNumber()).getNumber().equals("Occupation"));
    }

    /**
     * Execute counterpart: true when execute control is on and bizId already has a record with the
     * Execute change type.
     */
    private Boolean isReviewExec(String bizId, Collection<BgControlRecord> records) {
        // 多维管控，预算未做调整才能重新下账
        return getParameter().getControlManager().isExecute()
                && records.stream().anyMatch(k -> k.getBizId().equals(bizId) && k.getMember(SysDimensionEnum.ChangeType.getNumber()).getNumber().equals("Execute"));
    }

    /**
     * 构建预算占用管控记录，要写入所有申请失败的业务数据，如部分申请成功，也要占用
     */
    protected BgControlRecord createBgControlRecord(IControlParam controlParam) {
        // A null param yields a null record, which every caller skips.
        if (controlParam == null)
            return null;
        // Every record from this method shares createTime, the entity number, the model dimensions
        // and the current operation.
        return BgControlRecord.createFromControlParam(controlParam, getParameter().getEntityNumber(), controlParam.getBizModel().getDimensions(), createTime, getParameter().getOperation());
    }

    /**
     * 构建执行管控记录
     */
    protected void request(Collection<IControlParam> executes) {
        // Builds one record per execute param with no deduction from other documents. Unlike
        // occupation, a negative key sum does not skip a param; only zero or null write-offs are
        // skipped.
        if (executes == null || createTime == null)
            return;
        for (IControlParam execute : executes) {
            BgControlRecord record = createBgControlRecord(execute);
            if (record != null) {
                // The executed change type is resolved before the write-off check, but write-offs
                // take their change type from setWriteoffInfo instead.
                Map<String, Object> changeType = ChangeTypeServiceHelper.getExecuted(execute.getBizModel(), changeTypes);
                if (execute.isWriteOffs()) {
                    if (execute.getAmount() == null || execute.getAmount().compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    setWriteoffInfo(record, execute);
                } else {
                    record.setMember(ChangeTypeServiceHelper.loadChangeType(changeType));
                    record.setOccType(BgControlRecord.OccupationType.EXECUTE.getNumber());
                }

                getBgControlRecords().add(record);
            }
        }
    }

    /**
     * 表体行分单独记录（维度1-13，相同维度，相同金额，相同币别），根据分录下账，反之不下账。
     */
    protected void occupationRequest(Collection<IControlParam> controlParams, Collection<String> bizIds,
                                     Collection<BgControlRecord> records, boolean isRequest, List<BgControlRecord> currRecords,
                                     Map<Long, Set<String>> unitWriteOffIds, Map<Long, Map<Long, Set<String>>> nounitWriteSchemIds) {
        // Builds the records for one mode. With no history it only builds plain records. Otherwise
        // it deducts each param, in period order, from earlier occupations of the documents in
        // bizIds, then keeps everything (first time) or only differences (when isReviewOcc or
        // isReviewExec is set).
        if (controlParams == null || controlParams.isEmpty()) {
            return;
        }
        // Normally already set by the field initializer or calc; this keeps record timestamps
        // non-null.
        if (createTime == null) {
            createTime = new Date();
        }
        // Local log that collects deduction lines and is flushed into stats at the end.
        LogStats mystats = new LogStats("budget-control-log : ");
        // Both flags are computed from the full history before the empty check, so records must be
        // a non-null collection.
        Boolean isReviewOcc = isReviewOcc(parameter.getBizId(), records);
        Boolean isReviewExec = isReviewExec(parameter.getBizId(), records);
        // Without history there is nothing to deduct from or compare against, so plain records are
        // built and both flags are ignored.
        if (records == null || records.isEmpty()) {
            if (isRequest) {
                request(controlParams);
            } else {
                occupation(controlParams);
            }
            return;
        }
        getStats().addInfo("start-occupationRequest-records-size = " + records.size());
        BgControlLogUtils.infoThread(getStats(), true, () -> "start-occupationRequest-records = " + JSON.toJSONString(records));
        // 构建否定占用集合
        Set<String> hasNegativeOcc = new HashSet<>(16);
        // Collects (bizId, model) keys that hold negative occupation; such sources are skipped
        // when deducting.
        BgControlUtils.buildHasNegativeOcc(records, hasNegativeOcc);
        Map<String, String[]> defaultSetting = new HashMap<>(16);
        // True when the current document already holds an Occupation record; the execute netting
        // step at the end only runs in that case.
        boolean hasCurr = hasCurrOccupation(records); // 本事项存在单据内部下账
        Map<String, BgControlRecord> addNewOccupationRecordMap = Maps.newHashMapWithExpectedSize(controlParams.size());
        // Params are ordered by period number, Period for EB-by-model models and BudgetPeriod
        // otherwise, compared as strings; a missing period sorts as "" and comes first, so earlier
        // periods draw on source occupations first.
        List<IControlParam> sortParams = controlParams.stream()
                .sorted(Comparator.comparing(x ->
                        x.getMember(false,x.getBizModel().isEBByModel() ? SysDimensionEnum.Period.getNumber() : SysDimensionEnum.BudgetPeriod.getNumber()) != null ?
                                x.getMember(false,x.getBizModel().isEBByModel() ? SysDimensionEnum.Period.getNumber() : SysDimensionEnum.BudgetPeriod.getNumber()).getNumber() :
                                ""))
                .collect(Collectors.toList());
        // 剩余申请金额
        BigDecimal requestValue = null;
        BigDecimal thisRequestValue = null;
        ControlOccValue occValue;
        BigDecimal deductValue;
        BigDecimal value;
        String memberKey = null;
        // Reused buffer, cleared before each call to occValue.occupation.
        List<ControlOccRecord> controlOccRecords = new ArrayList<>(controlParams.size());
        // Period members from history, keyed as modelId + "!" + periodNumber, used to stamp
        // occPeriod on deduction records.
        Map<String, Member> periodMemberMap = getPeriodMemberMap(records);
        // 业务单据-预算模型-预算-各期间占用统计
        // [bizId,[memberKey,[occPeriod,ControlOccValue]]]
        // memberKey维度数组字符串 occPeriod为期间(从小到大排列)
        Map<String, Map<String, Map<String, ControlOccValue>>> periodMap = null;
        // Remaining request per member key. Deductions shrink it, so a later param on the same key
        // can draw at most what is left.
        Map<String, BigDecimal> sumApplyValues = Maps.newHashMapWithExpectedSize(controlParams.size());
        // *最新管控方式：相同的事项，相同维度，相同的金额同时进多条单据情况，需分别扣减。
        // 1、相同单据分录，相同维度，相同金额，根据下账，反之不下账。-生成负数记录
        // 2、相同单据分录，相同维度，不同金额，根据分录同样的精度规则，生成调整记录。-生成相应的调整记录
        // 3、无需对否定占用过滤
        for (IControlParam controlParam : controlParams) {
            // Write-offs are skipped. Every other param with a model gets its member JSON stamped,
            // but only-check params stay out of the sums.
            if (controlParam.isWriteOffs()) {
                continue;
            }
            // 离线-增加回填当期记录用于先算后审功能
            if (controlParam.getBizModel() != null) {
                controlParam.setBgMemberJson(BgControlRecord.getBudgetMemberJson(controlParam, controlParam.getBizModel().getDimensions()));
                if (controlParam.isOnlyCheck()) {
                    continue;
                }
                // 申请金额汇总 + 当
                memberKey = controlParam.getMemberKey(false, controlParam.getBizModel().getDimensions());
                value = sumApplyValues.computeIfAbsent(memberKey, f -> BigDecimal.ZERO);
                value = value.add(controlParam.getAmount());
                sumApplyValues.put(memberKey, value);
            }
        }

        // Throws when isReviewOcc or isReviewExec holds and the current document has a CLSOCC
        // record, unless deduction is by entry and that record's entry matches none of the params.
        if ((isReviewOcc || isReviewExec)
                && records.stream().anyMatch(k -> parameter.getBizId().equals(k.getBizId())
                && BgControlRecord.OccupationType.CLSOCC.getNumber().equals(k.getOccType()) && (!parameter.getControlManager().getDeductByEntry()
                || controlParams.stream().anyMatch(l -> k.getRefEntryId().equals(l.getEntryId()))))) {
            // 多维管控下单据如存在关闭的分录,禁止下账
            ControlException.errorReviewOccClosed();
        }
        // Logged after the sums are built so the trace shows the starting remaining amounts.
        BgControlLogUtils.infoThread(getStats(), true, () -> "controlParams>>" + JSONUtils.toString(sumApplyValues));
        // 源单元素-业务单据分录 特殊占用参数
        Map<String, Map<String, BigDecimal>> sourceamounts = new HashMap<>(10);
        // Carries over between params; getRecordPeriod receives whatever the latest sourceamount
        // parse left, and it stays FALSE when no sourceamount list was parsed.
        Boolean isWriteOffByEntry = Boolean.FALSE;
        // 新增占用记录
        List<BgControlRecord> addNewRecords = new ArrayList<>(sortParams.size());
        for (int i = 0; i < sortParams.size(); i++) {
            IControlParam controlParam = sortParams.get(i);
            // A final copy of the index, needed inside the logging lambdas.
            int paramIndex = i + 0;
            // In occupation mode, write-offs are handled after this loop; in execute mode they get
            // their record here.
            if (controlParam.getBizModel() == null || (!isRequest && controlParam.isWriteOffs())) {
                continue;
            }
            memberKey = controlParam.getMemberKey(false, false, controlParam.getBizModel().getDimensions());
            // null when the key has no sum, for example for only-check params or write-offs.
            value = sumApplyValues.get(memberKey);
            BgControlLogUtils.info(getStats(), controlParam.isNeedLog(), true, paramIndex + ".memberKey>>" + memberKey + ",membervalue=" + value);
            boolean isNocc = false;
            // 否定占用
            if (value != null && value.compareTo(BigDecimal.ZERO) < 0 && !isRequest && !controlParam.isOnlyCheck()) {
                if (!getParameter().getControlManager().isNegativeOcc()) {
                    continue;// 全额否定占用，允许占用
                }
                isNocc = true;
            }
            // A record is built for only-check params, in execute mode, for non-zero amounts, or
            // for a zero amount when isReviewOcc is set, so a line cut to zero still reaches
            // diffCalControlRecod and yields its negative difference.
            if (controlParam.isOnlyCheck() || isRequest || controlParam.getAmount().compareTo(BigDecimal.ZERO) != 0
                    || isReviewOcc && controlParam.getAmount().compareTo(BigDecimal.ZERO) == 0) {
                BgControlRecord record = createBgControlRecord(controlParam);
                if (record == null) {
                    continue;
                }
                // 先占用本预算体系
                if (!controlParam.isWriteOffs()) {
                    // The change type and record type follow the mode; the review flags switch
                    // INITOCC or EXECUTE to REVOCC or REVEXEC.
                    if (isRequest) {
                        record.setMember(ChangeTypeServiceHelper.loadChangeType(ChangeTypeServiceHelper.getExecuted(controlParam.getBizModel(), changeTypes)));
                        record.setOccType(isReviewExec ? BgControlRecord.OccupationType.REVEXEC.getNumber() : BgControlRecord.OccupationType.EXECUTE.getNumber());
                    } else {
                        record.setMember(ChangeTypeServiceHelper.loadChangeType(ChangeTypeServiceHelper.getOccupation(controlParam.getBizModel(), changeTypes)));
                        record.setOccType(isReviewOcc ? BgControlRecord.OccupationType.REVOCC.getNumber() : BgControlRecord.OccupationType.INITOCC.getNumber());
                    }
                } else {// 先回冲本预算体系
                    // 源单据占用
                    if (controlParam.getControlType() == ControlTypeEnum.OCCUPATION) {
                        // The write-off change type follows the param's own control type, while
                        // the occ type is always WOOCC.
                        record.setMember(ChangeTypeServiceHelper.loadChangeType(ChangeTypeServiceHelper.getOccupation(controlParam.getBizModel(), changeTypes)));
                    } else {
                        record.setMember(ChangeTypeServiceHelper.loadChangeType(ChangeTypeServiceHelper.getExecuted(controlParam.getBizModel(), changeTypes)));
                    }
                    record.setOccType(BgControlRecord.OccupationType.WOOCC.getNumber());
                    record.setRefEntryId(controlParam.getEntryId());
                    // These records get writeOffType "writeoffscheme" + Occupation/Execute, while
                    // deduction records below get plain "Occupation" or "Execute";
                    // diffCalControlRecod tells them apart with startsWith("writeoffscheme").
                    String changeType = parameter.getControlManager().isOccupation() ? "Occupation" : "Execute";
                    record.setWriteOffType("writeoffscheme" + changeType);
                }
                addNewRecords.add(record);
            }
            // 源单-业务单据分录数据先提取并且过滤不在源单内的数据

            // 源单控制参数打包
            // 开启源单控制，获取源单控制然后扣减。没开启，走之前占用逻辑。
            if (isNocc || controlParam.isWriteOffs() || controlParam.isOnlyCheck()) {
                // Negative-occupation, write-off and only-check params build at most their own
                // record; they never deduct from source documents and their amend is left as it
                // was.
                continue;
            }
            // Parses the sourceamount list into sourceamounts: bizId to (bizId or entryId) to
            // amount. It runs only outside standard mode, when sourceamount is a List and sourceid
            // is empty.
            try {
                sourceamounts.clear();
                if (!getParameter().getControlManager().isStandard() && controlParam.getPropValueMap().get("sourceamount") instanceof List && StringUtils.isEmpty((String) controlParam.getPropValueMap().get("sourceid"))) {
                    List<Map<String, Object>> _sourceAmounts = (List<Map<String, Object>>) controlParam.getPropValueMap().get("sourceamount");
                    String bizId = null;
                    BigDecimal amount = null;
                    Set<String> rBizIds = new HashSet<>(16);
                    Set<String> rentryBizIds = new HashSet<>(16);
                    for (Map<String, Object> subMap : _sourceAmounts) {
                        // A row without an amount stores null, which later means the remaining
                        // request is used for that source.
                        if (!subMap.containsKey("amount")) {
                            amount = null;
                        } else {
                            // Parsed through its String form; non-numeric text throws
                            // NumberFormatException, caught below and reported through errorOther.
                            amount = new BigDecimal(String.valueOf(subMap.get("amount")));
                        }
                        // String.valueOf turns a missing id into the string "null".
                        bizId = String.valueOf(subMap.get("id"));
                        String entityNumber = !subMap.containsKey("bostype") ? null : subMap.get("bostype").toString();
                        // Loads the registration settings for the row's entity type into
                        // defaultSetting, which is shared across params.
                        BgRegisterUtils.loadDefaultSetting(defaultSetting, entityNumber);
                        Map<String, BigDecimal> amounts = sourceamounts.getOrDefault(bizId, new HashMap<>());

                        if (defaultSetting.containsKey(entityNumber)) {
                            String[] props = defaultSetting.get(entityNumber);
                            // Deduction by entry needs both the registration setting and every
                            // source record without refBizId having an entry id; allMatch on an
                            // empty stream is true, so a source with no such records still counts
                            // as by entry.
                            isWriteOffByEntry = BgRegisterUtils.isDeductByEntry(props);
                            if (isWriteOffByEntry) {
                                // 校验是否为业务分录
                                String sbizId = bizId;
                                isWriteOffByEntry = records.stream().filter(k -> k.getBizId().equals(sbizId) && StringUtils.isEmpty(k.getRefBizId()))
                                        .allMatch(k -> StringUtils.isNotEmpty(k.getEntryId()));
                            }
                        } else {
                            isWriteOffByEntry = Boolean.FALSE;
                        }

                        // By entry, amounts are keyed by entryId and a repeated bizId#entryId
                        // throws; otherwise they are keyed by bizId and a repeated bizId throws.
                        if (subMap.get("entryId") != null && isWriteOffByEntry) {
                            String entryId = subMap.get("entryId").toString();
                            if (StringUtils.isEmpty(entryId)) {
                                ControlException.entryIdMustInput();
                            }
                            if (rentryBizIds.contains(bizId + "#" + entryId)) {
                                ControlException.errorSourceAmountParam();
                            }
                            rentryBizIds.add(bizId + "#" + entryId);
                            amounts.put(entryId, amount);
                            sourceamounts.put(bizId, amounts);
                        } else {
                            if (rBizIds.contains(bizId)) {
                                ControlException.errorSourceAmountParam();
                            }
                            rBizIds.add(bizId);
                            amounts.put(bizId, amount);
                            sourceamounts.put(bizId, amounts);
                        }
                        // A by-entry row without entryId has already been stored under its bizId
                        // above, then this check throws.
                        if (isWriteOffByEntry && subMap.get("entryId") == null) {
                            ControlException.entryIdMustInput();
                        }
                    }
                }
            } catch (KDBizException ex) {
                // Business exceptions pass through unchanged; any other failure clears the parsed
                // amounts and is logged before errorOther is called.
                throw ex;
            } catch (Throwable e) {
                sourceamounts.clear();
                log.info("FIELD_SOURCE_AMOUNTS_ERROR", e);
                ControlException.errorOther(e);
            }
            // 期间占用统计
            if (periodMap == null) {
                // The first pass builds periodMap from all history plus temporary write-off
                // records for the write-off params; later passes send no records and only the
                // shared addNewOccupationRecordMap, which is cleared after every call.
                List<BgControlRecord> allrecords = new ArrayList<>();
                if (records != null) {
                    allrecords.addAll(records);
                }
                for (IControlParam param : controlParams) {
                    if (param.isWriteOffs()) {
                        BgControlRecord r = createBgControlRecord(param);
                        if (r != null) {
                            setWriteoffInfo(r, param);
                            allrecords.add(r);
                        }
                    }
                }
                periodMap = BgControlUtils.getRecordPeriod(allrecords, addNewOccupationRecordMap, false, bizIds,
                        getParameter().getBizId(), periodMap, isReviewOcc, isReviewExec, isWriteOffByEntry);
            } else {
                periodMap = BgControlUtils.getRecordPeriod(null, addNewOccupationRecordMap, false, bizIds,
                        getParameter().getBizId(), periodMap, isReviewOcc, isReviewExec, isWriteOffByEntry);
            }
            // Cleared after each call, so one param's entries are not passed in again for the
            // next.
            addNewOccupationRecordMap.clear();

            // The current period comes first, then the other budget periods in sorted order.
            List<String> ctrlPeriodRange = calcPeriodRange(controlParam);

            // Remaining amount for this param across all sources; each deduction lowers it.
            requestValue = controlParam.getAmount();
            // Logging failures are swallowed so they cannot stop the deduction.
            try {
                Map<String, Map<String, Map<String, ControlOccValue>>> _periodMap = periodMap;
                BgControlLogUtils.infoThread(getStats(), controlParam.isNeedLog(), () -> paramIndex + ". ctrlPeriodRange="
                        + JSONUtils.toString(ctrlPeriodRange) + " bizIds=" + JSONUtils.toString(bizIds)
                        + " occupationRequest=" + JSONUtils.toString(_periodMap));
            } catch (Throwable e) {
            }
            // 从最早开始，循环预算占用的业务单据，先占用本预算体系，再占用本预算历史保留版本
            for (String bizId : bizIds) {
                // When isReviewOcc is set, the current document is never a source for itself.
                if (isReviewOcc && parameter.getBizId().equals(bizId)) {
                    continue;
                }
                // Stops once something has been deducted and nothing remains. Example: amount 100
                // with 100 deducted leaves 0, which differs from 100 and is not above zero, so the
                // loop breaks; a zero or negative amount never triggers this but ends at the
                // period loop's own check.
                if (requestValue != null && requestValue.compareTo(controlParam.getAmount()) != 0
                        && BigDecimal.ZERO.compareTo(requestValue) >= 0) {
                    break;
                }
                // 排除预算执行占用
                if (!bizId.equals(parameter.getBizId()) && records.stream().anyMatch(k -> bizId.equals(k.getBizId())
                        && "Execute".equals(k.getMemberNumber(SysDimensionEnum.ChangeType.getNumber()))) || !bizId.equals(parameter.getBizId()) && parameter.getDataManager() != null && parameter.getDataManager().getNegativeOcc() != null && parameter.getDataManager().getNegativeOcc().contains(BgControlUtils.getNegativeOccKey(parameter.getBizId(), controlParam.getBizModel().getKey()))) {
                    // 同步预算执行标记，本次申请，数据未同步到前序体系，此时同步记录中不存在暂时，预算执行，后续校验/同步需再次规避此问题
                    continue;
                }
                // 否定占用需跳过前序数据
                if (hasNegativeOcc.contains(BgControlUtils.getNegativeOccKey(bizId, controlParam.getBizModel().getKey()))) {
                    // Reached when the (bizId, model) key holds negative occupation. Such sources,
                    // like sources holding Execute records or listed in the data manager's
                    // negative-occupation set for the current document, are never drawn from.
                    if (controlParam.isNeedLog()) {
                        log.info("hasNegativeOcc:" + BgControlUtils.getNegativeOccKey(bizId, controlParam.getBizModel().getKey()));
                    }
                    continue;
                }
                // hasSourceAmount means the amounts come from the sourceamount list rather than
                // the remaining request.
                Boolean hasSourceAmount = false;
                Map<String, BigDecimal> writeOffMap = new HashMap<>();
                // With a sourceamount list, only listed sources and the current document are
                // considered.
                if (!bizId.equals(getParameter().getBizId()) && !sourceamounts.isEmpty() && !sourceamounts.containsKey(bizId)) {
                    continue;
                } else if (!bizId.equals(getParameter().getBizId()) && sourceamounts.get(bizId) != null) {
                    //控制到分录
                    if (isWriteOffByEntry) {
                        // Keys become bizId#entryId so periodMap lookups hit the entry-level
                        // entries.
                        Map<String, BigDecimal> decimalMap = sourceamounts.get(bizId);
                        for (Map.Entry<String, BigDecimal> ery : decimalMap.entrySet()) {
                            writeOffMap.put(bizId + "#" + ery.getKey(), ery.getValue());
                        }
                    } else {
                        // Whole-document amount from the list, possibly null, which later falls
                        // back to the remaining request.
                        thisRequestValue = sourceamounts.get(bizId).get(bizId);
                        writeOffMap.put(bizId, thisRequestValue);
                    }
                    hasSourceAmount = true;
                } else {
                    // Without a listed amount, the source may cover the whole remaining request.
                    thisRequestValue = requestValue;
                    writeOffMap.put(bizId, thisRequestValue);
                }
                // periodMap stays null only if getRecordPeriod returned null; then nothing can be
                // deducted.
                if (periodMap == null) {
                    continue;
                }
                if (nounitWriteSchemIds != null && !nounitWriteSchemIds.isEmpty()) {
                    log.info(JSON.toJSONString(nounitWriteSchemIds));
                }
                if (unitWriteOffIds != null && !unitWriteOffIds.isEmpty()) {
                    log.info(JSON.toJSONString(unitWriteOffIds));
                }
                //可写入 默认是可写入
                if (!controlParam.isWriteOffs() && controlParam.getControlScheme() != null && controlParam.getControlScheme().getWriteOff() != null && !controlParam.getControlScheme().getWriteOff().getBills().isEmpty() ? !(nounitWriteSchemIds != null && nounitWriteSchemIds.get(controlParam.getBizModel().getKey()) != null
                        && nounitWriteSchemIds.get(controlParam.getBizModel().getKey()).get(controlParam.getControlScheme().getDetailId()) != null && nounitWriteSchemIds.get(controlParam.getBizModel().getKey()).get(controlParam.getControlScheme().getDetailId()).contains(bizId)) : !(unitWriteOffIds != null && unitWriteOffIds.get(controlParam.getBizModel().getKey()) != null && unitWriteOffIds.get(controlParam.getBizModel().getKey()).contains(bizId))) {
                    // Reached only when this source is not being written off in this run: params
                    // whose control scheme lists write-off bills check nounitWriteSchemIds under
                    // the scheme's detail id, others check unitWriteOffIds. A listed source is not
                    // deducted here.
                    String currBizId;
                    for (Map.Entry<String, BigDecimal> entry : writeOffMap.entrySet()) {
                        currBizId = entry.getKey();
                        // A source or entry with no period data has nothing to deduct from.
                        if (periodMap.get(currBizId) == null) {
                            continue;
                        }
                        // A listed amount caps what this source may cover; a null listed amount
                        // falls back to the remaining request.
                        if (hasSourceAmount) {
                            thisRequestValue = entry.getValue();
                            if (thisRequestValue == null) {
                                thisRequestValue = requestValue;
                            }
                        } else {
                            thisRequestValue = requestValue;
                        }
                        for (String period : ctrlPeriodRange) {
                            // Stops this source once its share is used up, so later periods are
                            // not touched.
                            if (BigDecimal.ZERO.compareTo(thisRequestValue) >= 0) {
                                break;
                            }
                            // 可用金额内扣减
                            if (!hasSourceAmount) {
                                // Caps the draw by the key's remaining sum. Example: sum 80 and
                                // request 100 draws 80 and sets the sum to 0; request 30 leaves 50
                                // for later params on the key. value itself is read once per
                                // param.
                                if (value != null) {
                                    if (thisRequestValue.compareTo(value) >= 0) {
                                        thisRequestValue = value;// 按先后顺序 若此时申请金额比较大，则占用比较小的值即可
                                        sumApplyValues.put(memberKey, BigDecimal.ZERO);// 后续循环则不在占用
                                    } else {
                                        sumApplyValues.put(memberKey, value.subtract(thisRequestValue));// 后续修改循环占用金额
                                    }
                                }
                            }
                            // key=变化维度+当前维度+业务+业务类型+预算期间
                            occValue = calcOccValue(controlParam, currBizId, period, periodMap);
                            // Periods with no entry, or with nothing left to occupy, are skipped.
                            if (occValue == null || BigDecimal.ZERO.compareTo(occValue.getOccValue()) >= 0) {
                                continue;
                            }
                            // 比较剩余可用金额，扣减已占用金额
                            deductValue = occValue.getOccValue().min(thisRequestValue);
                            // deductValue is the smaller of the source's remaining occupation and
                            // the request: 60 available against 100 requested deducts 60 and
                            // leaves 40 for the next period or source.
                            mystats.addInfo("has occupation period = " + period + " bizid = " + bizId + " value = " + deductValue);
                            controlOccRecords.clear();
                            // Splits the deduction across the source's underlying records, one
                            // ControlOccRecord each.
                            occValue.occupation(controlOccRecords, deductValue, controlParam);
                            for (ControlOccRecord occRecord : controlOccRecords) {
                                BgControlRecord record = createBgControlRecord(controlParam);
                                if (occRecord.getAmount() != null) {
                                    record.setBgMemberJson(occRecord.getAmount().getBgMemberJson());
                                }
                                // The amount is negated, so the record reduces the source's
                                // occupation.
                                record.setAmount(occRecord.getOccValue().negate());
                                // 源单占用金额累计
                                if (!getParameter().getBizId().equals(bizId)) {
                                    // occSourceAmount adds up only what is drawn from other
                                    // documents, not from the current one.
                                    if (controlParam.getOccSourceAmount() == null) {
                                        controlParam.setOccSourceAmount(occRecord.getOccValue());
                                    } else {
                                        controlParam.setOccSourceAmount(occRecord.getOccValue().add(controlParam.getOccSourceAmount()));
                                    }
                                }
                                record.setMember(ChangeTypeServiceHelper.loadChangeType(ChangeTypeServiceHelper.getOccupation(controlParam.getBizModel(), changeTypes)));
                                // By entry, the source bizId and entry are split from the
                                // bizId#entryId key; a self-reference also takes the record's own
                                // entry as its ref entry.
                                if (isWriteOffByEntry && currBizId.contains("#")) {
                                    String[] ids = currBizId.split("#");
                                    record.setRefBizId(ids[0]);
                                    record.setRefEntryId(ids[1]);
                                } else if (bizId.equals(controlParam.getBizId())) {
                                    if (StringUtils.isNotEmpty(record.getEntryId())) {
                                        record.setRefEntryId(record.getEntryId());
                                    }
                                    record.setRefBizId(bizId);
                                } else {
                                    record.setRefBizId(bizId);
                                }
                                // Deduction records are WOOCC with a plain "Occupation" or
                                // "Execute" write-off type set from the control manager.
                                record.setOccType(BgControlRecord.OccupationType.WOOCC.getNumber());
                                record.setWriteOffType(parameter.getControlManager().isOccupation() ? "Occupation" : "Execute");
                                if (occRecord.getAmount() != null) {
                                    if (occRecord.getAmount().getReqOrgUnitOcc() != null) {
                                        record.setReqOrgUnit(occRecord.getAmount().getReqOrgUnitOcc());
                                    }
                                    if (occRecord.getAmount().getReqAccountOcc() != null) {
                                        record.setReqAccount(occRecord.getAmount().getReqAccountOcc());
                                    }
                                }
                                // Same key format as getPeriodMemberMap; a miss is only logged and
                                // occPeriod stays unset.
                                String periodKey = record.getBizModel().getId() + "!" + period;
                                if (periodMemberMap.containsKey(periodKey)) {
                                    record.setOccPeriod(periodMemberMap.get(periodKey));
                                } else {
                                    mystats.addInfo("no found period = " + periodKey);
                                }
                                addNewRecords.add(record);
                                // Registers the new record on the shared occValue held in
                                // periodMap.
                                occValue.addRecord(occRecord, record);
                                // Marks the param as having drawn on an earlier occupation.
                                controlParam.setOccupation(true);
                            }
                            // requestValue tracks this param across all sources, thisRequestValue
                            // only the current source or entry.
                            requestValue = requestValue.subtract(deductValue);
                            thisRequestValue = thisRequestValue.subtract(deductValue);
                        }
                    }
                }
            }
            // The part not covered by sources becomes the amend that calc sums. Example: amount
            // 100 with 60 deducted gives amend 40. diffCalControlRecod and secondWriteOffs may
            // overwrite it later.
            controlParam.setAmend(requestValue);
        }
        // 生成回冲记录
        if (!isRequest) {
            // In occupation mode, each non-zero write-off gets its WOOCC record here; the change
            // type is set twice, and the second call, chosen by control type, is the one that
            // stays.
            for (IControlParam controlParam : controlParams) {
                if (!controlParam.isWriteOffs())
                    continue;
                if (controlParam.getAmount().compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                BgControlRecord record = createBgControlRecord(controlParam);
                if (record != null) {
                    record.setOccType(BgControlRecord.OccupationType.WOOCC.getNumber());
                    record.setMember(ChangeTypeServiceHelper.loadChangeType(ChangeTypeServiceHelper.getOccupation(controlParam.getBizModel(), changeTypes)));
                    record.setRefEntryId(controlParam.getEntryId());
                    if (controlParam.getControlType() == ControlTypeEnum.OCCUPATION) {
                        record.setMember(ChangeTypeServiceHelper.loadChangeType(ChangeTypeServiceHelper.getOccupation(controlParam.getBizModel(), changeTypes)));
                    } else {
                        record.setMember(ChangeTypeServiceHelper.loadChangeType(ChangeTypeServiceHelper.getExecuted(controlParam.getBizModel(), changeTypes)));
                    }
                    addNewRecords.add(record);
                }
            }
        }
        if (controlParams != null && !controlParams.isEmpty()) {
            // Whether this is logged depends on the first param's log flag.
            BgControlLogUtils.infoThread(getStats(), controlParams.iterator().next().isNeedLog(), () -> "new-records = " + JSON.toJSONString(addNewRecords));
        }
        if (!isReviewOcc && !isReviewExec) {
            // With no earlier occupation or execution of this document, write-offs are netted
            // against history and every new record is kept.
            secondWriteOffs(controlParams, records, addNewRecords);
            getBgControlRecords().addAll(addNewRecords);
        } else {
            log.info("addnewRecords:" + JSONUtils.toString(addNewRecords));
            // Otherwise only differences from history become records, and amends are reset from
            // those differences.
            diffCalControlRecod(records, addNewRecords, parameter.getControlManager().getDeductByEntry(), !isRequest, currRecords);
        }
        // 执行是否需要双记录-追加历史单据审核？-历史单据审核时添加执行记录，
        // -当期审核，当期有占用，但无占用变更，不需要重新调剂（若存在，则执行占用 重算后结果正常）
        if (isRequest && hasCurr) {
            // In execute mode, when the document already holds its own occupation, the remaining
            // own occupation per member key and period is reversed by a negative record.
            Map<String, List<BgControlRecord>> occRecordMap = new HashMap<>(records.size());
            for (BgControlRecord _record : records) {
                if (_record.isDel()) {
                    continue;
                }
                // Counts the document's own occupation records that do not refer to another
                // document.
                if (getParameter().getBizId().equals(_record.getBizId())
                        && StringUtils.isEmpty(_record.getRefBizId())
                        && "Occupation".equals(_record.getMemberNumber(SysDimensionEnum.ChangeType.getNumber()))) {
                    String periodNumber = getPeriodNumberByBgControlRecord(_record);
                    String occMemberKey = _record.getMemberKey(true) + periodNumber;
                    List<BgControlRecord> occRecords = occRecordMap.computeIfAbsent(occMemberKey, f -> Lists.newArrayList());
                    occRecords.add(_record);
                }
                // When isReviewExec is set, self-referencing occupation write-offs from history
                // also count.
                if (isReviewExec && getParameter().getBizId().equals(_record.getBizId()) && StringUtils.equals(_record.getBizId(), _record.getRefBizId())
                        && "Occupation".equals(_record.getMemberNumber(SysDimensionEnum.ChangeType.getNumber()))) {
                    String periodNumber = getPeriodNumberByBgControlRecord(_record);
                    String occMemberKey = _record.getMemberKey(true) + periodNumber;
                    List<BgControlRecord> occRecords = occRecordMap.computeIfAbsent(occMemberKey, f -> Lists.newArrayList());
                    occRecords.add(_record);
                }
            }
            // 每次审核都执行 调剂、生成负记录
            for (BgControlRecord record : getBgControlRecords()) {
                // This run's self-referencing occupation records count too, unless flagged
                // deleted.
                if (getParameter().getBizId().equals(record.getBizId())
                        && StringUtils.equals(record.getBizId(), record.getRefBizId())
                        && "Occupation".equals(record.getMemberNumber(SysDimensionEnum.ChangeType.getNumber()))) {
                    if (record.isDel()) {
                        continue;
                    }
                    String periodNumber = getPeriodNumberByBgControlRecord(record);
                    String occMemberKey = record.getMemberKey(true) + periodNumber;
                    List<BgControlRecord> occRecords = occRecordMap.computeIfAbsent(occMemberKey, f -> Lists.newArrayList());
                    occRecords.add(record);
                }
            }
            // 统计当前占用与执行单据多余的期间 直接冲销 来处理
            Map<String, BigDecimal> occRecordValueMap = new HashMap<>(occRecordMap.size());
            // Totals each key. Example: own occupation 100 and self write-off -70 leave 30, which
            // is reversed by a -30 record.
            for (Map.Entry<String, List<BgControlRecord>> entry : occRecordMap.entrySet()) {
                String key = entry.getKey();
                List<BgControlRecord> recordValue = entry.getValue();
                BigDecimal occSumValue = occRecordValueMap.computeIfAbsent(key, f -> BigDecimal.ZERO);
                for (BgControlRecord record : recordValue) {
                    occSumValue = occSumValue.add(record.getAmount());
                }
                occRecordValueMap.put(key, occSumValue);
            }
            for (Map.Entry<String, BigDecimal> entry : occRecordValueMap.entrySet()) {
                String key = entry.getKey();
                BigDecimal occSum = entry.getValue();
                // Only a non-zero remainder gets a reversal, and the key's first record serves as
                // its template.
                if (occSum.compareTo(BigDecimal.ZERO) != 0
                        && occRecordMap.get(key) != null) {
                    BgControlRecord record = occRecordMap.get(key).get(0);
                    // The copy gets a new global id and a self reference, so it is a separate
                    // record that points back at this document.
                    BgControlRecord tmpRecord = BgControlRecord.createFromControlParam(record, createTime, getParameter().getOperation());
                    tmpRecord.setId(DBServiceHelper.genGlobalLongId());
                    tmpRecord.setRefBizId(getParameter().getBizId());
                    if (StringUtils.isNotEmpty(tmpRecord.getEntryId())) {
                        tmpRecord.setRefEntryId(tmpRecord.getEntryId());
                    }
                    tmpRecord.setAmount(occSum.negate());
                    tmpRecord.setRequestId(RequestContext.get().getTraceId());
                    tmpRecord.setOccType(BgControlRecord.OccupationType.WOOCC.getNumber());
                    tmpRecord.setWriteOffType("Execute");
                    // occPeriod comes from Period for EB-by-model models and from BudgetPeriod
                    // otherwise.
                    if (record.getBizModel().isEBByModel()) {
                        tmpRecord.setOccPeriod(record.getMember(SysDimensionEnum.Period.getNumber()));
                    } else {
                        tmpRecord.setOccPeriod(record.getMember(SysDimensionEnum.BudgetPeriod.getNumber()));
                    }
                    // Also added to currRecords so calc counts it in the sums.
                    if (currRecords != null) {
                        currRecords.add(tmpRecord);
                    }
                    getBgControlRecords().add(tmpRecord);
                }
            }
        }
        // Flushes the local deduction log into the shared stats.
        BgControlLogUtils.info(getStats(), true, mystats.toString());
    }

    /**
     * Returns the record's occPeriod number when set; otherwise the Period member for EB-by-model
     * models and the BudgetPeriod member for others.
     */
    private String getPeriodNumberByBgControlRecord(BgControlRecord _record) {
        String periodNumber;
        if (_record.getBizModel().isEBByModel()) {
            periodNumber = _record.getMemberNumber(SysDimensionEnum.Period.getNumber());
        } else {
            periodNumber = _record.getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());
        }
        if (_record.getOccPeriod() != null) {
            periodNumber = _record.getOccPeriodNumber();
        }
        return periodNumber;
    }

    /**
     * 预算期间缓存
     */
    private Map<String, Member> getPeriodMemberMap(Collection<BgControlRecord> records) {
        // Keyed as modelId + "!" + periodNumber; a later record with the same key replaces the
        // member stored by an earlier one.
        Map<String, Member> periodMemberMap = new HashMap<>(records.size());
        if (records != null) {
            for (BgControlRecord record : records) {
                String periodNumberKey = record.getBizModel().isEBByModel() ? SysDimensionEnum.Period.getNumber() : SysDimensionEnum.BudgetPeriod.getNumber();
                Member member = record.getMember(periodNumberKey);
                if (member != null) {
                    periodMemberMap.put(record.getBizModel().getId() + "!" + member.getNumber(), member);
                }
            }
        }
        return periodMemberMap;
    }

    /**
     * Finds the source's remaining occupation for one period in
     * periodMap[bizId][memberKey][period], or null when any level is missing.
     */
    private ControlOccValue calcOccValue(IControlParam param, String bizId, String period,
                                         Map<String, Map<String, Map<String, ControlOccValue>>> periodMap) {
        //key=当前维度+业务+业务类型+预算期间
        if (param == null || periodMap == null || periodMap.get(bizId) == null || period == null) {
            return null;
        }
        Map<String, Map<String, ControlOccValue>> memberValueMap = periodMap.get(bizId);
        String memberKey = param.getMemberKey(false, true, param.getBizModel().getDimensions());
        // Execute keys are rewritten to their Occupation form, so execute params find the
        // occupation entries they deduct from.
        String exeKey = new StringBuilder().append(SysDimensionEnum.ChangeType.getNumber()).append("_").append("Execute").toString();
        String occKey = new StringBuilder().append(SysDimensionEnum.ChangeType.getNumber()).append("_").append("Occupation").toString();
        memberKey = memberKey.replaceAll(exeKey, occKey);
        if (memberKey == null || memberValueMap.get(memberKey) == null) {
            return null;
        }
        Map<String, ControlOccValue> periodValues = memberValueMap.get(memberKey);
        if (periodValues.get(period) != null) {
            return periodValues.get(period);
        }
        return null;
    }

    /**
     * 期间范围
     */
    private List<String> calcPeriodRange(IControlParam controlParam) {
        // Collects the second element of each bgPeriod pair, removes the current period, sorts the
        // rest as strings and puts the current period first. Example: pairs giving M03, M01, M02
        // with current M02 produce [M02, M01, M03]. A null current period is still inserted at the
        // front.
        Set<String> periodRange = new HashSet<>();
        if (controlParam == null)
            return new ArrayList<>();
        if (controlParam.getBgPeriod() != null) {
            for (List<String> periods : controlParam.getBgPeriod()) {
                periodRange.add(periods.get(1));
            }
        }
        String currperiod = controlParam.getPeriod(false) != null ? controlParam.getPeriod(false).getNumber() : null;
        if (currperiod != null) {
            periodRange.remove(currperiod);
        }
        List<String> sortPeriodRange = new ArrayList<>(periodRange);
        Collections.sort(sortPeriodRange);
        sortPeriodRange.add(0, currperiod);
        return sortPeriodRange;
    }

    /**
     * 本事项存在 占用，且非回冲
     *
     * @param records - 同B体系内、跨B体系内的事项预算占用的管控记录
     */
    protected boolean hasCurrOccupation(Collection<BgControlRecord> records) {
        // True when any record of the current document carries the Occupation change type,
        // write-off records included.
        if (records == null || records.isEmpty()) {
            return false;
        }
        for (BgControlRecord record : records) {
            if (getParameter().getBizId().equals(record.getBizId())
                    && "Occupation".equals(record.getMemberNumber(SysDimensionEnum.ChangeType.getNumber()))) {
                return true;
            }
        }
        return false;
    }

    protected void occupationRequestByEntry(Collection<IControlParam> executes, Collection<String> bizIds,
                                            Collection<BgControlRecord> records) {
    }

    /**
     * 表体行分单独分录记录（维度1-13，相同维度，相同金额，相同币别）。
     */
    protected void diffCalControlRecod(Collection<BgControlRecord> records, List<BgControlRecord> addNewRecords,
                                       Boolean deductByEntry, Boolean isOcc, List<BgControlRecord> currRecords) {
        //当期根据分录审核，此时分表体分录肯定为分录控制了
        List<BgControlRecord> dValueRecords = new ArrayList<>(16);
        // Turns new records into differences against this document's history, flags vanished
        // history as deleted, and resets amends from the result. Per-entry handling applies only
        // if every own history record has an entry id other than empty or "0" and every new record
        // has its entry or ref entry; otherwise the whole-document branch runs.
        if (records.stream().anyMatch(k -> parameter.getBizId().equals(k.getBizId()) && (StringUtils.isEmpty(k.getEntryId()) || "0".equals(k.getEntryId()))) ||
                addNewRecords.stream().anyMatch(k -> (StringUtils.isEmpty(k.getRefBizId()) && (StringUtils.isEmpty(k.getEntryId()) || "0".equals(k.getEntryId())))
                        || (StringUtils.isNotEmpty(k.getRefBizId()) && StringUtils.isEmpty(k.getRefEntryId())))) {
            deductByEntry = false;
        }
        // 源单执行、执行管控到工作流，原始单据全部修改-需要记录影响额度
        if (deductByEntry) {
            //自己控制自己的单据分录
            Map<String, List<BgControlRecord>> selfWriteOffs = records.stream().filter(k -> StringUtils.isNotEmpty(k.getRefBizId())
                    && parameter.getBizId().equals(k.getRefBizId()) && k.isOccExe(isOcc))
                    .collect(Collectors.groupingBy(k -> k.getBizModel().getKey() + "#" + k.getRefBizId() + "#" + k.getRefEntryId()));
            //原始记录，到分录
            Map<String, List<BgControlRecord>> occgroupingByEntryId = records.stream().filter(k -> parameter.getBizId().equals(k.getBizId())
                    && StringUtils.isEmpty(k.getRefBizId()) && k.isOccExe(isOcc))
                    .collect(Collectors.groupingBy(k -> k.getBizModel().getKey() + "#" + k.getBizId() + "#" + k.getEntryId()));
            // New own occupation or execution records of the current document that refer to no
            // other document.
            Set<BgControlRecord> addOccRecords = addNewRecords.stream().filter(k -> parameter.getBizId().equals(k.getBizId())
                    && StringUtils.isEmpty(k.getRefBizId()) && k.isOccExe(isOcc)).collect(Collectors.toSet());

            // An entry with no history is new and is added at its full amount.
            for (BgControlRecord newRecord : addOccRecords) {
                if (!occgroupingByEntryId.containsKey(newRecord.getBizModel().getKey() + "#" + newRecord.getBizId() + "#" + newRecord.getEntryId())) {
                    dValueRecords.add(newRecord);// 新增分录
                    continue;
                }
                List<BgControlRecord> addrecords = occgroupingByEntryId.get(newRecord.getBizModel().getKey() + "#" + newRecord.getBizId() + "#" + newRecord.getEntryId());
                BigDecimal hisAmount = BigDecimal.ZERO;
                // 维度已发生变化
                List<BgControlRecord> delEntrys = new ArrayList<>(16);
                // History with the same member key adds to hisAmount. History whose dimensions
                // changed is flagged deleted, negated, and also added to currRecords so calc
                // counts the removal.
                for (BgControlRecord oldrecord : addrecords) {
                    if (oldrecord.getMemberKey().equals(newRecord.getMemberKey())) {
                        hisAmount = hisAmount.add(oldrecord.getAmount());
                    } else {
                        oldrecord.setIsDel(true);//理论上只会处理被分录包含的占用
                        oldrecord.setAmount(oldrecord.getAmount().negate());//本期之前只有一个占用
                        delEntrys.add(oldrecord);
                        currRecords.add(oldrecord);
                    }
                }
                //校验 被写入也是从历史中获取的
                if (selfWriteOffs.containsKey(newRecord.getBizModel().getKey() + "#" + newRecord.getBizId() + "#" + newRecord.getEntryId())) {
                    // An entry written off by other documents may not change dimensions.
                    if (!delEntrys.isEmpty()) {
                        ControlException.errorDelEntryCheck();
                    }
                    BigDecimal writeOffAmounts = selfWriteOffs.get(newRecord.getBizModel().getKey() + "#" + newRecord.getBizId() + "#" + newRecord.getEntryId()).stream().map(AbstractBgControlRecord::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
                    // The new amount plus existing write-offs must not go below zero. Example: new
                    // 50 against -80 written off gives -30, which throws.
                    if (writeOffAmounts != null && newRecord.getAmount().add(writeOffAmounts).compareTo(BigDecimal.ZERO) < 0) {
                        ControlException.errorAmountCheck(isOcc);
                    }
                }
                // Only the change is kept. Example: history 100, new 120 gives a REVOCC or REVEXEC
                // record of 20; an unchanged amount adds nothing.
                if (newRecord.getAmount().compareTo(hisAmount) != 0) {
                    //只保留当期修改部分 不修改原始单据内容
                    newRecord.setAmount(newRecord.getAmount().subtract(hisAmount));
                    newRecord.setOccType(isOcc ? BgControlRecord.OccupationType.REVOCC.getNumber() : BgControlRecord.OccupationType.REVEXEC.getNumber());
                    dValueRecords.add(newRecord);
                }
                if (!delEntrys.isEmpty()) {
                    dValueRecords.addAll(delEntrys);
                }
            }
            // 新增源单写入
            Set<BgControlRecord> addWriteOffRecords = addNewRecords.stream().filter(k -> parameter.getBizId().equals(k.getBizId())
                    && StringUtils.isNotEmpty(k.getRefBizId())).collect(Collectors.toSet());
            // History write-offs of this document, keyed by model, referenced document, referenced
            // entry and write-off type.
            Map<String, List<BgControlRecord>> writeOffgroupingByEntryId = records.stream().filter(k -> parameter.getBizId().equals(k.getBizId())
                    && StringUtils.isNotEmpty(k.getRefBizId()))
                    .collect(Collectors.groupingBy(k -> k.getBizModel().getKey() + "#" + k.getRefBizId() + "#" + k.getRefEntryId() + "#" + k.getWriteOffTypeOrDefault()));

            // Same difference rule for write-off records, matched on the referenced entry and
            // write-off type.
            for (BgControlRecord newRecord : addWriteOffRecords) {
                if (!writeOffgroupingByEntryId.containsKey(newRecord.getBizModel().getKey() + "#" + newRecord.getRefBizId() + "#" + newRecord.getRefEntryId() + "#" + newRecord.getWriteOffTypeOrDefault())) {
                    dValueRecords.add(newRecord);// 新增分录
                    continue;
                }
                List<BgControlRecord> delEntrys = new ArrayList<>(16);
                List<BgControlRecord> hisWriteOffs = writeOffgroupingByEntryId.getOrDefault(newRecord.getBizModel().getKey() + "#" + newRecord.getRefBizId() + "#" + newRecord.getRefEntryId() + "#" + newRecord.getWriteOffTypeOrDefault(), new ArrayList<>());
                BigDecimal hisWriteOffAmount = BigDecimal.ZERO;
                for (BgControlRecord hisWriteOff : hisWriteOffs) {
                    if (hisWriteOff.getMemberKey().equals(newRecord.getMemberKey())) {
                        hisWriteOffAmount = hisWriteOffAmount.add(hisWriteOff.getAmount());
                    } else {
                        hisWriteOff.setIsDel(true);//理论上只会处理被分录包含的占用
                        hisWriteOff.setAmount(hisWriteOff.getAmount().negate());//本期之前只有一个占用
                        delEntrys.add(hisWriteOff);
                        currRecords.add(hisWriteOff);
                    }
                }
                if (newRecord.getAmount().compareTo(hisWriteOffAmount) != 0) {
                    //只保留当期修改部分 不修改原始单据内容
                    newRecord.setAmount(newRecord.getAmount().subtract(hisWriteOffAmount));
                    newRecord.setOccType(isOcc ? BgControlRecord.OccupationType.REVOCC.getNumber() : BgControlRecord.OccupationType.REVEXEC.getNumber());
                    dValueRecords.add(newRecord);
                }
                if (!delEntrys.isEmpty()) {
                    dValueRecords.addAll(delEntrys);
                }
            }
            //自己控制自己的原始数据删除 最新管控无此删除逻辑，占用记录不允许删除
            if (parameter.getControlManager().isStandard() || getParameter().getControlManager().isDelentry()) {
                // Only in standard mode or with entry deletion enabled, history entries missing
                // from this run are reversed; an entry still written off by another document
                // throws instead.
                for (Map.Entry<String, List<BgControlRecord>> recordEntry : occgroupingByEntryId.entrySet()) {
                    if (addOccRecords.stream().noneMatch(k -> recordEntry.getKey().equals(k.getBizModel().getKey() + "#" + k.getBizId() + "#" + k.getEntryId()))) {
                        //被多处控制不能删除
                        recordEntry.getValue().forEach(k -> {
                            if (records.stream().anyMatch(n -> StringUtils.isNotEmpty(n.getRefBizId())
                                    && parameter.getBizId().equals(n.getRefBizId()) && k.getEntryId().equals(n.getRefEntryId()))) {
                                ControlException.errordeleteWriteoffs();
                            }
                            k.setIsDel(true);
                            k.setAmount(k.getAmount().negate());
                        });
                        dValueRecords.addAll(recordEntry.getValue());
                        currRecords.addAll(recordEntry.getValue());
                    }
                }
                // Write-off entries that no longer appear in this run are reversed the same way,
                // without the written-off check.
                for (Map.Entry<String, List<BgControlRecord>> recordEntry : writeOffgroupingByEntryId.entrySet()) {
                    if (addWriteOffRecords.stream().noneMatch(k -> recordEntry.getKey().equals(k.getBizModel().getKey() + "#" + k.getRefBizId() + "#" + k.getRefEntryId() + "#" + k.getWriteOffTypeOrDefault()))) {
                        recordEntry.getValue().forEach(k -> {
                            k.setIsDel(true);
                            k.setAmount(k.getAmount().negate());
                        });
                        dValueRecords.addAll(recordEntry.getValue());
                        currRecords.addAll(recordEntry.getValue());
                    }
                }
            }
            // 参数赋值
            if (!dValueRecords.isEmpty()) {
                // 对应预算数据相关游乐回填
                HashSet<String> hasMerged = new HashSet<>(16);
                // Each param's amend becomes the sum of non-deleted difference records for its
                // model and entry: write-offs match their ref document and records without
                // occPeriod, others match own records or records with an occPeriod.
                for (IControlParam controlParam : controlParams) {
                    if (controlParam.isWriteOffs()) {
                        // records实际无需过滤Entry，因为只支持分录
                        Set<BgControlRecord> amendRecords = dValueRecords.stream().filter(k -> k.getBizModel().getKey().equals(controlParam.getBizModel().getKey()) && k.getEntryId().equals(controlParam.getEntryId())
                                && (!k.isDel()) && StringUtils.isNotEmpty(k.getRefBizId())
                                && k.getRefBizId().equals(controlParam.getRefBizId()) && (k.getOccPeriodId() == null || k.getOccPeriodId() == 0L)) // 匹配本分录-仅取第一行
                                .collect(Collectors.toSet());
                        if (amendRecords != null && !amendRecords.isEmpty()) {
                            BigDecimal mergeAmend = amendRecords.stream().map(AbstractBgControlRecord::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
                            controlParam.setAmend(mergeAmend);
                            hasMerged.add(controlParam.getRefBizId() + "#" + controlParam.getAcMemberKey());
                        }
                    } else {
                        Set<BgControlRecord> amendRecords = dValueRecords.stream().filter(k -> k.getBizModel().getKey().equals(controlParam.getBizModel().getKey()) && k.getEntryId().equals(controlParam.getEntryId())
                                && (!k.isDel()) && (StringUtils.isEmpty(k.getRefBizId())
                                || (StringUtils.isNotEmpty(k.getRefBizId()) && k.getOccPeriodId() != null && k.getOccPeriodId() != 0L))) // 匹配本分录
                                .collect(Collectors.toSet());
                        if (amendRecords != null && !amendRecords.isEmpty()) {
                            BigDecimal mergeAmend = amendRecords.stream().map(AbstractBgControlRecord::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
                            controlParam.setAmend(mergeAmend);
                        }
                    }
                }
                // Only difference records are kept; with no differences every amend is set to
                // zero, so calc sees no change.
                getBgControlRecords().addAll(dValueRecords);
            } else {
                controlParams.forEach(k -> k.setAmend(BigDecimal.ZERO));
            }
        } else {
            //全单控制
            //key=业务单据id+changeType+bgmemberjson
            Map<String, List<BgControlRecord>> historyOccRecords = records.stream().filter(k -> parameter.getBizId().equals(k.getBizId())
                    && StringUtils.isEmpty(k.getRefBizId()) && k.isOccExe(isOcc)).collect(Collectors.groupingBy(k -> k.getMemberKey()));
            // Whole-document branch: history is grouped by member key without entries, and
            // write-offs that refer to this document are grouped by their write-off key to guard
            // reductions.
            Map<String, List<BgControlRecord>> selfWriteOffs = records.stream().filter(k -> StringUtils.isNotEmpty(k.getRefBizId())
                    && parameter.getBizId().equals(k.getRefBizId()))
                    .collect(Collectors.groupingBy(k -> BgControlUtils.getWriteOffKey(k)));
            // 删除不存在的预算相关记录
            for (Map.Entry<String, List<BgControlRecord>> currRecord : historyOccRecords.entrySet()) {
                // New own records with the same member key as this history group.
                List<BgControlRecord> collect = addNewRecords.stream().filter(k -> k.getMemberKey().equals(currRecord.getKey()) && StringUtils.isEmpty(k.getRefBizId())).collect(Collectors.toList());
                if (!collect.isEmpty()) {
                    BigDecimal historyAmount = currRecord.getValue().stream().map(AbstractBgControlRecord::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
                    BigDecimal newAmount = collect.stream().map(AbstractBgControlRecord::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
                    //被写入不允许删除
                    if (selfWriteOffs.containsKey(currRecord.getKey())) {
                        BigDecimal writeOffAmounts = selfWriteOffs.get(currRecord.getKey()).stream().map(AbstractBgControlRecord::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
                        // The new amount plus write-offs against it must not go below zero, or
                        // errorAmountCheck is called.
                        if (writeOffAmounts != null && newAmount.add(writeOffAmounts).compareTo(BigDecimal.ZERO) < 0) {
                            ControlException.errorAmountCheck(isOcc);
                        }
                    }
                    // Only the change is kept as a cloned record with onlyCheck cleared. Example:
                    // history 100, new 70 gives a -70 + 100 = -30 record.
                    if (newAmount.compareTo(historyAmount) != 0) {
                        BgControlRecord addNewRecord = collect.get(0).getClone();
                        addNewRecord.setOnlyCheck(false);
                        addNewRecord.setAmount(newAmount.subtract(historyAmount));
                        addNewRecord.setOccType(isOcc ? BgControlRecord.OccupationType.REVOCC.getNumber() : BgControlRecord.OccupationType.REVEXEC.getNumber());
                        dValueRecords.add(addNewRecord);
                    }
                } else {//本期无此占用
                    // A key with no new record is reversed only in standard mode or with entry
                    // deletion enabled; it throws if another document still writes it off.
                    if (parameter.getControlManager().isStandard() || getParameter().getControlManager().isDelentry()) {
                        currRecord.getValue().forEach(k -> {
                            if (records.stream().anyMatch(n -> StringUtils.isNotEmpty(n.getRefBizId())
                                    && k.getBizId().equals(n.getRefBizId()) && BgControlUtils.getWriteOffKey(n).equals(k.getMemberKey()))) {
                                ControlException.errordeleteWriteoffs();
                            }
                            k.setIsDel(true);
                            k.setAmount(k.getAmount().negate());
                            currRecords.add(k);
                        });//将删除的记录
                        dValueRecords.addAll(currRecord.getValue());
                    }
                }
            }
            // History write-offs keyed by referenced document, write-off type and member key.
            Map<String, List<BgControlRecord>> historyWriteOffRecords = records.stream().filter(k -> parameter.getBizId().equals(k.getBizId())
                    && StringUtils.isNotEmpty(k.getRefBizId()))
                    .collect(Collectors.groupingBy(k -> k.getRefBizId() + "#" + k.getWriteOffTypeOrDefault() + "#" + k.getMemberKey()));
            for (Map.Entry<String, List<BgControlRecord>> currRecord : historyWriteOffRecords.entrySet()) {
                List<BgControlRecord> collect = addNewRecords.stream().filter(k -> StringUtils.isNotEmpty(k.getRefBizId()) &&
                        (k.getRefBizId() + "#" + k.getWriteOffTypeOrDefault() + "#" + k.getMemberKey()).equals(currRecord.getKey())).collect(Collectors.toList());
                if (!collect.isEmpty()) {
                    BigDecimal historyAmount = currRecord.getValue().stream().map(AbstractBgControlRecord::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
                    BigDecimal newAmount = collect.stream().map(AbstractBgControlRecord::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
                    // Unchanged write-offs add nothing; a change becomes a WOOCC difference
                    // record.
                    if (newAmount.compareTo(historyAmount) != 0) {
                        BgControlRecord addNewRecord = collect.get(0).getClone();
                        addNewRecord.setAmount(newAmount.subtract(historyAmount));
                        addNewRecord.setOccType(BgControlRecord.OccupationType.WOOCC.getNumber());
                        dValueRecords.add(addNewRecord);
                    }
                } else {//本期无此占用
                    if (parameter.getControlManager().isStandard() || getParameter().getControlManager().isDelentry()) {
                        currRecord.getValue().forEach(k -> {
                            boolean isDel = false;
                            // A missing write-off is reversed when its type matches the control
                            // mode, plain Occupation under occupation control and plain Execute
                            // otherwise.
                            if (parameter.getControlManager().isOccupation() ? k.getWriteOffTypeOrDefault().equals("Occupation") : k.getWriteOffTypeOrDefault().equals("Execute")) {
                                isDel = true;
                            }
                            //源单控制执行这里暂时是每次重算都要去调整计算出负数抵消，需要先删除掉
                            if (k.getWriteOffType().startsWith("writeoffscheme") && addNewRecords.stream().anyMatch(j -> j.getBizModel().getKey().equals(k.getBizModel().getKey())
                                    && j.getBizId().equals(k.getBizId()) && k.getRefBizId().equals(j.getRefBizId()) && !j.getWriteOffType().startsWith("writeoffscheme"))) {
                                // A scheme-type write-off is also reversed when this run has a
                                // plain write-off against the same referenced document.
                                isDel = true;
                            }
                            //正常控制执行这里暂时是每次重算都要去调整计算出负数抵消，需要先删除掉
                            if (!k.getWriteOffType().startsWith("writeoffscheme") && addNewRecords.stream().anyMatch(j -> j.getBizModel().getKey().equals(k.getBizModel().getKey())
                                    && j.getBizId().equals(k.getBizId()) && k.getRefBizId().equals(j.getRefBizId()) && j.getWriteOffType().startsWith("writeoffscheme"))) {
                                // A plain write-off is reversed when this run has a scheme-type
                                // write-off against the same referenced document.
                                isDel = true;
                            }
                            // A writeoffschemeExecute record with the Execute change type is
                            // reversed under execute control when no write-off param of the same
                            // model still refers to its document.
                            if ("writeoffschemeExecute".equals(k.getWriteOffType()) && "Execute".equals(k.getMemberNumber(SysDimensionEnum.ChangeType.getNumber()))
                                    && parameter.getControlManager().isExecute()
                                    && controlParams.stream().noneMatch(l -> k.getBizModel().getKey().equals(l.getBizModel().getKey())
                                    && l.isWriteOffs() && k.getRefBizId().equals(l.getRefBizId()))) {
                                isDel = true;
                            }
                            // Reversed write-offs go straight into bgControlRecords and
                            // currRecords, not through dValueRecords.
                            if (isDel) {
                                k.setIsDel(true);
                                k.setAmount(k.getAmount().negate());//删除
                                getBgControlRecords().add(k);
                                currRecords.add(k);
                            }
                        });
                    }
                }
            }
            // 处理新单据 本期有此占用 无此占用、历史无此占用-新增
            for (BgControlRecord newrecord : addNewRecords) {
                // New records under keys absent from history are added whole when non-zero.
                if ((StringUtils.isEmpty(newrecord.getRefBizId()) && !historyOccRecords.containsKey(newrecord.getMemberKey()))
                        || (StringUtils.isNotEmpty(newrecord.getRefBizId()) && !historyWriteOffRecords.containsKey(newrecord.getRefBizId() + "#" + newrecord.getWriteOffTypeOrDefault() + "#" + newrecord.getMemberKey()))) {
                    if (newrecord.getAmount().compareTo(BigDecimal.ZERO) != 0) {
                        dValueRecords.add(newrecord);
                    }
                }
            }
            // 参数汇总-只有发生修改了才变更重新校验
            if (!dValueRecords.isEmpty()) {
                // 对应预算数据相关游乐回填
                HashSet<String> hasMerged = new HashSet<>(16);
                for (IControlParam controlParam : controlParams) {
                    // The key leaves out the change type, so occupation and execute records of one
                    // budget cell match the same param.
                    String ignChangeTypeKey = BgControlUtils.getMemberKey(controlParam, false, true, false, controlParam.getBizModel().getDimensions());
                    if (controlParam.isWriteOffs()) {
                        Set<BgControlRecord> amendRecords = dValueRecords.stream()
                                .filter(k -> StringUtils.isNotEmpty(k.getRefBizId()) && k.getRefBizId().equals(controlParam.getRefBizId())
                                        && ignChangeTypeKey != null && ignChangeTypeKey.equals(BgControlUtils.getMemberKey(k, true, false, k.getBizModel().getDimensions()))
                                        && (k.getOccPeriodId() == null || k.getOccPeriodId() == 0L)) // 匹配本分录-仅取第一行
                                .collect(Collectors.toSet());
                        if (amendRecords != null && !amendRecords.isEmpty()) {
                            // Only the first param per ref document and key gets the sum, later
                            // ones get zero, so calc does not count the same difference twice.
                            if (!hasMerged.contains(controlParam.getRefBizId() + "#" + controlParam.getAcMemberKey())) {
                                BigDecimal mergeAmend = amendRecords.stream().map(AbstractBgControlRecord::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
                                controlParam.setAmend(mergeAmend);
                                hasMerged.add(controlParam.getRefBizId() + "#" + controlParam.getAcMemberKey());
                            } else {
                                controlParam.setAmend(BigDecimal.ZERO);
                            }
                        } else {
                            controlParam.setAmend(BigDecimal.ZERO);
                        }
                    } else {
                        Set<BgControlRecord> amendRecords = dValueRecords.stream()
                                .filter(k -> ignChangeTypeKey != null && ignChangeTypeKey.equals(BgControlUtils.getMemberKey(k, true, false, k.getBizModel().getDimensions()))
                                        && (StringUtils.isEmpty(k.getRefBizId()) || (StringUtils.isNotEmpty(k.getRefBizId()) && k.getOccPeriodId() != null && k.getOccPeriodId() != 0L)))// 匹配本分录
                                .collect(Collectors.toSet());
                        if (amendRecords != null && !amendRecords.isEmpty()) {
                            // Likewise, only the first non-write-off param per key carries the
                            // summed difference.
                            if (!hasMerged.contains(ignChangeTypeKey)) {
                                BigDecimal mergeAmend = amendRecords.stream().map(AbstractBgControlRecord::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
                                controlParam.setAmend(mergeAmend);
                                hasMerged.add(ignChangeTypeKey);
                            } else {
                                controlParam.setAmend(BigDecimal.ZERO);
                            }
                        } else {
                            controlParam.setAmend(BigDecimal.ZERO);
                        }
                    }
                }
                // With no differences, every amend is zeroed so calc sees no change.
                getBgControlRecords().addAll(dValueRecords);
            } else {
                controlParams.forEach(k -> k.setAmend(BigDecimal.ZERO));
            }
        }
    }

    // 参数业务单据号可能存在异常问题，重新重置一下
    private void secondWriteOffs(Collection<IControlParam> cps, Collection<BgControlRecord> records, List<BgControlRecord> addNewRecords) {
        // Nets each write-off param against this document's history. Example: history -40, new
        // -100 gives a new record and amend of -60; an equal amount removes the new record and
        // leaves amend at zero.
        for (IControlParam controlParam : cps) {
            if (controlParam.isWriteOffs()) {
                // 获取其预算维度标识
                String ignChangeTypeKey = BgControlUtils.getMemberKey(controlParam, false, true, false, controlParam.getBizModel().getDimensions());
                // History matches on the current document, the same ref document, a key without
                // change type, and the same entry, or no entry or "0".
                Set<BgControlRecord> collect = records.stream()
                        .filter(k -> k.getBizId().equals(getParameter().getBizId()) && StringUtils.isNotEmpty(k.getRefBizId()) && k.getRefBizId().equals(controlParam.getRefBizId())
                                && ignChangeTypeKey.equals(BgControlUtils.getMemberKey(k, true, false, k.getBizModel().getDimensions()))
                                && (k.getEntryId() != null && k.getEntryId().equals(controlParam.getEntryId())
                                        || StringUtils.isEmpty(k.getEntryId()) || "0".equals(k.getEntryId())))
                        .collect(Collectors.toSet());
                // Without matching history, the write-off record and amend stay as built.
                if (collect == null || collect.isEmpty()) {
                    continue;
                }
                BigDecimal amount = collect.stream().map(AbstractBgControlRecord::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
                Iterator<BgControlRecord> iterator = addNewRecords.iterator();
                while (iterator.hasNext()) {
                    BgControlRecord rd = iterator.next();
                    if (StringUtils.isNotEmpty(rd.getRefBizId()) && rd.getRefBizId().equals(controlParam.getRefBizId())
                            && ignChangeTypeKey.equals(BgControlUtils.getMemberKey(rd, true, false, rd.getBizModel().getDimensions()))
                            && (rd.getEntryId() != null && rd.getEntryId().equals(controlParam.getEntryId()) || StringUtils.isEmpty(rd.getEntryId()) || "0".equals(rd.getEntryId()))) {
                        // Only the first matching new record is adjusted before the loop breaks.
                        controlParam.setAmend(rd.getAmount().subtract(amount));
                        if (rd.getAmount().compareTo(amount) == 0) {
                            iterator.remove();
                        } else {
                            rd.setAmount(rd.getAmount().subtract(amount));
                        }
                        break;
                    }
                }
            }
        }
    }
}
