// Stand-in for the host platform's class of this name: one data object typed by its entity's metadata. Names are
// case-insensitive; a reference holds the referenced id and loads the object from the store when read; "x_id"
// reads and writes that id; dotted names read through references; entries are live collections; names the
// metadata does not declare are kept as given. Equality is identity.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONAware;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.standin.Expr;
import kd.bos.standin.Prop;
import kd.bos.standin.Store;

/**
 * Plain values and reference ids live in one ordered map keyed by trimmed lower-case name, while
 * loaded referenced objects are cached separately in refs. get tries a declared property, then an
 * x_id alias, then a raw value, then a dotted path and a _id suffix, in that order. A reference is
 * loaded lazily from Store and cached until set replaces it or loadReferences finds its id
 * changed. Declared collections are created empty in the constructor, and set on a collection
 * clears and refills that same list, so collections handed out earlier stay live.
 */
public class DynamicObject implements JSONAware {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, DynamicObject> refs = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("row") : type;
        for (Prop p : this.type.declared()) {
            if (p.isCollection()) values.put(p.name, new DynamicObjectCollection(p.itemType));
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return get("id");
    }

    public boolean containsProperty(String name) {
        String k = key(name);
        return type.prop(k) != null || values.containsKey(k) || refOfId(k) != null;
    }

    public Object get(String name) {
        String k = key(name);
        Prop p = type.prop(k);
        if (p != null) {
            if (p.isRef()) return ref(p);
            Object v = values.get(k);
            return v == null ? p.defaultValue() : v;
        }
        Prop r = refOfId(k);
        if (r != null) {
            Object id = refId(r);
            return id == null ? 0L : id;
        }
        if (values.containsKey(k)) return values.get(k);
        int dot = k.indexOf('.');
        if (dot > 0) {
            String head = k.substring(0, dot), rest = k.substring(dot + 1);
            Object h = get(head);
            if (h instanceof DynamicObject) return ((DynamicObject) h).get(rest);
            // an undeclared field holding an id: "x.id" is that id
            if (h != null && !(h instanceof Collection) && type.prop(head) == null && "id".equals(rest)) return h;
            return null;
        }
        if (k.endsWith("_id")) {
            Object v = values.get(k.substring(0, k.length() - 3));
            if (v instanceof DynamicObject) return ((DynamicObject) v).getPkValue();
            if (v != null && !(v instanceof Collection)) return v;
        }
        return null;
    }

    public void set(String name, Object value) {
        String k = key(name);
        Prop p = type.prop(k);
        if (p == null) {
            Prop r = refOfId(k);
            if (r != null) {
                setRefId(r, value);
                return;
            }
            int dot = k.indexOf('.');
            if (dot > 0 && !values.containsKey(k)) {
                Object h = get(k.substring(0, dot));
                if (h instanceof DynamicObject) {
                    ((DynamicObject) h).set(k.substring(dot + 1), value);
                    return;
                }
            }
            values.put(k, value);
        } else if (p.isRef()) {
            if (value instanceof DynamicObject) {
                refs.put(k, (DynamicObject) value);
                values.put(k, Store.normId(((DynamicObject) value).getPkValue()));
            } else {
                setRefId(p, value);
            }
        } else if (p.isCollection()) {
            DynamicObjectCollection c = (DynamicObjectCollection) values.get(k);
            if (value == c) return;
            if (c == null) {
                c = new DynamicObjectCollection(p.itemType);
                values.put(k, c);
            }
            List<Object> items = value instanceof Collection ? new ArrayList<>((Collection<?>) value) : List.of();
            c.clear();
            for (Object o : items) c.add(item(p, o));
        } else {
            values.put(k, p.coerce(value));
        }
    }

    public long getLong(String name) {
        Prop p = type.prop(key(name));
        return toLong(p != null && p.isRef() ? refId(p) : get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v != null && Boolean.TRUE.equals(Expr.toBool(v));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null) return BigDecimal.ZERO;
        if (v instanceof String && ((String) v).trim().isEmpty()) return BigDecimal.ZERO;
        BigDecimal d = v instanceof Boolean ? null : Expr.toDecimal(v);
        if (d == null) throw new ClassCastException(name + " is not a number: " + v);
        return d;
    }

