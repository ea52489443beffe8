package kd.epm.eb.business.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the parent chain of a member in a member tree.
 */
public class QueryTreenodeHelper {

    private QueryTreenodeHelper() {
    }

    /**
     * All members of the dimension of the model, each as {"id", "parentid", "number"} (ids as
     * text).
     */
    public static List<Map<String, String>> getallnode(String entityname, Long dimensionid, Long modelid) {
        QFilter filter = new QFilter("model", "=", modelid);
        filter.and("dimension", "=", dimensionid);
        DynamicObjectCollection rows = QueryServiceHelper.query(entityname, "id,parent.id,number", filter.toArray());
        List<Map<String, String>> nodes = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Map<String, String> node = new HashMap<>(4);
            node.put("id", String.valueOf(row.getLong("id")));
            // A member without a parent gives "0" here. That is not an id in the tree, so the
            // chain walk stops at it.
            node.put("parentid", String.valueOf(row.getLong("parent.id")));
            node.put("number", row.getString("number"));
            nodes.add(node);
        }
        return nodes;
    }

    /**
     * Adds to parentList the ids of the node's parent, its parent's parent and so on up to the top
     * node, nearest first, and returns the list. A node that is not in the tree has no parents.
     */
    public static List<String> queryAllParentNodeList(String nodeid, List<String> parentList, List<Map<String, String>> treeList) {
        // Maps id to parent id. If an id appears twice, the node listed last wins.
        Map<String, String> parentById = new HashMap<>(treeList.size());
        for (Map<String, String> node : treeList) {
            parentById.put(node.get("id"), node.get("parentid"));
        }
        // A node missing from treeList gives null here, and parentList comes back unchanged.
        String parentId = parentById.get(nodeid);
        // A parent id outside the tree (0 for a top node) ends the chain; a chain that comes back
        // to a node already listed ends there too.
        while (parentId != null && parentById.containsKey(parentId) && !parentList.contains(parentId)) {
            // Ids already in a parentList that was passed in non-empty also stop the walk.
            parentList.add(parentId);
            parentId = parentById.get(parentId);
        }
        return parentList;
    }
}
