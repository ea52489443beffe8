/*
 * Turns general-ledger assist-item combination ids into DataGatherGLTypeRange objects and fills in
 * each one's dimension and member details. queryAssInfos reads raw rows from two assist tables
 * through queryAssTypeIds, then passes the whole list to queryAndSetAssValue. queryAndSetAssValue
 * indexes the ranges by lowercased flex field and member key, and removes duplicate entries from
 * that index. It then loads one accounting-dimension row per flex field and, by its value type,
 * fills members from base data ("1"), assistant data ("2") or the entered text ("3"). Ranges are
 * changed in place, so the same objects are returned.
 */
package kd.epm.eb.business.dataGather.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataGather.entity.DataGatherGLMember;
import kd.epm.eb.business.dataGather.entity.DataGatherGLTypeRange;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

public class DataGatherGLAssInfoService {

	private static final Log log = LogFactory.getLog(DataGatherGLAssInfoService.class);

	/**
	 * Holder-class singleton: the JVM creates the instance only when getInstance first touches
	 * InnerClass, and class initialisation makes this thread-safe without locking.
	 */
	private static class InnerClass {
		private static DataGatherGLAssInfoService instance = new DataGatherGLAssInfoService();
	}

	public static DataGatherGLAssInfoService getInstance() {
		return InnerClass.instance;
	}

	private DataGatherGLAssInfoService() {

	}

	/**
	 * 根据辅助类型, 辅助项值
	 */
	public java.util.Collection<DataGatherGLTypeRange> queryAssInfos(int sqlBatch, List<Long> assZuHeIds) {

		// Both assist tables share the same columns, so each is read by the same method, one after
		// the other, with the same combination ids.
		Collection<DataGatherGLTypeRange> assInfos = queryAssTypeIds("gl_assist_bd", assZuHeIds);
		Collection<DataGatherGLTypeRange> assInfos2 = queryAssTypeIds("gl_assist_txt", assZuHeIds);

		// queryAssTypeIds never returns null, so the merge is skipped only when the second table
		// gave no rows; the text-table ranges are appended after the base-data ones.
		if (assInfos != null && assInfos2 != null && assInfos2.size() > 0) {
			assInfos.addAll(assInfos2);
		}

		DataGatherCommon.doLogWithTime(0, "queryAssInfos before query", log);

		// 查询辅助项信息
		this.queryAndSetAssValue(sqlBatch, assInfos);

		DataGatherCommon.doLogWithTime(0, "queryAssInfos after query", log);
		return assInfos;
	}

	/**
	 * 根据组合ID
	 */
	public Collection<DataGatherGLTypeRange> queryAssTypeIds(String formId, List<Long> assZuHeIds) {

		// An empty or null id list yields an empty, modifiable collection rather than null, which
		// queryAssInfos relies on when it calls addAll.
		Collection<DataGatherGLTypeRange> returns = new ArrayList<>(DataGatherCommon.initSize);
		if (CollectionUtils.isEmpty(assZuHeIds))
			return returns;

		// Duplicate combination ids are dropped through the HashSet, so the query order no longer
		// follows the caller's list.
		Set<Long> idSet = new HashSet<>(assZuHeIds);
		List<Long> idList = new ArrayList<>(idSet);
		DataGatherCommon.doLogWithTime(0, "queryAssTypeIds.assZuHeIds.size():" + idList.size(), log);

		// Each IN filter holds at most 100000 ids; for example 250000 distinct ids run as three
		// queries of 100000, 100000 and 50000.
		List<List<Long>> pageList = Lists.partition(idList, 100000);
		QFilter qFilter = null;

		String selectFields = "id,asstype,assval,hg.id";
		for (List<Long> page : pageList) {
			qFilter = new QFilter("hg", "in", page);
			// One combination id can match several rows, one per assist type, and each row becomes
			// its own range.
			DynamicObjectCollection dataRows = QueryServiceHelper.query(formId, selectFields, qFilter.toArray());

			for (DynamicObject dataRow : dataRows) {
				if (dataRow == null)
					continue;

				// 核算维度信息
				DataGatherGLTypeRange assInfo = this.assemblyGLTypeRange(dataRow);

				// 核算项目信息
				Collection<DataGatherGLMember> subMembers = new ArrayList<>(DataGatherCommon.initSize);
				// The raw assval text is stored as the member number; for value types 1 and 2 it
				// is later parsed as an id, and for type 3 it is passed through as both name and
				// number.
				DataGatherGLMember subMember = new DataGatherGLMember();
				subMember.setNumber(dataRow.getString("assval"));
				subMembers.add(subMember);

				assInfo.setSubMembers(subMembers);
				returns.add(assInfo);
			}
		}
		return returns;
	}

