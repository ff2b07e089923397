/*
 * Runs the completed-output collection step of a settlement. After a permission check for adding
 * cad_factnedoutputbill records, it gathers manufacturing orgs when the org has multi-factory
 * enabled. It then calls FactnedOutPutServiceHelper.importCompletion with the org's orgduty 4 cost
 * centers and a fresh progress id. The returned map's type, msg and colReportId decide the
 * result's status, remark and jump pages.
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
import kd.macc.cad.servicehelper.FactnedOutPutServiceHelper;

/**
 * 完工产量归集
*/
public class FactnedOutputSysImportTask extends DataSysImportBaseTask {
	protected static final Log logger = LogFactory.getLog(FactnedOutputSysImportTask.class);
	/**
	 * 完工产量引入
	 * 
	 * @return
	 */
	@Override
	public CalcSettleResult doExecute() {
		Long orgId = context.getOrgId();
		String appnum = context.getAppnum();
		Long costAccountId = context.getCostaccountId();

		if (!CadPermissionUtil.check(RequestContext.get().getCurrUserId(), String.valueOf(orgId), false, appnum,
				"cad_factnedoutputbill", "47156aff000000ac")) {
			// The base getCalcSettleResult still adds the completed-output list link to this fail
			// result.
			return this.getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), ResManager.loadKDString("无“完工产量归集”的“新增”权限，请联系管理员。", "FactnedOutputSysImportTask_0", "macc-cad-business"), null);
		}
		Boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(context.getOrgId());

		// When multi-factory is off, manuOrgs is passed as an empty list rather than null.
		List<Long> manuOrgs = new ArrayList<>(10);
		if (isOrgEnableMultiFactory) {
			// The orgs returned for the accounting org, this bill entity and the app are copied
			// into manuOrgs.
			List<Long> userHasPermManuOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(context.getOrgId(),
					"cad_factnedoutputbill", context.getAppnum());
			manuOrgs.addAll(userHasPermManuOrgs);
		}

		Map<String, String> resultInfo = null;
		try {
			// 生成进度条标识
			String progressId = this.generateProgressId();
			// The one-argument overload keeps only orgduty 4 cost centers of the org.
			List<Long> costCenters = getCostCenterByOrg(orgId);
			resultInfo = FactnedOutPutServiceHelper.importCompletion(null, orgId, costAccountId, costCenters, manuOrgs, appnum, progressId);
			logger.info("完工产量归集返回值：" + resultInfo.toString());
		} catch (Exception e) {
			// The exception text is stored under type "error", so the result below is built as on
			// success.
			logger.error("完工产量归集-引入", e);
			resultInfo = new HashMap<>(10);
			MsgUtils.putMsg2Map("error",
					String.format(ResManager.loadKDString("导入失败：%s。", "FactnedOutputSysImportTask_3", "macc-cad-business"), e.toString()), resultInfo);
		}
		String type = resultInfo.get("type");
		CalcSettleResult result = new CalcSettleResult();
		result.setRemark(resultInfo.get("msg"));
		result.setRemarkTag(resultInfo.get("msg"));
		if ("error".equals(type)) {
			result.setStatus(CalcSettleEnum.SETTLESUB_FAIL.getValue());
		} else if ("confirm".equals(type)) {
			result.setStatus(CalcSettleEnum.SETTLESUB_CONFIRM.getValue());
		}
		String colReportId = resultInfo.get("colReportId");
		// Only a null colReportId is skipped; any value present must parse as a long.
		if (colReportId != null) {
			result.getJumpPages().add(this.getColReportJumpPage(Long.valueOf(colReportId)));
		}
		result.getJumpPages().addAll(this.getSourcePageParam());
		return result;
	}

	/**
	 * 源单跳转参数
	 * 
	 * @return
	 */
	@Override
	public List<SettleJumpPage> getSourcePageParam() {
		// The list link is filtered by org only, opened with source HyperLink.
		SettleJumpPage page = new SettleJumpPage();
		page.setName(ResManager.loadKDString("完工产量归集", "FactnedOutputSysImportTask_4", "macc-cad-business"));
		page.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
		page.setSourcepage("cad_factnedoutputbill");
		Map<String, Object> param = new HashMap<>(10);
		param.put("org", context.getOrgId());
		param.put("source", "HyperLink");
		page.setParam(param);
		return Collections.singletonList(page);
	}
}
