/* Stand-in for the platform's data-entity base (the primary key accessor used in method references). */
package kd.bos.dataentity.entity;

public interface DataEntityBase {
    Object getPkValue();
}
