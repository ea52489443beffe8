/*
 * Builds the member tree for a dimension picker from the rows of the entity named by the F7
 * parameter, with an optional subtree of variables. buildRootTree queries the first levels in
 * queryInitData, narrows them to the ids kept by queryInitParentData, turns rows into nodes in
 * transNode, and links each node to its nearest loaded ancestor. With step loading,
 * getChildrenNode fetches one parent's children at a time. When isLoadLimit holds, each query
 * reads limitCount+1 rows, and the extra row becomes a "more" placeholder with a negative id that
 * loadLimit and limitSearch later expand. transNode records preselected nodes, which afterBackShow
 * checks in the view. Several derived values are computed once per instance and then reused.
 */
package kd.epm.eb.business.tree;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.AbstractTree;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.impl.ViewMember;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.TreeViewListenerHelper;
import kd.epm.eb.common.member.f7.F7Constant;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.VarTreeUtils;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.TreeNodeUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * An instance keeps one final parameter object and caches values derived from it (query fields,
 * show types, custom filter ids, limit count, selected ids). It should therefore serve one
 * parameter for its whole life.
 */
public class DynamicTreeBuilder extends BaseTreeBuilder {

	private final MemberF7Parameter f7Parameter;

	public static DynamicTreeBuilder get(@NotNull MemberF7Parameter f7Parameter) {
		return new DynamicTreeBuilder(f7Parameter);
	}

	public static DynamicTreeBuilder get(@NotNull MemberF7Parameter f7Parameter, @NotNull LogStats stats) {
		DynamicTreeBuilder builder = get(f7Parameter);
		builder.setStats(stats);
		return builder;
	}

	protected DynamicTreeBuilder(@NotNull MemberF7Parameter f7Parameter) {
		this.f7Parameter = f7Parameter;
	}

	protected MemberF7Parameter getF7Parameter() {
		return this.f7Parameter;
	}

	/**
	 * Picks the node to focus. It starts from the base focus, then prefers the lowest member that
	 * covers all preselected members, and otherwise a preselected variable node.
	 */
	@Override
	protected TreeNode getFocusNode(final TreeNode root) {
		TreeNode focusNode = super.getFocusNode(root);
		// The synthetic "root" with variables shown holds variable group nodes next to the member
		// tree. The loop does not break, so the last child that is not one of the three variable
		// ids becomes the focus.
		if (getF7Parameter().isShowVariable() && focusNode.getId().equals("root")) {
			for (TreeNode n : focusNode.getChildren()) {
				Long nodeId = IDUtils.toLong(n.getId());
				if (F7Constant.VAR_TYPE_ID.compareTo(nodeId) != 0
						&& F7Constant.MULTI_VAR_ID.compareTo(nodeId) != 0
						&& F7Constant.SINGLE_VAR_ID.compareTo(nodeId) != 0) {
					focusNode = n;
				}
			}
		}
		MemberF7Parameter f7Param = getF7Parameter();
		Map<Long, Integer> selectedData = f7Param.getSelectedData();
		if (selectedData == null || selectedData.isEmpty()) {
			return focusNode;
		}
		IModelCacheHelper modelCache = f7Param.getModelCacheHelper();
		Dimension dimension = modelCache.getDimension(f7Param.getDimensionId());
		TreeNode selectedNode = null;
		Member selMember = null;
		// Reduces all selected members to one member covering them. Ids the view does not know are
		// skipped.
		for (Long selNodeId : selectedData.keySet()) {
			Member member = dimension.getMember(f7Param.getViewId(), selNodeId);
			if (member == null) {
				continue;
			} else if (selMember == null) {
				selMember = member;
			} else {
				// The new member lies below the current pick, so the current pick already covers
				// it.
				if (member.getLongNumber().startsWith(selMember.getLongNumber() + '!')) {
					continue;
				} else if (selMember.getLongNumber().startsWith(member.getLongNumber() + '!')) {
					selMember = member;
				} else {
					// Unrelated branches: the pick moves to their deepest common ancestor. For
					// example, "A!B!C" and "A!B!D" match on A and B and differ at index 2, so the
					// pick becomes the member numbered "B". If they differ at index 0, nothing
					// matches and the pick stays unchanged.
					int level;
					String[] memberSegments = member.getLongNumber().split("!");
					String[] selMemberSegments = selMember.getLongNumber().split("!");
					int maxLevel = Math.min(memberSegments.length, selMemberSegments.length);
					String selMemNumber = null;
					for (level = 0; level < maxLevel; level++) {
						if (StringUtils.equals(memberSegments[level], selMemberSegments[level])) {
							selMemNumber = memberSegments[level];
						} else {
							if (selMemNumber != null) {
								Member tmpMember = dimension.getMember(f7Param.getViewId(), selMemNumber);
								if (tmpMember != null) {
									selMember = tmpMember;
								}
							}
							break;
						}
					}
				}
			}
		}
		if (selMember != null) {
			// The picked member may not be loaded yet under step loading, so its parent inside the
			// focus subtree is tried next.
			selectedNode = root.getTreeNode(selMember.getId().toString());
			if (selectedNode == null && selMember.getParentId() != null) {
				selectedNode = focusNode.getTreeNode(selMember.getParentId().toString());
			}
		} else if (getF7Parameter().isShowVariable() && focusNode != null) {
			// No selected id resolved to a dimension member, so the first selected key is looked
			// up as a tree node id, for example a variable node.
			selectedNode = root.getTreeNode(IDUtils.toString(selectedData.keySet().iterator().next()));
		}
		if (selectedNode != null) {
			focusNode = selectedNode;
		}
		return focusNode;
	}

	@Override
	protected void nodeClick(TreeView treeView, TreeNode node) {
		// Only function type 0 passes clicks to the base handling; every other type ignores them
		// here.
		if (getF7Parameter().getFunctionType() == 0) {
			super.nodeClick(treeView, node);
		}
	}

	@Override
	public String getCacheTreeKey() {
		// A non-empty tree key gives a separate cache entry, so trees with different keys on one
		// page do not overwrite each other's nodes.
		if (StringUtils.isNotEmpty(getTreeKey())) {
			return "CACHE_F7_TREE_MEMBER_NODE_DATA_" + getTreeKey();
		}
		return "CACHE_F7_TREE_MEMBER_NODE_DATA";
	}


	/**
	 * Filters that find the dimension's root member. For a view whose source is not "1", the root
	 * number carries the view number as a suffix: dimension "Entity" with view "V1" looks for
	 * "Entity_V1". Only levels up to 1 qualify.
	 */
	protected QFilter[] getInitRootFilters() {
		MemberF7Parameter f7Param = getF7Parameter();
		QFBuilder builder = new QFBuilder();
		builder.add("model", QCP.equals, f7Param.getModelId());
		builder.add("dimension", QCP.equals, f7Param.getDimensionId());
		String rootNumber = f7Param.getDimensionNumber();
		if (IDUtils.isNotNull(f7Param.getViewId())) {
			builder.add("view", QCP.equals, f7Param.getViewId());
			DynamicObject view = f7Param.getView();
			if (view != null && !StringUtils.equals("1", view.getString("source"))) {
				rootNumber = rootNumber + "_" + view.getString("number");
			}
		}
		builder.add("number", QCP.equals, rootNumber);
		builder.add("level", QCP.less_equals, 1);
		return builder.toArray();
	}

	/**
	 * Field list for the init queries. getInitFields fills it once, and later calls reuse it.
	 */
	private String initFields = null;

	/**
	 * 获取查询的字段--只查询主键等基本信息
	 *
	 * @return
	 */
	protected String getInitFields() {
		// The order fields are appended so the queries can sort on them and the comparator in
		// fillBackParentData finds them in each row. Presence is tested with String.contains, so a
		// field counts as present when its name appears anywhere in the list text.
		if (initFields == null) {
			initFields = getF7Parameter().fields();
			String tmpStr = getInitOrder();
			if (StringUtils.isNotEmpty(tmpStr)) {
				String[] tmpStrs = tmpStr.split(",");
				for (String field : tmpStrs) {
					if (!initFields.contains(field.trim())) {
						initFields = initFields + "," + field.trim();
					}
				}
			}
			// transNode reads showchildren to decide whether a non-leaf node shows an expandable
			// children list.
			if (getF7Parameter().isView()) {
				initFields = initFields + ",showchildren";
			}
		}
		return initFields;
	}

