/* Stand-in for the platform listener TreeNodeCheckListener. */
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {
    void treeNodeCheck(TreeNodeCheckEvent event);
}
