// Stand-in for the host platform's class of this name: a materialised table of rows. Every operation returns a
// new DataSet and leaves its input intact (one DataSet may feed several joins); field names are case-insensitive;
// expressions are kd.bos.standin.Expr. hasNext/next walk a cursor of this instance; iterator() starts afresh.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import kd.bos.standin.Expr;
import kd.bos.standin.SelectItem;

public class DataSet implements Iterable<Row>, AutoCloseable {
    final RowMeta meta;
    final List<Object[]> rows;
    private int cursor;

    DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        if (!hasNext()) throw new NoSuchElementException();
        return new Row(meta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        Iterator<Object[]> it = rows.iterator();
        return new Iterator<Row>() {
            public boolean hasNext() { return it.hasNext(); }
            public Row next() { return new Row(meta, it.next()); }
        };
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /**
     * close does nothing in this stub, so the rows stay usable after it, unlike the platform's
     * DataSet, which releases what it holds when closed.
     */
    @Override
    public void close() {
    }

    /**
     * copy shares the same row list instead of duplicating it. Here that is enough, since nothing
     * consumes rows; in the platform, a DataSet is used up once read, and copy is how one DataSet
     * feeds several consumers.
     */
    public DataSet copy() {
        return new DataSet(meta, rows);
    }

    public void print(boolean all) {
        System.err.println("DataSet " + meta + " (" + rows.size() + " rows)");
        for (int i = 0; i < rows.size() && (all || i < 20); i++) System.err.println("  " + Arrays.toString(rows.get(i)));
    }

    public DataSet select(String selectList) {
        return select(SelectItem.parseList(selectList));
    }

    public DataSet select(String[] items) {
        return select(parseAll(items));
    }

    private DataSet select(List<SelectItem> items) {
        List<String> names = new ArrayList<>();
        List<Expr> exprs = new ArrayList<>();
        for (SelectItem it : items) {
            names.add(it.alias);
            exprs.add(it.expr);
        }
        return extend(new int[0], names, exprs);
    }

    public DataSet addField(String expr, String alias) {
        return addFields(new String[]{expr}, new String[]{alias});
    }

    public DataSet addFields(String[] exprs, String[] aliases) {
        List<Expr> l = new ArrayList<>();
        for (String e : exprs) l.add(Expr.parse(e));
        return extend(all(), Arrays.asList(aliases), l);
    }

    public DataSet addNullField(String... names) {
        List<Expr> l = new ArrayList<>();
        for (String ignored : names) l.add(Expr.parse("null"));
        return extend(all(), Arrays.asList(names), l);
    }

    public DataSet removeFields(String... names) {
        Set<Integer> drop = new LinkedHashSet<>();
        for (String n : names) drop.add(meta.indexOrFail(n));
        return extend(Arrays.stream(all()).filter(i -> !drop.contains(i)).toArray(), List.of(), List.of());
    }

    public DataSet filter(String expr) {
        Expr e = Expr.parse(expr);
        check(e);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (Boolean.TRUE.equals(e.eval(n -> r[meta.getFieldIndex(n)]))) out.add(r);
        }
        return new DataSet(meta, out);
    }