	protected QFilter[] getInitFilters() {
		return getInitFilters(0L);
	}

	/**
	 * Starts from the parameter's filters and overrides them in place through replaceFilter. Step
	 * loading caps the level at the stop level, hidden leaves add isleaf = "0", and a dataset id
	 * adds a dataset condition. The no-argument overload passes 0L.
	 */
	protected QFilter[] getInitFilters(Long datasetid) {
		List<QFilter> filters = new ArrayList<>(getF7Parameter().filters(true).getFilters());
		if (getF7Parameter().stepLoad()) {
			replaceFilter(filters, new QFilter("level", QCP.less_equals, this.getStopLevel()));
		}
		if (!getF7Parameter().isShowLeaf()) {
			replaceFilter(filters, new QFilter("isleaf", QCP.equals, "0"));
		}
		if (IDUtils.isNotNull(datasetid)) {
			replaceFilter(filters, new QFilter("dataset.id", QCP.equals, datasetid));
		}
		return filters.toArray(new QFilter[0]);
	}

	protected String getInitOrder() {
		// Budget periods are ordered by long number. Other dimensions use level, dseq, number,
		// which addLimitFilter also uses as the paging key.
		if (StringUtils.equals("BudgetPeriod", getF7Parameter().getDimensionNumber())) {
			return "longnumber";
		}
		return "level,dseq,number";
	}

	/**
	 * 获取查询父级查询语句--根据查询的成员获取查询上级成员的条件
	 *
	 * @return
	 */
	protected QFilter[] getInitParentFilters() {
		// The isleaf condition is removed so the parent query in queryInitParentData sees rows
		// whatever their leaf flag.
		QFBuilder builder = getF7Parameter().listFilter();
		builder.remove("isleaf");
		return builder.toArrays();
	}

	/**
	 * Filters for one parent's children during step loading. A non-leaf-only condition is added
	 * for function type 0.
	 */
	protected QFilter[] getStepFilters(TreeNode parent) {
		List<QFilter> filters = new ArrayList<>(getF7Parameter().filters().getFilters());
		if (getF7Parameter().isView()) {
			// In view mode, node ids were replaced by member ids in transNodeId. The parent
			// condition therefore uses the view row id still held in the node data.
			Long nodeId = this.getNodeId((Map<String, Object>) parent.getData());
			replaceFilter(filters, new QFilter("parent", QCP.equals, nodeId));
		} else {
			// For the account tree model, a clicked node whose id exists in eb_dataset is a
			// dataset node. Its children are the members under the node's parent id that belong to
			// that dataset.
			if (SysDimensionEnum.Account.getMemberTreemodel().equals(getF7Parameter().entityNumber())
					&& QueryServiceHelper.exists("eb_dataset", IDUtils.toLong(parent.getId()))) {
				replaceFilter(filters, new QFilter("parent", QCP.equals, IDUtils.toLong(parent.getParentid())));
				replaceFilter(filters, new QFilter("dataset.id", QCP.equals, IDUtils.toLong(parent.getId())));
			} else {
				replaceFilter(filters, new QFilter("parent", QCP.equals, IDUtils.toLong(parent.getId())));
			}
		}
		if (getF7Parameter().getFunctionType() == 0) {
			replaceFilter(filters, new QFilter("isleaf", QCP.equals, "0"));
		}
		return filters.toArray(new QFilter[0]);
	}

	/**
	 * Overwrites the compare operator and value of the first filter with the same property. If
	 * none has that property, the filter is appended, so each property keeps a single condition.
	 * Null arguments are ignored.
	 */
	protected void replaceFilter(List<QFilter> filters, QFilter filter) {
		if (filters == null || filter == null) {
			return;
		}
		QFilter existingFilter = null;
		for (QFilter filterItem : filters) {
			if (filterItem.getProperty().equals(filter.getProperty())) {
				existingFilter = filterItem;
				break;
			}
		}
		if (existingFilter != null) {
			existingFilter.__setCP(filter.getCP());
			existingFilter.__setValue(filter.getValue());
		} else {
			filters.add(filter);
		}
	}

	public int getStopLevel() {
		return getF7Parameter().getDefaultStopLevel();
	}

	@Override
	protected void afterBuilderTree(@NotNull TreeView treeView) {
		super.afterBuilderTree(treeView);
		this.afterBackShow(treeView);
	}

	protected void afterBackShow(@NotNull TreeView treeView) {
		// Back-fill only runs in function type 1 when transNode recorded at least one preselected
		// node. The clones are checked without their children.
		if (this.hasBackShow()) {
			treeView.checkNodesWithoutChild(this.getSelectedClone());
		}
	}

	protected boolean hasBackShow() {
		return getF7Parameter().getFunctionType() == 1 && CollectionUtils.isNotEmpty(getSelected());
	}

	@Override
	protected TreeNode getRoot(@NotNull IPageCache pageCache) {
		final TreeNode treeNode = this.buildRootTree(pageCache);
		MemberF7Parameter parameter = this.getF7Parameter();
		if (treeNode != null && parameter != null) {
			// A configured root text replaces the text of the root built from data.
			if (parameter.getRootText() != null) {
				treeNode.setText(parameter.getRootText());
			}
		}
		return treeNode;
	}

	protected TreeNode buildRootTree(@NotNull IPageCache pageCache) {
		// 查询数据--包含子级数据和叶子节点的父级数据
		MemberF7Parameter f7Param = getF7Parameter();
		// 树构建步骤：1、查询数据 2、转换数据为树节点 3、组装树形结构
		List<TreeNode> nodes = new ArrayList<>(16);
		// Variables are added only when the page cache holds a non-empty "member_need_var" entry
		// and the parameter shows variables.
		String needMemberVar = pageCache.get("member_need_var");
		if (f7Param.isShowVariable() && StringUtils.isNotEmpty(needMemberVar)) {
			List<Map<String, Object>> varTreeData = VarTreeUtils.queryVariableData(f7Param, false);
			if (CollectionUtils.isNotEmpty(varTreeData)) {
				nodes.addAll(transVarTreeNodes(varTreeData));
			}
		}
		List<Map<String, Object>> memberTreeData = queryInitData();
		// A null result means no narrowing: transTreeNodes keeps every queried row.
		Set<String> parentData = this.queryInitParentData(memberTreeData);
		final List<TreeNode> memNodes = transTreeNodes(memberTreeData, parentData, pageCache);
		nodes.addAll(memNodes);
		// Prunes empty children lists and clears node data without "dt" before the root is chosen,
		// unless step loading is on.
		this.afterTransTreeNodes(nodes);
		TreeNode root;
		// A single top-level node becomes the root itself. No nodes falls back to the dimension's
		// root member. Several nodes hang under the base root, which is hidden.
		if (nodes.size() == 1) {
			root = nodes.get(0);
			root.setParentid("");
		} else {
			if (nodes.isEmpty()) {
				root = this.createRoot();
			} else {
				this.setShowRoot(false);
				root = super.getRoot(pageCache);
				for (TreeNode child : nodes) {
					child.setParentid(root.getId());
					root.addChild(child);
				}
			}
		}
		return root;
	}

