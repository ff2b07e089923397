// Stand-in for the host platform's class of this name: ids from the one generator of the in-memory store.
package kd.bos.id;

import kd.bos.standin.Store;

public class ID {
    public static long genLongId() {
        return Store.genId();
    }

    public static String genStringId() {
        return String.valueOf(Store.genId());
    }
}
