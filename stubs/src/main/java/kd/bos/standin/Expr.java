// Stand-in for the host platform's expression language (DataSet select/filter/addField and query select lists):
// parses an expression once and evaluates it against any source of identifier values.
package kd.bos.standin;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

public abstract class Expr {
    static final Set<String> CMP = Set.of("=", "!=", "<", "<=", ">", ">=");
    static final Set<String> FUNCTIONS = Set.of("concat", "abs", "to_date");

    public abstract Object eval(Function<String, Object> identifierValue);

    /** Every identifier referenced, as written (e.g. entryentity.material.number). */
    public Set<String> identifiers() {
        Set<String> s = new LinkedHashSet<>();
        collect(s);
        return s;
    }

    /** The name when this expression is a bare identifier, else null. */
    public String asIdentifier() {
        return this instanceof Id ? ((Id) this).name : null;
    }

    void collect(Set<String> s) {
        for (Expr e : kids()) {
            if (e != null) e.collect(s);
        }
    }

    List<Expr> kids() {
        return List.of();
    }

    public static Expr parse(String text) {
        Parser p = new Parser(text);
        Expr e = p.expr();
        p.expectEnd();
        return e;
    }

    // ---- values -------------------------------------------------------------------------------------------

    /** SQL-like equality used by = and in: false when either side is null; numbers by value. */
    public static boolean valuesEqual(Object a, Object b) {
        if (a == null || b == null) return false;
        Integer c = compareValues(a, b);
        return c != null && c == 0;
    }