	/**
	 * Links variable rows into a subtree below the node with the variable type id. Nodes without
	 * permission are removed after the map is built. Their children are then treated like any
	 * other orphan.
	 */
	private List<TreeNode> transVarTreeNodes(List<Map<String, Object>> varTreeData) {
		TreeNode root = null;
		boolean hasView = getF7Parameter().isView();
		Map<String, TreeNode> tmpNodeMap = Maps.newLinkedHashMapWithExpectedSize(varTreeData.size());
		Set<String> noPermission = Sets.newLinkedHashSet();
		for (Map<String, Object> nodeData : varTreeData) {
			TreeNode node = transNode(nodeData);
            // Permission is checked against the member id in view mode and against the row id
            // otherwise.
            Long nodeId = hasView ?  this.getNodeMemberId(nodeData) : this.getNodeId(nodeData);
			if (this.hasVerifyPermission(nodeData) && !this.verifyPermission(nodeId)) {
				// 有权限数据--缺陷，跳过--父子结构是根据授权成员来组装的。响应常规的授权机制不一致。但是不知道怎么调整。
				if (!this.isRootNode(node)) {
					// Roots are never removed for lacking permission, so the subtree keeps its
					// top.
					noPermission.add(nodeId.toString());
				}
			}
			tmpNodeMap.put(node.getId(), node);
		}
		if (!noPermission.isEmpty()) {
			for (String nodeId : noPermission) {
				tmpNodeMap.remove(nodeId);
			}
		}
		List<TreeNode> nodes = Lists.newLinkedList();
		for (TreeNode node : tmpNodeMap.values()) {
			if (F7Constant.VAR_TYPE_ID.toString().equals(node.getId())) {
				if (root == null) {
					root = node;
				}
				nodes.add(node);
			} else {
				TreeNode parent = tmpNodeMap.get(node.getParentid());
				if (parent != null) {
					parent.addChild(node);
				} else {
					Map<String, Object> data = (Map<String, Object>) node.getData();
					// An orphan whose grouptype is not "2" is moved under the single-variable
					// group when that node exists. Other orphans are left out of the returned
					// tree.
					if(!"2".equals(data.get("grouptype"))) {
						node.setParentid(F7Constant.SINGLE_VAR_ID.toString());
						parent = tmpNodeMap.get(node.getParentid());
						if(parent != null) parent.addChild(node);
					}

				}
			}
		}
		return nodes;
	}

	@Override
	protected void cacheNode(@NotNull IPageCache pageCache, @NotNull String cacheKey, TreeNode root) {
		super.cacheNode(pageCache, cacheKey, root);
		// The variable subtree is also cached under its own key, so it can be read without the
		// member tree.
		if (getF7Parameter().isShowVariable()) {
			TreeNode varRoot = root.getTreeNode(F7Constant.VAR_TYPE_ID.toString());
			if (varRoot != null) {
				F7TreeUtils.cacheTreeNodeData(pageCache, "CACHE_F7_TREE_VAR_NODE_DATA",
						varRoot, this.getStats());
			}
		}
	}

	/**
	 * 创建树根结点；
	 *
	 * @return root treeNode
	 */
	protected TreeNode createRoot() {
		QFBuilder builder = new QFBuilder();
		builder.add("model", QCP.equals, getF7Parameter().getModelId());
		builder.add("dimension", QCP.equals, getF7Parameter().getDimensionId());
		builder.add("number", QCP.equals, getF7Parameter().getDimensionNumber());
		DynamicObject rootMember = BusinessDataServiceHelper.loadSingleFromCache(getF7Parameter().baseEntityNumber(),
				"id,number,name", builder.toArray());

		TreeNode root = new EbTreeNode("", rootMember.getString("id"), rootMember.getString("name"));
		if (!getF7Parameter().isCanSelectRoot()) {
			root.setDisabled(true);
		} else if (isDisabled(rootMember.getLong("id")) || isDisabled(rootMember.getString("number"))) {
			root.setDisabled(true);
		}
		return root;
	}

	/**
	 * Ids matching the custom common filter, loaded on first use by isDisabled. If loading throws,
	 * the set stays empty, so every member checked afterwards counts as disabled.
	 */
	private Set<Long> cusFilterIds = null;

	private boolean isDisabled(final String number) {
		// Disabled when the parameter lists this number; a null list disables nothing.
		return getF7Parameter().getDisableNumbers() != null && getF7Parameter().getDisableNumbers().contains(number);
	}

	/**
	 * A select range, when given, takes precedence: members outside it are disabled. Otherwise a
	 * custom common filter disables members outside its result. With neither, nothing is disabled.
	 */
	private boolean isDisabled(final Long memberId) {
		boolean isDisabled = false;
		if (getF7Parameter().getSelectRangeIds() != null) {
			if (!getF7Parameter().getSelectRangeIds().contains(memberId)) {
				isDisabled = true;
			}
		} else if (getF7Parameter().getCustomCommFilters() != null) {
			if (cusFilterIds == null) {
				cusFilterIds = new HashSet<>();
				try {
					QFilter filter = getF7Parameter().customCommFilter();
					if (filter != null) {
						filter.and("model", QCP.equals, getF7Parameter().getModelId())
								.and("dimension", QCP.equals, getF7Parameter().getDimensionId());
						String entityNumber = getF7Parameter().entityNumber();
						// View member rows are filtered to the model and dimension and yield
						// member ids from the memberid column. Other entities yield primary keys,
						// capped at 100000.
						if ("eb_viewmember".equals(entityNumber)) {
							try (DataSet ds = QueryServiceHelper.queryDataSet("queryMemberRangeIds",
									getF7Parameter().entityNumber(), "memberid", filter.toArray(), null)) {
								if (ds != null) {
									for (Row row : ds) {
										cusFilterIds.add(row.getLong("memberid"));
									}
								}
							}
						} else {
							List<Object> pks = QueryServiceHelper.queryPrimaryKeys(getF7Parameter().entityNumber(),
									filter.toArray(), null, 100000);
							if (pks != null) {
								cusFilterIds.addAll(IDUtils.toLongs(pks));
							}
						}
					}
				} catch (Throwable ex) {
					log.error("load-cus-filter-error", ex);
				}
			}
			if (!cusFilterIds.contains(memberId)) {
				isDisabled = true;
			}
		}
		return isDisabled;
	}

	/**
	 * 从查询的数据构建树节点
	 *
	 * @param memberTreeData 查询到的数据
	 * @return
	 */
	protected List<TreeNode> transTreeNodes(@NotNull List<Map<String, Object>> memberTreeData, Set<String> parentData,
											IPageCache pageCache) {
		TreeNode root = null;
		boolean hasView = getF7Parameter().isView();
		Map<String, TreeNode> tmpNodeMap = Maps.newLinkedHashMapWithExpectedSize(memberTreeData.size());
		Set<String> noPermission = Sets.newLinkedHashSet();
		IModelCacheHelper modelCacheHelper = getF7Parameter().getModelCacheHelper();
		Dimension dimension = modelCacheHelper.getDimension(getF7Parameter().getDimensionId());
		Object view = dimension.getView(getF7Parameter().getViewId());
		// Falls back to the whole dimension when no view is set, so ancestor lookups still work.
		view = view == null ? dimension : view;
		for (Map<String, Object> nodeData : memberTreeData) {
			TreeNode node = transNode(nodeData);
			boolean isRoot = this.isRootNode(node);
			if (parentData == null || parentData.contains(node.getId()) || isRoot) {
				Long nodeId = hasView ?  this.getNodeMemberId(nodeData) : this.getNodeId(nodeData);
				if (this.hasVerifyPermission(nodeData) && !this.verifyPermission(nodeId)) {
					// 有权限数据--缺陷，跳过--父子结构是根据授权成员来组装的。响应常规的授权机制不一致。但是不知道怎么调整。
					if (!isRoot) {
						noPermission.add(nodeId.toString());
					}
				}
				tmpNodeMap.put(node.getId(), node);
			}
		}
		tmpNodeMap = this.transNodeId(tmpNodeMap);
		if (!noPermission.isEmpty()) {
			for (String nodeId : noPermission) {
				tmpNodeMap.remove(nodeId);
			}
		}
		if (pageCache != null) {
			// Stores the number of kept nodes in the page cache under "CACHE_TREE_ALL".
			pageCache.put("CACHE_TREE_ALL", String.valueOf(tmpNodeMap.size()));
		}
		List<TreeNode> nodes = Lists.newLinkedList();
		List<TreeNode> noParent = Lists.newLinkedList();
		for (TreeNode node : tmpNodeMap.values()) {
			if (this.isRootNode(node)) {
				if (root == null) {
					root = node;
				}
				nodes.add(node);
			} else {
				// A node whose direct parent was cut or denied is linked to its nearest loaded
				// ancestor instead.
				TreeNode parent = this.getHasPermParentNode(node, tmpNodeMap, (AbstractTree)view);
				if (parent != null) {
					parent.addChild(node);
				} else {
					noParent.add(node);
				}
			}
		}
		if (!noParent.isEmpty()) {
			// Nodes with no loaded ancestor go under the first root. With no root at all, they
			// become top-level nodes with an empty parent id.
			if (root != null) {
				for (TreeNode node : noParent) {
					node.setParentid(root.getId());
					root.addChild(node);
				}
			} else {
				for (TreeNode node : noParent) {
					node.setParentid("");
					nodes.add(node);
				}
			}
		}
		// Sorting is applied only with a root, when analysis members are shown.
		if (this.getF7Parameter().isShowAnalyseMember() && root != null) {
			TreeUtils.sortNodes(root, TreeUtils.getSortByMemberSource(this.getF7Parameter().isView()));
		}
		return nodes;
	}

