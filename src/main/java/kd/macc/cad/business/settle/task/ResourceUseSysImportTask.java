/*
 * Runs the system-generated resource consumption import and maps its string result map onto a
 * CalcSettleResult. It follows the same steps as the planned output task without taking a lock:
 * permission check, cost center lookup, a call to ResourceUseServiceHelper.importResourceUse, then
 * status, remark and jump pages. getEntity selects the entity for the pct app or for the others,
 * and both the permission check and the list page use it.
 */
package kd.macc.cad.business.settle.task;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;
import kd.macc.cad.common.utils.CadPermissionUtil;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.servicehelper.ResourceUseServiceHelper;

/**
 * 系统生成任务:资源耗用量引入
 */
public class ResourceUseSysImportTask extends DataSysImportBaseTask {
    /* 日志记录 */
    protected static final Log logger = LogFactory.getLog(ResourceUseSysImportTask.class);

    /**
     * "pct" gives pct_resourceuse, and any other app number, null included, gives sca_resourceuse.
     */
    private String getEntity() {
        if ("pct".equals(context.getAppnum())){
            return "pct_resourceuse";
        }
        return "sca_resourceuse";
    }

    @Override
    public CalcSettleResult doExecute() {

        Long orgId = context.getOrgId();
        String appnum = context.getAppnum();
        Long costAccountId = context.getCostaccountId();
        //校验资源耗用量归集的新增权限
        boolean flag = CadPermissionUtil.check(RequestContext.get().getCurrUserId(), String.valueOf(orgId), false, appnum, getEntity(), "47156aff000000ac");
        // Missing permission ends the task with a fail result before any import work starts.
        if (!flag) {
            return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), ResManager.loadKDString("无“资源耗用量归集”的“新增”权限，请联系管理员。", "ResourceUseSysImportTask_0", "macc-cad-business"), null);
        }
        Map<String, String> resultInfo = null;
        try {
            String progressId = generateProgressId();

            // The second argument to getCostCenterByOrg is true for every app number except "pct".
            List<Long> costCenters = getCostCenterByOrg(orgId, !"pct".equals(appnum));
            resultInfo = ResourceUseServiceHelper.importResourceUse(null, orgId, costAccountId,
                    costCenters, null, appnum, progressId);
            logger.info("资源耗用量自动归集返回值：" + resultInfo.toString());
        } catch (Exception e) {
            logger.error("资源耗用量自动归集-引入", e);
            resultInfo = new HashMap<>(10);
            MsgUtils.putMsg2Map("error", String.format(ResManager.loadKDString("导入失败：%s。", "ResourceUseSysImportTask_3", "macc-cad-business"), e.toString()), resultInfo);
        }
        // "error" sets fail and "confirm" sets confirm. Other types keep the default status, and
        // "msg" always becomes the remark and remark tag.
        String type = resultInfo.get("type");
        CalcSettleResult result = new CalcSettleResult();
        result.setRemark(resultInfo.get("msg"));
        result.setRemarkTag(resultInfo.get("msg"));
        if ("error".equals(type)) {
            result.setStatus(CalcSettleEnum.SETTLESUB_FAIL.getValue());
        } else if ("confirm".equals(type)) {
            result.setStatus(CalcSettleEnum.SETTLESUB_CONFIRM.getValue());
        }
        // A report jump page is added only when "colReportId" is present, and its string value is
        // parsed with Long.valueOf.
        String colReportId = resultInfo.get("colReportId");
        if (colReportId != null) {
            result.getJumpPages().add(getColReportJumpPage(Long.valueOf(colReportId)));
        }
        result.getJumpPages().addAll(getSourcePageParam());
        return result;
    }


    @Override
    public List<SettleJumpPage> getSourcePageParam() {
        // The list page opens the same entity the permission check used, filtered by org with the
        // "HyperLink" source marker.
        SettleJumpPage page = new SettleJumpPage();
        page.setName(ResManager.loadKDString("资源耗用量归集", "ResourceUseSysImportTask_4", "macc-cad-business"));
        page.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
        page.setSourcepage(getEntity());
        Map<String, Object> param = new HashMap<>(10);
        param.put("org", context.getOrgId());
        param.put("source", "HyperLink");
        page.setParam(param);
        return Collections.singletonList(page);
    }
}
