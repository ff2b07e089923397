/*
 * Mutable result of one check run that the action writes into and the runner reads back. It begins
 * passed, with no summary and no detail lines.
 */
package kd.macc.cad.common.check;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of one check item: passed (until a check says otherwise), the summary text and the
 * detail lines.
 */
public class SingleCalcCheckContext {

    private boolean pass = true;
    private String checkResult;
    /**
     * The list is final and has no setter, so detail lines are added through the live list
     * returned by the getter.
     */
    private final List<CalcCheckDetailResultInfo> checkDetailResult = new ArrayList<>();

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public String getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(String checkResult) {
        this.checkResult = checkResult;
    }

    public List<CalcCheckDetailResultInfo> getCheckDetailResult() {
        return checkDetailResult;
    }
}
