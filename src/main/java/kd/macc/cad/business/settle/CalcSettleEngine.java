/*
 * Drives automated cost-settlement runs. It validates a scheme of cost accounts and tasks, builds
 * one settlement report per cost account, saves the reports and starts those not chained behind
 * another; each report holds one entry per function type, and each entry holds ordered task rows.
 * Every later step goes through dispatchTask: under a per-report distributed lock it reloads the
 * report and applies one transition (start, rerun, record a result, abort, cancel, or rerun from a
 * chosen row). It then recomputes status and progress, saves in its own transaction, and hands the
 * returned rows to a background job, a business event or a thread pool. Rows run in order, and a
 * row flagged parallel joins the group of the row before it; a group must finish, and be confirmed
 * where needed, before the next group starts. When a report ends in success or warning, dispatch
 * moves on to the report named by its nextrunrpid if that report has not yet run.
 */
package kd.macc.cad.business.settle;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.ext.macc.thread.MaccTaskType;
import kd.bos.ext.macc.thread.MaccThreadHelper;
import kd.bos.id.ID;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.JSONUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleScheme;
import kd.macc.cad.business.settle.model.SettleTask;
import kd.macc.cad.common.enums.CadCommonEventEnum;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 核算中心核算自动化
 */
public class CalcSettleEngine {
    protected static final Log logger = LogFactory.getLog(CalcSettleEngine.class);

    /**
     * Class name of the task the scheduled job runs; sendTask passes it the task row id in the job
     * params under "paramId".
     */
    private static final String BATCH_TASK_CLASS = "kd.macc.cad.business.settle.event.CalcSettleBatchTask";

    /**
     * Cap on the length of a row's executionlog text, applied through truncateToSentence each time
     * a new line is prepended.
     */
    private static final int MAXSIZE = 2000;

    /**
     * 开始核算
     * @param scheme
     * @param appnum
     * @return
     */
    public static Map<String, Object> startSettle(SettleScheme scheme, String appnum) {
        // checkScheme must run first: besides returning an error text, it stores on the scheme the
        // period id that createSettleReport stamps on every report. Any exception raised during
        // creation or dispatch becomes an error map with code "0" rather than being rethrown;
        // reports already saved stay saved.
        try {
            String msg = checkScheme(scheme, appnum);
            if(!StringUtils.isEmpty(msg)){
                return getErrorMsgMap(msg);
            }
            // One shared task id groups all reports created by this call and is returned to the
            // caller with the ids of the reports actually launched.
            long taskId = ID.genLongId();
            List<Long> reportIds = createSettleReport(scheme, taskId, appnum);
            // Empty when no cost account produced a report, for example when no task in the scheme
            // is marked to execute.
            if(reportIds.isEmpty()){
                return getErrorMsgMap(ResManager.loadKDString("发起核算任务失败，没有可执行的执行项，请选择后重新发起。", "CalcSettleEngine_24", "macc-cad-business", new Object[0]));
            }
            launchSettleReport(reportIds);

            return getSuccMsgMap(ResManager.loadKDString("发起核算任务成功。", "CalcSettleEngine_15", "macc-cad-business", new Object[0]), taskId, reportIds);
        } catch(Exception ex) {
            return getErrorMsgMap(ex.getMessage());
        }
    }

    /**
     * Result maps use "code" "0" for failure and "1" for success; only the success map also
     * carries taskId and reportIds.
     */
    public static Map<String, Object> getErrorMsgMap(String msg) {
        Map<String, Object> retMsg = new HashMap<>(10);
        retMsg.put("code", "0");
        retMsg.put("msg", msg);
        return retMsg;
    }

    public static Map<String, Object> getSuccMsgMap(String msg, long taskId, List<Long> reportIds) {
        Map<String, Object> retMsg = new HashMap<>(10);
        retMsg.put("code", "1");
        retMsg.put("msg", msg);
        retMsg.put("taskId", taskId);
        retMsg.put("reportIds", reportIds);
        return retMsg;
    }

    /**
     * 发起执行核算方案
     * @param reportIds
     */
    public static void launchSettleReport(List<Long> reportIds) {
        // Each launched report starts on its own; reports chained through nextrunrpid are not in
        // this list and start only when their predecessor finishes, inside dispatchTask.
        for (Long reportId : reportIds) {
            dispatchTask(reportId, 0L, CalcSettleEnum.SETTLE_INTYPE_STARTEXEC.getValue(), null);
        }
    }

    /**
     * 调度下一个任务执行
     * @param reportId
     */
    public static void dispatchTask(Long reportId, Long curTaskId, String inType, CalcSettleResult execResult) {
        // By the time this returns, getNextTask has already saved the report with the chosen rows
        // marked waiting, before anything is executed here.
        Tuple2<DynamicObject, List<DynamicObject>> taskDyns = getNextTask(reportId, curTaskId, inType, execResult);
        if(taskDyns.t1 != null) {
            String status = taskDyns.t1.getString("status");
            // A report that has ended in success or warning is not executed further; the chain
            // moves on instead. The target is read again from the database and started only while
            // it is still unexecuted, so a report already started is not started twice. The
            // recursion goes one level deeper per chained report.
            if (CalcSettleEnum.SETTLESTATUS_WARN.getValue().equals(status) || CalcSettleEnum.SETTLESTATUS_SUCC.getValue().equals(status)) {
                Long nextrunrpid = taskDyns.t1.getLong("nextrunrpid");
                if(!CadEmptyUtils.isEmpty(nextrunrpid)) {
                    QFilter filter = new QFilter("id", "=", nextrunrpid);
                    DynamicObject reportDyn = QueryServiceHelper.queryOne("cad_settlereport", "id,status", filter.toArray());
                    if (reportDyn != null && CalcSettleEnum.SETTLESTATUS_UNEXEC.getValue().equals(reportDyn.getString("status"))) {
                        dispatchTask(nextrunrpid, 0L, CalcSettleEnum.SETTLE_INTYPE_STARTEXEC.getValue(), null);
                    }
                }
                return;
            }
        }
        // Reached for every other status, including when t2 is null or empty, in which case
        // executeTasks returns without doing anything.
        executeTasks(taskDyns.t1, taskDyns.t2);
    }

    /**
     * 获取下一个待执行的任务
     * @param reportId
     * @return
     */
    public static Tuple2<DynamicObject, List<DynamicObject>> getNextTask(Long reportId, Long curTaskId, String inType, CalcSettleResult execResult) {
        List<DynamicObject> taskDyns = null;
        // The lock is keyed by report id. Concurrent completions of parallel rows on the same
        // report are therefore applied one after another, each against a freshly loaded report
        // that holds the previous one's saved changes.
        String lockId = "CalcSettleNextTask-" + reportId;
        DLock lock = DLock.create(lockId, String.format(ResManager.loadKDString("核算任务调度-报告id-%s", "CalcSettleEngine_17", "macc-cad-business", new Object[0]), reportId));
        DynamicObject reportDyn = null;
        try {
            lock.lock();
            // Loaded inside the lock so the transition works on the latest saved state rather than
            // on a copy read before another thread's update.
            reportDyn = BusinessDataServiceHelper.loadSingle(reportId, "cad_settlereport");
            // Cases "5" and "6" leave taskDyns null, as does any value not listed; reportUpdate
            // then only recomputes status and progress from the rows.
            switch (inType) {
                case "1":
                    taskDyns = startRun(reportDyn);
                    break;
                case "2":
                    taskDyns = recalcNextStep(reportDyn, curTaskId);
                    break;
                case "3":
                    taskDyns = recalcNextClass(reportDyn);
                    break;
                case "4":
                    taskDyns = nextTask(reportDyn, curTaskId, execResult);
                    break;
                case "5":
                    abortCalc(reportDyn);
                    break;
                case "6":
                    cancelTaskCalc(reportDyn, curTaskId);
                    break;
                case "7":
                    taskDyns = orderTask(reportDyn, curTaskId);
                    break;
            }
            // Runs for every case, so status, progress and the save are handled in one place while
            // the lock is still held.
            reportUpdate(reportDyn, taskDyns);
        } catch (Exception e) {
            // The exception is logged and rethrown; the finally block still releases the lock.
            logger.error("核算任务调度报错", e);
            throw e;
        } finally {
            lock.close();
        }

        return new Tuple2<>(reportDyn, taskDyns);
    }

