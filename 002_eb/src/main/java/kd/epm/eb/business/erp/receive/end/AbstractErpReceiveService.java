/*
 * Base for services that save received ERP data: subclasses implement saveReceiveData, and the
 * shared helpers here do the common work. The enabled-language list is read once by reflection and
 * cached in a field. Other helpers give out ids from queues held in the ReceiveSchemeContext,
 * refilled 100 at a time. They also collect batch SQL pojos for an insert pojo. Mapping relations
 * are built from received rows, reusing a target id or number already in the context and otherwise
 * generating one. saveMappingToContext then writes them back so later lookups reuse them.
 */
package kd.epm.eb.business.erp.receive.end;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.id.ID;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.dto.receive.ErpMappingRelationInsertPojo;
import kd.epm.eb.business.erp.dto.receive.ErpReceiveInsertPojo;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.business.erp.receive.EbReceiveDataService;
import kd.epm.eb.common.orm.erp.EbReceiveData;
import kd.epm.eb.common.orm.erp.EbReceiveDataOrmConstant;
import kd.epm.eb.common.pojo.DbBatchCorePojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;

import org.apache.commons.collections4.CollectionUtils;

public abstract class AbstractErpReceiveService implements IErpReceiveService,EbReceiveDataOrmConstant {
	//支持几种语言
	private List<String> locales = null;
	/**
	 * 封装抽象方法，保存接收的数据
	 * @return
	 */
	@Override
	public abstract ErpReceiveInsertPojo saveReceiveData(ReceiveSchemeContext context);
	
	/**
	 * 根据传递的jsonMap获取语言
	 */
	@SuppressWarnings("unchecked")
	public List<String> getLocales(Map<String, String>... jsonMaps){
		// With no maps at all, the cached list itself is returned, not a copy, so callers must not
		// change it.
		if(jsonMaps == null) {
			return getLocales();
		}
		List<String> locales = new ArrayList<>(this.getLocales());
		Set<String> hasLocales = new HashSet<>(3);
		for (Map<String, String> jsonMap : jsonMaps) {
			if(jsonMap != null) {
				for(Map.Entry<String,String> entry :jsonMap.entrySet()) {
					// A language counts as present only when its value is non-empty. For example,
					// {zh_CN:"a", en_US:""} marks only zh_CN.
					if(StringUtils.isNotEmpty(entry.getValue()))
						hasLocales.add(entry.getKey());
				}
			}
		}

		// Keeps the order of the enabled list but drops languages no map filled. For example,
		// enabled [zh_CN, en_US] with the map above gives [zh_CN].
		locales.retainAll(hasLocales);

		return locales;
	}
	
	/**
	 * 获取全部的语言
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	public List<String> getLocales(){
		// Filled on the first call only; later calls return the same list.
		if(locales == null) {
			locales = new ArrayList<>(3);
			try {
				ObjectMapper mapper = new ObjectMapper();
				// The language service is looked up by name at runtime and called on a fresh
				// instance; each returned object is turned into JSON and its "number" field is
				// read as the locale code.
				Class clazz=Class.forName("kd.bos.servicehelper.inte.InteServiceHelper");
                Method method= clazz.getDeclaredMethod("getEnabledLang");
                method.setAccessible(true);
                List<Object> langList=(List) method.invoke(clazz.newInstance());
				Iterator langIterator = langList.iterator();
	        	while(langIterator.hasNext()) {
        			Object langObj = langIterator.next();
        			String jsonString = mapper.writeValueAsString(langObj);
        			HashMap<String,String> map = JSON.parseObject(jsonString, HashMap.class);
        			locales.add(map.get("number").toString());
        		}
			}catch(Exception ex) {
				//这里如果获取不到就不获取了
			}
			// Any failure above is swallowed, so an empty result falls back to zh_CN and the list
			// is never empty after this method.
			if(locales.isEmpty())
				locales.add("zh_CN");
		}
		return locales;
	}
	
	/**
	 * 根据实体和源id获取EB中的mapping
	 * @param context	上下文信息
	 * @param entityNumber	实体编码
	 * @param srcId	与方案关联id
	 * @param isCreate 没有是否创建
	 * @return
	 */
	public Long getMapping(ReceiveSchemeContext context,String entityNumber,Long srcId,boolean isCreate) {
		// Returns the id already mapped in the context; a new id is made only when none exists and
		// isCreate is true, and it is stored so the same srcId maps to it next time.
		Long id= context.getMapping(entityNumber, srcId);
		if(IDUtils.isNull(id) && isCreate) {
			id = generateId(context);
			context.addMapping(entityNumber, srcId, id);
		}
		return id;
	}
	
