// Stand-in for the host platform: a transaction scope over the in-memory data store; a scope marked for rollback puts the
// store back as it was when the scope began.
package kd.bos.db.tx;

import kd.bos.orm.DataStore;

public class TXHandle implements AutoCloseable {

    private final Object snapshot;
    private boolean rollback;

    TXHandle(boolean transactional) {
        this.snapshot = transactional ? DataStore.snapshot() : null;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback && snapshot != null) {
            DataStore.restore(snapshot);
        }
    }
}
