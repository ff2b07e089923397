// Stand-in for the host platform's class of this name: an identifier (possibly dotted) in a formula.
package kd.bos.formula.excel;

import java.util.Map;

public class CompoundId extends Expr {
    private final String name;

    public CompoundId(String name) {
        this.name = name;
    }

    @Override
    public Object eval(Map<String, Object> vars) {
        return vars == null ? null : vars.get(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
