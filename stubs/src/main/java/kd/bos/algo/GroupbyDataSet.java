// Stand-in for the host platform's class of this name: groupBy(keys) with aggregates; finish() gives one row per
// distinct key (keys first, then the aggregates in call order). sum/max(f) are named f, count(alias) alias.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.standin.Expr;

public class GroupbyDataSet {
    private final DataSet src;
    private final String[] keys;
    private final List<String[]> aggs = new ArrayList<>(); // {kind, field, alias}

    GroupbyDataSet(DataSet src, String[] keys) {
        this.src = src;
        this.keys = keys == null ? new String[0] : keys;
    }

    public GroupbyDataSet sum(String field) {
        return agg("sum", field, field);
    }

    public GroupbyDataSet max(String field) {
        return agg("max", field, field);
    }

    /** Number of rows of each group, named alias. */
    public GroupbyDataSet count(String alias) {
        return agg("count", null, alias);
    }

    private GroupbyDataSet agg(String kind, String field, String alias) {
        aggs.add(new String[]{kind, field, alias});
        return this;
    }

    public DataSet finish() {
        RowMeta m = src.meta;
        int[] k = new int[keys.length];
        for (int i = 0; i < k.length; i++) k[i] = m.indexOrFail(keys[i]);
        int[] a = new int[aggs.size()];
        for (int i = 0; i < a.length; i++) a[i] = aggs.get(i)[1] == null ? -1 : m.indexOrFail(aggs.get(i)[1]);
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : src.rows) groups.computeIfAbsent(DataSet.key(r, k), x -> new ArrayList<>()).add(r);
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> g : groups.values()) {
            Object[] o = new Object[k.length + a.length];
            for (int i = 0; i < k.length; i++) o[i] = g.get(0)[k[i]];
            for (int j = 0; j < a.length; j++) o[k.length + j] = aggregate(aggs.get(j)[0], a[j], g);
            out.add(o);
        }
        List<String> names = new ArrayList<>(List.of(keys));
        List<DataType> hints = new ArrayList<>();
        for (int i : k) hints.add(m.getField(i).getDataType());
        for (int j = 0; j < a.length; j++) {
            String kind = aggs.get(j)[0];
            names.add(aggs.get(j)[2]);
            hints.add(kind.equals("count") ? DataType.LongType : kind.equals("sum") ? null : m.getField(a[j]).getDataType());
        }
        return DataSet.build(names, hints, out);
    }

    private static Object aggregate(String kind, int col, List<Object[]> g) {
        if (kind.equals("count")) return (long) g.size();
        if (kind.equals("sum")) {
            BigDecimal acc = null;
            boolean integral = true;
            for (Object[] r : g) {
                Object v = r[col];
                if (v == null) continue;
                integral &= v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
                BigDecimal d = Expr.toDecimal(v);
                if (d == null) throw new IllegalArgumentException("sum of a non-number: " + v);
                acc = acc == null ? d : acc.add(d);
            }
            return acc == null ? null : integral ? (Object) acc.longValue() : acc;
        }
        Object best = null;
        for (Object[] r : g) {
            Object v = r[col];
            if (v == null) continue;
            if (best == null) { best = v; continue; }
            if (Expr.compareValues(v, best) > 0) best = v;
        }
        return best;
    }
}
