/* Stand-in for the platform's event before a tree list builds its tree: the node to start from. */
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeBuildTreeNodeEvent extends EventObject {
    private String currNodeId;

    public BeforeBuildTreeNodeEvent(Object source) {
        super(source);
    }

    public String getCurrNodeId() {
        return currNodeId;
    }

    public void setCurrNodeId(String currNodeId) {
        this.currNodeId = currNodeId;
    }
}
