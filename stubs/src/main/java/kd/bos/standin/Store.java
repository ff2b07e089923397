// Stand-in for the host platform's database: in-memory rows per entity (DESIGN.md "Seed files"), the one id
// generator and the one seed loader used by host.Main and by the tests. A raw row has lower-case keys, an "id",
// references as the referenced id, multi-basedata fields as lists of ids, entries as lists of rows with their
// own "id" and "seq", dates as java.util.Date, decimals as BigDecimal. A stored row is replaced, never changed in
// place, so code on another thread reads whole rows.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

public final class Store {
    private static final long FIRST_ID = 100001L;
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?");
    private static final Pattern INTEGER = Pattern.compile("-?\\d{1,18}");
    private static final Map<String, List<Map<String, Object>>> DATA = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final Map<String, MainEntityType> BARE = new ConcurrentHashMap<>();
    private static final Set<Object> SEEDED = new HashSet<>();
    private static long next = FIRST_ID;

    private Store() {
    }

    private static void clear() {
        synchronized (DATA) {
            DATA.clear();
        }
        synchronized (Store.class) {
            SEEDED.clear();
            next = FIRST_ID;
        }
    }

    public static void loadSeedFile(String path) {
        try {
            Path p = Path.of(path);
            if (Files.exists(p)) {
                loadSeed(Files.readString(p, StandardCharsets.UTF_8));
                return;
            }
            try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path.startsWith("/") ? path.substring(1) : path)) {
                if (in == null) throw new IllegalArgumentException("seed file not found: " + path);
                loadSeed(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read seed " + path, e);
        }
    }

    /** Clears the store, loads the seed's "data" and sets the request context from its "context". */
    @SuppressWarnings("unchecked")
    private static void loadSeed(String json) {
        clear();
        JSONObject seed = JSON.parseObject(json, Feature.OrderedField);
        Map<String, Object> ctx = seed.getJSONObject("context");
        RequestContext.init(ctx == null ? Map.of() : ctx);
        JSONObject data = seed.getJSONObject("data");
        if (data == null) return;
        List<Object[]> pending = new ArrayList<>();
        for (String entity : data.keySet()) {
            for (Object r : data.getJSONArray(entity)) {
                Map<String, Object> row = (Map<String, Object>) r;
                collectIds(row);
                pending.add(new Object[]{entity, row});
            }
        }
        for (Object[] p : pending) {
            String entity = (String) p[0];
            rows(entity).add(normalize(type(entity), (Map<String, Object>) p[1]));
        }
    }

    public static Set<String> entities() {
        synchronized (DATA) {
            return new LinkedHashSet<>(DATA.keySet());
        }
    }

    /** The live rows of the entity (created empty if none); synchronize on the list to iterate or change it. */
    public static List<Map<String, Object>> rows(String entity) {
        synchronized (DATA) {
            return DATA.computeIfAbsent(entity, e -> Collections.synchronizedList(new ArrayList<>()));
        }
    }

    /** A copy of the entity's row list (the rows themselves are the live ones). */
    public static List<Map<String, Object>> snapshot(String entity) {
        List<Map<String, Object>> rows;
        synchronized (DATA) {
            rows = DATA.get(entity);
        }
        if (rows == null) return new ArrayList<>();
        synchronized (rows) {
            return new ArrayList<>(rows);
        }
    }

    public static Map<String, Object> row(String entity, Object id) {
        Object key = normId(id);
        if (isEmptyId(key)) return null;
        List<Map<String, Object>> rows;
        synchronized (DATA) {
            rows = DATA.get(entity);
        }
        if (rows == null) return null;
        synchronized (rows) {
            int pos = position(rows, key);
            return pos < 0 ? null : rows.get(pos);
        }
    }

    public static synchronized long genId() {
        while (SEEDED.contains(next)) next++;
        return next++;
    }

    /** Stand-in: writes the row, replacing the row of the same id. */
    public static void put(String entity, Map<String, Object> raw) {
        List<Map<String, Object>> rows = rows(entity);
        synchronized (rows) {
            int pos = position(rows, normId(raw.get("id")));
            if (pos >= 0) {
                rows.set(pos, raw);
            } else {
                rows.add(raw);
            }
        }
    }

    /** Stand-in: removes the row of that id; true if there was one. */
    public static boolean remove(String entity, Object id) {
        List<Map<String, Object>> rows = rows(entity);
        synchronized (rows) {
            int pos = position(rows, normId(id));
            if (pos < 0) return false;
            rows.remove(pos);
            return true;
        }
    }

    /** The entity whose metadata alias is that table name, or null. */
    public static String entityByAlias(String tableAlias) {
        Set<String> names = entities();
        for (MainEntityType t : EntityMetadataCache.loaded()) names.add(t.getName());
        for (String e : names) {
            MainEntityType t = EntityMetadataCache.getDataEntityType(e);
            if (t != null && t.getAlias() != null && t.getAlias().equalsIgnoreCase(tableAlias.trim())) return e;
        }
        return null;
    }

    /** A deep copy of every entity's rows (each list copied under its lock), by entity name. */
    @SuppressWarnings("unchecked")
    public static Map<String, List<Map<String, Object>>> copyAll() {
        Map<String, List<Map<String, Object>>> copy = new TreeMap<>();
        for (String entity : entities()) {
            List<Map<String, Object>> rows = rows(entity);
            synchronized (rows) {
                copy.put(entity, (List<Map<String, Object>>) deepCopy(rows));
            }
        }
        return copy;
    }

