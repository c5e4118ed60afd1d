/* Stand-in for the platform's tree control: its nodes, the focused node and the checked nodes, and the events told to
 * its listeners (runner: "node ID" for a click, "tree KEY check|uncheck|expand ID", "tree KEY drag ID FROM TO"); in a
 * tree list a click refreshes the list. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeDragEvent;
import kd.bos.form.control.events.TreeNodeDragListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    /** Every node shown, by id. */
    private final Map<String, TreeNode> shown = new LinkedHashMap<>();
    private final List<String> checked = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<TreeNodeDragListener> dragListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private TreeNode focused;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void addTreeNodeDragListener(TreeNodeDragListener listener) {
        dragListeners.add(listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    public void deleteAllNodes() {
        nodes.clear();
        shown.clear();
        checked.clear();
    }

    /** Shows a node and its subtree (null: nothing more to show). */
    public void addNode(TreeNode node) {
        if (node == null) {
            return;
        }
        nodes.add(node);
        show(node);
        changeState("nodes", describe(node));
    }

    public void addNodes(List<TreeNode> added) {
        added.forEach(this::addNode);
    }

    private void show(TreeNode node) {
        shown.put(node.getId(), node);
        if (node.getChildren() != null) {
            node.getChildren().forEach(this::show);
        }
    }

    public void deleteNode(String nodeId) {
        TreeNode node = shown.get(nodeId);
        if (node != null) {
            hide(node);
        }
        nodes.removeIf(top -> top.getId().equals(nodeId));
        changeState("deleted", nodeId);
    }

    public void deleteNodes(List<String> nodeIds) {
        new ArrayList<>(nodeIds).forEach(this::deleteNode);
    }

    private void hide(TreeNode node) {
        shown.remove(node.getId());
        checked.remove(node.getId());
        if (node.getChildren() != null) {
            node.getChildren().forEach(this::hide);
        }
    }

    /** Shows the node's subtree anew in place of the one with its id. */
    public void updateNode(TreeNode node) {
        deleteNode(node.getId());
        addNode(node);
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void checkNodes(List<TreeNode> checkedNodes) {
        checkedNodes.forEach(node -> {
            if (!checked.contains(node.getId())) {
                checked.add(node.getId());
            }
        });
        changeState("checked", new ArrayList<>(checked));
    }

    public void uncheckNodes(List<String> nodeIds) {
        checked.removeAll(nodeIds);
        changeState("checked", new ArrayList<>(checked));
    }

    /** Unchecks the node and everything below it. */
    public void uncheckNode(String nodeId) {
        TreeNode node = shown.get(nodeId);
        List<String> ids = new ArrayList<>();
        collect(node, ids);
        ids.add(nodeId);
        uncheckNodes(ids);
    }

    private static void collect(TreeNode node, List<String> ids) {
        if (node != null && node.getChildren() != null) {
            node.getChildren().forEach(child -> {
                ids.add(child.getId());
                collect(child, ids);
            });
        }
    }

    public TreeState getTreeState() {
        return new TreeState(checked);
    }

    public void focusNode(TreeNode node) {
        focused = node;
        changeState("focus", node.getId());
    }

    public TreeNode getFocusNode() {
        return focused;
    }

    /** A click on a node, from the user or from code. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNodeEvent event = new TreeNodeEvent(this, parentId, nodeId);
        new ArrayList<>(clickListeners).forEach(listener -> listener.treeNodeClick(event));
        if (view instanceof kd.bos.list.IListView) {
            ((kd.bos.list.IListView) view).refresh();
        }
    }

    /** The user ticks or unticks a node's box. */
    public void check(String nodeId, boolean on) {
        if (on && !checked.contains(nodeId)) {
            checked.add(nodeId);
        } else if (!on) {
            checked.remove(nodeId);
        }
        changeState("checked", new ArrayList<>(checked));
        TreeNodeCheckEvent event = new TreeNodeCheckEvent(this, nodeId, on);
        new ArrayList<>(checkListeners).forEach(listener -> listener.treeNodeCheck(event));
    }

    /** The user drags a node from one parent to another. */
    public void drag(String nodeId, String fromParentId, String toParentId) {
        TreeNodeDragEvent event = new TreeNodeDragEvent(this, nodeId, fromParentId, toParentId);
        new ArrayList<>(dragListeners).forEach(listener -> listener.treeNodeDragged(event));
    }

    /** The user opens a node whose children are loaded on demand. */
    public void expand(String nodeId) {
        TreeNodeEvent event = new TreeNodeEvent(this, null, nodeId);
        new ArrayList<>(queryListeners).forEach(listener -> listener.queryTreeNodeChildren(event));
    }

    private static String describe(TreeNode node) {
        StringBuilder text = new StringBuilder(node.getId() + " " + node.getText());
        for (TreeNode child : node.getChildren() == null ? new ArrayList<TreeNode>() : node.getChildren()) {
            text.append(" / ").append(describe(child));
        }
        return text.toString();
    }

    /** What the user has checked (a checked node is also a selected one). */
    public static class TreeState {
        private final List<String> checkedIds;

        TreeState(List<String> checkedIds) {
            this.checkedIds = checkedIds;
        }

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checkedIds);
        }

        public List<String> getSelectedNodeId() {
            return new ArrayList<>(checkedIds);
        }
    }
}
