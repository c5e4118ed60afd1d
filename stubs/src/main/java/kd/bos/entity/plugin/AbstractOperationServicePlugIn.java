/* Stand-in for the platform's operation plug-in; standin.Operations runs its events in the platform's order. */
package kd.bos.entity.plugin;

public abstract class AbstractOperationServicePlugIn {
    private String operateKey;

    public String getOperationKey() {
        return operateKey;
    }

    public void setOperationKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }
}
