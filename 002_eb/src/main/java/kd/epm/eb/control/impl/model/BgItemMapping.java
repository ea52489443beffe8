/*
 * Holds the mappings from business-field values (and optional attribute values) to budget items
 * and resolves a dimension member to its mapped budget members. Callers load rows through the
 * public addEntry, which sorts each row into one of several keyed buckets: exact, exact by id,
 * same-number, wildcard, excluded wildcard, or parent-inherited. They can then call sortWildcards
 * and resolve members with mapping. Lookups run in a fixed order: exact key, then same-number,
 * then wildcard prefix, then climbing parents through getParentObj. Each outcome, including
 * misses, is cached per instance in mappingDataCache and parentMap.
 */
package kd.epm.eb.control.impl.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgControlConstant;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.RangeMappingEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.OQLBuilder;

import org.apache.commons.collections4.CollectionUtils;

public class BgItemMapping implements Serializable {

	private static final Log log = LogFactory.getLog(BgItemMapping.class);

	private static final long serialVersionUID = 50386562573985333L;

	/**
	 * Key under which each entry map stores its entry id; private because only addEntry writes it.
	 */
	private static final String ENTRYID = "entryId";

	// 映射ID
	public static final String MAPPINGID = "mpId";
	
	// 业务字段 ID
	public static final String BIZID = "biid";
	
	// 业务字段编码
	public static final String BIZNUMBER = "binu";
	
	// 业务字段描述
	public static final String BIZNAME = "bina";
	
	// 映射关系
	public static final String BIZRANGE = "bir";
	
	// 业务字段实体
	public static final String BIZENTITYNUMBER = "bien";

	// 业务扩展字段 ID
	public static final String BIZEXTID = "beid";
	
	// 业务扩展字段编码
	public static final String BIZEXTNUMBER = "benu";
	
	// 业务扩展字段描述
	public static final String BIZEXTNAME = "bena";
	
	// 预算项目 ID
	public static final String BGITEMID = "bgiid";
	
	// 预算项目编码
	public static final String BGITEMNUMBER = "bginu";
	
	// 预算项目描述
	public static final String BGITEMNAME = "bgina";
	
	// 预算项目 ID
	public static final String BGBUITEMID = "bgbuid";	
	
	// 预算项目编码
	public static final String BGBUITEMNUMBER = "bgbunu";  
	
	// 预算项目描述
	public static final String BGBUITEMNAME = "bgbuna";

	// 带%通配映射   1-包含； 0-不包含
	public static final String WILDCARDSTATUS = "wcs";
	/**
	 * addEntry treats only this exact string as a wildcard row; "0", null or any other value
	 * routes the row to the non-wildcard buckets.
	 */
	public static final String WILDCARDSTATUS_YES = "1";
	public static final String WILDCARDSTATUS_NO = "0";
	// 维度编码
	public static final String DIMNUMBER = "dim";
	//创建组织
	public static final String CREATE_ORG = "ctog";

	public BgItemMapping() {
		super();

	}
	
	private Long id  = null;

	public void setId(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}

	private String number  = null;

	public void setNumber(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}

	private String dim = null;
	
	public void setDim(String dim) {
		this.dim = dim;
	}
	
	public String getDim() {
		return dim;
	}
	
	/**
	 * When true, mapping appends "@" plus the member's attribute value to its lookup key, and
	 * fuzzyMatching also compares the attribute number against each row's extension number.
	 */
	private boolean useAssistData = false;
	
	public void setUseAssistData(boolean useAssistData) {
		this.useAssistData = useAssistData;
	}
	
	public boolean isUseAssistData() {
		return useAssistData;
	}
	
	private boolean exitNoLeaf = false;
	
	public void setExitNoLeaf(boolean exitNoLeaf) {
		this.exitNoLeaf = exitNoLeaf;
	}
	
	public boolean isExitNoLeaf() {
		return exitNoLeaf;
	}

	/**
	 * Entity number of the business base data. addEntry uses it as the fallback base data type,
	 * and getParentObj and getMemberIdsByNumberSet query it.
	 */
	private String bizData = null;

	public void setBizData(String bizData) {
		this.bizData = bizData;
	}

	public String getBizData() {
		return bizData;
	}

	private String bizDataExt = null;
	
	public void setBizDataExt(String bizDataExt) {
		this.bizDataExt = bizDataExt;
	}
	
	public String getBizDataExt() {
		return bizDataExt;
	}
	
	/**
	 * mapping and getParentObj call getStats() without a null check, so this must be set before
	 * resolving members.
	 */
	private LogStats stats = null;
	
	public void setStats(LogStats stats) {
		this.stats = stats;
	}
	
	public LogStats getStats() {
		return stats;
	}
	
	// 编码 -> 没有带%符号的映射
	private Map<String, List<Map<String, String>>> entry_only = new LinkedHashMap<String, List<Map<String, String>>>();

	public Map<String, List<Map<String, String>>> getOnlyEntry() {
		return entry_only;
	}

	// Id -> 没有带%符号的映射
	private Map<String, Map<String, String>> entry_onlyId = new LinkedHashMap<String, Map<String, String>>();
	
	/**
	 * Holds one entry per id key. A later addEntry with the same id key replaces the earlier one
	 * rather than adding a duplicate.
	 */
	public Map<String, Map<String, String>> getOnlyEntryId() {
		return entry_onlyId;
	}
	
