/*
 * Reads organisation rows from bos_org_structure and builds AuthorOrgTreeNode trees under a
 * caller-supplied root. Rows are grouped by parent id, attached recursively from the root's id,
 * and flagged as having rights when their id is in a map of permitted org ids. The pruning path
 * then removes leaves without rights, and any ancestors this empties that also lack rights. Other
 * helpers search the administrative view by name, resolve ancestor ids from the long number,
 * lazily load one level of orgs with recomputed leaf flags, and pick the top-level orgs out of a
 * row set.
 */
package kd.epm.eb.common.tree.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

public class AuthorOrgTreeNodeBuilder {
	/**
	 * Separator between segments of a long number; used both for prefix matching of descendants
	 * and for splitting a long number into ancestor numbers.
	 */
	private static final String systemSeparator= "!";
	
    /**
     * Builds the tree from rows the caller already loaded and does no pruning, so nodes without
     * rights stay in the result.
     */
    public static AuthorOrgTreeNode getAuthorOrgTreeNodeexcutebrance(AuthorOrgTreeNode root, IFormView view,String entityNum,List<String> permItems,DynamicObjectCollection authorOrg){
    	// 获取有权限的组织信息
        Map<Long, Long> rightids = getRightOrgMap(view,entityNum, permItems);
        // 将List转换为树
        root = transDynaToTreeNode(authorOrg, root, rightids);
        if (root == null) {
            return null;
        }
        return root;
    }
    
    /**
     * Loads the rows itself and, unlike the method above, prunes leaves that lack rights before
     * returning the root's first child.
     */
    public static AuthorOrgTreeNode getAuthorOrgTreeNode(AuthorOrgTreeNode root, Map<Long, Long> rightids,Long orgid){
        DynamicObjectCollection authorOrg = getAuthorOrgDyna(orgid);
        // 将List转换为树
        root = transDynaToTreeNode(authorOrg, root, rightids);
        if (root == null) {
            return null;
        }
        //剔除没有最终权限的树子节点，组织间节点有权限保留
        Set<AuthorOrgTreeNode> leafnodes = new HashSet<AuthorOrgTreeNode>();
        // Leaves are collected first and removed afterwards, so no children list is changed while
        // the recursion is still walking it.
        getLeafNodes(root, leafnodes);
        //树是否显示根据数据权限来定义
        checkAuthorOrgWithRight(leafnodes);
       
        return root;
    }
    

    /**
     * Unions the permitted orgs of the current user over every permission item; the map is used as
     * a set, with each id as both key and value.
     */
    public static Map<Long, Long> getRightOrgMap(IFormView view, String entityNum,List<String> permItems) {
    	 String appId = AppMetadataCache.getAppInfo(view.getFormShowParameter().getAppId()).getId();
    	 Map<Long, Long> rightids = new HashMap<>();
    	 for (String permItemId : permItems) {
    		 List<Long> ids = PermissionServiceHelper.getAllPermissionOrgs(UserUtils.getUserId(), appId,entityNum,permItemId);
    		 for (Long orgId : ids) {
    			 rightids.put(orgId,orgId );
         	}
	     }
    	 return rightids;
    }
    
    
    private static DynamicObjectCollection getAuthorOrgDyna(Long orgid) {
    	//指定 id 查询，自己及子节点全都显示
    	String selectFields = "org.id as id,org.number as number,org.name as name,parent,longnumber,isleaf";
    	// Zero selects the whole view; any other id selects that org plus its descendants, and
    	// throws when the org row no longer exists.
    	if (orgid !=0) {
    		//组织范围         	
    		QFilter orgidqfilter = new QFilter("org.id","=" , orgid);
    		//查询登录组织
    		DynamicObject orgdyn = QueryServiceHelper.queryOne("bos_org_structure", selectFields, new QFilter[] { orgidqfilter });
    		if (orgdyn ==null) {
    			throw new KDBizException(ResManager.loadKDString("用户登录组织已经不存在。",
						"AuthorOrgTreeNodeBuilder_0", "epm-eb-common",  new Object[0]));
    		}
    		//模糊查询子节点
    		QFilter longnumberqfilter = new QFilter("longnumber","like" , orgdyn.getString("longnumber")+systemSeparator+"%");
    		QFilter viewqfilter = new QFilter("view","=" ,Integer.valueOf("1"));
    		//查询组织和子节点
         	DynamicObjectCollection dynamicObject = QueryServiceHelper.query("bos_org_structure", selectFields, new QFilter[] { longnumberqfilter,viewqfilter });
         	dynamicObject.add(orgdyn);
         	return dynamicObject;
  		}
    	
    	QFilter viewqfilter =new QFilter("view","=" ,Integer.valueOf("01")).and("org.enable","=" ,Integer.valueOf("1"));
     	DynamicObjectCollection dynamicObject = QueryServiceHelper.query("bos_org_structure", selectFields, new QFilter[] {viewqfilter });        
    	return dynamicObject;
    }
    