	/**
	 * 拼接核算维度信息
	 */
	private DataGatherGLTypeRange assemblyGLTypeRange(DynamicObject dataRow) {

		DataGatherGLTypeRange assInfo = new DataGatherGLTypeRange();
		assInfo.setFlexField(dataRow.getString("asstype"));
		assInfo.setTypeId(dataRow.getLong("hg.id"));
		// Value type 0 is only a placeholder until setValueInfo copies the real value type from
		// the accounting-dimension row.
		assInfo.setValueType(0);

		return assInfo;
	}

	/**
	 * 查询辅助项信息
	 */
	private void queryAndSetAssValue(int sqlBatch, Collection<DataGatherGLTypeRange> assInfos) {
		// An empty input means nothing to enrich; the flex-field index and the dimension lookup
		// are skipped entirely.
		if (assInfos == null || assInfos.size() == 0)
			return;

		// 以维度编号为第一层Key, 以核算项目编号为第二层Key, 将相关的核算维度信息归集起来
		Map<String, Map<String, Collection<DataGatherGLTypeRange>>> lowerCaseAssInfos = new LinkedHashMap<>(16);
		// dataIndex gives each range a unique position so it can be recognised later even when it
		// appears under several keys or twice under one key.
		int dataIndex = 0;
		for (DataGatherGLTypeRange typeRange : assInfos) {
			// 设置一个数据索引, 防止重复核算维度参与计算
			typeRange.setDataIndex(dataIndex++);

			// A range is filed under its member's lowercased number and also under its lowercased
			// id. When both strings are equal, the same range is added twice to one list, which
			// the dedupe pass below removes.
			for (DataGatherGLMember member : typeRange.getSubMembers()) {
				if (member.getNumberLowerCase() != null)
					lowerCaseAssInfos
							.computeIfAbsent(typeRange.getFlexField().toLowerCase(), f -> new LinkedHashMap<>(16))
							.computeIfAbsent(member.getNumberLowerCase(), f -> new ArrayList<>(16)).add(typeRange);

				if (member.getId() != null)
					lowerCaseAssInfos
							.computeIfAbsent(typeRange.getFlexField().toLowerCase(), f -> new LinkedHashMap<>(16))
							.computeIfAbsent(member.getIdLowerCase(), f -> new ArrayList<>(16)).add(typeRange);
			}
		}

		// 过滤一遍核心维度信息
		// 若核算维度组合下存在重复的维度项(即ID/编码相同),则去除重复项(拼接日志输出)
		Set<String> dataIndexes = new HashSet<>(16);
		StringBuilder logStr = new StringBuilder();
		String strIndx = null;
		// Within each inner list, only the first occurrence of each dataIndex is kept. Later
		// occurrences are removed from the index map only, not from assInfos.
		for (Map<String, Collection<DataGatherGLTypeRange>> subMap : lowerCaseAssInfos.values()) {
			for (Collection<DataGatherGLTypeRange> _assInfos : subMap.values()) {
				dataIndexes.clear();
				Iterator<DataGatherGLTypeRange> it = _assInfos.iterator();
				while (it.hasNext()) {
					DataGatherGLTypeRange range = it.next();
					strIndx = String.valueOf(range.getDataIndex());

					if (dataIndexes.contains(strIndx)) {
						// 若日志长度过长，就不打印了，仅移除重复项
						if (logStr.length() < 20000) {
							try {
								if (logStr.length() > 0)
									logStr.append(",");
								logStr.append(range.getFlexField()).append("(");
								for (DataGatherGLMember member : range.getSubMembers())
									logStr.append(member.getNumber()).append("_").append(member.getId()).append(",");
								logStr.append(")");
							} catch (Throwable e) {
							}
						}
						// Removing the entry through the iterator is required here; calling remove
						// on the collection while looping over it would throw
						// ConcurrentModificationException.
						it.remove();
						continue;
					}

					dataIndexes.add(strIndx);
				}
			}
		}
		if (logStr.length() > 0)
			DataGatherCommon.doLogWithTime(0, logStr.toString(), log);

		// 获取核算维度表相关数据
		Map<Object, DynamicObject> assTypeDataRows = getAssTypeAndSourceInfo(assInfos);
		// When no accounting-dimension row matches any flex field, the ranges keep only their raw
		// number and type id, and their dimension number is not filled.
		if (assTypeDataRows == null || assTypeDataRows.size() == 0)
			return;

		// Maps each flex field, in the case stored on the dimension row, to its core dimension
		// number. At the end it is looked up with each range's own flex field, so a range with no
		// matching row, or a different letter case, gets a null number.
		Map<String, String> dimNumberMap = new HashMap<>(16);

		// 开始逐维度参与计算
		for (Map.Entry<Object, DynamicObject> entry : assTypeDataRows.entrySet()) {

			DynamicObject assTypeDataRow = entry.getValue();
			if (assTypeDataRow == null)
				continue;

			// 获取核算维度对应的核心维度编码
			String flexfield = assTypeDataRow.getString("flexfield");
			String number = assTypeDataRow.getString("number");
			dimNumberMap.put(flexfield, number);

			// 针对不同的核算维度取值类型，分别进行处理
			DataGatherCommon.doLogWithTime(0,
					"queryAndSetAssValue before switch:" + assTypeDataRow.getString("valuetype"), log);
			List<Long> assValueIds = null;
			// The value type decides the source of members: "1" loads base data by id, "2" loads
			// assistant-data details, and "3" keeps the entered text. Any other value leaves the
			// ranges untouched.
			switch (assTypeDataRow.getString("valuetype")) {
			case "1":
				// Both the "1" and "2" branches collect the member ids for this flex field first
				// and skip the lookup when there are none.
				assValueIds = getAssValueIdByFlexField(flexfield, assInfos);
				if (assValueIds == null || assValueIds.size() == 0)
					break;

				// Base-data rows come from the form named by valuesource.number and are fetched in
				// batches of sqlBatch ids.
				Map<Object, DynamicObject> baseInfos = queryAssValueInfoByBase(sqlBatch, assValueIds, assTypeDataRow);
				setAssValueInfo(flexfield, lowerCaseAssInfos, assTypeDataRow, baseInfos);

				break;
			case "2":
				assValueIds = getAssValueIdByFlexField(flexfield, assInfos);
				if (assValueIds == null || assValueIds.size() == 0)
					break;

				// Unlike the base-data branch, this lookup is not batched and takes no sqlBatch.
				Map<Object, DynamicObject> dataInfos = queryAssValueInfoByAss(assValueIds, assTypeDataRow);
				setAssValueInfo(flexfield, lowerCaseAssInfos, assTypeDataRow, dataInfos);

				break;
			case "3":
				// Entered values need no lookup, so every range under this flex field is filled
				// directly from its own text.
				setAssValueInfoBy3(flexfield, lowerCaseAssInfos, assTypeDataRow);
				break;
			default:
				break;
			}
		}
		
		// 补充核算维度的编码
		assInfos.forEach(row -> row.setNumber(dimNumberMap.get(row.getFlexField())));;
	}

