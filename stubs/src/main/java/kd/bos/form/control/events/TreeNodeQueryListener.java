/* Stand-in for the platform listener TreeNodeQueryListener. */
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    void queryTreeNodeChildren(TreeNodeEvent event);
}
