/*
 * Plain holder of one supplier line of a PricePluginPojo, with a map for extra fields.
 */
package kd.macc.cad.common.price;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * One supplier of a material's price: its quota (percent), its unit price and whether that price
 * was specified by hand.
 */
public class Supplier {

    private Long supplierId;
    /**
     * A percent, so a supplier holding half the quota holds 50.
     */
    private BigDecimal quoaratio;
    private BigDecimal unitPrice;
    /**
     * False unless set.
     */
    private boolean manualPrice;
    /**
     * Final and created empty, so it is never null. Extra fields are put into the map returned by
     * getExtFieldMap.
     */
    private final Map<String, Object> extFieldMap = new HashMap<>(4);

    public Long getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(Long supplierId) {
        this.supplierId = supplierId;
    }

    public BigDecimal getQuoaratio() {
        return quoaratio;
    }

    public void setQuoaratio(BigDecimal quoaratio) {
        this.quoaratio = quoaratio;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    public boolean isManualPrice() {
        return manualPrice;
    }

    public void setManualPrice(boolean manualPrice) {
        this.manualPrice = manualPrice;
    }

    public Map<String, Object> getExtFieldMap() {
        return extFieldMap;
    }
}
