/* Stand-in for the platform's tree model of a tree list. */
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {
    TreeNode getRoot();

    void setRoot(TreeNode root);

    java.util.List<kd.bos.orm.query.QFilter> getTreeFilter();
}
