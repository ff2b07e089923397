/*
 * Imports material consumption collection for the context's org and cost account. The target
 * entity depends on the app: "pct_matalloc" for pct, "sca_matusecollect" for sca, and
 * "aca_matusecollect" otherwise. After the permission check, the task builds the cost center list
 * and, when needed, the production org list. It then passes both to
 * MatUseServiceHelper.importMatUse and reads back a string map. The map's "type" and "msg" entries
 * set the status and remark. When the map has a collection report id, a report jump page is added
 * ahead of the list page.
 */
package kd.macc.cad.business.settle.task;

import java.util.ArrayList;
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
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadPermissionUtil;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.servicehelper.MatUseServiceHelper;

/**
 * 材料归集
 *
 */
public class MatUseSysImportTask extends DataSysImportBaseTask {

    protected static final Log logger = LogFactory.getLog(MatUseSysImportTask.class);

    private String getEntity() {
        String appnum = context.getAppnum();
        if ("pct".equals(appnum)) {
            return "pct_matalloc";
        } else if ("sca".equals(appnum)) {
            return "sca_matusecollect";
        }
        return "aca_matusecollect";
    }

    @Override
    public CalcSettleResult doExecute() {

        Long orgId = context.getOrgId();
        String appnum = context.getAppnum();
        Long costAccountId = context.getCostaccountId();
        if (!CadPermissionUtil.check(RequestContext.get().getCurrUserId(), String.valueOf(orgId), false,
                appnum, getEntity(), "47156aff000000ac")) {
            // The permission message names the pct function for app pct and the material
            // consumption collection for every other app.
            String permMsg = "pct".equals(appnum) ? ResManager.loadKDString("无“物料费用归集”的“新增”权限，请联系管理员。", "MatUseSysImportTask_5",
                    "macc-cad-business", new Object[0]) : ResManager.loadKDString("无“材料耗用归集”的“新增”权限，请联系管理员。", "MatUseSysImportTask_0",
                    "macc-cad-business", new Object[0]);
            return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), permMsg, null);
        }

        // manuOrgs remains empty for pct and for orgs without multi-factory enabled, and
        // importMatUse receives it as empty.
        List<Long> manuOrgs = new ArrayList<>(10);
        List<Long> costCenters;
        if ("pct".equals(appnum)) {
            // pct and the other apps use different getCostCenterByOrg overloads. Only the non-pct
            // call passes the extra value 5.
            costCenters = getCostCenterByOrg(orgId, false);
        } else {
            Boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(context.getOrgId());
            if (isOrgEnableMultiFactory) {
                List<Long> userHasPermManuOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(context.getOrgId(),getEntity(), context.getAppnum());
                manuOrgs.addAll(userHasPermManuOrgs);
            }
            costCenters = getCostCenterByOrg(orgId, true, Long.valueOf(5L));
        }

        Map<String, String> resultInfo = null;
        try {
            String progressId = generateProgressId();
            resultInfo = MatUseServiceHelper.importMatUse(null, orgId, costAccountId, costCenters, manuOrgs, appnum, getEntity(), progressId);
            logger.info("材料耗用自动归集返回值：" + resultInfo.toString());
        } catch (Exception e) {
            logger.error("材料耗用自动归集-引入", e);
            // The exception path rebuilds resultInfo through MsgUtils.putMsg2Map with the "error"
            // tag and the failure text. This lets the code below read it the same way as a normal
            // return.
            resultInfo = new HashMap<String, String>(10);
            MsgUtils.putMsg2Map("error", String.format(ResManager.loadKDString("导入失败：%s。", "MatUseSysImportTask_3",
                    "macc-cad-business", new Object[0]), e.toString()), resultInfo);
        }

        String type = resultInfo.get("type");
        CalcSettleResult result = new CalcSettleResult();
        result.setRemark(resultInfo.get("msg"));
        result.setRemarkTag(resultInfo.get("msg"));
        // Only "error" and "confirm" set a status here. Any other type, including a missing one,
        // leaves the status unset in this method.
        if ("error".equals(type)) {
            result.setStatus(CalcSettleEnum.SETTLESUB_FAIL.getValue());
        } else if ("confirm".equals(type)) {
            result.setStatus(CalcSettleEnum.SETTLESUB_CONFIRM.getValue());
        }

        String colReportId = resultInfo.get("colReportId");
        if (colReportId != null) {
            // colReportId is parsed with Long.valueOf, so a non-numeric value would throw
            // NumberFormatException.
            result.getJumpPages().add(getColReportJumpPage(Long.valueOf(colReportId)));
        }

        result.getJumpPages().addAll(getSourcePageParam());
        return result;
    }

    /**
     * Returns one list-page link to the app's entity, filtered by org only, with no cost account
     * parameter.
     */
    @Override
    public List<SettleJumpPage> getSourcePageParam() {

        String entity = getEntity();
        SettleJumpPage page = new SettleJumpPage();
        String name = "pct".equals(context.getAppnum()) ? ResManager.loadKDString("物料费用归集", "MatUseSysImportTask_6",
                "macc-cad-business", new Object[0]) : ResManager.loadKDString("材料耗用归集", "MatUseSysImportTask_4",
                "macc-cad-business", new Object[0]);
        page.setName(name);
        page.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
        page.setSourcepage(entity);
        Map<String, Object> param = new HashMap<>(10);
        param.put("org", context.getOrgId());
        param.put("source", "HyperLink");
        page.setParam(param);
        return Collections.singletonList(page);
    }

}
