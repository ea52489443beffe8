/*
 * Builds per-dimension keys for budget adjustment rows and sums the adjust or submit amounts under
 * them. It also renders budget balances as adjustment-check results and opens the form that shows
 * them. getAdjustValueMap is the main path. It stores each row's own amount under a key built by
 * getCompareDataKey. It then marks rows that must stay out of roll-ups, copies the rows with
 * custom members replaced by root or mapped members, groups the copies by the same key scheme and
 * sums them. A second group of helpers turns IBudgetBalance objects into AdjustCheckBalancePojo
 * rows for the modal check page. The rest are small lookup and display helpers that share only the
 * model cache obtained per model id.
 */
package kd.epm.eb.control.utils;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.adjust.AdjustCheckBalancePojo;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.EbAdjBillTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.BgDataUtils;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.impl.model.BgControlSetting;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

public class BudgetAdjustCheckUtils {

    private static final Log log=LogFactory.getLog(BudgetAdjustCheckUtils.class);
    /**
     * 调整金额-key，限定调整金额
     */
    public static final String ADJUST_VALUE = "adjustValue";
    /**
     * 提交金额-key，限定提交金额
     */
    public static final String SUBMIT_VALUE = "submitValue";
    /**
     * 调整检查结果
     */
    public static final String ADJUST_CHECK_BALANCE_KEY = "adjustcheckbalance";

    /**
     * Toolbar key for the adjustment-check button; getItemClickType compares against this key
     * alone and treats every other value, this key's sibling included, as a submit.
     */
    public static final String ADJUST_CHECK_BAR = "adjustcheck";