    public static List<Long> search(String searchText) {
    	// Empty text returns an empty list without querying; otherwise matches enabled, unfrozen
    	// administrative orgs whose name contains the text, ordered by long number.
    	if (StringUtils.isEmpty(searchText)) {
			return Collections.emptyList();
		}
	
		String selectFields = "org.id";
		QFilter viewqfilter = new QFilter("view" , "=" ,
				Long.parseLong(OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType())).
				and("org.enable" , "=" , "1")
				.and("isfreeze" , "!=" , "1");//组织已启用
		viewqfilter = viewqfilter.and("org.name", "like", "%"+searchText+"%");
        List<Long> ids = new ArrayList<>(16);
        // The DataSet is closed by try-with-resources even if reading a row fails.
        try (DataSet ds = QueryServiceHelper.queryDataSet("searchText","bos_org_structure", selectFields, viewqfilter.toArray(), "longnumber" , -1)){
        	while(ds != null && ds.hasNext()){
        		ids.add(ds.next().getLong(0));
        	}
        }
		
		return ids;
    }
    /**
     *仅获取可用、是行政即可 
     */
    public static List<Long> getAuthorOrgParentIds(Long currNodeId) {
    	// An id rejected by IDUtils, or an org not found in the administrative view, yields an
    	// empty list.
    	List<Long> parentIds = new ArrayList<>(10);
    	if(IDUtils.isNotNull(currNodeId)){
	    	String selectFields = "longnumber";
			QFilter viewqfilter = new QFilter("view" , "=" ,
					Long.parseLong(OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType())).
					and("org.id", "=", currNodeId);
			DynamicObject thisOrg = QueryServiceHelper.queryOne("bos_org_structure", selectFields, viewqfilter.toArray());
			if(thisOrg != null){
				// Example: "A!B!C" splits into A, B, C; the loop skips the last segment, so ids
				// are looked up for numbers A and B only, ordered by long number.
				String[] lns = thisOrg.getString("longnumber").split(systemSeparator);
				Set<String> pnumbers = new HashSet<>(lns.length);
				for(int i = 0 ; i < lns.length - 1 ; i++){//忽略自身编码
					pnumbers.add(lns[i]);
				}
				if(!pnumbers.isEmpty()){
					viewqfilter = new QFilter("view" , "=" ,
							Long.parseLong(OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType())).
							and("org.number", "in", pnumbers);//忽略自身编码
					DynamicObjectCollection dynamicObject = QueryServiceHelper.query("bos_org_structure", "org.id",
								new QFilter[] {viewqfilter}, "longnumber");
					if(dynamicObject != null){
						dynamicObject.forEach(f -> parentIds.add(f.getLong("org.id")));
					}
				}
			}
    	}
        return parentIds;
    }
    
