// Stand-in for the host platform's class of this name: parses and evaluates Excel-style formulas
// (numbers, "text" or 'text', TRUE/FALSE, dotted identifiers, + - * /, = <> != < > <= >=, parentheses,
// function calls; see FunCall for the functions evaluated).
package kd.bos.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.formula.excel.BinaryExpr;
import kd.bos.formula.excel.CompoundId;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FunCall;
import kd.bos.formula.excel.Literal;

public class FormulaEngine {
    public static Object execExcelFormula(String expression, Map<String, Object> vars) {
        return parseFormula(expression).eval(vars);
    }

    public static Expr parseFormula(String expression) {
        Parser p = new Parser(expression == null ? "" : expression.trim());
        if (p.s.startsWith("=")) {
            p.pos = 1;
        }
        Expr e = p.comparison();
        p.skip();
        if (p.pos < p.s.length()) {
            throw new IllegalArgumentException("formula syntax error at " + p.pos + ": " + expression);
        }
        return e;
    }

    private static final class Parser {
        final String s;
        int pos;

        Parser(String s) {
            this.s = s;
        }

        void skip() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        boolean eat(String tok) {
            skip();
            if (s.startsWith(tok, pos)) {
                pos += tok.length();
                return true;
            }
            return false;
        }

        Expr comparison() {
            Expr e = additive();
            while (true) {
                String op = eat("<=") ? "<=" : eat(">=") ? ">=" : eat("<>") ? "<>" : eat("!=") ? "<>"
                        : eat("==") ? "=" : eat("=") ? "=" : eat("<") ? "<" : eat(">") ? ">" : null;
                if (op == null) {
                    return e;
                }
                e = new BinaryExpr(op, e, additive());
            }
        }

        Expr additive() {
            Expr e = term();
            while (true) {
                String op = eat("+") ? "+" : eat("-") ? "-" : null;
                if (op == null) {
                    return e;
                }
                e = new BinaryExpr(op, e, term());
            }
        }

        Expr term() {
            Expr e = unary();
            while (true) {
                String op = eat("*") ? "*" : eat("/") ? "/" : null;
                if (op == null) {
                    return e;
                }
                e = new BinaryExpr(op, e, unary());
            }
        }

        Expr unary() {
            if (eat("-")) {
                return new BinaryExpr("-", new Literal(BigDecimal.ZERO), unary());
            }
            if (eat("+")) {
                return unary();
            }
            return primary();
        }

        Expr primary() {
            skip();
            if (pos >= s.length()) {
                throw new IllegalArgumentException("formula ends too early: " + s);
            }
            char c = s.charAt(pos);
            if (eat("(")) {
                Expr e = comparison();
                expect(")");
                return e;
            }
            if (c == '"' || c == '\'') {
                int end = s.indexOf(c, pos + 1);
                if (end < 0) {
                    throw new IllegalArgumentException("unclosed text in formula: " + s);
                }
                String text = s.substring(pos + 1, end);
                pos = end + 1;
                return new Literal(text);
            }
            if (Character.isDigit(c) || c == '.') {
                int start = pos;
                while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                    pos++;
                }
                return new Literal(new BigDecimal(s.substring(start, pos)));
            }
            if (Character.isLetter(c) || c == '_' || c == '$') {
                int start = pos;
                while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || "_.$".indexOf(s.charAt(pos)) >= 0)) {
                    pos++;
                }
                String name = s.substring(start, pos);
                if (eat("(")) {
                    List<Expr> args = new ArrayList<>();
                    if (!eat(")")) {
                        do {
                            args.add(comparison());
                        } while (eat(","));
                        expect(")");
                    }
                    return new FunCall(name, args.toArray(new Expr[0]));
                }
                if ("TRUE".equalsIgnoreCase(name) || "FALSE".equalsIgnoreCase(name)) {
                    return new Literal(Boolean.valueOf(name.toLowerCase()));
                }
                return new CompoundId(name);
            }
            throw new IllegalArgumentException("unexpected '" + c + "' in formula: " + s);
        }

        void expect(String tok) {
            if (!eat(tok)) {
                throw new IllegalArgumentException("expected " + tok + " at " + pos + " in formula: " + s);
            }
        }
    }
}
