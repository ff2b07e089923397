/*
 * Dispatches a quantity check for a target bill type code to the matching BaseNumCheckService
 * subclass and returns its summary or detail DataSet, tagged with a constant targetbilltype
 * column. getResultDataSet is the single dispatch point for the summary query, the multi-type
 * detail query and the cost center diff routine. getCostCenterDiff runs only when every audited
 * cost object rule of the org has biz type RO. It builds its own LogarithmParam, runs a detail
 * check, and appends cost center mapping failures as CollectDiff entries to the caller's list.
 */
package kd.macc.cad.business.numcheck;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.numcheck.service.BaseNumCheckService;
import kd.macc.cad.business.numcheck.service.FactBillNumCheckServiceImpl;
import kd.macc.cad.business.numcheck.service.MatAllocNumCheckServiceImpl;
import kd.macc.cad.business.numcheck.service.MatBillNumCheckServiceImpl;
import kd.macc.cad.business.numcheck.service.PctMatAllocNumCheckServiceImpl;
import kd.macc.cad.business.numcheck.service.PctResourceBillNumCheckServiceImpl;
import kd.macc.cad.business.numcheck.service.PlanBillNumCheckServiceImpl;
import kd.macc.cad.business.numcheck.service.PlanResourceNumCheckServiceImpl;
import kd.macc.cad.business.numcheck.service.ResourceBillNumCheckServiceImpl;
import kd.macc.cad.common.constants.LogarithmParam;
import kd.macc.cad.common.dto.CollectDiff;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

public class CollNumCheckHelper {

	/**
	 * Biz type value that isCostObjectRuleAllRoType requires of every audited cost object rule.
	 */
	private static final String BIZ_TYPE_RO = "RO"; // 直接工序

	// 核对单据类型标识
	public static final String BILL_TYPE_PCT_RESOURCE = "PCT_RESOURCE";
	// 核对单据类型标识
	public static final String BILL_TYPE_PCT_MATALLOC = "PCT_MATALLOC";

	/**
	 * 获取数量核对结果（仅取第一个目标单据类型）
	 */
	public static DataSet queryTotalNumDataSet(LogarithmParam param, String[] targetBills) {
		// Null or empty input yields null rather than an empty DataSet. Only targetBills[0] is
		// queried, so {"C","D"} returns just the fact bill summary.
		if (targetBills == null || targetBills.length == 0)
			return null;
		String billtype = targetBills[0];
		DataSet dataSet = getResultDataSet(param, billtype, false);
		if (dataSet == null)
			return null;

		// The bill type is quoted into a constant expression, so every row gets, for example,
		// targetbilltype = 'C'.
		return dataSet.addField("'" + billtype + "'", "targetbilltype");
	}

	public static DataSet queryDetailConDataSet(LogarithmParam param, String[] targetBills) {
		if (targetBills == null || targetBills.length == 0)
			return null;

		List<DataSet> dataSetList = new ArrayList<>(5);
		DataSet resultDataSet = null;
		// The first non-null DataSet becomes the base, and later ones are collected for a single
		// union. Blank codes and codes that getResultDataSet does not recognise are skipped.
		// Example: {"B","","X","C"} queries B and C only, and C is unioned onto B.
		for (int i = 0; i < targetBills.length; i++) {
			String billtype = targetBills[i];
			if (CadEmptyUtils.isEmpty(billtype)) {
				continue;
			}

			DataSet dataSet = getResultDataSet(param, billtype, true);
			if (dataSet == null) {
				continue;
			}

			dataSet = dataSet.addField("'" + billtype + "'", "targetbilltype");
			if (resultDataSet == null) {
				resultDataSet = dataSet;
			} else {
				dataSetList.add(dataSet);
			}
		}
		// A union happens only when at least two types produced data, and each part carries the
		// same added targetbilltype column. If no type produced data, the result is null.
		if (resultDataSet != null && !CadEmptyUtils.isEmpty(dataSetList)) {
			resultDataSet = resultDataSet.union(dataSetList.toArray(new DataSet[0]));
		}
		return resultDataSet;
	}

	/**
	 * 获取结果数据
	 */
	public static DataSet getResultDataSet(LogarithmParam param, String billType, boolean isDetail) {
		BaseNumCheckService numService = null;
		// An unknown code leaves numService null and the method returns null, which both query
		// methods skip.
		switch (billType) {
		case "B":
			numService = new PlanBillNumCheckServiceImpl();
			break;
		case "C":
			numService = new FactBillNumCheckServiceImpl();
			break;
		case "D":
			numService = new ResourceBillNumCheckServiceImpl();
			break;
		case "E":
			numService = new MatBillNumCheckServiceImpl();
			break;
		case "F":
			numService = new MatAllocNumCheckServiceImpl();
			break;
		case "PLAN_RESOURCE":
			numService = new PlanResourceNumCheckServiceImpl();
			break;
		case BILL_TYPE_PCT_RESOURCE:
			numService = new PctResourceBillNumCheckServiceImpl();
			break;
		case BILL_TYPE_PCT_MATALLOC:
			numService = new PctMatAllocNumCheckServiceImpl();
			break;
		default:
			break;
		}
		if (numService == null) {
			return null;
		}

		// The parameter must be set before either result method is called, because the services
		// read their filters from it.
		numService.setParam(param);
		if (isDetail) {
			return numService.getDetailConResultDs();
		}

		return numService.getTotalNumResultDs();
	}