	/**
	 * 获取核算维度表相关数据
	 */
	private Map<Object, DynamicObject> getAssTypeAndSourceInfo(Collection<DataGatherGLTypeRange> assInfos) {

		// Each distinct flex field across all ranges is queried once, whichever combination it
		// came from.
		Set<String> assTypeNumbers = assInfos.stream().map(assInfo -> assInfo.getFlexField())
				.collect(Collectors.toSet());
		DataGatherCommon.doLogWithTime(0, "getAssTypeAndSourceInfo.assTypeNumbers.size():" + assTypeNumbers.size(), log);

		String selectFields = "valuetype,flexfield,valuesource,assistanttype,number";
		QFilter qFilter = new QFilter("flexfield", "in", assTypeNumbers);

		DataGatherCommon.doLogWithTime(0, "getAssTypeAndSourceInfo before load", log);
		// The result comes through the platform's cached loader, so repeated calls with the same
		// flex fields can avoid the database.
		return BusinessDataServiceHelper.loadFromCache("bd_asstacttype", selectFields, qFilter.toArray());
	}

	/**
	 * 设置辅助项维度信息
	 */
	private void setValueInfo(DataGatherGLTypeRange assInfo, DataGatherGLMember subMember, DynamicObject assTypeDataRow, DynamicObject valueDataRow) {
		// Without a dimension row there is nothing to copy, so both the range and the member are
		// left as they are.
		if (assTypeDataRow == null)
			return;

		// 设置辅助项维度信息
		assInfo.setTypeName(assTypeDataRow.getString("valuesource.name"));
		assInfo.setTypeNumber(assTypeDataRow.getString("valuesource.number"));
		assInfo.setValueType(assTypeDataRow.getInt("valuetype"));
		// For value type "3" the member takes id 0 and uses its raw text as both name and number.
		// The text is read from the first sub-member, which is the only member that
		// queryAssTypeIds creates.
		if ("3".equalsIgnoreCase(assTypeDataRow.getString("valuetype"))) {
			// 核算维度取值类型为“3-录入”时，不校验维度项，直接透传
			subMember.setId(0L);
			subMember.setName(assInfo.getSubMembers().iterator().next().getNumber());
			subMember.setNumber(assInfo.getSubMembers().iterator().next().getNumber());
		} else {
			// 核算维度取值对应的业务实体编码
			assInfo.setTypeFormId(assTypeDataRow.getString("valuesource.number"));

			// 核算维度项的编码与名称
			if (valueDataRow == null) {
				// 核算维度项的ID
				subMember.setId(0L);
				// A missing value row still gets id 0 and empty strings, so later code sees blanks
				// instead of the raw assval text.
				subMember.setName("");
				subMember.setNumber("");
			} else {
				String nameProp = "name";
				String numberProp = "number";

				// 特殊处理基础资料的名称字段
				IDataEntityType dataEntityType = valueDataRow.getDataEntityType();
				// Some base-data entities have no "number" or "name" field. They fall back to the
				// entity's declared number property, and the name then reuses whichever number
				// property was chosen.
				if (dataEntityType instanceof BasedataEntityType) {
					BasedataEntityType entityType = (BasedataEntityType) dataEntityType;

					if (!valueDataRow.containsProperty(numberProp) && StringUtils.isNotEmpty(entityType.getNumberProperty()))
						numberProp = entityType.getNumberProperty();

					if (!valueDataRow.containsProperty(nameProp))
						nameProp = numberProp;
				}

				subMember.setId(valueDataRow.getLong("id"));
				subMember.setName(valueDataRow.getString(nameProp));
				subMember.setNumber(valueDataRow.getString(numberProp));
			}
		}

		// For assistant-data dimensions, the type shown is the assistant-data type rather than the
		// value source. The form id and the type name and number are overwritten last, so they win
		// over the values set above.
		if ("2".equalsIgnoreCase(String.valueOf(assInfo.getValueType()))
				&& assTypeDataRow.getString("assistanttype") != null) {
			assInfo.setTypeFormId("bd_asstacttype");
			assInfo.setTypeName(assTypeDataRow.getString("assistanttype.name"));
			assInfo.setTypeNumber(assTypeDataRow.getString("assistanttype.number"));
		}
	}

