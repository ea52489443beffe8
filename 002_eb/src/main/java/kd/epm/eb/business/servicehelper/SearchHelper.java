/*
 * Builds tree views of dimension members from flat lists in which each member names its parent and
 * its order (dseq). The search methods group members by parent, then walk depth first from the
 * root, numbering rows in display order and recording members whose number or name contains the
 * lowercase search text; rowTreeMapAll receives every visited row. fillTreeEntryEntity uses the
 * same grouping to write rows into the treeentryentity grid of an IDataModel and reports the focus
 * member's row through the static focusrow. fillParentMapChild only does the grouping, ordered by
 * dseq then id.
 */
package kd.epm.eb.business.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.util.StringUtils;

/**
 * @Title: SearchHelper 
 * @Description: 查找搜索节点工具类
 */
public class SearchHelper {

	public static final String treeentryentity = "treeentryentity";

	/**
	 * Static and shared by every caller: fillTreeEntryEntity resets it to 0 and the model-filling
	 * expandNextLevel sets it when it meets the focus id, so its value only means something right
	 * after that call.
	 */
	private static int focusrow = 0;

	/**
	 * @param searchitem 搜索项
	 * @param memberColls 层级结构集合
	 * @param rowTreeMapAll 最终反馈的id排序
	 * @return 根据层级及搜索项，来搜索所有重新匹配的维度成员集合（id集合，id按层级从上到下存储在treemap中）
	 */
	public static TreeMap<Integer, Long> getSearchItemId(String searchitem, DynamicObjectCollection memberColls,
			Map<Integer, Long> rowTreeMapAll) {
		TreeMap<Integer, Long> rowmap = new TreeMap<Integer, Long>();
		DynamicObject root = null;
		Map<Long, TreeMap<Integer, DynamicObject>> searchChild = new HashMap<Long, TreeMap<Integer, DynamicObject>>();// 用于存储的临时集合
		if (memberColls != null && memberColls.size() > 0) {
			for (int i = 0; i < memberColls.size(); i++) {
				DynamicObject memberObject = memberColls.get(i);
				long parent = memberObject.getLong("parent");
				int dseq = memberObject.getInt("dseq");
				// A member with parent 0 is taken as the root; if several have parent 0, the last
				// one wins.
				if (parent == 0) {
					root = memberObject;
				} else {
					// Children are keyed by dseq in a TreeMap, so siblings come out in dseq order
					// and a later sibling with the same dseq replaces the earlier one.
					if (searchChild.containsKey(parent)) {
						searchChild.get(parent).put(dseq, memberObject);
					} else {
						TreeMap<Integer, DynamicObject> children = new TreeMap<Integer, DynamicObject>();
						children.put(dseq, memberObject);
						searchChild.put(parent, children);
					}
				}
			}
		}
		if (root != null) {
			// Only the member text is lowercased, so searchitem must already be lowercase to match
			// without regard to case.
			if (root.getString("number").toLowerCase().contains(searchitem)
					|| root.getString("name").toLowerCase().contains(searchitem)) {
				rowmap.put(0, root.getLong("id"));
			}
		}

		if (root != null) {
			// Suppose root R has children A (dseq 1) and B (dseq 2), and C sits under A. The rows
			// are then R=0, A=1, C=2 and B=3. Text found only in C yields {2: C's id}, and
			// rowTreeMapAll gets rows 1 to 3 but not the root.
			expandNextLevel(0, root, searchChild, searchitem, rowmap, rowTreeMapAll);
		}
		return rowmap;
	}

