/*
 * Holds the pieces shared by the data-import settlement tasks. It creates and stores a progress
 * id, reports that id's progress as a percentage, and adds the subclass's source links to every
 * result made through getCalcSettleResult. It also builds a collection-report link and looks up
 * cost-center ids, either by accounting org or through manufacturing-org mappings. Subclasses call
 * generateProgressId before importing and pass the id on; getProgress on the same instance then
 * reads the ProgressParamDto stored under that id.
 */
package kd.macc.cad.business.settle.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.settle.AbstractSettleTask;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 数据引入任务基类
*/
public abstract class DataSysImportBaseTask extends AbstractSettleTask {

	/**
	 * Written by generateProgressId and read by getProgress. It is volatile so a read from another
	 * thread sees the latest id, and getProgress reports 0 while it is still null.
	 */
	private volatile String progressId;

	/**
	 * 生成进度条标识
	 * 
	 * @return
	 */
	protected String generateProgressId() {
		// Each call makes a new random id, registers an empty ProgressParamDto under it, and
		// replaces the id that getProgress reads.
		progressId = UUID.randomUUID().toString();
		ProgressHelper.setProgressParam(progressId, new ProgressParamDto());
		return progressId;
	}

	/**
	 * 返回结果
	 * 
	 * @param status
	 * @param remark
	 * @param remarkTag
	 * @return
	 */
	@Override
	protected CalcSettleResult getCalcSettleResult(String status, String remark, String remarkTag) {
		// Early exits in subclasses, such as a missing permission or a busy lock, come through
		// here, so they still carry the subclass's source list link.
		CalcSettleResult result = super.getCalcSettleResult(status, remark, remarkTag);
		result.getJumpPages().addAll(this.getSourcePageParam());
		return result;
	}

	/**
	 * 归集报告超链接
	 * 
	 * @param reportId
	 * @return
	 */
	protected SettleJumpPage getColReportJumpPage(Long reportId) {
		SettleJumpPage jumpPage = new SettleJumpPage();
		jumpPage.setName(ResManager.loadKDString("归集报告", "DataSysImportBaseTask_0", "macc-cad-business"));
		jumpPage.setOpenType(CalcSettleEnum.OPTYPE_BILL.getValue());
		jumpPage.setSourcepage("cad_colreport");
		// The report id goes into the page's own param map under pkId, and the page opens
		// cad_colreport as a single bill.
		jumpPage.getParam().put("pkId", reportId);
		return jumpPage;
	}

	/**
	 * 根据制造组织id查询成本中心
	 * 
	 * @param orgId
	 * @param manuList
	 * @param appId
	 * @return
	 */
	protected Set<Long> getCenterIdsByManuOrgIds(Long orgId, List<Long> manuList, String appId) {
		// An empty app id falls back to sca for the appnum filter.
		if (CadEmptyUtils.isEmpty(appId)) {
			appId = "sca";
		}
		Set<Long> centerIds = new HashSet<>(20);
		Set<Long> allCenterIds = new HashSet<>(20);
		Date nowTime = new Date();
		// The filter matches cad_centermanuorg rows for this org and the given manufacturing orgs
		// that have billstatus C, are in effect now (effectdate <= now < expdate) and belong to
		// the app. Every entry cost center on those rows is collected.
		QFilter qFilter = new QFilter("org", "=", orgId);
		qFilter.and("manuorg", "in", manuList);
		qFilter.and("billstatus", "=", "C");
		qFilter.and("effectdate", "<=", nowTime);
		qFilter.and("expdate", ">", nowTime);
		qFilter.and("appnum", "=", appId);
		DataSet costCenterDs = QueryServiceHelper.queryDataSet("getCenterIdsByManuOrgIds", "cad_centermanuorg",
				"entryentity.costcenter as costcenterid", qFilter.toArray(), null);
		for (Row costCenter : costCenterDs) {
			allCenterIds.add(costCenter.getLong("costcenterid"));
		}
		// The collected ids are narrowed to bos_costcenter records with orgduty 4; this second
		// query is skipped when the first found none.
		if (!CadEmptyUtils.isEmpty(allCenterIds)) {
			QFilter ccFilter = new QFilter("id", "in", allCenterIds);
			ccFilter.and(new QFilter("orgduty", "=", 4L));
			DataSet basicCostCenterDs = QueryServiceHelper.queryDataSet("getCenterIds", "bos_costcenter", "id",
					ccFilter.toArray(), null);
			for (Row costCenter : basicCostCenterDs) {
				centerIds.add(costCenter.getLong("id"));
			}
		}
		// An empty result becomes {-1}, so callers never receive an empty set.
		if (CadEmptyUtils.isEmpty(centerIds)) {
			centerIds.add(-1L);
		}
		return centerIds;
	}

	/**
	 * 根据组织获取成本中心
	 * 
	 * @param orgId
	 * @return
	 */
	protected static List<Long> getCostCenterByOrg(Long orgId) {
		// Defaults to keeping only orgduty 4 cost centers.
		return getCostCenterByOrg(orgId, true);
	}

	/**
	 * 根据组织获取成本中心
	 * 
	 * @param orgId
	 * @return
	 */
	protected static List<Long> getCostCenterByOrg(Long orgId, boolean duty) {
		return getCostCenterByOrg(orgId, duty, null);
	}

	/**
	 * 根据组织获取成本中心
	 * 
	 * @param orgId
	 * @return
	 */
	protected static List<Long> getCostCenterByOrg(Long orgId, boolean duty, Long illegalDuty) {
		// bos_costcenter is filtered by accountorg. A non-empty illegalDuty excludes that duty and
		// overrides duty; otherwise duty true keeps only orgduty 4 and duty false keeps every cost
		// center of the org. For example, (org, true, null) adds orgduty = 4, while (org, false,
		// 2L) adds orgduty != 2.
		List<Long> result = new ArrayList<>();
		QFilter orgFilter = new QFilter("accountorg", "=", orgId);
		if (duty && CadEmptyUtils.isEmpty(illegalDuty)) {
			orgFilter.and("orgduty", "=", 4L);
		}
		if (!CadEmptyUtils.isEmpty(illegalDuty)) {
			orgFilter.and("orgduty", "!=", illegalDuty);
		}
		DynamicObjectCollection costCenters = QueryServiceHelper.query("bos_costcenter", "id", orgFilter.toArray(),
				null);
		// A null query result yields an empty list.
		if (costCenters != null) {
			for (DynamicObject costCenter : costCenters) {
				result.add(costCenter.getLong("id"));
			}
		}
		return result;
	}

	@Override
	public boolean enableProgress() {
		return true;
	}

	@Override
	public int getProgress() {
		// Returns 0 when no id has been generated on this instance, when nothing is stored under
		// the id, or when total or complete is empty.
		if (StringUtils.isEmpty(progressId)) {
			return 0;
		}
		ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
		if (paramDto == null) {
			return 0;
		}
		if (CadEmptyUtils.isEmpty(paramDto.getTotal()) || CadEmptyUtils.isEmpty(paramDto.getComplete())) {
			return 0;
		}
		// The percentage is truncated toward zero: complete 3 of total 8 gives 0.375 * 100 = 37.5,
		// returned as 37.
		return (int) ((double) paramDto.getComplete().intValue() / paramDto.getTotal().intValue() * 100.0);
	}
}