	// 非授权数据缺陷--如果父级未递归显示，则父子关系出错
	// 目前先直接从全量中获取父节点。
	protected TreeNode getHasPermParentNode(TreeNode node, Map<String, TreeNode> nodeMap, AbstractTree dimTree) {
		if (node == null || nodeMap == null || dimTree == null) {
			return null;
		}
		TreeNode parent = nodeMap.get(node.getParentid());
		if (parent == null && node.getData() instanceof Map) {
			Member member = dimTree.getMember(IDUtils.toLong(node.getId()));
			if (member != null) {
				String[] numbers = member.getLongNumber().split("!");
				for (int index = numbers.length - 3; index >= 0 && parent == null; index--) {
					member = dimTree.getMember(numbers[index]);
					if (member != null) {
						parent = nodeMap.get(member.getId().toString());
					}
				}
			}
		}
		return parent;
	}

	protected void afterTransTreeNodes(List<TreeNode> nodes) {
		this.checkNode(nodes);
	}

	protected boolean isRootNode(TreeNode node) {
		// A node with an empty parent id or parent id "0" counts as a root.
		return StringUtils.isEmpty(node.getParentid()) || "0".equals(node.getParentid());
	}

	/**
	 * 集团层级维度，记录成员编码，和返回树不同，要重新给id赋值
	 * @param nodeMap
	 */
	protected Map<String, TreeNode> transNodeId(Map<String, TreeNode> nodeMap) {
		if (!getF7Parameter().isView()) {
			return nodeMap;
		}
		Map<String, TreeNode> tmpNodeMap = new LinkedHashMap<>(nodeMap.size());
		for (TreeNode node : nodeMap.values()) {
			Map<String, Object> nodeData = (Map<String, Object>) node.getData();
			Long memberId = (Long) nodeData.get("memberid");
			node.setId(memberId.toString());
			// 非根节点，同时也更新父ID
			TreeNode parent = nodeMap.get(node.getParentid());
			if (parent != null) {
				Long parentMemberId = (Long) getTreeNodeProperty(parent, "memberid");
				node.setParentid(parentMemberId.toString());
			}
			tmpNodeMap.put(node.getId(), node);
		}
		return tmpNodeMap;
	}

	protected void checkNode(List<TreeNode> nodes) {
		// With step loading, non-leaf nodes keep the empty children lists transNode gave them.
		if (this.getF7Parameter().stepLoad()) {
			return;
		}
		// 检查每个树节点--从最上层开始，当无下级数据时，则清除children属性，且数据确定没有下级数据时，清除数据
		nodes.forEach(this::$checkNode);
	}

	/**
	 * A Map payload without "dt" is cleared. An empty children list is set to null, so the node
	 * shows as a leaf. The check recurses through the whole subtree.
	 */
	private void $checkNode(TreeNode node) {
		if (node == null) {
			return;
		}
		if (node.getData() instanceof Map && this.hasClearNodeData((Map<String, Object>) node.getData())) {
			node.setData(null);
		}
		final List<TreeNode> children = node.getChildren();
		if (children != null) {
			if (children.isEmpty()) {
				node.setChildren(null);
			} else {
				for (TreeNode child : children) {
					this.$checkNode(child);
				}
			}
		}
	}

	protected boolean hasClearNodeData(Map<String, Object> nodeData) {
		// A null map or one without a "dt" key counts as having no subordinate data.
		return nodeData == null || !nodeData.containsKey("dt"); // 未有下级数据
	}

	/**
	 * Returns the named value from a Map payload; any other payload or null input gives null.
	 */
	protected Object getTreeNodeProperty(TreeNode node, String propertyName) {
		if (node == null || propertyName == null) {
			return null;
		}
		if (node.getData() instanceof Map) {
			return ((Map<String, Object>) node.getData()).get(propertyName);
		}
		return null;
	}

	/**
	 * 从查询的数据构建树节点
	 *
	 * @param parent     parent TreeNode
	 * @param root       root TreeNode
	 * @param treeData   查询到的数据
	 * @return children
	 */
	protected List<TreeNode> transTreeNodes(@NotNull TreeNode parent,
											TreeNode root, @NotNull List<Map<String, Object>> treeData) {
		List<TreeNode> children = Lists.newLinkedList();
		for (Map<String, Object> nodeData : treeData) {
			Long nodeId = this.getF7Parameter().isView() ?  this.getNodeMemberId(nodeData) : this.getNodeId(nodeData);
			if (this.hasVerifyPermission(nodeData) && !this.verifyPermission(nodeId)) {
				continue;
			}
			TreeNode node = transNode(nodeData);
			node.setId(nodeId.toString());
			node.setParentid(parent.getId());
			children.add(node);
		}
		return children;
	}

	/**
	 * Paging applies only when all of these hold: the load limit flag is TRUE, step loading is on,
	 * the stop level is 2, and the entity is eb_viewmember or the account tree model. In addition,
	 * there must be a user-defined dimension, or the dimension must be Entity, InternalCompany or
	 * Account.
	 */
	private boolean isLoadLimit() {
		MemberF7Parameter f7Param = getF7Parameter();
		boolean isLimit = Boolean.TRUE.equals(f7Param.getLoadLimit())
				&& f7Param.stepLoad() && this.getStopLevel() == 2
				&& ("eb_viewmember".equals(f7Param.entityNumber()) || SysDimensionEnum.Account.getMemberTreemodel().equals(f7Param.entityNumber()));
		if (isLimit) {
			return BgDimensionServiceHelper.hasUserDefinedDimension(f7Param.baseEntityNumber())
					|| SysDimensionEnum.Entity.getNumber().equals(f7Param.getDimensionNumber())
					|| SysDimensionEnum.InternalCompany.getNumber().equals(f7Param.getDimensionNumber())
					|| SysDimensionEnum.Account.getNumber().equals(f7Param.getDimensionNumber());
		}
		return isLimit;
	}

	/**
	 * Page size for paged queries, filled by getLimitCount on first use.
	 */
	public Integer limitCount = null;

	public Integer getLimitCount() {
		if (limitCount == null) {
			try {
				limitCount = CommonUtils.getMetaDataFieldDefaultValue("eb_global_param",
						"dimmanagerlimitsize", () -> {
							return 1000;
						});
				// A missing value or one below 5 falls back to 1000. So does any exception while
				// reading the parameter.
				if (limitCount == null || limitCount < 5) {
					limitCount = 1000;
				}
			} catch (Exception ignore) {
				log.warn(ignore);
				limitCount = 1000;
			}
		}
		return limitCount;
	}

