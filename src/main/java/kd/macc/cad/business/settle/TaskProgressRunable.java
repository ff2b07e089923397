/*
 * Keeps one polling loop for all running sub-tasks: addTaskDto appends a DTO to a shared list, and
 * run reads each DTO's plugin progress every 500 ms and writes any change to the task item of its
 * settle report. The DTO list and the last-written progress per task id are shared between the
 * adding threads and the polling thread, which is why both are concurrent collections. Each round
 * first drops stopped DTOs under the TaskPluginExecutor class lock and ends the loop when none
 * remain. Each report write is done under a distributed lock whose key is built from the report
 * id.
 */
package kd.macc.cad.business.settle;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.executor.TaskPluginExecutor;
import kd.macc.cad.business.settle.model.TaskExecuteDto;

/**
 * 子任务进度线程（单例）：定时读取执行中子任务插件的进度，写到核算报告的任务项进度上；
 * 没有执行中的子任务时线程结束，由 TaskPluginExecutor.startTaskExecute 再次启动。
 */
public class TaskProgressRunable implements Runnable {

    private static final Log logger = LogFactory.getLog(TaskProgressRunable.class);

    /**
     * The only instance, reached through getInstance because the constructor is private, so every
     * adder and the polling loop share one list and one map.
     */
    private static final TaskProgressRunable INSTANCE = new TaskProgressRunable();

    /** 读取进度的间隔（毫秒） */
    private static final long INTERVAL = 500L;

    /** 进度线程是否在运行 */
    public final AtomicBoolean taskProgressThreadRun = new AtomicBoolean(false);

    /**
     * Copy-on-write, so each for loop walks a snapshot and removing a stopped DTO inside the loop
     * does not disturb it.
     */
    private final List<TaskExecuteDto> taskDtos = new CopyOnWriteArrayList<>();

    /**
     * Last progress read per task id, used to skip the report save when the value has not changed;
     * the entry is dropped together with its DTO.
     */
    private final Map<Long, Integer> lastProgress = new ConcurrentHashMap<>();

    private TaskProgressRunable() {
    }

    public static TaskProgressRunable getInstance() {
        return INSTANCE;
    }

    /**
     * Only appends the DTO; it never starts the polling thread.
     */
    public void addTaskDto(TaskExecuteDto taskDto) {
        taskDtos.add(taskDto);
    }

    @Override
    public void run() {
        while (true) {
            // Same lock as startTaskExecute, so a task added while this thread ends gets a new thread.
            synchronized (TaskPluginExecutor.class) {
                // Stopped tasks are purged before polling, so a task that ended between rounds is
                // not read again.
                for (TaskExecuteDto dto : taskDtos) {
                    if (dto.isStop()) {
                        taskDtos.remove(dto);
                        lastProgress.remove(dto.getTaskId());
                    }
                }
                if (taskDtos.isEmpty()) {
                    taskProgressThreadRun.set(false);
                    return;
                }
            }
            // Polling runs outside the class lock so slow saves do not hold up starters; a failing
            // DTO is logged and the others are still updated.
            for (TaskExecuteDto dto : taskDtos) {
                try {
                    updateProgress(dto);
                } catch (Exception e) {
                    logger.error("核算任务进度更新报错", e);
                }
            }
            // An interrupt ends the loop like an empty list: it restores the interrupt status and
            // clears the flag so a later start launches a new thread.
            try {
                Thread.sleep(INTERVAL);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                taskProgressThreadRun.set(false);
                return;
            }
        }
    }

    /**
     * The first reading always writes; later readings write only when the value changed. Example:
     * readings 40, 40 and 55 save 40, skip the second 40 and save 55.
     */
    private void updateProgress(TaskExecuteDto dto) {
        int progress = ((ICalcSettleTask) dto.getTaskPlugin()).getProgress();
        // put returns the previous value, so the new value is recorded even when the write below
        // is skipped.
        Integer last = lastProgress.put(dto.getTaskId(), progress);
        if (dto.isStop() || (last != null && last == progress)) {
            return;
        }
        Long reportId = SettleTaskRunable.getReportId(dto.getTaskId());
        if (reportId == null) {
            return;
        }
        DLock lock = DLock.create("CalcSettleNextTask-" + reportId, String.format(ResManager.loadKDString("核算任务进度-报告id-%s", "TaskProgressRunable_0", "macc-cad-business"), reportId));
        try {
            lock.lock();
            DynamicObject reportDyn = BusinessDataServiceHelper.loadSingle(reportId, "cad_settlereport");
            DynamicObject taskDyn = SettleTaskRunable.findTask(reportDyn, dto.getTaskId());
            // Only a running task shows plugin progress; a reported result has already set its own.
            if (taskDyn != null && CalcSettleEnum.SETTLESUB_RUN.getValue().equals(taskDyn.getString("substatus"))) {
                // Clamped to 0..100, so a reading of 120 is stored as 100 and -5 as 0.
                taskDyn.set("subprogress", Math.max(0, Math.min(progress, 100)));
                // Saved in a new transaction of its own, so it does not join any transaction
                // already open on this thread.
                try (TXHandle handler = TX.requiresNew()) {
                    SaveServiceHelper.save(new DynamicObject[]{reportDyn});
                }
            }
        } finally {
            // Closing releases the lock on every path, including a failed load or save.
            lock.close();
        }
    }
}