	/**
	 * 批量引入分配id
	 * @return
	 */
	public Long generateId(ReceiveSchemeContext context) {
		// A null context yields 0 instead of an id.
		if(context == null) {
			return 0l;
		}
		LinkedList<Long> ids = context.getNewIds();
		// The queue lives in the context, so all callers sharing one context draw from one pool.
		// An empty pool gets 100 new ids: the first call generates 100 and returns one, and the
		// next 99 calls generate nothing.
		if(ids.isEmpty()) {
			long[] gids = ID.genLongIds(100);
			for (long id : gids) {
				ids.add(id);
			}
		}
		
		return ids.pop();
	}

	
	/**
	 * 批量生成字符串id
	 * @return
	 */
	public String generateStringId(ReceiveSchemeContext context) {
		
		// Same pooling as generateId, but for string ids; a null context yields null.
		if(context == null) {
			return null;
		}
		
		LinkedList<String> ids = context.getNewStringIds();
		if(ids.isEmpty()) {
			String[] gids = ID.genStringIds(100);
		
			for (String id : gids) {
				ids.add(id);
			}
		}
		
		return ids.pop();
	}
	
	/**
	 * 获取多语言字符
	 * @param localeString
	 * @return
	 */
	protected String getLocaleString(String localeString) {
		// Only null is replaced by a single space; an empty string is returned unchanged.
		if(localeString == null) {
			//给个空格无所谓
			localeString = " ";
		}
		return localeString;
	}

	/**
	 * pojo 赋值动作
	 */
	public void addDbBatchCorePojo(ErpReceiveInsertPojo insertPojo,DbBatchCorePojo dbPojo) {
		// Silently skips a missing pojo, an empty parameter list or an empty SQL string, so only
		// runnable batches are queued.
		if(insertPojo== null|| dbPojo== null ||dbPojo.getParamArrayList()== null || dbPojo.getParamArrayList().isEmpty() 
				||StringUtils.isEmpty(dbPojo.getSqlString())) {
			return;
		}
		// The list is created on first use.
		if(insertPojo.getDbBatchCorePojoList() == null) {
			insertPojo.setDbBatchCorePojoList(new ArrayList<>(16));
		}
		insertPojo.getDbBatchCorePojoList().add(dbPojo);
	}

	/**
	 * 获取接收数据对应eb对象与业务数据关联关系
	 *
	 * @param context 方案上下文
	 * @param entityNumber 实体编码
	 * @param bizNumSet 已使用过的业务编码集合
	 * @param maxLength 生成的业务id的最大长度，超过则自动截取指定长度的字符
	 * @return
	 */
	public List<ErpMappingRelationInsertPojo> getBizEntityMappingRelationList(ReceiveSchemeContext context,
																			  String entityNumber, Set<String> bizNumSet, int maxLength) {
		// Reads the batch id and tenant from the scheme notice to load only this batch's received
		// rows for the entity, fetching just the source id and number fields.
		McSchemeNoticeBean mcSchemeNoticeBean = context.getMcSchemeNoticeBean();
		// 查询出已存在的eb-erp映射关系对应接收数据
		List<EbReceiveData> varReceiveDataList = EbReceiveDataService.getInstance().queryEbReceiveDataList(
				Long.valueOf(mcSchemeNoticeBean.getBatchId()), mcSchemeNoticeBean.getTenantinfo(), entityNumber,"originbizid,origindatanumber");
		// Nothing received means no relations; the returned empty list is immutable.
		if(CollectionUtils.isEmpty(varReceiveDataList)) {
			return Collections.emptyList();
		}

		return getBizEntityMappingRelationList(context, entityNumber, bizNumSet, varReceiveDataList, maxLength);
	}

