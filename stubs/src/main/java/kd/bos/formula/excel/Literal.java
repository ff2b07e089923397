// Stand-in for the host platform's formula literals (number, text, TRUE/FALSE).
package kd.bos.formula.excel;

import java.util.Map;

public class Literal extends Expr {
    private final Object value;

    public Literal(Object value) {
        this.value = value;
    }

    @Override
    public Object eval(Map<String, Object> vars) {
        return value;
    }

    @Override
    public String toString() {
        return value instanceof String ? "\"" + value + "\"" : String.valueOf(value);
    }
}
