/* Stand-in for the platform's state of a data object: whether it came from the database, and the fields set on it. */
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean fromDatabase;
    private final java.util.Set<String> setFields = new java.util.HashSet<>();

    public java.util.Set<String> getSetFields() {
        return setFields;
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