    /**
     * Full load returns every enabled, unfrozen administrative org sorted by long number.
     * Otherwise only the children of parentId are returned, with a null parent treated as 0.
     */
    public static DynamicObjectCollection getAuthorOrgDynaexcute(Long parentId , boolean isFullLoad) {
    	//无指定id，全部树只到子节点
		String selectFields = "org.id as id,org.number as number,org.name as name,parent,longnumber,isleaf";
		QFilter viewqfilter = new QFilter("view" , "=" ,
				Long.parseLong(OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType())).
				and("org.enable" , "=" , "1")
				.and("isfreeze" , "!=" , "1");//组织已启用
		if(isFullLoad){
			DynamicObjectCollection dynamicObject = QueryServiceHelper.query("bos_org_structure", selectFields,
					new QFilter[] {viewqfilter}, "longnumber");//按长编码排序
			return dynamicObject;
		}else{//非全局加载，则只加载第一级
			parentId = IDUtils.isNull(parentId) ? 0L : parentId;
			viewqfilter = viewqfilter.and("parent" , "=" , parentId);
			DynamicObjectCollection dynamicObject = QueryServiceHelper.query("bos_org_structure", selectFields,
					new QFilter[] {viewqfilter}, "longnumber");//按长编码排序
			//如果是根节点情况，则需要基于取得的父组织再取一次子节点确认是否叶子节点
			if(IDUtils.isNull(parentId) && dynamicObject != null && !dynamicObject.isEmpty()){
				viewqfilter =new QFilter("view" , "=", Long.parseLong(OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType()))
						.and("org.enable" , "=" , "1")
						.and("isfreeze" , "!=" , "1");//组织已启用
				Set<Long> parentIds = new HashSet<>(dynamicObject.size());
				// The children of non-leaf root rows are appended to the same collection, so the
				// leaf reset below covers both levels.
				dynamicObject.forEach(f -> {
					if(!f.getBoolean("isLeaf")){
						parentIds.add(f.getLong("id"));
					}
				});
				if(!parentIds.isEmpty()){
					viewqfilter = viewqfilter.and("parent", "in", parentIds);
					DynamicObjectCollection _dynamicObject = QueryServiceHelper.query("bos_org_structure", selectFields,
							new QFilter[] {viewqfilter}, "longnumber");//按长编码排序
					if(_dynamicObject != null && !_dynamicObject.isEmpty()){
						dynamicObject.addAll(_dynamicObject);//合并为一个集合
					}
				}
			}
			//加载最终集合后，再重置是否叶子节点
			if(dynamicObject != null && !dynamicObject.isEmpty()){
				// Recomputes leaf flags from real data. Ids of rows flagged non-leaf are checked
				// for enabled, unfrozen children; a row not found as a parent becomes a leaf.
				// Example: row 5 is flagged non-leaf but all its children are frozen, so 5 is not
				// returned and row 5 ends as a leaf.
				Set<Long> parentIds = new HashSet<>(dynamicObject.size());
				dynamicObject.forEach(f -> {
					if(!f.getBoolean("isLeaf")){
						parentIds.add(f.getLong("id"));
					}
				});
				//确认哪些父节点确实有子节点
				if(!parentIds.isEmpty()){
					viewqfilter =new QFilter("view" , "=",
							Long.parseLong(OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType()))
							.and("org.enable" , "=" , "1")
							.and("isfreeze" , "!=" , "1");//组织已启用
					viewqfilter = viewqfilter.and("parent", "in", parentIds);
					try(DataSet ds = ORM.create().queryDataSet("queryParentIds",
							"bos_org_structure", "parent",
							viewqfilter.toArray(), null , -1 , WithDistinctable.get())){
						// Cleared before refilling so the set holds only confirmed parents, not
						// the candidates.
						parentIds.clear();
						while(ds != null && ds.hasNext()){
							parentIds.add(ds.next().getLong("parent"));
						}
					}
				}
				for(DynamicObject obj : dynamicObject){
					// Rows already flagged as leaves were never queried, so they stay leaves; when
					// no row was a candidate, every row ends as a leaf.
					obj.set("isleaf", !parentIds.contains(obj.getLong("id")));
				}
			}
			return dynamicObject;
		}
    }
    /**
     * 取得组织最小级次
     * **/
	public static List<DynamicObject> getMinDynamicObject(DynamicObjectCollection dynamicObjects , List<DynamicObject> list1) {
		// Keeps the rows with the smallest level, adds them to list1, then removes them and every
		// row whose long number starts with theirs from the input collection, which is mutated.
		// Example: A (level 1), A!B (level 2) and C!D (level 2): the first pass keeps A and
		// removes A and A!B; the recursion then keeps C!D. A row with a larger level than the kept
		// rows matches neither branch and is skipped.
		List<DynamicObject> list = new ArrayList<>();
		for(DynamicObject dcs :dynamicObjects){
			if(list.size()==0){
				list.add(dcs);
			}else{
				for(int i=0; i < list.size(); i++){
					if(list.get(i).getInt("level") > dcs.getInt("level")){
						list.clear();
						list.add(dcs);
						break;
					}else if(list.get(i).getInt("level") == dcs.getInt("level")){
						list.add(dcs);
						break;
					}
				}
			}
		}
		for(DynamicObject dcs :list){
			String longnumber = dcs.getString("longnumber");
			list1.add(dcs);
			//去除以该长编码开头的组织
			dynamicObjects.removeIf(dcs1 -> 
				dcs1.getString("longnumber").startsWith(longnumber));
		}
		// Recursion runs on the rows that remain, so their top orgs are added as well.
		if(dynamicObjects.size()!=0){
			getMinDynamicObject(dynamicObjects, list1);
		}
		return list1;
	}
	
	/**
	 * A node with children is always descended into, whatever its own right flag, so only leaves
	 * can be collected here.
	 */
	private static void getLeafNodes(AuthorOrgTreeNode root, Set<AuthorOrgTreeNode> leafnodes) {
		// 是树的叶子节点，且对应没有最终的权限
		if (root.isLeaf() && !root.getHasRight()) {
			leafnodes.add(root);
		} else {
			for (Object node : root.getChildren()) {
				getLeafNodes((AuthorOrgTreeNode) node, leafnodes);
			}
		}

	}
	