	public static TreeMap<Integer, Long> getSearchItemId(String searchitem, List<DynamicObject> memberColls,
			Map<Integer, Long> rowTreeMapAll, boolean hasBreakNode) {

		TreeMap<Integer, Long> rowmap = new TreeMap<Integer, Long>();
		DynamicObject root = null;
		Map<Long/* parent */, TreeSet<DynamicObject>> searchChild = new HashMap<Long, TreeSet<DynamicObject>>(16);// 用于存储的临时集合
		Set<Long> membIds = new HashSet<>(16);
		Long rootId = 0L;

		// With break nodes, all member ids and the id of the first member with parent 0 are
		// collected first, so members whose parent is missing from the list can be reattached.
		if (hasBreakNode) {

			for (DynamicObject memb : memberColls) {
				membIds.add(memb.getLong("id"));
				if (rootId == 0 && memb.getLong("parent") == 0)
					rootId = memb.getLong("id");
			}
		}

		if (memberColls != null && memberColls.size() > 0) {
			Comparator lhsParentComparator = getMembDseqComparator();
			for (int i = 0; i < memberColls.size(); i++) {
				DynamicObject memberObject = memberColls.get(i);
				long parent = memberObject.getLong("parent");
				memberObject.getInt("dseq");
				if (parent == 0) {
					root = memberObject;
				} else {
					// 如果存在断层并且parent在成员id中不存在，则挂在root上
					if (hasBreakNode && !membIds.contains(parent)) {
						// Example: with root id 1 and member 5 whose parent 9 is absent, member 5
						// is grouped under 1 and shown as a child of the root.
						parent = rootId;
					}

					if (searchChild.containsKey(parent)) {
						searchChild.get(parent).add(memberObject);
					} else {
						// A TreeSet ordered by dseq then id keeps siblings that share a dseq,
						// unlike the TreeMap in the other overload.
						TreeSet<DynamicObject> children = new TreeSet<>(lhsParentComparator);

						children.add(memberObject);
						searchChild.put(parent, children);
					}
				}
			}
		}

		if (root != null) {
			if (root.getString("number").toLowerCase().contains(searchitem)
					|| root.getString("name").toLowerCase().contains(searchitem)) {
				rowmap.put(0, root.getLong("id"));
			}
		}
		if (root != null) {
			expand2NextLevel(0, root, searchChild, searchitem, rowmap, rowTreeMapAll);
		}
		return rowmap;
	}

	private static Comparator getMembDseqComparator() {
		Comparator comparator = new Comparator<DynamicObject>() {
			@Override
			public int compare(DynamicObject o1, DynamicObject o2) {
				// Orders by dseq, then by id when dseq ties. For example, dseq 3 against 1 gives
				// 2, placing o1 after o2. Two members with equal dseq and id compare as 0, so a
				// TreeSet keeps only one of them.
				int dseq = o1.getInt("dseq") - o2.getInt("dseq");
				if (dseq == 0) {
					Long id1 = o1.getLong("id");
					Long id2 = o2.getLong("id");
					return id1.compareTo(id2);
				} else {
					return dseq;
				}
			}
		};
		return comparator;
	}

	/**
	 * Numbers the children of parent depth first, starting after row, and returns the last row
	 * used so the caller continues numbering after the whole subtree.
	 */
	private static int expandNextLevel(int row, DynamicObject parent,
			Map<Long, TreeMap<Integer, DynamicObject>> searchChild, String searchitem, Map<Integer, Long> rowmap,
			Map<Integer, Long> rowTreeMapAll) {
		if (searchChild.containsKey(parent.getLong("id"))) {
			TreeMap<Integer, DynamicObject> childrenMap = searchChild.get(parent.getLong("id"));
			Collection<DynamicObject> children = childrenMap.values();
			for (DynamicObject child : children) {
				row++;

				// Every visited row is recorded here, matched or not, so row numbers can be mapped
				// back to ids in the unfiltered tree.
				rowTreeMapAll.put(row, child.getLong("id"));// 防止查找过滤后的展开选中问题，按照所有搜索的
															// rowTreeMapAll排序 得 row级别id

				if (child.getString("number").toLowerCase().contains(searchitem)
						|| child.getString("name").toLowerCase().contains(searchitem)) {
					rowmap.put(row, child.getLong("id"));
				}
				row = expandNextLevel(row, child, searchChild, searchitem, rowmap, rowTreeMapAll);
			}
		}
		return row;
	}

