/*
 * Allocation types with their stored one-letter codes; the letters A, B and C run in the same
 * order as processing.
 */
package kd.macc.cad.common.enums;

/**
 * Allocation type (allocmold) of fee bills and allocation standards, in processing order:
 * non-production, auxiliary production, basic production.
 */
public enum MfgFeeAllocTypeEnum {
    NONPROD("A"),
    AUXPROD("B"),
    BASIXPROD("C");

    private final String value;

    MfgFeeAllocTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