    public static final String SUBMIT_BAR = "submit";
    /**
     * 获取分录亮灯的调整金额（限定统级）
     * @param finalDataByPeriodAndOrg     数据源
     * @param valueType                   取值类型（调整值/提交值）
     * @return                            花费Map
     */
    public static Map<String, BigDecimal> getAdjustValueMap(List<CompareDataPojo> finalDataByPeriodAndOrg, String valueType,String formType) {

        // The result maps a key of the form modelId!dim_member!…period!billnumber_X to an amount.
        // Per-row keys come first, then summed keys built from root members. A summed key that
        // equals a per-row key replaces that row's amount.
        Map<String, BigDecimal> map = new HashMap<>(finalDataByPeriodAndOrg.size());
        if (CollectionUtils.isEmpty(finalDataByPeriodAndOrg)) {
            return map;
        }
        //1.先获取自定义维度（含有自定义维度汇总汇总成员）的Map
        getAdjustCheckValueMapByCustomDim(finalDataByPeriodAndOrg,valueType,map,false,formType);
        //2.无自定义维度或汇总成员是否合计 让自定义维度的值参与合计维度一起合计 再次给两种都要生成的合计项目赋值
        Long model=finalDataByPeriodAndOrg.get(0).getModel();
        // Stays 0 for EB models, because only the non-EB branch reads the business model from the
        // first row. setBudgetMembers receives this value.
        Long businessModelId=0L;
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model);
        // Total-flag pruning by control dimensions runs only for non-EB models that have control
        // dimensions set on their business model.
        if(!modelCacheHelper.getModelobj().isModelByEB()){
            List<Dimension> dimensions=BgDimensionServiceHelper.getDimensionByModel(model);
            BizModel bizModel=ModelUtils.getBizModel(model);
            businessModelId=finalDataByPeriodAndOrg.get(0).getBizmodel();
            bizModel.setControlBusModelId(businessModelId);
            BgControlUtils.queryControlDimension(bizModel);
            Set<Long> controlDims=bizModel.getControlDims();
            if(CollectionUtils.isNotEmpty(controlDims)){
                dimensions=bizModel.filterControlDims(dimensions);
                List<String> controlDimensionNumbers=dimensions.stream().map(Dimension::getNumber).collect(Collectors.toList());
                // Narrows the control dimensions to the numbers the cache knows that are not
                // preset. Only these are tested against each row's dataset.
                List<String> controlDimNumbersByCache=modelCacheHelper.getDimensionList(controlDimensionNumbers.toArray(new String[0]))
                        .stream().filter(e-> !e.isPreset()).map(BaseCache::getNumber).collect(Collectors.toList());
                //数据集不含控制维度但含其他自定义维度的行不参与统级
				for(CompareDataPojo compareDataPojo:finalDataByPeriodAndOrg){
                    String accountNumber=compareDataPojo.getAccountNumber();
                    Member accountMember=modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),null,accountNumber);
                    // The account member's dataset decides which dimensions a row can carry. The
                    // account must exist in the cache, because its dataset id is read without a
                    // null check.
                    Long datasetId=accountMember.getDatasetId();
                    List<kd.epm.eb.common.cache.impl.Dimension> dimensionList=modelCacheHelper.getDimensionList(datasetId);
                    //2.1 判断维度是否含有控制维度
                    List<String> dimensionNumbers=dimensionList.stream().filter(e-> !e.isPreset()).map(BaseCache::getNumber).collect(Collectors.toList());
					boolean hasControlDim=false;
                    for(String dimensionNumber: dimensionNumbers){
                        if(controlDimNumbersByCache.contains(dimensionNumber)){
                            hasControlDim=true;
                            break;
                        }
                    }
					// A row whose dataset has at least one control dimension keeps its flag and
					// still takes part in the totals.
					if(hasControlDim){
                        continue;
                    }
                    // This point is reached only when none of the dataset's custom dimensions are
                    // control dimensions, so any number left means the row carries some other
                    // custom dimension. Such a row is kept out of the totals.
                    dimensionNumbers.removeAll(controlDimNumbersByCache);
                    //2.2 若含有其他自定义维度则不参与统级
                    if(dimensionNumbers.size()>0){
						compareDataPojo.setAdjustTotalFlag(false);
					}
				}
			}
        }
        //是否存在汇总成员是跳过语义
        handleUserDefinedMemberParentsAggoprt(finalDataByPeriodAndOrg,modelCacheHelper);
        // Works on copies, so the original rows keep their leaf custom members. Only the copies
        // carry root or mapped members into the grouped keys.
        List<CompareDataPojo> finalDataByPeriodAndOrgAndCustomDim=setBudgetMembers(modelCacheHelper,businessModelId,finalDataByPeriodAndOrg);
        if(CollectionUtils.isNotEmpty(finalDataByPeriodAndOrgAndCustomDim)){
            //出参为Key是拼接的维度成员名称（自定义维度转汇总成员） value为所有行自定义维度成员为key的 相同单据的行集合
            Map<String, List<CompareDataPojo>> compareDataListCustomDimRootMap = getSameKeyCompareDataPojoListMap(finalDataByPeriodAndOrgAndCustomDim, valueType,formType,false,true);
            // The grouping keeps the bill number. Rows roll up only within the same bill,
            // dimension members and period.
            if(compareDataListCustomDimRootMap!=null&&compareDataListCustomDimRootMap.size()>0){
                for (Map.Entry<String, List<CompareDataPojo>> entry : compareDataListCustomDimRootMap.entrySet()) {
                    String key = entry.getKey();
                    List<CompareDataPojo> value = entry.getValue();
                    BigDecimal totalValue=BigDecimal.ZERO;
                    for (CompareDataPojo compareDataPojo : value) {
						// A row flagged out adds nothing, but its group key is still written. A
						// group made only of flagged rows stores ZERO and overwrites any per-row
						// entry with that key.
						if(!compareDataPojo.getAdjustTotalFlag()){
							continue;
						}
						// Any valueType other than the two constants leaves every total at ZERO.
						if("adjustValue".equals(valueType)) {
							BigDecimal currentValue = compareDataPojo.getAdjustdata() != null ? compareDataPojo.getAdjustdata() : BigDecimal.ZERO;
							totalValue = totalValue.add(currentValue);
						}else if("submitValue".equals(valueType)){
							BigDecimal currentValue = compareDataPojo.getSubmitValue() != null ? compareDataPojo.getSubmitValue() : BigDecimal.ZERO;
							totalValue = totalValue.add(currentValue);
						}
                    }
                    // Example: in bill B1, rows on custom members C1 and C2 under root R carry 100
                    // and -30. Step 1 stored 100 and -30 under their own keys. Here both fall
                    // under the key with R and get 70.
                    map.put(key,totalValue);
                }
            }
        }
        return map;
    }

	/**
     * 获取汇总成员的父级中是否存在是跳过语义
     * @param finalDataByPeriodAndOrg
     * @param modelCacheHelper
     */
    private static void handleUserDefinedMemberParentsAggoprt(List<CompareDataPojo> finalDataByPeriodAndOrg,IModelCacheHelper modelCacheHelper) {
       // With no rows there is no business model to read views from, so nothing is flagged.
       if(CollectionUtils.isEmpty(finalDataByPeriodAndOrg)){
           return;
       }
	   Long businessModelId=finalDataByPeriodAndOrg.get(0).getBizmodel();
	   Map<String, Long> views=new HashMap<>(16);
       // Without a business model id the view map stays empty and every lookup below uses view 0.
       if(IDUtils.isNotEmptyLong(businessModelId)){
		   views= modelCacheHelper.getViewsByBusModel(businessModelId);
	   }
       for(CompareDataPojo compareDataPojo:finalDataByPeriodAndOrg){
		   Map<String, String> customDimMemberMap=compareDataPojo.getCustomdimMemberMap();
		   if(customDimMemberMap!=null&&customDimMemberMap.size()>0) {
			   for(Map.Entry<String,String> entry:customDimMemberMap.entrySet()){
				   String dimNumber = entry.getKey();
				   String memberNumber=entry.getValue();
                   // A dimension missing from the business model's views is looked up in view 0.
                   Long viewId=views.get(dimNumber)==null?0L:views.get(dimNumber);
                   Member member=modelCacheHelper.getMember(dimNumber,viewId,memberNumber);
				   List<Member> parents=modelCacheHelper.getParents(viewId,member,true);
				   // A single parent whose aggregation sign equals the SKIP sign is enough to drop
				   // the row from the roll-ups.
				   boolean hasSkip= parents.stream().anyMatch(e->AggOprtEnum.SKIP.getSign().equals(e.getAggType()));
                   if(hasSkip){
                       compareDataPojo.setAdjustTotalFlag(false);
                       // Stops checking this row's other custom dimensions once it has been
                       // excluded.
                       break;
				   }
			   }
		   }
	   }
    }

	/**
	 * 设置对应对应的维度的L1级成员
	 * @param modelCache
	 * @param businessModelId
	 * @param finalDataByPeriodAndOrg
	 * @return
	 */
	private static List<CompareDataPojo> setBudgetMembers(IModelCacheHelper modelCache,Long businessModelId, List<CompareDataPojo> finalDataByPeriodAndOrg){

		// EB models skip view resolution and member mapping, and they replace every custom member
		// with its dimension number.
		Boolean isEb = modelCache.getModelobj().isModelByEB();

		Boolean isAdjustMapping = false;
        Map<String, Map<Long, Long>> memberMapping=null;
        Map<String, Long> viewMaps = new HashMap<>();
		// Views and the mapping switch are read only for non-EB models that have a business model
		// id. Otherwise viewMaps stays empty and lookups get null view ids.
		if(!isEb && IDUtils.isNotNull(businessModelId)) {
			viewMaps = modelCache.getViewsByBusModelIncludeBase(businessModelId);
            isAdjustMapping=ControlParamsSettingUtil.isAdjustByMapping(modelCache.getModelobj().getId(), businessModelId);
		}
		if(isAdjustMapping){
            // The mapping is keyed by dimension number, then by source member id, giving a target
            // member id.
            memberMapping=CacheServiceHelper.queryCacheNotLeafMemberMapping(modelCache.getModelobj().getId(),businessModelId);
		}

		List<CompareDataPojo> compareDataPojoList=new ArrayList<>(finalDataByPeriodAndOrg.size());

		for(CompareDataPojo compareDataPojo:finalDataByPeriodAndOrg){
			CompareDataPojo newCompareDataPojo=new CompareDataPojo();
			try {
				// A property copy, so the number and map replacements below change only the copy.
				// The source rows stay as they were for callers.
				BeanUtils.copyProperties(newCompareDataPojo,compareDataPojo);
			} catch (IllegalAccessException e) {
				log.error("copyProperties1 error", e);
				throw new KDBizException(e.getMessage());
			} catch (InvocationTargetException e) {
				log.error("copyProperties2 error", e);
				throw new KDBizException(e.getMessage());
			}
			kd.epm.eb.common.cache.impl.Member entityMember=modelCache.getMember(SysDimensionEnum.Entity.getNumber(),viewMaps.get(SysDimensionEnum.Entity.getNumber()),newCompareDataPojo.getOrgnumber());
            // The entity is replaced only when mapping is enabled and the entity's id has a
            // target. If the target member cannot be found, the original number is kept.
            if(entityMember!=null&&memberMapping!=null&& memberMapping.get(SysDimensionEnum.Entity.getNumber())!=null
                    &&memberMapping.get(SysDimensionEnum.Entity.getNumber()).containsKey(entityMember.getId())) {
                kd.epm.eb.common.cache.impl.Member mappingEntityMember = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), viewMaps.get(SysDimensionEnum.Entity.getNumber()), memberMapping.get(SysDimensionEnum.Entity.getNumber()).get(entityMember.getId()));
                if (mappingEntityMember != null) {
                    newCompareDataPojo.setOrgnumber(mappingEntityMember.getNumber());
                }
            }
			kd.epm.eb.common.cache.impl.Member accountMember=modelCache.getMember(SysDimensionEnum.Account.getNumber(),viewMaps.get(SysDimensionEnum.Account.getNumber()),newCompareDataPojo.getAccountNumber());

            if(accountMember!=null&&memberMapping!=null&&memberMapping.get(SysDimensionEnum.Account.getNumber())!=null
                    &&memberMapping.get(SysDimensionEnum.Account.getNumber()).containsKey(accountMember.getId())) {
                // The mapped account is looked up in view 0, not in the business model's account
                // view used for the source lookup.
                kd.epm.eb.common.cache.impl.Member mappingAccountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), 0L, memberMapping.get(SysDimensionEnum.Account.getNumber()).get(accountMember.getId()));
                if (mappingAccountMember != null) {
                    newCompareDataPojo.setAccountNumber(mappingAccountMember.getNumber());
                }
            }

			Map<String,String> customDimMemberMap=newCompareDataPojo.getCustomdimMemberMap();
			if(customDimMemberMap!=null&&customDimMemberMap.size()>0) {
				// A fresh map is filled and set on the copy, so the map inside the source row is
				// never written to.
				Map<String,String> customDimRootMemberMap=new HashMap<>(customDimMemberMap.size());
             for(Map.Entry<String,String> entry:customDimMemberMap.entrySet()){
                 String key=entry.getKey();
                 if(isEb){
                     customDimRootMemberMap.put(key,key);
                     continue;
                 }
                 String memberNumber=entry.getValue();
                 // Without mapping, every custom member rolls up to the root of its dimension in
                 // the business model view. The root must exist, because its number is read
                 // directly.
                 customDimRootMemberMap.put(key,modelCache.getRootMember(key,viewMaps.get(key)).getNumber());
				 // A mapping target with a non-zero source id overrides the root chosen just
				 // above. That member number then drives the grouped key.
				 if(isAdjustMapping){
                     kd.epm.eb.common.cache.impl.Member member=modelCache.getMember(key,viewMaps.get(key),memberNumber);
                     if(member!=null&&member.getId()!=0L&&memberMapping!=null&&memberMapping.containsKey(entry.getKey())&&memberMapping.get(entry.getKey()).containsKey(member.getId())){
                         Long memberId=memberMapping.get(entry.getKey()).get(member.getId());
                         kd.epm.eb.common.cache.impl.Member member1=modelCache.getMember(key,viewMaps.get(key),memberId);
						 if(member1!=null){
                             customDimRootMemberMap.put(entry.getKey(),member1.getNumber());
						 }
					 }
				 }
             }
				newCompareDataPojo.setCustomdimMemberMap(customDimRootMemberMap);
			}

			compareDataPojoList.add(newCompareDataPojo);
		}

		return compareDataPojoList;
	}

	/**
     * 深拷贝列表
     * @param srcList
     * @param <T>
     * @return
     */
    public static <T> List<T> depCopy(List<T> srcList){
        // Serialization round trip. Every element and its fields must be Serializable, and the
        // cast back to List<T> is unchecked.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            ObjectOutputStream outputStream = new ObjectOutputStream(byteArrayOutputStream);
            outputStream.writeObject(srcList);
            ByteArrayInputStream byteArrayInputStream =  new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
            return (List<T>)objectInputStream.readObject();
        }catch (Exception e) {
            log.info("adjust check balance list deep copy error: " + e.getMessage());
            throw new KDBizException(ResManager.loadKDString("分录列表深拷贝失败。", "BudgetAdjustCheckUtils_6", "epm-eb-business", new Object[0]));
        }
    }

    /**
     * Groups rows by getCompareDataKey. billNumberFlag set keeps bills apart, and customTotalFlag
     * set collapses custom dimensions to their dimension number.
     */
    private static Map<String, List<CompareDataPojo>> getSameKeyCompareDataPojoListMap(List<CompareDataPojo> finalDataByPeriodAndOrg, String valueType,String formType,boolean customTotalFlag,boolean billNumberFlag) {
        // 出参为Key是拼接的维度成员名称 value为所有行以 相同维度成员为key的 相同单据的行集合
        Map<String, List<CompareDataPojo>> compareDataListCustomDimRootMap=new HashMap<>(finalDataByPeriodAndOrg.size());
        // The first row supplies the model, business model and data type for the whole list. The
        // list must be non-empty, and its rows are treated as one model.
        Long modelId=finalDataByPeriodAndOrg.get(0).getModel();
        if (modelId == null || modelId == 0) {
            throw new KDBizException(ResManager.loadKDString("调减校验获取不到体系id。", "BudgetAdjustCheckUtils_0", "epm-eb-business", new Object[0]));
        }
        IModelCacheHelper modelCacheHelper=ModelCacheContext.getOrCreate(modelId);
        Long busModeId=0L;
        List<kd.epm.eb.common.cache.impl.Dimension> dimensionList=new ArrayList<>(16);
        boolean modelByEB=modelCacheHelper.getModelobj().isModelByEB();
        // EB models build keys over all model dimensions. Other models use only the dimensions of
        // the first row's business model.
        if(modelByEB){
            dimensionList=modelCacheHelper.getDimensionList();
        }else{
            busModeId=finalDataByPeriodAndOrg.get(0).getBizmodel();
            dimensionList=modelCacheHelper.getDimensionListByBusModel(busModeId);
        }
        String dataTypeNumber=finalDataByPeriodAndOrg.get(0).getDatatypeNumber();
        for(CompareDataPojo compareDataPojo:finalDataByPeriodAndOrg){
            StringBuilder dataKey = getCompareDataKey(valueType,formType, modelId, dimensionList, modelByEB, dataTypeNumber, compareDataPojo, customTotalFlag, billNumberFlag);
            String customKey=dataKey.toString();
            // Rows with equal keys share one list, in input order. Each list's initial capacity is
            // the full input size.
            List<CompareDataPojo> customRootCompareDataPojoList=compareDataListCustomDimRootMap.computeIfAbsent(customKey,v -> new ArrayList<>(finalDataByPeriodAndOrg.size()));
            customRootCompareDataPojoList.add(compareDataPojo);
        }
        return compareDataListCustomDimRootMap;
    }

    /**
     * Builds a row's key as modelId!, then dim_member! for each dimension that is not ignored and
     * has a member, then a period segment. If billNumberFlag is set, billnumber_X is added last
     * without a trailing "!". Example: model 5, entity E1, account A1 and bill B1 give
     * 5!Entity_E1!Account_A1!, then the period segment, then billnumber_B1.
     */
    @NotNull
    private static StringBuilder getCompareDataKey(String valueType, String formType, Long modelId, List<kd.epm.eb.common.cache.impl.Dimension> dimensionList, boolean modelByEB, String dataTypeNumber, CompareDataPojo compareDataPojo, boolean customTotalFlag, boolean billNumberFlag) {
        StringBuilder dataKey = new StringBuilder();
        dataKey.append(modelId).append("!");
        //忽略维度列表
        Set<String> ignDimNumbers=BgDataUtils.getIgnDimNumbers();
        for (kd.epm.eb.common.cache.impl.Dimension dimension : dimensionList) {
            if(ignDimNumbers!=null&&ignDimNumbers.contains(dimension.getNumber())){
                continue;
            }
            String memberNumber=getMemberNumberByCompareData(dimension,compareDataPojo,modelId,dataTypeNumber,customTotalFlag,valueType,formType);
            // A dimension that resolves to an empty member is left out, so rows lacking it can
            // still match rows from other sources.
            if (StringUtils.isNotEmpty(memberNumber)) {
                dataKey.append(dimension.getNumber()).append("_").append(memberNumber).append("!");
            }
        }
        // EB periods combine year and period numbers under the period dimension. Other models use
        // the budget period dimension with the period alone.
        if(modelByEB) {
            dataKey.append(SysDimensionEnum.Period.getNumber()).append("_").append(compareDataPojo.getYearNumber()).append("_").append(compareDataPojo.getPreiod()).append("!");

        }else{
            dataKey.append(SysDimensionEnum.BudgetPeriod.getNumber()).append("_").append(compareDataPojo.getPreiod()).append("!");
        }
        if(billNumberFlag){
            dataKey.append("billnumber").append("_").append(compareDataPojo.getBillNumber());
        }
        return dataKey;
    }

    /**
     * Writes one map entry per row under a key that always includes the bill number. The amounts
     * are not summed.
     */
    private static void getAdjustCheckValueMapByCustomDim(List<CompareDataPojo> finalDataByPeriodAndOrg, String valueType, Map<String, BigDecimal> map,boolean customTotalFlag,String formType) {

		Long modelId=finalDataByPeriodAndOrg.get(0).getModel();
		if (modelId == null || modelId == 0) {
			throw new KDBizException(ResManager.loadKDString("调减校验获取不到体系id。", "BudgetAdjustCheckUtils_0", "epm-eb-business", new Object[0]));
		}
		IModelCacheHelper modelCacheHelper=ModelCacheContext.getOrCreate(modelId);
		Long busModeId=0L;
		List<kd.epm.eb.common.cache.impl.Dimension> dimensionList=new ArrayList<>(16);
		boolean modelByEB=modelCacheHelper.getModelobj().isModelByEB();
		if(modelByEB){
			dimensionList=modelCacheHelper.getDimensionList();
		}else{
			busModeId=finalDataByPeriodAndOrg.get(0).getBizmodel();
			dimensionList=modelCacheHelper.getDimensionListByBusModel(busModeId);
		}
		String dataTypeNumber=finalDataByPeriodAndOrg.get(0).getDatatypeNumber();
        for(CompareDataPojo compareDataPojo:finalDataByPeriodAndOrg){
			// Uses the same model-level inputs as getSameKeyCompareDataPojoListMap, so step-1 keys
			// and grouped keys line up when the members match.
			StringBuilder dataKey = getCompareDataKey(valueType, formType, modelId, dimensionList, modelByEB, dataTypeNumber, compareDataPojo, customTotalFlag, true);
			BigDecimal value=BigDecimal.ZERO;
			if("adjustValue".equals(valueType)){
				value=compareDataPojo.getAdjustdata()!=null?compareDataPojo.getAdjustdata():BigDecimal.ZERO;
			}else if("submitValue".equals(valueType)){
				value=compareDataPojo.getSubmitValue()!=null?compareDataPojo.getSubmitValue():BigDecimal.ZERO;
			}
			// Two rows with the same key keep only the later row's amount. It is overwritten, not
			// added.
			map.put(dataKey.toString(),value);
		}
    }

    /**
     * 通过行取导入校验数据中对应的维度成员编码
     * @param dimension
     * @param compareDataPojo
     * @param modelId
     * @return
     */
    private static String getMemberNumberByCompareData(kd.epm.eb.common.cache.impl.Dimension dimension, CompareDataPojo compareDataPojo, Long modelId,String dataTypeNumber,boolean customTotalFlag,String valueType,String formType) {

        // A key segment comes from the row for preset dimensions, or from its custom member map
        // for the others. An empty result drops the dimension from the key.
        IModelCacheHelper cacheHelper=ModelCacheContext.getOrCreate(modelId);
        boolean modelByEB=cacheHelper.getModelobj().isModelByEB();
        kd.epm.eb.common.cache.impl.Dimension cacheHelperDimension=cacheHelper.getDimension(dimension.getNumber());
        String memberNumber="";
        // Whether a dimension is preset is read from the cached dimension with the same number.
        // That dimension must exist in the cache.
        if(cacheHelperDimension.isPreset()){
            switch (dimension.getNumber()){
                case "Entity":
                    memberNumber=compareDataPojo.getOrgnumber();
                    break;
                case "Account":
                    memberNumber=compareDataPojo.getAccountNumber();
                    break;
                case "Currency":
                    memberNumber=compareDataPojo.getCurrencyNumber();
                    break;
                case "AuditTrail":
                    // Adjust amounts are keyed under the audit-trail display member configured for
                    // the form type, which defaults to the adjust bill type when null. Submit
                    // amounts go under a fixed member. Any other valueType leaves this segment
                    // out.
                    if("adjustValue".equals(valueType)){
                        if(formType==null){
                            formType=EbAdjBillTypeEnum.adjust.getNumber();
                        }
                        String auditTrail=ControlParamsSettingUtil.getAuditTrailShow(modelId,formType,ModelUtil.isEbOrBgModel(modelId));
                        memberNumber=auditTrail;
                    }else if("submitValue".equals(valueType)){
                        memberNumber="BudgetOccupation";
                    }
                    break;
                case "DataType":
                    memberNumber=dataTypeNumber;
                    break;
                case "Metric":
                    memberNumber=compareDataPojo.getMetricNumber();
                    break;
                // Scenario and Process get fixed members only in EB models. In other models they
                // stay empty and are left out of the key.
                case "Scenario":
                    if(modelByEB){
                        memberNumber="NoScenario";
                    }
                    break;
                case "Process":
                    if(modelByEB){
                        memberNumber="IRpt";
                    }
                    break;
                case "InternalCompany":
                        // The internal company always gets the same fixed member, whatever the
                        // model kind.
                        memberNumber="ICNone";
                    break;
                // A preset dimension not listed here adds no segment.
                default:
                    memberNumber="";
                    break;
            }
        }else{
			Map<String, String> customDimMemberMap=compareDataPojo.getCustomdimMemberMap();
			if(customDimMemberMap!=null&&customDimMemberMap.size()>0) {
				// With customTotalFlag set, the key segment is the dimension number, so all
				// members of that dimension fall under one key.
				if(customTotalFlag){
                    for(Map.Entry<String, String> entry:customDimMemberMap.entrySet()){
                        String key=entry.getKey();
						//汇总维度成员合计默认返回维度
						if(dimension.getNumber().equals(key)){
							memberNumber=key;
						}
					}
                }else {
                    // Without the flag, the row's own member for this dimension is used. If the
                    // row has none, the segment stays empty and is left out.
                    for (Map.Entry<String, String> entry : customDimMemberMap.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        if (dimension.getNumber().equals(key)) {
                            memberNumber = value;
                        }
                    }
                }
            }
        }
        return memberNumber;
    }

    /**
     * 跳转调整检查页面
     *
     * @param view
     * @param balances
     */
    public static void openAdjustCheckPage(IFormView view, Collection<IBudgetBalance> balances,Map<String, Integer> orgNumberSortMap) {
        Map<String, Object> params = new HashMap<>(16);
        // Balances with a zero check amount are dropped before they are serialized.
        List<AdjustCheckBalancePojo> pojos = getAdjustCheckPojoList(balances,orgNumberSortMap);
        // The check form reads the rows back from this parameter as one JSON string.
        params.put(ADJUST_CHECK_BALANCE_KEY, JSON.toJSONString(pojos));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bgc_adjustcheck");
        parameter.setCustomParams(params);
        parameter.setCaption(ResManager.loadKDString("调整检查结果", "BudgetAdjustCheckUtils_1", "epm-eb-business", new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }

    /**
     * 获取调整检查POJO列表，处理获取名称信息
     *
     * @param balances
     * @return
     */
    private static List<AdjustCheckBalancePojo> getAdjustCheckPojoList(Collection<IBudgetBalance> balances,Map<String, Integer> orgNumberSortMap) {
        List<AdjustCheckBalancePojo> pojos = new ArrayList<>(16);
        Collection<Dimension> userDefineDims = null;
        for (IBudgetBalance balance : balances) {
            // compareTo ignores scale, so 0.00 is skipped just as 0 is. The check amount must not
            // be null.
            if (balance.getAdjustCheckAmount().compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            // Each balance is read against its own business model and cache, so balances from
            // different models can be mixed.
            boolean ebByModel = balance.getBizModel().isEBByModel();
            IModelCacheHelper modelCache = balance.getBizModel().getModelCache();
            userDefineDims = balance.getBizModel().getUserDefinedDimensions();
            String memberString = BgControlUtils.getMemberString(balance, true, userDefineDims);
            String memberLongNumberString = getMemberLongNumberString(balance, true, userDefineDims, modelCache);
            AdjustCheckBalancePojo pojo = new AdjustCheckBalancePojo();
            pojo.setBizNumber(balance.getBizNumber());
            pojo.setEntityName(showMemberName(balance.getOrgUnit(true)));
            String entityNumber = showMemberNumber(balance.getOrgUnit(true));
            pojo.setEntityNumber(entityNumber);
            // orgNumberSortMap must not be null. Entities absent from it get no sequence.
            if(orgNumberSortMap.containsKey(entityNumber)){
                pojo.setEntitySeq(orgNumberSortMap.get(entityNumber));
            }
            pojo.setAccountName(showMemberName(balance.getAccount(true)));
            pojo.setAccountNumber(showMemberNumber(balance.getAccount(true)));
            pojo.setCustomDimsName(memberString);
            pojo.setCustomDimsLongNumber(memberLongNumberString);
            pojo.setMetricName(getMetricNameByBalance(balance.getMetric(true), modelCache));
            pojo.setMetricNumber(getMetricNumberByBalance(balance.getMetric(true), modelCache));
            pojo.setControlType(showCtrlSet(balance.getSetting()));
            // EB balances show year and period joined with no separator, for names and numbers
            // alike. Other models show the period only.
            if (ebByModel) {
                pojo.setPeriod(showMemberName(balance.getYear(true)) + showMemberName(balance.getPeriod(true)));
                pojo.setPeriodNumber(showMemberNumber(balance.getYear(true)) + showMemberNumber(balance.getPeriod(true)));
            } else {
                pojo.setPeriod(showMemberName(balance.getPeriod(true)));
                pojo.setPeriodNumber(showMemberNumber(balance.getPeriod(true)));
            }
            pojo.setGroupName(showGroupName(balance.getSetting()));
            pojo.setBeyondFlag(showBeyondFlag(balance.getSetting()));
            pojo.setAdjustCheckBudget(balance.getAdjustCheckBudget());
            pojo.setAdjustCheckOccupation(balance.getAdjustCheckOccupation());
            pojo.setExecute(balance.getExecute());
            pojo.setAdjustCheckBalance(balance.getAdjustCheckBalance());
            pojo.setEbByModel(ebByModel);
            pojos.add(pojo);
        }
        return pojos;
    }

    /**
     * An empty string is returned only for a null metric. A metric number missing from the cache
     * is not handled here.
     */
    private static String getMetricNameByBalance(kd.epm.eb.common.model.Member metric, IModelCacheHelper modelCache) {
        if (metric == null) {
            return "";
        }
        Member member=modelCache.getMember(SysDimensionEnum.Metric.getNumber(),null,metric.getNumber());
        return member.getName();
    }
    /**
     * Returns an empty string when the metric is null, when there is no cache, or when the
     * metric's number is not in the cache.
     */
    private static String getMetricNumberByBalance(kd.epm.eb.common.model.Member metric, IModelCacheHelper modelCache) {
        if (metric == null || modelCache == null) {
            return "";
        }
        Member member=modelCache.getMember(SysDimensionEnum.Metric.getNumber(),null,metric.getNumber());
        if(member==null){
            return "";
        }
        return member.getNumber();
    }

    /**
     * 检查体系是否存在自定义维度
     *
     * @param bizModelId
     * @return false 不存在自定义维度
     */
    public static boolean checkCustomDimExist(long modelId,long bizModelId) {
        boolean customDimExist = false;
        IModelCacheHelper modelCacheHelper= ModelCacheContext.getOrCreate(modelId);
        // A business model id of 0 means the whole model's dimensions are checked. Any other id
        // limits the check to that business model. The answer is true once any dimension is not
        // preset.
        if(bizModelId==0){
            List<kd.epm.eb.common.cache.impl.Dimension> dimensionList=modelCacheHelper.getDimensionList();
            for(kd.epm.eb.common.cache.impl.Dimension dimension:dimensionList){
                if(!dimension.isPreset()){
                    customDimExist=true;
                    break;
                }
            }
            return customDimExist;
        }
        List<kd.epm.eb.common.cache.impl.Dimension> dimensionListByBusModel=modelCacheHelper.getDimensionListByBusModel(bizModelId);
        for(kd.epm.eb.common.cache.impl.Dimension dimension:dimensionListByBusModel){
            if(!dimension.isPreset()){
                customDimExist=true;
                break;
            }
        }
        return customDimExist;
    }

    /**
     * 控制类型展示控制规则管控层次
     *
     * @param setting
     * @return
     */
    public static String showCtrlSet(BgControlSetting setting) {
        if(setting==null){
            return "";
        }
        return setting.getSettingType().getName();
    }

    public static String showMemberName(kd.epm.eb.common.model.Member member) {
        if(member==null){
            return "";
        }
        return member.getName();
    }

    public static String showMemberNumber(kd.epm.eb.common.model.Member member) {
        if(member==null){
            return "";
        }
        return member.getNumber();
    }

    /**
     * 通过体系维度成员编码获取名称
     */
    public static String getMemberName(IModelCacheHelper modelCacheHelper,String dimNum,Long viewId,String memberNum){
        // Returns the member's name, or an empty string when the cache has no such member.
        String number = "";
        Member member=modelCacheHelper.getMember(dimNum,viewId,memberNum);
        if(member!=null){
            number=member.getName();
        }
        return number;
    }

    /**
     * 显示控制规则组名称
     * @param setting
     * @return
     */
    public static String showGroupName(BgControlSetting setting) {
        String message = "";
        if(setting == null){
            return message;
        }
        // Shows "group(rule)", for example G1(R01). With no group name the result is empty even
        // when a rule number exists.
        if(setting.getGroupName() != null){
            StringBuilder messageSb = new StringBuilder();
            messageSb.append(setting.getGroupName()).append("(").append(setting.getRuleNumber()).append(")");
            message = messageSb.toString();
        }
        return message;
    }

    /**
     * 显示是否允许超预算
     * @param setting
     * @return
     */
    public static String showBeyondFlag(BgControlSetting setting) {
        String message = "";
        if(setting == null){
            return message;
        }
        // Returns the localized yes or no text. A null setting gives an empty string.
        if(setting.isBeyond()) {
            message = ResManager.loadKDString("是", "BudgetAdjustCheckUtils_2", "epm-eb-business", new Object[0]);
        } else {
            message = ResManager.loadKDString("否", "BudgetAdjustCheckUtils_3", "epm-eb-business", new Object[0]);
        }
        return message;
    }

    /**
     * 获取点击调整还是提交
     * @param itemClickBar
     * @return
     */
    public static String getItemClickType(String itemClickBar) {
        String itemClickType = "";
        // Any value other than the adjust-check key, null included, is reported as a submit.
        if(ADJUST_CHECK_BAR.equals(itemClickBar)) {
            itemClickType = ResManager.loadKDString("调整检查", "BudgetAdjustCheckUtils_4", "epm-eb-business", new Object[0]);
        } else {
            itemClickType = ResManager.loadKDString("提交", "BudgetAdjustCheckUtils_5", "epm-eb-business", new Object[0]);
        }
        return itemClickType;
    }

    public static String getMemberLongNumberString(IBudgetBalance param, boolean hasBudget, Collection<Dimension> dimensions, IModelCacheHelper modelCache) {
        String baseString = "";
        // Returns an empty string for a null balance or for no dimensions. Otherwise it returns
        // dim_longNumber joined by "!", for example CC_L1!PJ_ when PJ has no member.
        if(param == null || dimensions == null || dimensions.isEmpty()){
            return baseString;
        }
        StringBuilder dataKey = new StringBuilder();
        kd.epm.eb.common.model.Member member = null;
        String memberLongNumber = null;
        // Members are resolved in the views of the balance's control business model. A dimension
        // with no view gets a null view id.
        Map<String,Long> viewIds = modelCache.getViewsByBusModel(param.getBizModel().getControlBusModelId());

        for (Dimension dimension : dimensions) {
            member = param.getMember(hasBudget, dimension.getNumber());
            if(member != null){
                Member cacheMember = modelCache.getMember(dimension.getNumber(), viewIds.get(dimension.getNumber()),member.getNumber());
                if(cacheMember != null){
                    memberLongNumber = cacheMember.getLongNumber();
                }else{
                    memberLongNumber = "";
                }
            }else {
                memberLongNumber = "";
            }
            dataKey.append(dimension.getNumber()).append("_").append(memberLongNumber).append("!");
        }
        // Drops the trailing "!" left by the last segment.
        if(dataKey.length() > 0){
            dataKey.setLength(dataKey.length() - "!".length());
            baseString = dataKey.toString();
        }
        return baseString;
    }

    /**
     * Returns true only when the configured audit-trail member is among the leaves of the
     * configured display member. A display member missing from the cache gives false.
     */
    public static Boolean checkAuditTrailParamRelation(Long modelId,String formType) {
        if (modelId == null || modelId == 0) {
            throw new KDBizException(ResManager.loadKDString("调减校验获取不到体系id。", "BudgetAdjustCheckUtils_0", "epm-eb-business", new Object[0]));
        }
        // A null form type falls back to the adjust bill type, the same default
        // getMemberNumberByCompareData uses.
        if(formType==null){
            formType=EbAdjBillTypeEnum.adjust.getNumber();
        }
        IModelCacheHelper modelCacheHelper=ModelCacheContext.getOrCreate(modelId);
        String auditTrail=ControlParamsSettingUtil.getAuditTrail(modelId,formType,ModelUtil.isEbOrBgModel(modelId));
        String auditTrailShow=ControlParamsSettingUtil.getAuditTrailShow(modelId,formType,ModelUtil.isEbOrBgModel(modelId));
        Member auditTrailShowMember=modelCacheHelper.getMember(SysDimensionEnum.AuditTrail.getNumber(),null,auditTrailShow);
        if(auditTrailShowMember!=null){
            List<String> auditTrailShowMemberNumLeaf=auditTrailShowMember.getLeaf().stream().map(BaseCache::getNumber).collect(Collectors.toList());
            if(auditTrailShowMemberNumLeaf.contains(auditTrail)){
                return true;
            }
        }
       return false;
	}

    /**
     * Merges rows from several bills. Rows that match on every key dimension and period across
     * bills get the combined adjust amount written into each of them. The input rows are changed
     * in place.
     */
    public static void mergeBatchBillSameCheckData(Map<String, List<CompareDataPojo>> billNumberCheckDataMap) {
        List<CompareDataPojo> sameCheckDataList=new ArrayList<>(16);
        for (Map.Entry<String, List<CompareDataPojo>> entry : billNumberCheckDataMap.entrySet()) {
            sameCheckDataList.addAll(entry.getValue());
        }
        // The bill number is left out of the key, so equal rows from different bills fall into one
        // group. All rows are read under the first row's model.
        Map<String, List<CompareDataPojo>> sameKeyCheckDataMap=getSameKeyCompareDataPojoListMap(sameCheckDataList,"adjustValue",null,false,false);
        Map<String, BigDecimal> sameAdjustValueMap=new HashMap<>(sameKeyCheckDataMap.size());
        if(sameKeyCheckDataMap!=null&&sameKeyCheckDataMap.size()>0) {
            for (Map.Entry<String, List<CompareDataPojo>> entry : sameKeyCheckDataMap.entrySet()) {
                String key=entry.getKey();
                List<CompareDataPojo> value=entry.getValue();
                BigDecimal totalValue=BigDecimal.ZERO;
                for (CompareDataPojo compareDataPojo : value) {
                    // Example: bill B1 holds 100 and bill B2 holds 50 on the same key. Both rows
                    // end up with 150.
                    BigDecimal currentValue=compareDataPojo.getAdjustdata()!=null?compareDataPojo.getAdjustdata():BigDecimal.ZERO;
                    totalValue=totalValue.add(currentValue);
                }
                sameAdjustValueMap.put(key,totalValue);
            }
			//将相同维度成员的合计值分别赋值回各行
			for(Map.Entry<String, List<CompareDataPojo>> entry : sameKeyCheckDataMap.entrySet()){
				String key = entry.getKey();
				List<CompareDataPojo> value = entry.getValue();
				// Every row in a group receives the group total, replacing its own adjust amount.
				if(sameAdjustValueMap.containsKey(key)){
					BigDecimal bigDecimal = sameAdjustValueMap.get(key);
					for (CompareDataPojo dataPojo : value) {
						//调整金额
						dataPojo.setAdjustdata(bigDecimal);
					}
				}
			}
        }
	}
}
