/* Stand-in for the platform's tree-list plug-in: a list with a tree beside it and the tree's toolbar. */
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.ITreeListView;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener {
    public void initTreeToolbar(EventObject e) {
    }

    public void initializeTree(EventObject e) {
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
    }

    public ITreeListView getTreeListView() {
        return (ITreeListView) getView();
    }
}
