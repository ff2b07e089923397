// Stand-in for the host platform's ORM query engine over the in-memory store: resolves property paths
// (references, entries, sub-entries, multi-basedata), flattens each object into one row per innermost entry row
// that the select list, the filters or the order names (an object without such rows gives one row with nulls),
// filters, evaluates select items (helper B's SelectItem/Expr) and orders.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class Query {
    /** Select result: column names (alias, else the expression text) and one value array per row. */
    public static final class Result {
        public final List<String> names;
        public final List<Object[]> rows;

        Result(List<String> names, List<Object[]> rows) {
            this.names = names;
            this.rows = rows;
        }
    }

    private static final class Path {
        List<Prop> levels;
        DynamicObjectType type;
        String[] rest;
    }

    private static final class Order {
        final String text;
        final Expr expr;
        final boolean desc;

        Order(String text, boolean desc) {
            this.text = text;
            this.expr = Expr.parse(text);
            this.desc = desc;
        }
    }

    private final MainEntityType main;
    private final Map<String, Path> paths = new HashMap<>();
    private final List<Prop> levels = new ArrayList<>();
    private final Map<Prop, Prop> parentOf = new HashMap<>();
    private final Map<Prop, Integer> depth = new HashMap<>();

    private Query(String entity, Collection<String> identifiers) {
        main = Store.type(entity);
        for (String id : identifiers) path(id);
        levels.sort(Comparator.comparing(depth::get));
    }

    /** The select over the entity: rows that pass all filters (null elements skipped), ordered, at most top (-1: all). */
    public static Result select(String entity, String selectList, QFilter[] filters, String orderBy, int top) {
        List<SelectItem> items = new ArrayList<>();
        Set<String> aliases = new LinkedHashSet<>();
        for (SelectItem it : SelectItem.parseList(selectList)) {
            if (aliases.add(it.alias.toLowerCase(Locale.ROOT))) items.add(it);
        }
        List<Order> orders = orders(orderBy);
        Set<String> ids = new LinkedHashSet<>();
        for (SelectItem it : items) ids.addAll(it.expr.identifiers());
        for (Order o : orders) {
            if (!aliases.contains(o.text.toLowerCase(Locale.ROOT))) ids.addAll(o.expr.identifiers());
        }
        filterProperties(filters, ids);
        Query q = new Query(entity, ids);
        List<String> names = new ArrayList<>();
        for (SelectItem it : items) names.add(it.alias);
        int[] orderCol = new int[orders.size()];
        for (int i = 0; i < orderCol.length; i++) orderCol[i] = new ArrayList<>(aliases).indexOf(orders.get(i).text.toLowerCase(Locale.ROOT));
        List<Object[]> rows = new ArrayList<>();
        List<Object[]> keys = new ArrayList<>();
        for (Map<String, Object> header : Store.snapshot(entity)) {
            for (Map<Prop, Map<String, Object>> ctx : q.expand(header)) {
                if (!q.matches(ctx, filters)) continue;
                Function<String, Object> single = id -> first(q.value(ctx, id));
                Object[] row = new Object[items.size()];
                for (int i = 0; i < row.length; i++) row[i] = items.get(i).expr.eval(single);
                rows.add(row);
                if (!orders.isEmpty()) {
                    Object[] key = new Object[orders.size()];
                    for (int i = 0; i < key.length; i++) key[i] = orderCol[i] >= 0 ? row[orderCol[i]] : orders.get(i).expr.eval(single);
                    keys.add(key);
                }
                if (orders.isEmpty() && top >= 0 && rows.size() >= top) return new Result(names, rows);
            }
        }
        if (!orders.isEmpty()) rows = sorted(rows, keys, orders);
        if (top >= 0 && rows.size() > top) rows = new ArrayList<>(rows.subList(0, top));
        return new Result(names, rows);
    }

    /** The live raw rows of the objects that match (an object matches when one of its entry rows does), ordered. */
    public static List<Map<String, Object>> headers(String entity, QFilter[] filters, String orderBy) {
        List<Order> orders = orders(orderBy);
        Set<String> ids = new LinkedHashSet<>();
        for (Order o : orders) ids.addAll(o.expr.identifiers());
        filterProperties(filters, ids);
        Query q = new Query(entity, ids);
        List<Object[]> wrapped = new ArrayList<>();
        List<Object[]> keys = new ArrayList<>();
        for (Map<String, Object> header : Store.snapshot(entity)) {
            for (Map<Prop, Map<String, Object>> ctx : q.expand(header)) {
                if (!q.matches(ctx, filters)) continue;
                wrapped.add(new Object[]{header});
                Object[] key = new Object[orders.size()];
                for (int i = 0; i < key.length; i++) key[i] = orders.get(i).expr.eval(id -> first(q.value(ctx, id)));
                keys.add(key);
                break;
            }
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object[] w : orders.isEmpty() ? wrapped : sorted(wrapped, keys, orders)) {
            @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) w[0];
            out.add(m);
        }
        return out;
    }

    private static void filterProperties(QFilter[] filters, Set<String> ids) {
        if (filters == null) return;
        for (QFilter f : filters) {
            if (f != null) f.collectProperties(ids);
        }
    }

    private boolean matches(Map<Prop, Map<String, Object>> ctx, QFilter[] filters) {
        if (filters == null) return true;
        for (QFilter f : filters) {
            if (f != null && !f.test(id -> value(ctx, id))) return false;
        }
        return true;
    }

    private static List<Order> orders(String orderBy) {
        List<Order> list = new ArrayList<>();
        if (orderBy == null) return list;
        for (String part : orderBy.split(",")) {
            String s = part.trim();
            if (s.isEmpty()) continue;
            String lower = s.toLowerCase(Locale.ROOT);
            boolean desc = lower.endsWith(" desc");
            if (desc || lower.endsWith(" asc")) s = s.substring(0, s.lastIndexOf(' ')).trim();
            list.add(new Order(s, desc));
        }
        return list;
    }

    /** Stable sort by the keys; nulls first in ascending order. */
    private static List<Object[]> sorted(List<Object[]> rows, List<Object[]> keys, List<Order> orders) {
        Integer[] idx = new Integer[rows.size()];
        for (int i = 0; i < idx.length; i++) idx[i] = i;
        Arrays.sort(idx, (a, b) -> {
            for (int i = 0; i < orders.size(); i++) {
                Object x = keys.get(a)[i], y = keys.get(b)[i];
                int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : Expr.compareValues(x, y);
                if (c != 0) return orders.get(i).desc ? -c : c;
            }
            return 0;
        });
        List<Object[]> out = new ArrayList<>();
        for (Integer i : idx) out.add(rows.get(i));
        return out;
    }

    private static Object first(Object v) {
        if (v instanceof List) return ((List<?>) v).isEmpty() ? null : ((List<?>) v).get(0);
        return v;
    }

    // ---- paths -----------------------------------------------------------------------------------------------

    private Path path(String text) {
        return paths.computeIfAbsent(text, this::resolve);
    }

    private Path resolve(String text) {
        String[] segs = text.trim().toLowerCase(Locale.ROOT).split("\\.");
        DynamicObjectType cur = main;
        List<Prop> chain = new ArrayList<>();
        int i = 0;
        if (main.prop(segs[0]) == null) {
            // an entry or sub-entry named without its parents
            EntityType e = main.getAllEntities().get(segs[0]);
            if (e != null && e != main) {
                for (DynamicObjectType t = e; t.holder() != null; t = t.holder().parent) chain.add(0, t.holder());
                cur = e;
                i = 1;
            }
        }
        while (i < segs.length) {
            Prop p = cur.prop(segs[i]);
            if (p == null || !p.isCollection()) break;
            chain.add(p);
            cur = p.itemType;
            i++;
            if (Prop.MULREF.equals(p.kind)) break;
        }
        String[] rest = Arrays.copyOfRange(segs, i, segs.length);
        if (!chain.isEmpty() && Prop.MULREF.equals(chain.get(chain.size() - 1).kind)) rest = viaBasedata(cur, rest);
        for (int d = 0; d < chain.size(); d++) {
            Prop lv = chain.get(d);
            if (!depth.containsKey(lv)) {
                depth.put(lv, d);
                parentOf.put(lv, d == 0 ? null : chain.get(d - 1));
                levels.add(lv);
            }
        }
        Path p = new Path();
        p.levels = chain;
        p.type = cur;
        p.rest = rest;
        return p;
    }

    /** On a multi-basedata row, names other than its own are read through fbasedataid. */
    private static String[] viaBasedata(DynamicObjectType row, String[] rest) {
        if (rest.length > 0 && (row.prop(rest[0]) != null || "fbasedataid_id".equals(rest[0]))) return rest;
        String[] r = new String[rest.length + 1];
        r[0] = "fbasedataid";
        System.arraycopy(rest, 0, r, 1, rest.length);
        return r;
    }

    // ---- rows ------------------------------------------------------------------------------------------------

    private List<Map<Prop, Map<String, Object>>> expand(Map<String, Object> header) {
        List<Map<Prop, Map<String, Object>>> ctxs = new ArrayList<>();
        Map<Prop, Map<String, Object>> start = new HashMap<>();
        start.put(null, header);
        ctxs.add(start);
        for (Prop lv : levels) {
            Prop parent = parentOf.get(lv);
            List<Map<Prop, Map<String, Object>>> next = new ArrayList<>();
            for (Map<Prop, Map<String, Object>> ctx : ctxs) {
                Map<String, Object> prow = ctx.get(parent);
                List<Map<String, Object>> kids = prow == null ? List.of() : children(lv, prow);
                if (kids.isEmpty()) {
                    Map<Prop, Map<String, Object>> c = new HashMap<>(ctx);
                    c.put(lv, null);
                    next.add(c);
                }
                for (Map<String, Object> kid : kids) {
                    Map<Prop, Map<String, Object>> c = new HashMap<>(ctx);
                    c.put(lv, kid);
                    next.add(c);
                }
            }
            ctxs = next;
        }
        return ctxs;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> children(Prop p, Map<String, Object> row) {
        Object v = row.get(p.name);
        if (!(v instanceof Collection)) return List.of();
        if (Prop.ENTRY.equals(p.kind)) return new ArrayList<>((Collection<Map<String, Object>>) v);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object id : (Collection<?>) v) {
            Map<String, Object> m = new HashMap<>();
            m.put("fbasedataid", id);
            out.add(m);
        }
        return out;
    }

    /** The value of a path in a flattened row; a list when the path runs through a collection of a referenced object. */
    private Object value(Map<Prop, Map<String, Object>> ctx, String text) {
        Path p = path(text);
        Map<String, Object> row = p.levels.isEmpty() ? ctx.get(null) : ctx.get(p.levels.get(p.levels.size() - 1));
        if (row == null) return null;
        if (p.rest.length == 0) return row.get("id");
        return walk(p.type, row, p.rest, 0);
    }

    @SuppressWarnings("unchecked")
    private static Object walk(DynamicObjectType t, Map<String, Object> row, String[] rest, int j) {
        String seg = rest[j];
        boolean last = j == rest.length - 1;
        boolean idNext = j + 1 == rest.length - 1 && "id".equals(rest[j + 1]);
        Prop p = t.prop(seg);
        if (p == null && seg.endsWith("_id")) {
            Prop r = t.prop(seg.substring(0, seg.length() - 3));
            if (r != null && r.isRef()) return last ? orZero(row.get(r.name)) : null;
        }
        if (p == null) {
            Object v = row.get(seg);
            if (last) return Store.deepCopy(v);
            if (v instanceof Map) return walk(new DynamicObjectType(seg), (Map<String, Object>) v, rest, j + 1);
            return idNext && !(v instanceof Collection) ? v : null;
        }
        if (p.isRef()) {
            Object id = row.get(p.name);
            if (last || idNext) return orZero(id);
            if (Store.isEmptyId(id)) return null;
            Map<String, Object> target = Store.row(p.refEntity, id);
            return target == null ? null : walk(Store.type(p.refEntity), target, rest, j + 1);
        }
        if (p.isCollection()) {
            // reached past a reference: the values of every row of the collection
            String[] sub = Arrays.copyOfRange(rest, j + 1, rest.length);
            if (Prop.MULREF.equals(p.kind)) sub = viaBasedata(p.itemType, sub);
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> r : children(p, row)) {
                Object v = sub.length == 0 ? r.get("id") : walk(p.itemType, r, sub, 0);
                if (v instanceof List) out.addAll((List<?>) v);
                else if (v != null) out.add(v);
            }
            return out;
        }
        // a long field holding an id (e.g. masterid): "x.id" is that id
        if (idNext && "long".equals(p.kind)) return orZero(row.get(p.name));
        if (!last) return null;
        Object v = row.get(p.name);
        return v == null ? p.defaultValue() : v instanceof Date ? new Date(((Date) v).getTime()) : v;
    }

    private static Object orZero(Object id) {
        return Store.isEmptyId(id) ? (Object) 0L : id;
    }
}
