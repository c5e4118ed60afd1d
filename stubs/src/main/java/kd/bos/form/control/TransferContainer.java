/* Stand-in for the platform's transfer box: its nodes, the ones shown as chosen, and what the user moved across
 * (null until the user touches it, as on the client; runner: "select KEY id,id"). */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.form.transfer.TransferNode;

public class TransferContainer extends Control {
    private List<TransferNode> nodes = new ArrayList<>();
    private List<Object> selectedData;

    public void setTransferListData(List<TransferNode> nodes, List<String> selected) {
        this.nodes = nodes;
        changeState("nodes", nodes);
        changeState("chosen", selected);
    }

    public List<Object> getSelectedData() {
        return selectedData;
    }

    /** The user leaves exactly these nodes on the chosen side. */
    public void choose(List<String> ids) {
        selectedData = new ArrayList<>();
        for (String id : ids) {
            for (TransferNode node : nodes) {
                if (node.getId().equals(id)) {
                    LinkedHashMap<String, String> item = new LinkedHashMap<>();
                    item.put("id", node.getId());
                    item.put("text", node.getText());
                    selectedData.add(item);
                }
            }
        }
        changeState("chosen", ids);
    }
}
