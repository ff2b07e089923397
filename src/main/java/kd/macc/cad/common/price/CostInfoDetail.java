/*
 * Plain holder of one price line; its only logic stores a null element id as 0.
 */
package kd.macc.cad.common.price;

import java.math.BigDecimal;

/**
 * One element / sub-element line of a material's price.
 */
public class CostInfoDetail {

    private BigDecimal price;
    private long element;
    /**
     * Kept boxed, so a missing sub-element stays null rather than 0.
     */
    private Long subElement;

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    /** The element id as a primitive, so ids compare by value. */
    public long getElement() {
        return element;
    }

    public void setElement(Long element) {
        // Unboxing null would throw, so a null id becomes 0, the value CadEmptyUtils treats as
        // empty.
        this.element = element == null ? 0L : element;
    }

    public Long getSubElement() {
        return subElement;
    }

    public void setSubElement(Long subElement) {
        this.subElement = subElement;
    }
}
