/*
 * Ways a cost object is generated; getValue gives the stored code that is checked against the
 * business type or calculation method field.
 */
package kd.macc.cad.common.enums;

/**
 * 成本核算对象生成方式（归集配置、核算对象规则的 biztype / calmethod）
 */
public enum CostObjectEnum {
    /** 按订单 */
    BIZTYPE_RO("RO"),
    /** 按产品（不关联订单） */
    BIZTYPE_SP("SP"),
    /** 按品种 */
    BIZTYPE_PZ("PZ");

    private final String value;

    CostObjectEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
