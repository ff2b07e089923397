/*
 * Runs the cost-object import step of a settlement task. It first checks that the current user may
 * add records to the cost-object entity, then takes a distributed lock for the organization. It
 * then works out which cost centers to import for, plus the manufacturing orgs for multi-factory
 * sca, and hands them to CostObjectServiceHelper.importCostObject with a fresh progress id from
 * the base class. The returned map's "type", "msg" and "colReportId" entries are turned into a
 * CalcSettleResult with a status, a remark and jump pages.
 */
package kd.macc.cad.business.settle.task;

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
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadPermissionUtil;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.servicehelper.CostObjectServiceHelper;

/**  
 * 成本核算对象
*/
public class CostobjectSysImportTask extends DataSysImportBaseTask {
	protected static final Log logger = LogFactory.getLog(CostobjectSysImportTask.class);

	/**
	 * 成本核算对象自动引入
	 * 
	 * @return
	 */
	@SuppressWarnings({ "unchecked" })
	@Override
	public CalcSettleResult doExecute() {
		Long orgId = context.getOrgId();
		String appnum = context.getAppnum();
		Long costAccountId = context.getCostaccountId();
		// The entity is cad_costobject unless appnum is "pct", where it becomes pct_costobject;
		// getSourcePageParam makes the same choice for the list link.
		String entity = "cad_costobject";
		if ("pct".equals(appnum)) {
			entity = "pct_costobject";
		}
		// A failed check returns before any lock is taken, and the base getCalcSettleResult still
		// attaches the cost-object list link.
		if (!CadPermissionUtil.check(RequestContext.get().getCurrUserId(), String.valueOf(orgId), false, appnum, entity,
				"47156aff000000ac")) {
			return this.getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(), ResManager.loadKDString("无“成本核算对象”的“新增”权限，请联系管理员。", "CostobjectSysImportTask_0", "macc-cad-business"), null);

		}
		// The key holds only the org id, so two runs for the same org exclude each other whatever
		// their cost account or app.
		String lockId = "CostObjectOperExecutor" + orgId;

		Map<String, String> resultInfo = null;
		DLock lock = DLock.create(lockId, ResManager.loadKDString("成本核算工作台-成本对象引入", "CostobjectSysImportTask_6", "macc-cad-business"));
		try {
			// tryLock does not wait: a concurrent run for the same org gets the fail result below
			// at once, and the finally block still closes the lock.
			boolean isLocked = lock.tryLock();
			if (!isLocked) {
				return getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
						ResManager.loadKDString("当前组织正在进行成本对象引入，请稍候执行。", "CostobjectSysImportTask_2", "macc-cad-business"), null);
			}
			// 生成进度条标识
			String progressId = this.generateProgressId();

			List<Long> manuOrgIds = null;
			List<Long> ccIds = null;
			// Manufacturing orgs are looked up only for app sca with multi-factory enabled, and
			// their cost centers come from getCenterIdsByManuOrgIds, which returns {-1} rather
			// than an empty set. Otherwise manuOrgIds stays null and cost centers are read by
			// accounting org, kept to orgduty 4 except for pct.
			if ("sca".equals(appnum) && OrgHelper.isOrgEnableMultiFactory(context.getOrgId())) {
				manuOrgIds = OrgHelper.getProOrgsByOrgEntity(context.getOrgId(), "cad_costobject", context.getAppnum());
				ccIds = new ArrayList<>(this.getCenterIdsByManuOrgIds(orgId, manuOrgIds, appnum));
			} else {
				ccIds = getCostCenterByOrg(orgId, !"pct".equals(appnum));
			}
			// The raw cast goes with the unchecked suppression above; only the type, msg and
			// colReportId keys are read afterwards.
			resultInfo = (Map) CostObjectServiceHelper.importCostObject(null, orgId, costAccountId,
					ccIds, manuOrgIds, appnum, progressId);
			logger.info("成本核算对象自动归集返回值：" + resultInfo.toString());
		} catch (Exception e) {
			// The exception text is put into a new map under type "error", so the result below is
			// built from this map the same way as on success.
			logger.error("成本核算对象-引入", e);
			resultInfo = new HashMap<>(10);
			MsgUtils.putMsg2Map("error",
					String.format(ResManager.loadKDString("导入失败：%s。", "CostobjectSysImportTask_3", "macc-cad-business"), e.toString()),
					resultInfo);
		} finally {
			lock.close();
		}
		// A type other than error or confirm leaves the status as a new CalcSettleResult has it.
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
		// When present, the collection-report link is added ahead of the cost-object list link.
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
		// Builds a single list link to the current org's cost objects, opened with source
		// HyperLink.
		SettleJumpPage page = new SettleJumpPage();
		page.setName(ResManager.loadKDString("成本核算对象", "CostobjectSysImportTask_5", "macc-cad-business"));
		page.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
		page.setSourcepage("pct".equals(context.getAppnum()) ? "pct_costobject" : "cad_costobject");
		Map<String, Object> param = new HashMap<>(10);
		param.put("org", context.getOrgId());
		param.put("source", "HyperLink");
		page.setParam(param);
		return Collections.singletonList(page);
	}
}
