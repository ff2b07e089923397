// Stand-in for the host platform's class of this name: a formula as stored in configuration (JSON bean).
package kd.bos.entity.botp;

public class CRFormula {
    private String expression;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
