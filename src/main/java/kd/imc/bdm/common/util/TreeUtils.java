/*
 * Builds a tree control from a flat node list, keeps a JSON copy of the tree in the page cache,
 * and walks subtrees to check, uncheck or collect ids. build finds top nodes through findRoot,
 * attaches descendants through findChildren, and places everything under a synthetic root. It then
 * caches the tree under the control key so later requests can restore it with getCache. The nodes
 * passed in are mutated and become part of the tree.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

/**
 * 树形控件：节点的组装、勾选与页面缓存
 */
public class TreeUtils {

    /**
     * 树的根节点标识
     */
    public static final String ROOT_ID = "root";

    /**
     * Returns null when nothing is cached under the key; otherwise deserializes the stored JSON.
     */
    public static TreeNode getCache(IPageCache pageCache, String key) {
        String json = pageCache.get(key);
        return json == null ? null : SerializationUtils.fromJsonString(json, TreeNode.class);
    }

    /**
     * Stores the whole subtree as JSON, replacing any earlier value under the key.
     */
    public static void putCache(IPageCache pageCache, String key, TreeNode node) {
        pageCache.put(key, SerializationUtils.toJsonString(node));
    }

    /**
     * Drops the cached tree so the next getCache returns null.
     */
    public static void removeCache(IPageCache pageCache, String key) {
        pageCache.remove(key);
    }

    /**
     * 节点挂到根节点“全部”下展示在树上，并以树控件标识缓存；expandAll 时展开全部节点
     */
    public static void build(TreeView treeView, List<TreeNode> nodeList, IPageCache pageCache, boolean expandAll) {
        // The synthetic root has an empty parent id and id ROOT_ID, and is opened so the top level
        // shows at once.
        TreeNode root = new TreeNode("", ROOT_ID, "全部");
        root.setIsOpened(true);
        for (TreeNode top : findRoot(nodeList)) {
            findChildren(top, nodeList);
            root.addChild(top);
        }
        if (expandAll) {
            // getNodeList includes the root itself, so every node is opened.
            getNodeList(root).forEach(node -> node.setIsOpened(true));
        }
        // All existing nodes are removed first so the new tree replaces the old one.
        treeView.deleteAllNodes();
        treeView.addNode(root);
        // Cached under the control key, so getCache(pageCache, treeView.getKey()) restores it.
        putCache(pageCache, treeView.getKey(), root);
    }

    /**
     * 父节点不在列表中的节点
     */
    public static List<TreeNode> findRoot(List<TreeNode> nodeList) {
        List<TreeNode> roots = new ArrayList<>();
        for (TreeNode node : nodeList) {
            // Each node is compared with every other node. A node whose parent id matches no id in
            // the list, including a null parent id, becomes a top node.
            if (nodeList.stream().noneMatch(other -> other.getId().equals(node.getParentid()))) {
                roots.add(node);
            }
        }
        return roots;
    }

    /**
     * 从列表中为父节点逐级挂上子节点，子节点的长编码为父节点长编码加自身标识
     */
    public static void findChildren(TreeNode parent, List<TreeNode> nodeList) {
        for (TreeNode node : nodeList) {
            // The recursion is depth-first. A node is skipped when getTreeNode(id, 1) already
            // finds it under this parent.
            if (parent.getId().equals(node.getParentid()) && parent.getTreeNode(node.getId(), 1) == null) {
                if (parent.getLongNumber() != null) {
                    // The long number is extended only when the parent has one: parent "10" with
                    // child id "11" gives "10.11".
                    node.setLongNumber(parent.getLongNumber() + "." + node.getId());
                }
                parent.addChild(node);
                findChildren(node, nodeList);
            }
        }
    }

    /**
     * 勾选节点的全部下级
     */
    public static void checkChilds(TreeView treeView, TreeNode node) {
        List<TreeNode> children = getNodeList(node);
        // The node itself is removed so only its descendants are checked.
        children.remove(node);
        treeView.checkNodes(children);
    }

    /**
     * Unchecks every descendant by id, leaving the node itself as it is.
     */
    public static void unCheckChilds(TreeView treeView, TreeNode node) {
        treeView.uncheckNodes(getChildIdList(node));
    }

    /**
     * 节点及其全部下级的标识
     */
    public static List<String> getNodeIdList(TreeNode node) {
        List<String> ids = new ArrayList<>();
        getNodeList(node).forEach(each -> ids.add(each.getId()));
        return ids;
    }

    /**
     * 节点及其全部下级
     */
    public static List<TreeNode> getNodeList(TreeNode node) {
        List<TreeNode> nodes = new ArrayList<>();
        // Pre-order: the node comes first, then each child's subtree in child order.
        nodes.add(node);
        if (node.getChildren() != null) {
            node.getChildren().forEach(child -> nodes.addAll(getNodeList(child)));
        }
        return nodes;
    }

    /**
     * 全部下级的标识(不含自身)
     */
    public static List<String> getChildIdList(TreeNode node) {
        List<String> ids = getNodeIdList(node);
        // The first id equal to the node's own is removed, which is the node's entry at index 0.
        ids.remove(node.getId());
        return ids;
    }

    /**
     * 复制节点本身(不含下级)
     */
    public static TreeNode copyNode(TreeNode node) {
        // Children are not copied; the copy is a single node.
        TreeNode copy = new TreeNode(node.getParentid(), node.getId(), node.getText());
        copy.setLongNumber(node.getLongNumber());
        copy.setData(node.getData());
        copy.setColor(node.getColor());
        return copy;
    }
}