	/**
	 * Wildcard rows that carry a budget item, grouped by business key. fuzzyMatching scans the
	 * groups in map order, which sortWildcards rearranges.
	 */
	private Map<String, List<Map<String, String>>> wildcards = new LinkedHashMap<String, List<Map<String, String>>>();
	
	public Map<String, List<Map<String, String>>> getWildcards() {
		return wildcards;
	}
	
	/**
	 * Non-wildcard ONLY-range rows with no budget item. mapping turns a hit here into the
	 * same-numbered member of the model dimension.
	 */
	private Map<String, List<Map<String, String>>> entryOnlyDimMemberEmp = new LinkedHashMap<String, List<Map<String, String>>>();
 	
	
	public Map<String, List<Map<String, String>>> getEntryOnlyDimMemberEmp() {
		return entryOnlyDimMemberEmp;
	}

	/**
	 * Non-wildcard rows whose range is not ONLY and that carry an item. parentMatching looks them
	 * up for the member and then for each ancestor.
	 */
	private Map<String, List<Map<String, String>>> child = new LinkedHashMap<String, List<Map<String, String>>>();
	
	public Map<String, List<Map<String, String>>> getChild() {
		return child;
	}
	
	/**
	 * Wildcard rows whose range is ALL_EXCLUDE. parentMatching consults them only when the exact
	 * child key misses at a level.
	 */
	private Map<String, List<Map<String, String>>> extWildCardsChild = new LinkedHashMap<String, List<Map<String, String>>>();
		
	public Map<String, List<Map<String, String>>> getExtWildCardsChild() {
			return extWildCardsChild;
	}
	
	/**
	 * Enables create-organization keys in addEntry and the id-based path in mapping. It is a boxed
	 * Boolean that is unboxed there, so it must not be set to null.
	 */
	private Boolean mappingByCreateOrg = Boolean.FALSE;
	
	public Boolean getMappingByCreateOrg() {
		return mappingByCreateOrg;
	}

	public void setMappingByCreateOrg(Boolean mappingByCreateOrg) {
		this.mappingByCreateOrg = mappingByCreateOrg;
	}
	
	/**
	 * Only together with mappingByCreateOrg does addEntry also file rows under the
	 * create-organization key.
	 */
	private Boolean suitForeign = Boolean.FALSE;

	public Boolean getSuitForeign() {
		return suitForeign;
	}

	public void setSuitForeign(Boolean suitForeign) {
		this.suitForeign = suitForeign;
	}

	/**
	 * Builds one entry map from a mapping row and files it through the private addEntry.
	 */
	public void addEntry(Long mappingid, 
						 Long entryId,
						 String bizEntityNumber,
						 String bizId, 
						 String bizNumber, 
						 String bizName,
			 			 String range, 
						 String bizExtId, 
						 String bizExtNumber, 
						 String bizExtName,
			             String itemId, 
						 String itemNumber,
						 String itemName,
						 String itemBuId, 
						 String itemBuNumber,
						 String itemBuName,
						 String wildcardStatus,
						 String createOrgNumber
						 ) {

		// Rows without a usable entry id, business number or business name are silently dropped.
		// This keeps later code from reading the last character of an empty business number.
		if (entryId == null || entryId == 0 || StringUtils.isEmpty(bizNumber) || StringUtils.isEmpty(bizName)) {
			return;
		}
		
		Map<String, String> entry = new LinkedHashMap<String, String>(16);
		entry.put(MAPPINGID, mappingid.toString());
		entry.put(ENTRYID, entryId.toString());
		entry.put(BIZENTITYNUMBER, bizEntityNumber);
		entry.put(BIZID, bizId);
		entry.put(BIZNUMBER, bizNumber);
		entry.put(BIZNAME, bizName);
		// A null range is stored as the text "null" here, while the range used for routing falls
		// back to ONLY below.
		entry.put(BIZRANGE, String.valueOf(range));
		entry.put(BIZEXTID, bizExtId);
		entry.put(BIZEXTNUMBER, bizExtNumber);
		entry.put(BIZEXTNAME, bizExtName);
		entry.put(BGITEMID, itemId);
		entry.put(BGITEMNUMBER, itemNumber);
		entry.put(BGITEMNAME, itemName);
		entry.put(BGBUITEMID, itemBuId);
		entry.put(BGBUITEMNUMBER, itemBuNumber);
		entry.put(BGBUITEMNAME, itemBuName);
		// Missing wildcard status is stored as "0". The routing call still receives the raw value,
		// and a null value routes the same way as "0".
		entry.put(WILDCARDSTATUS, wildcardStatus != null ? wildcardStatus :"0");
		entry.put(CREATE_ORG, createOrgNumber);
		
		// Defaults to ONLY. A non-numeric range such as "x" is swallowed by the catch and keeps
		// ONLY, so such rows are routed as exact mappings.
		int _range = RangeEnum.ONLY.getIndex();
		if (StringUtils.isNotEmpty(range)) {
			try {
				_range = Integer.parseInt(range);
			} catch (Throwable ex) {
			}
		}

		addEntry(entry,_range, wildcardStatus,itemNumber,itemBuNumber);
	}
	
