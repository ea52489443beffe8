package kd.epm.eb.business.bizrule;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.Builder;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import org.apache.commons.lang3.StringUtils;

public class RuleRelationService {

    /**
     * 更新外层包含科目member的规则-嵌套的函数
     * @param modelCache 模型缓存
     * @param ruleList 历史规则列表
     * @param leftRuleAccMap 缓存的规则和维度组合关系map
     * @param ruleAccMemberKeyMap 缓存的规则{ruleid_accountid_leftAccount,dimensionid_member}和维度组合关系map
     * @param allValues 函数内部的所有参数
     */
    private void updateHasAccountFunctionMemberId(IModelCacheHelper modelCache,
                                                 List<Map<String,Object>> ruleList,
                                                 Map<String, Object> leftRuleAccMap,
                                                 Map<String, List<Map<String, Object>>> ruleAccMemberKeyMap,
                                                 Map<String, Object> allValues) {
        Object dimGroup = allValues.get(FunctionItemEnum.DIMGROUP.getKey());
        if (dimGroup != null && StringUtils.isNotBlank(dimGroup.toString())) {
            FormulaMemberPojo formulaMemberPojo =
                    JsonUtils.readValue(dimGroup.toString(), FormulaMemberPojo.class);
            // This needs a non-empty list for the member key; only its first entry is used.
            // Likewise only the first rule in ruleList supplies the use scope.
            List<Map<String, Object>> detailRuleAccList = ruleAccMemberKeyMap.get(formulaMemberPojo.getMemberKey());
            Map<String, Object> stringObjectMap = detailRuleAccList.get(0);
            List<FormulaMemberDto> newFormulaMemberDtoList = new ArrayList<>(16);
            Map<String, Object> ruleMap = ruleList.get(0);
            FormulaMemberPojo accountMemberPojo = toFormulaMemberPojoByYearValue(modelCache,stringObjectMap,leftRuleAccMap,newFormulaMemberDtoList,ruleMap);
            allValues.put(FunctionItemEnum.DIMGROUP.getKey(), JsonUtils.getJsonString(accountMemberPojo));
        }

        // Nested functions are stored as JSON strings. Each one is parsed, updated recursively,
        // and serialized back into the same key. Under childIsFun, DIMEMBER takes priority and
        // DIMEMBERRANGE is only handled when DIMEMBER is absent. DIMEMBER2 is handled
        // independently under childIsFun2.
        if (allValues.containsKey("childIsFun")) {
            if (allValues.containsKey(FunctionItemEnum.DIMEMBER.getKey())) {
                String dimMemberStr = (String) allValues.get(FunctionItemEnum.DIMEMBER.getKey());
                RuleFunction childRelFunction = RuleFunctionFactory.fromJsonString(dimMemberStr);
                Map<String, Object> childAllValues = childRelFunction.getAllVals();
                updateHasAccountFunctionMemberId(modelCache,ruleList,leftRuleAccMap,ruleAccMemberKeyMap, childAllValues);
                childRelFunction.setAllVals(childAllValues);
                allValues.put(FunctionItemEnum.DIMEMBER.getKey(),
                        SerializationUtils.toJsonString(childRelFunction));
            }
            else if (allValues.containsKey(FunctionItemEnum.DIMEMBERRANGE.getKey())) { // 处理子函数是否有包含科目
                String dimMemberStr = (String) allValues.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
                RuleFunction childRelFunction = RuleFunctionFactory.fromJsonString(dimMemberStr);
                Map<String, Object> childAllValues = childRelFunction.getAllVals();
                updateHasAccountFunctionMemberId(modelCache,ruleList,leftRuleAccMap,ruleAccMemberKeyMap, childAllValues);
                childRelFunction.setAllVals(childAllValues);
                allValues.put(FunctionItemEnum.DIMEMBERRANGE.getKey(), SerializationUtils.toJsonString(childRelFunction));
            }
        }
        if (allValues.containsKey("childIsFun2") && allValues.containsKey(FunctionItemEnum.DIMEMBER2.getKey())) {
            String dimMemberStr = (String) allValues.get(FunctionItemEnum.DIMEMBER2.getKey());
            RuleFunction childRelFunction = RuleFunctionFactory.fromJsonString(dimMemberStr);
            Map<String, Object> childAllValues = childRelFunction.getAllVals();
            updateHasAccountFunctionMemberId(modelCache,ruleList,leftRuleAccMap,ruleAccMemberKeyMap, childAllValues);
            childRelFunction.setAllVals(childAllValues);
            allValues.put(FunctionItemEnum.DIMEMBER2.getKey(), SerializationUtils.toJsonString(childRelFunction));
        }
    }

