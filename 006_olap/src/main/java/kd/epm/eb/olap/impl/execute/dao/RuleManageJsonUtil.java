/*
 * Converts business-rule data between stored strings and in-memory objects. JSON text is handled
 * by a shared Jackson mapper or by SerializationUtils, and parse failures become a KDBizException
 * with a localized message. Dimension info is written and read as backtick-separated bracketed
 * lists, so writeInfoAsString and getDyInfoCollection must stay in step. getNotLeafStoreDimSet
 * works out which dimension numbers are stored at non-leaf level, taking them from the rule or
 * else from the model cache.
 */
package kd.epm.eb.olap.impl.execute.dao;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.extension.ConcurrentHashSet;
import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BizRuleConstant;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

public class RuleManageJsonUtil {
	
	/**
	 * Unknown JSON properties are skipped rather than failing, so stored rule text with extra
	 * fields still deserializes.
	 */
	public static final ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	/**
	 * A null argument is rejected at once. Jackson write errors are wrapped in a KDBizException
	 * that carries their message.
	 */
	public  static String writeValueAsString(Object obj){
		if(obj==null){
			throw new KDBizException("object is empty");
		}
		try {
			return objectMapper.writeValueAsString(obj);
		} catch (IOException e) {
			throw new KDBizException(ResManager.loadResFormat("规则对象序列化失败：“%1”。", "RuleManageJsonUtil_0", "epm-eb-olap", e.getMessage()));
		}
	}


    public static List<FormulaCondition> getConditionList(String json) {
        // Empty or null input gives an immutable empty list, unlike getConditions, which returns
        // null.
        if (StringUtils.isEmpty(json)) {
            return Collections.emptyList();
        }
        try {
            return SerializationUtils.fromJsonStringToList(json, FormulaCondition.class);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadResFormat("规则对象关系信息反序列化失败：“%1”。", "RuleManageJsonUtil_1", "epm-eb-olap",  e.getMessage()));
        }
    }

	/**
	 * 取非叶子存储维度集合
	 *
	 * @param modelCache
	 * @param ruleDto
	 * @param leafFeature 为叶子时返回空集合
	 * @param mainDimNum
	 * @param datasetId
	 */
	public static Set<String> getNotLeafStoreDimSet(IModelCacheHelper modelCache, RuleDto ruleDto, LeafFeature leafFeature, String mainDimNum, Long datasetId) {
		// Leaf features need no non-leaf dimensions, so an immutable empty set is returned.
		if (leafFeature == LeafFeature.LEAF) {
			return Collections.emptySet();
		}
		Set<String> notLeafStoreDimSet = new ConcurrentHashSet<>(10);
		String notLeafStoreDimStr = ruleDto.getNotLeafStoreDim();
		List<String> notLeafStoreDims;
		// An explicit list on the rule takes priority. Otherwise the model's dimensions are used,
		// from the dataset when datasetId is set or else from the rule's business-control range,
		// with any number in notInNotLeafStoreDims left out.
		if(StringUtils.isNotEmpty(notLeafStoreDimStr)){
		    notLeafStoreDims = (List<String>)SerializationUtils.fromJsonString(notLeafStoreDimStr, List.class);
        }else{
            List<Dimension> dimensionList;
            if(IDUtils.isEmptyLong(datasetId)){
                dimensionList = modelCache.getDimensionListByBusModel(ruleDto.getBizCtrlRangeId());
            }else{
                dimensionList = modelCache.getDimensionList(datasetId);
            }
            notLeafStoreDims = dimensionList.stream().map(BaseCache::getNumber).filter(number -> !BizRuleConstant.notInNotLeafStoreDims.contains(number)).collect(Collectors.toList());
        }
		// Removes the main dimension whichever source was used. For example, a stored list
		// ["A","B"] with mainDimNum "A" gives the set {B}.
		notLeafStoreDims.remove(mainDimNum);
		notLeafStoreDimSet.addAll(notLeafStoreDims);

		return notLeafStoreDimSet;
	}


	/**
	 * Builds a map from key to condition list. Null or empty input gives null, not an empty map.
	 */
	public static Map<String, List<FormulaCondition>> getConditions(String json) {
		if (json != null && ! json.isEmpty()) {
			try {
				return objectMapper.readValue(json, new TypeReference<HashMap<String, List<FormulaCondition>>>() {});
			} catch (IOException e) {
				throw new KDBizException(ResManager.loadResFormat("规则对象关系信息反序列化失败：“%1”。", "RuleManageJsonUtil_1", "epm-eb-olap",  e.getMessage()));
			}
		}
		
		return null;
	}

    public static DynamicInfoCollection getDyInfoCollection(String info) {
        if(info!=null && !info.isEmpty()) {
            // Reads the format produced by writeInfoAsString(DynamicInfoCollection). The trailing
            // backtick adds no empty element, because String.split drops trailing empty strings.
            String[] infos = info.split("`");
            DynamicInfoCollection infoColl = new DynamicInfoCollection(ResManager.loadKDString("规则管理维度信息。","RuleManageJsonUtil_2","epm-eb-olap"),
                    new String[]{"id","number","longnumber","name","dimNum","shortnumber","datasetnumber"});
            for(String infoStr : infos) {
                // Strips the outer brackets and all spaces. For example, "[1, A01, Cash]" becomes
                // "1,A01,Cash", then three values. A value that itself held a space or comma would
                // not survive this step unchanged.
                infoStr = infoStr.substring(1,infoStr.length()-1).replace(" ","");
                String[] values = infoStr.split(",");
                infoColl.addInfo((Object[])values);
            }
            return infoColl;
        }

        return null;
    }

	public static FormulaMemberPojo getRefDimMembers(String json) {
		if(json!=null && !json.isEmpty()) {
			// Wraps the parsed members in a new FormulaMemberPojo built with null. Empty input
			// gives null instead.
			FormulaMemberPojo formulaMemberPojo = new FormulaMemberPojo(null);
			List<DimMemberPojo> refMembs = SerializationUtils.fromJsonStringToList(json, DimMemberPojo.class);
			formulaMemberPojo.getRefDimMembers().addAll(refMembs);
			return formulaMemberPojo;
		}
		return null;
	}

    public static String writeInfoAsString(DynamicInfoCollection obj) {
        if(obj==null) {
            throw new KDBizException("info is empty");
        }
        StringBuilder buffer = new StringBuilder(128);
        List<DynamicInfoCollection.InfoObject> info = obj.getValues();
        for(DynamicInfoCollection.InfoObject infoObject : info){
            List<Object> values = infoObject.getValues();
            // Each row is written with List.toString, such as "[1, A01, Cash]", followed by a
            // backtick.
            buffer.append(values).append('`');
        }

        return buffer.toString();
    }

	public static String writeInfoAsString(FormulaMemberPojo obj) {
		if(obj==null) {
			throw new KDBizException("info is empty");
		}
		return SerializationUtils.toJsonString(obj.getRefDimMembers());
	}

}
