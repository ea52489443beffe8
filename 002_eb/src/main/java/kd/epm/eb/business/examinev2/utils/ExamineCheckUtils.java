/*
 * Checks whether a cell's members, grouped per examine item, fall inside the allowed scopes and
 * member relations, and builds inputs for that check. getExamineItemScope turns examine items into
 * per-item scope maps keyed by memberKey, which the public checkScope receives as itemScopes.
 * getMemberKeys flattens the same grouped members into one string. checkScope first tests each
 * member against its item scope or the shared examine scope, then tests the dimension relations.
 */
package kd.epm.eb.business.examinev2.utils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.examinev2.domain.ExamineBo;
import kd.epm.eb.business.expr.Member;
import kd.epm.eb.common.examine.bo.ExamineItem;
import kd.epm.eb.common.examine.request.CheckRange;
import kd.epm.eb.common.utils.CollectionUtils;

public class ExamineCheckUtils {


	/**
	 * Returns true when evalMembers is empty or any required map is null, so such input is never
	 * rejected. A member whose dimension has an item scope is tested only against that scope.
	 * Otherwise the examine-wide scope applies, and a dimension found in neither is not
	 * constrained. The first member outside its scope returns false at once.
	 */
	public static boolean checkScope(Map<String, Member[]> evalMembers, Map<String, Object> evalValues, Set<String> cantFilterKeys,
									 Map<String, Set<String>> examineScope, Map<String, Map<String, Set<String>>> itemScopes, Map<String, String> fixMapping,
									 Map<List<String>, Set<String>> relationMap, Map<String, Integer> iteratorDimIndexMap, CheckRange checkRange, boolean hasFloatReport) {
		// 二次校验 单元格维度在示例范围内
		if (CollectionUtils.isEmpty(evalMembers) || examineScope == null || itemScopes == null
				|| fixMapping == null || relationMap == null || iteratorDimIndexMap == null) {
			return true;
		}
		boolean check = true;
		Set<String> checkScopes = Sets.newHashSetWithExpectedSize(evalValues.size());
		Set<String> scopeDims = Sets.newHashSetWithExpectedSize(itemScopes.size());
		Set<String> rowAndColDims = Sets.newHashSetWithExpectedSize(32);
		if (CollectionUtils.isNotEmpty(relationMap)) {
			for (List<String> dims : relationMap.keySet()) {
				rowAndColDims.addAll(dims);
			}
		}

		for (Map.Entry<String, Member[]> evalItem : evalMembers.entrySet()) {
			String itemKey = evalItem.getKey();
			Member[] evalMember = evalItem.getValue();
			evalValues.get(itemKey);

			scopeDims.clear();
			Map<String, Set<String>> dimScope = itemScopes.get(itemKey);
			for (Member member : evalMember) {
				String dimNumber = member.getDimension().getNumber();
				if (dimScope != null && dimScope.containsKey(dimNumber)) {
					check = checkScope(member, dimScope);
				} else if (examineScope.containsKey(dimNumber)) {
					scopeDims.add(dimNumber);
					check = checkScope(member, examineScope);
				}
				if (!check) {
					return check;
				}
			}
		}

		// Relation pass: an item passes when every relation entry contains its key, and the method
		// passes when any item passes. Items listed in cantFilterKeys pass without testing.
		// Because checkScopes stays empty in this method, the loop ends at the first passing item.
		if (CollectionUtils.isNotEmpty(relationMap)) {
			boolean hasRelation = false;
			StringBuilder memberKeys = new StringBuilder();
			for (Map.Entry<String, Member[]> evalItem : evalMembers.entrySet()) {
				Member[] evalMember = evalItem.getValue();
				boolean checkRelation = true;
				boolean cantFilter = cantFilterKeys != null && cantFilterKeys.contains(evalItem.getKey());
				if (!cantFilter) {
					for (Map.Entry<List<String>, Set<String>> entry : relationMap.entrySet()) {
						memberKeys.setLength(0);
						List<String> relDims = entry.getKey();
						// Key parts follow the order of relDims: a fixed member from fixMapping
						// first, otherwise the item's member at the iterator index. Example:
						// Entity fixed to E01 and Account at index 2 with number A1 give E01:A1:,
						// which is trimmed below to E01:A1. A dimension found in neither map still
						// adds an empty part.
						for (String relDim : relDims) {
							if (fixMapping.containsKey(relDim)) {
								memberKeys.append(fixMapping.get(relDim));
							} else {
								Integer index = iteratorDimIndexMap.get(relDim);
								if (index != null) {
									memberKeys.append(evalMember[index].getNumber());
								}
							}
							memberKeys.append(":");
						}
						checkRelation = entry.getValue().contains(memberKeys.substring(0, memberKeys.length() - 1));
						// 所有关联关系都需满足，有一组不满足即停止
						if (!checkRelation) {
							break;
						}
					}
				}
				hasRelation = hasRelation || checkRelation;
				if (hasRelation && checkScopes.isEmpty()) {
					break;
				}
			}
			check = hasRelation;
		}
		return check;
	}

	private static boolean checkScope(Member member, Map<String, Set<String>> dimScope) {
		Set<String> scope = dimScope.get(member.getDimension().getNumber());
		// Also false when the member's dimension has no scope set at all.
		return scope != null && scope.contains(member.getNumber());
	}



	public static String getMemberKeys(Map<String, Member[]> evalMembers) {
		StringBuilder keys = new StringBuilder();
		for (Member[] members : evalMembers.values()) {
			for (Member _member : members) {
				// Example: an item with members Entity E01 and Account A1 adds
				// Entity%E01!Account%A1!, then a comma closes the item. Item order follows the
				// map's iteration order.
				keys.append(_member.getDimension().getNumber()).append('%').append(_member.getNumber()).append('!');
			}
			keys.append(',');
		}
		return keys.toString();
	}

	public static Map<String, Map<String, Set<String>>> getExamineItemScope(ExamineBo examineBo) {
		if (examineBo == null || CollectionUtils.isEmpty(examineBo.getExamineItemList())) {
			return Collections.emptyMap();
		}
		Map<String, Map<String, Set<String>>> scopes = Maps.newHashMapWithExpectedSize(examineBo.getExamineItemList().size());
		for (ExamineItem item : examineBo.getExamineItemList()) {
			// Items sharing a memberKey share one map, so a later item's member for the same
			// dimension replaces the earlier singleton rather than being added to it.
			Map<String, Set<String>> scope = scopes.computeIfAbsent(item.getMemberKey(), f -> Maps.newHashMapWithExpectedSize(32));
			if (item.getMembers() != null) {
				for (Map.Entry<String, String> entry : item.getMembers().entrySet()) {
					scope.put(entry.getKey(), Collections.singleton(entry.getValue()));
				}
			}
		}
		return scopes;
	}
}