    /**
     * 指定当前执行的任务
     * @param reportDyn 核算报告
     * @param curTaskId 当前执行任务id
     * @return
     */
    private static List<DynamicObject> orderTask(DynamicObject reportDyn, Long curTaskId) {
        // Rows are walked in entry and row order. Every row before the chosen one must be in
        // success status, otherwise this throws. The chosen row is logged and reset to unexecuted,
        // and every later row not already unexecuted is reset too, so the run restarts from the
        // chosen row. Example: rows A(success), B(warning), C(success); choosing B resets B and C,
        // while choosing C throws because B is not in success status.
        if (CadEmptyUtils.isEmpty(curTaskId)) {
            throw new KDBizException(ResManager.loadKDString("未找到需要执行的子任务项，请刷新后再试。", "CalcSettleEngine_3", "macc-cad-business", new Object[0]));
        }
        DynamicObjectCollection funcDyns = reportDyn.getDynamicObjectCollection("entryentity");
        DynamicObject currStep = null;
        DynamicObject currFunc = null;
        for (DynamicObject funcDyn : funcDyns) {
            DynamicObjectCollection taskDyns = funcDyn.getDynamicObjectCollection("subentryentity");
            for (DynamicObject taskDyn : taskDyns) {
                String status = taskDyn.getString("substatus");
                // An empty currStep means the chosen row has not been reached yet in the walk.
                if (CadEmptyUtils.isEmpty(currStep) && curTaskId == taskDyn.getLong("id")) {
                    getExecutionLog(taskDyn, ResManager.loadKDString("重新运算", "CalcSettleEngine_21", "macc-cad-business", new Object[0]));
                    currStep = taskDyn;
                    currFunc = funcDyn;
                    taskDyn.set("substatus", CalcSettleEnum.SETTLESUB_UNEXEC.getValue());
                    taskDyn.set("subprogress", 0);
                    taskDyn.set("remark", "");
                    taskDyn.set("remark_tag", "");
                    taskDyn.set("jumpparam_tag", "");
                } else if (CadEmptyUtils.isEmpty(currStep) && !CalcSettleEnum.SETTLESUB_SUCC.getValue().equals(status)) {
                    throw new KDBizException(ResManager.loadKDString("需要指定执行的任务项之前的任务项全部成功。", "CalcSettleEngine_30", "macc-cad-business", new Object[0]));
                } else if (!CadEmptyUtils.isEmpty(currStep) && !CalcSettleEnum.SETTLESUB_UNEXEC.getValue().equals(taskDyn.get("substatus"))) {
                    taskDyn.set("substatus", CalcSettleEnum.SETTLESUB_UNEXEC.getValue());
                    taskDyn.set("subprogress", 0);
                    taskDyn.set("remark", "");
                    taskDyn.set("remark_tag", "");
                    taskDyn.set("jumpparam_tag", "");
                } else if (!CadEmptyUtils.isEmpty(currStep)) {
                    // This break leaves only the current entry's row loop; the outer loop still
                    // visits later entries and resets their rows.
                    break;
                }
            }
        }
        if (CadEmptyUtils.isEmpty(currStep) || currFunc == null) {
            throw new KDBizException(ResManager.loadKDString("未找到需要执行的子任务项，请刷新后再试。", "CalcSettleEngine_3", "macc-cad-business", new Object[0]));
        }
        // Takes the chosen row and the rows right after it that are marked parallel; reportUpdate
        // then marks them waiting.
        List<DynamicObject> nextTasks = getParallelTasks(currFunc, curTaskId);
        reportDyn.set("status", CalcSettleEnum.SETTLESTATUS_RUN.getValue());
        reportDyn.set("endtime", null);
        return nextTasks;
    }

    /**
     * 取消当前执行项
     * @param reportDyn
     * @param curTaskId
     */
    private static void cancelTaskCalc(DynamicObject reportDyn, Long curTaskId) {
        // A "cancel" line is prepended to the log of every row visited up to and including the
        // target, because the log call comes before the id test.
        DynamicObjectCollection funcDyns = reportDyn.getDynamicObjectCollection("entryentity");
        DynamicObject curTaskDyn = null;
        for (DynamicObject funcDyn : funcDyns) {
            DynamicObjectCollection taskDyns = funcDyn.getDynamicObjectCollection("subentryentity");
            for (DynamicObject taskDyn : taskDyns) {
                getExecutionLog(taskDyn, ResManager.loadKDString("取消运算", "CalcSettleEngine_20", "macc-cad-business", new Object[0]));
                if (curTaskId.equals(taskDyn.getLong("id"))) {
                    curTaskDyn = taskDyn;
                    break;
                }
            }
            if (curTaskDyn != null) {
                break;
            }
        }
        if (curTaskDyn == null) {
            throw new KDBizException(ResManager.loadKDString("未找到当前任务项，请刷新后再试。", "CalcSettleEngine_4", "macc-cad-business", new Object[0]));
        }
        String substatus = curTaskDyn.getString("substatus");
        // Only a row that is still waiting (queued but not started) may be cancelled.
        if (!CalcSettleEnum.SETTLESUB_WAIT.getValue().equals(substatus)) {
            throw new KDBizException(ResManager.loadKDString("当前任务已经运行，不允许操作取消。", "CalcSettleEngine_14", "macc-cad-business", new Object[0]));
        }
        // Cancelling reuses the normal completion path with a failed, unconfirmed result: the row
        // becomes failed, and judgeRunNext copies that status onto the report. The list nextTask
        // returns is discarded, so nothing further is dispatched.
        CalcSettleResult execResult = new CalcSettleResult();
        execResult.setStatus(CalcSettleEnum.SETTLESUB_FAIL.getValue());
        execResult.setRemark(ResManager.loadKDString("取消执行", "CalcSettleEngine_12", "macc-cad-business", new Object[0]));
        nextTask(reportDyn, curTaskId, execResult);
    }