    public DataSet filter(FilterFunction f) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (f.test(new Row(meta, r))) out.add(r);
        }
        return new DataSet(meta, out);
    }

    /** Appends the rows of the others by position (the field names stay this DataSet's). */
    public DataSet union(DataSet... others) {
        List<Object[]> out = new ArrayList<>(rows);
        for (DataSet o : others) {
            if (o.meta.getFieldCount() != meta.getFieldCount()) {
                throw new IllegalArgumentException("union of " + meta + " with " + o.meta + ": field counts differ");
            }
            out.addAll(o.rows);
        }
        return new DataSet(meta, out);
    }

    public DataSet distinct() {
        Set<List<Object>> seen = new java.util.HashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (seen.add(key(r, all()))) out.add(r);
        }
        return new DataSet(meta, out);
    }

    /** Items "field", "field asc" or "field desc"; nulls sort first ascending. */
    public DataSet orderBy(String... fields) {
        List<Object[]> out = new ArrayList<>(rows);
        java.util.Comparator<Object[]> cmp = (a, b) -> 0;
        for (String f : fields) {
            String[] p = f.trim().split("\\s+");
            int i = meta.indexOrFail(p[0]);
            boolean desc = p.length > 1 && p[1].equalsIgnoreCase("desc");
            java.util.Comparator<Object[]> c = (a, b) -> {
                if (a[i] == null || b[i] == null) return a[i] == null ? (b[i] == null ? 0 : -1) : 1;
                return Expr.compareValues(a[i], b[i]);
            };
            cmp = cmp.thenComparing(desc ? c.reversed() : c);
        }
        out.sort(cmp);
        return new DataSet(meta, out);
    }

    public GroupbyDataSet groupBy(String... fields) {
        return new GroupbyDataSet(this, fields);
    }

    public JoinDataSet join(DataSet other) {
        return new JoinDataSet(this, other, JoinType.INNER);
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, type);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return new JoinDataSet(this, other, JoinType.LEFT);
    }

    public JoinDataSet rightJoin(DataSet other) {
        return new JoinDataSet(this, other, JoinType.RIGHT);
    }

    @Override
    public String toString() {
        return "DataSet[" + meta + "; " + rows.size() + " rows]";
    }

    // ---- internals ----------------------------------------------------------------------------------------

    static List<SelectItem> parseAll(String[] items) {
        List<SelectItem> l = new ArrayList<>();
        for (String s : items) l.addAll(SelectItem.parseList(s));
        return l;
    }

    private int[] all() {
        int[] a = new int[meta.getFieldCount()];
        for (int i = 0; i < a.length; i++) a[i] = i;
        return a;
    }

    private void check(Expr e) {
        for (String id : e.identifiers()) meta.indexOrFail(id);
    }

    /** Keeps the columns at the given indices and appends one column per expression. */
    private DataSet extend(int[] keep, List<String> names, List<Expr> exprs) {
        exprs.forEach(this::check);
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] o = new Object[keep.length + exprs.size()];
            for (int i = 0; i < keep.length; i++) o[i] = r[keep[i]];
            for (int i = 0; i < exprs.size(); i++) o[keep.length + i] = exprs.get(i).eval(n -> r[meta.getFieldIndex(n)]);
            out.add(o);
        }
        List<String> allNames = new ArrayList<>();
        List<DataType> hints = new ArrayList<>();
        for (int k : keep) {
            allNames.add(meta.getFieldName(k));
            hints.add(meta.getField(k).getDataType());
        }
        for (int i = 0; i < exprs.size(); i++) {
            allNames.add(names.get(i));
            String id = exprs.get(i).asIdentifier();
            hints.add(id == null ? null : meta.getField(meta.getFieldIndex(id)).getDataType());
        }
        return build(allNames, hints, out);
    }

    /** Stand-in: a DataSet whose field types are the hints (or none), else inferred from the first non-null value of each column. */
    public static DataSet build(List<String> names, List<DataType> hints, List<Object[]> rows) {
        Field[] f = new Field[names.size()];
        for (int i = 0; i < f.length; i++) {
            DataType t = hints == null ? null : hints.get(i);
            if (t == null || t == DataType.AnyType) {
                t = DataType.AnyType;
                for (Object[] r : rows) {
                    if (r[i] != null) { t = DataType.of(r[i]); break; }
                }
            }
            f[i] = new Field(names.get(i), t);
        }
        return new DataSet(new RowMeta(f), rows);
    }

    /** A value normalised for grouping, distinct and join keys (numbers by value, dates by instant). */
    static Object norm(Object v) {
        if (v instanceof Number) {
            BigDecimal d = Expr.toDecimal(v);
            return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
        }
        if (v instanceof Character) return v.toString();
        if (v instanceof Date) return new Date(((Date) v).getTime());
        return v;
    }

    static List<Object> key(Object[] r, int[] idx) {
        List<Object> k = new ArrayList<>(idx.length);
        for (int i : idx) k.add(norm(r[i]));
        return k;
    }
}