	/**
	 * Same walk as expandNextLevel, except that a null or empty number or name is skipped before
	 * lowercasing; && binds tighter than ||, so each side guards its own field.
	 */
	private static int expand2NextLevel(int row, DynamicObject parent,
			Map<Long, TreeSet<DynamicObject>> searchChild, String searchitem, Map<Integer, Long> rowmap,
			Map<Integer, Long> rowTreeMapAll) {
		if (searchChild.containsKey(parent.getLong("id"))) {
			TreeSet<DynamicObject> children = searchChild.get(parent.getLong("id"));
			for (DynamicObject child : children) {
				row++;
				rowTreeMapAll.put(row, child.getLong("id"));// 防止查找过滤后的展开选中问题，按照所有搜索的
				// rowTreeMapAll排序 得 row级别id

				if (StringUtils.isNotEmpty(child.getString("number"))
						&& child.getString("number").toLowerCase().contains(searchitem)
						|| StringUtils.isNotEmpty(child.getString("name"))
								&& child.getString("name").toLowerCase().contains(searchitem)) {
					rowmap.put(row, child.getLong("id"));
				}
				row = expand2NextLevel(row, child, searchChild, searchitem, rowmap, rowTreeMapAll);
			}
		}
		return row;
	}

	/**
	 * 获取节点父节点id列表
	 * 
	 * @param modelid         模型id
	 * @param dimensionid     维度id
	 * @param nodeid          树节点id
	 * @param entityname      实体名称
	 * @return 存储顶层节点的parentlist
	 */
	public static List<String> getOrgParentNodeList(Long modelid, Long dimensionid, String nodeid, String entityname) {
		// Loads every node of the dimension in the model, then collects the ancestors of nodeid
		// through QueryTreenodeHelper into a new list.
		List<Map<String, String>> treeList = QueryTreenodeHelper.getallnode(entityname, dimensionid, modelid);
		List<String> orgparent = new ArrayList<String>();
		orgparent.addAll(QueryTreenodeHelper.queryAllParentNodeList(nodeid, new ArrayList<String>(16), treeList));
		return orgparent;
	}

	/**
	 * 填充树形分录
	 * 
	 * @param model
	 * @param memberColls
	 * @param propertyList
	 * @param focusID
	 * @param parentRow
	 * @param parentId
	 * @return
	 */
	public static int fillTreeEntryEntity(IDataModel model, DynamicObjectCollection memberColls,
			List<String> propertyList, String focusID, int parentRow, String parentId) {
		// Reset before filling so that a missing focus id reports 0 rather than a row from an
		// earlier call.
		focusrow = 0;
		model.beginInit();
		// The count passed is memberColls.size() - 1, one for each member except the one whose id
		// equals parentId, which becomes the root below.
		model.batchInsertEntryRow("treeentryentity", parentRow, memberColls.size() - 1);
		model.endInit();
		DynamicObject root = null;
		Map<Long, TreeMap<Integer, DynamicObject>> searchChild = new HashMap<Long, TreeMap<Integer, DynamicObject>>();
		if (memberColls != null && memberColls.size() > 0) {
			for (int i = 0; i < memberColls.size(); i++) {
				DynamicObject memberObject = memberColls.get(i);
				long parent = memberObject.getLong("parent");
				int dseq = memberObject.getInt("dseq");
				// The root is the member whose id string equals parentId, not a member with parent
				// 0.
				if (memberObject.getString("id").equals(parentId)) {
					root = memberObject;
				} else {
					if (searchChild.containsKey(parent)) {
						searchChild.get(parent).put(dseq, memberObject);
					} else {
						TreeMap<Integer, DynamicObject> children = new TreeMap<>();
						children.put(dseq, memberObject);
						searchChild.put(parent, children);
					}
				}
			}
		}
		if (root != null) {
			// Drops the group keyed by the root's own parent, so members that share the root's
			// parent get no rows.
			searchChild.remove(root.getLong("parent"));
		} else {
			// When parentId is not among the members, nothing is filled and 0 is returned.
			return focusrow;
		}

		// Rows are written from parentRow + 1 onward in depth-first order, and focusrow ends as
		// the focus member's row or stays 0.
		expandNextLevel(model, propertyList, parentRow, root, searchChild, focusID);
		return focusrow;
	}

