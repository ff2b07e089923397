// Stand-in for the host platform's entity properties: one declared field of a metadata file (DESIGN.md "Metadata
// files"), its kind, referenced entity, entry type and value coercion.
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class Prop implements IDataEntityProperty {
    public static final String REF = "ref", MULREF = "mulref", ENTRY = "entry";

    /** Lower-case name. */
    public final String name;
    /** text, int, long, decimal, boolean, date, combo, mulcombo, ref, mulref or entry. */
    public final String kind;
    /** The referenced entity of ref and mulref. */
    public final String refEntity;
    public final DynamicObjectType parent;
    /** The row type of an entry or of a multi-basedata field (rows with fbasedataid). */
    public DynamicObjectType itemType;
    /** Combo items: value -> name. */
    public final Map<String, String> items = new LinkedHashMap<>();

    public Prop(String name, String kind, String refEntity, DynamicObjectType parent) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    @Override
    public Class<?> getPropertyType() {
        switch (kind) {
            case REF: return DynamicObject.class;
            case MULREF: case ENTRY: return DynamicObjectCollection.class;
            case "int": return Integer.class;
            case "long": return Long.class;
            case "decimal": return BigDecimal.class;
            case "boolean": return Boolean.class;
            case "date": return Date.class;
            default: return String.class;
        }
    }

    public boolean isRef() {
        return REF.equals(kind);
    }

    public boolean isCollection() {
        return MULREF.equals(kind) || ENTRY.equals(kind);
    }

    /** The value a declared field has when it was never set. */
    public Object defaultValue() {
        switch (kind) {
            case "decimal": return BigDecimal.ZERO;
            case "int": return 0;
            case "long": return 0L;
            case "boolean": return Boolean.FALSE;
            case "text": case "combo": case "mulcombo": return "";
            default: return null;
        }
    }

    /** The value converted to this field's type; a value that does not convert is kept as given. */
    public Object coerce(Object v) {
        if (v == null) return null;
        if (v instanceof DynamicObject) v = ((DynamicObject) v).getPkValue();
        switch (kind) {
            case "text": case "combo": case "mulcombo":
                return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v instanceof String ? v : v.toString();
            case "int": case "long": {
                BigDecimal d = v instanceof Boolean ? ((Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO) : Expr.toDecimal(v);
                if (d == null) return v instanceof String && ((String) v).trim().isEmpty() ? defaultValue() : v;
                return "int".equals(kind) ? (Object) d.intValue() : (Object) d.longValue();
            }
            case "decimal": {
                BigDecimal d = v instanceof Boolean ? null : Expr.toDecimal(v);
                return d != null ? d : v instanceof String && ((String) v).trim().isEmpty() ? BigDecimal.ZERO : v;
            }
            case "boolean": {
                if (v instanceof Boolean) return v;
                if (v instanceof Number) return ((Number) v).doubleValue() != 0;
                String s = v.toString().trim();
                return "1".equals(s) || "true".equalsIgnoreCase(s) ? Boolean.TRUE
                        : "0".equals(s) || "false".equalsIgnoreCase(s) || s.isEmpty() ? Boolean.FALSE : v;
            }
            case "date": {
                if (v instanceof Date) return v;
                Date d = Expr.toDate(v);
                return d != null ? d : v;
            }
            default:
                return v;
        }
    }

    @Override
    public String toString() {
        return name + ":" + (refEntity != null ? refEntity : kind);
    }
}