	/**
	 * 设置辅助项维度信息
	 */
	private void setAssValueInfo(String flexfield, Map<String, Map<String, Collection<DataGatherGLTypeRange>>> assInfos,
			DynamicObject assTypeDataRow, Map<Object, DynamicObject> valueDataRows) {
		// A missing or empty result map, as when a group lookup found nothing, leaves the ranges
		// of this flex field unfilled.
		if (valueDataRows == null || valueDataRows.size() == 0)
			return;
		if (assInfos == null || assInfos.size() == 0)
			return;

		DataGatherCommon.doLogWithTime(0, "setAssValueInfo before" + flexfield, log);
		for (Map.Entry<Object, DynamicObject> entry : valueDataRows.entrySet()) {

			DynamicObject valueDataRow = entry.getValue();
			if (valueDataRow == null)
				continue;

			// Each loaded value row is matched on its own against the flex-field index.
			setAssValueInfoSingle(flexfield, assInfos, assTypeDataRow, valueDataRow);
		}
	}

	/**
	 * 设置辅助项维度信息
	 */
	private void setAssValueInfoSingle(String flexfield, Map<String, Map<String, Collection<DataGatherGLTypeRange>>> assInfos,
			DynamicObject assTypeDataRow, DynamicObject valueDataRow) {
		// 根据核算维度编码获取核算维度信息
		Map<String, Collection<DataGatherGLTypeRange>> subMap = assInfos.get(flexfield.toLowerCase());
		if (subMap == null || subMap.isEmpty())
			return;

		// 查找核算维度项的ID对应的核算维度信息列表
		String valueDataRowId = valueDataRow.getString("id").toLowerCase();
		// The index key is the lowercased id string of the value row. This matches because each
		// member's number was the raw assval id text when the index was built.
		Collection<DataGatherGLTypeRange> _assInfos = subMap.get(valueDataRowId);
		if (_assInfos == null || _assInfos.isEmpty())
			return;

		// 一对多关系，遍历这些核算维度项
		for (DataGatherGLTypeRange assInfo : _assInfos) {
			Collection<DataGatherGLMember> subMembers = assInfo.getSubMembers();
			if (subMembers == null || subMembers.size() == 0)
				continue;

			for (DataGatherGLMember subMember : subMembers) {
				// A member is filled when either its lowercased number or its lowercased id equals
				// the row id; a null id is compared as an empty string.
				if (valueDataRowId.equals(subMember.getNumberLowerCase())
						|| valueDataRowId.equals(subMember.getId() == null ? "" : subMember.getIdLowerCase())) {
					// 设置核算维度信息详情
					setValueInfo(assInfo, subMember, assTypeDataRow, valueDataRow);
				}
			}
		}
	}