    public String getString(String name) {
        Prop p = type.prop(key(name));
        Object v = p != null && p.isRef() ? refId(p) : get(name);
        if (p != null && p.isRef() && Store.isEmptyId(v)) return null;
        if (v == null || v instanceof String) return (String) v;
        if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
        if (v instanceof DynamicObject) return String.valueOf(((DynamicObject) v).getPkValue());
        return v.toString();
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v instanceof Date ? (Date) v : v instanceof String && ((String) v).trim().isEmpty() ? null : Expr.toDate(v);
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) return (DynamicObjectCollection) v;
        String k = key(name);
        if (v != null || k.indexOf('.') >= 0 || type.prop(k) != null) return null;
        // an entry the metadata does not declare: kept like a declared one
        DynamicObjectCollection c = new DynamicObjectCollection(new EntityType(k, type instanceof EntityType ? (EntityType) type : null));
        values.put(k, c);
        return c;
    }

    /** Stand-in: a new object of the type from a raw store row (values copied). */
    @SuppressWarnings("unchecked")
    public static DynamicObject fromRaw(DynamicObjectType t, Map<String, Object> raw) {
        DynamicObject o = new DynamicObject(t);
        for (Map.Entry<String, Object> e : raw.entrySet()) {
            String k = key(e.getKey());
            Object v = e.getValue();
            Prop p = o.type.prop(k);
            if (p != null && p.isCollection()) {
                DynamicObjectCollection c = (DynamicObjectCollection) o.values.get(k);
                if (v instanceof Collection) {
                    for (Object x : (Collection<?>) v) {
                        c.add(Prop.ENTRY.equals(p.kind) ? fromRaw(p.itemType, (Map<String, Object>) x) : item(p, x));
                    }
                }
            } else if (p == null && v instanceof List && !((List<?>) v).isEmpty() && ((List<?>) v).get(0) instanceof Map) {
                EntityType et = new EntityType(k, o.type instanceof EntityType ? (EntityType) o.type : null);
                DynamicObjectCollection c = new DynamicObjectCollection(et);
                for (Object x : (List<?>) v) c.add(fromRaw(et, (Map<String, Object>) x));
                o.values.put(k, c);
            } else {
                o.values.put(k, Store.deepCopy(v));
            }
        }
        return o;
    }

    /** Stand-in: the object as a raw store row (references as ids, entries as lists of rows). */
    public Map<String, Object> toRaw() {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            Prop p = type.prop(k);
            if (p != null && p.isRef()) {
                Object id = refId(p);
                m.put(k, Store.isEmptyId(id) ? 0L : id);
            } else if (p != null && Prop.MULREF.equals(p.kind) && v instanceof Collection) {
                List<Object> ids = new ArrayList<>();
                for (Object x : (Collection<?>) v) {
                    Object id = ((DynamicObject) x).get("fbasedataid_id");
                    if (!Store.isEmptyId(id)) ids.add(id);
                }
                m.put(k, ids);
            } else if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject x : (DynamicObjectCollection) v) rows.add(x.toRaw());
                m.put(k, rows);
            } else if (v instanceof DynamicObject) {
                m.put(k, ((DynamicObject) v).getPkValue());
            } else {
                m.put(k, Store.deepCopy(v));
            }
        }
        return m;
    }

    /** Stand-in: the entry collections (declared or not), without multi-basedata fields. */
    public List<DynamicObjectCollection> entryCollections() {
        List<DynamicObjectCollection> list = new ArrayList<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Prop p = type.prop(e.getKey());
            if (e.getValue() instanceof DynamicObjectCollection && (p == null || Prop.ENTRY.equals(p.kind))) {
                list.add((DynamicObjectCollection) e.getValue());
            }
        }
        return list;
    }

    /** Stand-in: drops loaded references whose id changed, then loads every reference (also in entries). */
    public void loadReferences() {
        for (Prop p : type.declared()) {
            if (p.isRef()) {
                DynamicObject o = refs.get(p.name);
                if (o != null && !Store.sameId(o.getPkValue(), values.get(p.name))) refs.remove(p.name);
                ref(p);
            } else if (p.isCollection() && values.get(p.name) instanceof Collection) {
                for (Object x : (Collection<?>) values.get(p.name)) ((DynamicObject) x).loadReferences();
            }
        }
    }

    @Override
    public String toJSONString() {
        return JSON.toJSONStringWithDateFormat(toRaw(), "yyyy-MM-dd HH:mm:ss");
    }

    @Override
    public String toString() {
        return type.getName() + toJSONString();
    }

    private DynamicObject ref(Prop p) {
        DynamicObject o = refs.get(p.name);
        if (o != null) return o;
        Object id = values.get(p.name);
        if (Store.isEmptyId(id)) return null;
        Map<String, Object> row = Store.row(p.refEntity, id);
        if (row == null) return null;
        o = fromRaw(Store.type(p.refEntity), row);
        refs.put(p.name, o);
        return o;
    }

    private Object refId(Prop p) {
        DynamicObject o = refs.get(p.name);
        return o != null ? Store.normId(o.getPkValue()) : values.get(p.name);
    }

    private void setRefId(Prop p, Object value) {
        values.put(p.name, Store.normId(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
        refs.remove(p.name);
    }

    private Prop refOfId(String k) {
        if (!k.endsWith("_id")) return null;
        Prop r = type.prop(k.substring(0, k.length() - 3));
        return r != null && r.isRef() ? r : null;
    }

    /** A row of a multi-basedata field from an object or a referenced id. */
    private static DynamicObject item(Prop p, Object o) {
        if (o instanceof DynamicObject) return (DynamicObject) o;
        DynamicObject row = new DynamicObject(p.itemType);
        row.set("fbasedataid", o);
        return row;
    }

    private static String key(String name) {
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    private static long toLong(Object v) {
        if (v == null) return 0L;
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof DynamicObject) return toLong(((DynamicObject) v).getPkValue());
        if (v instanceof Boolean) return (Boolean) v ? 1L : 0L;
        if (v instanceof Date) return ((Date) v).getTime();
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }
}
