// Stand-in for the host platform's class of this name: a pending join. on(l, r) adds a key pair (each name is
// looked up on its own side, else on the other); select(left, right) names the output items: left items read
// the left row first, right items the right row first, and either may be an expression over both sides; a
// single select list reads the left row first. Without select all left fields then the new right fields come out.
// Null keys never match; duplicate keys multiply rows; the missing side of an outer join reads as null.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import kd.bos.standin.Expr;
import kd.bos.standin.SelectItem;

public class JoinDataSet {
    private final DataSet left, right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private final List<Object[]> cols = new ArrayList<>(); // {alias, Expr, Boolean leftFirst}

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type == null ? JoinType.INNER : type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        add(leftFields, true);
        add(rightFields, false);
        return this;
    }

    public JoinDataSet select(String[] fields) {
        add(fields, true);
        return this;
    }

    private void add(String[] items, boolean leftFirst) {
        if (items == null) return;
        for (SelectItem it : DataSet.parseAll(items)) cols.add(new Object[]{it.alias, it.expr, leftFirst});
    }

    public DataSet finish() {
        RowMeta lm = left.meta, rm = right.meta;
        if (on.isEmpty()) throw new IllegalArgumentException("join without on(...)");
        int[] li = new int[on.size()], ri = new int[on.size()];
        for (int i = 0; i < li.length; i++) {
            String l = on.get(i)[0], r = on.get(i)[1];
            boolean swap = (lm.getFieldIndex(l) < 0 || rm.getFieldIndex(r) < 0) && lm.getFieldIndex(r) >= 0 && rm.getFieldIndex(l) >= 0;
            li[i] = lm.indexOrFail(swap ? r : l);
            ri[i] = rm.indexOrFail(swap ? l : r);
        }
        List<Object[]> c = new ArrayList<>(cols);
        if (c.isEmpty()) {
            for (String n : lm.getFieldNames()) c.add(new Object[]{n, Expr.parse(n), true});
            for (String n : rm.getFieldNames()) {
                if (lm.getFieldIndex(n) < 0) c.add(new Object[]{n, Expr.parse(n), false});
            }
        }
        List<String> names = new ArrayList<>();
        List<DataType> hints = new ArrayList<>();
        for (Object[] col : c) {
            names.add((String) col[0]);
            Expr e = (Expr) col[1];
            boolean lf = (Boolean) col[2];
            for (String id : e.identifiers()) {
                if (lm.getFieldIndex(id) < 0 && rm.getFieldIndex(id) < 0) {
                    throw new IllegalArgumentException("field '" + id + "' not found in " + lm + " nor in " + rm);
                }
            }
            String id = e.asIdentifier();
            int i = id == null ? -1 : lf ? lm.getFieldIndex(id) : rm.getFieldIndex(id);
            hints.add(id == null ? null : i >= 0 ? (lf ? lm : rm).getField(i).getDataType()
                    : (lf ? rm : lm).getField((lf ? rm : lm).getFieldIndex(id)).getDataType());
        }
        List<Object[]> out = new ArrayList<>();
        if (type == JoinType.RIGHT) {
            Map<List<Object>, List<Object[]>> idx = index(left.rows, li);
            for (Object[] r : right.rows) {
                List<Object[]> m = match(idx, r, ri);
                if (m.isEmpty()) out.add(emit(c, null, r));
                for (Object[] l : m) out.add(emit(c, l, r));
            }
        } else {
            Map<List<Object>, List<Object[]>> idx = index(right.rows, ri);
            for (Object[] l : left.rows) {
                List<Object[]> m = match(idx, l, li);
                if (m.isEmpty() && type == JoinType.LEFT) out.add(emit(c, l, null));
                for (Object[] r : m) out.add(emit(c, l, r));
            }
        }
        return DataSet.build(names, hints, out);
    }

    private static Map<List<Object>, List<Object[]>> index(List<Object[]> rows, int[] k) {
        Map<List<Object>, List<Object[]>> m = new LinkedHashMap<>();
        for (Object[] r : rows) {
            List<Object> key = DataSet.key(r, k);
            if (!key.contains(null)) m.computeIfAbsent(key, x -> new ArrayList<>()).add(r);
        }
        return m;
    }

    private static List<Object[]> match(Map<List<Object>, List<Object[]>> idx, Object[] row, int[] k) {
        List<Object[]> m = idx.get(DataSet.key(row, k));
        return m == null ? List.of() : m;
    }

    private Object[] emit(List<Object[]> c, Object[] l, Object[] r) {
        Object[] o = new Object[c.size()];
        for (int i = 0; i < o.length; i++) {
            boolean lf = (Boolean) c.get(i)[2];
            Function<String, Object> f = n -> {
                int a = (lf ? left : right).meta.getFieldIndex(n);
                if (a >= 0) return lf ? (l == null ? null : l[a]) : (r == null ? null : r[a]);
                a = (lf ? right : left).meta.getFieldIndex(n);
                return lf ? (r == null ? null : r[a]) : (l == null ? null : l[a]);
            };
            o[i] = ((Expr) c.get(i)[1]).eval(f);
        }
        return o;
    }
}
