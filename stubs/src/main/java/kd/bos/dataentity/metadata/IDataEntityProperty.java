/* Stand-in for the platform's entity property: a field of an entity as its metadata declares it. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {
    String getName();

    LocaleString getDisplayName();
}
