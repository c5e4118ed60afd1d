/* Stand-in for the platform's tree-list view: the tree beside the list. */
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;

public interface ITreeListView extends IListView {
    ITreeModel getTreeModel();

    TreeView getTreeView();
}