	// 加载超大指定根节点，目前只作用一层
	// 获取其父节点，在父节点上加子节点并选中
	public void loadLimit(@NotNull TreeView treeView, String nodeId, @NotNull IPageCache pageCache) {
		TreeNode root = this.getCacheData(pageCache, this.getCacheTreeKey());
		if (root == null) {
			return;
		}
		TreeNode limitnode = root.getTreeNode(nodeId);
		// setLimitObject gave the placeholder the negated id of the row just before it, so "-1005"
		// yields 1005, the last sibling already shown.
		long id = 0 - IDUtils.toLong(nodeId);
		TreeNode parent = root.getTreeNode(limitnode.getParentid());
		parent.getChildren().remove(limitnode);
		int limitCount = getLimitCount();
		MemberF7Parameter f7Param = getF7Parameter();
		String entityNumber = f7Param.entityNumber();
		List<Map<String, Object>> filterData = null;
		List<TreeNode> memNodes = null;
		// When the parent has no parent id of its own, the page is read with the initial-load
		// filters and order, as in queryInitData. Deeper parents page through step loading.
		if (IDUtils.isNull(IDUtils.toLong(parent.getParentid()))) {// 一级
			QFilter[] initFilters = this.getInitFilters();
			QFilter allFilter = addLimitFilter(entityNumber, id, initFilters, this.getInitOrder());
			try (DataSet ds = QueryServiceHelper.queryDataSet("queryTreeDataLimit", entityNumber, this.getInitFields(),
					allFilter.toArray(), this.getInitOrder(), limitCount + 1)) {
				filterData = CommonServiceHelper.transDataSet(ds);
				setLimitObject(filterData, limitCount);
			}
			memNodes = this.transTreeNodes(filterData, null, pageCache);
		} else {
			memNodes = this.getChildrenNode(parent, root, pageCache, id);
		}
		if (memNodes == null || memNodes.isEmpty()) {
			return;
		}
		// The new nodes are re-parented to the parent, and their ids are collected for the merge
		// below.
		Set<String> nodeIds = new HashSet<>(memNodes.size());
		for (TreeNode node : memNodes) {
			node.setParentid(parent.getId());
			nodeIds.add(node.getId());
		}
		boolean matchThis = false;
		Map<String, TreeNode> loadedMap = new HashMap<>(1);
		// Siblings after the last shown row are taken out. Siblings the new page lacks are put
		// back before the page's last element, which is a new placeholder when the page is full.
		// Siblings the page repeats are kept as the existing node objects.
		for (Iterator<TreeNode> it = parent.getChildren().iterator(); it.hasNext(); ) {
			TreeNode node = it.next();
			if (IDUtils.toLong(node.getId()).longValue() == id) {
				matchThis = true;
			} else if (matchThis) {
				it.remove();
				// 加载超大节点的兄弟节点时，要合并
				if (limitnode != node) {
					if (!nodeIds.contains(node.getId())) {
						memNodes.add(memNodes.size() - 1, node);
					} else {
						loadedMap.put(node.getId(), node);
					}
				}
			}
		}
		if (!loadedMap.isEmpty()) {
			for (int i = 0; i < memNodes.size(); i++) {
				TreeNode loaded = loadedMap.get(memNodes.get(i).getId());
				if (loaded != null) {
					memNodes.set(i, loaded);
				}
			}
		}
		parent.getChildren().addAll(memNodes);
		// Re-applies the open state and re-checks nodes after updateNode, so expanded and checked
		// siblings keep their state.
		synOpenIds(pageCache, parent);
		List<String> checkIds = treeView.getTreeState().getCheckedNodeIds();
		Set<String> checkIdSet = new HashSet<>(1);
		if (checkIds != null) {
			checkIdSet.addAll(checkIds);
		}
		treeView.updateNode(parent);
		List<TreeNode> checked = new ArrayList<>(16);
		getSelectNodes(parent, checked, checkIdSet);
		if (CollectionUtils.isNotEmpty(checked)) {
			treeView.checkNodesWithoutChild(TreeNodeUtils.getBaseClone(checked));
		}
		this.cacheNode(pageCache, this.getCacheTreeKey(), root);
		treeView.focusNode(memNodes.get(0));
	}

	/**
	 * Walks the subtree and collects nodes that are preselected, or whose id the view reports as
	 * checked.
	 */
	private void getSelectNodes(TreeNode parent, List<TreeNode> checked, Set<String> checkIdSet) {
		if (parent == null || checked == null) {
			return;
		}
		if (this.checkHasSelect(IDUtils.toLong(parent.getId())) || checkIdSet.contains(parent.getId())) {
			checked.add(parent);
		}
		if (parent.getChildren() == null) {
			return;
		}
		for (TreeNode child : parent.getChildren()) {
			this.getSelectNodes(child, checked, checkIdSet);
		}
	}

	@Override
	protected String getDatasetid(String focusNodeId) {
		// Only the account tree model has datasets. The focused member's dataset id is returned as
		// text, and null is returned in every other case.
		if (getF7Parameter() != null && StringUtils.isNotEmpty(focusNodeId) && SysDimensionEnum.Account.getMemberTreemodel().equals(getF7Parameter().entityNumber())) {
			QFilter filter = new QFilter("id", QCP.equals, IDUtils.toLong(focusNodeId));
			DynamicObject acc = QueryServiceHelper.queryOne(getF7Parameter().entityNumber(),"dataset.id",filter.toArray());
			if(acc!=null) return String.valueOf(acc.getLong("dataset.id"));
		}
		return null;
	}

	/**
	 * Handles a search hit that paging has not loaded yet. It reads that one row and inserts it
	 * among the parent's loaded children, before the trailing placeholder, at its dseq and number
	 * position.
	 */
	@Override
	protected void limitSearch(TreeView treeView, TreeNode root, String nodeId, String parentId, IPageCache pageCache,
							   List<TreeNode> checkedNodes) {
		if (StringUtils.isEmpty(nodeId) || root == null) {
			return;
		}
		if (root.getTreeNode(nodeId) == null && isLoadLimit()) {
			TreeNode parent;
			if (StringUtils.isEmpty(parentId)) {
				parent = root;
			} else {
				parent = root.getTreeNode(parentId);
			}
			if (parent == null) {
				log.info("limitSearch-parent-null:" + parentId);
				return;
			}
			if (parent.getChildren() == null || parent.getChildren().isEmpty()) {
				log.info("limitSearch-parent-child-null:" + parentId);
				return;
			}
			TreeNode limit = parent.getChildren().get(parent.getChildren().size() - 1);
			// The last child must be a placeholder, recognized by its negative id. Otherwise
			// nothing is inserted.
			if (IDUtils.toLong(limit.getId()) >= 0) {// 非超大节点，不处理
				log.info("limitSearch-limit-error:" + limit.getId());
				return;
			}
			MemberF7Parameter f7Param = getF7Parameter();
			String entityNumber = f7Param.entityNumber();
			QFilter filter = new QFilter("eb_viewmember".equals(entityNumber) ? "memberid" : "id", QCP.equals, IDUtils.toLong(nodeId));
			List<Map<String, Object>> filterData = null;
			try (DataSet ds = QueryServiceHelper.queryDataSet("queryLimitSearch", entityNumber, this.getInitFields(),
					filter.toArray(), null)) {
				filterData = CommonServiceHelper.transDataSet(ds);
			}
			if (filterData == null || filterData.isEmpty()) {// 未找到数据
				log.info("limitSearch-filterData-null:" + nodeId);
				return;
			}
			List<TreeNode> memNodes = this.transTreeNodes(parent, root, filterData);
			// Stripping the leading "-" gives the id of the last loaded row: "-1005" becomes
			// "1005". The insertion point is searched only after it.
			TreeNode noLimit = parent.getTreeNode(limit.getId().substring(1));
			if (noLimit == null) {// root没有对应的节点或者已加载过此节点了
				log.info("limitSearch-nolimit-null:" + limit.getId());
				return;
			}
			int noLimitIndex = parent.getChildren().indexOf(noLimit);
			boolean inserted = false;
			Map<String, Object> thisData = filterData.get(0);
			TreeNode thisNode = memNodes.get(0);
			thisNode.setParentid(parentId);
			Long thisDseq = IDUtils.toLong(thisData.get("dseq"));
			String thisNumber = String.valueOf(thisData.get("number"));
			// The loop stops before the last index, so the placeholder stays last.
			for (int i = noLimitIndex + 1; i < parent.getChildren().size() - 1; i++) {
				TreeNode node = parent.getChildren().get(i);
				if (!(node.getData() instanceof Map)) {
					log.info("limitSearch-node-data-error:" + node.getId());
					continue;
				}
				Map<String, Object> data = (Map<String, Object>) node.getData();
				// The new row goes before the first later sibling with a larger dseq, or with an
				// equal dseq and a larger number. Otherwise it goes just before the placeholder.
				int dseqresult = thisDseq.compareTo(IDUtils.toLong(data.get("dseq")));
				if (dseqresult < 0) {
					inserted = true;
				} else if (dseqresult == 0) {
					int numberresult = thisNumber.compareTo(String.valueOf(data.get("number")));
					if (numberresult < 0) {
						inserted = true;
					}
				}
				if (inserted) {
					parent.getChildren().add(i, thisNode);
					break;
				}
			}
			if (!inserted) {
				parent.getChildren().add(parent.getChildren().size() - 1, thisNode);
			}
			synOpenIds(pageCache, parent);
			treeView.updateNode(parent);
			TreeViewListenerHelper.notifyFoldingStatus(treeView, Lists.newArrayList(parentId), Lists.newArrayList());
			treeView.expand(parentId);
			// Preselected nodes among the inserted ones are handed back to the caller through
			// checkedNodes.
			List<TreeNode> checked = getCheckedChildrenNode(memNodes);
			if (checked != null) {
				checkedNodes.addAll(checked);
			}
		}
	}

