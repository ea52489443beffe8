/*
 * Fills the "treeentryentity" rows of a form data model with a member hierarchy laid out
 * depth-first, so each node's row comes before the rows of its subtree. Each entry point first
 * groups members by parent id into a child map, sorted by the dseq/number comparator. It then
 * writes the root row and recurses level by level, keeping a running row index. Members whose
 * parent is not in the set are moved under the root. `focus` later reads the same rows' id/pid
 * columns to find a row's ancestors.
 */
package kd.epm.eb.business.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;

public class TreeEntryEntityUtils {

	public static final String treeentryentity = "treeentryentity";
	public static final String NUMBER = "number";
	public static final String NAME = "name";


	/**
	 * Creates one row per member before filling them, so the recursion below can address rows by
	 * index. It returns the root member, or null when there are no members.
	 */
	public static DynamicObject buildMemberTree(IDataModel model, DynamicObject[] members, String[] properties, boolean isVirtual, Long viewid, String dimNumber) {
		if (members == null || members.length == 0) {
			return null;
		}
		model.batchCreateNewEntryRow("treeentryentity", members.length);
		// <parentid,children>
		Set<Long> memberIds =  new HashSet<>(members.length);
		// Maps each parent id to its children. Every member is added exactly once, keyed by its
		// own parent value.
		Map<Long, List<DynamicObject>> childrenMap = new LinkedHashMap<>();
		for (DynamicObject member : members) {
			memberIds.add(member.getLong("id"));
			List<DynamicObject> children = childrenMap.computeIfAbsent(member.getLong("parent"), f -> Lists.newLinkedList());
			children.add(member);
		}
		//子节点排序
		Comparator comparator = getMembDseqComparator();
		for(List<DynamicObject> entry : childrenMap.values()){
			entry.sort(comparator);
		}

		// Requires at least one member whose parent is 0. After sorting, the first of those
		// members becomes the root.
		DynamicObject root =  childrenMap.get(0L).get(0);
		for(DynamicObject member : members){
			Long parentId =  member.getLong("parent");
			// Members whose parent id is set but not among the loaded members would otherwise
			// never be reached from the root. Their whole sibling list is moved under the root;
			// after the first move, a later sibling of the same group finds no list left and is
			// skipped.
			if(!IDUtils.isNull(parentId) && !memberIds.contains(parentId)){
				List<DynamicObject> noParentMembers = childrenMap.get(parentId);
				if(noParentMembers != null){
					//直接移动到根节点
					childrenMap.remove(parentId);
					List<DynamicObject> oneLevel = childrenMap.computeIfAbsent(root.getLong("id"), f -> new ArrayList<>(noParentMembers.size()));
					oneLevel.addAll(noParentMembers);
				}
			}
		}
		// Row 0 always holds the root, and the recursion fills children from row 1 onward.
		DynamicObject entry = model.getEntryRowEntity("treeentryentity", 0);
		entry.set("number", root.getString("number"));
		if(Arrays.stream(properties).anyMatch(e->"shownumber1".equals(e))){
			entry.set("shownumber1", root.getString("shownumber"));
		}
		entry.set("name", root.getString("name"));
		entry.set("id", root.getLong("id"));
		//FIXME 不应该设置int
		entry.set("pid", 0);
		DataEntityPropertyCollection rowProperties = entry.getDataEntityType().getProperties();
		if(Arrays.stream(properties).anyMatch(x->"memberref1".equals(x))){
			if(rowProperties.containsKey("memberref1")){
				entry.set("memberref1", ResManager.loadKDString("查看","DimensionManagerList_90", "epm-eb-formplugin"));
			}
		}
		List<DynamicObject> twolevel = childrenMap.get(root.getLong("id"));
		if (isVirtual && twolevel != null && twolevel.size() > 0) {
			entry.set("isgroupnode", true);
		}
		// For example, root R with children A(child B) and C fills R=0, A=1, B=2, C=3.
		expendOneLevel(model, properties, 1, root.getLong("id"), childrenMap, isVirtual,viewid, dimNumber);
		return root;
	}