	/**
	 * 获取接收数据对应eb对象与业务数据关联关系
	 *
	 * @param context        方案上下文
	 * @param entityNumber   实体编码
	 * @param entityNumberSuffix 实体编码拼接的后缀
	 * @param bizNumSet      已使用过的业务编码集合
	 * @param receiveDataList   接收到的数据
	 * @param maxLength      生成的业务id的最大长度，超过则自动截取指定长度的字符
	 * @return
	 */
	public List<ErpMappingRelationInsertPojo> getBizEntityMappingRelationList(ReceiveSchemeContext context,
																			  String entityNumber, Object entityNumberSuffix, Set<String> bizNumSet,
																			  Collection<EbReceiveData> receiveDataList, int maxLength) {

		List<ErpMappingRelationInsertPojo> ebErpMappingRelationList = new ArrayList<>(receiveDataList.size());
		// With a suffix the key becomes entity plus "_" plus suffix. For example, "account" and 3
		// give "account_3"; otherwise it is the plain entity number.
		String entityNumberStr = entityNumberSuffix != null ? entityNumber + "_" + entityNumberSuffix : entityNumber;
		for(EbReceiveData ebReceiveData : receiveDataList) {
			ErpMappingRelationInsertPojo ebErpMappingRelation = new ErpMappingRelationInsertPojo();
			ebErpMappingRelation.setEntityNumber(entityNumberStr);
			ebErpMappingRelation.setOriginbizidLong(ebReceiveData.getOriginbizidLong());
			ebErpMappingRelation.setOriginbiznumberString(ebReceiveData.getOrigindatanumberString());
			// The supplier runs only when the context holds no earlier target id for this source
			// id, so existing mappings keep their ids.
			ebErpMappingRelation.setTargetbizidLong(context.getOldMapping(entityNumberStr,ebReceiveData.getOriginbizidLong(),() -> generateId(context)));
			// The number mapping is looked up by entity number and suffix separately. A new number
			// is built from the source number, the numbers already used and the length limit.
			ebErpMappingRelation.setTargetbiznumberString(context.getOldNumberMapping(entityNumber,entityNumberSuffix,ebReceiveData.getOrigindatanumberString(),
					() -> ErpCommonHelper.buildNumber(ebReceiveData.getOrigindatanumberString(),bizNumSet,maxLength)));
			ebErpMappingRelationList.add(ebErpMappingRelation);
			// Each target number is added to the used set before the next row, so later rows in
			// this loop see it when building their numbers. A null set is allowed.
			if(bizNumSet != null) {
				bizNumSet.add(ebErpMappingRelation.getTargetbiznumberString());
			}
		}

		return ebErpMappingRelationList;
	}

	/**
	 * 获取接收数据对应eb对象与业务数据关联关系
	 *
	 * @param context        方案上下文
	 * @param entityNumber   实体编码
	 * @param bizNumSet      已使用过的业务编码集合
	 * @param receiveDataList   接收到的数据
	 * @param maxLength      生成的业务id的最大长度，超过则自动截取指定长度的字符
	 * @return
	 */
	public List<ErpMappingRelationInsertPojo> getBizEntityMappingRelationList(ReceiveSchemeContext context,
																			  String entityNumber, Set<String> bizNumSet,
																			  Collection<EbReceiveData> receiveDataList, int maxLength) {

		// Same as the suffixed version with no suffix, so the plain entity number is the key.
		return getBizEntityMappingRelationList(context, entityNumber, null, bizNumSet, receiveDataList, maxLength);
	}

	/**
	 * 将的映射关系保存到上下文
	 *
	 * @param context                    方案上下文
	 * @param entityNumberSuffix         实体编码拼接的后缀
	 * @param entityNumber               实体编码
	 * @param ebErpMappingRelationList   映射关系集合
	 */
	public void saveMappingToContext(ReceiveSchemeContext context, Object entityNumberSuffix, String entityNumber,
									 List<ErpMappingRelationInsertPojo> ebErpMappingRelationList) {
		// The id mapping is stored under the plain entity number, while the number mapping is
		// stored under the entity number plus the suffix.
		for(ErpMappingRelationInsertPojo mappingRelation : ebErpMappingRelationList) {
			context.addMapping(entityNumber, mappingRelation.getOriginbizidLong(), mappingRelation.getTargetbizidLong());
			context.addNumberMapping(entityNumber, entityNumberSuffix, mappingRelation.getOriginbiznumberString(), mappingRelation.getTargetbiznumberString());
		}
	}

	/**
	 * 将的映射关系保存到上下文
	 *
	 * @param context                    方案上下文
	 * @param entityNumber               实体编码
	 * @param ebErpMappingRelationList   映射关系集合
	 */
	public void saveMappingToContext(ReceiveSchemeContext context, String entityNumber,
									 List<ErpMappingRelationInsertPojo> ebErpMappingRelationList) {
		// Saves without a suffix.
		saveMappingToContext(context, null, entityNumber, ebErpMappingRelationList);
	}
}
