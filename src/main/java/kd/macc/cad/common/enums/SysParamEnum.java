/*
 * Bill source types with their stored codes; only the system-generated type is defined.
 */
package kd.macc.cad.common.enums;

/**
 * 单据来源方式
 */
public enum SysParamEnum {
    /** 系统生成 */
    COMPTYPE_SYS("SYS");

    private final String value;

    SysParamEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
