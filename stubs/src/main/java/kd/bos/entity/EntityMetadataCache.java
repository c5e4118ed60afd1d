/* Stand-in for the platform's metadata cache: entity types read from the metadata files. */
package kd.bos.entity;

import standin.FormMeta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return FormMeta.get(entityName).getEntityType();
    }
}
