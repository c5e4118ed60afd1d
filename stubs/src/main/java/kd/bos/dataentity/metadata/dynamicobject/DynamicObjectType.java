/* Stand-in for the platform's data-entity type: a name, a primary key and the properties read from metadata. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private String primaryKeyName = "id";
    private boolean stringPrimaryKey;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public String getPrimaryKeyName() {
        return primaryKeyName;
    }

    public void setPrimaryKey(String primaryKeyName, boolean stringPrimaryKey) {
        this.primaryKeyName = primaryKeyName;
        this.stringPrimaryKey = stringPrimaryKey;
    }

    /** The primary key as a property. */
    public IDataEntityProperty getPrimaryKey() {
        return new kd.bos.entity.property.FieldProp(primaryKeyName, stringPrimaryKey ? "text" : "long");
    }

    public boolean isStringPrimaryKey() {
        return stringPrimaryKey;
    }

    public void addProperty(IDataEntityProperty property) {
        properties.add(property);
    }
}
