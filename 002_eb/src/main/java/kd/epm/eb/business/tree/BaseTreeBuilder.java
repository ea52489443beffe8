/*
 * Base for builders that fill a form tree control and load its children step by step. buildTree
 * creates the root through getRoot and caches it in the page cache under getCacheTreeKey. It then
 * replaces the control's nodes, focuses and clicks the focus node, and calls afterBuilderTree.
 * stepLoadTree reads that cached root, fills in children through the subclass's getChildrenNode,
 * pushes them to the control and caches the root again. Subclasses provide the cache key, the
 * children and the permission rules, while the other hooks do nothing by default. Timings are
 * gathered in LogStats and logged when each build or load ends.
 */
package kd.epm.eb.business.tree;

import com.alibaba.fastjson.annotation.JSONField;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.f7.TreeViewListenerHelper;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.TreeNodeUtils;

import org.jetbrains.annotations.NotNull;

public abstract class BaseTreeBuilder {

    public final static Log log = LogFactory.getLog(BaseTreeBuilder.class);
    //某些主体权限不需计算
    protected static final String DEFAULT_CANT_CHECK_PERM = "cp";

    private LogStats stats;

    public void setStats(LogStats logStats){
        this.stats = logStats;
    }

    /**
     * Creates default stats lazily when none were set, so callers never get null.
     */
    protected LogStats getStats(){
        if(this.stats == null){
            this.stats = new LogStats("budget-log : ");
        }
        return this.stats;
    }

    /**
     * Set only by buildTree; the stepLoadTree methods take the control as an argument and do not
     * store it.
     */
    private TreeView treeView = null;

    protected void setTreeView(TreeView treeView) {
        this.treeView = treeView;
    }

    protected TreeView getTreeView() {
        return this.treeView;
    }

    /**
     * focusNode writes through getPageCache, so it must run after buildTree has set the cache.
     */
    private IPageCache pageCache = null;

    protected void setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    protected IPageCache getPageCache() {
        return this.pageCache;
    }

    //treeview初始化时是否显示根节点
    private boolean showRoot = true;

    public void setShowRoot(boolean showRoot) {
        this.showRoot = showRoot;
    }

    public boolean isShowRoot() {
        return showRoot;
    }

    //已初始化的节点，在分步加载数据时主动选择上
    private Set<Long> showSelectedIds = null;

    /**
     * Callers of buildTree and stepLoadTree overwrite this only with a non-empty set, so an
     * earlier value stays when null or empty is passed.
     */
    public void setShowSelectedIds(Set<Long> showSelectedIds) {
        this.showSelectedIds = showSelectedIds;
    }

    public Set<Long> getShowSelectedIds() {
        return showSelectedIds;
    }

    //已选择的树节点，在分步加载数据时主动选择上
    @JSONField(serialize = false, deserialize = false)
    private List<TreeNode> selected = Lists.newLinkedList();

    @JSONField(serialize = false, deserialize = false)
    protected List<TreeNode> getSelected() {
        return selected;
    }

    /**
     * Returns clones from TreeNodeUtils.getBaseClone rather than the stored selected nodes.
     */
    protected List<TreeNode> getSelectedClone(){
        return TreeNodeUtils.getBaseClone(this.getSelected());
    }

    public static void registerNodeListener(@NotNull TreeView treeView, @NotNull TreeNodeClickListener listener) {
        treeView.addTreeNodeClickListener(listener);
    }

    public static void registerNodeCheckListener(@NotNull TreeView treeView, @NotNull TreeNodeCheckListener listener) {
        treeView.addTreeNodeCheckListener(listener);
    }

    public static void registerQueryListener(@NotNull TreeView treeView, @NotNull TreeNodeQueryListener listener) {
        treeView.addTreeNodeQueryListener(listener);
    }

    public TreeNode buildTree(@NotNull TreeView treeView, @NotNull IPageCache pageCache) {
        return buildTree(treeView, pageCache, null);
    }


    /**
     * The stats are logged in finally, so timings are written even when a subclass hook throws.
     */
    public TreeNode buildTree(@NotNull TreeView treeView, @NotNull IPageCache pageCache, Set<Long> selectNodeIds) {

        getStats().addInfo("begin-buildTree");
        setTreeView(treeView);
        setPageCache(pageCache);
        if (selectNodeIds != null && !selectNodeIds.isEmpty()){
            setShowSelectedIds(selectNodeIds);
        }
        try {
            TreeNode root = getRoot(pageCache);
            //根据树形类别分不同的缓存key
            this.cacheNode(pageCache, getCacheTreeKey(), root);
            // Clearing first keeps a rebuild from adding a second copy of the tree.
            treeView.deleteAllNodes();
            treeView.setRootVisible(isShowRoot());
            treeView.addNode(root);

            TreeNode node = getFocusNode(root);

            // The focus node is the root unless a subclass overrides getFocusNode.
            treeView.expand(node.getId());
            this.focusNode(treeView, node);

            nodeClick(treeView, node);
            afterBuilderTree(treeView);
            return root;
        } finally {
            getStats().addInfo("end-buildTree");
            log.info(getStats().toString());
        }
    }

