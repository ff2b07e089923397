/*
 * Allocation status codes stored on allocation bills, rising from "0" to "2" in the order the
 * constants are listed.
 */
package kd.macc.cad.common.enums;

/**
 * Allocation status (allocstatus) of allocation bills: not allocated, allocated, confirmed.
 */
public enum ScaAllocEnum {
    ALLOCSTATUS_UNALLOC("0"),
    ALLOCSTATUS_ALLOC("1"),
    ALLOCSTATUS_CONFIRM("2");

    private final String value;

    ScaAllocEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
