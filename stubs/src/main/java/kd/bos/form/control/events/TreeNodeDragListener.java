/* Stand-in for the platform listener TreeNodeDragListener. */
package kd.bos.form.control.events;

public interface TreeNodeDragListener {
    void treeNodeDragged(TreeNodeDragEvent event);
}
