// Stand-in for the host platform's DataSet creation from flat query results: field types come from the values.
package kd.bos.standin;

import java.util.List;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public final class DataSets {
    private DataSets() {
    }

    public static DataSet create(List<String> fieldNames, List<Object[]> rows) {
        Field[] f = new Field[fieldNames.size()];
        for (int i = 0; i < f.length; i++) {
            DataType t = DataType.AnyType;
            for (Object[] r : rows) {
                if (r[i] != null) { t = DataType.of(r[i]); break; }
            }
            f[i] = new Field(fieldNames.get(i), t);
        }
        return Algo.create("standin").createDataSet(rows.iterator(), new RowMeta(f));
    }
}
