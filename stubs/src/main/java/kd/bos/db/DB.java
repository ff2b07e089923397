// Stand-in for the host platform's class of this name: ids from the store's one generator, and the UPDATE
// statements the business code issues, applied to the in-memory store:
//   update <table> set fcol = <v>, ... where fcol = <v> [and fcol in (<v>, ...)] ...
// <v> is ? (next parameter), a number, 'text' or null. The table is the entity whose metadata alias names it;
// column fid is the id, f<field> a field, f<reference>id a reference (stored as the referenced id).
package kd.bos.db;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.standin.Expr;
import kd.bos.standin.Store;

public class DB {
    private static final Pattern UPDATE = Pattern.compile("^\\s*update\\s+(\\S+)\\s+set\\s+(.+?)\\s+where\\s+(.+?)\\s*;?\\s*$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern COND = Pattern.compile("^\\s*(\\w+)\\s*(=|!=|<>|\\bnot\\s+in\\b|\\bin\\b)\\s*(.+?)\\s*$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public static long genLongId(String table) {
        return Store.genId();
    }

    /**
     * Anything but the UPDATE shape in the header throws here, and true is returned whatever
     * changed, while the platform's DB.execute passes any statement to the database.
     */
    public static boolean execute(DBRoute route, String sql) {
        update(route, sql, null);
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList == null ? 0 : paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = update(route, sql, paramsList.get(i));
        }
        return counts;
    }

    /** Runs one UPDATE and returns the number of rows it changed. */
    private static int update(DBRoute route, String sql, Object[] params) {
        Matcher m = UPDATE.matcher(sql);
        if (!m.matches()) {
            throw new UnsupportedOperationException("only UPDATE ... SET ... WHERE ... is supported here: " + sql);
        }
        String entity = Store.entityByAlias(m.group(1));
        if (entity == null) {
            throw new IllegalStateException("no entity has the table alias " + m.group(1) + " in its metadata");
        }
        int[] next = {0};
        List<String[]> sets = new ArrayList<>();
        List<Object> setValues = new ArrayList<>();
        for (String item : splitTop(m.group(2), ",")) {
            int eq = item.indexOf('=');
            sets.add(new String[]{item.substring(0, eq).trim()});
            // A SET value must be ?, a number, quoted text or null; an expression such as fqty + 1
            // throws NumberFormatException, where SQL would compute it.
            setValues.add(value(item.substring(eq + 1).trim(), params, next));
        }
        List<String[]> conds = new ArrayList<>();
        List<List<Object>> condValues = new ArrayList<>();
        // Conditions are split on AND only; OR, <, >, LIKE and IS NULL fail to match or parse and
        // throw, where a database would accept them.
        for (String item : m.group(3).split("(?i)\\s+and\\s+")) {
            Matcher c = COND.matcher(item);
            if (!c.matches()) {
                throw new UnsupportedOperationException("unsupported condition '" + item + "' in " + sql);
            }
            String op = c.group(2).toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
            String rhs = c.group(3).trim();
            List<Object> vals = new ArrayList<>();
            if (op.endsWith("in")) {
                rhs = rhs.substring(rhs.indexOf('(') + 1, rhs.lastIndexOf(')'));
                for (String v : splitTop(rhs, ",")) {
                    vals.add(value(v.trim(), params, next));
                }
            } else {
                vals.add(value(rhs, params, next));
            }
            conds.add(new String[]{c.group(1), op});
            condValues.add(vals);
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<Map<String, Object>> rows = Store.rows(entity);
        int count = 0;
        // Changed rows go into the shared store at once and other threads see them before any
        // commit, unlike the isolation a database transaction gives.
        synchronized (rows) {
            for (ListIterator<Map<String, Object>> it = rows.listIterator(); it.hasNext(); ) {
                Map<String, Object> row = it.next();
                boolean match = true;
                for (int i = 0; i < conds.size() && match; i++) {
                    Object current = row.get(field(conds.get(i)[0], type, row));
                    boolean in = false;
                    for (Object v : condValues.get(i)) {
                        in |= Expr.valuesEqual(current, v);
                    }
                    String op = conds.get(i)[1];
                    match = op.startsWith("not") || op.equals("!=") || op.equals("<>") ? !in : in;
                }
                if (match) {
                    // a changed copy takes the row's place: readers on other threads keep a consistent row
                    Map<String, Object> changed = new LinkedHashMap<>(row);
                    for (int i = 0; i < sets.size(); i++) {
                        String f = field(sets.get(i)[0], type, row);
                        changed.put(f, convert(setValues.get(i), row.get(f)));
                    }
                    it.set(changed);
                    count++;
                }
            }
        }
        return count;
    }

    private static String field(String column, MainEntityType type, Map<String, Object> row) {
        String col = column.toLowerCase(Locale.ROOT);
        if ("fid".equals(col)) {
            return "id";
        }
        String name = col.startsWith("f") ? col.substring(1) : col;
        String ref = name.endsWith("id") ? name.substring(0, name.length() - 2) : null;
        if (type != null && type.findProperty(name) != null) {
            return name;
        }
        if (ref != null && type != null && type.findProperty(ref) != null) {
            return ref;
        }
        if (row.containsKey(name) || ref == null) {
            return name;
        }
        return ref;
    }

    private static Object value(String token, Object[] params, int[] next) {
        if ("?".equals(token)) {
            Object p = params[next[0]++];
            return p instanceof SqlParameter ? ((SqlParameter) p).getValue() : p;
        }
        if (token.startsWith("'") && token.endsWith("'") && token.length() >= 2) {
            return token.substring(1, token.length() - 1).replace("''", "'");
        }
        if ("null".equalsIgnoreCase(token)) {
            return null;
        }
        BigDecimal n = new BigDecimal(token);
        return n.scale() <= 0 ? (Object) n.longValueExact() : n;
    }

    private static Object convert(Object v, Object current) {
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof Number && current instanceof BigDecimal) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        if (v instanceof Number && current instanceof String) {
            return v.toString();
        }
        return v;
    }

    private static List<String> splitTop(String s, String sep) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && s.startsWith(sep, i)) {
                parts.add(s.substring(start, i));
                start = i + sep.length();
            }
        }
        parts.add(s.substring(start));
        return parts;
    }
}