    /**
     * 更新任务报告状态
     * @param reportDyn
     * @param runDyns
     */
    private static void reportUpdate(DynamicObject reportDyn, List<DynamicObject> runDyns) {

        // With rows to run, they are marked waiting with cleared progress and remarks, and the
        // report is set running at the function type of the last of them. With none, the report
        // status is derived from all rows unless the report is aborted.
        DynamicObjectCollection entryDyns = reportDyn.getDynamicObjectCollection("entryentity");
        if (!CadEmptyUtils.isEmpty(runDyns)) {
            reportDyn.set("status", CalcSettleEnum.SETTLESTATUS_RUN.getValue());
            String currStep = null;
            for (DynamicObject taskDyn : runDyns) {
                taskDyn.set("substatus", CalcSettleEnum.SETTLESUB_WAIT.getValue());
                taskDyn.set("subprogress", 0);
                taskDyn.set("remark", "");
                taskDyn.set("remark_tag", "");
                taskDyn.set("jumpparam_tag", "");
                currStep = taskDyn.getString("subfunctype");
            }
            String step = reportDyn.getString("currstep");
            // endtime is cleared only when the step changes, so dispatching further rows of the
            // same function type keeps it.
            reportDyn.set("currstep", currStep);
            if (!StringUtils.equals(currStep, step)) {
                reportDyn.set("endtime", null);
            }
        } else {
            String status = reportDyn.getString("status");
            // An aborted report keeps its status here and its rows are left unchanged.
            if (!CalcSettleEnum.SETTLESTATUS_ABORT.getValue().equals(status)) {
                boolean containRunTask = false;
                boolean containWarnTask = false;
                boolean containFailTask = false;
                boolean containConfirmTask = false;

                // Flags are gathered over all rows. The precedence is: an unconfirmed failure,
                // then anything awaiting confirmation, then, only when no row is unexecuted,
                // waiting or running, warning over success. Example: rows success and warning give
                // warning with an end time. If rows remain to run and none fails or awaits
                // confirmation, the status is left as it is.
                for (DynamicObject funcDyn : entryDyns) {
                    DynamicObjectCollection taskDyns = funcDyn.getDynamicObjectCollection("subentryentity");
                    for (DynamicObject taskDyn : taskDyns) {
                        String entrySubStatus = taskDyn.getString("substatus");
                        boolean confirm = taskDyn.getBoolean("confirm");
                        if (CalcSettleEnum.SETTLESUB_UNEXEC.getValue().equals(entrySubStatus) || CalcSettleEnum.SETTLESUB_WAIT.getValue().equals(entrySubStatus)
                                || CalcSettleEnum.SETTLESUB_RUN.getValue().equals(entrySubStatus)) {
                            containRunTask = true;
                        }
                        if (CalcSettleEnum.SETTLESUB_CONFIRM.getValue().equals(entrySubStatus) && !confirm) {
                            containConfirmTask = true;
                        }
                        //执行成功并跳到下一个任务[端到端功能]，如果未点击确认，也要在整个核算日志状态为待确认
                        if(CalcSettleEnum.SETTLESUB_WARN.getValue().equals(entrySubStatus) && CalcSettleEnum.EXECUTE_SUCCNEXT.getValue().equals(taskDyn.getString("exemethod")) && !confirm) {
                            containConfirmTask = true;
                        }
                        if (CalcSettleEnum.SETTLESUB_WARN.getValue().equals(entrySubStatus)) {
                            containWarnTask = true;
                        }
                        if (CalcSettleEnum.SETTLESUB_FAIL.getValue().equals(entrySubStatus) && !confirm) {
                            containFailTask = true;
                        }
                    }
                }
                if (containFailTask) {
                    reportDyn.set("status", CalcSettleEnum.SETTLESTATUS_FAIL.getValue());
                } else if (containConfirmTask) {
                    reportDyn.set("status", CalcSettleEnum.SETTLESTATUS_CONFIRM.getValue());
                } else if (!containRunTask) {
                    if (containWarnTask) {
                        reportDyn.set("status", CalcSettleEnum.SETTLESTATUS_WARN.getValue());
                        reportDyn.set("endtime", new Date());
                    } else {
                        reportDyn.set("status", CalcSettleEnum.SETTLESTATUS_SUCC.getValue());
                        reportDyn.set("endtime", new Date());
                    }
                    reportDyn.set("currstep", "");
                }
            }
        }
        // Progress is recomputed on every update. The report is then saved in a new transaction,
        // so its state is committed apart from any transaction the caller holds.
        updateProgress(reportDyn);
        try (TXHandle handler = TX.requiresNew()) {
            SaveServiceHelper.save(new DynamicObject[]{reportDyn});
        }
    }

    /**
     * 计算进度
     * 1.如果核算项为待处理、运行中，进度就为按任务项的个数算的
     * 2.如果核算项为待确认、失败，进度为已处理的任务占比
     * @param reportDyn
     */
    private static void updateProgress(DynamicObject reportDyn) {

        // A row counts as done when it is in success; when it is in failure or confirm status,
        // only once confirmed. A warning counts at once under the continue-after-completion
        // method, only after confirmation under the success-then-next method, and not at all
        // otherwise. Example: 5 rows with 2 successes, 1 confirmed failure, 1 unconfirmed
        // success-then-next warning and 1 running give 3/5, so 60. The int cast truncates, so 2 of
        // 3 gives 66. With no rows, progress is 100.
        DynamicObjectCollection entryDyns = reportDyn.getDynamicObjectCollection("entryentity");
        float total = 0, comp = 0;
        for (int i = 0; i < entryDyns.size(); i++) {
            DynamicObjectCollection taskDyns = entryDyns.get(i).getDynamicObjectCollection("subentryentity");
            total += taskDyns.size();
            for (DynamicObject taskDyn : taskDyns) {
                String entrySubStatus = taskDyn.getString("substatus");
                boolean confirm = taskDyn.getBoolean("confirm");
                if (CalcSettleEnum.SETTLESUB_CONFIRM.getValue().equals(entrySubStatus) && confirm) {
                    comp += 1;
                }
                //执行成功并跳到下一个任务[端到端功能]，如果未点击确认，不增加进度
                if (CalcSettleEnum.SETTLESUB_WARN.getValue().equals(entrySubStatus)) {
                    //判断是否执行成功并跳到下一个任务
                    if (CalcSettleEnum.EXECUTE_SUCCNEXT.getValue().equals(taskDyn.getString("exemethod"))) {
                        if (confirm) {
                            comp += 1;
                        }
                        //判断是否在执行成功后继续执行后续任务
                    } else if (CalcSettleEnum.EXECUTE_COMPNEXT.getValue().equals(taskDyn.getString("exemethod"))) {
                        comp += 1;
                    }
                }
                if (CalcSettleEnum.SETTLESUB_SUCC.getValue().equals(entrySubStatus)) {
                    comp += 1;
                }
                if (CalcSettleEnum.SETTLESUB_FAIL.getValue().equals(entrySubStatus) && confirm) {
                    comp += 1;
                }
            }
        }

        int process = 100;
        if (total != 0) {
            process = (int) ((comp / total) * 100);
        }
        reportDyn.set("progress", process);
    }

    /**
     * 中止运行
     * @param reportDyn
     */
    private static void abortCalc(DynamicObject reportDyn) {
        // Only the report status changes. Rows already in flight keep running, and when they
        // complete, judgeRunNext stops at the aborted status.
        reportDyn.set("status", CalcSettleEnum.SETTLESTATUS_ABORT.getValue());
    }

    private static List<DynamicObject> startRun(DynamicObject reportDyn) {

        // Starts from the first function entry that has an unexecuted row; see
        // getNeedExecNextTasks.
        reportDyn.set("status", CalcSettleEnum.SETTLESTATUS_RUN.getValue());
        reportDyn.set("starttime", new Date());
        DynamicObjectCollection funcDyns = reportDyn.getDynamicObjectCollection("entryentity");
        List<DynamicObject> nextTasks = getNeedExecNextTasks(funcDyns, null);
        return nextTasks;
    }

    /**
     * 获取重新运算下一个任务项id
     * @param reportDyn
     * @param curTaskId
     * @return
     */
    private static long getRecalcNextTaskId(DynamicObject reportDyn, Long curTaskId) {
        // Entries are searched in turn, with a priority inside each entry: an unconfirmed failed
        // row, then an unconfirmed row awaiting confirmation, then an unexecuted or waiting row.
        // An empty curTaskId accepts any row; otherwise only the row with that id qualifies. The
        // first entry with any match wins, so an earlier entry's waiting row beats a later entry's
        // failure. Returns 0 when nothing matches, which callers treat as not found.
        DynamicObjectCollection funcDyns = reportDyn.getDynamicObjectCollection("entryentity");
        for (DynamicObject funcDyn : funcDyns) {
            DynamicObjectCollection taskDyns = funcDyn.getDynamicObjectCollection("subentryentity");
            //取当前任务项的下一个：运行失败的
            for (DynamicObject taskDyn : taskDyns) {
                String substatus = taskDyn.getString("substatus");
                boolean confirm = taskDyn.getBoolean("confirm");
                if (CalcSettleEnum.SETTLESUB_FAIL.getValue().equals(substatus) && !confirm
                        && (CadEmptyUtils.isEmpty(curTaskId) || curTaskId.equals(taskDyn.getLong("id")))) {
                    return taskDyn.getLong("id");
                }
            }
            //取当前任务项的下一个：待确认的
            for (DynamicObject taskDyn : taskDyns) {
                String substatus = taskDyn.getString("substatus");
                boolean confirm = taskDyn.getBoolean("confirm");
                if (CalcSettleEnum.SETTLESUB_CONFIRM.getValue().equals(substatus) && !confirm
                        && (CadEmptyUtils.isEmpty(curTaskId) || curTaskId.equals(taskDyn.getLong("id")))) {
                    return taskDyn.getLong("id");
                }
            }
            //无选择条件 取当前任务的下一个待执行或等待执行的
            for (DynamicObject taskDyn : taskDyns) {
                String substatus = taskDyn.getString("substatus");
                if ((CalcSettleEnum.SETTLESUB_UNEXEC.getValue().equals(substatus) || CalcSettleEnum.SETTLESUB_WAIT.getValue().equals(substatus))
                        && (CadEmptyUtils.isEmpty(curTaskId) || curTaskId.equals(taskDyn.getLong("id")))) {
                    return taskDyn.getLong("id");
                }
            }
        }
        return 0L;
    }

