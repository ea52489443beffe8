/*
 * Carries the shared state of one scheme receive run. It holds the notice bean, the id and number
 * mapping tables and the collections of newly created objects and ids. Old mappings record the
 * relations that already existed, and mappings and numberMappings collect the final results. Both
 * kinds of number table key entries by entity number, or by entity number plus "_" and a suffix.
 * The notice bean must be set before getTenant or isEdit is called, since both read it. Lookup
 * methods fall back to defaults: 0L for ids and the source number for numbers.
 */
package kd.epm.eb.business.erp.dto;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.erp.receive.EbReceiveDataService;
import kd.epm.eb.common.orm.map.EntityPropertyType;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;

/**
 * @description 接收方案
 *
 */
public class ReceiveSchemeContext implements Serializable {

	private McSchemeNoticeBean mcSchemeNoticeBean;

	public McSchemeNoticeBean getMcSchemeNoticeBean() {
		return mcSchemeNoticeBean;
	}

	public ReceiveSchemeContext setMcSchemeNoticeBean(McSchemeNoticeBean mcSchemeNoticeBean) {
		this.mcSchemeNoticeBean = mcSchemeNoticeBean;
		return this;
	}

	/**
	 * Passes the notice bean's tenant info to the receive-data service singleton to build the
	 * tenant string.
	 */
	public String getTenant(){
		return EbReceiveDataService.getInstance().getTenantString(mcSchemeNoticeBean.getTenantinfo());
	}

	/**
	 * True only when the notice status is the string "1"; comparing from the literal side makes a
	 * null status yield false.
	 */
	public boolean isEdit(){
		return "1".equals(mcSchemeNoticeBean.getStatus());
	}

	/**
	 * 本次接受的已存在的原始映射关系
	 */
	private Map<String, Map<Long, Long>> oldMappings = new HashMap<>(16);

	public Map<String, Map<Long, Long>> getOldMappings() {
		return oldMappings;
	}

	/**
	 * When the whole table is null this returns 0L without calling the supplier; when the entity
	 * has no table it returns the supplier's value. The supplier is evaluated before getOrDefault
	 * even when the id is found, so it should have no side effects.
	 */
	public Long getOldMapping(String entityNumber, Long srcId, Supplier<Long> defaultId) {
		if (oldMappings == null) {
			return 0L;
		}
		Map<Long, Long> map = oldMappings.get(entityNumber);
		if (map == null) {
			return defaultId.get();
		}
		return map.getOrDefault(srcId, defaultId.get());
	}

	public Long getOldMapping(String entityNumber, Long srcId) {
		return getOldMapping(entityNumber, srcId, () -> 0L);
	}

	/**
	 * Recreates the table if a caller set it to null, so adding works after setOldMappings(null).
	 */
	public void addOldMapping(String entityNumber, Long srcId, Long tarId) {
		if (oldMappings == null) {
			oldMappings = new HashMap<>(16);
		}

		oldMappings.computeIfAbsent(entityNumber, k -> new HashMap<>(16)).put(srcId, tarId);
	}

	public void setOldMappings(Map<String, Map<Long, Long>> oldMappings) {
		this.oldMappings = oldMappings;
	}

	/**
	 * 本次接受的已存在的原始编码映射关系
	 */
	private Map<String, Map<String, String>> oldNumberMappings = new HashMap<>(16);

	public Map<String, Map<String, String>> getOldNumberMappings() {
		return oldNumberMappings;
	}

	/**
	 * Example: entity "bd" with suffix 5 reads the table under "bd_5"; with a null suffix it reads
	 * "bd". The default supplier is called eagerly, as in getOldMapping.
	 */
	public String getOldNumberMapping(String entityNumber, Object suffix, String bizNumber,
									  Supplier<String> defaultNumber) {
		Map<String, String> numberMap = suffix != null ? oldNumberMappings.get(entityNumber + "_" + suffix)
				: oldNumberMappings.get(entityNumber);
		if (numberMap == null) {
			return defaultNumber.get();
		}
		return numberMap.getOrDefault(bizNumber, defaultNumber.get());
	}

	public void setOldNumberMappings(Map<String, Map<String, String>> oldNumberMappings) {
		this.oldNumberMappings = oldNumberMappings;
	}

	public void addOldNumberMapping(String entityNumber, String orgNumber, String tarNumber) {
		addOldNumberMapping(entityNumber, null, orgNumber, tarNumber);
	}

	/**
	 * Builds the key the same way as the lookups, so the add and the lookup must use the same
	 * suffix; a later add for the same number overwrites the earlier target.
	 */
	public void addOldNumberMapping(String entityNumber, Object suffix, String orgNumber, String tarNumber) {
		oldNumberMappings
				.computeIfAbsent(suffix != null ? entityNumber + "_" + suffix : entityNumber, e -> new HashMap<>())
				.put(orgNumber, tarNumber);
	}
	/**
	 * 最终接受的结果关系
	 */
	private Map<String, Map<Long, Long>> mappings = new HashMap<>(16);

	public Map<String, Map<Long, Long>> getMappings() {
		return mappings;
	}

	public void setMappings(Map<String, Map<Long, Long>> mappings) {
		this.mappings = mappings;
	}

	/**
	 * 方案结果映射关系
	 */
	private Map<String, Map<String, String>> numberMappings = new HashMap<>(16);

	public Map<String, Map<String, String>> getNumberMappings() {
		return numberMappings;
	}

	/**
	 * An unmapped number comes back unchanged, so callers can use the result directly whether or
	 * not a rename was recorded.
	 */
	public String getNumberMapping(String entityNumber, Object suffix, String bizNumber) {
		Map<String, String> numberMap = suffix != null ? numberMappings.get(entityNumber + "_" + suffix)
				: numberMappings.get(entityNumber);
		if (numberMap == null) {
			return bizNumber;
		}
		return numberMap.getOrDefault(bizNumber, bizNumber);
	}