	//去除没有最终权限的叶子结点，父节点中没有最终权限的节点
	private static void checkAuthorOrgWithRight(Set<AuthorOrgTreeNode> leafnodes) {
	
		// Each removed leaf triggers an upward check, so a chain of ancestors without rights that
		// become childless is removed as well.
		for(AuthorOrgTreeNode node : leafnodes) {
			node.getParent().removeChild(node);
			//检查父节点
			checkParentRight(node.getParent());
		}
	}
	
	private static void checkParentRight(AuthorOrgTreeNode parent){
		if(parent==null) {
			return;
		}
		
		// The walk stops at the first ancestor that has a right or still has children.
		if(!parent.getHasRight() && parent.isLeaf()) {
				AuthorOrgTreeNode parent_parent = parent.getParent();
				if(parent_parent!=null) {
				   parent_parent.removeChild(parent);
				}
				checkParentRight(parent_parent);
		}
		
	}
    
	/**
     * 将数据库返回的数据转换成树结构
     *
     *
     * @param authorOrg
     * 		数据库返回数据
     * @param parent
     * 		最终的树结构root节点
     * @param rightOrgids
     * 		有最终权限的组织的id和id构成的Map
     * @return parent的第一个孩子节点，没有孩子时返回null
     */
    private static AuthorOrgTreeNode transDynaToTreeNode(DynamicObjectCollection authorOrg, AuthorOrgTreeNode parent, Map<Long, Long> rightOrgids) {
        // key : 数据的parentId, value : 当该id作为parent时自身数据会放在value中
        Map<Long, Set<AuthorOrgTreeNode>> allnodes = new HashMap<>();
        // Groups rows by parent id; LinkedHashSet keeps the query order of siblings.
        for (DynamicObject obj : authorOrg) {
        	Long parentid = obj.getLong("parent");
            Set<AuthorOrgTreeNode> childs = allnodes.computeIfAbsent(parentid, k -> new LinkedHashSet<>());
            AuthorOrgTreeNode child = new AuthorOrgTreeNode( obj.getLong("id") ,obj.getString("name"),obj.getString("number"));
            child.setLongNumber(obj.getString("longnumber"));
            child.setIsleaf(obj.getBoolean("isleaf"));
            // A top org that names itself as parent would otherwise be its own child, and the
            // recursion from its id would never end.
            if ( !child.getId().equals( parentid) ) {
            	//排除顶级组织自己定义自己为父组织
                childs.add(child);
            }
        }
       
        // Only rows reachable from the root's id are attached; rows under any other parent id are
        // left out of the tree.
        recursiveTransDynaToTreeNode(parent, rightOrgids, allnodes);
        //有可能返回集合为空
        if (parent.getChildren() == null || parent.getChildren().size() == 0) {
        	return null;
        }
       
        // Returns the root's first child rather than the root itself, so callers get the first top
        // org.
        return parent.getChildren().get(0);
    }
    
    /**
     * 给pareant构造一下孩子节点，并根据最终权限组织标记节点是否有权限。
     * @param parent
     * 		用于构成孩子节点的数据
     * @param rightOrgids
     * 		被操作对象所属组织的最终权限组织id构成的Map
     * @param allnodes
     * 		从数据库查询出的所有组织按照父级id分类
     */
    private static void recursiveTransDynaToTreeNode(AuthorOrgTreeNode parent, Map<Long, Long> rightOrgids,
                                                  Map<Long, Set<AuthorOrgTreeNode>> allnodes) {
    	// Children are looked up by this node's id in the grouped map, so the recursion follows
    	// parent links down from the root.
    	Long id = parent.getId();
    	Set<AuthorOrgTreeNode> childs = allnodes.get(id);
    	if (childs == null || childs.size() <= 0) {
    		// 找不到孩子返回
    		return;
    	}
    	for(AuthorOrgTreeNode child :childs) {
    		// 在rightOrgids中找到了child的id，说明该组织在最终权限中
    		child.setParent(parent);
    		if(rightOrgids.get(child.getId()) != null) {
    			child.setHasRight(true);
    		} 
    		// The parent is flagged only inside the loop, so a node in the map is marked only when
    		// it has at least one child row. Leaves get their flag through the child check above.
    		if(rightOrgids.get(parent.getId())!=null) {
    			// parent组织本身在最终权限中
    			parent.setHasRight(true);
    		}
    		parent.addChild(child);
    		recursiveTransDynaToTreeNode(child, rightOrgids, allnodes);
    	} 
    }
}
