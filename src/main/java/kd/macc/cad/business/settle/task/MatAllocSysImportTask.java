/*
 * Runs the material consumption allocation import for the accounting org, cost account and period
 * held in the task context. It first checks the "add" permission on the app's allocation entity.
 * It then takes a per-org distributed lock and sends a single parameter map to one of three
 * allocators. For "sca", that is a reflectively loaded toAlloc. For "aca", it is
 * MatAllocHelper.toAEcaAlloc when the cost account is a group or crop group account using
 * elimination price, and otherwise a reflectively loaded toAlloc. Every outcome, including an
 * exception, ends as an AllocResult. Existing allocation bills in the period and that result then
 * decide between a success and a confirm status. The result also carries one jump page per
 * allocation report, followed by the allocation list page.
 */
package kd.macc.cad.business.settle.task;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;
import kd.macc.cad.common.constants.CommonConstant;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.MatAllocHelper;
import kd.macc.cad.common.output.AllocResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadPermissionUtil;

/**
 * 成本核算工作台-材料耗用分配引入
 */
public class MatAllocSysImportTask extends DataSysImportBaseTask {

    protected static final Log logger = LogFactory.getLog(MatAllocSysImportTask.class);
    private static final String ACA_CLASSPATH="kd.macc.aca.algox.alloc.AcaMatAllocHelper";
    private static final String SCA_CLASSPATH="kd.macc.sca.algox.alloc.ScaMatAllocHelper";
    private static final String ACA_METHODNAME="toAlloc";
    private static final String SCA_METHODNAME="toAlloc";
    /**
     * Returns "sca_matalloc" only for app "sca" and "aca_matalloc" for any other app, including
     * null. The permission check, the existence queries and the list jump page all use it.
     */
    private String getEntity() {
        String entity = "aca_matalloc";
        if ("sca".equals(context.getAppnum())) {
            entity = "sca_matalloc";
        }
        return entity;
    }