	/**
	 * 设置辅助项维度信息(取值类型为录入)
	 */
	private void setAssValueInfoBy3(String flexfield,
			Map<String, Map<String, Collection<DataGatherGLTypeRange>>> assInfos, DynamicObject assTypeDataRow) {
		// 根据核算维度编码获取核算维度信息
		Map<String, Collection<DataGatherGLTypeRange>> subMap = assInfos.get(flexfield.toLowerCase());
		// Entered-value ranges are reached only through the index, so ranges removed as duplicates
		// are not visited again here.
		if (subMap == null || subMap.isEmpty())
			return;

		// 处理标记字典
		Set<String> dataIndexes = new HashSet<>(16);

		for (Collection<DataGatherGLTypeRange> _assInfos : subMap.values()) {
			if (_assInfos == null || _assInfos.isEmpty())
				return;

			// 一对多关系，遍历这些核算维度项
			for (DataGatherGLTypeRange assInfo : _assInfos) {
				String key = String.valueOf(assInfo.getDataIndex());
				// One range can sit under several member keys, so dataIndex makes sure each range
				// is filled only once.
				if (dataIndexes.contains(key))
					continue;
				dataIndexes.add(key);

				// 开始计算
				Collection<DataGatherGLMember> subMembers = assInfo.getSubMembers();
				if (subMembers == null || subMembers.size() == 0)
					continue;

				// With a null value row, setValueInfo takes the type "3" branch and copies the
				// entered text.
				for (DataGatherGLMember subMember : subMembers) {
					// 设置核算维度信息详情
					setValueInfo(assInfo, subMember, assTypeDataRow, null);
				}
			}
		}
	}

	/**
	 * 分批查询ERP中的辅助维度值
	 */
	private Map<Object, DynamicObject> doSqlBatch(String formId, String selectFields, String filterField,
			List<Long> ids, int sqlBatch) {
		// Returns null, not an empty map, for no ids; setAssValueInfo treats both the same way.
		if (ids == null || ids.size() == 0)
			return null;
		DataGatherCommon.doLogWithTime(0, "doSqlBatch start", log);
		Map<Object, DynamicObject> returns = new HashMap<>(ids.size());

		// A sqlBatch of 0 means the shared default batch size. A negative value makes the loop
		// below run zero times, so an empty map is returned.
		int fetchSize = sqlBatch == 0 ? DataGatherCommon.sqlBatch : sqlBatch;
		QFilter qFilter = null;
		// Example with 250 ids and a batch of 100: the loop queries positions 0 to 100, 100 to
		// 200, then shrinks the batch to 50 for 200 to 250. At pos 250 the batch becomes 0, and
		// the loop ends.
		for (int pos = 0; pos <= ids.size() && fetchSize > 0; pos += fetchSize) {

			if (fetchSize > ids.size() - pos) {
				fetchSize = ids.size() - pos;
			}

			// This guard stops the final pass, where pos equals the list size, from sending an
			// empty IN filter.
			if (fetchSize > 0) {
				qFilter = new QFilter(filterField, "in", ids.subList(pos, pos + fetchSize));
				returns.putAll(getDataFromCache(formId, selectFields, filterField, qFilter));
			}
		}
		DataGatherCommon.doLogWithTime(0, "doSqlBatch end", log);
		return returns;
	}

