/*
 * Reverses confirmation of auxiliary production allocation bills (cad_auxprodalloc). It builds the
 * import parameters from the page and checks the "unconfirm" permission. It then collects the
 * confirmed bills for that org, cost account, period and app. Nothing to undo counts as success.
 * If confirmed downstream cost-center-internal or basic production allocation bills exist, the
 * task refuses. Otherwise MfgFeeAuxProdAllocService.doSelectUnConfirm runs, and any error messages
 * it returns become the failure detail.
 */
package kd.macc.cad.business.settle.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.feealloc.MfgFeeAuxProdAllocService;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.utils.CadPermissionUtil;

/**
 * 辅助生产分配反确认
 */
public class MfgAuxProdUnConfirmTask extends MfgSysImportBaseTask {

    @Override
    public CalcSettleResult doExecute() {

        MfgFeeAllocImportParam importDto = getPageImportDto("cad_auxprodalloc");
        if (!CadPermissionUtil.check(RequestContext.get().getCurrUserId(), String.valueOf(context.getOrgId()), false,
                context.getAppnum(), "cad_auxprodalloc", "1GPB1I7J+IT0")) {
            return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), ResManager
                    .loadKDString("无“辅助生产分配”的“反确认”权限，请联系管理员。", "MfgAuxProdUnConfirmTask_0", "macc-cad-business", new Object[]{}), null);
        }

        MfgFeeAuxProdAllocService service = new MfgFeeAuxProdAllocService();

        List<Long> selectIds = getSelectIds(importDto);
        if (selectIds.isEmpty()) {
            String remark = ResManager.loadKDString("未找到需要反确认的辅助生产分配单。", "MfgAuxProdUnConfirmTask_1", "macc-cad-business", new Object[]{});
            // With no confirmed bills, the task succeeds, and the same message is used as both
            // remark and remark tag.
            return getCalcSettleResult(CalcSettleEnum.SETTLESUB_SUCC.getValue(), remark, remark);
        }

        // The downstream checks run before any bill changes, and the first one that matches
        // decides the failure message. The cost-center-internal allocation check comes first, then
        // the basic production check.
        if (service.isBillHasLowerData(importDto, "cad_mfgfeeallocco", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
            return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), ResManager
                    .loadKDString("反确认失败：下游成本中心内分配单已经确认，不允许反确认。", "MfgAuxProdUnConfirmTask_2", "macc-cad-business", new Object[]{}), null);
        }

        if (service.isBillHasLowerData(importDto, "cad_basicalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
            return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), ResManager
                    .loadKDString("反确认失败：下游基本生产分配单已经确认，不允许反确认。", "MfgAuxProdUnConfirmTask_3", "macc-cad-business", new Object[]{}), null);
        }

        List<String> errorMsgs = service.doSelectUnConfirm(selectIds, importDto.getAppnum(), "cad_auxprodalloc");
        if (errorMsgs.isEmpty()) {
            return getCalcSettleResult(CalcSettleEnum.SETTLESUB_SUCC.getValue(), ResManager
                    .loadKDString("反确认成功。", "MfgAuxProdUnConfirmTask_4", "macc-cad-business", new Object[]{}), null);
        } else {
            StringBuilder sb = new StringBuilder();
            // Each error message is followed by CRLF, and the joined text becomes the remark tag,
            // while the remark stays a generic failure notice.
            errorMsgs.forEach(t -> sb.append(t).append("\r\n"));
            return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
                    ResManager.loadKDString("反确认失败，请查看失败原因。", "MfgAuxProdUnConfirmTask_5", "macc-cad-business", new Object[]{}), sb.toString());
        }
    }

    /**
     * Returns the ids of cad_auxprodalloc bills in confirmed status that match the parameters'
     * org, cost account, period and app. The list is empty when none exist.
     */
    private List<Long> getSelectIds(MfgFeeAllocImportParam importDto) {
        QFilter filter = new QFilter("org", "=", importDto.getOrg());
        filter.and("costaccount", "=", importDto.getCostaccount());
        filter.and("period", "=", importDto.getPeriod());
        filter.and("allocstatus", "=", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
        filter.and("appnum", "=", importDto.getAppnum());
        List<Long> ids = new ArrayList<>(10);
        // The DataSet is opened in try-with-resources, so it is closed even if reading a row
        // throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getEntityBillIds()", "cad_auxprodalloc",
                "id", new QFilter[]{filter}, null)) {
            for (Row row : dataSet) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    @Override
    public List<SettleJumpPage> getSourcePageParam() {
        SettleJumpPage page = new SettleJumpPage();
        page.setName(ResManager.loadKDString("辅助生产分配", "MfgAuxProdUnConfirmTask_6", "macc-cad-business", new Object[]{}));
        page.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
        page.setSourcepage("cad_auxprodalloc");
        Map<String, Object> param = new HashMap<>(10);
        param.put("org", context.getOrgId());
        param.put("costaccount", context.getCostaccountId());
        param.put("source", "HyperLink");
        page.setParam(param);
        return Collections.singletonList(page);
    }

}
