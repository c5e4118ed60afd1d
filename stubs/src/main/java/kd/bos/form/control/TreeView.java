/* Stand-in for the platform's tree control: its nodes, the focused node, and clicks told to its listeners
 * (runner: "node ID"); in a tree list a click refreshes the list. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private TreeNode focused;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
        changeState("nodes", describe(node));
    }

    public List<TreeNode> getNodes() {
        return nodes;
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

    private static String describe(TreeNode node) {
        StringBuilder text = new StringBuilder(node.getId() + " " + node.getText());
        for (TreeNode child : node.getChildren()) {
            text.append(" / ").append(describe(child));
        }
        return text.toString();
    }
}