	/**
	 * 展开下一层级
	 */
	private static int expendOneLevel(IDataModel model, String[] properties, int row, Long parentId, Map<Long, List<DynamicObject>> parentMap, boolean isVirtual, Long viewId, String dimNumber) {

		// Writes each child of parentId to the next row, then recurses into that child before
		// moving to its sibling. It returns the next unused row index, which the caller continues
		// from.
		List<DynamicObject> children = parentMap.get(parentId);
		if (children == null || children.size() == 0) {
			return row;
		}
		DataEntityPropertyCollection rowProperties = null ;
		Map<Long,DynamicObject> baseDataMap = new HashMap<>(0);
		// Descriptions are looked up in one batch query only when children carry a memberid and
		// the dimension is Entity, ChangeType, InternalCompany, or not a system dimension. In that
		// query, a dimension unknown to SysDimensionEnum falls back to the
		// epm_userdefinedmembertree model.
		if(children.get(0).containsProperty("memberid") && ("Entity".equals(dimNumber) || "ChangeType".equals(dimNumber)
				|| "InternalCompany".equals(dimNumber) ||
				!SysDimensionEnum.include(dimNumber,true)) ){
			SysDimensionEnum enumByNumber = SysDimensionEnum.getEnumByNumber(dimNumber);
			String memberModel = enumByNumber != null ? enumByNumber.getMemberTreemodel() : "epm_userdefinedmembertree";

			baseDataMap = QueryServiceHelper.query(memberModel, "id,description",
					new QFilter("id","in",children.stream().map(e->e.getLong("memberid")).collect(Collectors.toSet())).toArray())
					.stream().collect(Collectors.toMap(e->e.getLong("id"), e->e));
		}
		//受限编辑
		String limittips = ResManager.loadKDString("点击查看更多","TreeEntryEntityUtils_0",  "epm-eb-business");
		Set<String> limitProps = Sets.newHashSet("id","number");
		for (DynamicObject child : children) {
			DynamicObject entry = model.getEntryRowEntity("treeentryentity", row);
			if(rowProperties == null){
				rowProperties = entry.getDataEntityType().getProperties();
			}
			for (String property : properties) {
				// id为负数的受限成员只填充id和编码
				if(child.getLong("id")<0 && !limitProps.contains(property)){
					continue;
				}
				if("formulaname".equals(property)){
					continue;
				}
				if("modifier".equals(property)){
					entry.set(property, child.getString("modifier.name"));
				}else if("creator".equals(property)){
					if(rowProperties.containsKey(property)){
						entry.set(property, child.getString("creator.name"));
					}
				}else if("description".equals(property)){
					if(child.containsProperty("description")){
						entry.set(property,child.getString("description"));
					}else{
						DynamicObject baseObject = baseDataMap.get(child.getLong("memberid"));
						if(baseObject != null){
							entry.set(property, baseObject.getString("description"));
						}
					}
				}else if("type".equals(property)){
					entry.set(property,child.get("datatype"));
				}else if("orgcata".equals(property)){
					// Inner org takes precedence over outer org. A member that is neither gets
					// "0".
					String orgcata = "0";
					if(child.getBoolean("isinnerorg")){
						orgcata = "1";
					}else if(child.getBoolean("isouterorg")){
						orgcata = "2";
					}
					entry.set(property, orgcata);
				} else if("currency".equals(property)){
					if(rowProperties.containsKey(property)){
						entry.set(property, child.getString("currency.name"));
					}
				} else if("number".equals(property)){
					if(rowProperties.containsKey(property)){
						if(child.getLong("id")<0){
							entry.set(property, limittips);
						}else{
							entry.set(property, child.getString("number"));
						}
					}
				}else if("shownumber1".equals(property)){
					if(rowProperties.containsKey(property)){
						entry.set(property, child.getString("shownumber"));
					}
				}else if("view".equals(property)){
					if(rowProperties.containsKey(property)){
						if(StringUtils.isNotEmpty(child.getString("refview.name"))){
							entry.set(property, child.getString("refview.name"));
						}else{
							entry.set(property, child.getString("view.name"));
						}
					}
				}else if("isleaf1".equals(property)){
					if(rowProperties.containsKey(property)){
						entry.set(property, child.getString("isleaf"));
					}
				}else if("memberref1".equals(property)){
					if(rowProperties.containsKey(property)){
						entry.set(property, ResManager.loadKDString("查看","DimensionManagerList_90", "epm-eb-formplugin"));
					}
				}else if("showchildren".equals(property)){
					if(rowProperties.containsKey(property)){
						if(!child.getBoolean("isleaf")){
							entry.set(property, child.getBoolean(property));
						}
					}
				}else{
					if(rowProperties.containsKey(property) ){
						entry.set(property, child.get(property));
					}
				}
			}
			// Set after the property loop, so the tree links always win over any id or pid value
			// copied from a property.
			entry.set("id", child.getLong("id"));
			entry.set("pid", parentId);
			// A syncstatus of "1" is not written to the row.
			if(child.containsProperty("syncstatus")){
				if(!"1".equals(child.getString("syncstatus"))){
					entry.set("syncstatus",child.getString("syncstatus"));
				}
			}
			if (isVirtual && !child.getBoolean("isleaf")) {
				entry.set("isgroupnode", true);
			}
			row++;
			row = expendOneLevel(model, properties, row, child.getLong("id"), parentMap, isVirtual, viewId, dimNumber);
		}
		return row;
	}

