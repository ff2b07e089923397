/*
 * Holds one detail line and caps its text at the stored field length unless the caller opts out.
 */
package kd.macc.cad.common.check;

/**
 * One detail line of a check result: the cost center it concerns (may be empty) and the text.
 */
public class CalcCheckDetailResultInfo {

    /** Length of the detail text field; longer texts are cut unless stored with the NotCut setter. */
    private static final int MAX_LENGTH = 255;

    private Long costCenter;
    private String checkDetailResult;

    public Long getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(Long costCenter) {
        this.costCenter = costCenter;
    }

    public String getCheckDetailResult() {
        return checkDetailResult;
    }

    public void setCheckDetailResult(String checkDetailResult) {
        // A 300-character text keeps its first 255 characters; texts of 255 characters or fewer,
        // and null, are stored unchanged.
        this.checkDetailResult = checkDetailResult != null && checkDetailResult.length() > MAX_LENGTH
                ? checkDetailResult.substring(0, MAX_LENGTH) : checkDetailResult;
    }

    /**
     * Stores the text whole, whatever its length.
     */
    public void setCheckDetailResultNotCut(String checkDetailResult) {
        this.checkDetailResult = checkDetailResult;
    }
}