	/**
	 * Routes an entry into exactly one primary bucket, and sometimes also under extra create-org
	 * and id keys of the same bucket. A wildcard row without an item, or a non-wildcard, non-ONLY
	 * row without an item, is stored nowhere.
	 */
	private void addEntry(Map<String, String> entry,int range, String wildcardStatus,String itemNumber,String itemBuNumber) {
		
		if (entry == null)
			return;
		
		String idKey = entry.get(BIZID);
		String key = entry.get(BIZNUMBER);
		String extKey = entry.get(BIZEXTNUMBER);
		// Key shape matches getMappingKey. For example, business number "1001" with extension "A"
		// gives "1001@A", and with no extension it stays "1001".
		key = StringUtils.isEmpty(extKey) ? key : key + '@' + extKey;
		idKey = StringUtils.isEmpty(extKey) ? idKey : idKey + '@' + extKey;
		// 业务字段优先，取字段类型
		String baseDataType = StringUtils.isNotEmpty(entry.get(BIZENTITYNUMBER)) ?
				entry.get(BIZENTITYNUMBER) : this.getBizData();
		// The entry's own entity number wins over bizData when choosing the base data type that
		// decides whether create-org keys apply.
		Boolean isCreateOrg = this.getMappingByCreateOrg() && BgControlConstant.CREATEORG_BASEDATAS.contains(baseDataType);
		// Always ends with "@" plus the org number, or a bare "@" when there is none. For example,
		// "1001@A" with create org "O1" gives "1001@A@O1", the same shape mapping builds from
		// createorgnumber.
		String createOrgkey = key + "@" + (isCreateOrg &&  StringUtils.isNotEmpty(entry.get(CREATE_ORG))? entry.get(CREATE_ORG) : "");
		// Wildcard rows skip the ONLY versus child split entirely. Their range only chooses
		// between the excluded-child bucket and the general wildcard bucket.
		if (WILDCARDSTATUS_YES.equals(wildcardStatus)) {
			if (StringUtils.isNotEmpty(itemNumber) || StringUtils.isNotEmpty(itemBuNumber)) {
				// ALL_EXCLUDE wildcard rows are kept apart so that fuzzyMatching never sees them;
				// only parentMatching scans them.
				if (RangeMappingEnum.ALL_EXCLUDE.getIndex()==range) {
					List<Map<String, String>> mappingMaps = getExtWildCardsChild().getOrDefault(key,
							new LinkedList<Map<String, String>>());
					mappingMaps.add(entry);
					getExtWildCardsChild().put(key, mappingMaps);
				}else {
				List<Map<String, String>> mappingMaps = getWildcards().getOrDefault(key,
						new LinkedList<Map<String, String>>());
				mappingMaps.add(entry);
				getWildcards().put(key, mappingMaps);
				}
			}
		} else {
			// ONLY rows are exact mappings. A row that names no item means "map to the member with
			// the same number", so it goes to the same-number bucket.
			if (RangeEnum.ONLY.getIndex() == range) {
				if (!StringUtils.isNotEmpty(itemNumber) && !StringUtils.isNotEmpty(itemBuNumber)) {
					List<Map<String, String>> mappingMaps = getEntryOnlyDimMemberEmp().getOrDefault(key,
							new LinkedList<Map<String, String>>());
					mappingMaps.add(entry);
					getEntryOnlyDimMemberEmp().put(key, mappingMaps);
					if (isCreateOrg) {
						if(suitForeign && !createOrgkey.equals(key)) {
						List<Map<String, String>> orgmappingMaps = getEntryOnlyDimMemberEmp().getOrDefault(createOrgkey,
								new LinkedList<Map<String, String>>());
						orgmappingMaps.add(entry);
						getEntryOnlyDimMemberEmp().put(createOrgkey, orgmappingMaps);}
						// Also filed under the business id key, which lets the id-based path in
						// mapping find the row by member id.
						List<Map<String, String>> idMappings = getEntryOnlyDimMemberEmp().getOrDefault(idKey,
								new LinkedList<Map<String, String>>());
						idMappings.add(entry);
						getEntryOnlyDimMemberEmp().put(idKey, idMappings);
					}
				} else {
					List<Map<String, String>> mappingMaps = getOnlyEntry().getOrDefault(key,
							new LinkedList<Map<String, String>>());
					mappingMaps.add(entry);
					getOnlyEntry().put(key, mappingMaps);
					if(suitForeign&&isCreateOrg && !createOrgkey.equals(key)) {
						List<Map<String, String>> orgmappingMaps = getOnlyEntry().getOrDefault(createOrgkey,
								new LinkedList<Map<String, String>>());
						orgmappingMaps.add(entry);
						getOnlyEntry().put(createOrgkey, orgmappingMaps);	
					}
					// Id lookups keep only the last entry per id key, unlike the number bucket,
					// which keeps a list and detects duplicates.
					getOnlyEntryId().put(idKey, entry);
				}
			} else if (StringUtils.isNotEmpty(itemNumber) || StringUtils.isNotEmpty(itemBuNumber)) {
				
				// Non-ONLY rows with an item are inherited by descendants: parentMatching climbs
				// from the member until it hits one of these keys.
				List<Map<String, String>> mappingMaps = getChild().getOrDefault(key,
						new LinkedList<Map<String, String>>());
				mappingMaps.add(entry);
				getChild().put(key, mappingMaps);
				if(isCreateOrg) {
					if(suitForeign && !createOrgkey.equals(key)) {	
					List<Map<String, String>> orgmappingMaps = getChild().getOrDefault(createOrgkey,
							new LinkedList<Map<String, String>>());
					orgmappingMaps.add(entry);
					getChild().put(createOrgkey, orgmappingMaps);
					}
					List<Map<String, String>> orgmappingMaps = getChild().getOrDefault(idKey,
							new LinkedList<Map<String, String>>());
					orgmappingMaps.add(entry);
					getChild().put(idKey, orgmappingMaps);	
				}
			}
		}
	}
	
