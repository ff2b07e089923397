// Stand-in for the host platform's select-list parsing (queries and DataSet select): one item of a comma list,
// `expr AS alias`, `expr alias` or a bare `expr`.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;

public final class SelectItem {
    /** The explicit alias, else the trimmed expression text. */
    public final String alias;
    public final Expr expr;
    /** The trimmed expression text (without the alias). */
    private final String text;

    SelectItem(String alias, Expr expr, String text) {
        this.alias = alias;
        this.expr = expr;
        this.text = text;
    }

    /** Splits on top-level commas (outside parentheses and quotes); blank items are skipped. */
    public static List<SelectItem> parseList(String selectList) {
        List<SelectItem> out = new ArrayList<>();
        if (selectList == null) return out;
        Expr.Parser p = new Expr.Parser(selectList);
        while (p.peek().kind != 'e') {
            if (p.peek().op(",")) { p.p++; continue; }
            int start = p.peek().start;
            Expr e = p.expr();
            String text = selectList.substring(start, p.toks.get(p.p - 1).end).trim();
            String alias = text;
            if (p.peek().kw("as")) {
                p.p++;
                if (p.peek().kind != 'i') throw p.err("expected an alias");
                alias = p.next().text;
            } else if (p.peek().kind == 'i') {
                alias = p.next().text;
            }
            if (!p.peek().op(",") && p.peek().kind != 'e') throw p.err("unexpected '" + p.peek().text + "'");
            out.add(new SelectItem(alias, e, text));
        }
        return out;
    }

    @Override
    public String toString() {
        return text.equals(alias) ? text : text + " as " + alias;
    }
}
