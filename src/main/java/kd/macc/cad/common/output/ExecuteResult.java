/*
 * Holds the outcome of an import, filled in by the import code and read by its caller. Failure is
 * recorded either by setSuccess(false) or by setErrorNotification, which also files the message.
 * The message maps are created once and handed out live, so callers add to them through the
 * getters.
 */
package kd.macc.cad.common.output;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Outcome of an import: success (true until a failure is recorded), messages of success and of
 * failure in insertion order (a failure keyed "Error" is an error, others ask for confirmation),
 * the number of bills created, the period and the collection report written.
 */
public class ExecuteResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success = true;
    /**
     * Final and handed out by its getter, so entries are added to the returned map. LinkedHashMap
     * keeps them in the order they were put.
     */
    private final Map<String, String> successInfo = new LinkedHashMap<>(4);
    private final Map<String, String> falseInfo = new LinkedHashMap<>(4);
    /**
     * Null until setErrorInfo is called; unlike the message maps, it is not created here.
     */
    private Set<String> errorInfo;
    private int successQty;
    private String periodName;
    private long reportId;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** Records an error for the user: the result fails with the message under "Error". */
    public void setErrorNotification(String message) {
        this.success = false;
        // A second call replaces the earlier message, since the key is the same.
        falseInfo.put("Error", message);
    }

    public Map<String, String> getSuccessInfo() {
        return successInfo;
    }

    public Map<String, String> getFalseInfo() {
        return falseInfo;
    }

    public Set<String> getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(Set<String> errorInfo) {
        this.errorInfo = errorInfo;
    }

    public int getSuccessQty() {
        return successQty;
    }

    public void setSuccessQty(int successQty) {
        this.successQty = successQty;
    }

    public String getPeriodName() {
        return periodName;
    }

    public void setPeriodName(String periodName) {
        this.periodName = periodName;
    }

    public long getReportId() {
        return reportId;
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }
}
