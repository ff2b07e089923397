// Stand-in for the host platform's class of this name: one row of a DataSet; getters convert the stored value
// (null stays null) and take a field name (case-insensitive) or an index.
package kd.bos.algo;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import kd.bos.standin.Expr;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int i) {
        return values[i];
    }

    public Object get(String field) {
        return values[meta.indexOrFail(field)];
    }

    public Long getLong(int i) {
        Object v = values[i];
        if (v == null || v instanceof Long) return (Long) v;
        if (v instanceof Date) return ((Date) v).getTime();
        BigDecimal d = Expr.toDecimal(v);
        if (d == null) throw new IllegalArgumentException("not a number: " + v);
        return d.longValue();
    }

    public Long getLong(String field) {
        return getLong(meta.indexOrFail(field));
    }

    /**
     * The typed getters that take an index, except get and getLong, are private in this stub,
     * unlike the platform's Row, where they are public.
     */
    private Integer getInteger(int i) {
        Long l = getLong(i);
        return l == null ? null : l.intValue();
    }

    public Integer getInteger(String field) {
        return getInteger(meta.indexOrFail(field));
    }

    private BigDecimal getBigDecimal(int i) {
        Object v = values[i];
        if (v == null) return null;
        BigDecimal d = Expr.toDecimal(v);
        if (d == null) throw new IllegalArgumentException("not a number: " + v);
        return d;
    }

    public BigDecimal getBigDecimal(String field) {
        return getBigDecimal(meta.indexOrFail(field));
    }

    private String getString(int i) {
        Object v = values[i];
        if (v == null || v instanceof String) return (String) v;
        if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
        if (v instanceof Date) return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        return v.toString();
    }

    public String getString(String field) {
        return getString(meta.indexOrFail(field));
    }

    private Boolean getBoolean(int i) {
        Object v = values[i];
        return v == null ? null : Boolean.TRUE.equals(Expr.toBool(v));
    }

    public Boolean getBoolean(String field) {
        return getBoolean(meta.indexOrFail(field));
    }

    private Date getDate(int i) {
        Object v = values[i];
        Date d = Expr.toDate(v);
        if (v != null && d == null) throw new IllegalArgumentException("not a date: " + v);
        return d;
    }

    public Date getDate(String field) {
        return getDate(meta.indexOrFail(field));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < values.length; i++) sb.append(i == 0 ? "" : ", ").append(meta.getFieldName(i)).append('=').append(values[i]);
        return sb.append(']').toString();
    }
}
