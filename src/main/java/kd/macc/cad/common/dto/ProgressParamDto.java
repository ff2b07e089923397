/*
 * Carries the progress figures of a long running job as plain fields. complete and total start at
 * 0 and the text fields start at null, and this class does not check that complete stays within
 * total.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;

/**
 * Progress of a long running import or allocation: what it is doing, how many steps of the total
 * are complete, the unit of the count and the time spent.
 */
public class ProgressParamDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String opContent;
    /**
     * Integer, not int, so a setter given null replaces the 0 default; complete 3 with total 10
     * means three of ten steps are done.
     */
    private Integer complete = 0;
    private Integer total = 0;
    private String unit;
    private long durationTimes;

    public String getOpContent() {
        return opContent;
    }

    public void setOpContent(String opContent) {
        this.opContent = opContent;
    }

    public Integer getComplete() {
        return complete;
    }

    public void setComplete(Integer complete) {
        this.complete = complete;
    }

    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public long getDurationTimes() {
        return durationTimes;
    }

    public void setDurationTimes(long durationTimes) {
        this.durationTimes = durationTimes;
    }
}