	/**
	 * 根据条件从缓存中获取对应数据,若没有,就从数据库中查
	 */
	private Map<Object, DynamicObject> getDataFromCache(String formId, String selectFields, String filterField,
			QFilter subQFilter) {
		// The filterField parameter is not used; the filter already carries the field.
		return BusinessDataServiceHelper.loadFromCache(formId, selectFields, subQFilter.toArray());
	}

	/**
	 * 批量查询业务模型中的基础资料项数据
	 */
	private Map<Object, DynamicObject> queryAssValueInfoByBase(int sqlBatch, List<Long> assValueIds,
			DynamicObject assTypeDataRow) {
		if (assValueIds == null || assValueIds.size() == 0)
			return null;
		DataGatherCommon.doLogWithTime(0, "queryAssValueInfoByBase:before", log);
		// The base-data form to query is the value source configured on the accounting-dimension
		// row.
		String formId = assTypeDataRow.getString("valuesource.number");
		// The number is also selected as the name, so base-data members shown here carry their
		// number in both fields.
		String selectFields = "id,number, number as name ";

		DataGatherCommon.doLogWithTime(0,
				"queryAssValueInfoByBase:assValueIds.size:" + assValueIds.size() + "_FromId: " + formId, log);
		return doSqlBatch(formId, selectFields, "id", assValueIds, sqlBatch);
	}

	/**
	 * 根据辅助资料项获取辅助维度项1.辅助项对应的核算维度的number为辅助资料分组，2.通过此number获取的id和number为辅助资料细节项id
	 */
	private Map<Object, DynamicObject> queryAssValueInfoByAss(List<Long> assValueIds, DynamicObject assTypeDataRow) {
		// The ids only decide whether to query. Every detail row of the group is loaded, and
		// setAssValueInfoSingle later keeps only the rows whose id appears in the index.
		if (assValueIds == null || assValueIds.size() == 0)
			return null;

		// 获取辅助资料项对应的分组
		if (assTypeDataRow.getString("assistanttype") == null)
			return null;
		String selectFields = "id,number,name ";
		// The assistant-data group is found by the number of the dimension's assistant type; if no
		// group matches, the result is null.
		QFilter qFilter0 = new QFilter("number", "=", assTypeDataRow.getString("assistanttype.number"));
		DynamicObject groupDy = BusinessDataServiceHelper.loadSingleFromCache("bos_assistantdatagroup", selectFields,
				qFilter0.toArray());
		if (groupDy == null)
			return null;

		// 获取辅助资料项的明细
		qFilter0 = new QFilter("group.id", "=", groupDy.getLong("id"));
		return BusinessDataServiceHelper.loadFromCache("bos_assistantdata_detail", selectFields, qFilter0.toArray());
	}

	/**
	 * 根据核算维度取出对应的所有辅助项维度
	 */
	private List<Long> getAssValueIdByFlexField(String flexfield, Collection<DataGatherGLTypeRange> assInfos) {
		if (assInfos == null || assInfos.size() == 0)
			return null;

		// The Set removes repeated ids, so a value used by several ranges is queried only once.
		Set<Long> returns = new HashSet<>(DataGatherCommon.initSize);

		for (DataGatherGLTypeRange assInfo : assInfos) {
			if (flexfield.equalsIgnoreCase(assInfo.getFlexField())) {
				// Each member number is parsed as a long id, and non-numeric text throws
				// NumberFormatException out of the whole enrichment. Flex fields are compared here
				// without regard to letter case.
				returns.addAll(assInfo.getSubMembers().stream().map(subMember -> Long.parseLong(subMember.getNumber()))
						.collect(Collectors.toSet()));
			}
		}

		DataGatherCommon.doLogWithTime(0, "getAssValueIdByFlexField", log);
		// The ids are returned as a list because doSqlBatch splits its input with subList.
		return new ArrayList<>(returns);
	}
}