    /** Compares two non-null values (numbers by value, dates, booleans vs '1'/'0'); null when either is null. */
    public static Integer compareValues(Object a, Object b) {
        if (a == null || b == null) return null;
        if (a instanceof Character) a = a.toString();
        if (b instanceof Character) b = b.toString();
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = toBool(a), y = toBool(b);
            if (x != null && y != null) return Boolean.compare(x, y);
            return a.toString().compareTo(b.toString());
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = toDecimal(a), y = toDecimal(b);
            if (x != null && y != null) return x.compareTo(y);
            return a.toString().compareTo(b.toString());
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = toDate(a), y = toDate(b);
            if (x != null && y != null) return Long.compare(x.getTime(), y.getTime());
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            @SuppressWarnings("unchecked") int c = ((Comparable<Object>) a).compareTo(b);
            return c;
        }
        return a.toString().compareTo(b.toString());
    }

    /** Number, numeric text or boolean as BigDecimal; null when not numeric. */
    public static BigDecimal toDecimal(Object v) {
        if (v == null) return null;
        if (v instanceof BigDecimal) return (BigDecimal) v;
        if (v instanceof Double || v instanceof Float) return BigDecimal.valueOf(((Number) v).doubleValue());
        if (v instanceof Number) return BigDecimal.valueOf(((Number) v).longValue());
        if (v instanceof Boolean) return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Boolean, number (non-zero) or text 1/0/true/false as Boolean; null when not a boolean. */
    public static Boolean toBool(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).doubleValue() != 0;
        String s = v.toString().trim();
        if ("1".equals(s) || "true".equalsIgnoreCase(s)) return true;
        if ("0".equals(s) || "false".equalsIgnoreCase(s)) return false;
        return null;
    }

    /** Date, epoch millis or text yyyy-MM-dd[ HH:mm:ss] as a Date; null when not a date. */
    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) return (Date) v;
        if (v instanceof Number) return new Date(((Number) v).longValue());
        String s = v.toString().trim();
        for (String f : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(f).parse(s);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    static boolean isIntegral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    static Object arith(char op, Object a, Object b) {
        if (a == null || b == null) return null;
        if (op == '+' && (a instanceof String || b instanceof String)
                && (!(a instanceof Number || b instanceof Number) || toDecimal(a) == null || toDecimal(b) == null)) {
            return a.toString() + b.toString();
        }
        if (op != '/' && isIntegral(a) && isIntegral(b)) {
            long x = ((Number) a).longValue(), y = ((Number) b).longValue();
            long r = op == '+' ? Math.addExact(x, y) : op == '-' ? Math.subtractExact(x, y)
                    : Math.multiplyExact(x, y);
            return a instanceof Integer && b instanceof Integer && r == (int) r ? (Object) (int) r : (Object) r;
        }
        BigDecimal x = toDecimal(a), y = toDecimal(b);
        if (x == null || y == null) throw new IllegalArgumentException("not a number: " + (x == null ? a : b));
        switch (op) {
            case '+': return x.add(y);
            case '-': return x.subtract(y);
            case '*': return x.multiply(y);
            default: return x.divide(y, MathContext.DECIMAL128);
        }
    }

    static Object cast(Object v, String type) {
        if (v == null) return null;
        switch (type) {
            case "string": case "varchar": case "char": case "nvarchar": case "text":
                return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
            case "long": case "bigint":
                return toDecimal(v).longValue();
            case "int": case "integer":
                return toDecimal(v).intValue();
            case "boolean": case "bool":
                return toBool(v);
            case "date": case "datetime": case "timestamp":
                return toDate(v);
            default: // decimal, bigdecimal, numeric, double
                return toDecimal(v);
        }
    }

    static Object call(String fn, List<Object> a) {
        switch (fn) {
            case "concat": {
                StringBuilder sb = new StringBuilder();
                for (Object o : a) {
                    if (o != null) sb.append(o instanceof BigDecimal ? ((BigDecimal) o).toPlainString() : o);
                }
                return sb.toString();
            }
            case "abs": {
                Object v = a.get(0);
                if (v == null) return null;
                if (v instanceof Integer) return Math.abs((Integer) v);
                if (v instanceof Long) return Math.abs((Long) v);
                return toDecimal(v).abs();
            }
            case "to_date": {
                Object v = a.get(0);
                if (v == null || v instanceof Date) return v;
                if (a.size() < 2) return toDate(v);
                try {
                    return new SimpleDateFormat(a.get(1).toString()).parse(v.toString());
                } catch (ParseException e) {
                    throw new IllegalArgumentException("to_date: " + v, e);
                }
            }
            default:
                throw new IllegalArgumentException("unknown function " + fn);
        }
    }

    // ---- nodes --------------------------------------------------------------------------------------------

    static final class Lit extends Expr {
        final Object v;
        Lit(Object v) { this.v = v; }
        public Object eval(Function<String, Object> f) { return v; }
    }

    static final class Id extends Expr {
        final String name;
        Id(String name) { this.name = name; }
        public Object eval(Function<String, Object> f) { return f.apply(name); }
        void collect(Set<String> s) { s.add(name); }
    }

    static final class Op extends Expr {
        final String op;
        final List<Expr> args;
        final String extra; // function name or cast type

        Op(String op, String extra, List<Expr> args) {
            this.op = op;
            this.extra = extra;
            this.args = args;
        }

        List<Expr> kids() { return args; }

        public Object eval(Function<String, Object> f) {
            switch (op) {
                case "and":
                    for (Expr e : args) {
                        if (!Boolean.TRUE.equals(e.eval(f))) return false;
                    }
                    return true;
                case "or":
                    for (Expr e : args) {
                        if (Boolean.TRUE.equals(e.eval(f))) return true;
                    }
                    return false;
                case "not": return !Boolean.TRUE.equals(args.get(0).eval(f));
                case "neg": {
                    Object v = args.get(0).eval(f);
                    return arith('-', 0, v);
                }
                case "isnull": return args.get(0).eval(f) == null;
                case "in": {
                    Object v = args.get(0).eval(f);
                    for (int i = 1; i < args.size(); i++) {
                        if (valuesEqual(v, args.get(i).eval(f))) return true;
                    }
                    return false;
                }
                case "case": { // args: operand (may be null), then when/then pairs, then else (may be null)
                    Object operand = args.get(0) == null ? null : args.get(0).eval(f);
                    int n = args.size() - 1;
                    for (int i = 1; i + 1 < n; i += 2) {
                        Object w = args.get(i).eval(f);
                        if (args.get(0) == null ? Boolean.TRUE.equals(w) : valuesEqual(operand, w)) return args.get(i + 1).eval(f);
                    }
                    return args.get(n) == null ? null : args.get(n).eval(f);
                }
                case "cast": return cast(args.get(0).eval(f), extra);
                case "call": {
                    List<Object> vals = new ArrayList<>();
                    for (Expr e : args) vals.add(e.eval(f));
                    return call(extra, vals);
                }
                default: {
                    Object a = args.get(0).eval(f), b = args.get(1).eval(f);
                    switch (op) {
                        case "=": return valuesEqual(a, b);
                        case "!=": return !valuesEqual(a, b);
                        case "<": { Integer c = compareValues(a, b); return c != null && c < 0; }
                        case "<=": { Integer c = compareValues(a, b); return c != null && c <= 0; }
                        case ">": { Integer c = compareValues(a, b); return c != null && c > 0; }
                        case ">=": { Integer c = compareValues(a, b); return c != null && c >= 0; }
                        default: return arith(op.charAt(0), a, b);
                    }
                }
            }
        }
    }

    // ---- tokens and parser --------------------------------------------------------------------------------

    static final class Tok {
        final char kind; // i identifier, n number, s string, o operator, e end
        final String text;
        final Object value;
        final int start, end;

        Tok(char kind, String text, Object value, int start, int end) {
            this.kind = kind;
            this.text = text;
            this.value = value;
            this.start = start;
            this.end = end;
        }

        boolean kw(String k) { return kind == 'i' && text.equalsIgnoreCase(k); }

        boolean op(String o) { return kind == 'o' && text.equals(o); }
    }

    static List<Tok> tokenize(String s) {
        List<Tok> out = new ArrayList<>();
        int i = 0, n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            int st = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (true) {
                    if (i >= n) throw new IllegalArgumentException("unclosed quote in: " + s);
                    char d = s.charAt(i++);
                    if (d == '\'') {
                        if (i < n && s.charAt(i) == '\'') { sb.append('\''); i++; } else break;
                    } else sb.append(d);
                }
                out.add(new Tok('s', s.substring(st, i), sb.toString(), st, i));
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) i++;
                String num = s.substring(st, i);
                Object v;
                if (i < n && (s.charAt(i) == 'L' || s.charAt(i) == 'l')
                        && (i + 1 >= n || !Character.isJavaIdentifierPart(s.charAt(i + 1)))) {
                    i++;
                    v = Long.parseLong(num);
                } else if (num.contains(".")) {
                    v = new BigDecimal(num);
                } else {
                    long l = Long.parseLong(num);
                    v = l == (int) l ? (Object) (int) l : (Object) l;
                }
                out.add(new Tok('n', s.substring(st, i), v, st, i));
            } else if (Character.isJavaIdentifierStart(c)) {
                while (i < n && (Character.isJavaIdentifierPart(s.charAt(i)) || s.charAt(i) == '.')) i++;
                out.add(new Tok('i', s.substring(st, i), null, st, i));
            } else {
                String two = i + 1 < n ? s.substring(i, i + 2) : "";
                String o = two.equals("!=") || two.equals("<>") || two.equals("<=") || two.equals(">=") || two.equals("==")
                        ? two : String.valueOf(c);
                if ("()+-*/,=<>".indexOf(o.charAt(o.length() - 1)) < 0) throw new IllegalArgumentException("bad character '" + c + "' in: " + s);
                i += o.length();
                out.add(new Tok('o', o.equals("<>") ? "!=" : o.equals("==") ? "=" : o, null, st, i));
            }
        }
        out.add(new Tok('e', "", null, n, n));
        return out;
    }

    static final class Parser {
        final String src;
        final List<Tok> toks;
        int p;

        Parser(String src) {
            this.src = src;
            this.toks = tokenize(src);
        }

        Tok peek() { return toks.get(p); }

        Tok peek(int k) { return toks.get(Math.min(p + k, toks.size() - 1)); }

        Tok next() { return toks.get(p++); }

        IllegalArgumentException err(String what) {
            return new IllegalArgumentException(what + " at " + peek().start + " in expression: " + src);
        }

        void expect(String op) {
            if (!peek().op(op)) throw err("expected '" + op + "'");
            p++;
        }

        void expectKw(String k) {
            if (!peek().kw(k)) throw err("expected " + k);
            p++;
        }

        void expectEnd() {
            if (peek().kind != 'e') throw err("unexpected '" + peek().text + "'");
        }

        Expr expr() {
            Expr e = and();
            if (!peek().kw("or")) return e;
            List<Expr> l = new ArrayList<>(List.of(e));
            while (peek().kw("or")) { p++; l.add(and()); }
            return new Op("or", null, l);
        }

        Expr and() {
            Expr e = not();
            if (!peek().kw("and")) return e;
            List<Expr> l = new ArrayList<>(List.of(e));
            while (peek().kw("and")) { p++; l.add(not()); }
            return new Op("and", null, l);
        }

        Expr not() {
            if (peek().kw("not")) { p++; return new Op("not", null, List.of(not())); }
            return cmp();
        }

        Expr cmp() {
            Expr a = add();
            Tok t = peek();
            if (t.kind == 'o' && CMP.contains(t.text)) {
                p++;
                return new Op(t.text, null, List.of(a, add()));
            }
            if (t.kw("is")) {
                p++;
                boolean neg = peek().kw("not");
                if (neg) p++;
                expectKw("null");
                Expr e = new Op("isnull", null, List.of(a));
                return neg ? new Op("not", null, List.of(e)) : e;
            }
            boolean neg = t.kw("not") && peek(1).kw("in");
            if (neg) p++;
            if (peek().kw("in")) {
                p++;
                expect("(");
                List<Expr> l = new ArrayList<>(List.of(a));
                if (!peek().op(")")) {
                    l.add(expr());
                    while (peek().op(",")) { p++; l.add(expr()); }
                }
                expect(")");
                Expr e = new Op("in", null, l);
                return neg ? new Op("not", null, List.of(e)) : e;
            }
            return a;
        }

        Expr add() {
            Expr e = mul();
            while (peek().op("+") || peek().op("-")) e = new Op(next().text, null, List.of(e, mul()));
            return e;
        }

        Expr mul() {
            Expr e = unary();
            while (peek().op("*") || peek().op("/")) e = new Op(next().text, null, List.of(e, unary()));
            return e;
        }

        Expr unary() {
            if (peek().op("-")) {
                p++;
                Expr e = unary();
                if (e instanceof Lit && ((Lit) e).v instanceof Number) return new Lit(arith('-', 0, ((Lit) e).v));
                return new Op("neg", null, List.of(e));
            }
            if (peek().op("+")) { p++; return unary(); }
            return primary();
        }

        Expr primary() {
            Tok t = next();
            if (t.kind == 'n' || t.kind == 's') return new Lit(t.value);
            if (t.op("(")) {
                Expr e = expr();
                expect(")");
                return e;
            }
            if (t.kind != 'i') { p--; throw err("unexpected '" + t.text + "'"); }
            String k = t.text.toLowerCase(Locale.ROOT);
            switch (k) {
                case "null": return new Lit(null);
                case "true": return new Lit(Boolean.TRUE);
                case "false": return new Lit(Boolean.FALSE);
                case "case": {
                    List<Expr> l = new ArrayList<>();
                    l.add(peek().kw("when") ? null : expr());
                    while (peek().kw("when")) {
                        p++;
                        l.add(expr());
                        expectKw("then");
                        l.add(expr());
                    }
                    if (l.size() < 3) throw err("expected when");
                    if (peek().kw("else")) { p++; l.add(expr()); } else l.add(null);
                    expectKw("end");
                    return new Op("case", null, l);
                }
                default:
            }
            if (!peek().op("(")) return new Id(t.text);
            if (!k.equals("cast") && !FUNCTIONS.contains(k)) throw err("unknown function " + t.text);
            p++;
            if (k.equals("cast")) {
                Expr e = expr();
                expectKw("as");
                Tok ty = next();
                if (ty.kind != 'i') { p--; throw err("expected a type"); }
                if (peek().op("(")) { while (!next().op(")")) if (peek().kind == 'e') throw err("expected ')'"); }
                expect(")");
                return new Op("cast", ty.text.toLowerCase(Locale.ROOT), List.of(e));
            }
            List<Expr> l = new ArrayList<>();
            if (!peek().op(")")) {
                l.add(expr());
                while (peek().op(",")) { p++; l.add(expr()); }
            }
            expect(")");
            return new Op("call", k, l);
        }
    }
}
