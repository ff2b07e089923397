/*
 * Runs the system-generated manufacturing fee collection import for the current context and turns
 * its outcome into a CalcSettleResult. First it checks the current user's add permission on the
 * collection entity, which getEntity picks by app number. It then gathers the cost center ids,
 * builds a parameter map and passes both to MfgfeeBillImportHelper.importMfgFeeBillBySys. The
 * ExecuteResult it gets back, or one built from any caught exception, sets the status and remark.
 * Jump pages to the collection report and to the source list are then appended. getEntity is used
 * by both the permission check and the list page, so both always follow the same app number.
 */
package kd.macc.cad.business.settle.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;
import kd.macc.cad.common.dto.MfgFeeImportReport;
import kd.macc.cad.common.helper.MfgfeeBillImportHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadPermissionUtil;

/**
 * 系统生成任务:制造费用引入
 */
public class MfgFeeSysImportTask extends DataSysImportBaseTask {
    /* 日志记录 */
    protected static final Log logger = LogFactory.getLog(MfgFeeSysImportTask.class);

    /**
     * "pct" gives pct_mfgfee, and any other app number, null included, gives cad_mfgfeebill,
     * because the constant is on the left of equals.
     */
    private String getEntity() {
        if ("pct".equals(context.getAppnum())){
            return "pct_mfgfee";
        }
        return "cad_mfgfeebill";
    }