    /**
     * 重新运算当前步骤
     * @param reportDyn
     * @param curTaskId
     * @return
     */
    private static List<DynamicObject> recalcNextStep(DynamicObject reportDyn, Long curTaskId) {

        // Reruns exactly one row, the one picked by getRecalcNextTaskId; its parallel siblings are
        // not added.
        long nextTaskId = getRecalcNextTaskId(reportDyn, curTaskId);
        if (CadEmptyUtils.isEmpty(nextTaskId)) {
            throw new KDBizException(ResManager.loadKDString("未找到需要执行的子任务项，请刷新后再试。", "CalcSettleEngine_3", "macc-cad-business", new Object[0]));
        }

        DynamicObjectCollection funcDyns = reportDyn.getDynamicObjectCollection("entryentity");
        List<DynamicObject> nextTasks = new ArrayList<>(10);
        for (DynamicObject funcDyn : funcDyns) {
            DynamicObjectCollection taskDyns = funcDyn.getDynamicObjectCollection("subentryentity");
            for (DynamicObject taskDyn : taskDyns) {
                if (nextTaskId == taskDyn.getLong("id")) {
                    getExecutionLog(taskDyn, ResManager.loadKDString("重新运算", "CalcSettleEngine_21", "macc-cad-business", new Object[0]));
                    nextTasks.add(taskDyn);
                    break;
                }
            }
            if (!nextTasks.isEmpty()) {
                break;
            }
        }

        if (nextTasks.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("未找到需要执行的子任务项，请刷新后再试。", "CalcSettleEngine_3", "macc-cad-business", new Object[0]));
        }
        reportDyn.set("status", CalcSettleEnum.SETTLESTATUS_RUN.getValue());
        reportDyn.set("endtime", null);

