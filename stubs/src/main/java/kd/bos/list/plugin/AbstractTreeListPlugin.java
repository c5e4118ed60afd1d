/* Stand-in for the platform's tree-list plug-in: a list with a tree beside it and the tree's toolbar. */
package kd.bos.list.plugin;

import java.util.EventObject;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
    public void initTreeToolbar(EventObject e) {
    }
}