	/**
	 * Reads the Base64-serialized set of open node ids from the page cache and marks matching
	 * nodes in the subtree as opened. Re-sent nodes thus stay expanded.
	 */
	private void synOpenIds(IPageCache pageCache, TreeNode parent) {
		Set<String> openIds = null;
		String idsStr = pageCache.get("openIds");
		if (StringUtils.isNotEmpty(idsStr)) {
			openIds = (Set<String>) SerializationUtils.deSerializeFromBase64(idsStr);
		}
		if (openIds == null) {
			openIds = new HashSet<>(1);
		}
		for (String id : openIds) {
			TreeNode node = parent.getTreeNode(id);
			if (node != null) {
				node.setIsOpened(true);
			}
		}
	}

	/**
	 * Builds a keyset filter for rows after the limit row in the given order. The order field
	 * values are read from the limit row, located by memberid for view members or by id otherwise.
	 * For "level,dseq,number" and values (2, 5, "A10"), the filter is level>2 OR (level=2 AND
	 * dseq>5) OR (level=2 AND dseq=5 AND number>"A10"). The init filters are then ANDed on.
	 */
	private QFilter addLimitFilter(String entityNumber, Long limitId, QFilter[] initFilters, String order) {
		String[] orders = order.split(",");
		List<QFilter> filters = new ArrayList<>(getF7Parameter().filters(true).getFilters());
		QFilter filter = new QFilter("eb_viewmember".equals(entityNumber) ? "memberid" : "id", QCP.equals, limitId);
		replaceFilter(filters, filter);
		DynamicObject obj = QueryServiceHelper.queryOne(entityNumber, order, filters.toArray(new QFilter[0]));
		QFilter allFilter = null;
		for (int oindex = 1; oindex <= orders.length; oindex++) {
			if (allFilter == null) {
				allFilter = new QFilter(orders[0], QCP.large_than, obj.get(orders[0]));
			} else {
				QFilter one = null;
				for (int i = 0; i < oindex; i++) {
					if (one == null) {
						one = new QFilter(orders[0], QCP.equals, obj.get(orders[0]));
					} else if (i < oindex - 1) {
						one.and(orders[i], QCP.equals, obj.get(orders[i]));
					} else { // 当前字段
						one.and(orders[i], QCP.large_than, obj.get(orders[i]));
					}
				}
				allFilter = allFilter.or(one);
			}
		}
		if (allFilter == null) {
			allFilter = new QFilter("id", QCP.large_than, 0L);
		}
		for (QFilter f : initFilters) {
			allFilter.and(f);
		}
		return allFilter;
	}

	/**
	 * 获取 根显示的前几级成员；
	 *
	 * @return all nodes of root
	 */
	protected List<Map<String, Object>> queryInitData() {
		List<Map<String, Object>> memberTreeDate = Lists.newLinkedList();
		this.getStats().addInfo("begin-query-initData.");
		MemberF7Parameter f7Param = getF7Parameter();
		String entityNumber = f7Param.entityNumber();
		Map<String, Object> root = null;
		List<Map<String, Object>> filterData;
		if (this.isLoadLimit()) {
			int limitCount = getLimitCount();
			filterData = new ArrayList<>(16);
			List<Long> dataSetIds = new ArrayList<>(1);
			// 0L is the default single pass. For the account tree model it is replaced by the
			// parameter's non-null dataset ids, or for models that are neither EB nor new EB by
			// the keys from queryDatasetNode.
			dataSetIds.add(0L);
			if (SysDimensionEnum.Account.getMemberTreemodel().equals(entityNumber)) {
				if (f7Param.getDatasetIds() != null && !f7Param.getDatasetIds().isEmpty()) {
					dataSetIds.clear();
					for (Long datasetId : f7Param.getDatasetIds()) {
						if (IDUtils.isNotNull(datasetId)) {
							dataSetIds.add(datasetId);
						}
					}
				} else if (!BizModel.isEBByModel(this.getF7Parameter().getModel())
						&& !BizModel.isNewEBByModel(this.getF7Parameter().getModel())) {
					Map<String, TreeNode> dataset = queryDatasetNode(new TreeNode("", "0", "root"));
					dataSetIds.clear();
					if (dataset != null) {
						dataSetIds.addAll(IDUtils.toLongs(dataset.keySet()));
					}
				}
			}
			for (Long dataSetId : dataSetIds) {
				QFilter[] initFilter = this.getInitFilters(dataSetId);
				try (DataSet ds = this.queryDataSet("queryTreeDataLimit", entityNumber, this.getInitFields(), initFilter,
						this.getInitOrder(), limitCount + 1)) {
					List<Map<String, Object>> pageData = CommonServiceHelper.transDataSet(ds);
					this.setLimitObject(pageData, limitCount);
					if (pageData != null) {
						filterData.addAll(pageData);
					}
				}
			}
		} else {
			try (DataSet ds = QueryServiceHelper.queryDataSet("queryTreeData", entityNumber, this.getInitFields(),
					this.getInitFilters(), this.getInitOrder())) {
				filterData = CommonServiceHelper.transDataSet(ds);
			}
		}
		if (!filterData.isEmpty()) {
			Map<String, Object> data = filterData.get(0);
			Long parentId = (Long) data.get("parent.id");
			String number = (String) data.get("number");
			// The first row is taken as the root when it has no parent and its number starts with
			// the dimension number. Otherwise the root is queried separately, with a limit of one
			// row, and put first.
			if (IDUtils.isNull(parentId) && number != null && number.startsWith(f7Param.getDimensionNumber())) {
				root = data;
			}
		}
		if (root == null) {
			try (DataSet ds = QueryServiceHelper.queryDataSet("queryTreeRootData", entityNumber, this.getInitFields(),
					this.getInitRootFilters(), this.getInitOrder(), 1)) {
				List<Map<String, Object>> rootData = CommonServiceHelper.transDataSet(ds);
				memberTreeDate.addAll(rootData);
			}
		}
		memberTreeDate.addAll(filterData);
		this.getStats().add("end-query-initData.");
		return memberTreeDate;
	}

	/**
	 * 去除不包含数据的科目体系
	 *
	 * @param root
	 * @return
	 */
	protected Map<String, TreeNode> queryDatasetNode(TreeNode root) {
		// Returns an empty map in this class, so the dataset branch of queryInitData runs no page
		// query unless a subclass returns entries.
		return new HashMap<>(1);
	}

	private DataSet queryDataSet(String queryTreeDataLimit, String entityNumber, String initFields,
								 QFilter[] initFilters, String initOrder, int top) {
		return QueryServiceHelper.queryDataSet(queryTreeDataLimit, entityNumber, initFields, initFilters, initOrder,
				top);
	}

	/**
	 * When a query returned more than limitCount rows (it asks for limitCount+1), the extra last
	 * row becomes the "more" placeholder. It is marked as a leaf, and its id and memberid become
	 * the negated values of the row before it. With limitCount 1000 and row 1000 having id 5005,
	 * row 1001 gets id -5005, which transNode shows as the blue, uncheckable "more" node.
	 */
	private void setLimitObject(List<Map<String, Object>> filterData, int limitCount) {
		if (filterData == null) {
			return;
		}
		if (filterData.size() > limitCount) {
			Map<String, Object> last = filterData.get(filterData.size() - 1);
			last.put("isleaf", Boolean.TRUE);
			if (last.containsKey("id")) {
				last.put("id", 0 - IDUtils.toLong(filterData.get(filterData.size() - 2).get("id")));
			}
			if (last.containsKey("memberid")) {
				last.put("memberid", 0 - IDUtils.toLong(filterData.get(filterData.size() - 2).get("memberid")));
			}
		}
	}

