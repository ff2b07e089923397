/*
 * A PurEventPlugin returns one of these records per material. The amount starts at zero and both
 * lists start empty, so a plugin fills in only what it found. The detail list is final and is
 * filled through its getter, while the supplier list may be replaced as a whole.
 */
package kd.macc.cad.common.price;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * The price of one material found by a purchase-price plugin: the unit price in the cost type's
 * currency, the suppliers it was weighted from and its split by element and sub-element.
 */
public class PricePluginPojo {

    private long currency;
    private long materialId;
    private long auxptyId;
    private BigDecimal amount = BigDecimal.ZERO;
    private List<Supplier> suppliers = new ArrayList<>(4);
    private final List<CostInfoDetail> costInfoDetailList = new ArrayList<>(4);

    public long getCurrency() {
        return currency;
    }

    public void setCurrency(long currency) {
        this.currency = currency;
    }

    /**
     * Returns the primitive field boxed, so a material id that was never set reads as 0, not null.
     */
    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(long materialId) {
        this.materialId = materialId;
    }

    public long getAuxptyId() {
        return auxptyId;
    }

    public void setAuxptyId(long auxptyId) {
        this.auxptyId = auxptyId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public List<Supplier> getSuppliers() {
        return suppliers;
    }

    public void setSuppliers(List<Supplier> suppliers) {
        this.suppliers = suppliers;
    }

    public List<CostInfoDetail> getCostInfoDetailList() {
        return costInfoDetailList;
    }
}
