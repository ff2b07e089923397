// Stand-in for the host platform's class of this name: a condition on entity properties (paths through
// references, entries and sub-entries), or a text condition (QFilter.of); and/or append to this filter and
// return it, evaluated left to right. Evaluated by kd.bos.standin.Query.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Expr;

public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final transient Expr expr;
    private final String text;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? null : property.trim();
        this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.value = value;
        this.expr = null;
        this.text = null;
    }

    private QFilter(String text, Expr expr) {
        this.property = null;
        this.cp = null;
        this.value = null;
        this.text = text;
        this.expr = expr;
    }

    /** A text condition such as "1=1" or "effectdate != expdate"; each ? takes the next parameter. */
    public static QFilter of(String text, Object... params) {
        StringBuilder sb = new StringBuilder();
        int n = 0;
        boolean quoted = false;
        for (char c : text.toCharArray()) {
            if (c == '\'') quoted = !quoted;
            if (c == '?' && !quoted && params != null) sb.append(literal(params[n++]));
            else sb.append(c);
        }
        return new QFilter(sb.toString(), Expr.parse(sb.toString()));
    }

    public QFilter and(QFilter f) {
        if (f != null) nests.add(new Object[]{"and", f});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter f) {
        if (f != null) nests.add(new Object[]{"or", f});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public QFilter copy() {
        QFilter c = expr != null ? new QFilter(text, expr) : new QFilter(property, cp, value);
        for (Object[] n : nests) c.nests.add(new Object[]{n[0], ((QFilter) n[1]).copy()});
        return c;
    }

    /** Stand-in: every property path this filter (and its nested filters) names. */
    public void collectProperties(Set<String> out) {
        if (expr != null) out.addAll(expr.identifiers());
        else out.add(property);
        for (Object[] n : nests) ((QFilter) n[1]).collectProperties(out);
    }

    /** Stand-in: whether a row matches, given the value of each property path. */
    public boolean test(Function<String, Object> valueOf) {
        boolean r = own(valueOf);
        for (Object[] n : nests) {
            QFilter f = (QFilter) n[1];
            r = "and".equals(n[0]) ? r && f.test(valueOf) : r || f.test(valueOf);
        }
        return r;
    }

    private boolean own(Function<String, Object> valueOf) {
        if (expr != null) {
            Object v = expr.eval(valueOf);
            return Boolean.TRUE.equals(v) || v instanceof Number && ((Number) v).doubleValue() != 0;
        }
        Object v = valueOf.apply(property);
        switch (cp) {
            case "is null": return v == null || v instanceof Collection && ((Collection<?>) v).isEmpty();
            case "is not null": return !(v == null || v instanceof Collection && ((Collection<?>) v).isEmpty());
            case "!=": case "<>": return !any(v, "=", value);
            case "not in": return !any(v, "in", value);
            default: return any(v, cp, value);
        }
    }

    /** A path through a collection gives a list of values: the condition holds when it holds for one of them. */
    private static boolean any(Object v, String cp, Object expected) {
        if (v instanceof Collection) {
            for (Object x : (Collection<?>) v) {
                if (one(x, cp, expected)) return true;
            }
            return false;
        }
        return one(v, cp, expected);
    }

    private static boolean one(Object v, String cp, Object expected) {
        if (v == null) return false;
        Object e = expected instanceof DynamicObject ? ((DynamicObject) expected).getPkValue() : expected;
        switch (cp) {
            case "=": return Expr.valuesEqual(v, e);
            case "in": {
                for (Object x : values(e)) {
                    if (Expr.valuesEqual(v, x instanceof DynamicObject ? ((DynamicObject) x).getPkValue() : x)) return true;
                }
                return false;
            }
            case "like": {
                if (e == null) return false;
                StringBuilder re = new StringBuilder();
                for (char c : e.toString().toCharArray()) {
                    re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
                }
                return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(v.toString()).matches();
            }
            default: {
                Integer c = Expr.compareValues(v, e);
                if (c == null) return false;
                switch (cp) {
                    case ">": return c > 0;
                    case ">=": return c >= 0;
                    case "<": return c < 0;
                    case "<=": return c <= 0;
                    default: throw new UnsupportedOperationException("QFilter operator not supported: " + cp);
                }
            }
        }
    }

    private static List<Object> values(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) list.addAll((Collection<?>) v);
        else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) list.add(Array.get(v, i));
        } else if (v != null) list.add(v);
        return list;
    }

    private static String literal(Object v) {
        if (v == null) return "null";
        if (v instanceof Number) return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
        if (v instanceof Boolean) return v.toString();
        if (v instanceof Date) return "to_date('" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(v) + "','yyyy-MM-dd HH:mm:ss')";
        return "'" + v.toString().replace("'", "''") + "'";
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(expr != null ? text : property + " " + cp + " " + valueText());
        for (Object[] n : nests) sb.insert(0, "(").append(") ").append(n[0]).append(" (").append(n[1]).append(")");
        return sb.toString();
    }

    private String valueText() {
        if (value instanceof String) return "'" + value + "'";
        if (value != null && value.getClass().isArray()) return values(value).toString();
        return String.valueOf(value);
    }
}