	/**
	 * Reorders the wildcard groups so that fuzzyMatching, which returns the first matching group,
	 * tries more specific rows before prefix rows.
	 */
	public void sortWildcards() {

		if (getWildcards() == null || getWildcards().isEmpty())
			return;

		Map<String, List<Map<String, String>>> clone = new LinkedHashMap<String, List<Map<String, String>>>(getWildcards());
		List<Map.Entry<String, List<Map<String, String>>>> entryList = new ArrayList<Map.Entry<String, List<Map<String, String>>>>(clone.entrySet());

		// Ranks each group by its first entry only. Groups whose business number does not end in
		// "%" come first, because Boolean.compare(false, true) is negative; ties are broken the
		// same way on the extension number.
		entryList.sort((e1, e2) -> {
			if (e1.getValue() == null || e2.getValue() == null || e1.getValue().isEmpty() || e2.getValue().isEmpty()) {
				return -1;
			}

			// 先判断业务字段是否有通配，没有通配的编码排在前面
			boolean bizWild1 = hasWildcards(e1.getValue().get(0).get(BIZNUMBER));
			boolean bizWild2 = hasWildcards(e2.getValue().get(0).get(BIZNUMBER));
			
			if (bizWild1 != bizWild2) {
				return Boolean.compare(bizWild1, bizWild2);
			}
			
			// 再判断业务字段扩展是否有通配，没有通配的编码排在前面
			boolean extWild1 = hasWildcards(e1.getValue().get(0).get(BIZEXTNUMBER));
			boolean extWild2 = hasWildcards(e2.getValue().get(0).get(BIZEXTNUMBER));
			return Boolean.compare(extWild1, extWild2);
		});

		// Rebuilds the LinkedHashMap from the sorted list, since only insertion order carries the
		// new ranking. For example, "1001" is placed before "10%".
		getWildcards().clear();
		for (Map.Entry<String, List<Map<String, String>>> entry : entryList) {
			getWildcards().put(entry.getKey(), entry.getValue());
		}
	}
	
	/**
	 * A value is a wildcard only when "%" is its last character. "10%" gives a prefix of "10",
	 * while "1%0" is not a wildcard.
	 */
	private boolean hasWildcards(String number) {
		return StringUtils.isNotEmpty(number) && '%' == number.charAt(number.length() - 1);
	}
	
