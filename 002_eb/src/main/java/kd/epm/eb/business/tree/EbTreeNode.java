/*
 * Tree node that starts with an empty parent, id and text, clears its long text, and ignores any
 * label parameters it is given.
 */
package kd.epm.eb.business.tree;

import java.util.List;

import kd.bos.entity.tree.TreeNodeLabel;
import kd.epm.eb.common.utils.tree.EbBaseTreeNode;

public class EbTreeNode extends EbBaseTreeNode {

    public EbTreeNode() {
        this("", "", "");
    }

    public EbTreeNode(final String parentId, String id, String text) {
        this.setId(id);
        this.setParentid(parentId);
        this.setText(text);
        this.setLongText(null);
    }

    public void setLabelPara(List<TreeNodeLabel> labelPara) {
        // 忽略标签参数
    }

}
