/*
 * Carries one collection difference: the source bill, entry sequence, cost center and reason.
 * These four values are fixed at construction and have only getters; the suggestion is the one
 * part that can change, filled in later through setSuggest and null until then.
 */
package kd.macc.cad.common.dto;

/**
 * 归集差异：一条源单分录未能归集（或归集有误）的原因与处理建议。
 */
public class CollectDiff {
    private String srcBillNo;
    private Integer srcEntrySeq;
    private Long costCenterId;
    private String reason;
    private String suggest;

    public CollectDiff(String srcBillNo, Integer srcEntrySeq, Long costCenterId, String reason) {
        this.srcBillNo = srcBillNo;
        this.srcEntrySeq = srcEntrySeq;
        this.costCenterId = costCenterId;
        this.reason = reason;
    }

    public String getSrcBillNo() {
        return srcBillNo;
    }

    public Integer getSrcEntrySeq() {
        return srcEntrySeq;
    }

    public Long getCostCenterId() {
        return costCenterId;
    }

    public String getReason() {
        return reason;
    }

    public String getSuggest() {
        return suggest;
    }

    public void setSuggest(String suggest) {
        this.suggest = suggest;
    }
}
