/* Stand-in for the platform's transaction handle: marked for roll-back, closing it puts the store back as it was. */
package kd.bos.db.tx;

import standin.Store;

public class TXHandle implements AutoCloseable {
    private final Object snapshot = Store.get().snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.get().restore(snapshot);
        }
    }
}
