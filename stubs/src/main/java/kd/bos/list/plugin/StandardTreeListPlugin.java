/* Stand-in for the platform's standard tree-list plug-in: after initializeTree it builds the tree of the list's
 * entity from its parent field, over the rows the tree filter keeps, from the node beforeBuildTreeNode names. */
package kd.bos.list.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.events.BeforeBuildTreeNodeEvent;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class StandardTreeListPlugin extends AbstractTreeListPlugin {

    public void beforeBuildTreeNode(BeforeBuildTreeNodeEvent e) {
    }

    /** Builds and shows the tree (called by the stand-in's list view). */
    public void buildTree() {
        BeforeBuildTreeNodeEvent event = new BeforeBuildTreeNodeEvent(this);
        beforeBuildTreeNode(event);
        List<DynamicObject> rows = Store.get().query(getTreeListView().getEntityId(),
                getTreeListView().getTreeModel().getTreeFilter().toArray(new QFilter[0]));
        TreeNode root = new TreeNode("", "0", "全部");
        for (DynamicObject row : rows) {
            String id = String.valueOf(row.getPkValue());
            String parent = row.getDynamicObject("parent") == null ? "" : String.valueOf(row.getDynamicObject("parent").getPkValue());
            if (id.equals(event.getCurrNodeId()) || rows.stream().noneMatch(other -> String.valueOf(other.getPkValue()).equals(parent))) {
                root.addChild(node(row, rows));
            }
        }
        getTreeListView().getTreeModel().setRoot(root);
        getTreeListView().getTreeView().addNode(root);
    }

    private static TreeNode node(DynamicObject row, List<DynamicObject> rows) {
        TreeNode node = new TreeNode(null, String.valueOf(row.getPkValue()), row.getString("name"));
        for (DynamicObject child : rows) {
            if (child.getDynamicObject("parent") != null && child.getDynamicObject("parent").getPkValue().equals(row.getPkValue())) {
                node.addChild(node(child, rows));
            }
        }
        return node;
    }
}
