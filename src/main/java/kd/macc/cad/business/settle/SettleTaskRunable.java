/*
 * Takes one task item from waiting to finished and hands the result on. Under a distributed lock
 * named after the report, it checks the item's status, marks it running and saves the report in
 * its own transaction, then releases the lock before the work starts. The work reads one flattened
 * row for the task, builds a CalcSettleContext from the report header, cost account, calc policy
 * and period, and picks an executor by the settle item's execution method. An abort, a normal
 * result and an exception all end in a result passed to dispatch. Only a missing task, or one not
 * in waiting status, returns without dispatching.
 */
package kd.macc.cad.business.settle;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.common.CalcSettleHelper;
import kd.macc.cad.business.settle.executor.TaskOperExecutor;
import kd.macc.cad.business.settle.executor.TaskPluginExecutor;
import kd.macc.cad.business.settle.model.CalcSettleContext;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 执行一个核算任务项。线程、调度作业（CalcSettleBatchTask）和事件（CalcSettleTaskEventPlugin）三种派发方式都由此执行：
 * 将等待执行的任务项置为运行中，按核算报告构建计算上下文，按执行项的执行方式调用操作执行器或插件执行器，
 * 再以 SETTLE_INTYPE_NEXT 把结果交回 CalcSettleEngine.dispatchTask 调度后续任务。
 */
public class SettleTaskRunable implements Runnable {

    private static final Log logger = LogFactory.getLog(SettleTaskRunable.class);

    private static final String REPORT = "cad_settlereport";

    /**
     * Path through the function entries and their task sub-entries. With "id" appended it selects
     * a report by one of its task item ids.
     */
    private static final String TASK_PATH = "entryentity.subentryentity.";

    /**
     * Id of the task item, which is a sub-entry row of the report, not of the report itself.
     */
    private final Long taskId;

    public SettleTaskRunable(Long taskId) {
        this.taskId = taskId;
    }