	/**
	 * 获取成本中心差异
	 */
	public static void getCostCenterDiff(String billType, String daterange, Long accountOrgId, String appNum,
			List<Long> costCenterIds, List<CollectDiff> diffs, Long planSchemed) {

		// 成本对象类型全部为直接工序，则进行成本中心的判断
		boolean costObjectRuleAllRoType = isCostObjectRuleAllRoType(accountOrgId);
		// If the org has any audited rule with another biz type, nothing is added to diffs.
		if (costObjectRuleAllRoType) {
			LogarithmParam logarithmParam = new LogarithmParam();
			logarithmParam.setOrgId(accountOrgId);
			logarithmParam.setPlanSchemeId(planSchemed);
			logarithmParam.setAppnum(appNum);
			// Org id and appnum must already be set, because getWareHousePoint reads them from
			// this same param.
			logarithmParam.setIsWareHousePoint(getWareHousePoint(logarithmParam));
			logarithmParam.setCostCenterIds(costCenterIds);
			if (!CadEmptyUtils.isEmpty(daterange)) {
				// The range is expected as two dates joined by ～. When daterange is empty, the
				// start and end dates stay unset.
				String[] dateranges = daterange.split("～");
				Date startDate = DateUtils.parseDate(dateranges[0] + " 00:00:00");
				Date endDate = DateUtils.parseShortDate(dateranges[1] + " 00:00:00");
				logarithmParam.setStartDate(startDate);
				logarithmParam.setEndDate(endDate);
			}
			logarithmParam.setShowBizOrg(false);
			// Detail mode is requested because the loop below reads diffreason, srcbillno and
			// entryseq from each row.
			DataSet dataSet = getResultDataSet(logarithmParam, billType, Boolean.TRUE);
			String csNotExistsName = ResManager.loadKDString("源单未找到匹配的成本中心。", "CollNumCheckHelper_5",
					"macc-cad-business", new Object[0]);
			String suCostcenterName = ResManager.loadKDString("请检查成本中心映射来源数据是否正确。", "CollNumCheckHelper_1",
					"macc-cad-business", new Object[0]);
			String reason = ResManager.loadKDString("未匹配到成本中心，请检查单据的成本中心字段是否有值或成本中心已配置映射规则。",
					"CollNumCheckHelper_2", "macc-cad-business", new Object[0]);
			String suggest = ResManager.loadKDString("请检查单据的成本中心或成本中心映射配置规则。", "CollNumCheckHelper_3",
					"macc-cad-business", new Object[0]);
			String srcNoCostCenterMappingDiffName = ResManager.loadKDString("成本中心映射配置错误或者未配置", "CollNumCheckHelper_4",
					"macc-cad-business", new Object[0]);
			if (dataSet != null) {
				try {
					for (Row row : dataSet) {
						// Rows are matched by comparing diffreason to the three loaded texts, so a
						// service's reason text must equal one of them exactly. For example,
						// MatAllocNumCheckServiceImpl loads the same mapping text under its own
						// key. Every match gets the same generic reason and suggestion, and a null
						// entry value.
						if (!csNotExistsName.equals(row.getString("diffreason"))
								&& !suCostcenterName.equals(row.getString("diffreason"))
								&& !srcNoCostCenterMappingDiffName.equals(row.getString("diffreason")))
							continue;
						CollectDiff collectDiff = new CollectDiff(row.getString("srcbillno"), row.getInteger("entryseq"),
								null, reason);
						collectDiff.setSuggest(suggest);
						diffs.add(collectDiff);
					}
				} finally {
					// Closing in finally releases the DataSet even if reading a row or adding to
					// diffs throws.
					dataSet.close();
				}
			}
		}
	}


	// 成本对象类型是否都是"直接工序"
	private static boolean isCostObjectRuleAllRoType(long orgId) {
		// Only rules with status C for the org are read. If none exist, the loop never runs and
		// the result is true, so an org without rules still gets the cost center check.
		QFilter orgQf = new QFilter("accountorg", "=", orgId);
		QFilter billStatusQf = new QFilter("status", "=", "C");
		DynamicObjectCollection costObjRule = QueryServiceHelper.query("cad_costobjectrule", "biztype",
				new QFilter[] { orgQf, billStatusQf });
		for (DynamicObject rule : costObjRule) {
			String bizType = rule.getString("biztype");

			// 查询到成本对象类型不仅仅存在直接工序
			if (!BIZ_TYPE_RO.equals(bizType)) {
				return false;
			}
		}

		return true;
	}

	private static Boolean getWareHousePoint(LogarithmParam logarithmParam) {
		QFilter acctOrgFilter = new QFilter("accountorg", "=", logarithmParam.getOrgId());
		QFilter whFilter = new QFilter("warehousepoint", "=", Boolean.TRUE);
		QFilter appNumFilter = new QFilter("appnum", "=", logarithmParam.getAppnum());
		// True only when a cad_sysparam row for this org and appnum has warehousepoint set.
		if (QueryServiceHelper.exists("cad_sysparam", new QFilter[] { acctOrgFilter, whFilter, appNumFilter })) {
			return true;
		}

		return false;
	}

}
