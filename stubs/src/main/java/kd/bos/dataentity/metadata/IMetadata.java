/* Stand-in for the platform's metadata element: it has a name. */
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}
