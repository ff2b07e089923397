// Stand-in for the host platform's class of this name: a function call in a formula, with the Excel functions
// the formulas use. Blank (null) counts as 0 in arithmetic and as "" in text.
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

    public String getName() {
        return name;
    }

    public Expr[] getParams() {
        return params;
    }

    @Override
    public Object eval(Map<String, Object> vars) {
        String fn = name.toUpperCase(Locale.ROOT);
        switch (fn) {
            case "IF": {
                boolean c = bool(arg(0, vars));
                return c ? arg(1, vars) : (params.length > 2 ? arg(2, vars) : Boolean.FALSE);
            }
            case "IFERROR":
                try {
                    return arg(0, vars);
                } catch (RuntimeException e) {
                    return arg(1, vars);
                }
            case "AND":
                for (int i = 0; i < params.length; i++) {
                    if (!bool(arg(i, vars))) {
                        return false;
                    }
                }
                return true;
            case "OR":
                for (int i = 0; i < params.length; i++) {
                    if (bool(arg(i, vars))) {
                        return true;
                    }
                }
                return false;
            case "NOT":
                return !bool(arg(0, vars));
            case "ISBLANK":
            case "ISNULL": {
                Object v = arg(0, vars);
                return v == null || "".equals(v);
            }
            case "ABS":
                return num(arg(0, vars)).abs();
            case "ROUND":
            case "ROUNDUP":
            case "ROUNDDOWN": {
                int digits = params.length > 1 ? num(arg(1, vars)).intValue() : 0;
                RoundingMode mode = "ROUND".equals(fn) ? RoundingMode.HALF_UP
                        : "ROUNDUP".equals(fn) ? RoundingMode.UP : RoundingMode.DOWN;
                return num(arg(0, vars)).setScale(digits, mode);
            }
            case "SUM":
            case "MAX":
            case "MIN": {
                BigDecimal acc = null;
                for (int i = 0; i < params.length; i++) {
                    BigDecimal v = num(arg(i, vars));
                    acc = acc == null ? v : "SUM".equals(fn) ? acc.add(v)
                            : "MAX".equals(fn) ? acc.max(v) : acc.min(v);
                }
                return acc == null ? BigDecimal.ZERO : acc;
            }
            case "CONCATENATE": {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < params.length; i++) {
                    sb.append(text(arg(i, vars)));
                }
                return sb.toString();
            }
            case "LEN":
                return BigDecimal.valueOf(text(arg(0, vars)).length());
            case "LEFT":
            case "RIGHT": {
                String s = text(arg(0, vars));
                int n = Math.min(s.length(), params.length > 1 ? num(arg(1, vars)).intValue() : 1);
                return "LEFT".equals(fn) ? s.substring(0, n) : s.substring(s.length() - n);
            }
            case "MID": {
                String s = text(arg(0, vars));
                int from = Math.min(s.length(), Math.max(0, num(arg(1, vars)).intValue() - 1));
                return s.substring(from, Math.min(s.length(), from + num(arg(2, vars)).intValue()));
            }
            default:
                throw new IllegalArgumentException("#NAME? " + name);
        }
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

    static boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v == null || "".equals(v)) {
            return false;
        }
        if (v instanceof String && ("true".equalsIgnoreCase((String) v) || "false".equalsIgnoreCase((String) v))) {
            return "true".equalsIgnoreCase((String) v);
        }
        return num(v).signum() != 0;
    }

    /** Compares numbers as numbers, dates as dates, anything else as text (case-insensitive, as Excel). */
    static int compare(Object l, Object r) {
        if (l instanceof Date && r instanceof Date) {
            return ((Date) l).compareTo((Date) r);
        }
        if (l instanceof Boolean || r instanceof Boolean) {
            return Boolean.compare(bool(l), bool(r));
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