	/**
	 * Keyed by the flag text followed by mapKey, for example "true1001@A". It stores null results
	 * too, so a miss is not searched again; entries added later do not change keys already cached.
	 */
	private Map<String, Map<String, String>> mappingDataCache = new HashMap<String, Map<String, String>>(100);
	/**
	 * Used only to timestamp the log line written on a cache miss.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("HH-mm-ss.SSS"); 
	
	/**
	 * Resolves a member to its mapped budget members and returns them with the matched entry map.
	 * When nothing matches, both result slots are the input member and the mapping is null.
	 */
	public BgItemMappingMember mapping(
			boolean equalsNumber,
			BgControlScheme schema,
			Member member, 
			Map<String, Object> propValueMap,
			Boolean isStandard) {
		
		// Returns null rather than an empty result, so callers must handle both a null result and
		// a null mapping inside a result.
		if (schema == null || member == null || propValueMap == null) {
			getStats().addInfo("memberNumber or propValue is null.");
			return null;
		}

		Map<String, String> data = null;
		// Slot 1 receives the budget item and slot 0 the business-unit item (or the budget item
		// when there is none). Both keep the input member when nothing is found.
		Member[] _member = new Member[2];
		_member[0] = member; 
		_member[1] = member;
		String propNumValue = null;
		// The key starts as the member number for number matching, or as the id text for id
		// matching, so the two cache spaces stay apart through the flag prefix.
		String mapKey = equalsNumber ? member.getNumber() : member.getId().toString();
		// 影响属性维模型支持维表维度
		String extName = null;
		// When assist data is on, the attribute number and name are read from propValueMap under
		// the fields derived from the scheme's extension field for this dimension.
		if (this.isUseAssistData()) {
			getStats().addInfo("use AssistData.");
			// 当前维度对应的成员属性值
			String extField = this.getExtField(member.getDimension(), schema);
			String extNumField = OQLBuilder.getNumberProp(extField);
			String extNameField = OQLBuilder.getAliasProp(extField);
			// 当前维度对应的成员属性编码、名称值
			propNumValue = Convert.toStr(propValueMap.get(extNumField));
			extName = Convert.toStr(propValueMap.get(extNameField));
			if (propNumValue != null) {
				getStats().addInfo("find extPropValue. propKey = " + extField + "; propNumField = " + extNumField + "; propNumValue = " + propNumValue);
				// Mirrors addEntry's "bizNumber@extNumber" key. A missing attribute leaves the key
				// unchanged and sets propNumValue to "", which later requires rows with no
				// extension number.
				mapKey += '@' + propNumValue;
			} else {
				getStats().addInfo("not find extPropValue. propKey = " + extNumField);
				propNumValue = "";
			}
		} else {
			getStats().addInfo("cant use AssistData.");
		}
		String createOrgNumber = null;
		String field = schema.getField(member.getDimension());
		// The create organization is added only for non-standard, number-based lookups. For
		// example, "1001@A" becomes "1001@A@O1", matching addEntry's create-org key.
		if (!isStandard && equalsNumber 
				&&  propValueMap.get(field+".createorgnumber")!=null) {
			createOrgNumber = propValueMap.get(field+".createorgnumber") +"";
			mapKey +="@"+ propValueMap.get(field+".createorgnumber");
		} 
		BgControlLogUtils.info(getStats(), true, "find-mapping="+ equalsNumber + mapKey);

		// A cached null is returned as-is, and the matching chain below is skipped.
		if (mappingDataCache.containsKey(equalsNumber + mapKey)) {
			data = mappingDataCache.get(equalsNumber + mapKey);
		} else {
			
			BgControlLogUtils.info(getStats(), true, "find-mapping="+ equalsNumber + mapKey + " " + format.format(new Date()) );
			
			if (equalsNumber) {
				// Number lookups read the list bucket so that duplicate exact rows can be detected
				// and rejected with a business exception.
				List<Map<String, String>> mappingMaps = getOnlyEntry().get(mapKey);
				if (mappingMaps != null && !mappingMaps.isEmpty()) {
					if (mappingMaps.size() > 1) {
						throw new KDBizException(new ErrorCode("EB_EXCEPTION_00001", ResManager.loadKDString("匹配到多条维度映射关系，请检查。", "BgItemMapping_0", "epm-eb-business", new Object[0])));
					}
					data = mappingMaps.get(0);
				}
			} else {
				// Id lookups take the single stored entry, with no duplicate check.
				data = getOnlyEntryId().get(mapKey);
			}
			
			if (data == null) {
				// 维度成员编码一致但是不同属性值的，同属性值的处理方式为final后的处理
				if (equalsNumber) {
					// 按维度成员编码匹配
					if(this.getEntryOnlyDimMemberEmp().containsKey(mapKey)){
						// More than one same-number row under one key is a configuration conflict
						// and throws rather than picking one.
						List<Map<String, String>>  mappingMaps = this.getEntryOnlyDimMemberEmp().get(mapKey);
						if (mappingMaps != null  && !mappingMaps.isEmpty()) {
							if (mappingMaps.size() > 1) {
								throw new KDBizException(new ErrorCode("EB_EXCEPTION_00001", ResManager.loadKDString("匹配到多条维度映射关系，请检查。", "BgItemMapping_0", "epm-eb-business", new Object[0])));
							}
							data =  getSameNumberDimMemberData(member, schema, mappingMaps.get(0));
						}
					}
					if (data == null) {
						// 按模糊匹配
						data = fuzzyMatching(equalsNumber ? member.getNumber() : member.getId().toString(), propNumValue, equalsNumber, createOrgNumber);
						// The copy keeps the shared wildcard entry, which is also stored in
						// mappingDataCache, from being changed when the member's own names are
						// written in.
						if (data != null) {
							// 使用模糊匹配要避免映射属性(已拷贝映射对象)之外的字段被改,因为这个没清缓存的时候是缓存内存里的
							data = new HashMap<>(data);
							// 模糊成员也要用当前成员的名称
							if (StringUtils.isNotEmpty(member.getName())){
								// Replaces the wildcard row's business name with the current
								// member's name, so the result describes the member rather than
								// the pattern.
								data.put(BIZNAME, member.getName());
							}
							if (StringUtils.isNotEmpty(extName)) {
								data.put(BIZEXTNAME, extName);
							}
						}
						if (data == null) {
							// 上级匹配
							data = this.parentMatching(true, member, propNumValue, createOrgNumber);
						}
					}
				}else {
					// 按维度成员Id匹配
					Boolean needIdMapping = Boolean.FALSE;
					Object fieldmetaType = propValueMap.get(field);
					if (fieldmetaType instanceof DynamicObject) {
						DynamicObject  baseData = (DynamicObject)fieldmetaType;
						String metaType = baseData.getDataEntityType().getName(); 
						if (getMappingByCreateOrg() && BgControlConstant.CREATEORG_BASEDATAS.contains(metaType))
							needIdMapping = true;
					}
					// The id path runs only under create-org mapping, and only when the field
					// holds a create-org base data object or, for non-standard lookups, when an id
					// property is present; otherwise data stays null.
					needIdMapping = getMappingByCreateOrg() && (needIdMapping || (!isStandard && propValueMap.get(field+".id") != null ));
					// Same order as the number path, except that no create organization is passed
					// on to the fuzzy and parent lookups.
					if (needIdMapping) {
						// 维度成员编码一致但是不同属性值的，同属性值的处理方式为final后的处理
						List<Map<String, String>> mappingMaps = this.getEntryOnlyDimMemberEmp().get(mapKey);
						if (mappingMaps != null) {
							if (mappingMaps.size() > 1) {
							throw new KDBizException(new ErrorCode("EB_EXCEPTION_00001", ResManager.loadKDString("匹配到多条维度映射关系，请检查。", "BgItemMapping_0", "epm-eb-business", new Object[0])));
							}
							if (mappingMaps.size() == 1) {
								data = this.getSameNumberDimMemberData(member, schema, mappingMaps.get(0));
							}
						}

						if (data == null) {
							// 模糊匹配
							data = fuzzyMatching(equalsNumber ? member.getNumber() : member.getId().toString(), propNumValue, equalsNumber, null);
						}
						
						if(data == null) {
							// 上级匹配
							data = this.parentMatching(false, member, propNumValue, null);
						}
					}
				}
			}
		}	
		// Caches misses as well, so the next call with the same key returns null without querying
		// parents again.
		mappingDataCache.put(equalsNumber + mapKey, data);
		if (data != null) {
			String number = data.get(BGITEMNUMBER);
			String name = data.get(BGITEMNAME);
			String bu_number = data.get(BGBUITEMNUMBER);
			String bu_name = data.get(BGBUITEMNAME);
			// A budget member is built only when both the number and the name are present.
			// Otherwise slot 1 keeps the input member.
			if (StringUtils.isNotEmpty(number) && StringUtils.isNotEmpty(name)) {
				_member[1] = new Member(null, name, number);
				_member[1].setMapping(true);
			}
			// Slot 0 prefers the business-unit item. Without one it is built from the budget
			// item's values, even if those are empty, and it is always flagged as mapped.
			if(StringUtils.isNotEmpty(bu_number) && StringUtils.isNotEmpty(bu_name)){
				_member[0] = new Member(null, bu_name, bu_number);
			}else{
				_member[0] = new Member(null, name, number);
			}
			_member[0].setMapping(true);
		} else {
			if (equalsNumber) {
				getStats().addInfo("not find mapping. memberNumber = " + member.getNumber());
			} else {
				getStats().addInfo("not find mapping. memberId = " + (member.getId() != null ? member.getId() : ""));
			}
		}

		// The returned mapping map may be a cached entry shared with the buckets, except after a
		// fuzzy match, where it is a copy.
		BgItemMappingMember result = new BgItemMappingMember();
		result.member = _member;
		result.mapping = data;
		return result;
	}
	