	public String getNumberMapping(String entityNumber, String bizNumber) {
		return getNumberMapping(entityNumber, null, bizNumber);
	}

	public void setNumberMappings(Map<String, Map<String, String>> numberMappings) {
		this.numberMappings = numberMappings;
	}

	public void addNumberMapping(String entityNumber, String orgNumber, String tarNumber) {
		addNumberMapping(entityNumber, null, orgNumber, tarNumber);
	}

	/**
	 * Identity pairs are skipped because getNumberMapping already returns the source number when
	 * no entry exists, so storing them would change no lookup.
	 */
	public void addNumberMapping(String entityNumber, Object suffix, String orgNumber, String tarNumber) {
		if (StringUtils.equals(orgNumber, tarNumber)) {
			return;
		}
		numberMappings
				.computeIfAbsent(suffix != null ? entityNumber + "_" + suffix : entityNumber, e -> new HashMap<>())
				.put(orgNumber, tarNumber);
	}


	public void addMapping(String entityNumber, Long srcId, Long tarId) {
		if (mappings == null) {
			mappings = new HashMap<>(16);
		}

		mappings.computeIfAbsent(entityNumber, k -> new HashMap<>(16)).put(srcId, tarId);
	}

	/**
	 * Returns 0L for a missing table, entity or id, so a result of 0 cannot be told apart from a
	 * stored target of 0.
	 */
	public Long getMapping(String entityNumber, Long srcId) {
		if (mappings == null) {
			return 0L;
		}
		Map<Long, Long> map = mappings.get(entityNumber);
		if (map == null) {
			return 0L;
		}

		return map.getOrDefault(srcId, 0L);
	}

	/**
	 * This overload adds the dimension suffix only when dimNumber is non-empty, whereas the
	 * overloads above add it whenever the suffix is non-null. A stored empty target counts as
	 * missing. Example: with no entry, returnSelf true gives srcNumber back and false gives null.
	 */
	public String getOldNumberMapping(String entityNumber, String dimNumber, String srcNumber, boolean returnSelf) {
		if (oldNumberMappings == null) {
			return !returnSelf ? null : srcNumber;
		}

		String key = !StringUtils.isEmpty(dimNumber) ? entityNumber + "_" + dimNumber : entityNumber;
		Map<String, String> map = oldNumberMappings.get(key);
		if (map == null) {
			return !returnSelf ? null : srcNumber;
		}

		String tnumber =  map.get(srcNumber);
		if (StringUtils.isEmpty(tnumber)) {
			if (returnSelf) {
				return srcNumber;
			}
			return null;
		}
		return tnumber;
	}

	private Map<String, Map<Long, DynamicObject>> newDynamicObjects = new HashMap<>(16);

	public Map<String, Map<Long, DynamicObject>> getNewDynamicObjects() {
		return newDynamicObjects;
	}

	public void setNewDynamicObjects(Map<String, Map<Long, DynamicObject>> newDynamicObjects) {
		this.newDynamicObjects = newDynamicObjects;
	}

	/**
	 * This list and newStringIds have no setters, so callers fill them through the getters.
	 */
	private LinkedList<Long> newIds = new LinkedList<>();

	public LinkedList<Long> getNewIds() {
		return newIds;
	}

	private LinkedList<String> newStringIds = new LinkedList<>();

	public LinkedList<String> getNewStringIds() {
		return newStringIds;
	}

	private EntityPropertyType entityPropertyType = new EntityPropertyType();

	public EntityPropertyType getEntityPropertyType() {
		return entityPropertyType;
	}

	private Map<Long, Map<String, Long>> disPresets = new HashMap<>(16);

	public Map<Long, Map<String, Long>> getDisPresets() {
		return disPresets;
	}

	public void setDisPresets(Map<Long, Map<String, Long>> disPresets) {
		this.disPresets = disPresets;
	}

	/**
	 * 需要检查是否叶子节点的视图成员ID
	 */
	private Set<Long> checkIsLeafViewmemberIds = new HashSet<>();
	private Date date;
	/**
	 * 需要释放的规则Id
	 */
	private List<Long> needReleaseRuleIdLongList;

	public Set<Long> getCheckIsLeafViewmemberIds() {
		return checkIsLeafViewmemberIds;
	}

	public void setCheckIsLeafViewmemberIds(Set<Long> checkIsLeafViewmemberIds) {
		this.checkIsLeafViewmemberIds = checkIsLeafViewmemberIds;
	}

	/**
	 * The first call fixes the time, and later calls return the same instant, so everything
	 * stamped in one run shares it. setDate(null) makes the next call read the current time again.
	 */
	public Date getDate() {
		if(date==null){
			date = TimeServiceHelper.now();
		}
		return date;
	}

	public ReceiveSchemeContext setDate(Date date) {
		this.date = date;
		return this;
	}

	public List<Long> getNeedReleaseRuleIdLongList() {
		return needReleaseRuleIdLongList;
	}

	public ReceiveSchemeContext setNeedReleaseRuleIdLongList(List<Long> needReleaseRuleIdLongList) {
		this.needReleaseRuleIdLongList = needReleaseRuleIdLongList;
		return this;
	}

	/**
	 * The first add creates a new list through Guava; later adds append to whatever list is
	 * stored, including one passed to the setter.
	 */
	public void addNeedReleaseRuleIdLong(Long needReleaseRuleIdLong) {
		if(needReleaseRuleIdLongList == null){
			this.needReleaseRuleIdLongList = Lists.newArrayList(needReleaseRuleIdLong);
		}else{
			this.needReleaseRuleIdLongList.add(needReleaseRuleIdLong);
		}
	}
}
