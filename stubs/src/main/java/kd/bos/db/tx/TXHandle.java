// Stand-in for the host platform's class of this name: a transaction scope over the in-memory store. A handle
// that starts a transaction takes a copy of the store; if it was marked for rollback, closing it puts that copy back.
package kd.bos.db.tx;

import java.util.List;
import java.util.Map;

import kd.bos.standin.Store;

public class TXHandle implements AutoCloseable {
    private final Map<String, List<Map<String, Object>>> snapshot;
    private final TXHandle outer;
    private boolean rollback;

    TXHandle(boolean begins, TXHandle outer) {
        this.outer = outer;
        this.snapshot = begins ? Store.copyAll() : null;
    }

    public void markRollback() {
        if (snapshot == null && outer != null) {
            outer.markRollback();
        }
        rollback = true;
    }

    @Override
    public void close() {
        TX.end(this, outer);
        // Rollback puts back every entity from the copy, so writes other threads made since the
        // copy are lost too, while a database undoes only this transaction's.
        if (rollback && snapshot != null) {
            for (String entity : Store.entities()) {
                List<Map<String, Object>> rows = Store.rows(entity);
                synchronized (rows) {
                    rows.clear();
                    List<Map<String, Object>> before = snapshot.get(entity);
                    if (before != null) {
                        rows.addAll(before);
                    }
                }
            }
        }
    }
}
