/*
 * Holds the header values of a fee collection report in plain setters; only the id and bill number
 * can be read back, and the id is a primitive that stays 0 until setId is called.
 */
package kd.macc.cad.common.dto;

import java.util.Date;

/**
 * 费用归集报告表头（cad_mfgfee_report）
 */
public class MfgFeeImportReport {
    private Long creator;
    private Date createTime;
    private long id;
    private String billNo;
    private Long orgId;
    private String appNum;

    public void setCreator(Long creator) { this.creator = creator; }
    public void setCreateTime(Date createTime) { this.createTime = createTime; }
    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getBillNo() { return billNo; }
    public void setBillNo(String billNo) { this.billNo = billNo; }
    public void setOrgId(Long orgId) { this.orgId = orgId; }
    public void setAppNum(String appNum) { this.appNum = appNum; }
}
