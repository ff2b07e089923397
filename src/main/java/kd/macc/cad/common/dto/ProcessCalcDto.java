/*
 * Holds one resource cost line as plain fields. The three amounts start at zero and their setters
 * turn null into zero, so sums over lines never meet a null amount. Cost is stored as given; it is
 * not computed from quantity and price here.
 */
package kd.macc.cad.common.dto;

import java.math.BigDecimal;

/**
 * One resource cost line of a route or process plan, read back from cad_calprocessroutecost.
 */
public class ProcessCalcDto {
    private Long resource;
    /**
     * BigDecimal.equals also compares scale, so an untouched amount matches new BigDecimal("0.00")
     * only under compareTo.
     */
    private BigDecimal qty = BigDecimal.ZERO;
    private BigDecimal price = BigDecimal.ZERO;
    private BigDecimal cost = BigDecimal.ZERO;
    /**
     * The resource, sub element, calculation type, process ids and sequence texts have no default
     * and stay null until set.
     */
    private Long subElement;
    private String calType;
    private Long processEntryId;
    private String processSeq;
    private String operationNo;

    public Long getResource() { return resource; }
    public void setResource(Long resource) { this.resource = resource; }
    public BigDecimal getQty() { return qty; }
    public void setQty(BigDecimal qty) { this.qty = qty == null ? BigDecimal.ZERO : qty; }
    public BigDecimal getPrice() { return price; }
    public void setPrice(BigDecimal price) { this.price = price == null ? BigDecimal.ZERO : price; }
    public BigDecimal getCost() { return cost; }
    public void setCost(BigDecimal cost) { this.cost = cost == null ? BigDecimal.ZERO : cost; }
    public Long getSubElement() { return subElement; }
    public void setSubElement(Long subElement) { this.subElement = subElement; }
    public String getCalType() { return calType; }
    public void setCalType(String calType) { this.calType = calType; }
    public Long getProcessEntryId() { return processEntryId; }
    public void setProcessEntryId(Long processEntryId) { this.processEntryId = processEntryId; }
    public String getProcessSeq() { return processSeq; }
    public void setProcessSeq(String processSeq) { this.processSeq = processSeq; }
    public String getOperationNo() { return operationNo; }
    public void setOperationNo(String operationNo) { this.operationNo = operationNo; }
}