	/**
	 * Inserts rows for members as direct children of pid, without building deeper levels. Filling
	 * starts at row + 1, so the first member lands on the row after the given index. Non-leaf
	 * members are marked as group nodes.
	 */
	public static void batchInsertTreeEntryRows(IDataModel model, DynamicObject[] members, String[] properties, int row, Long pid, String dimNumber){
		if (members == null || members.length == 0) {
			return;
		}
		model.getDataEntity(true);
		model.beginInit();
		model.batchInsertEntryRow("treeentryentity", row, members.length);
		model.endInit();

		Map<Long, List<DynamicObject>> parentKeyMap = new HashMap<>();
		List<DynamicObject> membs = Arrays.stream(members).collect(Collectors.toList());
		parentKeyMap.put(pid, membs);

		row++;

		// The map holds only pid, so the recursion writes the members in the given order and finds
		// no grandchildren, unless a member's id equals pid.
		expendOneLevel(model, properties, row, pid, parentKeyMap, true, 0L, dimNumber);

	}

	/**
	 * 展开树形 填充树形分录
	 * @param model 数据模型对象
	 * @param memberColls 成员集合
	 * @param propertyList 需填充的属性
	 * @param checkIsLeaf 非叶子成员是否标记为分组节点
	 */
	public static void fillTreeEntryEntityUserSeq(IDataModel model, DynamicObjectCollection memberColls, List<String> propertyList, boolean checkIsLeaf) {
	    // Uses 0 as the parent id that identifies the root.
	    fillTreeEntryEntityUserSeq(model, memberColls, propertyList, checkIsLeaf, Long.valueOf("0"));
	}
	/**
	 * Creates one row per member, takes as root the first member whose parent equals parentid, and
	 * fills the tree below it.
	 */
	public static void fillTreeEntryEntityUserSeq(IDataModel model, DynamicObjectCollection memberColls, List<String> propertyList, boolean checkIsLeaf, Long parentid) {
		if (memberColls == null || memberColls.size() == 0) {
			return;
		}
		model.getDataEntity(true);
		model.batchCreateNewEntryRow("treeentryentity", memberColls.size());

		DynamicObject root = null;
		String parentKey = "parent";
		// Only the last member is inspected. If its parent value is not a Long, the parent is read
		// through "parent.id" for all members.
		if(!(memberColls.get(memberColls.size()-1).get("parent") instanceof Long)){
		    parentKey = "parent.id";
		}
		Set<Long> allMembIds = new LinkedHashSet<>();
		for (DynamicObject memb : memberColls) {
		    if(root == null && memb.getLong(parentKey) == parentid){
		        root = memb;
		    }
		    allMembIds.add(memb.getLong("id"));
		}
		if(root == null){
		    //非根节点开头的展开
            return;
		}

		// <parentid, 按排序器排序的子成员>
		Map<Long, TreeSet<DynamicObject>> searchChild = new HashMap<Long, TreeSet<DynamicObject>>();
		if (memberColls != null && memberColls.size() > 0) {
			Comparator comparator = TreeEntryEntityUtils.getMembDseqComparator();

			for (int i = 0; i < memberColls.size(); i++) {
				DynamicObject memberObject = memberColls.get(i);

				//检查父级节点是否存在，直接归类到根节点
				long parent = memberObject.getLong(parentKey);
				// Every member whose parent equals parentid is left out of the child map, not only
				// the root.
				if(parent == parentid){
				    //过滤根节点
				    continue;
				}
				// Orphans whose parent is not in the collection are attached under the root.
				if(!allMembIds.contains(parent)){
					parent = root.getLong("id");
				}
				if (searchChild.containsKey(parent)) {
					searchChild.get(parent).add(memberObject);
				} else {
					TreeSet<DynamicObject> children = new TreeSet<DynamicObject>(comparator);
					children.add(memberObject);
					searchChild.put(parent, children);
				}
			}
		}
		DynamicObject rowObj = model.getEntryRowEntity("treeentryentity", 0);
		rowObj.set("number", root.getString("number"));
		rowObj.set("shownumber", root.getString("shownumber"));
		rowObj.set("name", root.getString("name"));
		rowObj.set("id", root.getLong("id"));
		rowObj.set("pid", 0);
		// The root is marked as a group node only when the child map has more than one parent key.
		if (checkIsLeaf && searchChild.size() > 1) {
			rowObj.set("isgroupnode", true);
		}
		// 更新审计字段
		DataEntityPropertyCollection destProperties = rowObj.getDataEntityType().getProperties();
		DataEntityPropertyCollection srcProperties = root.getDataEntityType().getProperties();
		if(destProperties.containsKey("modifier") && srcProperties.containsKey("modifier")) {
			rowObj.set("modifier", root.get("modifier"));
		}
		if(destProperties.containsKey("modifytime") && srcProperties.containsKey("modifytime")) {
			rowObj.set("modifytime",root.getDate("modifytime"));
		}

		
		// Starts at row 0 because expandNextLevel increments before writing, which puts the first
		// child on row 1.
		expandNextLevel(model,propertyList,0, root,searchChild,checkIsLeaf);

	}
	
	
	/**
	 * Pre-order fill like expendOneLevel, but it increments the row before writing and returns the
	 * last row it wrote rather than the next free one.
	 */
	private static int expandNextLevel(IDataModel model,List<String> propertyList,int row, DynamicObject parent, Map<Long, TreeSet<DynamicObject>> searchChild, boolean checkIsLeaf ) {
		if(searchChild.containsKey(parent.getLong("id"))) {
			TreeSet<DynamicObject> children = searchChild.get(parent.getLong("id"));
			for (DynamicObject child : children) {
				row++;
				
				DynamicObject rowObj = model.getEntryRowEntity("treeentryentity", row);
				for(int k=0;k<propertyList.size();k++) {
					String property = propertyList.get(k);
					// "type" is set only from the child's datatype, not from its own property.
					if("type".equals(property)) {
						rowObj.set("type",child.get("datatype"));
					}else if("shownumber".equals(property)) {
						rowObj.set("shownumber", child.get("shownumber"));						
					}else if("description".equals(property) && rowObj.containsProperty("memdescription")) {
						rowObj.set("memdescription", child.get("description")); 
					}else if("orgcata".equals(property)){
						if(child.getBoolean("isinnerorg")){
							rowObj.set("orgcata", "1");
						}else if(child.getBoolean("isouterorg")){
							rowObj.set("orgcata", "2");
						}else{
							rowObj.set("orgcata", "0");
						}
					}else {
						rowObj.set(property, child.get(property));						
					}				
				}
				
				rowObj.set("id", child.getLong("id"));
				rowObj.set("pid", parent.getLong("id"));
				// Sync status is copied only for rows that have a syncdate column, and a status of
				// "1" is not written.
				if(rowObj.containsProperty("syncdate")) {
					rowObj.set("syncdate", child.get("syncdate"));
					if(!"1".equals(child.getString("syncstatus"))) {
						rowObj.set("syncstatus",child.get("syncstatus"));
                    }
				}
				if ( checkIsLeaf && !child.getBoolean("isleaf") ) {
					rowObj.set("isgroupnode", true);
				}
				row = expandNextLevel(model, propertyList, row, child, searchChild, checkIsLeaf);
			}
		}
		return row;	
	}
	
	
	/**
	 * 成员的排序器
	 * @return Comparator 排序器，实现按dseq从小到大的排序，若dseq相同再按number从小到大
	 */
	public static Comparator getMembDseqComparator() {

		Comparator<DynamicObject> comparator = (o1, o2) -> {
			// Subtracting dseq orders ascending; for example, 3 vs 5 gives -2, so the first member
			// sorts first. Equal dseq falls back to comparing number strings, so "A01" comes
			// before "A02".
			int dseq =  o1.getInt("dseq") -o2.getInt("dseq");
			if(dseq==0){

				String number1 = o1.getString("number");
				String number2 = o2.getString("number");
				return number1.compareTo(number2);
			}
			return dseq;
		};
		return comparator;
	}

