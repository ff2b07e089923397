// Stand-in for the host platform's class of this name: a node of a parsed Excel-style formula.
package kd.bos.formula.excel;

import java.util.Map;

public abstract class Expr {
    /** Evaluates the node; variables are looked up by identifier text. */
    public abstract Object eval(Map<String, Object> vars);
}
