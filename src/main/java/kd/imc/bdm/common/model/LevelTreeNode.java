/*
 * Immutable pair of a tree node and its level, both fixed at construction.
 */
package kd.imc.bdm.common.model;

import kd.bos.entity.tree.TreeNode;

/**
 * 带层级的树节点
 */
public class LevelTreeNode {
    private final long level;
    private final TreeNode treeNode;

    public LevelTreeNode(long level, TreeNode treeNode) {
        this.level = level;
        this.treeNode = treeNode;
    }

    public long getLevel() {
        return level;
    }

    public TreeNode getTreeNode() {
        return treeNode;
    }
}