	/**
	 * 获取 根显示的前几级成员中，非末级成员；
	 *
	 * @param memberTreeData
	 * @return
	 */
	protected Set<String> queryInitParentData(List<Map<String, Object>> memberTreeData) {
		MemberF7Parameter f7Param = getF7Parameter();
		if (!f7Param.isCutTree()) {
			return null;
		}
		// 查询展示到第1级，当设置加载2级数时，所有的一级成员都不会是叶子成员
		Set<String> parentData = Sets.newHashSetWithExpectedSize(1024);
		Set<String> parentNumberSet = Sets.newHashSetWithExpectedSize(1024);
		String entityNumber = f7Param.entityNumber();
		this.getStats().add("begin-query-initParentData.");
		if (f7Param.isShowLeaf()) {
			// 父级节点：范围情况时，根据父级的叶子看是否存在下级数据--父级节点可能是范围外的节点；但其的父级按照常规父级获取
			// 叶子成员非范围内成员的父级数据可能传递父级更高的根节点，此时从树数据中处理
			if (f7Param.getSelectRangeIds() == null && f7Param.getCustomFilters() == null
					&& f7Param.getCustomCommFilters() == null) {
				try (DataSet ds = QueryServiceHelper.queryDataSet("queryTreeData", entityNumber, "id", this.getInitParentFilters(),
						null)) {
					if (ds != null) {
						for (Row row : ds) {
							parentData.add(row.getString("id"));
						}
					}
				}
			} else {// 目前直接查找这些成员父级数据
				// With a range or custom filter, each matching row is kept. Unless parent nodes
				// are cut, its parent id and the numbers of all ancestors from its long number are
				// kept too, to be resolved in fillBackParentData.
				String fields = StringUtils.equals("eb_viewmember", entityNumber) ? "id,parent,memberid"
						: "id,parent";
				try (DataSet ds = QueryServiceHelper.queryDataSet("queryTreeData", entityNumber,
						fields, this.getInitParentFilters(), null)) {
					if (ds != null) {
						Dimension dimension = f7Param.getModelCacheHelper().getDimension(f7Param.getDimensionId());
						View view = dimension.getView(f7Param.getViewId());
						for (Row row : ds) {
							parentData.add(row.getString("id"));
							// 先查出父级和父级编码，判断父级是否有权
							if (!f7Param.isCutParentNode()) {
								parentData.add(row.getString("parent"));
								Member member = view != null ? view.getMember(row.getLong("memberid"))
										: dimension.getMember(row.getLong("id"));
								if (member != null) {
									String[] parentNumbers = member.getLongNumber().split("!");
									if (parentNumbers.length > 0) {
										// Nulling the last segment drops the member's own number,
										// leaving only ancestors. The null is removed from the set
										// afterwards.
										parentNumbers[parentNumbers.length - 1] = null;
									}
									Collections.addAll(parentNumberSet, parentNumbers);
								}
							}
						}
					}
				}
				parentNumberSet.remove(null);
				this.fillBackParentData(f7Param, parentNumberSet, parentData, memberTreeData);
			}
		} else {
			// 将所有树成员都需要加载出来（根据有权父级节点记录的数据来判断）
			boolean isView = StringUtils.equals("eb_viewmember", entityNumber);
			String fields = isView ? "id,parent,memberid" : "id,parent";
			try (DataSet ds = QueryServiceHelper.queryDataSet("queryTreeData", entityNumber, fields, this.getInitParentFilters(),
					null)) {
				if (ds != null) {
					Dimension dimension = f7Param.getModelCacheHelper().getDimension(f7Param.getDimensionId());
					View view = isView ? dimension.getView(f7Param.getViewId()) : null;
					for (Row row : ds) {
						Member member = view != null ? view.getMember(row.getLong("memberid")) : dimension.getMember(row.getLong("id"));
						if (member != null) {
							String[] parentNumbers = member.getLongNumber().split("!");
							if (member.isLeaf()) {
								parentData.add(row.getString("parent"));
								if (parentNumbers.length > 0) {
									parentNumbers[parentNumbers.length - 1] = null;
								}
							} else {
								parentData.add(row.getString("id"));
							}
							Collections.addAll(parentNumberSet, parentNumbers);
						}
					}
				}
			}
			parentNumberSet.remove(null);
			this.fillBackParentData(f7Param, parentNumberSet, parentData, memberTreeData);
		}
		this.getStats().add("end-query-initParentData.");
		return parentData;
	}

	/**
	 * Turns ancestor numbers into the ids of non-leaf members, limited to permitted members when
	 * permission is verified; view mode uses the view member vid. It then adds every ancestor
	 * reachable through the loaded rows' parent links, except "0". Rows still missing are queried
	 * by id, appended to memberTreeData and re-sorted by the init order.
	 */
	private void fillBackParentData(MemberF7Parameter f7Param, Set<String> parentNumberSet, Set<String> parentData,
			List<Map<String, Object>> memberTreeData) {
		if (f7Param == null || parentNumberSet == null || parentNumberSet.isEmpty() || parentData == null || memberTreeData == null) {
			return;
		}
		IModelCacheHelper modelCache = f7Param.getModelCacheHelper();
		Dimension dimension = modelCache.getDimension(f7Param.getDimensionId());
		View view = dimension.getView(f7Param.getViewId());
		parentNumberSet.remove(null);
		Set<Long> permMemberIds = f7Param.isVerifyPermission() ? f7Param.getPermissionIds() : null;
		final Set<Long> pMemberIds;
		if (view != null) {
			if (permMemberIds != null) {
				pMemberIds = view.getMember(parentNumberSet).stream().filter(Objects::nonNull)
						.filter(m -> !m.isLeaf() && permMemberIds.contains(m.getId())).map(m -> ((ViewMember) m).getVid())
						.collect(Collectors.toSet());
			} else {
				pMemberIds = view.getMember(parentNumberSet).stream().filter(Objects::nonNull)
						.filter(m -> !m.isLeaf()).map(m -> ((ViewMember) m).getVid()).collect(Collectors.toSet());
			}
		} else {
			if (permMemberIds != null) {
				pMemberIds = dimension.getMember(parentNumberSet).stream().filter(Objects::nonNull)
						.filter(m -> !m.isLeaf() && permMemberIds.contains(m.getId())).map(BaseCache::getId)
						.collect(Collectors.toSet());
			} else {
				pMemberIds = dimension.getMember(parentNumberSet).stream().filter(Objects::nonNull)
						.filter(m -> !m.isLeaf()).map(BaseCache::getId).collect(Collectors.toSet());
			}
		}
		parentData.addAll(IDUtils.toStringCollection(pMemberIds));
		this.getStats().addInfo("queryInitParentData-size=" + parentData.size());
		if (parentData.isEmpty() || memberTreeData.isEmpty()) {
			return;
		}
		// Maps each loaded row id to its parent id, both as text, so ancestors can be followed
		// without queries.
		Map<String, String> parentMap = Maps.newHashMapWithExpectedSize(memberTreeData.size());
		for (Map<String, Object> member : memberTreeData) {
			parentMap.put(IDUtils.toString(member.get("id")), IDUtils.toString(member.get("parent.id")));
		}
		Set<String> allParentIds = Sets.newLinkedHashSet();
		for (String parentId : parentData) {
			this.findAllParents(parentId, parentMap, allParentIds);
		}
		allParentIds.remove("0");
		parentData.addAll(allParentIds);
		// 补充加载父级成员数据
		if (!CollectionUtils.containsAll(parentMap.keySet(), parentData)) {
			Set<String> noExistIds = parentData.stream().filter(id -> !parentMap.containsKey(id))
					.collect(Collectors.toSet());
			if (!noExistIds.isEmpty()) {
				QFilter filter = new QFilter("id", QCP.in, IDUtils.toLongs(noExistIds));
				List<Map<String, Object>> parentMembers;
				try (DataSet ds = QueryServiceHelper.queryDataSet("queryTreeData", f7Param.entityNumber(),
						this.getInitFields(), filter.toArray(), this.getInitOrder())) {
					parentMembers = CommonServiceHelper.transDataSet(ds);
				}
				memberTreeData.addAll(parentMembers);
				String order = getInitOrder();
				if (StringUtils.isNotEmpty(order)) {
					Comparator<Map<String, Object>> comparator = getComparator(order);
					memberTreeData.sort(comparator);
				}
			}
		}
	}