    /**
     * 找不到右侧科目时,再判断一次规则适用范围,去找科目member
     */
    private FormulaMemberPojo toFormulaMemberPojoByYearValue(IModelCacheHelper modelCache,Map<String, Object> stringObjectMap, Map<String, Object> leftRuleAccMap, List<FormulaMemberDto> newFormulaMemberDtoList, Map<String, Object> ruleMap) {
        RuleRelationService ruleRelationService = RuleRelationService.getInstance();
        String leftDimFixJsonString = ObjUtils.getString(leftRuleAccMap.get("fdimenstionjsonfix"));
        // A value that does not already look like a JSON object array is passed through changeStr
        // before parsing. The main dimension is taken from the first left-side entry, so the list
        // must not be empty.
        if(!leftDimFixJsonString.startsWith("[{")){
            leftDimFixJsonString = ruleRelationService.changeStr(leftDimFixJsonString);
        }
        List<FormulaMemberDto> leftFormulaMemberDtoList = JSON.parseArray(leftDimFixJsonString,FormulaMemberDto.class);
        FormulaMemberDto leftFormulaMemberDto = leftFormulaMemberDtoList.get(0);
        FormulaMemberPojo accountMemberPojo = new FormulaMemberPojo();
        accountMemberPojo.setMemberKey(Convert.toStr(stringObjectMap.get("fmemberkey")));
        accountMemberPojo.setRuleId(Convert.toLong(stringObjectMap.get("fruleid")));
        String dimJsonFixString = ObjUtils.getString(stringObjectMap.get("fdimenstionjsonfix"));
        if (!dimJsonFixString.startsWith("[{")) {
            dimJsonFixString = ruleRelationService.changeStr(dimJsonFixString);
        }
        List<FormulaMemberDto> formulaMemberDtoList = JSON.parseArray(dimJsonFixString, FormulaMemberDto.class);

        String mainDimNumber = leftFormulaMemberDto.getDimNumber();
        Long datasetId = 0L;
        FormulaMemberDto rightAcc = null;
        // The dataset is taken from the first source that resolves to a cached account member. The
        // first source is the right side's account member. If there is none and the main dimension
        // is not the account, it is the first member of the first account condition in the rule's
        // use scope. Otherwise it is the left side's member. If none resolves, datasetId stays 0.
        for (FormulaMemberDto formulaMemberDto : formulaMemberDtoList) {
            if(SysDimensionEnum.Account.getNumber().equals(formulaMemberDto.getDimNumber())){
                rightAcc = formulaMemberDto;
                break;
            }
        }
        if(rightAcc != null) {
            Member accountMem = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, rightAcc.getNumber());
            if (accountMem != null) {
                datasetId = accountMem.getDatasetId();
            }
        }else if (!SysDimensionEnum.Account.getNumber().equals(mainDimNumber)) {
            String useScopeStr = ObjUtils.getString(ruleMap.get("fusescope"));
            List<FormulaCondition> formulaConditionList = JsonUtils.readValue(useScopeStr, new TypeReference<List<FormulaCondition>>() {
            });
            for (FormulaCondition formulaCondition : formulaConditionList) {
                if (SysDimensionEnum.Account.getNumber().equals(formulaCondition.getDimensionNumber())) {
                    MemberCondition memberCondition = formulaCondition.getMemberList().get(0);
                    Member accountMem = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, memberCondition.getNumber());
                    if (accountMem != null) {
                        datasetId = accountMem.getDatasetId();
                        break;
                    }
                }
            }
        } else {
            Member accountMem = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, leftFormulaMemberDto.getNumber());
            if (accountMem != null) {
                datasetId = accountMem.getDatasetId();
            }
        }
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        Map<String, Long> viewsByDataSet = modelCache.getViewsByDataSet(datasetId);

        // If the right side lists a dimension twice, the first entry wins.
        Map<String, FormulaMemberDto> formulaMemberMap = formulaMemberDtoList.stream()
                .collect(Collectors.toMap(FormulaMemberDto::getDimNumber, v -> v, (v1, v2) -> v1));
        FormulaMemberDto mainFormulaMemberDto = formulaMemberMap.get(mainDimNumber);
        // If the right side has no member on the main dimension, the left side's member is used.
        // The member must resolve in the dataset's view or getId fails.
        if(mainFormulaMemberDto == null){
            mainFormulaMemberDto = leftFormulaMemberDto;
        }
        Member member = modelCache.getMember(mainDimNumber, viewsByDataSet.get(mainDimNumber), mainFormulaMemberDto.getNumber());
        accountMemberPojo.setMainDimMemberId(member.getId());
        List<DimMemberPojo> refDimMembers = new ArrayList<>(16);

        newFormulaMemberDtoList.add(mainFormulaMemberDto);
        DimMemberPojo mainDimMemberPojo = ruleRelationService.getDimMemberPojo(modelCache, mainFormulaMemberDto);
        refDimMembers.add(mainDimMemberPojo);

        // The output lists put the main dimension first, followed by the dataset's other
        // dimensions in dataset order. Dimensions that the right side does not mention are left
        // out. newFormulaMemberDtoList and refDimMembers stay aligned entry for entry.
        for (Dimension dimension : dimensionList) {
            if(dimension.getNumber().equals(mainDimNumber)){
                continue;
            }
            FormulaMemberDto formulaMemberDto = formulaMemberMap.get(dimension.getNumber());
            if (formulaMemberDto != null) {
                newFormulaMemberDtoList.add(formulaMemberDto);
                DimMemberPojo dimMemberPojo = ruleRelationService.getDimMemberPojo(modelCache, formulaMemberDto);
                refDimMembers.add(dimMemberPojo);
            }
        }
        accountMemberPojo.setRefDimMembers(refDimMembers);
        return accountMemberPojo;
    }

    /**
     * 把公式编辑器的维度成员转换为 DimMemberPojo
     */
    public DimMemberPojo getDimMemberPojo(IModelCacheHelper modelCache, FormulaMemberDto formulaMemberDto) {
        DimMemberPojo dimMemberPojo = new DimMemberPojo();
        // A null input gives an empty pojo rather than null.
        if (formulaMemberDto == null) {
            return dimMemberPojo;
        }
        dimMemberPojo.setId(formulaMemberDto.getId());
        dimMemberPojo.setNumber(formulaMemberDto.getNumber());
        dimMemberPojo.setName(formulaMemberDto.getName());
        dimMemberPojo.setDimNumber(formulaMemberDto.getDimNumber());
        dimMemberPojo.setDimShortNumber(formulaMemberDto.getDimShortNumber());
        dimMemberPojo.setLongNumber(formulaMemberDto.getLongNumber());
        dimMemberPojo.setViewId(formulaMemberDto.getViewId());
        dimMemberPojo.setViewNumber(formulaMemberDto.getViewNumber());
        // For account members only, the data model number comes from the dataset that owns the
        // account. The account must be in the model cache.
        if (SysDimensionEnum.Account.getNumber().equalsIgnoreCase(formulaMemberDto.getDimNumber())) {
            Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, formulaMemberDto.getNumber());
            Long datasetId = member.getDatasetId();
            DynamicObject dynamicObject = DatasetServiceHelper.loadDatasets(datasetId);
            String dataModelNumber = dynamicObject.getString("number");
            dimMemberPojo.setDataModelNumber(dataModelNumber);
        }

        return dimMemberPojo;
    }

    private Map<Long,Long> accGroupMap=new ConcurrentHashMap<>(16);

    private  Map<Long,Integer> indexMap=new ConcurrentHashMap<>(16) ;


    /**
     * 升级主表
     */
    private void upMainTable(long modelId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<Long, Long> allDataSetId = getDataSetAndBizModel(modelId);
        Map<Long, Long>  allAccountDimId = getAccountDimIdAndModel(modelId);
        // Without a dataset-to-business-model mapping or an account dimension for the model,
        // nothing is updated.
        if(allAccountDimId.isEmpty() || allDataSetId.isEmpty())
             return;
        List<Object[]> valuse=new ArrayList<>(16);
        Long groupId=null;
        String leftNumber="";
        String accountDimNum = SysDimensionEnum.Account.getNumber() + ":";
        int index=0;
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), BgFormConstant.DBROUTE,
                "select fmodel,fid,fdatasetid,faccountid,fname,fnumber,fbizctrlrangeid,fmetricid,fusescope,fformulastring from t_eb_bizruleset where FMODEL=? and fruletype <> '1' ",
                new Object[]{modelId})){
            for (Row row : dataSet) {
                // The slot order must match the parameter order of the update statement below.
                // Slots 0 to 9 are fbizmodels, fbizctrlrangeid, fleftmemberid, fmaindimensionid,
                // findex, fgroupid, fnumber, fusescope, fformulastring and fdescription. Slot 10
                // is fid for the where clause.
                Object[] oneRowVal=new Object[10+1];
                Long dataSetId = row.getLong("fdatasetid");
                Long id = row.getLong("fid");

                Long accountId = row.getLong("faccountid");
                String number = row.getString("fnumber");
                String fname = row.getString("fname");
                Long oldBizModelId = row.getLong("fbizctrlrangeid");
                Long metricid = row.getLong("fmetricid");
                String usescope = row.getString("fusescope");
                // Rows that already have a non-zero fbizctrlrangeid are skipped, so running this
                // again only touches rules not yet upgraded.
                if(oldBizModelId!=null&&oldBizModelId!=0L){
                    continue;
                }
                // Every rule with the same account id gets the same group id. Within a group,
                // findex starts at 1 and goes up by one per rule in row order. Because both maps
                // are fields, numbering carries on across calls on the same instance.
                groupId= this.accGroupMap.computeIfAbsent(accountId,v-> GlobalIdUtil.genGlobalLongId());
                index=this.indexMap.computeIfAbsent(groupId,v->1);
                 number.substring(0,number.lastIndexOf(":"));

                //设置id用于更新
                oneRowVal[10]=id;
                //设置业务模型  数据集
                oneRowVal[0]=String.valueOf(dataSetId);
                //设置bizmodelid
                Long bizModelId = allDataSetId.get(dataSetId);
                // A dataset with no business model is written as 0.
                bizModelId=bizModelId==null?0l:bizModelId;
                oneRowVal[1]=bizModelId;

                oneRowVal[2]=accountId;
                // fmaindimensionid is set to the model's account dimension id for every rule, or 0
                // if none is mapped.
                Long accountDimId = allAccountDimId.get(modelId);
                accountDimId=accountDimId==null?0l:accountDimId;
                oneRowVal[3]=accountDimId;
                oneRowVal[4]=index;
                this.indexMap.put(groupId, ++index);
                oneRowVal[5]=groupId;
                //规则编号缺少科目前缀时加上 "科目:"
                if(number.startsWith(SysDimensionEnum.Account.getNumber())){
                    oneRowVal[6]=number;
                }else{
                    oneRowVal[6]=accountDimNum+number;
                }


                List<FormulaCondition> useScopeList =
                        JSON.parseArray(usescope, FormulaCondition.class);

                oneRowVal[7]=usescope;
                //无衡量维度则添加衡量维度做适用范围
                boolean hasMetric = useScopeList.stream().anyMatch(e -> SysDimensionEnum.Metric.getNumber().equals(e.getDimensionNumber()));
                // When the use scope has no metric condition, one is added for the rule's
                // fmetricid member with range ONLY, and the scope is re-serialized. Otherwise the
                // stored fusescope string is written back as is. The metric member must be in the
                // model cache.
                if (!hasMetric)
                {
                    Member metricMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metricid);

                    MemberCondition newMember = Builder.of(MemberCondition::new)
                            .with(MemberCondition::setNumber, metricMember.getNumber())
                            .with(MemberCondition::setName, metricMember.getName())
                            .with(MemberCondition::setRange, "" + RangeEnum.ONLY.getIndex())
                            .with(MemberCondition::setId, metricMember.getId())
                            .with(MemberCondition::setLongnumber, metricMember.getLongNumber())
                            .with(MemberCondition::setProp, false)
                            .build();

                    Dimension metricDim = modelCache.getDimension(SysDimensionEnum.Metric.getNumber());

                    FormulaCondition newScope = Builder.of(FormulaCondition::new)
                            .with(FormulaCondition::setDimension, metricDim.getId())
                            .with(FormulaCondition::setDimensionNumber, metricDim.getNumber())
                            .with(FormulaCondition::setDimShortNumber, metricDim.getShortNumber())
                            .with(FormulaCondition::setMemberList, Collections.singletonList(newMember)).build();
                    useScopeList.add(newScope);
                    oneRowVal[7]=JSON.toJSONString(useScopeList);
                }
                //去除 无用维度
                String fformulastring = row.getString("fformulastring");
                if(fformulastring.contains("F`")){
                    String[] splits = fformulastring.split("MBR:\\[F`");
                    StringBuilder stringBuilder=new StringBuilder(splits[0]);
                    stringBuilder.append("MBR:[F`");

                    // Each segment after the first begins with a function name ending at the first
                    // backtick. For functions whose enum reports isCut, the text after the name is
                    // kept up to and including the first ']', everything up to and including the
                    // first ')' is dropped, and the rest is kept. For example, "X`a]b,c)tail"
                    // becomes "X`a]tail". Other segments are appended unchanged.
                    for (int i = 1; i < splits.length; i++) {
                        String split = splits[i];
                        int i1 = split.indexOf('`');
                        String substring = split.substring(0, i1);
                        if(RuleFunctionEnum.getFunctionEnumByName(substring).isCut()){
                           //函数名后保留到第一个 ] 为止,再跳过到第一个 ) 之后
                            String afterString = split.substring(i1 + 1);
                            stringBuilder.append(substring);
                            stringBuilder.append('`');

                            int i2 = afterString.indexOf(']');
                            String afterSubString = afterString.substring(0,i2+1);
                            stringBuilder.append(afterSubString);

                            int i3 = afterString.indexOf(')');
                            String afterSubString2 = afterString.substring(i3+1);
                            stringBuilder.append(afterSubString2);


                        }else {
                            stringBuilder.append(split);
                        }
                    }

                    fformulastring=stringBuilder.toString();
                }

                oneRowVal[8]=fformulastring;
                oneRowVal[9]=fname;
                valuse.add(oneRowVal);
            }
        }
        // All collected rows are written in one batch. If no rule qualifies, no update is issued.
        if(valuse.size()>0){
            String sql="update t_eb_bizruleset set fbizmodels = ?,fbizctrlrangeid = ? ,fleftmemberid = ? ,fmaindimensionid = ? ,findex = ? ,fgroupid = ? ,fnumber = ? , fusescope=? , fformulastring = ? ,fdescription = ? where fid = ?";
            DB.executeBatch(BgFormConstant.DBROUTE,sql,valuse);
        }
    }
}
