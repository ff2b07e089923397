/*
 * Report status codes that rise with severity; CollectReport compares them as strings to keep the
 * worst status.
 */
package kd.macc.cad.common.enums;

/**
 * 归集报告状态
 */
public enum CollectStatus {
    RUNNING("0"), SUCCESS("1"), WARNING("2"), FAILURE("3");

    private final String value;

    CollectStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