    /** Maps, lists and dates copied; other values shared (they are immutable). */
    public static Object deepCopy(Object raw) {
        if (raw instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) raw).entrySet()) m.put(String.valueOf(e.getKey()), deepCopy(e.getValue()));
            return m;
        }
        if (raw instanceof Collection) {
            List<Object> l = new ArrayList<>();
            for (Object o : (Collection<?>) raw) l.add(deepCopy(o));
            return l;
        }
        if (raw instanceof Date) return new Date(((Date) raw).getTime());
        return raw;
    }

    /** Stand-in: the entity's metadata, or a type declaring only "id" when it has no metadata file. */
    public static MainEntityType type(String entity) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(entity);
        return t != null ? t : BARE.computeIfAbsent(entity, e -> new MainEntityType(e, null));
    }

    /** Stand-in: an id as stored: a Long for numbers and numeric text, else the text; null for null or "". */
    public static Object normId(Object v) {
        if (v instanceof DynamicObject) v = ((DynamicObject) v).getPkValue();
        if (v == null) return null;
        if (v instanceof Long) return v;
        if (v instanceof Number) return ((Number) v).longValue();
        String s = v.toString().trim();
        if (s.isEmpty()) return null;
        return INTEGER.matcher(s).matches() ? (Object) Long.valueOf(s) : s;
    }

    public static boolean isEmptyId(Object v) {
        Object id = normId(v);
        return id == null || Long.valueOf(0L).equals(id);
    }

    public static boolean sameId(Object a, Object b) {
        Object x = normId(a), y = normId(b);
        return x == null ? y == null : x.equals(y);
    }

    /** Stand-in: a seed row in store form, typed by the metadata (undeclared values by their own type). */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> normalize(DynamicObjectType t, Map<String, Object> in) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : in.entrySet()) {
            String k = e.getKey().toLowerCase(Locale.ROOT);
            Object v = e.getValue();
            Prop p = t.prop(k);
            if ("id".equals(k)) {
                out.put(k, normId(v));
            } else if (p == null) {
                if (v instanceof List && !((List<?>) v).isEmpty() && ((List<?>) v).get(0) instanceof Map) {
                    EntityType et = new EntityType(k, t instanceof EntityType ? (EntityType) t : null);
                    out.put(k, entries(et, (List<Object>) v));
                } else {
                    out.put(k, plain(v));
                }
            } else if (p.isRef()) {
                out.put(k, v instanceof Map ? normId(((Map<?, ?>) v).get("id")) : normId(v));
            } else if (Prop.MULREF.equals(p.kind)) {
                List<Object> ids = new ArrayList<>();
                for (Object o : v instanceof Collection ? (Collection<?>) v : v == null ? List.of() : List.of(v)) {
                    Object id = normId(o instanceof Map ? ((Map<?, ?>) o).get("fbasedataid") : o);
                    if (!isEmptyId(id)) ids.add(id);
                }
                out.put(k, ids);
            } else if (Prop.ENTRY.equals(p.kind)) {
                out.put(k, entries(p.itemType, v == null ? List.of() : (List<Object>) v));
            } else {
                out.put(k, p.coerce(plain(v)));
            }
        }
        for (Prop p : t.declared()) {
            if (p.isCollection()) out.putIfAbsent(p.name, new ArrayList<>());
        }
        if (isEmptyId(out.get("id"))) out.put("id", genId());
        return out;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> entries(DynamicObjectType t, List<Object> rows) {
        List<Object> out = new ArrayList<>();
        for (Object r : rows) {
            Map<String, Object> row = normalize(t, (Map<String, Object>) r);
            if (t.prop("seq") != null && (row.get("seq") == null || Integer.valueOf(0).equals(row.get("seq")))) {
                row.put("seq", out.size() + 1);
            }
            out.add(row);
        }
        return out;
    }

    private static Object plain(Object v) {
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Double || v instanceof Float) return BigDecimal.valueOf(((Number) v).doubleValue());
        if (v instanceof String && DATE.matcher((String) v).matches()) return Expr.toDate(v);
        if (v instanceof Collection) {
            List<Object> l = new ArrayList<>();
            for (Object o : (Collection<?>) v) l.add(plain(o));
            return l;
        }
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put(String.valueOf(e.getKey()), plain(e.getValue()));
            return m;
        }
        return v;
    }

    @SuppressWarnings("unchecked")
    private static void collectIds(Map<String, Object> row) {
        synchronized (Store.class) {
            for (Map.Entry<String, Object> e : row.entrySet()) {
                if ("id".equalsIgnoreCase(e.getKey())) {
                    Object id = normId(e.getValue());
                    if (id != null) SEEDED.add(id);
                } else if (e.getValue() instanceof List) {
                    for (Object o : (List<Object>) e.getValue()) {
                        if (o instanceof Map) collectIds((Map<String, Object>) o);
                    }
                }
            }
        }
    }

    /** Position of the row with that id; -1 if none. */
    private static int position(List<Map<String, Object>> rows, Object key) {
        if (key == null) return -1;
        for (int i = 0; i < rows.size(); i++) {
            if (key.equals(normId(rows.get(i).get("id")))) return i;
        }
        return -1;
    }
}