	/**
	 * Builds a fresh mapping whose budget item is the model member with the same number in the
	 * same dimension, or returns null when the model cache has no such member.
	 */
	private Map<String, String> getSameNumberDimMemberData(Member member, BgControlScheme schema, Map<String, String> sourceData) {
		Map<String, String> data = new HashMap<String, String>(16);
		Long modelId = schema.getModelId();
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		kd.epm.eb.common.cache.impl.Member dimMember = modelCacheHelper.getMemberByAnyView(member.getDimension().getNumber(),
				member.getNumber());
		if (dimMember == null) {
			return null;
		}
		data.put(BGITEMNUMBER, dimMember.getNumber());
		data.put(BGITEMNAME, dimMember.getName());
		// Carries over only the business-unit item from the source row, and only when that row
		// names one. For example, a row with business-unit item "BU1" keeps "BU1" beside the
		// same-numbered item.
		if(sourceData != null && !sourceData.isEmpty() && StringUtils.isNotEmpty(sourceData.get(BGBUITEMNUMBER))) {
			data.put(BGBUITEMNUMBER, sourceData.get(BGBUITEMNUMBER));
			data.put(BGBUITEMNAME, sourceData.get(BGBUITEMNAME));
		}
		return data;
	}

	/**
	 * Scans the wildcard groups in map order and returns the first entry of the first group that
	 * has a match. A second match inside the same group throws instead of choosing one.
	 */
	private Map<String, String> fuzzyMatching(String number, String extNumber, Boolean equalNumber, String createOrgNumber) {

		if (getWildcards().isEmpty() || number == null) {
			return null;
		}
		String bizNumber = null;
		boolean check = false;
		// Later groups are never checked once a group yields a match, which is why sortWildcards
		// puts non-wildcard numbers first.
		for (List<Map<String, String>> entrys : getWildcards().values()) {

			if (entrys == null || entrys.isEmpty())
				continue;

			Boolean hasMapping = Boolean.FALSE;
			Map<String, String> mappingData = null;

			for (Map<String, String> entry : entrys) {
			
				if (entry == null)
					continue;

				// This is never empty, because addEntry rejects empty business numbers, so reading
				// its last character always finds one.
				bizNumber = entry.get(BIZNUMBER);
				// 数值型或编码型维度字段， 按业务字段编码匹配
				if ('%' == bizNumber.charAt(bizNumber.length() - 1)) {
					bizNumber = bizNumber.substring(0, bizNumber.length() - 1);
					// 通配符所在位置 (英文半角%)
					if (equalNumber && number.startsWith(bizNumber)) {
						check = true;
					}// 当数值型维度字段、不等于 *，ID型同各编码型维度字段，校验维度成员Id或编码是否相等
				} else {
					// Without "%", number lookups compare the member number with the business
					// number, and id lookups compare the member id text with the business id.
					check = equalNumber ? number.equals(bizNumber) : number.equals(entry.get(BIZID));
				}
				// 创建组织的判断
				check = check && (createOrgNumber==null || createOrgNumber.equals(entry.get(CREATE_ORG)));
				// 启用属性匹配
				if (check && isUseAssistData()) {

					// Extension rule: if both values are present, use a prefix or exact match. If
					// exactly one is present, reject. If neither is present, keep the result. For
					// example, extension "A%" accepts attribute "AB".
					String bizExtNumber = entry.get(BIZEXTNUMBER);
					if (StringUtils.isNotEmpty(bizExtNumber) && StringUtils.isNotEmpty(extNumber)) {
						// 业务字段映射值不为空、维度成员属性值不为空
						if ('%' == bizExtNumber.charAt(bizExtNumber.length() - 1)) {
							bizExtNumber = bizExtNumber.substring(0, bizExtNumber.length() - 1);
							if (!extNumber.startsWith(bizExtNumber)) {
								check = false;
							}
						} else {
							check = extNumber.equals(bizExtNumber);
						}
					} else if (!StringUtils.isEmpty(bizExtNumber) || !StringUtils.isEmpty(extNumber)) {
						// 业务字段映射值不为空、维度成员属性值为空
						// 业务字段映射值为空、维度成员属性值不为空
						check = false;
					}
				}

				if (check) {
					
					if (!hasMapping) {
						mappingData = entry;
						hasMapping = Boolean.TRUE;
					} else {
						// Two rows in one group that both match the same member make the mapping
						// ambiguous, so the lookup stops with a business exception.
						throw new KDBizException(new ErrorCode("EB_EXCEPTION_00001", ResManager.loadKDString("匹配到多条维度映射关系，请检查。", "BgItemMapping_0", "epm-eb-business", new Object[0])));
					}
				}
			}

			if (hasMapping && mappingData != null)
				return mappingData;
		}

		return null;
	}
	