    protected TreeNode getFocusNode(TreeNode root) {
        return root;
    }

    protected void focusNode(TreeView treeView, TreeNode node) {
        if ( treeView != null && node!=null){
            treeView.focusNode(TreeNodeUtils.getBaseClone(node));
            // Stores the focused node id, and its "dt" data when present, in the page cache.
            getPageCache().put("NODE_MEMBER_CACHE_SELECT", node.getId());
            Object dataType = this.getNodeData(node, "dt");
            if ( dataType!=null ){
                getPageCache().put("NODE_MEMBER_CACHE_SELECT_DT",(String) dataType);
            }
        }
    }

    /**
     * Returns null when the node is null or its data is not a Map.
     */
    protected Object getNodeData(TreeNode node, String dataKey) {
        if (node == null) {
            return null;
        }
        Object result=null;
        if(node.getData() instanceof Map){
            Map nodeData = (Map)node.getData();
            result = nodeData.get(dataKey);
        }
        return result;

    }

    //点击后，自动定位
    protected void nodeClick(TreeView treeView, TreeNode node) {

    }

    /**
     * Key under which buildTree caches the root.
     */
    public abstract String getCacheTreeKey();

    private String treeKey = null;

    /**
     * Returns this so calls can be chained. The value is separate from getCacheTreeKey.
     */
    public BaseTreeBuilder setTreeKey(String treeKey) {
        this.treeKey = treeKey;
        return this;
    }

    public String getTreeKey() {
        return this.treeKey;
    }

    /**
     * The default root has id "root" and an empty parent id; subclasses override this to build
     * real data.
     */
    protected TreeNode getRoot(@NotNull IPageCache pageCache) {
        return createNode("", "root", "root");
    }

    protected TreeNode createNode(String parentId, String id, String text) {
        return new EbTreeNode(parentId,id,text);
    }

    protected void cacheNode(@NotNull IPageCache pageCache, String cacheKey, TreeNode root) {
        F7TreeUtils.cacheTreeNodeData(pageCache, cacheKey, root, this.getStats());
    }

    protected void cacheNodeData(@NotNull IPageCache pageCache, String cacheKey, List<TreeNode> nodes) {
        F7TreeUtils.cacheData(pageCache, cacheKey, nodes, this.getStats());
    }

    protected void cacheData(@NotNull IPageCache pageCache, String cacheKey, Object object) {
        F7TreeUtils.cacheData(pageCache, cacheKey, object, this.getStats());
    }

    protected TreeNode getCacheData(@NotNull IPageCache pageCache, @NotNull String cacheKey) {
        return F7TreeUtils.getCacheTreeNodeData(pageCache, cacheKey, this.getStats());
    }

    protected void afterBuilderTree(@NotNull TreeView treeView ) {
    }

    /**
     * 分步加载树节点数据
     * @param treeView      树控件
     * @param nodeIds       需要加载节点路径Id信息
     * @param cacheKey      树节点缓存key
     * @param focusNodeId 需要添加焦点的节点
     * @param selectNodeIds  主动选中的节点
     * @param pageCache     树节点缓存控件
     */
    public void stepLoadTree(@NotNull TreeView treeView, @NotNull List<String> nodeIds, @NotNull String cacheKey, String focusNodeId, Set<Long> selectNodeIds, @NotNull IPageCache pageCache) {
        //构建树形节点
        getStats().addInfo("begin-stopLoad-tree");
        // stepLoadTree needs a root cached earlier under cacheKey, normally by buildTree; a cache
        // miss throws.
        TreeNode root = getCacheData(pageCache, cacheKey);
        if (root == null) {
            throw new KDBizException(ResManager.loadKDString("树节点数据缓存加载为空。", "BaseTreeBuilder_1", "epm-eb-business", new Object[0]));
        }
        if (selectNodeIds != null && !selectNodeIds.isEmpty()){
            setShowSelectedIds(selectNodeIds);
        }

        List<TreeNode> checkedNodes = new ArrayList<>();
        try {
            String parentId = null;
            //更新或添加节点到树节点
            for(String nodeId : nodeIds){
                // nodeIds is a path from top to bottom; parentId carries the previous id so
                // limitSearch can attach a node that is not yet in the tree.
                TreeNode node = root.getTreeNode(nodeId);
                //节点不存在，增加节点
                if(node == null) {
                    this.limitSearch(treeView, root, nodeId, parentId, pageCache,checkedNodes);
                    node = root.getTreeNode(nodeId);
                }


                // An empty child list means not yet loaded and null means a leaf. Each node is
                // loaded once, because after loading its list is either non-empty or set to null.
                if (node != null && node.getChildren() != null && node.getChildren().isEmpty()){
                    List<TreeNode> children = getChildrenNode(node, root, pageCache);
                    if (children.isEmpty()){
                        node.setChildren(null);
                        treeView.updateNode(node);
                    }else{
                        node.addChildren(children);
                        treeView.addNodes(children);
                    }
                    // By default this returns the whole selected list whatever the children are,
                    // so those nodes are checked on every load.
                    List<TreeNode> checked = getCheckedChildrenNode(children);
                    if (CollectionUtils.isNotEmpty(checked) ){
                        checkedNodes.addAll(checked );
                    }
                }

                parentId = nodeId;
            }

            //加载焦点节点
            parentId = null;
            // The focus node's parent is the last path id, or getDatasetid when the path is empty,
            // which is null by default.
            if (nodeIds.isEmpty() ) {
                parentId = this.getDatasetid(focusNodeId);
            } else {
                parentId = nodeIds.get(nodeIds.size()-1);
            }
            this.limitSearch(treeView, root, focusNodeId, parentId, pageCache,checkedNodes);

            //同步树节点折叠展开状态
            TreeViewListenerHelper.notifyFoldingStatus(treeView, new ArrayList<>(nodeIds), Lists.newArrayList());

            //加载选中节点到树控件上
            if (CollectionUtils.isNotEmpty(checkedNodes) ){
                treeView.checkNodesWithoutChild(TreeNodeUtils.getBaseClone(checkedNodes));
            }
            //更新缓存中的树数据
            F7TreeUtils.cacheTreeNodeData(pageCache, cacheKey, root, this.getStats());

            //设置焦点
            if (focusNodeId != null){
                TreeNode focusNode = root.getTreeNode(focusNodeId);
                if (focusNode != null){
                    treeView.focusNode(focusNode);
                }
            }

        } finally {
            getStats().addInfo("end-stopLoad-tree");
            log.info(getStats().toString());
        }
    }

