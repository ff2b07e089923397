/*
 * Carries the outcome of an allocation import from the import code to its callers; the collections
 * start empty and mutable so callers can fill them through the getters without null checks.
 */
package kd.macc.cad.common.output;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Outcome of an allocation import: success (true until set otherwise), reasons keyed "success",
 * "false" or "fail", the allocation reports written and whether they hold errors.
 */
public class AllocResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private Boolean success = Boolean.TRUE;
    private Map<String, String> reasonMap = new HashMap<>(4);
    private List<Long> reportIds = new ArrayList<>(2);
    private boolean reportContainError;

    /**
     * Returns the boxed field, which stays non-null because the setter takes only a primitive.
     */
    public Boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Map<String, String> getReasonMap() {
        return reasonMap;
    }

    public void setReasonMap(Map<String, String> reasonMap) {
        // Replaces the map with whatever is passed, including null.
        this.reasonMap = reasonMap;
    }

    public List<Long> getReportIds() {
        return reportIds;
    }

    public void setReportIds(List<Long> reportIds) {
        this.reportIds = reportIds;
    }

    public boolean isReportContainError() {
        return reportContainError;
    }

    public void setReportContainError(boolean reportContainError) {
        this.reportContainError = reportContainError;
    }
}