    @Override
    public CalcSettleResult doExecute() {

        Long orgId = context.getOrgId();
        String appnum = context.getAppnum();
        //校验费用归集的新增权限
        boolean flag = CadPermissionUtil.check(RequestContext.get().getCurrUserId(), String.valueOf(orgId), false, appnum, getEntity(), "47156aff000000ac");
        // Without permission the task returns a fail result before any query or import runs. The
        // message names project or actual fee collection to match the app number.
        if (!flag) {
            String permMsg;
            if ("pct".equals(appnum)){
                permMsg = ResManager.loadKDString("无“项目费用归集”的“新增”权限，请联系管理员。", "MfgFeeSysImportTask_12", "macc-cad-business");
            }else{
                permMsg = ResManager.loadKDString("无“实际费用归集”的“新增”权限，请联系管理员。", "MfgFeeSysImportTask_10", "macc-cad-business");
            }
            return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), permMsg, null);
        }
        // Both the try block and the catch block assign this, so it is never null when read after
        // the try.
        ExecuteResult executeResult = null;
        try {
            String progressId = generateProgressId();

            List<Object> costCenterIdList = null;
            if ("pct".equals(appnum)){
                // The result of getCostCenterByOrg is copied into a new ArrayList, which accepts
                // the added 0L.
                costCenterIdList = new ArrayList<>(getCostCenterByOrg(orgId, false));
                costCenterIdList.add(0L);
            } else {
                // For other apps the cost centers are those whose accountorg is this org, with
                // status "C" and enabled.
                QFilter qFilter = new QFilter("accountorg", "=", orgId);
                qFilter.and("status", "=", "C");
                qFilter.and("enable", "=", true);
                costCenterIdList = QueryServiceHelper.queryPrimaryKeys("bos_costcenter", qFilter.toArray(), null, -1);
                boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
                // 0L is appended only when the org does not have multi-factory enabled. With
                // multi-factory, only the queried ids are passed.
                if (!orgEnableMultiFactory) {
                    costCenterIdList.add(0L);
                }
            }
            // Keys are "appnum", the cost account id mapped to the period id, "report", and the
            // cost account id plus "dyn" mapped to the loaded period. For example, cost account
            // 100 and period 7 give "100"→7 and "100dyn"→the bd_period object.
            Map<String, Object> paramMap = new HashMap<>(16);
            paramMap.put("appnum", appnum);
            Set<Long> costAccountSet = new HashSet<>();
            costAccountSet.add(context.getCostaccountId());
            DynamicObject curPeriod = BusinessDataServiceHelper.loadSingle(context.getPeriodId(), "bd_period");
            paramMap.put(String.valueOf(context.getCostaccountId()), context.getPeriodId());
            paramMap.put("report", initializeReport(context.getOrgId(), context.getAppnum()));
            paramMap.put(context.getCostaccountId() + "dyn", curPeriod);
            executeResult = MfgfeeBillImportHelper.importMfgFeeBillBySys(orgId, costAccountSet, costCenterIdList, paramMap, progressId);
            logger.info("制造费用自动归集返回值："+executeResult);
        } catch (Exception e) {
            logger.error("制造费用自动归集-引入", e);
            executeResult = new ExecuteResult();
            executeResult.setSuccess(false);
            executeResult.setErrorNotification(String.format(ResManager.loadKDString("导入失败：%s。","MfgFeeSysImportTask_3", "macc-cad-business"), e.toString()));
        }
        CalcSettleResult result = new CalcSettleResult();
        // On success, only the value of the first success-info entry becomes the remark and remark
        // tag.
        if (executeResult.isSuccess()){
            result.setStatus(CalcSettleEnum.SETTLESUB_SUCC.getValue());
            Map.Entry<String, String> info = executeResult.getSuccessInfo().entrySet().iterator().next();
            result.setRemark(info.getValue());
            result.setRemarkTag(info.getValue());
        } else {
            // Failure defaults to confirm. It becomes fail only when the first false-info entry's
            // key is exactly "Error". When false info is empty, the status stays confirm and no
            // remark is set.
            result.setStatus(CalcSettleEnum.SETTLESUB_CONFIRM.getValue());
            if (!executeResult.getFalseInfo().isEmpty()){
                Map.Entry<String, String> falseInfo = executeResult.getFalseInfo().entrySet().iterator().next();
                if ("Error".equals(falseInfo.getKey())){
                    result.setStatus(CalcSettleEnum.SETTLESUB_FAIL.getValue());
                }
                result.setRemark(falseInfo.getValue());
                result.setRemarkTag(falseInfo.getValue());
            }
        }
        // The report jump page is added only when CadEmptyUtils judges the id non-empty, and it
        // comes before the source list page, which is always added.
        long colReportId = executeResult.getReportId();
        if (!CadEmptyUtils.isEmpty(colReportId)){
            result.getJumpPages().add(getColReportJumpPage(colReportId));
        }
        result.getJumpPages().addAll(getSourcePageParam());
        return result;
    }

    /**
     * 初始化报告信息
     * @param orgId 核算组织id
     * @param appNum 应用编码
     * @return MfgFeeImportReport
     */
    private MfgFeeImportReport initializeReport(Long orgId, String appNum) {
        // Each run gets a fresh report with a generated long id and a string bill number, stamped
        // with the current user, time, org and app number. It reaches the import helper through
        // the "report" entry.
        MfgFeeImportReport report = new MfgFeeImportReport();
        report.setCreator(RequestContext.get().getCurrUserId());
        report.setCreateTime(TimeServiceHelper.now());
        report.setId(ID.genLongId());
        report.setBillNo(ID.genStringId());
        report.setOrgId(orgId);
        report.setAppNum(appNum);
        return report;
    }

    /**
     * Opens cad_mfgfee_report as a single bill by id, whatever the app number.
     */
    @Override
    protected SettleJumpPage getColReportJumpPage(Long id) {

        SettleJumpPage result = new SettleJumpPage();
        result.setName(ResManager.loadKDString("归集报告", "MfgFeeSysImportTask_8", "macc-cad-business"));
        result.setOpenType(CalcSettleEnum.OPTYPE_BILL.getValue());
        result.setSourcepage("cad_mfgfee_report");
        result.getParam().put("id", id);
        return result;
    }

    @Override
    public List<SettleJumpPage> getSourcePageParam() {

        // The list page is filtered by org and cost account and named per app number. The result
        // is an immutable single-element list, and doExecute only copies it with addAll.
        SettleJumpPage page = new SettleJumpPage();
        String name;
        if ("pct".equals(context.getAppnum())){
            name = ResManager.loadKDString("项目费用归集", "MfgFeeSysImportTask_13", "macc-cad-business");
        }else{
            name = ResManager.loadKDString("实际费用归集", "MfgFeeSysImportTask_11", "macc-cad-business");
        }
        page.setName(name);
        page.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
        page.setSourcepage(getEntity());
        Map<String, Object> param = new HashMap<>(10);
        param.put("org", context.getOrgId());
        param.put("costaccount", context.getCostaccountId());
        page.setParam(param);
        return Collections.singletonList(page);
    }
}