	/** 树形定位展开 */
	public static int[] focus(IDataModel model, int row) {
		// Walks the pid chain upward from the given row and collects the row index of each
		// ancestor found among the ids. It stops at the first pid that is empty or not present as
		// an id, and returns the indices ascending. For example, with rows id1(pid 0), id2(pid 1)
		// and id3(pid 2), focus(2) returns [0,1].
		List<Integer> pids = new ArrayList<Integer>(16);
		DynamicObjectCollection objs = model.getEntryEntity("treeentryentity");
		List<String> ids =  new ArrayList<String>(objs.size());
		for (int i = 0; i < objs.size(); i++) {
			// Ids are compared as strings, matching the pid strings read below.
			ids.add(objs.get(i).getString("id"));
		}
		DynamicObject oo = objs.get(row);
		String pid = oo.getString("pid");
		while (StringUtils.isNotEmpty(pid)) {
			int i = -1;
			if (ids.contains(pid)) {
				i = ids.indexOf(pid);
				pids.add(i);
			}
			if (i != -1) {
				pid =objs.get(i). getString("pid");
			} else {
				pid = "";
			}
		}
		// Sorting puts the ancestors in top-down order, from the outermost ancestor to the nearest
		// one.
		Collections.sort(pids);
		int[] exids = new int[pids.size()];
		for (int i = 0; i < exids.length; i++) {
			exids[i] = pids.get(i);
		}
		return exids;
	}
}