    @Override
    public void run() {
        // Null when the task id is empty or no report contains it.
        Long reportId = getReportId(taskId);
        if (CadEmptyUtils.isEmpty(reportId)) {
            logger.error("核算任务执行-未找到任务项：{}", taskId);
            return;
        }
        // Assigned only inside the lock. The early returns leave before it is read.
        boolean aborted;
        // All runs on the same report take the same lock name, so their check-and-mark steps
        // cannot interleave.
        DLock lock = DLock.create("CalcSettleNextTask-" + reportId, String.format(ResManager.loadKDString("核算任务执行-报告id-%s", "SettleTaskRunable_0", "macc-cad-business"), reportId));
        try {
            lock.lock();
            // Loaded as a full business object so that the status change can be saved back.
            DynamicObject reportDyn = BusinessDataServiceHelper.loadSingle(reportId, REPORT);
            DynamicObject taskDyn = findTask(reportDyn, taskId);
            // Only a task waiting to be picked up is started; a cancelled one or one picked up twice is left alone.
            if (taskDyn == null || !CalcSettleEnum.SETTLESUB_WAIT.getValue().equals(taskDyn.getString("substatus"))) {
                logger.info("核算任务执行-任务项不是等待执行状态，不执行：{}", taskId);
                return;
            }
            // On an aborted report the item is not marked running, and a failure result is
            // dispatched below instead of executing.
            aborted = CalcSettleEnum.SETTLESTATUS_ABORT.getValue().equals(reportDyn.getString("status"));
            if (!aborted) {
                taskDyn.set("substatus", CalcSettleEnum.SETTLESUB_RUN.getValue());
                taskDyn.set("substarttime", new Date());
                // Saves the running status in a new transaction of its own, before the lock is
                // released.
                try (TXHandle handler = TX.requiresNew()) {
                    SaveServiceHelper.save(new DynamicObject[]{reportDyn});
                }
            }
        } finally {
            // Closing in finally also releases the lock on the early returns and when loading or
            // saving throws.
            lock.close();
        }
        CalcSettleResult result;
        if (aborted) {
            result = CalcSettleHelper.getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
                    ResManager.loadKDString("核算已终止，任务项未执行。", "SettleTaskRunable_1", "macc-cad-business"), null);
        } else {
            result = execute();
        }
        // Dispatch receives every result, including failures, so the next tasks are scheduled
        // whatever this item's outcome.
        CalcSettleEngine.dispatchTask(reportId, taskId, CalcSettleEnum.SETTLE_INTYPE_NEXT.getValue(), result);
    }

    private CalcSettleResult execute() {
        try {
            // One row: the report header, the task's scheme settings and its settle item.
            String fields = "id,org,costaccount,period,appnum,scheme,taskid," + TASK_PATH + "defaultparam_tag as defaultparam,"
                    + TASK_PATH + "mannulconfirm as mannulconfirm," + TASK_PATH + "settleitem.execmethod as execmethod,"
                    + TASK_PATH + "settleitem.plugin as plugin," + TASK_PATH + "settleitem.calcparam as calcparam";
            // The filter on the task id yields the report header joined with that task's own
            // sub-entry fields.
            DynamicObject taskDyn = QueryServiceHelper.queryOne(REPORT, fields, new QFilter(TASK_PATH + "id", "=", taskId).toArray());
            CalcSettleContext context = buildContext(taskDyn);
            String execMethod = taskDyn.getString("execmethod");
            logger.info("核算任务执行-开始：taskId:{},执行方式:{}", taskId, execMethod);
            // The operation method is checked first, then the plugin method. Any other value,
            // including null, becomes a failure result tagged with that value.
            if (CalcSettleEnum.EXEC_METHOD_OPER.getValue().equals(execMethod)) {
                return TaskOperExecutor.execute(taskId, taskDyn, context);
            }
            if (CalcSettleEnum.EXEC_METHOD_PLUG.getValue().equals(execMethod)) {
                return TaskPluginExecutor.execute(taskId, taskDyn, context);
            }
            return CalcSettleHelper.getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
                    ResManager.loadKDString("执行项的执行方式不正确，请确认执行项配置。", "SettleTaskRunable_2", "macc-cad-business"), execMethod);
        } catch (Exception e) {
            logger.error("核算任务执行报错", e);
            return CalcSettleHelper.getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
                    String.format(ResManager.loadKDString("任务执行异常：%s", "SettleTaskRunable_3", "macc-cad-business"), e.getMessage()),
                    CalcSettleHelper.getExceptionErrorInfo(e).t2);
        }
    }

    private static CalcSettleContext buildContext(DynamicObject taskDyn) {
        CalcSettleContext context = new CalcSettleContext();
        Long costaccountId = taskDyn.getLong("costaccount");
        Long periodId = taskDyn.getLong("period");
        context.setOrgId(taskDyn.getLong("org"));
        context.setCostaccountId(costaccountId);
        context.setPeriodId(periodId);
        context.setAppnum(taskDyn.getString("appnum"));
        context.setSchemeId(taskDyn.getLong("scheme"));
        context.setTaskId(taskDyn.getLong("taskid"));
        // The context's calc parameter is the task's defaultparam_tag. The settle item's calcparam
        // stays only in the row passed to the executors.
        context.setCalcparam(taskDyn.getString("defaultparam"));
        // The task time is the moment the context is built, not the time the item was marked
        // running.
        context.setTaskTime(new Date());
        DynamicObject costaccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,number,costtype,calpolicy",
                new QFilter("id", "=", costaccountId).toArray());
        // A missing cost account leaves its number, cost type, currency and amount precision
        // unset. A missing policy leaves just the currency and precision unset.
        if (costaccount != null) {
            context.setCostaccountNum(costaccount.getString("number"));
            context.setCosttypeid(costaccount.getLong("costtype"));
            DynamicObject policy = QueryServiceHelper.queryOne("cal_bd_calpolicy", "id,currency,currency.amtprecision as amtprecision",
                    new QFilter("id", "=", costaccount.getLong("calpolicy")).toArray());
            if (policy != null) {
                context.setCurrencyId(policy.getLong("currency"));
                context.setAmtprecision(policy.getInt("amtprecision"));
            }
        }
        // Index 0 is the period start and index 1 its end; both stay unset when the helper returns
        // null.
        Date[] periodDates = PeriodHelper.getPeriodStartAndEndTime(periodId);
        if (periodDates != null) {
            context.setStartDate(periodDates[0]);
            context.setEndDate(periodDates[1]);
        }
        return context;
    }

    /** 任务项所在的核算报告id，未找到返回null */
    static Long getReportId(Long taskId) {
        // An empty id returns null without a query.
        if (CadEmptyUtils.isEmpty(taskId)) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne(REPORT, "id", new QFilter(TASK_PATH + "id", "=", taskId).toArray());
        return row == null ? null : row.getLong("id");
    }

    /**
     * Searches every function entry and its task sub-entries, returning the first id match or
     * null. taskId must not be null, because equals is called on it.
     */
    static DynamicObject findTask(DynamicObject reportDyn, Long taskId) {
        for (DynamicObject funcDyn : reportDyn.getDynamicObjectCollection("entryentity")) {
            DynamicObjectCollection taskDyns = funcDyn.getDynamicObjectCollection("subentryentity");
            for (DynamicObject taskDyn : taskDyns) {
                if (taskId.equals(taskDyn.getLong("id"))) {
                    return taskDyn;
                }
            }
        }
        return null;
    }
}