	/**
	 * Compares rows field by field in the order string. A field where either value is not
	 * Comparable, such as a null, counts as equal. For example, level 1 versus 1 and dseq 3 versus
	 * 7 gives a negative result from dseq.
	 */
	@NotNull
	private static Comparator<Map<String, Object>> getComparator(String order) {
		String[] orders = order.split(",");
		return (m1, m2) -> {
			int re = 0;
			for (String orderItem : orders) {
				Object value1 = m1.get(orderItem.trim());
				Object value2 = m2.get(orderItem.trim());
				if (value1 instanceof Comparable && value2 instanceof Comparable) {
					re = ((Comparable) value1).compareTo(value2);
				}
				if (re != 0) {
					break;
				}
			}
			return re;
		};
	}

	/**
	 * Adds the id and every ancestor reachable through parentMap, recursing once per level.
	 */
	private void findAllParents(String memberId, Map<String, String> parentMap, Set<String> parentData) {
		if (memberId == null) {
			return;
		}
		parentData.add(memberId);
		String parentId = parentMap.get(memberId);
		if (parentId != null) {
			parentData.add(parentId);
			this.findAllParents(parentId, parentMap, parentData);
		}
	}

	private String[] showTypes = null;

	/**
	 * Computed once from the parameter's show type and show-number setting, then reused for every
	 * node text.
	 */
	public String[] getShowTypes() {
		if (showTypes == null) {
			showTypes = F7TreeUtils.getShowType(this.getF7Parameter().getShowType(),
					this.getF7Parameter().isShowShowNumber(this.getF7Parameter().baseEntityNumber()));
		}
		return showTypes;
	}

	/**
	 * 转换为树节点
     * @param nodeData nodeData
	 * @return treeNode
	 */
	protected TreeNode transNode(@NotNull Map<String, Object> nodeData) {
		TreeNode node = new EbTreeNode();
		Long rawId = IDUtils.toLong(nodeData.get("id"));
		node.setId(IDUtils.toString(rawId));
		node.setParentid(IDUtils.toString(nodeData.get("parent.id")));
		if (rawId < 0) {
			node.setText(ResManager.loadKDString("点击查看更多", "TreeEntryEntityUtils_0", "epm-eb-business"));
			node.setCheckable(false);
			node.setColor("blue");
		} else {
			node.setText(F7TreeUtils.nodeShowType(nodeData, this.getShowTypes()));
		}
		Object isLeaf = nodeData.get("isleaf");
		Object chk = nodeData.get("chk");
		Object dt = nodeData.get("dt");
		// A "dt" value of "v" marks a variable row, which skips the permission and range checks.
		boolean hasVar = StringUtils.equals("v", (String)dt);
		boolean isF8 = getF7Parameter().getFunctionType() == 1;
		// The leaf, root and permission rules apply only when isleaf is a Boolean.
		if (isLeaf instanceof Boolean) {
			boolean leafValue = (Boolean) isLeaf;
			if (!leafValue) {
				node.addChildren(new ArrayList<>());
				Object showChildren = nodeData.get("showchildren");
				if (showChildren instanceof Boolean) {
					boolean showChildrenValue = (Boolean) showChildren;
					if (!showChildrenValue) {
						// 不显示子节点时，强制删除children
						node.setChildren(null);
					}
				}
				// When only leaves may be selected in a view, function type 1 disables non-leaf
				// nodes.
				if (isF8 && getF7Parameter().isOnlySelLeaf() && getF7Parameter().isView()) {// 启用了组织机构时，判断非叶子是否禁用
					node.setDisabled(true);
				}
			}
			// A root is disabled when root selection is off, or when its member id, falling back
			// to the row id, lacks permission.
			if (isF8 && (StringUtils.isEmpty(node.getParentid()) || "0".equals(node.getParentid()))) {
				if (!getF7Parameter().isCanSelectRoot()) {
					node.setDisabled(true);
				}
				Long memberId = (Long) nodeData.get("memberid");
				if (IDUtils.isNull(memberId)) {
					memberId = rawId;
				}
				if (!hasVar && !verifyPermission(memberId)) {
					node.setDisabled(true);
				}
			}
		}
		if (isF8 && chk != null) {
			node.setDisabled(true);
		}
		// Range and selection checks use the member id in view mode and the row id otherwise.
		Long memberId = getF7Parameter().isView() ? IDUtils.toLong(nodeData.get("memberid")) : rawId;
		if (isF8 && !hasVar && !node.isDisabled()) {
			if (isDisabled(memberId) || isDisabled((String) nodeData.get("number"))) {
				node.setDisabled(true);
			}
		}
		if (checkHasSelect(memberId)) {
			this.getSelected().add(node);
		} else if (hasVar && checkHasSelect(rawId)) {
			this.getSelected().add(node);
		}
		node.setData(nodeData);
		return node;
	}

	/**
	 * The selected data is read from the parameter once, on the first checkHasSelect call, and
	 * reused afterwards.
	 */
	private boolean loadSelected = false;
	private Map<Long, Integer> selectIds = null;

	/**
	 * 根据成员ID判断是否是再次打开时的已选成员
	 *
	 * @param pk
	 * @return
	 */
	protected boolean checkHasSelect(@NotNull Long pk) {
		// Only function type 1 has preselected members. A key of the selected data or an id in the
		// shown-selected set counts as selected.
		if (this.getF7Parameter().getFunctionType() == 1) {
			if (!loadSelected) {
				selectIds = getF7Parameter().getSelectedData();
				loadSelected = true;
			}
			return (selectIds != null && selectIds.containsKey(pk)
					|| this.getShowSelectedIds() != null && this.getShowSelectedIds().contains(pk));
		}
		return false;
	}

	/**
	 * 获取 节点数据的id值
	 *
	 * @param nodeData 节点数据
	 * @return 节点Id
	 */
	protected Long getNodeId(@NotNull Map<String, Object> nodeData) {
		return (Long) nodeData.get("id");
	}

	protected Long getNodeMemberId(@NotNull Map<String, Object> nodeData) {
		return (Long) nodeData.get("memberid");
	}

	/**
	 * The base class's step-loading hook; it loads children without a paging anchor.
	 */
	@Override
	protected final List<TreeNode> getChildrenNode(TreeNode parent, TreeNode root, IPageCache pageCache) {
		return this.getChildrenNode(parent, root, pageCache, null);
	}

	/**
	 * 树步进加载；
	 *
	 * @param parent 父节点
	 * @param root root tree node
	 * @param pageCache page cache -- 扩展点
	 * @param limitId 超大节点id
	 * @return children
	 */
	protected final List<TreeNode> getChildrenNode(TreeNode parent, TreeNode root, IPageCache pageCache, Long limitId) {
		if (parent == null) {
			return null;
		}
		MemberF7Parameter f7Param = this.getF7Parameter();
		this.getStats().addInfo("begin-query-stepData.");
		List<Map<String, Object>> treeData;
		if (this.isLoadLimit()) {
			int limitCount = this.getLimitCount();
			String entityNumber = f7Param.entityNumber();
			QFilter[] filters = this.getStepFilters(parent);
			if (limitId != null) {
				QFilter filter = addLimitFilter(entityNumber, limitId, filters, "dseq,number");
				if (filter != null) {
					filters = filter.toArray();
				}
			}
			try (DataSet ds = QueryServiceHelper.queryDataSet("queryTreeData", f7Param.entityNumber(), f7Param.fields(), filters, "dseq,number",
					limitCount + 1)) {
				treeData = CommonServiceHelper.transDataSet(ds);
			}
			this.setLimitObject(treeData, limitCount);
		} else {
			try (DataSet ds = QueryServiceHelper.queryDataSet("queryTreeData", f7Param.entityNumber(), f7Param.fields(), this.getStepFilters(parent), "dseq")) {
				treeData = CommonServiceHelper.transDataSet(ds);
			}
		}
		this.getStats().add("end-query-stepData.");
		return this.transTreeNodes(parent, root, treeData);
	}

	@Override
	protected boolean isVerifyPermission() {
		// Whether permission is verified follows the parameter's setting.
		return this.getF7Parameter().isVerifyPermission();
	}

	@Override
	protected Set<Long> loadPermission() {
		// Permitted ids come from the parameter, with timing recorded in this builder's stats.
		return this.getF7Parameter().loadPermission(this.getStats());
	}

}
