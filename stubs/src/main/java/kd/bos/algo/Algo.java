// Stand-in for the host platform's class of this name: the DataSet factory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Algo {
    private Algo() {
    }

    public static Algo create(String key) {
        return new Algo();
    }

    /** A DataSet of the given rows (each an Object[] in the order of the meta's fields). */
    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta meta) {
        List<Object[]> l = new ArrayList<>();
        rows.forEachRemaining(l::add);
        return new DataSet(meta, l);
    }
}
