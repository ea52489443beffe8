/*
 * Maps authorized-org tree nodes onto rows of the "treeentryentity" entry for a parameter-control
 * form, under the virtual-model lazy tree contract. Callers set it up through chained setters:
 * three maps from org number to a flag, an optional loader for subtrees not yet in memory, and the
 * virtual-model switch. doFillEntryRow copies the node fields and resolves each flag from the
 * node's own entry or from the nearest ancestor in its long number. findNodeCascadeSuper can ask
 * the loader to add a missing node before it builds the path from root to node.
 */
package kd.epm.eb.common.lazytree.paramterControl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.lazytree.ITreeNode;
import kd.epm.eb.common.lazytree.IVirtualModelLazyTreeHandle;
import kd.epm.eb.common.lazytree.LazyTreeUtils;
import kd.epm.eb.common.tree.model.AuthorOrgTreeNode;
import kd.epm.eb.common.tree.model.AuthorOrgTreeNodeBuilder;

public class ParamterControlLazyTreeHandler implements IVirtualModelLazyTreeHandle {

    private String billName;

    // key-orgNumber, value-是否启用
    private Map<String,Boolean> balanceMap = new HashMap<>( 16);
    /**
     * Keyed like balanceMap; it feeds the showcheckmempermission column.
     */
    private Map<String, Boolean> checkMemPermissionMap = new HashMap<>( 16);
    /**
     * Keyed like balanceMap; it feeds the showbeyondmessage column.
     */
    private Map<String, Boolean> beyondMessageMap = new HashMap<>( 16);

    //子节点动态加载回调
    private IParameterControlLazeLoadHandler loadHandler = null;

    /**
     * Stays true unless setVirtualModel(false) is called.
     */
    private boolean isVirtualModel = true;

    public ParamterControlLazyTreeHandler(String billName) {
        this.billName = billName;
    }

    /**
     * Replaces the default empty map; null is accepted and handled as a map with no entries.
     */
    public ParamterControlLazyTreeHandler setBalanceMap(Map<String, Boolean> balanceMap) {
        this.balanceMap = balanceMap;
        return this;
    }

    public ParamterControlLazyTreeHandler setCheckMemPermissionMap(Map<String, Boolean> checkMemPermissionMap) {
        this.checkMemPermissionMap = checkMemPermissionMap;
        return this;
    }

    public ParamterControlLazyTreeHandler setBeyondMessageMap(Map<String, Boolean> beyondMessageMap) {
        this.beyondMessageMap = beyondMessageMap;
        return this;
    }

    /**
     * Used only by findNodeCascadeSuper when a lookup misses; with null, only nodes already in the
     * tree can be found.
     */
    public ParamterControlLazyTreeHandler setLoadHandler(IParameterControlLazeLoadHandler loadHandler) {
        this.loadHandler = loadHandler;
        return this;
    }

    public ParamterControlLazyTreeHandler setVirtualModel(boolean isVirtualModel) {
        this.isVirtualModel = isVirtualModel;
        return this;
    }

    @Override
    public boolean isVirtualModel() {
        return isVirtualModel;
    }

    @Override
    public String getEntryKey() {
        return "treeentryentity";
    }

    @Override
    public void doFillEntryRow(DynamicObject row, ITreeNode tree) {
        // The handler works only on AuthorOrgTreeNode trees; any other node type fails this cast.
        AuthorOrgTreeNode entityTree = (AuthorOrgTreeNode) tree;
        row.set("id", entityTree.getId());
        row.set("administrativeorg", entityTree.getName());
        row.set("isinfluential",entityTree.getHasRight());
        row.set("billname", billName);
        row.set("orgnumber",entityTree.getNumber());
        row.set("longnumber",entityTree.getLongNumber());
        row.set("orgid",entityTree.getId());

        setTreeNodeControlParamValue(row,entityTree,balanceMap,"showebbalance");
        setTreeNodeControlParamValue(row,entityTree,checkMemPermissionMap,"showcheckmempermission");
        setTreeNodeControlParamValue(row,entityTree,beyondMessageMap,"showbeyondmessage");

        AuthorOrgTreeNode parent = entityTree.getParent();
        // A node without a parent gets -1 as its parent id, which marks a top-level row.
        if (parent == null) {
            row.set("parent", -1);
        } else {
            row.set("parent", parent.getId());
        }
    }

    /**
     * Sets the column from the node's own number first, then from the nearest ancestor segment of
     * its long number. If the long number has one segment and there is no own entry, the column is
     * left unset.
     */
    private void setTreeNodeControlParamValue(DynamicObject row, AuthorOrgTreeNode entityTree, Map<String, Boolean> controlParamMap, String ShowEbBalance) {
        if (controlParamMap != null && controlParamMap.containsKey(entityTree.getNumber())) {
            row.set(ShowEbBalance, controlParamMap.get(entityTree.getNumber()));
        } else {
            String longnumber = entityTree.getLongNumber();
            String[] split = longnumber.split("!");
            if (split.length >= 2) {
                // Walks from the second-to-last segment toward the first, so nearer ancestors win.
                // For "A!B!C" with only A mapped to true: k=1 misses on B and writes false, then
                // k=0 hits A and writes true.
                for (int k = split.length - 2; k >= 0; k--) {
                    if(controlParamMap != null && controlParamMap.containsKey(split[k])){
                        row.set(ShowEbBalance, controlParamMap.get(split[k]));
                        break;
                    } else {
                        row.set(ShowEbBalance, false);
                    }
                }
            }
        }
    }

    @Override
    public boolean match(ITreeNode treeNode, String text) {
        AuthorOrgTreeNode entityTree = (AuthorOrgTreeNode) treeNode;
        return entityTree.getName().contains(text);
    }

    @Override
    public List<ITreeNode> findNodeCascadeSuper(Long currNodeId, ITreeNode rootNode) {
        ITreeNode currNode = LazyTreeUtils.getChildNodeByNodeId(currNodeId, rootNode);

        //子树没加载，动态加载子节点
        if (currNode == null && rootNode != null && this.loadHandler != null) {
            loadHandler.loadTreeNodeChildren(currNodeId, rootNode);
            // Retries after loading; if the node is still missing, the loop below is skipped and
            // an empty list is returned.
            currNode = LazyTreeUtils.getChildNodeByNodeId(currNodeId, rootNode);
        }

        AuthorOrgTreeNode entityTree = (AuthorOrgTreeNode) currNode;
        List<ITreeNode> treeNodes = new ArrayList<>(16);
        while (entityTree != null) {
            treeNodes.add(entityTree);
            entityTree = entityTree.getParent();
        }
        // Parent links give the path leaf-first, so reversing puts the root first: C under B under
        // A becomes [A, B, C].
        Collections.reverse(treeNodes);
        return treeNodes;
    }

    @Override
    public List<Long> searchMember(String searchText){
        // Search goes through the builder's own lookup, not through the loaded tree.
        return AuthorOrgTreeNodeBuilder.search(searchText);
    }
}
