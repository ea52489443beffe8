package kd.epm.eb.business.bizrule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleRelationService {

    /**
     * @param isMember 是否为指定科目成员,即Member,而不是指定科目
     */
    private void handleAccountMainMember(IModelCacheHelper modelCache
            , RuleManageRowPojo ruleManageRowPojo
            , FormulaPojo mainFormulaPojo, String dimensionNumberString
            , FormulaPojo currPojo
            , boolean isMember,Map<Long, Map<String, Long>> dimViewMap) {
        List<FormulaPojo> subFormulaPojoList = currPojo.getSubFormulaPojoList();
        // The account operand sits at index 2. For the Member function it is at index 4, and that
        // entry is left unchanged when there is a child formula or when it is plain text.
        FormulaPojo accountFormulaPojo = subFormulaPojoList.get(2);
        DimensionViewServiceHelper.getInstance();
        modelCache.getModelobj().getId();

        if (isMember){
            accountFormulaPojo = subFormulaPojoList.get(4);
            if (currPojo.getChildFormulaPojo()!=null||accountFormulaPojo.getTypeString().equals("text")){
                 return;
            }
        }
        // This stays 0 unless an account member is resolved below. It is found from the rule range
        // only when no Account entry exists among the non-main members.
        Long datasetId = 0L;
        if (!SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
            List<FormulaMembPojo> notMainMemberList = accountFormulaPojo.getNotMainMemberList();
            FormulaMembPojo accFormulaMembPojo = null;
            for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                if (SysDimensionEnum.Account.getNumber().equals(formulaMembPojo.getDimNumber())) {
                    accFormulaMembPojo = formulaMembPojo;
                    break;
                }
            }
            if (accFormulaMembPojo == null) {
                List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
                for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {
                    if (SysDimensionEnum.Account.getNumber().equals(ruleRangePojo.getNumberString())) {
                        RuleRangMemberPojo ruleRangMemberPojo = (RuleRangMemberPojo) ruleRangePojo.getRuleRangMemberPojoList().get(0);
                        Member rightAccount = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, IDUtils.toLong(ruleRangMemberPojo.getNumberString()));
                        if (rightAccount != null) {
                            datasetId = rightAccount.getDatasetId();
                            break;
                        }
                    }
                }
            }
        } else {
            Member rightAccount = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, IDUtils.toLong(accountFormulaPojo.getMainMemberIdString()));
            if (rightAccount != null) {
                datasetId = rightAccount.getDatasetId();
            } else {
                // Fall back to the first "|" segment of the number string, which leads with the
                // main member's number.
                String[] split = accountFormulaPojo.getNumberString().split("\\|");
                if (split != null && split.length > 0) {
                    String number = split[0];
                    rightAccount = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, number);
                    if (rightAccount != null) {
                        datasetId = rightAccount.getDatasetId();
                    }
                }
            }
        }
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        Map<String, Long> viewsByDataSet = modelCache.getViewsByDataSet(datasetId);

        List<FormulaMembPojo> notMainMemberList = accountFormulaPojo.getNotMainMemberList();
        List<FormulaMembPojo> newNotMainMemberList = new ArrayList<>(notMainMemberList.size());
        // On duplicate dimension numbers the first entry is kept.
        Map<String, FormulaMembPojo> notMainMemberMap = notMainMemberList.stream().collect(Collectors.toMap(FormulaMembPojo::getDimNumber, v -> v, (v1, v2) -> v1));

        // This is set before any early return, so the main dimension number is changed even when
        // the member lookups below fail and the strings stay untouched.
        accountFormulaPojo.setMainDimNumber(dimensionNumberString);

        StringBuilder nameSb = new StringBuilder();
        StringBuilder numberSb = new StringBuilder();
        StringBuilder showNumberSb = new StringBuilder();
        if (SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)){//将account类型成员处理为普通的成员类型
            Member rightAccount = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, IDUtils.toLong(accountFormulaPojo.getMainMemberIdString()));
            if (rightAccount == null){
                String[] split = accountFormulaPojo.getNumberString().split("\\|");
                if (split != null&&split.length>0) {
                    String  number = split[0];
                    rightAccount = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, number);
                }
            }
            if (rightAccount==null){ return;}
            accountFormulaPojo.setMainMemberIdString(IDUtils.toString(rightAccount.getId()));
            accountFormulaPojo.setMainMemberNumberString(rightAccount.getNumber());

            nameSb.append(rightAccount.getName()).append("|");
            numberSb.append(rightAccount.getNumber()).append("|");
            showNumberSb.append(rightAccount.getShowNumber()).append("|");
                // Rebuild the operand as the main member followed by the other dimensions in the
                // dataset's dimension order. Non-main members whose dimension is not in that list
                // are dropped.
                for (Dimension dimension : dimensionList) {
                    String dimensionNumber = dimension.getNumber();
                    if (dimensionNumber.equals(dimensionNumberString)) {
                        continue;
                    }
                    FormulaMembPojo formulaMembPojo2 = notMainMemberMap.get(dimensionNumber);
                    if (formulaMembPojo2 != null) {

                        Map<String, Long> viewMap = dimViewMap.get(dimension.getId());
                        // The view id is 0 when the dimension has no view map or the view number
                        // is not in it.
                        Long viewId = viewMap==null?Long.valueOf(0L):viewMap.getOrDefault(formulaMembPojo2.getViewNumberString(), Long.valueOf(0L));

                        Member member = modelCache.getMember(dimensionNumber, viewId, formulaMembPojo2.getNumberString());
                        nameSb.append(formulaMembPojo2.getNameString()).append("|");
                        numberSb.append(formulaMembPojo2.getNumberString()).append("|");
                        // The show number is appended only when the member resolves, so the
                        // show-number string can have fewer "|" segments than the name and number
                        // strings.
                        if (member != null) {
                            formulaMembPojo2.setShowNumberString(member.getShowNumber());
                            formulaMembPojo2.setViewNameString(IDUtils.toString(viewId));
                            showNumberSb.append(formulaMembPojo2.getShowNumberString()).append("|");
                        }

                        newNotMainMemberList.add(formulaMembPojo2);
                    }
                }

        } else {
            FormulaMembPojo formulaMembPojo;
            // Reuse the existing non-main entry for the main dimension, or build one from the main
            // formula's id, number and value.
            if (notMainMemberMap.containsKey(dimensionNumberString)) {
                formulaMembPojo = notMainMemberMap.get(dimensionNumberString);
            } else {
                formulaMembPojo = new FormulaMembPojo();
                formulaMembPojo.setMemberIdString(mainFormulaPojo.getIdString());
                formulaMembPojo.setNumberString(mainFormulaPojo.getNumberString());
                formulaMembPojo.setNameString(mainFormulaPojo.getValueString());
                formulaMembPojo.setDimNumber(dimensionNumberString);
                formulaMembPojo.setVariable(false);
            }
            Member mainMember = modelCache.getMember(dimensionNumberString, viewsByDataSet.get(dimensionNumberString), formulaMembPojo.getNumberString());
            if (mainMember == null) {
                return;
            }
            accountFormulaPojo.setMainMemberIdString(IDUtils.toString(mainMember.getId()));
            accountFormulaPojo.setMainMemberNumberString(mainMember.getNumber());
            nameSb.append(formulaMembPojo.getNameString()).append("|");
            numberSb.append(formulaMembPojo.getNumberString()).append("|");

            formulaMembPojo.setShowNumberString(mainMember.getShowNumber());
            showNumberSb.append(formulaMembPojo.getShowNumberString()).append("|");

                for (Dimension dimension : dimensionList) {
                    String dimensionNumber = dimension.getNumber();
                    if (dimensionNumber.equals(dimensionNumberString)) {
                        continue;
                    }

                    if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
                        // 对科目的维度做特殊处理
                        FormulaMembPojo formulaMembPojo1 = new FormulaMembPojo();

                        // The id lookup reads the main member id that was already replaced with
                        // the main dimension member's id above. The number-string fallback still
                        // sees the incoming value, because the number string is only rewritten
                        // after this loop.
                        Member rightAccount = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, IDUtils.toLong(accountFormulaPojo.getMainMemberIdString()));
                        if (rightAccount == null){
                            String[] split = accountFormulaPojo.getNumberString().split("\\|");
                            if (split != null&&split.length>0) {
                                String  number = split[0];
                                rightAccount = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, number);
                            }
                            // An Account dimension that cannot be resolved is left out of the
                            // rebuilt operand.
                            if (rightAccount==null){ continue;}
                        }

                        formulaMembPojo1.setMemberIdString(IDUtils.toString(rightAccount.getId()));
                        formulaMembPojo1.setNumberString(rightAccount.getNumber());

                        formulaMembPojo1.setShowNumberString(rightAccount.getShowNumber());
                        formulaMembPojo1.setNameString(rightAccount.getName());

                        formulaMembPojo1.setDimNumber(SysDimensionEnum.Account.getNumber());
                        formulaMembPojo1.setVariable(false);
                        nameSb.append(formulaMembPojo1.getNameString()).append("|");
                        numberSb.append(formulaMembPojo1.getNumberString()).append("|");

                        showNumberSb.append(formulaMembPojo1.getShowNumberString()).append("|");

                        newNotMainMemberList.add(formulaMembPojo1);
                        continue;
                    }

                    FormulaMembPojo formulaMembPojo2 = notMainMemberMap.get(dimensionNumber);
                    if (formulaMembPojo2 != null) {
                        // This branch takes the view from the entry's own view id rather than from
                        // the dimension view map.
                        Member member = modelCache.getMember(dimensionNumber, IDUtils.toLong(formulaMembPojo2.getViewIdString()), formulaMembPojo2.getNumberString());
                        nameSb.append(formulaMembPojo2.getNameString()).append("|");
                        numberSb.append(formulaMembPojo2.getNumberString()).append("|");
                        if (member != null) {
                            formulaMembPojo2.setShowNumberString(member.getShowNumber());
                            showNumberSb.append(formulaMembPojo2.getShowNumberString()).append("|");
                        }
                        newNotMainMemberList.add(formulaMembPojo2);
                    }
                }
        }

        // Drop the trailing "|". Each builder holds at least the main segment here, so the length
        // is never zero; for example "A|B|" becomes "A|B".
        nameSb.setLength(nameSb.length() - 1);
        numberSb.setLength(numberSb.length() - 1);
        showNumberSb.setLength(showNumberSb.length() - 1);

        accountFormulaPojo.setValueString(nameSb.toString());
        accountFormulaPojo.setNumberString(numberSb.toString());
        accountFormulaPojo.setShowNumberString(showNumberSb.toString());

        accountFormulaPojo.setNotMainMemberList(newNotMainMemberList);

        // Without a child formula, make sure a "," text entry sits just before the last entry. For
        // example [.., x, last] becomes [.., x, ",", last]. This needs at least two entries, and
        // it runs before the loop below walks the list.
        FormulaPojo formulaPojo1 = subFormulaPojoList.get(subFormulaPojoList.size() - 2);
        if (currPojo.getChildFormulaPojo() == null && !formulaPojo1.getValueString().equals(",")) {
            FormulaPojo formulaPojo = new FormulaPojo();
            formulaPojo.setTypeString("text");
            formulaPojo.setValueString(",");
            subFormulaPojoList.add(subFormulaPojoList.size() - 1, formulaPojo);
        }

        // 参数内有YearValue或Member函数时递归处理
        if (CollectionUtils.isNotEmpty(subFormulaPojoList)) {
            for (FormulaPojo formulaPojo2 : subFormulaPojoList) {
                if (formulaPojo2.getTypeString().equals("function")
                        && (formulaPojo2.getToolEnumKeyString().equals(RuleFunctionEnum.YearValue.getName())
                            || formulaPojo2.getToolEnumKeyString().equals(RuleFunctionEnum.Member.getName()))) {
                    // Nested calls carry the same main formula and view map. isMember is true only
                    // for the Member function, which moves the account operand to index 4.
                    handleAccountMainMember(modelCache, ruleManageRowPojo, mainFormulaPojo
                            , dimensionNumberString, formulaPojo2
                            , RuleFunctionEnum.Member.getName().equals(formulaPojo2.getToolEnumKeyString())
                            ,dimViewMap);
                }
            }
        }
    }

    /**
     * Rewrites the function info of every rule function in the model and the matching formulaacc
     * dimension JSON. Both are written in two batches at the end.
     */
    private void updateHasAccountFunctionTable(long modelId) {
        List<Object[]> ruleFuncValues = new ArrayList<>(16);
        List<Object[]> ruleAccValues = new ArrayList<>(16);


        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // 查询所有规则的函数信息
        List<Map<String, Object>> ruleFunctionMapList = DbUtils.getRowMapList(this.getClass().getName()
                , DBRoute.of("epm")
                , "select fid,ffunctioninfostr,fruleid from t_eb_rulefunction where fruleid in (select fid from t_eb_bizruleset where fmodel = ?)"
                , new Object[]{modelId});
        if (CollectionUtils.isEmpty(ruleFunctionMapList)) {
            return;
        }
        // Rows are grouped by rule id, and the second query is restricted to exactly these rule
        // ids.
        Map<Long, List<Map<String, Object>>> ruleFuncMapGroupRuleId = ruleFunctionMapList.stream()
                .collect(Collectors.groupingBy(e -> (Long)e.get("fruleid")));
        Set<Long> ruleIdSet = new HashSet<>(ruleFuncMapGroupRuleId.keySet());
        // 查询该模型下的所有的规则集的信息
        List<Map<String, Object>> ruleMapList = DbUtils.getRowMapList(this.getClass().getName()
                , DBRoute.of("epm")
                , StrUtils.format("select fid,fnumber,fusescope from t_eb_bizruleset where fid in {}"
                , DbUtils.getInValueString(ruleIdSet)), null);
        Map<Long, List<Map<String, Object>>> ruleMapGroupRuleId = ruleMapList.stream()
                .collect(Collectors.groupingBy(e -> (Long) e.get("fid")));
        // 查询该模型下所有规则的主维度信息
        List<Map<String, Object>> ruleAccMapList = DbUtils.getRowMapList(this.getClass().getName()
                , DBRoute.of("epm")
                , "select fpkid,fmemberkey,fruleid,fdimenstionjsonfix,fisleft,fmemberid from t_eb_bizruleformulaacc where fruleid in (select fid from t_eb_bizruleset where fmodel = ?)"
                , new Object[]{modelId});
        Map<Long, List<Map<String, Object>>> ruleAccMapGroupRuleId = ruleAccMapList.stream()
                .collect(Collectors.groupingBy(e -> (Long)e.get("fruleid")));

        ruleFuncMapGroupRuleId.forEach((ruleId, ruleFuncList) -> {
            List<Map<String, Object>> ruleAccList = ruleAccMapGroupRuleId.get(ruleId);
            List<Map<String, Object>> ruleList = ruleMapGroupRuleId.get(ruleId);

            // 找出规则左侧的科目记录
            Map<String, Object> leftRuleAccMap = new HashMap<>(16);
            // The first row flagged "1" is taken as the rule's left side. If there is none, an
            // empty map is passed on.
            for (Map<String, Object> ruleAcc : ruleAccList) {
                String isLeft = (String) ruleAcc.get("fisleft");
                if (isLeft.equals("1")) {
                    leftRuleAccMap = ruleAcc;
                    break;
                }
            }

            // Formulaacc rows keyed by member key. The function info refers to them through keys
            // that start with formult.
            Map<String, List<Map<String, Object>>> ruleAccMemberKeyMap = ruleAccList.stream()
                    .collect(Collectors.groupingBy(e -> (String) e.get("fmemberkey")));
            for (Map<String, Object> ruleFunc : ruleFuncList) {
                Object[] oneRowRuleFuncVal = new Object[2];
                Object[] oneRowRuleAccVal = new Object[2];

                // The layout is [new value, key], matching the order of the placeholders in the
                // update statements below. A row whose keys never start with formult keeps null in
                // both slots, and "fpkid = ?" with null matches no row.
                oneRowRuleFuncVal[1] = (Long) ruleFunc.get("fid");
                String functionInfoStr = (String) ruleFunc.get("ffunctioninfostr");
                /*
                    1、当accountmemberkey | dimgroupmemberkey字段名不以formult开头的，不需要进行处理
                    2、否则查询此字段的具体内容，进行存储到 t_eb_bizruleformulaacc表中
                 */

                // 更新函数表
                Map<String, Object> allValues = SerializationUtils.fromJsonString(functionInfoStr, Map.class);
                // The updated values are written back even when nothing in them changed.
                if (allValues != null) {
                    updateHasAccountFunctionMemberId(modelCache, ruleList, leftRuleAccMap, ruleAccMemberKeyMap, oneRowRuleAccVal, allValues);
                }
                oneRowRuleFuncVal[0] = JsonUtils.getJsonString(allValues);
                ruleFuncValues.add(oneRowRuleFuncVal);
                ruleAccValues.add(oneRowRuleAccVal);
            }
        });

        if (ruleFuncValues.size() > 0) {
            String sql = "update t_eb_rulefunction set ffunctioninfostr = ? where fid = ?";
            DB.executeBatch(BgFormConstant.DBROUTE, sql, ruleFuncValues);
        }

        if (ruleAccValues.size() > 0) {
            String sql = "update t_eb_bizruleformulaacc set fdimenstionjsonfix = ? where fpkid = ?";
            DB.executeBatch(BgFormConstant.DBROUTE, sql, ruleAccValues);
        }
    }

    /**
     * 更新函数信息中的科目、维度组成员，并递归处理子函数
     */
    private void updateHasAccountFunctionMemberId(IModelCacheHelper modelCache, List<Map<String, Object>> ruleList
            , Map<String, Object> leftRuleAccMap
            , Map<String, List<Map<String, Object>>> ruleAccMemberKeyMap, Object[] oneRowRuleAccVal, Map<String, Object> allValues) {
        // accountmemberkey/dimgroupmemberkey 处理逻辑相同
        //1、当accountmemberkey字段名不以formult开头的，不需要进行处理
        //2、否则查询此字段的具体内容，进行存储到 t_eb_bizruleformulaacc表中
        Object accountMemberKey = allValues.get("accountmemberkey");
        if (accountMemberKey != null
                && StringUtils.isNotBlank(accountMemberKey.toString())
                && accountMemberKey.toString().startsWith("formult")) {
            List<Map<String, Object>> detailRuleAccList = ruleAccMemberKeyMap.get(accountMemberKey.toString());
            // Only the first formulaacc row for a key is used, together with the first rule set
            // row for the rule.
            Map<String, Object> stringObjectMap = detailRuleAccList.get(0);
            oneRowRuleAccVal[1] = (Long) stringObjectMap.get("fpkid");
            // This list is passed in empty and serialized after the call as the formulaacc row's
            // stored JSON.
            List<FormulaMemberDto> newFormulaMemberDtoList = new ArrayList<>(16);
            Map<String, Object> ruleMap = ruleList.get(0);
            FormulaMemberPojo accountMemberPojo = toFormulaMemberPojoByYearValue(modelCache, stringObjectMap, leftRuleAccMap
                    , newFormulaMemberDtoList, ruleMap);
            oneRowRuleAccVal[0] = JsonUtils.getJsonString(newFormulaMemberDtoList);
            allValues.put("account", JsonUtils.getJsonString(accountMemberPojo));
        }
        Object dimGroupMemberKey = allValues.get("dimgroupmemberkey");
        if (dimGroupMemberKey != null
                && StringUtils.isNotBlank(dimGroupMemberKey.toString())
                && dimGroupMemberKey.toString().startsWith("formult")) {
            List<Map<String, Object>> detailRuleAccList = ruleAccMemberKeyMap.get(dimGroupMemberKey.toString());
            Map<String, Object> stringObjectMap = detailRuleAccList.get(0);
            // When both keys start with formult, this overwrites the account entry's key and JSON.
            // Only one formulaacc row is then updated per function row.
            oneRowRuleAccVal[1] = (Long) stringObjectMap.get("fpkid");
            List<FormulaMemberDto> newFormulaMemberDtoList = new ArrayList<>(16);
            Map<String, Object> ruleMap = ruleList.get(0);
            FormulaMemberPojo accountMemberPojo = toFormulaMemberPojoByYearValue(modelCache, stringObjectMap, leftRuleAccMap
                    , newFormulaMemberDtoList, ruleMap);
            oneRowRuleAccVal[0] = JsonUtils.getJsonString(newFormulaMemberDtoList);
            allValues.put("dimgroup", JsonUtils.getJsonString(accountMemberPojo));
        }

        // Only one child is handled here, and the single-member child takes precedence over the
        // member-range child.
        if (allValues.containsKey("childIsFun")) {
            // 子公式取维度成员
            if (allValues.containsKey(FunctionItemEnum.DIMEMBER.getKey())) {
                String dimMemberStr = (String) allValues.get(FunctionItemEnum.DIMEMBER.getKey());
                RuleFunction childRelFunction =  RuleFunctionFactory.fromJsonString(dimMemberStr);
                Map<String, Object> childAllValues = childRelFunction.getAllVals();
                updateHasAccountFunctionMemberId(modelCache, ruleList, leftRuleAccMap
                        , ruleAccMemberKeyMap, childAllValues);
                // The values are set back on the child before serializing, so the stored string
                // carries the updated child values.
                childRelFunction.setAllVals(childAllValues);
                allValues.put(FunctionItemEnum.DIMEMBER.getKey(), SerializationUtils.toJsonString(childRelFunction));
            } else if (allValues.containsKey(FunctionItemEnum.DIMEMBERRANGE.getKey())) {
                String dimMemberStr = (String) allValues.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
                RuleFunction childRelFunction =  RuleFunctionFactory.fromJsonString(dimMemberStr);
                Map<String, Object> childAllValues = childRelFunction.getAllVals();
                updateHasAccountFunctionMemberId(modelCache, ruleList, leftRuleAccMap
                        , ruleAccMemberKeyMap, childAllValues);
                childRelFunction.setAllVals(childAllValues);
                allValues.put(FunctionItemEnum.DIMEMBERRANGE.getKey(), SerializationUtils.toJsonString(childRelFunction));
            }
        }

        if (allValues.containsKey("childIsFun2") && allValues.containsKey(FunctionItemEnum.DIMEMBER2.getKey())) {
            String dimMemberStr = (String) allValues.get(FunctionItemEnum.DIMEMBER2.getKey());
            RuleFunction childRelFunction =  RuleFunctionFactory.fromJsonString(dimMemberStr);
            Map<String, Object> childAllValues = childRelFunction.getAllVals();
            updateHasAccountFunctionMemberId(modelCache, ruleList, leftRuleAccMap
                    , ruleAccMemberKeyMap, childAllValues);
            childRelFunction.setAllVals(childAllValues);
            allValues.put(FunctionItemEnum.DIMEMBER2.getKey(), SerializationUtils.toJsonString(childRelFunction));
        }
    }

}
