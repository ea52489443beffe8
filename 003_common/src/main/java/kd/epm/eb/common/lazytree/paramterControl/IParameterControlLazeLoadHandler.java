/*
 * Declares the callback that loads the children of a tree node on demand.
 */
package kd.epm.eb.common.lazytree.paramterControl;

import kd.epm.eb.common.lazytree.ITreeNode;

public interface IParameterControlLazeLoadHandler {
    public void loadTreeNodeChildren(Long nodeId, ITreeNode rootNode);
}