	/**
	 * Walks up the member's ancestors in bizData until a child row matches the current level,
	 * returning that row or null at the root.
	 */
	private Map<String, String> parentMatching(boolean equalsNumber, Member member, String extNumber,String createOrgNumber) {

		if (getChild().isEmpty() && getExtWildCardsChild().isEmpty() 
				|| member == null) {			
			return null;
		}

		// For id matching, the starting "number" is the id text, and the same text is compared
		// against excluded-wildcard business numbers in the first round.
		String number = equalsNumber ? member.getNumber() : member.getId() + "";
		Map<String, String> data = null;
		String currNumber = number;
		DynamicObject obj = null;
		
		StringBuilder _log = new StringBuilder();
		_log.append("begin-parentMatching").append("\r\n");
		_log.append("allNumber-").append(number).append("\r\n");
		
		Long currId = member.getId();
		// Only the starting key carries the create organization. Ancestor keys below pass "", so
		// create-org rows apply to the member itself and not to its parents.
		String mapKey = getMappingKey(number, extNumber, createOrgNumber);
		
		// Each round tries the exact child key and then the excluded wildcard rows for the current
		// ancestor. Only when both miss does it fetch the next parent.
		do {
			_log.append("find-key=").append(mapKey).append("\r\n");
			
			// 通过编码或ID都能往上找映射，根据启用属性启用情况组装mapKey
			List<Map<String, String>> mappingMaps = getChild().get(mapKey);
			if (mappingMaps != null && !mappingMaps.isEmpty()) {
				if (mappingMaps.size() > 1) {
					throw new KDBizException(new ErrorCode("EB_EXCEPTION_00001", ResManager.loadKDString("匹配到多条维度映射关系，请检查。", "BgItemMapping_0", "epm-eb-business", new Object[0])));
				}
				data = mappingMaps.get(0);
			}

			// 若上级模糊匹配不到启用属性用的业务字段时，找业务字段下的子成员模糊匹配
			if (data == null) {
				// Reads only the first row of each excluded group. The scan does not stop on a
				// hit, so a later matching group replaces an earlier one.
				for (List<Map<String, String>> entry1 : getExtWildCardsChild().values()) {				
					// 找到%前面匹配上的
					if(entry1.isEmpty()) {
						continue;
					}
					Map<String, String> entry = entry1.get(0);
					if (entry == null) {
						continue;
					}
					String bizExtNumber = entry.get(BIZEXTNUMBER);
					// Requires the row's business number to equal the current ancestor number
					// exactly and its extension to end in "%". For example, row "1002" with
					// extension "A%" matches ancestor "1002" when the attribute is "A1".
					if(entry.get(BIZNUMBER).equals(currNumber)&&StringUtils.isNotEmpty(bizExtNumber)) {
						if ('%' == bizExtNumber.charAt(bizExtNumber.length() - 1)) {
							bizExtNumber = bizExtNumber.substring(0, bizExtNumber.length() - 1);
							// extNumber is null when assist data is off, and then no row matches; an
							// empty extNumber can still match a "%" row whose prefix is empty.
							if (extNumber != null && extNumber.startsWith(bizExtNumber)) {
								data = entry;
							} 
				}
				}
				}
			}
			
			if (data == null) {
				_log.append("find-parent-id=").append(currId).append("\r\n");
				// Ancestors come from getParentObj, which is cached and returns null for a null or
				// zero id. That ends the loop once the climb reaches a row without a parent.
				obj = getParentObj(getBizData(), currId);
				if (obj != null) {
					currId = obj.getLong("id");
					currNumber = obj.getString("number");
					// Rebuilds the key from the parent's number or id. For example, parent "10"
					// with attribute "A" gives "10@A" when assist data is on.
					mapKey = getMappingKey(equalsNumber ? currNumber : String.valueOf(currId), extNumber, "");
				} else {
					_log.append("find-parent-null.").append("\r\n");
				}
			} else {
				_log.append("find.");
			}
		} while (data == null && obj != null);

		BgControlLogUtils.info(getStats(), true, _log.toString());
		
		return data;
	}
	
	/**
	 * Produces the same key shape as addEntry. For example, ("1001", "A", "O1") gives "1001@A@O1",
	 * and with assist data off it gives "1001@O1".
	 */
	private String getMappingKey(String number, String extNumber,String createOrgNumber) {
		
		String mapKey = null;		
		if (isUseAssistData() && StringUtils.isNotEmpty(extNumber)) {
			mapKey = number + '@' + extNumber;
		} else {
			mapKey = number;
		}
		if(StringUtils.isNotEmpty(createOrgNumber)) {
			mapKey+='@'+ createOrgNumber;
		}
		return mapKey;
	}
	
