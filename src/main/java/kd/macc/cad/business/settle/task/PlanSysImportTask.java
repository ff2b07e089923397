/*
 * Runs the system-generated planned output quantity import under a per-org distributed lock and
 * maps the result onto a CalcSettleResult. After the add permission check on
 * cad_plannedoutputbill, the lock is taken without waiting. The org's cost centers then go to
 * PlannedOutputServiceHelper.importPlannedOut. The returned string map, or an error map built from
 * a caught exception, supplies the type, msg and colReportId values that set the status, remark
 * and jump pages.
 */
package kd.macc.cad.business.settle.task;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;
import kd.macc.cad.common.utils.CadPermissionUtil;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.servicehelper.PlannedOutputServiceHelper;

/**
 * 系统生成任务:计划生产数量引入
 */
public class PlanSysImportTask extends DataSysImportBaseTask {
    /* 日志记录 */
    protected static final Log logger = LogFactory.getLog(PlanSysImportTask.class);


    @Override
    public CalcSettleResult doExecute() {
        Long orgId = context.getOrgId();
        String appnum = context.getAppnum();
        Long costAccountId = context.getCostaccountId();
        //校验计划生产数量归集的新增权限
        boolean flag = CadPermissionUtil.check(RequestContext.get().getCurrUserId(), String.valueOf(orgId), false, appnum, "cad_plannedoutputbill", "47156aff000000ac");
        if (!flag) {
            return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), ResManager.loadKDString("无“计划生产数量归集”的“新增”权限，请联系管理员。", "PlanSysImportTask_0", "macc-cad-business"), null);
        }
        Map<String, String> resultInfo = null;
        //计划生产数量归集前，先对当前组织加锁
        String lockId = "PlannedOutputOperExecutor" + orgId;
        DLock lock = DLock.create(lockId, ResManager.loadKDString("成本核算工作台-计划生产数量归集引入", "PlanSysImportTask_5", "macc-cad-business"));
        try {
            // When the lock is not obtained, the task returns a fail message at once. That return
            // still passes through finally, so close runs on every path.
            boolean isLocked = lock.tryLock();
            if (!isLocked) {
                return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), ResManager.loadKDString("当前组织正在进行计划生产数量归集引入，请稍候执行。", "PlanSysImportTask_2", "macc-cad-business"), null);
            }
            String progressId = generateProgressId();
            List<Long> costCenters = getCostCenterByOrg(orgId);
            // The raw Map cast lets the result be read as string keys and values below.
            resultInfo = (Map) PlannedOutputServiceHelper.importPlannedOut(orgId, costAccountId, costCenters, null, null, appnum, progressId);
            logger.info("计划生产自动归集返回值：" + resultInfo.toString());
        } catch (Exception e) {
            // An exception is logged and replaced by a new map filled through MsgUtils.putMsg2Map
            // with the "error" type, so the mapping below still runs.
            logger.error("计划生产自动归集-引入", e);
            resultInfo = new HashMap<>(10);
            MsgUtils.putMsg2Map("error", String.format(ResManager.loadKDString("导入失败：%s。", "PlanSysImportTask_3", "macc-cad-business"), e.toString()), resultInfo);
        } finally {
            //释放锁
            lock.close();
        }
        // "error" gives fail and "confirm" gives confirm. Any other type, including null, leaves
        // the status at whatever CalcSettleResult holds by default. The remark comes from "msg" in
        // every case.
        String type = resultInfo.get("type");
        CalcSettleResult result = new CalcSettleResult();
        result.setRemark(resultInfo.get("msg"));
        result.setRemarkTag(resultInfo.get("msg"));
        if ("error".equals(type)) {
            result.setStatus(CalcSettleEnum.SETTLESUB_FAIL.getValue());
        } else if ("confirm".equals(type)) {
            result.setStatus(CalcSettleEnum.SETTLESUB_CONFIRM.getValue());
        }
        // The report id arrives as a string and is parsed with Long.valueOf. No page is added when
        // the key is absent.
        String colReportId = resultInfo.get("colReportId");
        if (colReportId != null) {
            result.getJumpPages().add(getColReportJumpPage(Long.valueOf(colReportId)));
        }
        result.getJumpPages().addAll(getSourcePageParam());
        return result;
    }


    @Override
    public List<SettleJumpPage> getSourcePageParam() {
        // The list page for cad_plannedoutputbill carries only the org and the "HyperLink" source
        // marker, not the cost account.
        SettleJumpPage page = new SettleJumpPage();
        page.setName(ResManager.loadKDString("计划产量归集", "PlanSysImportTask_6", "macc-cad-business"));
        page.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
        page.setSourcepage("cad_plannedoutputbill");
        Map<String, Object> param = new HashMap<>(10);
        param.put("org", context.getOrgId());
        param.put("source", "HyperLink");
        page.setParam(param);
        return Collections.singletonList(page);
    }
}
