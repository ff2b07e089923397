/*
 * Event type names for the common business event; getValue gives the text that goes into the
 * event's type field.
 */
package kd.macc.cad.common.enums;

/**
 * 成本核算公共业务事件（cad.common.busevent）的事件类型，事件内容中的 type 取其值。
 */
public enum CadCommonEventEnum {
    /** 核算任务执行：json 为 {"taskId":核算任务项id} */
    CALC_SETTLE_TASK_EXEC("calcSettleTaskExec");

    private final String value;

    CadCommonEventEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