	public static Map<Long, TreeSet<DynamicObject>> fillParentMapChild(DynamicObjectCollection memberColls) {

		Map<Long, TreeSet<DynamicObject>> searchChild = new HashMap<Long, TreeSet<DynamicObject>>();
		if (memberColls != null && memberColls.size() > 0) {
			String parentKey = "parent";
			// Only the last member is checked: if its parent value is not a Long, every member's
			// parent is read through "parent.id" instead.
			if (!(memberColls.get(memberColls.size() - 1).get("parent") instanceof Long)) {
				parentKey = "parent.id";
			}
			Comparator<DynamicObject> comparator = getMembDseqComparator();
			for (int i = 0; i < memberColls.size(); i++) {
				DynamicObject memberObject = memberColls.get(i);
				long parent = memberObject.getLong(parentKey);
				memberObject.getInt("dseq");
				// No root is singled out here, so members with parent 0 are grouped under key 0
				// like any other group.
				if (searchChild.containsKey(parent)) {
					searchChild.get(parent).add(memberObject);
				} else {
					TreeSet<DynamicObject> children = new TreeSet<>(comparator);
					children.add(memberObject);
					searchChild.put(parent, children);
				}
			}
		}
		return searchChild;
	}

	/**
	 * 递归填充子节点行
	 * 
	 * @param model
	 * @param propertyList
	 * @param row
	 * @param parent
	 * @param searchChild
	 * @param focusID
	 */
	private static int expandNextLevel(IDataModel model, List<String> propertyList, int row, DynamicObject parent,
			Map<Long, TreeMap<Integer, DynamicObject>> searchChild, String focusID) {
		if (searchChild.containsKey(parent.getLong("id"))) {
			TreeMap<Integer, DynamicObject> childrenMap = searchChild.get(parent.getLong("id"));
			Collection<DynamicObject> children = childrenMap.values();
			for (DynamicObject child : children) {
				row++;
				DynamicObject rowObj = model.getEntryRowEntity("treeentryentity", row);
				// The loop stops before the last entry of propertyList, so that property is never
				// copied here.
				for (int k = 0; k < propertyList.size() - 1; k++) {
					String property = propertyList.get(k);
					if ("showdproperty".equals(property)) {
						StringBuilder sb = new StringBuilder();
						// Joins up to ten property pairs as "paname:name;" and skips a pair if
						// either part is empty. For example, dppaname1 "Color" and dpname1 "Red"
						// give "Color:Red;".
						for (int i = 1; i <= 10; i++) {
							String dpname = child.getString("dpname" + i);
							String dppaname = child.getString("dppaname" + i);
							if (StringUtils.isNotEmpty(dpname) && StringUtils.isNotEmpty(dppaname)) {
								sb.append(dppaname).append(':').append(dpname).append(";");
							}
						}
						rowObj.set(property, sb.toString());
					} else if ("cycle".equals(property)) {
						rowObj.set("daterangefield_startdate", child.get("daterangefield_startdate1"));
						rowObj.set("daterangefield_enddate", child.get("daterangefield_enddate1"));
					} else if ("drcrdirect1".equals(property)) {
						rowObj.set(property, child.get("drcrdirect"));
					} else if ("description".equals(property) && child.containsProperty("description")
							&& rowObj.containsProperty("memdescription")) {
						rowObj.set("memdescription", child.get("description"));
					} else {
						// Other properties are copied only when both the member and the row define
						// them, so unknown names are ignored.
						if (child.containsProperty(property) && rowObj.containsProperty(property)) {
							rowObj.set(property, child.get(property));
						}
					}
				}
				// Only non-leaf members set isgroupnode; leaf rows keep whatever value the row
				// already had.
				if (!child.getBoolean("isleaf")) {
					rowObj.set("isgroupnode", true);
				}
				rowObj.set("id", child.getLong("id"));
				rowObj.set("pid", parent.getLong("id"));
				// focusID is compared with the member id as a string, so a null focusID throws
				// here.
				if (focusID.equals(child.getString("id"))) {
					focusrow = row;
				}
				row = expandNextLevel(model, propertyList, row, child, searchChild, focusID);
			}
		}
		return row;
	}
}
