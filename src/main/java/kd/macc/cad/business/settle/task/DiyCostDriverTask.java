/*
 * Runs the import of custom cost-driver values as a settlement step. After a permission check for
 * adding sca_diycostdriver records, it takes a distributed lock for the organization and gathers
 * all of the org's cost centers with no duty filter. It passes them with a fresh progress id to
 * DiyCostDriverServiceHelper.importDiyCostDriver. The returned map's type, msg and colReportId
 * decide the result's status, remark and jump pages, and the custom cost-driver list link is
 * appended last.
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
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadPermissionUtil;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.servicehelper.DiyCostDriverServiceHelper;

/**  
 * 自定义成本动因数值
*/
public class DiyCostDriverTask extends DataSysImportBaseTask {
	protected static final Log logger = LogFactory.getLog(DiyCostDriverTask.class);

	/**
	 * 自定义成本动因数值引入
	 * 
	 * @return
	 */
	@SuppressWarnings({ "unchecked" })
	@Override
	public CalcSettleResult doExecute() {
		Long orgId = context.getOrgId();
		String appnum = context.getAppnum();
		// 检查用户是否有自定义成本动因的新增权限
		if (!CadPermissionUtil.check(RequestContext.get().getCurrUserId(), String.valueOf(orgId), false, appnum,
				"sca_diycostdriver", "47156aff000000ac")) {
			// A failed check returns before any lock is taken, and the base class still adds the
			// list link.
			return this.getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), ResManager.loadKDString("无“自定义成本动因数值”的“新增”权限，请联系管理员。", "DiyCostDriverTask_1", "macc-cad-business"), null);
		}
		Map<String, String> resultInfo = null;
		// The key prefix differs from the cost-object import's, so both imports can hold their
		// locks for the same org at once.
		String lockId = "DiyCostDriverTask" + orgId;
		DLock lock = DLock.create(lockId,
				ResManager.loadKDString("成本核算工作台-自定义成本动因数值引入", "DiyCostDriverTask_5", "macc-cad-business"));
		try {
			// tryLock does not wait; a second run for the same org fails at once, and the finally
			// block still closes the lock.
			boolean isLocked = lock.tryLock();
			if (!isLocked) {
				return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
						ResManager.loadKDString("当前组织正在进行自定义成本动因数值引入，请稍候执行。", "DiyCostDriverTask_3",
								"macc-cad-business"), null);
			}
			// 生成进度条标识
			String progressId = this.generateProgressId();
			// With duty false and no illegalDuty, every cost center of the org is included, not
			// only orgduty 4.
			List<Long> costCenters = getCostCenterByOrg(orgId, false);
			resultInfo = DiyCostDriverServiceHelper.importDiyCostDriver(orgId, context.getCostaccountId(), costCenters,
					null, appnum, progressId, "sca_diycostdriver");
			logger.info("作业数量自动归集返回值：" + resultInfo.toString());
		} catch (Exception e) {
			logger.error("作业数量自动归集-引入", e);
			// The exception text is stored under type "error", so the result below is built as on
			// success.
			resultInfo = new HashMap<>(10);
			MsgUtils.putMsg2Map("error",
					String.format(ResManager.loadKDString("导入失败：%s。", "DiyCostDriverTask_4", "macc-cad-business"), e.toString()),
					resultInfo);
		} finally {
			lock.close();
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
		// Here an empty colReportId string is skipped as well as null.
		if (!CadEmptyUtils.isEmpty(colReportId)) {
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
		// The list link is filtered by both org and cost account.
		SettleJumpPage page = new SettleJumpPage();
		page.setName(ResManager.loadKDString("自定义成本动因数值", "DiyCostDriverTask_0", "macc-cad-business"));
		page.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
		page.setSourcepage("sca_diycostdriver");
		Map<String, Object> param = new HashMap<>(10);
		param.put("org", context.getOrgId());
		param.put("costaccount", context.getCostaccountId());
		param.put("source", "HyperLink");
		page.setParam(param);
		return Collections.singletonList(page);
	}
}
