// Stand-in for the host platform's class of this name: a function call in a formula; ROUND is the function the
// formulas use. Blank (null) counts as 0 in arithmetic and as "" in text.
package kd.bos.formula.excel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class FunCall extends Expr {
    private final String name;
    private final Expr[] params;

    public FunCall(String name, Expr[] params) {
        this.name = name;
        this.params = params;
    }

    public Expr[] getParams() {
        return params;
    }

    @Override
    public Object eval(Map<String, Object> vars) {
        if ("ROUND".equals(name.toUpperCase(Locale.ROOT))) {
            int digits = params.length > 1 ? num(arg(1, vars)).intValue() : 0;
            return num(arg(0, vars)).setScale(digits, RoundingMode.HALF_UP);
        }
        throw new IllegalArgumentException("#NAME? " + name);
    }

    private Object arg(int i, Map<String, Object> vars) {
        if (i >= params.length) {
            throw new IllegalArgumentException("#VALUE! " + name + " needs more arguments");
        }
        return params[i].eval(vars);
    }

    static BigDecimal num(Object v) {
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("#VALUE! " + v);
        }
    }

    static String text(Object v) {
        if (v == null) {
            return "";
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v.toString();
    }

    /** Compares numbers as numbers, dates as dates, anything else as text (case-insensitive, as Excel). */
    static int compare(Object l, Object r) {
        if (l instanceof Date && r instanceof Date) {
            return ((Date) l).compareTo((Date) r);
        }
        boolean ln = l == null || l instanceof Number;
        boolean rn = r == null || r instanceof Number;
        if ((ln && rn) || (ln && numeric(r)) || (rn && numeric(l))) {
            return num(l).compareTo(num(r));
        }
        return text(l).compareToIgnoreCase(text(r));
    }

    private static boolean numeric(Object v) {
        try {
            num(v);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < params.length; i++) {
            sb.append(i > 0 ? "," : "").append(params[i]);
        }
        return sb.append(')').toString();
    }
}