        return nextTasks;
    }

    /**
     * 重新运算当前步骤
     * @param reportDyn
     * @return
     */
    private static List<DynamicObject> recalcNextClass(DynamicObject reportDyn) {

        // Passing 0 lets getRecalcNextTaskId pick the first rerunnable row of the whole report;
        // that row's entire function-type entry is then reset and restarted.
        long nextTaskId = getRecalcNextTaskId(reportDyn, 0L);
        if (CadEmptyUtils.isEmpty(nextTaskId)) {
            throw new KDBizException(ResManager.loadKDString("未找到需要执行的子任务项，请刷新后再试。", "CalcSettleEngine_3", "macc-cad-business", new Object[0]));
        }
        DynamicObjectCollection funcDyns = reportDyn.getDynamicObjectCollection("entryentity");
        String currStep = null;
        for (DynamicObject funcDyn : funcDyns) {
            DynamicObjectCollection taskDyns = funcDyn.getDynamicObjectCollection("subentryentity");
            for (DynamicObject taskDyn : taskDyns) {
                if (nextTaskId == taskDyn.getLong("id")) {
                    currStep = taskDyn.getString("subfunctype");
                    break;
                }
            }
            // currStep stays null until the picked row is found, so entries before it are skipped
            // unchanged.
            if (currStep == null) {
                continue;
            }
            //将当前分录下的任务状态重置为 待运行
            for (DynamicObject taskDyn : taskDyns) {
                taskDyn.set("substatus", CalcSettleEnum.SETTLESTATUS_UNEXEC.getValue());
                taskDyn.set("confirm", false);
                taskDyn.set("substarttime", null);
                taskDyn.set("subendtime", null);
                getExecutionLog(taskDyn, ResManager.loadKDString("重新运算", "CalcSettleEngine_21", "macc-cad-business", new Object[0]));
            }
            break;
        }

        if (StringUtils.isEmpty(currStep)) {
            throw new KDBizException(ResManager.loadKDString("未找到需要执行的子任务项，请刷新后再试。", "CalcSettleEngine_3", "macc-cad-business", new Object[0]));
        }

        // Restarting is limited to the entry whose function type equals currStep.
        List<DynamicObject> nextTasks = getNeedExecNextTasks(funcDyns, currStep);
        reportDyn.set("status", CalcSettleEnum.SETTLESTATUS_RUN.getValue());
        reportDyn.set("endtime", null);
        return nextTasks;
    }

    /**
     * 当前任务并行执行的任务
     * @param funcDyn
     * @param currTaskId
     * @return
     */
    private static List<DynamicObject> getParallelTasks(DynamicObject funcDyn, Long currTaskId) {
        // Returns the unexecuted row with the given id plus the consecutive rows right after it
        // whose parallel flag is set; the check at the top of the loop stops scanning once that
        // group is built. Example: rows A, B(parallel), C(parallel), D; given A the result is [A,
        // B, C]. The result is empty when the row is missing or not unexecuted.
        List<DynamicObject> nextTasks = new ArrayList<>(10);
        if(funcDyn == null || CadEmptyUtils.isEmpty(currTaskId)) {
            return nextTasks;
        }
        DynamicObjectCollection taskDyns = funcDyn.getDynamicObjectCollection("subentryentity");
        if(CadEmptyUtils.isEmpty(taskDyns)) {
            return nextTasks;
        }
        for (int i = 0; i < taskDyns.size(); i++) {
            if(!CadEmptyUtils.isEmpty(nextTasks)) {
                return nextTasks;
            }
            DynamicObject taskDyn = taskDyns.get(i);
            // An empty row object ends the scan with what has been gathered so far.
            if(CadEmptyUtils.isEmpty(taskDyn)) {
                return nextTasks;
            }
            if (CalcSettleEnum.SETTLESTATUS_UNEXEC.getValue().equals(taskDyn.getString("substatus"))
                    && currTaskId.equals(taskDyn.get("id"))) {
                nextTasks.add(taskDyn);
                int j = i + 1;
                while (j < taskDyns.size() && taskDyns.get(j).getBoolean("parallel")){
                    nextTasks.add(taskDyns.get(j));
                    j++;
                }
            }
        }
        return nextTasks;
    }

    /**
     * 按流程以此取下个
     * @param funcDyns
     * @return
     */
    private static List<DynamicObject> getNeedExecNextTasks(DynamicObjectCollection funcDyns, String currStep) {
        // Finds the first entry, optionally only the one with the given function type, that has an
        // unexecuted row, and takes that row. While the following row is marked parallel, scanning
        // continues and adds further unexecuted rows; it stops after the first added row whose
        // successor is not parallel. Example: A(done), B(unexecuted), C(parallel, unexecuted), D
        // gives [B, C]. A parallel row that is already done is skipped.
        List<DynamicObject> nextTasks = new ArrayList<>(10);
        for (DynamicObject funcDyn : funcDyns) {
            if (!StringUtils.isEmpty(currStep) && !currStep.equals(funcDyn.getString("functype"))) {
                continue;
            }
            DynamicObjectCollection taskDyns = funcDyn.getDynamicObjectCollection("subentryentity");
            for (int i = 0; i < taskDyns.size(); i++) {
                DynamicObject taskDyn = taskDyns.get(i);
                if (CalcSettleEnum.SETTLESTATUS_UNEXEC.getValue().equals(taskDyn.getString("substatus"))) {
                    //判断是否存在下一个并行
                    DynamicObject nextTaskDyn = null;
                    //队列是否结束
                    if (i + 1 < taskDyns.size()) {
                        nextTaskDyn = taskDyns.get(i + 1);
                    }

                    nextTasks.add(taskDyn);
                    //若存在并行的，需循环，进行下一个
                    if (nextTaskDyn != null && nextTaskDyn.getBoolean("parallel")) {
                        continue;
                    }
                    break;
                }
            }
            // Rows from only one entry are ever returned.
            if(!CadEmptyUtils.isEmpty(nextTasks)) {
                break;
            }
        }
        return nextTasks;
    }

    /**
     * 按流程取下一个执行的任务
     * @param reportDyn
     * @param curTaskId
     * @return
     */
    private static List<DynamicObject> nextTask(DynamicObject reportDyn, Long curTaskId, CalcSettleResult execResult) {

        // Records one task result on its row, then decides whether the next group may start. The
        // whole report is searched for the row, and curTaskDyns keeps that row's sibling list for
        // judgeRunNext.
        DynamicObjectCollection funcDyns = reportDyn.getDynamicObjectCollection("entryentity");
        DynamicObject curTaskDyn = null;
        DynamicObjectCollection curTaskDyns = null;
        for (DynamicObject funcDyn : funcDyns) {
            DynamicObjectCollection taskDyns = funcDyn.getDynamicObjectCollection("subentryentity");
            for (DynamicObject taskDyn : taskDyns) {
                if (curTaskId.equals(taskDyn.getLong("id"))) {
                    curTaskDyn = taskDyn;
                    curTaskDyns = taskDyns;
                    break;
                }
            }
            if (curTaskDyn != null) {
                break;
            }
        }

        if (curTaskDyn == null) {
            throw new KDBizException(ResManager.loadKDString("未找到当前任务项，请刷新后再试。", "CalcSettleEngine_4", "macc-cad-business", new Object[0]));
        }

        curTaskDyn.set("subprogress", 100);

        //设置确认状态
        curTaskDyn.set("confirm", execResult.isConfirm() ? "1" : "0");
        //未确认，设置执行结果
        if (!execResult.isConfirm()) {
            // The whole result is kept as JSON on the row.
            curTaskDyn.set("jumpparam_tag", JSON.toJSONString(execResult));
            curTaskDyn.set("substatus", execResult.getStatus());
            // An end time is set only for a closed outcome. A failure, a row awaiting
            // confirmation, or a warning under the success-then-next method stays open with
            // progress reset to 0, since it still needs user action. trycount grows by one for
            // each unconfirmed result recorded.
            if (!CalcSettleEnum.SETTLESUB_FAIL.getValue().equals(execResult.getStatus()) && !CalcSettleEnum.SETTLESUB_CONFIRM.getValue().equals(execResult.getStatus())
                    //如果是执行成功并跳到下一个[端到端功能],则不设置结束时间
                    && !(CalcSettleEnum.SETTLESUB_WARN.getValue().equals(execResult.getStatus()) && CalcSettleEnum.EXECUTE_SUCCNEXT.getValue().equals(curTaskDyn.getString("exemethod")))) {
                curTaskDyn.set("subendtime", new Date());
            } else {
                curTaskDyn.set("subprogress", 0);
            }
            curTaskDyn.set("trycount", curTaskDyn.getInt("trycount") + 1);
            curTaskDyn.set("remark", "");
            curTaskDyn.set("remark_tag", "");
        }else {
            // A confirmation closes the row as successful, whatever status it held before.
            curTaskDyn.set("subendtime", new Date());
            curTaskDyn.set("substatus", CalcSettleEnum.SETTLESTATUS_SUCC.getValue());
            getExecutionLog(curTaskDyn, ResManager.loadKDString("确认成功", "CalcSettleEngine_22", "macc-cad-business", new Object[0]));
        }

        //设置运行描述
        if(!StringUtils.isEmpty(execResult.getRemark())) {
            // The remark is cut to its first 200 characters.
            curTaskDyn.set("remark", StringUtils.substring(execResult.getRemark(), 0, 200));
        }
        //设置运行描述参数
        if(!StringUtils.isEmpty(execResult.getRemarkTag())) {
            curTaskDyn.set("remark_tag", execResult.getRemarkTag());
        }

        //判断是否运行下一条任务项
        boolean isNext = judgeRunNext(reportDyn, curTaskDyns, curTaskDyn);

        //按流程顺序取下个
        if (isNext) {
            List<DynamicObject> nextTasks = getNeedExecNextTasks(funcDyns, null);
            return nextTasks;
        } else {
            return null;
        }
    }

    /**
     * 插入运行日志
     * @param curTaskDyn
     * @param executionlog
     */
    private static void getExecutionLog(DynamicObject curTaskDyn, String executionlog) {
        // Prepends one line (action, user, time, settle item name) to the row's existing
        // executionlog, so the newest entry comes first. When the total passes MAXSIZE, the cut
        // falls at the end, dropping the oldest text. A row without a settle item uses a single
        // space as the name.
        String userName = RequestContext.get().getUserName();
        DynamicObject settleItem = curTaskDyn.getDynamicObject("settleitem");
        String s = CadEmptyUtils.isEmpty(settleItem) ? " " : settleItem.getString("name");
        String executionLogStr = String.format(ResManager.loadKDString("%1$s，“%2$s”在“%3$s”执行%n“%4$s”。%5$s", "CalcSettleEngine_28", "macc-cad-business", new Object[0]),
                executionlog, userName, DateUtils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"), s, curTaskDyn.getString("executionlog"));
        curTaskDyn.set("executionlog", truncateToSentence(executionLogStr, MAXSIZE));
    }

    /**
     * Cuts at the last '。' within the first maxLength characters so the result ends on a whole
     * sentence. Example: with maxLength 10, a 15-character text whose last '。' in that range sits
     * at index 6 gives the first 7 characters. If there is no '。' in range, it cuts at exactly
     * maxLength. A null text throws on length().
     */
    public static String truncateToSentence(String text, int maxLength) {
        // 如果原文本长度小于最大限制，直接返回整个字符串
        if (text.length() <= maxLength) {
            return text;
        }

        // 找到最后一个句号的位置
        int truncateIndex = maxLength;
        while (truncateIndex > 0 && text.charAt(truncateIndex - 1) != '。') {
            truncateIndex--;
        }

        // 如果找到了句号，进行截取，否则直接截断
        if (truncateIndex > 0) {
            return text.substring(0, truncateIndex);
        } else {
            // 如果找不到句号，直接按最大长度截断
            return text.substring(0, maxLength);
        }
    }

    /**
     * 判断是否运行下条任务项
     * @param reportDyn
     * @param taskDyns
     * @param curTaskDyn
     * @return
     */
    private static boolean judgeRunNext(DynamicObject reportDyn, DynamicObjectCollection taskDyns, DynamicObject curTaskDyn) {
        // An aborted report never advances. For an unconfirmed row, a failure or confirm status is
        // copied onto the report as is. A non-success result under the success-then-next method
        // puts the report into awaiting confirmation. Either way, nothing more runs.
        String status = reportDyn.getString("status");
        if (CalcSettleEnum.SETTLESTATUS_ABORT.getValue().equals(status)) {
            return false;
        }
        String substatus = curTaskDyn.getString("substatus");
        boolean isConfirm = curTaskDyn.getBoolean("confirm");
        if (!isConfirm) {
            if (CalcSettleEnum.SETTLESUB_FAIL.getValue().equals(substatus) || CalcSettleEnum.SETTLESUB_CONFIRM.getValue().equals(substatus)) {
                reportDyn.set("status", substatus);
                return false;
            //端到端，执行成功并调到下个步骤
            }else if(CalcSettleEnum.EXECUTE_SUCCNEXT.getValue().equals(curTaskDyn.getString("exemethod")) && !CalcSettleEnum.SETTLESUB_SUCC.getValue().equals(substatus)) {
                reportDyn.set("status", CalcSettleEnum.SETTLESTATUS_CONFIRM.getValue());
                return false;
            }
        }
        // Rebuilds the parallel group that holds the current row. Rows are gathered while the next
        // row is marked parallel, and the gathered list is cleared at each group end until the
        // group holding the current row closes. Example: rows A, B(parallel), C, D(parallel) with
        // current D: [A, B] is cleared and [C, D] is kept.
        List<DynamicObject> groupTasks = new ArrayList<>(10);
        boolean curr = false;
        for (int i = 0; i < taskDyns.size(); i++) {
            DynamicObject taskDyn = taskDyns.get(i);
            if (!curr && taskDyn == curTaskDyn) {
                //找出当前任务项
                curr = true;
            }

            DynamicObject nextDyn = null;
            if (i + 1 < taskDyns.size()) {
                //下个任务项
                nextDyn = taskDyns.get(i + 1);
            }
            if (nextDyn != null && nextDyn.getBoolean("parallel")) {
                //若下个任务与当前同时执行 添加任务
                groupTasks.add(taskDyn);
            } else {
                //若两个任务不允许并发执行 判断并发任务中是否有未执行的
                groupTasks.add(taskDyn);

                if (curr) {
                    break;
                } else {
                    //未找到当前任务继续循环
                    groupTasks.clear();
                }
            }
        }

        // Empty only when the current row is not in the given sibling list.
        if (groupTasks.isEmpty()) {
            curTaskDyn.set("substatus", CalcSettleEnum.SETTLESUB_FAIL.getValue());
            curTaskDyn.set("remark", ResManager.loadKDString("调度时未找到当前任务项，异常。", "CalcSettleEngine_5", "macc-cad-business", new Object[0]));
            reportDyn.set("status", CalcSettleEnum.SETTLESTATUS_FAIL.getValue());
            return false;
        }

        // The next group may start only when every row of this group has finished and none still
        // waits on a user confirmation. So among parallel rows, the last one to complete is the
        // one that triggers the advance.
        for (DynamicObject taskDyn : groupTasks) {
            String gstatus = taskDyn.getString("substatus");
            if (CalcSettleEnum.SETTLESUB_RUN.getValue().equals(gstatus) || CalcSettleEnum.SETTLESUB_UNEXEC.getValue().equals(gstatus) || CalcSettleEnum.SETTLESUB_WAIT.getValue().equals(gstatus)) {
                return false;
            }else {
                boolean confirm = taskDyn.getBoolean("confirm");
                if(CalcSettleEnum.SETTLESUB_FAIL.getValue().equals(gstatus) && !confirm) {
                    return false;
                }else if(CalcSettleEnum.SETTLESUB_CONFIRM.getValue().equals(gstatus) && !confirm) {
                    return false;
                }else if(CalcSettleEnum.EXECUTE_SUCCNEXT.getValue().equals(taskDyn.getString("exemethod")) &&
                        CalcSettleEnum.SETTLESUB_WARN.getValue().equals(gstatus) && !confirm) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 执行执行项
     * @param reportDyn
     * @param taskIds
     */
    public static void executeTasks(DynamicObject reportDyn, List<DynamicObject> taskIds) {
        // The strategy comes from a background parameter and defaults to the asynchronous job.
        // Each row is sent by its id: as a scheduled job, as a business event carrying
        // {"taskId":id}, or, for any other value, on the settlement thread pool.
        if (CadEmptyUtils.isEmpty(taskIds) ||  reportDyn == null) {
            return;
        }
        String settleExecuteStrategy = CadBgParamUtils.getCadBgParamForString("settleExecStrategy",CalcSettleEnum.EXEC_TASK_ASYNCTASK.getValue());
        for (DynamicObject task : taskIds) {
            Long taskId = task.getLong("id");
            DynamicObject settleitemDyn = task.getDynamicObject("settleitem");
            if (CalcSettleEnum.EXEC_TASK_ASYNCTASK.getValue().equals(settleExecuteStrategy)) {
                String taskName = "";
                String appnum = reportDyn.getString("appnum");
                if (StringUtils.isEmpty(appnum)) {
                    // A report without appnum is dispatched under "aca".
                    appnum = "aca";
                }
                if (settleitemDyn != null) {
                    taskName = settleitemDyn.getString("name");
                }
                sendTask(taskName, taskId, appnum);
            } else if (CalcSettleEnum.EXEC_TASK_EVENT.getValue().equals(settleExecuteStrategy)) {
                JSONObject json = new JSONObject();
                json.put("type", CadCommonEventEnum.CALC_SETTLE_TASK_EXEC.getValue());
                json.put("json", String.format("{\"taskId\":%s}", taskId));
                EventServiceHelper.triggerEventSubscribe("cad.common.busevent", json.toString());
            } else {
                executeTask(taskId);
            }
        }
    }

    /**
     * 运行核算任务
     * @param taskId
     */
    public static void executeTask(Long taskId) {
        // Hands the task to the pool for the CAD settlement task type; this call returns without
        // waiting for it.
        MaccThreadHelper.execute(new SettleTaskRunable(taskId), MaccTaskType.CAD_SETTLE);
    }

    /**
     * 派发后台执行任务
     * @param taskName 名称
     * @param params 参数
     * @param appnum AppNum
     */
    private static String sendTask(String taskName, Object params, String appnum) {
        // A Long parameter goes under "paramId"; anything else is serialized to JSON under
        // "param", and a serialization failure becomes a business exception.
        Map<String, Object> jobParams = new HashMap<>(10);
        try {
            if (params instanceof Long) {
                jobParams.put("paramId", params);
            } else {
                jobParams.put("param", JSONUtils.toString(params));
            }
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }

        // The parameter value 1 selects the real-time job type; any other value keeps the business
        // job type.
        boolean jobTypeRealTime = (CadBgParamUtils.getCadParamForInt("jobTypeRealTime", 0) == 1);
        JobType jobType = JobType.BIZ;
        if (jobTypeRealTime) {
            jobType = JobType.REALTIME;
        }

        long timestamp = System.currentTimeMillis();
        JobInfo job = new JobInfo();
        job.setRunByLang(Lang.get());
        String opName = ResManager.loadKDString("核算任务【%1$s】执行，开始执行操作人:%2$s", "CalcSettleEngine_18", "macc-cad-business", new Object[0]);
        // The job name joins the task name with the request trace id and the current millisecond
        // timestamp, and names the current user.
        job.setName(String.format(opName, taskName + ",TraceId:" + RequestContext.get().getTraceId() + '/' + "timestamp:" + timestamp, RequestContext.get().getUserName()));
        job.setJobType(jobType);
        job.setParams(jobParams);
        job.setAppId(appnum);
        job.setTaskClassname(BATCH_TASK_CLASS);
        job.setRunByUserId(RequestContext.get().getCurrUserId());

        // Returns what JobClient.dispatch returns; executeTasks ignores it.
        return JobClient.dispatch(job);
    }

    /**
     * 创建核算任务报告
     * @param scheme
     * @param taskId
     * @param appnum
     * @return
     */
    private static List<Long> createSettleReport(SettleScheme scheme, long taskId, String appnum) {
        // Cost accounts that get no calculation org from this lookup get no report.
        Map<Long, Long> costaccountOrgMap = getCostaccountOrgIds(scheme.getCostaccountIds());
        // The TreeMap sorts function types by key. That fixes the order of entries in every
        // report, and so the order in which steps run. Only tasks marked to execute are kept.
        Map<String, List<SettleTask>> functionTaskMap = new TreeMap<>();

        for (SettleTask task : scheme.getTasks()) {
            if (!task.isExecute()) {
                continue;
            }
            functionTaskMap.computeIfAbsent(task.getFunctype(), t -> new ArrayList<>(10)).add(task);
        }

        // Group cost settings map a cost account to its group corporate cost account.
        QFilter grpFilter = new QFilter("grpcostmode", "=", "crop")
                .and("grpcostscen", "=", "eliminPrice")
                .and("costaccount", "in", scheme.getCostaccountIds());

        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("cad_grpcostsetting", "costaccount,gcorpcostaccount", new QFilter[]{grpFilter});
        Map<Long, Long> cropCAMap = new HashMap<>(10);
        for (DynamicObject dyn : dynamicObjectCollection) {
            cropCAMap.put(dyn.getLong("costaccount"), dyn.getLong("gcorpcostaccount"));
        }

        // Keys are group corporate cost accounts and values are the report id of a member account;
        // when several members share one group account, the last one wins. Example: account X with
        // group account G gives {G: RX}. The report RG for G then gets nextrunrpid RX, and RX is
        // not launched directly, so it starts only after RG ends in success or warning.
        Map<Long, Long> cropCBidMap = new HashMap<>(10);
        List<DynamicObject> reportDyns = new ArrayList<>(10);

        for (Long costaccountId : scheme.getCostaccountIds()) {
            if (costaccountOrgMap.get(costaccountId) == null) {
                continue;
            }
            DynamicObject reportDyn = addReportDyn(scheme, taskId, appnum, costaccountOrgMap, functionTaskMap, costaccountId);
            if (reportDyn != null) {
                if (cropCAMap.containsKey(reportDyn.getLong("costaccount"))) {
                    cropCBidMap.put(cropCAMap.get(reportDyn.getLong("costaccount")), reportDyn.getLong("id"));
                }
                reportDyns.add(reportDyn);
            }
        }
        Set<Long> needRemoveIds = new HashSet<>(10);
        if (!cropCBidMap.isEmpty()) {
            for (DynamicObject reportDyn : reportDyns) {
                Long id = cropCBidMap.get(reportDyn.getLong("costaccount"));
                if (id != null) {
                    reportDyn.set("nextrunrpid", id);
                    needRemoveIds.add(id);
                }
            }
        }
        // Sequential execution chains all reports into one line and leaves only the first to
        // launch.
        if(scheme.isSeqexec()) {
            seqexecDeal(reportDyns, needRemoveIds);
        }
        // Reports are saved before any is launched, so dispatch can load them by id.
        if (!reportDyns.isEmpty()) {
            SaveServiceHelper.save(reportDyns.toArray(new DynamicObject[0]));
        }

        List<Long> reportIds = new ArrayList<>(10);
        for (DynamicObject dyn : reportDyns) {
            Long id = dyn.getLong("id");
            // Ids in needRemoveIds are not launched here; they start later through chaining in
            // dispatchTask.
            if (!needRemoveIds.contains(id)) {
                reportIds.add(dyn.getLong("id"));
            }
        }
        return reportIds;
    }

    /**
     * First builds an order: a report without nextrunrpid is appended once, and a report with one
     * is moved to the end, followed by its target. Then every report from the second on is removed
     * from the launch list. If the report before it has no successor yet, it becomes that
     * successor. Example: R1, R2, R3 with none chained give R1→R2→R3, and only R1 launches. Where
     * a predecessor already has a nextrunrpid, that link is kept.
     */
    private static void seqexecDeal(List<DynamicObject> reportDyns, Set<Long> needRemoveIds) {
        List<DynamicObject> sortDyns = new ArrayList<>(reportDyns.size());
        Map<Long, DynamicObject> idToDynMap = new HashMap<>(10);
        for (DynamicObject dyn : reportDyns) {
            idToDynMap.put(dyn.getLong("id"), dyn);
        }

        for (int i = 0; i < reportDyns.size(); i++) {
            DynamicObject reportDyn = reportDyns.get(i);
            long nextrunrpid = reportDyn.getLong("nextrunrpid");
            if (CadEmptyUtils.isEmpty(nextrunrpid)) {
                if (!sortDyns.contains(reportDyn)) {
                    sortDyns.add(reportDyn);
                }
                continue;
            }
            DynamicObject dyn = idToDynMap.get(nextrunrpid);
            sortDyns.remove(reportDyn);
            sortDyns.add(reportDyn);
            if (dyn != null) {
                sortDyns.remove(dyn);
                sortDyns.add(dyn);
            }
        }

        //设置前端的顺序到nextrunrpid
        for (int i = sortDyns.size() - 1; i >= 1; i--) {
            DynamicObject reportDyn = sortDyns.get(i);
            DynamicObject lastDyn = sortDyns.get(i - 1);
            Long reportId = reportDyn.getLong("id");

            needRemoveIds.add(reportId);

            if (CadEmptyUtils.isEmpty(lastDyn.getLong("nextrunrpid"))) {
                lastDyn.set("nextrunrpid", reportId);
                needRemoveIds.add(reportId);
            }
        }
    }

    /**
     * The new report starts unexecuted at progress 0, with one entry per function type and one row
     * per task marked to execute. Each row starts unexecuted and carries its parallel flag,
     * manual-confirm flag, execute method and default parameters from the task. seq counts from 0
     * in map order. Returns null when there are no entries.
     */
    private static DynamicObject addReportDyn(SettleScheme scheme, long taskId, String appnum, Map<Long, Long> costaccountOrgMap, Map<String, List<SettleTask>> functionTaskMap, Long costaccountId) {
        Date date = TimeServiceHelper.now();
        Long userId = RequestContext.get().getCurrUserId();
        DynamicObject reportDyn = BusinessDataServiceHelper.newDynamicObject("cad_settlereport");
        reportDyn.set("id", ID.genLongId());
        reportDyn.set("billno", ID.genStringId());
        reportDyn.set("billstatus", "C");
        reportDyn.set("creator", userId);
        reportDyn.set("createtime", date);
        reportDyn.set("modifier", userId);
        reportDyn.set("modifytime", date);
        reportDyn.set("org", costaccountOrgMap.get(costaccountId));
        reportDyn.set("costaccount", costaccountId);
        reportDyn.set("period", scheme.getPeriodId());
        reportDyn.set("status", CalcSettleEnum.SETTLESTATUS_UNEXEC.getValue());
        reportDyn.set("executor", userId);
        reportDyn.set("taskid", taskId);
        reportDyn.set("scheme", scheme.getSchemeId());
        reportDyn.set("appnum", appnum);
        reportDyn.set("progress", 0);

        int seq = 0;
        DynamicObjectCollection dynCols = reportDyn.getDynamicObjectCollection("entryentity");
        for (Map.Entry<String, List<SettleTask>> functionTaskEntry : functionTaskMap.entrySet()) {
            DynamicObject entry = dynCols.addNew();
            entry.set("functype", functionTaskEntry.getKey());
            entry.set("seq", seq++);
            int subseq = 0;
            DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");
            for (SettleTask task : functionTaskEntry.getValue()) {
                if (!task.isExecute()) {
                    continue;
                }
                DynamicObject col = subentryentity.addNew();
                col.set("subfunctype", functionTaskEntry.getKey());
                col.set("settleitem", task.getSettleitem());
                col.set("substatus", CalcSettleEnum.SETTLESUB_UNEXEC.getValue());
                col.set("mannulconfirm", task.isMannulconfirm());
                col.set("trycount", 0);
                col.set("subprogress", 0);
                col.set("parallel", task.isParallel());
                col.set("exemethod", task.getExemethod());
                col.set("seq", subseq++);
                col.set("defaultparam_tag", task.getDefaultparam());
            }
        }

        if (!dynCols.isEmpty()) {
            return reportDyn;
        } else {
            return null;
        }
    }

    /**
     * Returns an error text, or null when the scheme may run. It checks in order: at least one
     * cost account; none disabled; each has a current period (project periods when appnum is
     * "pct"); all share one period; none already has an unfinished report. Along the way it stores
     * the shared period on the scheme.
     */
    private static String checkScheme(SettleScheme scheme, String appnum) {
        // 成本账簿
        List<Long> costaccountIds = scheme.getCostaccountIds();
        if (CadEmptyUtils.isEmpty(costaccountIds)) {
            return ResManager.loadKDString("未选择成本账簿，请确认。", "CalcSettleEngine_6", "macc-cad-business", new Object[0]);
        }

        //判断成本账簿不能禁用
        List<String> disabledNames = new ArrayList<>(10);
        Map<Object, DynamicObject> costaccountCacheMap = BusinessDataServiceHelper.loadFromCache(costaccountIds.toArray(), "cal_bd_costaccount");
        for (DynamicObject obj : costaccountCacheMap.values()) {
            if (!obj.getBoolean("enable")) {
                disabledNames.add(obj.getString("name"));
            }
        }

        if (!disabledNames.isEmpty()) {
            return String.format(ResManager.loadKDString("成本账簿：%s已被禁用，请启用后再执行。", "CalcSettleEngine_31", "macc-cad-business", new Object[0]), String.join("，", disabledNames));
        }

        // 判断期间
        Map<Long, Long> costaccountPeriodMap;
        if ("pct".equals(appnum)) {
            costaccountPeriodMap = PeriodHelper.getProjectCostAccountCurrentPeriod(costaccountIds);
        } else {
            costaccountPeriodMap = PeriodHelper.getAccountCurrentPeriod(new HashSet<>(costaccountIds));
        }
        if (costaccountPeriodMap == null) {
            costaccountPeriodMap = new HashMap<>(10);
        }
        if (costaccountIds.size() != costaccountPeriodMap.size()) {
            Set<Long> accountErrIds = new HashSet<>(10);
            for (Long costaccountId : costaccountIds) {
                if (!costaccountPeriodMap.containsKey(costaccountId)) {
                    accountErrIds.add(costaccountId);
                }
            }
            if (!accountErrIds.isEmpty()) {
                return String.format(ResManager.loadKDString("成本账簿：%s未获取到当前期间，请确认是否进行初始化。", "CalcSettleEngine_7", "macc-cad-business", new Object[0]), getCostaccountNames(accountErrIds));
            }
        }
        Long currentPeriodId = 0L;
        Map<Long, Long> costaccountPeriodErrMap = new HashMap<>(10);
        // The first account with a period sets the reference, and any account whose period differs
        // is reported. Example: A and B in period P1 and C in P2 list only C, against P1.
        for (Long costaccountId : costaccountIds) {
            Long periodId = costaccountPeriodMap.get(costaccountId);
            if (periodId == null) {
                continue;
            }
            if (CadEmptyUtils.isEmpty(currentPeriodId)) {
                currentPeriodId = periodId;
            }
            if (!currentPeriodId.equals(periodId)) {
                costaccountPeriodErrMap.put(costaccountId, periodId);
            }
        }
        scheme.setPeriodId(currentPeriodId);
        if (!costaccountPeriodErrMap.isEmpty()) {
            Map<Long, String> costaccountNameMap = costaccountName(costaccountPeriodErrMap.keySet());
            Set<Long> periodIds = new HashSet<>(costaccountPeriodErrMap.values());
            periodIds.add(currentPeriodId);
            Map<Long, String> periodNameMap = periodName(periodIds);
            String accountMsg = ResManager.loadKDString("成本账簿“%1$s”核算期间“%2$s”", "CalcSettleEngine_8", "macc-cad-business", new Object[0]);
            StringBuilder msgSb = new StringBuilder();
            for (Map.Entry<Long, Long> entry : costaccountPeriodErrMap.entrySet()) {
                if (msgSb.length() > 0) {
                    msgSb.append(",");
                }
                msgSb.append(String.format(accountMsg, costaccountNameMap.get(entry.getKey()), periodNameMap.get(entry.getValue())));
            }
            return String.format(ResManager.loadKDString("%1$s与核算期间“%2$s”不一致，不能同一方案执行。", "CalcSettleEngine_19", "macc-cad-business", new Object[0]), msgSb.toString(), periodNameMap.get(currentPeriodId));
        }
        // 核算日志是否运行中
        Set<Long> runCostaccountIds = getRunningSettleReport(scheme.getCostaccountIds(), scheme.getPeriodId(), appnum);
        if (!CadEmptyUtils.isEmpty(runCostaccountIds)) {
            String accountMsg = getCostaccountNames(runCostaccountIds);
            return String.format(ResManager.loadKDString("成本账簿“%s”正在运行，不允许重复执行。", "CalcSettleEngine_11", "macc-cad-business", new Object[0]), accountMsg);
        }
        return null;
    }

    /**
     * 获取正在执行中的任务
     * @param costaccountIds
     * @param periodId
     * @param appnum
     * @return
     */
    public static Set<Long> getRunningSettleReport(List<Long> costaccountIds, Long periodId, String appnum) {
        Set<Long> runCostaccountIds = new HashSet<>(10);
        QFilter filter = new QFilter("costaccount", "in", costaccountIds);
        filter.and("period", "=", periodId);
        // A report counts as unfinished while unexecuted, running or awaiting confirmation. When
        // appnum is empty, reports of every app are considered.
        filter.and("status", "in", new String[]{CalcSettleEnum.SETTLESTATUS_UNEXEC.getValue(), CalcSettleEnum.SETTLESTATUS_RUN.getValue(), CalcSettleEnum.SETTLESTATUS_CONFIRM.getValue()});
        if (!StringUtils.isEmpty(appnum)) {
            filter.and("appnum", "=", appnum);
        }
        try (DataSet ds = QueryServiceHelper.queryDataSet("settlereport", "cad_settlereport", "id,costaccount", filter.toArray(), null)) {
            for (Row row : ds) {
                runCostaccountIds.add(row.getLong("costaccount"));
            }
        }
        return runCostaccountIds;
    }

    private static Map<Long, Long> getCostaccountOrgIds(Collection<Long> costaccountIds) {
        Map<Long, Long> costaccountOrgIdMap = new HashMap<>(10);
        Map<Object, DynamicObject> costaccountDynMap = BusinessDataServiceHelper.loadFromCache(costaccountIds.toArray(), "cal_bd_costaccount");
        for (DynamicObject obj : costaccountDynMap.values()) {
            // Maps each account id to the id of its calculation org.
            costaccountOrgIdMap.put(obj.getLong("id"), obj.getLong("calorg.id"));
        }
        return costaccountOrgIdMap;
    }

    private static String getCostaccountNames(Set<Long> costaccountIds) {
        Map<Long, String> costaccountNameMap = costaccountName(costaccountIds);
        StringBuilder accountMsg = new StringBuilder();
        // Names come from a HashMap, so their order in the message is not fixed.
        for (String name : costaccountNameMap.values()) {
            if (accountMsg.length() > 0) {
                accountMsg.append("，");
            }
            accountMsg.append(name);
        }
        return accountMsg.toString();
    }

    private static Map<Long, String> costaccountName(Collection<Long> costaccountIds) {
        Map<Long, String> costaccountNameMap = new HashMap<>(10);
        Map<Object, DynamicObject> costaccountDynMap = BusinessDataServiceHelper.loadFromCache(costaccountIds.toArray(), "cal_bd_costaccount");
        for (DynamicObject obj : costaccountDynMap.values()) {
            costaccountNameMap.put(obj.getLong("id"), obj.getString("name"));
        }
        return costaccountNameMap;
    }

    private static Map<Long, String> periodName(Collection<Long> periodIds) {
        Map<Long, String> periodNameMap = new HashMap<>(10);
        // Loads period names from the cache for the mismatch message in checkScheme.
        Map<Object, DynamicObject> costaccountDynMap = BusinessDataServiceHelper.loadFromCache(periodIds.toArray(), "bd_period");
        for (DynamicObject obj : costaccountDynMap.values()) {
            periodNameMap.put(obj.getLong("id"), obj.getString("name"));
        }
        return periodNameMap;
    }
}