	/**
	 * Chooses the scheme's extension field by dimension: entity, account and currency have their
	 * own fields, and user-defined dimensions ask the scheme. Any other dimension gets null.
	 */
	private String getExtField(Dimension dimension, BgControlScheme schema) {
		
		if (dimension == null || schema == null)
			return null;
		
		if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
			return schema.getOrgUnitExtFields();
		} else if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
			return schema.getAccountExtFields();
		} else if (SysDimensionEnum.Currency.getNumber().equals(dimension.getNumber())) {
			return schema.getCurrencyExtFields();
		} else if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
			return schema.getUserDefendExt(dimension);
		}
		
		return null;
	}
	// 获取映射表实体内维度成员编码对应ID集合
	public Map<String, Long> getMemberIdsByNumberSet(Set<String> memNumSet) {
		// Returns null for missing input but an empty map when the query finds nothing. Callers
		// must therefore treat null and empty differently.
		if (StringUtils.isEmpty(this.getBizData()) || CollectionUtils.isEmpty(memNumSet)) {
			return null;
		}
		Map<String, Long> memIdMap = new HashMap<>(memNumSet.size());
		QFBuilder builder = new QFBuilder();
		String entityNumber = this.getBizData();
		String selectFiles = "org.id as id,org.number as number";
		try {
			// Organization numbers are resolved through the matching structure entity, selecting
			// the org id and number, and administrative organizations are limited to one fixed
			// view tree type.
			if ("bos_org".equals(entityNumber)) {
				entityNumber = "bos_org_structure";
				builder.add(new QFilter("org.number", "in", memNumSet));
			} else if ("bos_adminorg".equals(entityNumber)) {// 行政组织
				entityNumber = "bos_adminorg_structure";
				builder.add(new QFilter("org.number", "in", memNumSet));
				builder.add(new QFilter("view.treetype", "=", "01"));
			}else {
				builder.add(new QFilter("number", "in", memNumSet));
				selectFiles = "id,number";
			}
			// 有可能存在一个编码对应多个ID的数据
			Map<String, Set<Long>> memIdSetMap = new HashMap<>(memNumSet.size());
			try (DataSet ds = QueryServiceHelper.queryDataSet("getMemberIdsByNumberSet", entityNumber, selectFiles,
					builder.toArrays(), null);) {
				if (ds == null || ds.isEmpty()) {
					return memIdMap;
				}
				// Collects every id per number first, because one number can map to several ids in
				// the queried entity.
				while (ds.hasNext()) {
					Row row = ds.next();
					Set<Long> memIdSet = memIdSetMap.computeIfAbsent(row.getString("number"),
							k -> new HashSet<>(16));
					memIdSet.add(row.getLong("id"));
				}
			}
			for (Map.Entry<String, Set<Long>> entry : memIdSetMap.entrySet()) {
				String key = entry.getKey();
				Set<Long> value = entry.getValue();
				// Numbers with more than one distinct id are logged and left out of the result, so
				// callers get no id for them rather than an arbitrary one.
				if (value.size() > 1) {
					BgControlLogUtils.info(getStats(), true,
							"find-multiple-memberId-entityNumber:" + entityNumber + ";number:" + key + ";ids:"
									+ StringUtils.join(value, ",")
					);//多个ID放弃取用
					continue;
				}
				memIdMap.put(key, value.iterator().next());
			}
		} catch (Throwable ex) {
			// Query failures are only logged, and the map built so far is returned.
			log.error("getMemberIdsByNumberSet-error:", ex);
		}
		return memIdMap;
	}

	/**
	 * Caches parent lookups by entity number and child id, including null results, for the life of
	 * this instance.
	 */
	private Map<String, DynamicObject> parentMap = new HashMap<String, DynamicObject>(100);
	
	/**
	 * Returns a new object holding just the parent's id and number, or null when the id is null or
	 * zero, the row is missing, or the query fails.
	 */
	private DynamicObject getParentObj(String entityNumber, Long objId) {
		
		if (StringUtils.isEmpty(entityNumber) || objId == null || objId == 0) {
			return null;
		}
		
		// The key uses the entity number as passed in, before organizations are redirected to
		// their structure entities below.
		String pKey = entityNumber + "!" + objId;
		if (parentMap.containsKey(pKey)) {
			return parentMap.get(pKey);
		}
		
		QFBuilder builder = new QFBuilder();
		DynamicObject parent = null;
		
		try {
			if ("bos_org".equals(entityNumber)) {
				entityNumber = "bos_org_structure";
				builder.add(new QFilter("org.id", "=", objId));
				builder.add(new QFilter("view.treetype", "=", "15"));
			} else if ("bos_adminorg".equals(entityNumber)) {// 行政组织
				entityNumber = "bos_adminorg_structure";
				builder.add(new QFilter("org.id", "=", objId));
				builder.add(new QFilter("view.treetype", "=", "01"));
			}else {
				builder.add(new QFilter("id", "=", objId));
			}
			// Reads the current row's parent fields. A row without a parent still yields an
			// object, whose id and number come straight from the empty parent reference.
			DynamicObject currObj = QueryServiceHelper.queryOne(entityNumber, "id, parent.id, parent.number", builder.toArrays());
			if (currObj != null) {
				parent = BusinessDataServiceHelper.newDynamicObject(entityNumber);
				parent.set("id", currObj.get("parent.id"));
				parent.set("number", currObj.get("parent.number"));
			}
		} catch (Throwable ex) {
			getStats().addInfo(ex.getMessage());
		}
		
		// Stored even when null, so a failed or parentless lookup is not repeated within this
		// instance.
		parentMap.put(pKey, parent);
		
		return parent;
	}
}
