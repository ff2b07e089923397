// Stand-in for the host platform's class of this name: an operator with two operands (+ - * / and
// comparisons). A leading minus is parsed as 0 - x.
package kd.bos.formula.excel;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Map;

public class BinaryExpr extends Expr {
    private final String op;
    private final Expr left;
    private final Expr right;

    public BinaryExpr(String op, Expr left, Expr right) {
        this.op = op;
        this.left = left;
        this.right = right;
    }

    public Expr getLeft() {
        return left;
    }

    public Expr getRight() {
        return right;
    }

    @Override
    public Object eval(Map<String, Object> vars) {
        Object l = left.eval(vars);
        Object r = right.eval(vars);
        switch (op) {
            case "+":
                return FunCall.num(l).add(FunCall.num(r));
            case "-":
                return FunCall.num(l).subtract(FunCall.num(r));
            case "*":
                return FunCall.num(l).multiply(FunCall.num(r));
            case "/":
                BigDecimal d = FunCall.num(r);
                if (d.signum() == 0) {
                    throw new ArithmeticException("#DIV/0!");
                }
                return FunCall.num(l).divide(d, MathContext.DECIMAL128);
            default:
                int c = FunCall.compare(l, r);
                switch (op) {
                    case "=":
                        return c == 0;
                    case "<>":
                        return c != 0;
                    case "<":
                        return c < 0;
                    case ">":
                        return c > 0;
                    case "<=":
                        return c <= 0;
                    case ">=":
                        return c >= 0;
                    default:
                        throw new IllegalArgumentException("unknown operator " + op);
                }
        }
    }

    @Override
    public String toString() {
        return "(" + left + op + right + ")";
    }
}
