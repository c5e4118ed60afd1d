/* Stand-in for the platform's metadata cache: entity types read from the metadata files. */
package kd.bos.entity;

import kd.bos.exception.KDException;
import standin.FormMeta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        try {
            return FormMeta.get(entityName).getEntityType();
        } catch (IllegalArgumentException e) {
            throw new KDException(e.getMessage());
        }
    }
}
