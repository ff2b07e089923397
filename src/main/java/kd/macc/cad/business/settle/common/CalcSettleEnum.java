/*
 * Defines the type and status codes used by calculation-settlement tasks and steps as one enum
 * whose constants fall into groups by name prefix: operation type, function type, execution rule,
 * task status, step status, entry type, execution method and execution mode. Each constant pairs a
 * short string code with a MultiLangEnumBridge that supplies its display text. getValue returns
 * the code, getDesc the text, and getEnumByValue maps a code back to a constant. TaskOperExecutor
 * passes getValue() of SETTLESUB_SUCC or SETTLESUB_FAIL into the results it builds.
 */
package kd.macc.cad.business.settle.common;

import kd.macc.cad.common.utils.MultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @description: 计算结算任务/步骤枚举
 */
public enum  CalcSettleEnum {
    /**
     * Codes repeat across groups: "10" is shared by OPTYPE_LIST, FUNCTYPE_READY, EXECUTE_COMPNEXT,
     * SETTLESTATUS_UNEXEC and SETTLESUB_UNEXEC. Declaration order therefore decides what
     * getEnumByValue returns, and inserting or reordering constants changes lookups.
     */
    OPTYPE_LIST("10", new MultiLangEnumBridge("列表", "CalcSettleEnum_0", "macc-cad-business")),
    OPTYPE_BILL("20", new MultiLangEnumBridge("单据", "CalcSettleEnum_1", "macc-cad-business")),
    OPTYPE_REPORT("30", new MultiLangEnumBridge("报表", "CalcSettleEnum_2", "macc-cad-business")),
    OPTYPE_FORM("40", new MultiLangEnumBridge("表单", "CalcSettleEnum_3", "macc-cad-business")),
    FUNCTYPE_READY("10", new MultiLangEnumBridge("核算准备","CalcSettleEnum_24","macc-cad-business")),
    FUNCTYPE_CALC("20", new MultiLangEnumBridge("成本计算", "CalcSettleEnum_5", "macc-cad-business")),
    FUNCTYPE_VOUCHER("30", new MultiLangEnumBridge("凭证生成", "CalcSettleEnum_6", "macc-cad-business")),
    FUNCTYPE_ACCOUNT("40", new MultiLangEnumBridge("对账", "CalcSettleEnum_7", "macc-cad-business")),
    FUNCTYPE_CLOSEACCOUNT("50", new MultiLangEnumBridge("结账", "CalcSettleEnum_8", "macc-cad-business")),
    EXECUTE_COMPNEXT("10", new MultiLangEnumBridge("当前步骤完成后执行下一步。", "CalcSettleEnum_9", "macc-cad-business")),
    EXECUTE_SUCCNEXT("20", new MultiLangEnumBridge("当前步骤成功后执行下一步", "CalcSettleEnum_10", "macc-cad-business")),
    /**
     * The task-status group runs from 10 to 70 with no 12. The step-status group below adds
     * SETTLESUB_WAIT at 12 and has no 60. Statuses with the same meaning are built with identical
     * bridge arguments, so they show the same text.
     */
    SETTLESTATUS_UNEXEC("10", new MultiLangEnumBridge("未执行", "CalcSettleEnum_11", "macc-cad-business")),
    SETTLESTATUS_RUN("20", new MultiLangEnumBridge("运行中", "CalcSettleEnum_12", "macc-cad-business")),
    SETTLESTATUS_WARN("30", new MultiLangEnumBridge("警告", "CalcSettleEnum_13", "macc-cad-business")),
    SETTLESTATUS_SUCC("40", new MultiLangEnumBridge("成功", "CalcSettleEnum_14", "macc-cad-business")),
    SETTLESTATUS_FAIL("50", new MultiLangEnumBridge("失败", "CalcSettleEnum_15", "macc-cad-business")),
    SETTLESTATUS_ABORT("60", new MultiLangEnumBridge("终止计算", "CalcSettleEnum_32", "macc-cad-business")),
    SETTLESTATUS_CONFIRM("70", new MultiLangEnumBridge("待确认", "CalcSettleEnum_17", "macc-cad-business")),
    SETTLESUB_UNEXEC("10", new MultiLangEnumBridge("未执行", "CalcSettleEnum_11", "macc-cad-business")),
    SETTLESUB_WAIT("12", new MultiLangEnumBridge("等待执行", "CalcSettleEnum_18", "macc-cad-business")),
    SETTLESUB_RUN("20", new MultiLangEnumBridge("运行中", "CalcSettleEnum_12", "macc-cad-business")),
    SETTLESUB_WARN("30", new MultiLangEnumBridge("警告", "CalcSettleEnum_13", "macc-cad-business")),
    SETTLESUB_SUCC("40", new MultiLangEnumBridge("成功", "CalcSettleEnum_14", "macc-cad-business")),
    SETTLESUB_FAIL("50", new MultiLangEnumBridge("失败", "CalcSettleEnum_15", "macc-cad-business")),
    SETTLESUB_CONFIRM("70", new MultiLangEnumBridge("待确认", "CalcSettleEnum_17", "macc-cad-business")),
    /**
     * Entry types use the single-digit codes "1" to "7", which clash with the EXEC_TASK codes "1"
     * and "2" further down.
     */
    SETTLE_INTYPE_STARTEXEC("1", new MultiLangEnumBridge("第1次执行", "CalcSettleEnum_19", "macc-cad-business")),
    SETTLE_INTYPE_RUNERREXEC("2", new MultiLangEnumBridge("重新计算-从失败的步骤开始运算", "CalcSettleEnum_20", "macc-cad-business")),
    SETTLE_INTYPE_RUNERRCLAEXEC("3", new MultiLangEnumBridge("重新计算-从失败的业务分类开始运算", "CalcSettleEnum_21", "macc-cad-business")),
    SETTLE_INTYPE_NEXT("4", new MultiLangEnumBridge("下一个任务", "CalcSettleEnum_22", "macc-cad-business")),
    SETTLE_INTYPE_ABORT("5", new MultiLangEnumBridge("终止计算", "CalcSettleEnum_32", "macc-cad-business")),
    SETTLE_INTYPE_CANCELRUN("6", new MultiLangEnumBridge("取消执行", "CalcSettleEnum_23", "macc-cad-business")),
    SETTLE_INTYPE_RUN_ORDER_EXEC("7", new MultiLangEnumBridge("重新计算-从指定的步骤开始运算", "CalcSettleEnum_30", "macc-cad-business")),
    EXEC_METHOD_OPER("oper", new MultiLangEnumBridge("操作", "CalcSettleEnum_25", "macc-cad-business")),
    EXEC_METHOD_PLUG("plug", new MultiLangEnumBridge("插件", "CalcSettleEnum_26", "macc-cad-business")),
    /**
     * Because these constants come last, getEnumByValue("1") and getEnumByValue("2") yield
     * SETTLE_INTYPE_STARTEXEC and SETTLE_INTYPE_RUNERREXEC, never EXEC_TASK_ASYNCTASK or
     * EXEC_TASK_EVENT. Only "0" reaches EXEC_TASK_THREAD.
     */
    EXEC_TASK_THREAD("0", new MultiLangEnumBridge("本地线程", "CalcSettleEnum_27", "macc-cad-business")),
    EXEC_TASK_ASYNCTASK("1", new MultiLangEnumBridge("异步任务", "CalcSettleEnum_28", "macc-cad-business")),
    EXEC_TASK_EVENT("2", new MultiLangEnumBridge("事件", "CalcSettleEnum_29", "macc-cad-business"));

    /**
     * The code that getEnumByValue compares with equals; it is unique only within a group.
     */
    private String value;

    private MultiLangEnumBridge bridge;

    CalcSettleEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    @SdkDeprecated
    public String getValue() {
        return value;
    }

    /**
     * Delegates to the bridge given at construction on every call rather than caching the text.
     */
    public String getDesc() {
        return bridge.getDescription();
    }

    /**
     * Scans values() in declaration order and returns the first constant whose code equals the
     * argument, so "10" yields OPTYPE_LIST and "oper" yields EXEC_METHOD_OPER. A null or unknown
     * code returns null rather than throwing, because String.equals(null) is false.
     */
    public static CalcSettleEnum getEnumByValue(String value) {
        for (CalcSettleEnum settleEnum : CalcSettleEnum.values()) {
            if (settleEnum.getValue().equals(value)) {
                return settleEnum;
            }
        }
        return null;
    }
}