    protected String getDatasetid(String focusNodeId) {
        return null;
    }

    protected void limitSearch(TreeView treeView, TreeNode root, String nodeId, String parentId, @NotNull IPageCache pageCache, List<TreeNode> checkedNodes) {

    }

    /**
     * Works on a given root without a control: it only fills unloaded children and caches the
     * root, with no limitSearch, check or focus step.
     */
    public void stepLoadTree(@NotNull TreeNode root, @NotNull List<String> nodeIds, @NotNull String cacheKey, Set<Long> selectNodeIds, @NotNull IPageCache pageCache) {
        //构建树形节点
        getStats().addInfo("begin-stopLoad-tree");
        if (selectNodeIds != null && !selectNodeIds.isEmpty()){
            setShowSelectedIds(selectNodeIds);
        }

        try {

            //增加子节点到树节点
            for(String nodeId : nodeIds){
                TreeNode node = root.getTreeNode(nodeId);
                if (node != null && node.getChildren() != null && node.getChildren().isEmpty()){
                    List<TreeNode> children = getChildrenNode(node, root, pageCache);
                    if (children.isEmpty()){
                        node.setChildren(null);
                    }else{
                        node.addChildren(children);
                    }
                }
            }

            F7TreeUtils.cacheTreeNodeData(pageCache, cacheKey, root, this.getStats());
        } finally {
            getStats().addInfo("end-stopLoad-tree");
            log.info(getStats().toString());
        }
    }

    /**
     * 获取节点子节点
     * @param node          父节点
     * @param root          根节点
     * @param pageCache     页面缓存对象
     * @return              子节点
     */
    protected abstract List<TreeNode> getChildrenNode(TreeNode node, TreeNode root, IPageCache pageCache);

    /**
     * 加载树节点子节点，进行值参数选中初始化
     * @param children      树节点子节点列表
     * @return              选择值参数
     */
    protected List<TreeNode> getCheckedChildrenNode(List<TreeNode> children) {
        return this.getSelected();
    }

    //需要判断是否具有权限
    protected boolean hasVerifyPermission(@NotNull Map<String,Object> nodeData){
        // Nodes whose data carries the "cp" key skip the permission check.
        if ( nodeData.containsKey(DEFAULT_CANT_CHECK_PERM)){
            return false;
        }
        return true;
    }

    // 是否加载了权限信息
    private boolean unLoadPermission = true;

    private Set<Long> permissions = null;

    /**
     * Loads the permission set on first use. A null set allows every member; otherwise only listed
     * ids pass. Example: with {1, 2}, member 3 returns false. When isVerifyPermission is false,
     * every member passes.
     */
    protected boolean verifyPermission(@NotNull Long memberId){
        if ( isVerifyPermission()) {
            if ( unLoadPermission) {
                permissions = loadPermission();
                unLoadPermission = false;
            }
            return permissions==null || permissions.contains(memberId);
        }
        return true;
    }

    //是否需要确认权限
    protected abstract boolean isVerifyPermission();

    //加载当前用户权限集合
    protected abstract Set<Long> loadPermission();
}
