// Stand-in for the host platform's class of this name: transaction scopes per thread (see TXHandle).
package kd.bos.db.tx;

public class TX {
    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    /** Joins the thread's transaction, or starts one. */
    public static TXHandle required() {
        TXHandle outer = CURRENT.get();
        TXHandle h = new TXHandle(outer == null, outer);
        CURRENT.set(h);
        return h;
    }

    /** Always starts a transaction of its own. */
    public static TXHandle requiresNew() {
        // An outer rollback here also undoes this scope's writes, while the platform commits a new
        // transaction on its own.
        TXHandle h = new TXHandle(true, CURRENT.get());
        CURRENT.set(h);
        return h;
    }

    static void end(TXHandle h, TXHandle outer) {
        if (CURRENT.get() == h) {
            if (outer == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(outer);
            }
        }
    }
}