    @Override
    public CalcSettleResult doExecute() {

        Long orgId = context.getOrgId();
        String appnum = context.getAppnum();
        if (!CadPermissionUtil.check(RequestContext.get().getCurrUserId(), String.valueOf(orgId), false,
                appnum, getEntity(), "47156aff000000ac")) {
            return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), ResManager.loadKDString("无“材料耗用分配”的“新增”权限，请联系管理员。", "MatAllocSysImportTask_0",
                    "macc-cad-business", new Object[0]), null);
        }

        Map<String, String> resultInfo = null;
        AllocResult allocResult = new AllocResult();

        // The lock key contains only the org id, so two imports for the same org cannot overlap,
        // while different orgs run in parallel.
        String lockId = "PlannedOutputOperExecutor" + orgId;
        DLock lock = DLock.create(lockId, ResManager.loadKDString("成本核算工作台-材料耗用分配引入", "MatAllocSysImportTask_5",
                "macc-cad-business", new Object[0]));
        try {
            //加锁失败状态跳出
            boolean isLocked = lock.tryLock();
            // tryLock does not wait, so a second concurrent run fails at once instead of queuing.
            // The finally block still closes the lock on this early return.
            if (!isLocked) {
                return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), ResManager.loadKDString("当前组织正在进行材料耗用分配引入，请稍候执行。", "MatAllocSysImportTask_2",
                        "macc-cad-business", new Object[0]), null);
            }

            String progressId = generateProgressId();
            if ("sca".equals(appnum)) {
                Class<?> doClass = Class.forName(SCA_CLASSPATH);
                Object obj = doClass.newInstance();
                // The sca toAlloc is looked up by its exact parameter types (List, String).
                // Loading the class, creating the instance or invoking the method can throw, and
                // the catch below turns any such exception into a failed AllocResult.
                Method method = doClass.getMethod(SCA_METHODNAME, List.class,
                        String.class);
                List<Map<String, Object>> costAccountList = getScaMaps(appnum);
                allocResult = (AllocResult)method.invoke(obj,costAccountList,progressId);
                logger.info("材料耗用分配引入归集返回值：" + allocResult.getReasonMap().toString());
            } else if("aca".equals(appnum)){
                List<Map<String, Object>> costaccountList = getAcaMaps(appnum);
                // getAcaMaps always returns a list holding exactly one map, so index 0 is that
                // map. The user id added next goes into the same map object that the list holds.
                Map<String, Object> costaccountMap = costaccountList.get(0);
                Long costAccountId = context.getCostaccountId();
                if((GroupCostHelper.isGroupCostAccount(costAccountId) || GroupCostHelper.isCropGroupCostAccount(costAccountId)) && GroupCostHelper.isEliminPrice(costAccountId)){
                     costaccountMap.put("user", RequestContext.get().getCurrUserId());
                     Map<String,String> infoMap = MatAllocHelper.toAEcaAlloc(costaccountMap,progressId);
                    // This route signals success only through a "success" key in the returned map.
                    // Without that key the result is marked failed, but the whole map is still
                    // kept as the reason map.
                    if(!infoMap.containsKey("success")){
                       allocResult.setSuccess(false);
                    }
                    allocResult.setReasonMap(infoMap);
                }else {
                    Class<?> doClass = Class.forName(ACA_CLASSPATH);
                    Object obj = doClass.newInstance();
                    // The aca toAlloc takes a third Map argument, which is passed as null.
                    Method method = doClass.getMethod(ACA_METHODNAME, List.class,
                            String.class, Map.class);
                    Object object = method.invoke(obj,costaccountList,progressId,null);
                    // The reflective call returns Object, so its fields are copied into an
                    // AllocResult by serializing the object to JSON and parsing it back by
                    // property name.
                    allocResult = JSON.parseObject(JSON.toJSONString(object),AllocResult.class);
                }
            }
            logger.info("材料耗用分配引入归集返回值：" + allocResult.getReasonMap().toString());
        } catch (Exception e) {
            logger.error("材料耗用分配-引入", e);
            // Failures use the "false" key, the same key the status logic below reads as the
            // failure reason.
            resultInfo = new HashMap<String, String>(10);
            resultInfo.put("false", String.format(ResManager.loadKDString("导入失败：%s。", "MatAllocSysImportTask_3",
                    "macc-cad-business", new Object[0]), e.toString()));
            allocResult = new AllocResult();
            allocResult.setSuccess(false);
            allocResult.setReasonMap(resultInfo);
        }finally {
            lock.close();
        }
        CalcSettleResult result = new CalcSettleResult();

        // noConfirm is true when the period has any bill whose allocstatus is not "2". hasData is
        // true when the period has any bill at all for this org and cost account.
        boolean noConfirm = allocStatusFlag(true);
        boolean hasData = allocStatusFlag(false);
        String reason = allocResult.getReasonMap().get("false");
        String msg = ResManager.loadKDString("当前期间内没有可引入的数据", "MatAllocSysImportTask_6", "macc-cad-business", new Object[0]);
        boolean isTipSucc = false;
        // A "no importable data" failure is treated as success when bills already exist. For
        // example, toAlloc returns false with that message, and the period holds only bills with
        // allocstatus "2". Then noConfirm is false, hasData and isTipSucc are true, and the else
        // branch reports success.
        if (reason != null && reason.contains(msg) && hasData ){
             isTipSucc = true;
        }
        // Unconfirmed bills always force the confirm status, even after a successful allocation. A
        // failure without the tolerated message also leads to confirm rather than fail.
        if (noConfirm || (!Boolean.TRUE.equals(allocResult.isSuccess())&& !isTipSucc)) {
            if (noConfirm) {
                result.setRemark(ResManager.loadKDString("存在未确认的分配单。", "MatAllocSysImportTask_7", "macc-cad-business", new Object[0]));
            }
            if (reason != null) {
                // When unconfirmed bills exist, the fixed notice comes first and the allocator's
                // reason is appended directly after it.
                String remark = result.getRemark() == null ? "" : result.getRemark();
                result.setRemark(remark + reason);
                result.setRemarkTag(remark + reason);
            }
            result.setStatus(CalcSettleEnum.SETTLESUB_CONFIRM.getValue());
        } else {
            // The success text comes from the "success" key, which may be absent, for example in
            // the tolerated no-data case.
            result.setRemark(allocResult.getReasonMap().get("success"));
            result.setRemarkTag(allocResult.getReasonMap().get("success"));
            result.setStatus(CalcSettleEnum.SETTLESUB_SUCC.getValue());
        }

        // Report pages are added before the list page, so they appear first in the jump page list.
        setAllocReport(result, allocResult);
        result.getJumpPages().addAll(getSourcePageParam());
        return result;
    }

    private void setAllocReport(CalcSettleResult result, AllocResult allocResult) {
        // 为每个分配报告添加跳转页面
        if (!CadEmptyUtils.isEmpty(allocResult.getReportIds())) {
            for (Long reportId : allocResult.getReportIds()) {
                SettleJumpPage page = new SettleJumpPage();
                page.setName(ResManager.loadKDString("分配报告", "MatAllocSysImportTask_8",
                        "macc-cad-business", new Object[0]));
                page.setOpenType(CalcSettleEnum.OPTYPE_BILL.getValue());
                page.setSourcepage("cad_allocreport");
                page.getParam().put("id", reportId);
                result.getJumpPages().add(page);
            }
        }
    }

    @Override
    public List<SettleJumpPage> getSourcePageParam() {
        SettleJumpPage page = new SettleJumpPage();
        page.setName(ResManager.loadKDString("材料耗用分配", "MatAllocSysImportTask_4", "macc-cad-business", new Object[0]));
        page.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
        page.setSourcepage(getEntity());
        Map<String, Object> param = new HashMap<>(10);
        param.put("org", context.getOrgId());
        param.put("costaccount", context.getCostaccountId());
        param.put("source", "HyperLink");
        page.setParam(param);
        return Collections.singletonList(page);
    }

    /**
     * Builds the one-element list for the sca allocator. Unlike the aca map, it sets manuorg to 0,
     * adds the amount precision and takes costtypeId from CommonConstant.ACA_COST_TYPE_ID instead
     * of from the context.
     */
    private List<Map<String, Object>> getScaMaps(String appnum) {
        List<Map<String, Object>> costAccountList = new ArrayList<>(10);
        Map<String, Object> costaccountMap = new HashMap<>();
        costaccountMap.put("org",context.getOrgId());
        costaccountMap.put("manuorg",0L);
        costaccountMap.put("costaccountnum", context.getCostaccountNum());
        costaccountMap.put("costaccountId", context.getCostaccountId());
        costaccountMap.put("currencyId", context.getCurrencyId());
        costaccountMap.put("amtprecision",context.getAmtprecision());
        costaccountMap.put("costtypeId",CommonConstant.ACA_COST_TYPE_ID);
        costaccountMap.put("currentperiodId",context.getPeriodId());
        costaccountMap.put("appnum", appnum);
        costAccountList.add(costaccountMap);
        return costAccountList;
    }

    /**
     * Builds the one-element list for the aca allocators, taking the cost type id from the task
     * context.
     */
    private List<Map<String, Object>> getAcaMaps(String appnum) {
        List<Map<String, Object>> costaccountList = new ArrayList<>(10);
        Map<String, Object> costaccountMap = new HashMap<>();
        costaccountMap.put("org",context.getOrgId());
        costaccountMap.put("costaccountnum", context.getCostaccountNum());
        costaccountMap.put("costaccountId", context.getCostaccountId());
        costaccountMap.put("currencyId", context.getCurrencyId());
        costaccountMap.put("costtypeId",context.getCosttypeid());
        costaccountMap.put("currentperiodId",context.getPeriodId());
        costaccountMap.put("appnum", appnum);
        costaccountList.add(costaccountMap);
        return costaccountList;
    }


    private boolean allocStatusFlag(boolean statusFlag){
        //查询当前期间是否存在材料耗用分配单，statusFlag 为真时只查未确认的
        QFilter filter = new QFilter("org", "=", context.getOrgId());
        filter.and(new QFilter("costaccount", "=", context.getCostaccountId()));
        filter.and(new QFilter("period", "=", context.getPeriodId()));
        // Without the status condition, the query only tests whether any bill exists for the org,
        // cost account and period.
        if(statusFlag){
            filter.and(new QFilter("allocstatus", "!=", "2"));
        }
        return QueryServiceHelper.exists(getEntity(), filter.toArray());
    }
}
