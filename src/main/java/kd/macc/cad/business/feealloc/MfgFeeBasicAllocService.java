/*
 * Imports cost-allocation source bills into basic-production allocation bills, checks them against
 * approved allocation standards, and then allocates, confirms or unconfirms those bills. doImport
 * first calls validateAllocStand and calls pooBillAndNonProdAndAuxImport only when that check
 * reports no error. The import checks the import dimensions against three entity types, then
 * imports pooling and non-production rows and auxiliary-production rows, each inner-joined to the
 * standard built by getBasicAllocStand. doAllocByPlanPeriod groups bills by period name and calls
 * doAlloc for each group, which allocates and then calls extension plugins. Progress uses seven
 * steps per period, and the import and allocation paths release named mutexes in finally blocks.
 */
package kd.macc.cad.business.feealloc;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.algox.constants.AllocResultEnum;
import kd.macc.cad.algox.mfgfee.alloc.BasicProdAlloc;
import kd.macc.cad.algox.mfgfee.importer.MfgFeeImportAlgoxService;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.MfgFeeAllocTypeEnum;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;
import kd.sdk.macc.cad.extpoint.IMfgFeeBasicProdAllocPlugin;

import org.apache.commons.lang.StringUtils;

/**
 * 基本生产分配：
 *  引入：非生产及待分配池的结果集合并+辅助+综合结转 - 符合分配标准过滤
 *  分配：算法
 *  
 */
public class MfgFeeBasicAllocService extends MfgFeeAllocBase {
	
	/**
	 * Canonical class name used as the prefix of the algo keys passed to
	 * QueryServiceHelper.queryDataSet, so each query in this class carries a key naming the method
	 * that issued it.
	 */
	private static final String ALGO_KEY_CLASS_NAME = MfgFeeBasicAllocService.class.getCanonicalName();
	
	private final static Log logger = LogFactory.getLog(MfgFeeBasicAllocService.class);
	
	
	/**
	 * Validates the standards for one period and imports that period only when validation adds
	 * nothing to errorInfo and returns a blank message. index is the 1-based position of this
	 * period among importParam.getCalcPeriodMap(). The returned result always carries periodName,
	 * whichever branch built it.
	 */
	public ExecuteResult doImport(MfgFeeAllocImportParam importParam, String progressId, String periodName,
			int index) {
		ExecuteResult result = new ExecuteResult();

		try {
			// Each period owns seven progress steps, and a run that is not actual spans every
			// period in the calc-period map. Example: three periods and index 2 give totalSize 21
			// and current 7, so the start message is step 8 of 21.
			int totalSize = 7;
			if (!importParam.isActMfg()) {
				totalSize = importParam.getCalcPeriodMap().size() * 7;
			}
			int current = (index - 1) * 7;
			this.refreshProgress(
					String.format(ResManager.loadKDString("%s基本生产分配导入开始", "MfgFeeBasicAllocService_22",
							"macc-cad-business", new Object[0]), periodName),
					current + 1, totalSize, false, progressId);
			// validateAllocStand can both fill this set and return a message; the set is checked
			// first and wins when both are present.
			Set<String> errorInfo = new HashSet<>(16);
			// 基本生产分配标准校验
			String error = validateAllocStand(importParam, errorInfo);

			// Each entry in errorInfo becomes one part of a single text stored under the key
			// Error. The separator appended between parts is the four-character escaped text
			// written in the source, not a real line break.
			if (!CadEmptyUtils.isEmpty(errorInfo)) {
				result = new ExecuteResult();
				result.setSuccess(false);
				StringBuilder msgBuilder = new StringBuilder();
				for (String info : errorInfo) {
					if (msgBuilder.length() > 0) {
						msgBuilder.append("\\r\\n");
					}
					msgBuilder.append(info);
				}
				result.setErrorInfo(errorInfo);
				result.getFalseInfo().put("Error", msgBuilder.toString());

			} else if (StringUtils.isNotBlank(error)) {
				result = new ExecuteResult();
				result.setSuccess(false);
				result.getFalseInfo().put("Error", error);
			} else {
				// The import builds and returns its own ExecuteResult, which replaces the one
				// created above.
				result = pooBillAndNonProdAndAuxImport(importParam, progressId, periodName, index);
			}
			result.setPeriodName(periodName);
		} finally {
			// The finish message is sent only for the last period, so a multi-period run shows one
			// completion. Because this is a finally block, it also runs when validation fails or
			// throws.
			if (index == importParam.getCalcPeriodMap().size()) {
				this.refreshProgress(ResManager.loadKDString("基本生产分配导入完成。", "MfgFeeBasicAllocService_17",
						"macc-cad-business", new Object[0]), -1, 0, false, progressId);
			}
		}

		return result;
	}

	
	/**
	 * 基本生产分配标准、基本生产分配单引入
	 * <p>
	 * 1、待分配成本池分配单
	 * 2、实际费用归集单
	 * 3、辅助生产分配单
	 * 4、综合结转
	 */
	public ExecuteResult pooBillAndNonProdAndAuxImport(MfgFeeAllocImportParam importParam, String progressId) {
		// Single-period form: an empty period name and index 1. For an actual run the progress
		// runs over seven steps, so the completion check below is met.
		return pooBillAndNonProdAndAuxImport(importParam, progressId, "", 1);
	}
	
	/**
	 * Checks that each non-system import dimension exists as a field on three bill types. If any
	 * field is missing, it returns the messages without touching data. Otherwise it updates the
	 * group or corporate flags on the basic allocation table, imports pooling, non-production and
	 * auxiliary rows, and stores their combined count as the success quantity. Exceptions do not
	 * escape: they become an error notification on the returned result.
	 */
	public ExecuteResult pooBillAndNonProdAndAuxImport(MfgFeeAllocImportParam importParam, String progressId, String periodName,
			int currentIndex) {
		
		int totalSize = 7;
		if (!importParam.isActMfg()) {
			totalSize = importParam.getCalcPeriodMap().size() * 7;
		}
		int current = (currentIndex - 1) * 7;
		this.refreshProgress(
				String.format(ResManager.loadKDString("%s基本生产分配导入开始", "MfgFeeBasicAllocService_22",
						"macc-cad-business", new Object[0]), periodName),
				current + 1, totalSize, false, progressId);
		
		logger.info("基本生产分配-导入单据：{}", importParam);
		ExecuteResult result = new ExecuteResult();
		
		try {
			// 校验分配维度字段在各单据上是否存在
			Set<String> errorInfo = new HashSet<>(16);
			Map<String,String> comboNameMap = new HashMap<String,String>(4);
			MainEntityType mfgFeeBillEntityType = EntityMetadataCache.getDataEntityType("cad_mfgfeebill");
			MainEntityType nonProdEntityType = EntityMetadataCache.getDataEntityType("cad_nonprodalloc");
			MainEntityType basicEntityType = EntityMetadataCache.getDataEntityType("cad_basicalloc");
			// Runs before importParam.getImportDimSet() is read by this loop and by the import
			// helpers that follow.
			buildAllocDim(importParam);
			StringBuilder tipSb = new StringBuilder();
			for(String allocDim : importParam.getImportDimSet()) {
				String allocDimShowName = getComboName(comboNameMap, allocDim);
				// Dimensions listed in SYS_ALLOC_DIM skip the metadata check; only the others must
				// exist as properties on all three bill types.
				if(!SYS_ALLOC_DIM.contains(allocDim)) {
					if(mfgFeeBillEntityType.findProperty(allocDim) == null) {
						String errorTip = String.format(ResManager.loadKDString("实际费用归集单据未增加标识为%1$s的%2$s维度字段，成本中心间费用分配标准分配维度或维度值同步不允许设置%3$s维度。", "MfgFeeBasicAllocService_36",
								"macc-cad-business", new Object[0]), allocDim,allocDimShowName,allocDimShowName);
						errorInfo.add(errorTip);
						tipSb.append(errorTip);
					}
					
					if(nonProdEntityType.findProperty(allocDim) == null) {
						String errorTip = String.format(ResManager.loadKDString("非生产分配单据未增加标识为%1$s的%2$s维度字段，成本中心间费用分配标准分配维度或维度值同步不允许设置%3$s维度。", "MfgFeeBasicAllocService_37",
								"macc-cad-business", new Object[0]), allocDim,allocDimShowName,allocDimShowName);
						
						errorInfo.add(errorTip);
						tipSb.append(errorTip);
					}
					if(basicEntityType.findProperty(allocDim) == null) {
						String errorTip = String.format(ResManager.loadKDString("基本生产分配单据未增加标识为%1$s的%2$s维度字段，成本中心间费用分配标准分配维度或维度值同步不允许设置%3$s维度。", "MfgFeeBasicAllocService_38",
								"macc-cad-business", new Object[0]), allocDim,allocDimShowName,allocDimShowName);
						errorInfo.add(errorTip);
						tipSb.append(errorTip);
					}
				}
			}
			// Returning here sets no success quantity and imports nothing. The finally block still
			// releases the mutex and may report completion.
			if(!CadEmptyUtils.isEmpty(errorInfo)) {
				result.setErrorInfo(errorInfo);
				result.setErrorNotification(tipSb.toString());
				return result;
			}
			
			// Both flags are derived from the cost account and are passed to updateGroupOrCrop for
			// the basic allocation table before any row is imported.
			Boolean eliminPrice = GroupCostHelper.isEliminPrice(importParam.getCostaccount());
			Boolean groupCostAccount = GroupCostHelper.isGroupCostAccount(importParam.getCostaccount());

			this.updateGroupOrCrop("t_cad_basicalloc", importParam.getOrg(), importParam.getCostaccount(),
					importParam.getPeriod(), eliminPrice, groupCostAccount);
			
			this.refreshProgress(
					String.format(ResManager.loadKDString("%s实际费用归集单及非生产分配单引入", "MfgFeeBasicAllocService_23",
							"macc-cad-business", new Object[0]), periodName),
					current + 3, totalSize, false, progressId);
					
			// 1.待分配成本池分配单&实际费用归集单&非生产分配单引入
			Integer nonAndPoolingCount = nonProdAndPoolingBillImport(importParam);
			
			this.refreshProgress(
					String.format(ResManager.loadKDString("%s辅助生产分配单引入", "MfgFeeBasicAllocService_24",
							"macc-cad-business", new Object[0]), periodName),
					current + 5, totalSize, false, progressId);
			
			// 2.辅助生产分配单
			Integer auxCount = auxProdBillImport(importParam);
			// The two helper counts are added. A total of zero returns the result without a
			// success quantity, so callers see no error and no count.
			Integer totalCount = nonAndPoolingCount.intValue() + auxCount.intValue();
			if (totalCount.equals(0)) {
				return result;
			}
			result.setSuccessQty(totalCount);

		} catch (Exception e) {
			result.setErrorNotification(String.format(ResManager.loadKDString("导入失败，%s。", "MfgFeeBasicAllocService_35",
					"macc-cad-business", new Object[0]), e.getMessage()));
			logger.error("基本生产分配-导入单据失败", e);
			
		} finally {
			// The import mutex is released only for actual-cost runs. Its key is the cost account
			// id followed by the literal basicImport.
			if (importParam.isActMfg()) {
				SimpleMutexHelper.releaseXMutex("basicImport",
						importParam.getCostaccount() + "basicImport");
			}
			
			// currentIndex * 7 equals totalSize only for the last period of a multi-period run, or
			// for index 1 when totalSize is 7. Example: three periods and currentIndex 3 give 21
			// == 21.
			if(currentIndex * 7 == totalSize) {
				this.refreshProgress(ResManager.loadKDString("基本生产分配导入完成。", "MfgFeeBasicAllocService_17",
						"macc-cad-business", new Object[0]), -1, 0, false, progressId);
			}
		}

		return result;
	}

	/**
	 * 1.非生产及待分配池
	 */
	private Integer nonProdAndPoolingBillImport(MfgFeeAllocImportParam importParam) {

		// One parameter map serves both import calls. appNum, entitytype, planscheme, allocDim and
		// periodDy are shared, while sourceType is set to B for the pooling rows and then
		// overwritten with C before the non-production call.
		Map<String, Object> paramMap = new HashMap<>(16);
		paramMap.put("appNum", importParam.getAppnum());
		paramMap.put("entitytype", importParam.getEntityType());
		paramMap.put("planscheme", importParam.getPlanscheme());

		// 待分配成本池分配单
		DataSet basicBillResult = getMfgCollocBills(importParam, MfgFeeAllocTypeEnum.BASIXPROD);
		// 实际费用归集单及非生产分配单
		DataSet nonProdBillResult = getNonProdBills(importParam, MfgFeeAllocTypeEnum.BASIXPROD);

		paramMap.put("allocDim", importParam.getImportDimSet());

		DynamicObject periodDy = BusinessDataServiceHelper.loadSingle(importParam.getPeriod(), "bd_period");
		paramMap.put("periodDy", periodDy);
		MfgFeeImportAlgoxService service = new MfgFeeImportAlgoxService();

		int count = 0;
		// 待分配成本池分配单
		if (!basicBillResult.isEmpty()) {
			// Manufacturing orgs are replaced using the costcenter column before filtering, so the
			// manuorg join in filterBilByAllocStandard compares the replaced values.
			basicBillResult = replaceManuOrgFromDs(basicBillResult, importParam, "costcenter");
			// The join with the standard is an inner join, so rows whose org, manuorg, cost center
			// and expense item have no standard are dropped. An empty result skips the import
			// call.
			DataSet resultDataSet = filterBilByAllocStandard(basicBillResult, importParam);
			if (!resultDataSet.isEmpty()) {
				paramMap.put("sourceType", "B");
				
				// This is the first contribution, so count is assigned here; the non-production
				// block adds to it.
				count = service.basProdFroNonProAndPooImp(resultDataSet, paramMap);
			}
		}
		// 非生产&实际费用归集单
		if (!nonProdBillResult.isEmpty()) {
			// Non-production and actual-fee rows go through the same manuorg replacement and
			// standard filter as the pooling rows.
			nonProdBillResult = replaceManuOrgFromDs(nonProdBillResult, importParam, "costcenter");
			
			// Prints a copy of the rows, so the cursor of nonProdBillResult is left for the filter
			// that follows.
			nonProdBillResult.copy().print(true);
			DataSet resultDataSet = filterBilByAllocStandard(nonProdBillResult, importParam);
			if (!resultDataSet.isEmpty()) {
				paramMap.put("sourceType", "C");
				count += service.basProdFroNonProAndPooImp(resultDataSet, paramMap);
			}
		}
		// Sum of the pooling and non-production import counts; it is zero when both sets are empty
		// or fully filtered out.
		return count;
	}

	/**
	 * 2.辅助生产分配单，合并综合结转与平行结转
	 */
	private Integer auxProdBillImport(MfgFeeAllocImportParam importParam) {

		// Comprehensive carry-forward rows (type A) are read first. When there are none, the
		// parallel rows are never queried and 0 is returned, so parallel rows alone never import.
		DataSet comprehensiveDataSet = getBasProFroAuxBill(importParam, "A");
		if (comprehensiveDataSet.isEmpty()) {
			return 0;
		}

		Map<String, Object> paramMap = new HashMap<>(16);
		paramMap.put("entitytype", importParam.getEntityType());
		paramMap.put("appNum", importParam.getAppnum());
		paramMap.put("planscheme", importParam.getPlanscheme());
		// eliminPrice and groupCostAccount are passed only to the auxiliary import. The pooling
		// import path does not put them in its map.
		Boolean eliminPrice = GroupCostHelper.isEliminPrice(importParam.getCostaccount());
		paramMap.put("eliminPrice", eliminPrice);

		Boolean groupCostAccount = GroupCostHelper.isGroupCostAccount(importParam.getCostaccount());
		paramMap.put("groupCostAccount", groupCostAccount);

		DataSet parallelDataSet = getBasProFroAuxBill(importParam, "B");

		DynamicObject periodDy = BusinessDataServiceHelper.loadSingle(importParam.getPeriod(), "bd_period");
		paramMap.put("periodDy", periodDy);

		// For auxiliary bills the receiving side is benefcostcenter, so that column drives the
		// manuorg replacement and the later joins with the standard.
		comprehensiveDataSet = replaceManuOrgFromDs(comprehensiveDataSet, importParam, "benefcostcenter");

		// 综合结转-分配标准
		DataSet comprehensiveResultDataSet = filterAuxBillByAllStand(comprehensiveDataSet, importParam);

		// Even if parallel rows exist, nothing is imported when no comprehensive row matches a
		// standard.
		if (comprehensiveResultDataSet.isEmpty()) {
			return 0;
		}
		// 平行结转
		parallelDataSet = replaceManuOrgFromDs(parallelDataSet, importParam, "benefcostcenter");

		// Walks a copy so comprehensiveResultDataSet can still be read by the filter and the union
		// below. Each row stores key id+benefcostcenter with the value
		// expenseitem@costdriver@baseunit. Example: id 100 and benefcostcenter 200 give key 100200
		// with a value such as 11@22@33.
		DataSet copy = comprehensiveResultDataSet.copy();

		while (copy.hasNext()) {
			Row next = copy.next();
			String value = next.getString("expenseitem") + "@" + next.getString("costdriver") + "@"
					+ next.getString("baseunit");
			paramMap.put(next.getString("id") + next.getString("benefcostcenter"), value);
		}
		// 按综合结转过滤平行结转
		DataSet parallelResultDataSet = filterCarryForWardTypeB(parallelDataSet, comprehensiveResultDataSet);

		// 过滤后的结果集合并
		DataSet resultDataSet = DataSetUtils.union(parallelResultDataSet, comprehensiveResultDataSet);

		paramMap.put("appNum", importParam.getAppnum());

		int count = new MfgFeeImportAlgoxService().basicProFroAuxProImp(resultDataSet, paramMap);
		return count;
	}
	
	/**
	 * 	按综合结转引入的数据过滤平行结转
	 * @param parallelDataSet	平行结转dataSet
	 * @param comprehensiveResultDataSet		综合结转dataSet
	 * @return
	 */
	private DataSet filterCarryForWardTypeB(DataSet parallelDataSet, DataSet comprehensiveResultDataSet) {
		
		// Collects the distinct values of five columns over all comprehensive rows. A parallel row
		// passes when each of its values appears in some comprehensive row, not necessarily the
		// same one. Example: comprehensive rows (org 1, center 10) and (org 2, center 20) admit a
		// parallel row with org 1 and center 20.
		Set<Long> orgSet = new HashSet<Long>();
		Set<Long> costAccountSet = new HashSet<Long>();
		Set<Long> manuOrgSet = new HashSet<Long>();
		Set<Long> periodSet = new HashSet<Long>();
		Set<Long> costCenterSet = new HashSet<Long>();
		// Iterates a copy so the comprehensive set stays readable for the union in the caller.
		for (Row row : comprehensiveResultDataSet.copy()) {
			orgSet.add(row.getLong("org"));
			costAccountSet.add(row.getLong("costaccount"));
			manuOrgSet.add(row.getLong("manuorg"));
			periodSet.add(row.getLong("period"));
			costCenterSet.add(row.getLong("benefcostcenter"));
		}
		
		// The only caller reaches this point with a non-empty comprehensive set, so each IN list
		// holds at least one value.
		String filter = "org in(" + StringUtils.join(orgSet,",") + ") and costaccount in(" + StringUtils.join(costAccountSet,",")
				+ ") and manuorg in (" + StringUtils.join(manuOrgSet,",") + ") and period in (" + StringUtils.join(periodSet,",")  
				+ " ) and benefcostcenter in(" + StringUtils.join(costCenterSet,",") + ")";
		
		// Parallel rows keep their own expenseitem, costdriver and baseunit from the bill.
		// Comprehensive rows take costdriver and unit from the standard instead.
		return parallelDataSet.filter(filter)
				.select(new String[] { "id", "billno", "org", "costaccount", "manuorg", "period", "allocmold", "allocmethod", "costcenter", "currency",
						"amtprecision", "comsubentryid", "benefcostcenter", "amount", "type", "expenseitem", "costdriver", "baseunit", "profitcenter" });

	}
	
	/**
	 * 综合结转-辅助生产费用分配标准进行过滤
	 * @param dataSet
	 * @param importParam
	 * @return
	 */
	private DataSet filterAuxBillByAllStand(DataSet dataSet, MfgFeeAllocImportParam importParam) {
		// For entity types other than the plan bill, the standard is narrowed by execondition
		// against input and completion data. A blank condition always keeps the row. NO_WORK keeps
		// it only when its cost center has no input row, and NO_COM only when it has no completion
		// row. Any other condition value drops the row. Example: NO_WORK on a center with input
		// gets a non-null countId and is removed.
		DataSet basicAllocStandard = getBasicAllocStand(importParam);
		//计划分配单不校验当前有无完工数量或当前有无投入，故不过滤
		if (!"cad_planbasicalloc".equals(importParam.getEntityType())) {
			DataSet hasProductDs = getHasInputCostenterDs(importParam.getOrg(), importParam.getPeriod(),
					importParam.getAppnum());
			DataSet hasWipCompleteDs = getHasWipCompleteCenter(importParam.getOrg(), importParam.getPeriod(),
					importParam.getAppnum());
			basicAllocStandard = basicAllocStandard.leftJoin(hasProductDs).on("costcenter", "costcenter")
					.select(basicAllocStandard.getRowMeta().getFieldNames(), new String[] { "id as countId" })
					.finish();
			basicAllocStandard = basicAllocStandard.leftJoin(hasWipCompleteDs).on("costcenter", "costcenter")
					.select(basicAllocStandard.getRowMeta().getFieldNames(), new String[] { "completeqty" }).finish();

			DataSet noExeConditionDs = basicAllocStandard.filter("execondition == '' or execondition is null");
			DataSet hasExeConditionDs = basicAllocStandard.filter(
					"(execondition =='NO_WORK' and countId is null) or (execondition =='NO_COM' and completeqty is null)");
			basicAllocStandard = noExeConditionDs.union(hasExeConditionDs);
		}

		// Inner join on org, manuorg, beneficiary cost center and expense item. The right side
		// supplies expenseitem, costdriver, and unit renamed to baseunit, so these columns come
		// from the standard and not from the bill.
		DataSet finish = dataSet.join(basicAllocStandard).on("org", "org").on("manuorg", "manuorg")
				.on("benefcostcenter", "costcenter").on("expenseitem", "expenseitem")
				.select(new String[] { "id", "billno", "org", "costaccount", "manuorg", "period", "allocmold",
						"allocmethod", "costcenter", "currency", "amtprecision", "comsubentryid",
						"benefcostcenter", "amount", "type", "profitcenter" }, 
						new String[] { "expenseitem", "costdriver", "unit baseunit" })
				.finish();
		// The standard set is closed once the joined result has been built with finish().
		basicAllocStandard.close();
		return finish;
		
	}
	/**
	 * 获取基本生产分配单-基本生产分配标准
	 * 
	 * @return
	 */
	public DataSet getBasicAllocStd(MfgFeeAllocImportParam importParam) {

		// Returns the standard after the same execondition narrowing as filterAuxBillByAllStand.
		// Plan bills skip the narrowing and get the full standard. The caller owns the returned
		// set and must close it.
		DataSet basicAllocStandard = getBasicAllocStand(importParam);
		//计划分配单不校验当前有无完工数量或当前有无投入，故不过滤
		if(!"cad_planbasicalloc".equals(importParam.getEntityType())) {
			DataSet hasProductDs = getHasInputCostenterDs(importParam.getOrg(), importParam.getPeriod(),
					importParam.getAppnum());
			DataSet hasWipCompleteDs = getHasWipCompleteCenter(importParam.getOrg(), importParam.getPeriod(),
					importParam.getAppnum());

			basicAllocStandard = basicAllocStandard.leftJoin(hasProductDs)
					.on("costcenter", "costcenter")
					.select(basicAllocStandard.getRowMeta().getFieldNames(), new String[] { "id as countId" }).finish();

			basicAllocStandard = basicAllocStandard.leftJoin(hasWipCompleteDs)
					.on("costcenter", "costcenter")
					.select(basicAllocStandard.getRowMeta().getFieldNames(), new String[] { "completeqty" }).finish();

			DataSet noExeConditionDs = basicAllocStandard.filter("execondition == '' or execondition is null");

			DataSet hasExeConditionDs = basicAllocStandard.filter(
					"(execondition =='NO_WORK' and countId is null) or (execondition =='NO_COM' and completeqty is null)");

			basicAllocStandard = noExeConditionDs.union(hasExeConditionDs);
		}
		return basicAllocStandard;
	}

	/**
	 * 待分配方案 & 实际费用归集 & 非生产 -- 引用-费用及分配标准过滤
	 * 
	 * @param dataSet
	 * @param importParam
	 * @return
	 */
	private DataSet filterBilByAllocStandard(DataSet dataSet, MfgFeeAllocImportParam importParam) {
		// These fixed columns plus every import dimension are carried from the source rows, so the
		// dimension values reach the import service.
		List<String> fieldLists = Lists.newArrayList("id", "billno", "org", "costaccount", "manuorg", "period",
				"costcenter", "expenseitem", "totalamount", "currency", "amtprecision", "type", "productgroup");
		fieldLists.addAll(importParam.getImportDimSet());
		// 过滤 - 费用有标准
		DataSet basicAllocStandard = getBasicAllocStd(importParam);
		// Inner join on org, manuorg, cost center and expense item. The standard contributes its
		// expense item as expenseitemstd, along with costdriver, isrelatedwork and the combined
		// allocdim.
		DataSet finish = dataSet.join(basicAllocStandard).on("org", "org").on("manuorg", "manuorg")
				.on("costcenter", "costcenter").on("expenseitem", "expenseitem")
				.select(fieldLists.toArray(new String[0]), new String[] { "expenseitem expenseitemstd", "costdriver",
						"isrelatedwork", "allocdim" })
				.finish();
		basicAllocStandard.close();
		return finish;
	}

	/**
	 * 查询已审核的基本生产分配标准，按成本中心及费项展开
	 * 
	 * @param importParam
	 * @return
	 */
	public DataSet getBasicAllocStand(MfgFeeAllocImportParam importParam) {

		// Reads standards for the org and app number whose allocmold and billstatus both equal C.
		// The rows are then expanded to one row per cost center and expense item.
		String algoKey = ALGO_KEY_CLASS_NAME + ".getBasicAllocStand()";
		QFilter filter = new QFilter("org", "=", importParam.getOrg());
		filter.and(new QFilter("appnum", "=", importParam.getAppnum()));
		filter.and(new QFilter("allocmold", "=", "C"));
		filter.and(new QFilter("billstatus", "=", "C"));

		QFilter orgFilter = new QFilter("org", "=", importParam.getOrg());

		// 成本核算维度过滤
		QFilter costAccountFilter = new QFilter("costaccount", "in",
				Lists.newArrayList(0L, importParam.getCostaccount()));
		costAccountFilter.or(new QFilter("costaccount", "is null", null));
		filter.and(costAccountFilter);

		// allocdim in the result is importdim and allocdim concatenated into one column.
		String selectFields = "org,costaccount,manuorg,costcenter,noproduction,allocmold,"
				+ "expenseitem,costdriver,isrelatedwork,unit,costdriverstatus,costdriverenable,execondition,concat(importdim,allocdim) allocdim";

		DataSet allocStdDs = QueryServiceHelper.queryDataSet(algoKey, "sca_mfgfeeallocstdnew",
				"org,costaccount,manuorg,costcenter,costcentergroup,issender,isexpense,"
						+ "noproduction,allocmold,execondition,entryentity.expenseitem expenseitem,entryentity.subelement subelement,"
						+ "entryentity.costdriver costdriver,entryentity.costdriver.isrelatedwork isrelatedwork,"
						+ "entryentity.costdriver.unit unit,entryentity.costdriver.status costdriverstatus,"
						+ "entryentity.costdriver.enable costdriverenable,importdim,allocdim",
				new QFilter[] { filter }, null);

		// Four branches split the standard by issender and isexpense. When issender is true, the
		// row names a cost center; otherwise it names a cost-center group that is expanded into
		// its centers. When isexpense is true, entries hold an expense item; otherwise they hold a
		// sub-element that is mapped to expense items.
		DataSet costCenterExpense = allocStdDs.filter("issender = true and isexpense = true").select(selectFields);

		DataSet costCenterGroupExpense = allocStdDs.filter("issender = false and isexpense = true")
				.select("org,costaccount,manuorg,costcentergroup,noproduction,allocmold,expenseitem,costdriver,"
						+ "isrelatedwork,unit,concat(importdim,allocdim) allocdim,costdriverstatus,costdriverenable,execondition");

		DataSet costCenterGroup = getCostCenterGroupDsByOrg(importParam.getOrg(), importParam.getCostaccount());

		// Left join, so a group with no member centers keeps one row with a null costcenter.
		costCenterGroupExpense = costCenterGroupExpense.leftJoin(costCenterGroup).on("costcentergroup", "id")
				.select(costCenterGroupExpense.getRowMeta().getFieldNames(), new String[] { "costcenter" }).finish();

		// Expense-sourced rows get a null flag, so their columns match the sub-element branch,
		// which sets flag to 1. costCenterMatchStd uses that flag to tell the two sources apart.
		costCenterExpense = union(costCenterExpense, costCenterGroupExpense).addNullField("flag");

		DataSet costCenterSubElement = allocStdDs.filter("issender = true and isexpense = false").select(
				"org,costaccount,manuorg,costcenter,noproduction,allocmold,subelement,costdriver,"
						+ "isrelatedwork,unit,concat(importdim,allocdim) allocdim,costdriverstatus,costdriverenable,execondition");

		DataSet costCenterGroupSubElement = allocStdDs.filter("issender = false and isexpense = false")
				.select("org,costaccount,manuorg,costcentergroup,noproduction,allocmold,subelement,costdriver,"
						+ "isrelatedwork,unit,concat(importdim,allocdim) allocdim,costdriverstatus,costdriverenable,execondition");

		costCenterGroupSubElement = costCenterGroupSubElement.leftJoin(costCenterGroup)
				.on("costcentergroup", "id")
				.select(costCenterGroupSubElement.getRowMeta().getFieldNames(), new String[] { "costcenter" })
				.finish();

		costCenterSubElement = union(costCenterSubElement, costCenterGroupSubElement);

		// The sub-element mapping is filtered by org only, with no cost account condition.
		DataSet subElementDs = QueryServiceHelper.queryDataSet(ALGO_KEY_CLASS_NAME + "#getFeeAndSubElementDs",
				"cad_subelementexpense", "element,subelement,expenseitem", orgFilter.toArray(), null);

		// A sub-element mapped to several expense items yields one row per item. An unmapped
		// sub-element keeps a null expense item, and every row from this branch carries flag 1.
		costCenterSubElement = costCenterSubElement.leftJoin(subElementDs).on("subelement", "subelement")
				.select(costCenterSubElement.getRowMeta().getFieldNames(), new String[] { "expenseitem", "1 as flag" }).finish();

		// Duplicates are removed before the priority pass merges the remaining rows for each fee
		// item.
		costCenterExpense = union(costCenterExpense, costCenterSubElement).distinct();

		// 按优先级，对费项去重合并一行
		costCenterExpense = filterByPriority(costCenterExpense);

		return costCenterExpense;

	}

	/**
	 * 返回结果合并
	 * 
	 * @param poolingDataSet
	 * @param noProdDataSet
	 * @return
	 */
	private DataSet mergeDataSet(DataSet poolingDataSet, DataSet noProdDataSet) {
		// Union is applied only when both sets have rows. Otherwise the non-empty one is returned,
		// or the non-production set when both are empty.
		if (!poolingDataSet.isEmpty() && !noProdDataSet.isEmpty()) {
			return poolingDataSet.union(noProdDataSet);
		} else if (!poolingDataSet.isEmpty()) {
			return poolingDataSet;
		}
		return noProdDataSet;
	}

	/**
	 * 删除基本生产分配单及相关的分配单据
	 * 
	 * @param importParam
	 * @param isUnConfirm
	 */
	public void delRelateBills(MfgFeeAllocImportParam importParam, Boolean isUnConfirm) {

		// 查询基本生产分配单
		DataSet dataSet = getBasicAllocBillDataSet(importParam);

		// Unless unconfirming, every bill of the import's entity type found by getEntityBillIds on
		// costcenter is expired and then queued for asynchronous deletion.
		Set<Long> basicBillIds = new HashSet<>(16);

		if (!isUnConfirm) {

			basicBillIds.addAll(getEntityBillIds(importParam, importParam.getEntityType(), "costcenter", null, null));

			if (!CollectionUtils.isEmpty(basicBillIds)) {

				logger.info("基本生产分配-删除基本生产单据数：{}", basicBillIds.size());
				expireMfgFeeBill(basicBillIds, importParam.getEntityType());
				asyncDeleteData(basicBillIds, importParam.getEntityType());

			}
		}

		// For actual runs, when basic bills with allocstatus 2 exist in scope, the
		// cad_mfgfeeallocco bills with allocstatus 2 are expired and deleted as well.
		if (importParam.isActMfg() && !dataSet.isEmpty()) {

			Set<Long> cosIds = getEntityBillIds(importParam, "cad_mfgfeeallocco", null,
					"allocstatus", "2");

			if (cosIds.size() > 0) {

				logger.info("基本生产分配-删除基本生产单据数：{}", cosIds.size());

				expireMfgFeeBill(cosIds, "cad_mfgfeeallocco");

				asyncDeleteData(cosIds, "cad_mfgfeeallocco");
			}
		}
	}

	/**
	 * 获得基本生产分配单
	 * 
	 * @param importParam
	 * @return
	 */
	private DataSet getBasicAllocBillDataSet(MfgFeeAllocImportParam importParam) {

		// The scope is org, cost account and period. Manuorg is added only when the factory is
		// enabled, and cost centers only when import ids are given. Only bills whose allocstatus
		// is 2 are read.
		QFilter filter = new QFilter("org", "=", importParam.getOrg());
		filter.and("costaccount", "=", importParam.getCostaccount());
		filter.and("period", "=", importParam.getPeriod());
		if (importParam.isEnableFactory()) {
			filter.and("manuorg", "in", importParam.getManuorg());
		}

		if (!CadEmptyUtils.isEmpty(importParam.getImportCostCenterIds())) {
			filter.and("costcenter", "in", importParam.getImportCostCenterIds());
		}
		filter.and("allocstatus", "=", "2");

		// Reads beneficiary cost centers from three entry levels. Rows follow the entry
		// combinations, so one bill can yield many rows.
		String selectFields = "entryentity.entrycostcenter benefcostcenter,"
				+ "comentity.comsubentity.subcostcenter comsubbenefcostcenter,"
				+ "parallelentity.parallelsubentity.parsubcostcenter parsubbenefcostcenter";
		return QueryServiceHelper.queryDataSet(ALGO_KEY_CLASS_NAME + ".getBasicAllocBillDataSet()",
				"cad_basicalloc", selectFields, new QFilter[] { filter }, null);
	}

	/**
	 * 查询是否存在状态不为"2"的辅助生产分配单，存在则返回true
	 * 
	 * @param importParam
	 * @return
	 */
	public boolean getAuxProdBillIsAllConfirm(MfgFeeAllocImportParam importParam) {
		// Returns true when at least one auxiliary bill in scope has an allocstatus other than 2.
		// A true result therefore means some bill is not at that status.
		QFilter filter = getImportParamFilter(importParam, "costcenter", false);
		filter.and("allocstatus", "!=", "2");

		// The selected import cost centers are matched against the parallel sub-entry cost center.
		if (!CadEmptyUtils.isEmpty(importParam.getImportCostCenterIds())) {
			filter.and("parallelsubentity.parsubcostcenter", "in", importParam.getImportCostCenterIds());
		}
		// The entity name is chosen by getMfgEntity from the actual-run flag, so actual and plan
		// runs query different auxiliary entities.
		String auxProdType = getMfgEntity(importParam.isActMfg(), "cad_auxprodalloc");

		boolean exists = QueryServiceHelper.exists(auxProdType, filter.toArray());

		if (exists) {
			return true;
		}
		return false;
	}

	/**
	 * 辅助生产分配单，结转类型选择综合结转 或 平行结转。
	 * 
	 * @param importDto
	 * @param carryForwardType A-综合结转，B-平行结转
	 * @return
	 */
	public DataSet getBasProFroAuxBill(MfgFeeAllocImportParam importDto, String carryForwardType) {

		// Returns one row per comprehensive sub-entry when carryForwardType is A, and one per
		// parallel sub-entry for any other value. Each row is tagged with a literal type column,
		// comprehensive or parallel.
		String algoKey = ALGO_KEY_CLASS_NAME + ".getBasicProdBillsFromAuxProdBill()";

		QFilter filter = new QFilter("org", "=", importDto.getOrg());
		filter.and("costaccount", "=", importDto.getCostaccount());
		filter.and("period", "=", importDto.getPeriod());
		filter.and("planscheme", "=", importDto.getPlanscheme());

		String auxEntity = getMfgEntity(importDto.isActMfg(), "cad_auxprodalloc");

		// 如果启用工厂，匹配当前节点处理中心
		if (importDto.isEnableFactory()) {
			// With the factory enabled, the matching beneficiary cost center must be one of the
			// node's cost centers.
			if (StringUtils.equals("A", carryForwardType)) {
				filter.and(new QFilter("comentity.comsubentity.subcostcenter", "in", importDto.getCostCenterIds()));
			} else {
				filter.and(new QFilter("parallelentity.parallelsubentity.parsubcostcenter", "in",
						importDto.getCostCenterIds()));
			}
		}

		// 手工辅助分配，根据选中成本中心过滤
		if (!CadEmptyUtils.isEmpty(importDto.getImportCostCenterIds())) {
			// Import cost centers narrow the result further. They are combined with the factory
			// condition, so both must hold when both apply.
			if (StringUtils.equals("A", carryForwardType)) {
				filter.and(new QFilter("comentity.comsubentity.subcostcenter", "in",
						importDto.getImportCostCenterIds()));
			} else {
				filter.and(new QFilter("parallelentity.parallelsubentity.parsubcostcenter", "in",
						importDto.getImportCostCenterIds()));
			}
		}

		// 基本生产分配处理，只允许接收已确认状态的辅助生产分配单
		filter.and("allocstatus", "=", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());

		String selectFields;

		// The amount is the out-amount column when allocmethod is mutual or algebra, and the plain
		// amount otherwise. Example: a mutual row returns suboutamt.
		if (StringUtils.equals("A", carryForwardType)) {
			filter.and("comentity.comsubentity.subcostcenter.orgduty", "=", 4L);

			selectFields = "id,billno,org,costaccount,manuorg,period,allocmold,allocmethod,costcenter,currency,"
					+ "currency.amtprecision amtprecision,comentity.comsubentity.id comsubentryid,"
					+ "comentity.comsubentity.subcostcenter benefcostcenter,comentity.comsubentity.subexpenseitem expenseitem,"
					+ "comentity.comsubentity.subcostdriver costdriver,comentity.comsubentity.subbaseunit baseunit,"
					+ "case when allocmethod ='mutual' or allocmethod='algebra' then comentity.comsubentity.suboutamt"
					+ " else comentity.comsubentity.subamt end amount, 'comprehensive' type,profitcenter";
		} else {
			filter.and("parallelentity.parallelsubentity.parsubcostcenter.orgduty", "=", 4L);
			// 平行-合计金额
			selectFields = "id,billno,org,costaccount,manuorg,period,allocmold,allocmethod,costcenter,currency,"
					+ "currency.amtprecision amtprecision,parallelentity.parallelsubentity.comsubentryid comsubentryid,"
					+ "parallelentity.parallelsubentity.parsubcostcenter benefcostcenter,parallelentity.parallelsubentity.parsubexpenseitem expenseitem,"
					+ "parallelentity.parallelsubentity.parsubcostdriver costdriver,parallelentity.parallelsubentity.parsubbaseunit baseunit,"
					+ "case when allocmethod ='mutual' or allocmethod='algebra' "
					+ "then parallelentity.parallelsubentity.parsuboutamt else parallelentity.parallelsubentity.parsubamt end amount,"
					+ "'parallel' type,profitcenter";
		}

		return QueryServiceHelper.queryDataSet(algoKey, auxEntity, selectFields, filter.toArray(),
				null);
	}

	/**
	 * 按计划期间，执行单据反确认
	 * 
	 * @param periodIdMap
	 * @param appnum
	 */
	public MfgAllocResult doUnConfirmByPlanPeriod(Map<Long, List<Long>> periodIdMap, String appnum, String progressId,
			boolean planData) {
		// For each period entry, the bill ids are sent to op_unconfirm in batches of 200. Example:
		// 450 ids run as 200, 200 and 50. A failing batch adds its error and validation messages
		// and the loop continues. A thrown exception stops the remaining batches and records its
		// message instead.
		String entityType = planData ? "cad_planbasicalloc" : "cad_basicalloc";
		MfgAllocResult allocResult = new MfgAllocResult();
		try {
			int size = periodIdMap.size();
			int currindex = 0;
			for (Map.Entry<Long, List<Long>> entry : periodIdMap.entrySet()) {
				this.refreshProgress(String.format(
						ResManager.loadKDString("%s基本生产分配单反确认开始", "MfgFeeBasicAllocService_30",
								"macc-cad-business", new Object[0]),
						this.getPeriodName(entry.getKey())), currindex, size, false, progressId);
				// Lists.partition gives consecutive sublists of at most 200 ids. The last one
				// holds the remainder.
				List<List<Long>> splitLists = Lists.partition(entry.getValue(), 200);
				for (List<Long> list : splitLists) {
					OperationResult result = OperationServiceHelper.executeOperate("op_unconfirm", entityType,
							list.toArray(), OperateOption.create());
					if (!result.isSuccess()) {
						if (allocResult.getVerifyMsgs() == null) {
							allocResult.setVerifyMsgs(new ArrayList<String>(10));
						}
						for (IOperateInfo errInfo : result.getAllErrorOrValidateInfo()) {
							allocResult.getVerifyMsgs().add(errInfo.getMessage());
						}
					}
				}
			}

		} catch (Exception ex) {
			logger.error("基本生产分配反确认失败-0", ex);
			if (allocResult.getVerifyMsgs() == null) {
				allocResult.setVerifyMsgs(new ArrayList<String>(10));
			}
			allocResult.getVerifyMsgs().add(ex.getMessage());
			return allocResult;
		} finally {
			this.refreshProgress(ResManager.loadKDString("基本生产分配单反确认完成", "MfgFeeBasicAllocService_26",
					"macc-cad-business", new Object[0]), -1, 0, false, progressId);
		}
		return allocResult;
	}

	/**
	 * 按计划期间，执行单据确认
	 * 
	 * @param periodIdMap
	 * @param appnum
	 */
	public MfgAllocResult doConfirmByPlanPeriod(Map<Long, List<Long>> periodIdMap, String appnum, String progressId,
			boolean planData) {
		// Same batching and message collection as the unconfirm path, but runs op_confirm on each
		// batch of at most 200 ids.
		String entityType = planData ? "cad_planbasicalloc" : "cad_basicalloc";
		MfgAllocResult allocResult = new MfgAllocResult();
		try {
			int size = periodIdMap.size();
			int currindex = 0;
			for (Map.Entry<Long, List<Long>> entry : periodIdMap.entrySet()) {
				this.refreshProgress(String.format(
						ResManager.loadKDString("%s基本生产分配单确认开始", "MfgFeeBasicAllocService_31",
								"macc-cad-business", new Object[0]),
						this.getPeriodName(entry.getKey())), currindex, size, false, progressId);
				List<List<Long>> splitLists = Lists.partition(entry.getValue(), 200);
				for (List<Long> list : splitLists) {
					OperationResult result = OperationServiceHelper.executeOperate("op_confirm", entityType,
							list.toArray(), OperateOption.create());
					if (!result.isSuccess()) {
						if (allocResult.getVerifyMsgs() == null) {
							allocResult.setVerifyMsgs(new ArrayList<String>(10));
						}
						for (IOperateInfo errInfo : result.getAllErrorOrValidateInfo()) {
							allocResult.getVerifyMsgs().add(errInfo.getMessage());
						}
					}
				}
			}
		} catch (Exception ex) {
			logger.error("基本生产分配确认失败-0", ex);
			if (allocResult.getVerifyMsgs() == null) {
				allocResult.setVerifyMsgs(new ArrayList<String>(10));
			}
			allocResult.getVerifyMsgs().add(ex.getMessage());
			return allocResult;
		} finally {
			this.refreshProgress(ResManager.loadKDString("基本生产分配单确认完成", "MfgFeeBasicAllocService_28",
					"macc-cad-business", new Object[0]), -1, 0, false, progressId);
		}
		return allocResult;
	}

	/**
	 * 1、多个会计期间下的单据进行分配处理 2、按会计期间分类，划分批次进行调用 doAlloc
	 * 
	 * @param ids
	 */
	public MfgAllocResult doAllocByPlanPeriod(List<Long> ids, String appnum, String progressId, boolean planData,
			Long planschemeId) {
		// Groups the bills by period name in the order they are first met and runs doAlloc once
		// per group. periodname is selected only when isPlanMfg returns true for the entity type.
		String entityType = planData ? "cad_planbasicalloc" : "cad_basicalloc";
		DynamicObjectCollection cols = getBasicBillByIds(ids, entityType);
		Map<String, List<Long>> periodBillIdsMap = new LinkedHashMap<String, List<Long>>();
		for (DynamicObject dyn : cols) {
			List<Long> list = periodBillIdsMap.computeIfAbsent(dyn.getString("periodname"),
					t -> new ArrayList<Long>(10));
			list.add(dyn.getLong("id"));
		}
		MfgAllocResult allocResult = new MfgAllocResult();
		try {
			int size = periodBillIdsMap.size();
			int currindex = 0;
			for (Map.Entry<String, List<Long>> entry : periodBillIdsMap.entrySet()) {
				this.refreshProgress(String.format(
						ResManager.loadKDString("%s基本生产分配开始", "MfgFeeBasicAllocService_29",
								"macc-cad-business", new Object[0]),
						entry.getKey()), currindex, size, false, progressId);
				// Each group is allocated separately. Its status is merged into the running status
				// through dealAllocStatus.
				MfgAllocResult result = this.doAlloc(entry.getValue(), appnum, null, planData, planschemeId);
				allocResult.setAllocStatus(this.dealAllocStatus(result.getAllocStatus(),allocResult.getAllocStatus()));
				// The first non-null message list is adopted as it is, and later groups append to
				// that same list.
				if (result.getVerifyMsgs() != null) {
					if (allocResult.getVerifyMsgs() == null) {
						allocResult.setVerifyMsgs(result.getVerifyMsgs());
					} else {
						allocResult.getVerifyMsgs().addAll(result.getVerifyMsgs());
					}
				}
			}
		} catch (Exception ex) {
			logger.error("基本生产分配失败-0", ex);
			if (allocResult.getVerifyMsgs() == null) {
				allocResult.setVerifyMsgs(new ArrayList<String>(10));
			}
			allocResult.getVerifyMsgs().add(ex.getMessage());
			return allocResult;
		} finally {
			this.refreshProgress(ResManager.loadKDString("基本生产分配完成", "MfgFeeBasicAllocService_20",
					"macc-cad-business", new Object[0]), -1, 0, false, progressId);
		}
		return allocResult;
	}

	/**
	 * 执行分配
	 * 
	 * @param ids
	 * @return
	 */
	public MfgAllocResult doAlloc(List<Long> ids, String appId, String progressId, boolean planData, Long planschemeId) {
		this.refreshProgress(ResManager.loadKDString("基本生产分配开始", "MfgFeeBasicAllocService_18",
				"macc-cad-business", new Object[0]), 1, 3, false, progressId);
		// Validates the bills, reports those already at the confirmed status as errors, and
		// allocates the rest with BasicProdAlloc. Extension plugins run afterwards, metrics are
		// recorded, and the basicAlloc mutex is released in finally.
		MfgAllocResult allocResult = new MfgAllocResult();
		long orgId = 0L;
		long costAccountId = 0L;
		long periodId = 0L;
		try {
			String entityType = planData ? "cad_planbasicalloc" : "cad_basicalloc";
			DynamicObjectCollection cols = getBasicBillByIds(ids, entityType);
			List<String> errorMsg = new ArrayList<String>();

			// 1、数据校验
			List<DynamicObject> dynCols = validateCommon(cols, errorMsg, entityType, appId);
			if (dynCols.size() > 0) {
				List<Long> allocIds = new ArrayList<Long>(dynCols.size());
				for (DynamicObject dynObj : dynCols) {
					// Org, cost account and period come from the first validated bill with a
					// non-zero value. Later bills never change them, and they feed the plugins,
					// metrics and mutex key.
					if (orgId == 0L) {
						orgId = dynObj.getLong("org");
					}
					if (costAccountId == 0L) {
						costAccountId = dynObj.getLong("costaccount");
					}
					if (periodId == 0L) {
						periodId = dynObj.getLong("period");
					}
					// 已分配的单据不能再分配
					if (ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(dynObj.getString("allocstatus"))) {
						String tips = ResManager.loadKDString("单据已分配，不能再分配。", "MfgFeeBasicAllocService_2",
								"macc-cad-business", new Object[0]);
						errorMsg.add(String.format("%s：%s", dynObj.getString("billno"), tips));
					} else {
						allocIds.add(dynObj.getLong("id"));
					}
				}

				if (allocIds.size() > 0) {
					long allocStart = System.currentTimeMillis();
					// The result code stays 00 unless the algorithm reports Failure (02) or the
					// allocation or plugin step throws (01).
					String allocResultCode = "00";
					try {
						this.refreshProgress(ResManager.loadKDString("获取分配标准分配中，请稍候。",
								"MfgFeeBasicAllocService_19", "macc-cad-business", new Object[0]), 2, 3, false, progressId);
						allocResult.setAllocStatus(
								new BasicProdAlloc().doBasicAlloc(allocIds, appId, planData, planschemeId));
						if (AllocResultEnum.Failure.getResult().equals(allocResult.getAllocStatus())) {
							allocResultCode = "02";
						}
						//进行分配后，若实体有配置插件，进行调度
						this.afterDoAllocExecute(entityType, allocIds, orgId, costAccountId, periodId, appId);
					} catch (Exception ex) {
						allocResultCode = "01";
						logger.error("调用基本生产分配失败：" + ex.getMessage(), ex);
						String tips = ResManager.loadKDString("分配失败。", "MfgFeeBasicAllocService_4",
								"macc-cad-business", new Object[0]);
						errorMsg.add(tips + ex.getMessage());
					} finally {
						//埋点
						this.recordBizMetrics(orgId, costAccountId, periodId, appId, "cad_basicalloc",
								allocResultCode, allocIds.size(), System.currentTimeMillis() - allocStart);
					}
				}
			}
			// errorMsg is set as the verify messages even when empty. Outer exceptions add to that
			// list, or to a new one if this step was not reached.
			allocResult.setVerifyMsgs(errorMsg);
		} catch (Exception e) {
			logger.error("基本生产分配失败", e);
			if (allocResult.getVerifyMsgs() == null) {
				allocResult.setVerifyMsgs(new ArrayList<String>(10));
			}
			allocResult.getVerifyMsgs().add(e.getMessage());
		} finally {
			// The basicAlloc mutex key is the cost account id as collected from the bills,
			// followed by the literal basicAlloc.
			SimpleMutexHelper.releaseXMutex("basicAlloc",
					costAccountId + "basicAlloc");
			this.refreshProgress(ResManager.loadKDString("基本生产分配完成", "MfgFeeBasicAllocService_20",
					"macc-cad-business", new Object[0]), -1, 0, false, progressId);
		}
		return allocResult;
	}

	/**
	 * 进行分配后处理，调用已配置的基本生产分配扩展插件
	 *
	 * @param entity 实体
	 * @param allocBillIds 本次分配的单据ID
	 */
	private void afterDoAllocExecute(String entity, List<Long> allocBillIds, long orgId, long costAccountId, long periodId, String appNum) {
		// Does nothing for an empty id list. Otherwise it hands the entity, the allocated ids, and
		// a map with org, cost account, period and app number to the plugins of extension point
		// MACC_CAD_BASICPRODALLOC.
		logger.info("执行分配后处理扩展插件，参数：entity:{},allocBillIds:{},orgId:{},costAccountId:{},periodId:{},appNum:{}",
				entity,allocBillIds,orgId,costAccountId,periodId,appNum);
		if (CadEmptyUtils.isEmpty(allocBillIds)) return;
		//参数集
		Map<String,Object> params = new HashMap<>(16);
		params.put("orgId", orgId);
		params.put("costAccountId", costAccountId);
		params.put("periodId", periodId);
		params.put("appNum", appNum);
		try {
			PluginProxy<IMfgFeeBasicProdAllocPlugin> pluginProxy =
					PluginProxy.create(null, IMfgFeeBasicProdAllocPlugin.class, "MACC_CAD_BASICPRODALLOC", null);
			// Each plugin invoked through the proxy is logged before and after doAllocAfter, with
			// the elapsed milliseconds.
			pluginProxy.callReplace(obj -> {
				IMfgFeeBasicProdAllocPlugin p = (IMfgFeeBasicProdAllocPlugin) obj;
				long start = System.currentTimeMillis();
				logger.info("分配结束：插件类-{}开始执行", p.getClass().getName());
				p.doAllocAfter(entity, allocBillIds, params);
				logger.info("分配结束：插件类-{}结束执行，耗时：{}",
						p.getClass().getName(),
						System.currentTimeMillis() - start);
				return null;
			});

		} catch (Exception ex) {
			logger.error("执行分配后处理扩展插件异常。",ex);
			// Any plugin error is logged and rethrown as a KDBizException with a fixed message, so
			// doAlloc records it as an allocation failure.
			throw new KDBizException(
					ResManager.loadKDString("分配后处理扩展插件执行异常。", "MfgFeeNonProdAllocService_1", "macc-cad-business", new Object[0]));
		}
	}

	/**
	 * Loads header fields for the given ids. periodname is added only for entity types that
	 * isPlanMfg accepts.
	 */
	private DynamicObjectCollection getBasicBillByIds(List<Long> ids, String entityType) {

		QFilter filter = new QFilter("id", "in", ids);

		String absorbSelectFields = "id,billno,org,costaccount,manuorg,period,allocstatus,planscheme";

		if (isPlanMfg(entityType)) {
			absorbSelectFields += ",period.name periodname";
		}
		DynamicObjectCollection cols = QueryServiceHelper.query(entityType, absorbSelectFields,
				filter.toArray());

		return cols;
	}

	/**
	 * Joins the ids with commas and drops the trailing comma. Example: 5 and 7 give 5,7. Its only
	 * caller passes a non-empty set.
	 */
	private String getIdWithSplitStr(Collection<Long> ids) {
		StringBuilder sb = new StringBuilder();
		for (Long id : ids) {
			sb.append(id).append(",");
		}
		return sb.toString().substring(0, sb.length() - 1);
	}

	/**
	 * 数据集中，校验费用档案和费用分配标准匹配
	 */
	public String costCenterMatchStd(DataSet ds, MfgFeeAllocImportParam importParam, String type,
			Set<String> errorInfo) {
		
		// Checks, for cost centers in ds that also have a standard, that every expense item in ds
		// has a matching standard. Cost centers with no standard at all are not reported here.
		// Messages for sub-element sources come first and expense-item sources second, joined by a
		// newline, and getCostcenterFeeTip also adds them to errorInfo.
		DataSet stdCostcenterDs = getBasicAllocStand(importParam);

		Set<Long> costcenterIds = new HashSet<>();
		DataSet dsCopyDs = ds.copy();
		while (dsCopyDs.hasNext()) {

			// Type A reads benefcostcenter; any other value reads costcenter. next() is called
			// once per pass in whichever branch runs.
			if (StringUtils.equals("A", type)) {
				costcenterIds.add(dsCopyDs.next().getLong("benefcostcenter"));
			} else {
				costcenterIds.add(dsCopyDs.next().getLong("costcenter"));
			}
		}
		
		Set<Long> setStdCostcenterIds = new HashSet<>();
		
		DataSet stdCostcenterCopyDs = stdCostcenterDs.copy();
		
		// Keeps only the cost centers that appear both in ds and in the standard.
		while (stdCostcenterCopyDs.hasNext()) {
			Long costcneterId = stdCostcenterCopyDs.next().getLong("costcenter");
			if (costcenterIds.contains(costcneterId)) {
				setStdCostcenterIds.add(costcneterId);
			}
		}
		
		//对维护了分配标准的成本中心，校验其费用是否都有分配标准
		if (!setStdCostcenterIds.isEmpty()) {

			String ids = getIdWithSplitStr(setStdCostcenterIds);
			DataSet hasStdDs;
			if (StringUtils.equals("A", type)) {
				// The beneficiary column is renamed to costcenter, so the flag join further down
				// uses the same key name for both types.
				hasStdDs = ds.copy().filter(String.format("benefcostcenter in(%s)", ids));
				hasStdDs = hasStdDs.leftJoin(stdCostcenterDs).on("org", "org")
						.on("manuorg", "manuorg")
						.on("benefcostcenter", "costcenter")
						.on("expenseitem", "expenseitem")
						.select(new String[] { "id", "billno", "org", "costaccount", "manuorg", "period",
								"benefcostcenter as costcenter", "expenseitem", "currency", "amtprecision", "type" },
								new String[] { "expenseitem expenseitemstd", "costdriver", "costdriverstatus",
										"costdriverenable", "isrelatedwork", "unit" })
						.finish();
			} else {
				hasStdDs = ds.copy().filter(String.format("costcenter in(%s)", ids));

				hasStdDs = hasStdDs.leftJoin(stdCostcenterDs).on("org", "org")
						.on("manuorg", "manuorg").on("costcenter", "costcenter")
						.on("expenseitem", "expenseitem")
						.select(new String[] { "id", "billno", "org", "costaccount", "manuorg", "period", "costcenter",
								"expenseitem", "currency", "amtprecision", "type" },
								new String[] { "expenseitem expenseitemstd", "costdriver", "costdriverstatus",
										"costdriverenable", "isrelatedwork", "unit" })
						.finish();
			}

			// A null costdriver after the left join means no standard row matched that cost center
			// and expense item. Example: fee item 9 on center 10, where the standard covers only
			// item 8, yields null.
			DataSet costDriverNullDs = hasStdDs.copy().filter("costdriver is null");

			if (!costDriverNullDs.isEmpty()) {

				// Joins again on org, manuorg and cost center only, to bring in the flag that
				// shows which kind of standard that cost center has.
				DataSet costDriverNullFlagDs = costDriverNullDs.leftJoin(stdCostcenterDs).on("org", "org")
						.on("manuorg", "manuorg").on("costcenter", "costcenter")
						.select(new String[] { "id", "billno", "org", "costaccount", "manuorg", "period",
								"costcenter", "expenseitem" }, new String[] { "flag" })
						.finish();

				// 子要素分配来源
				DataSet subElementDriverNullDs = costDriverNullFlagDs.filter("flag == 1");
				// 费项分配来源
				DataSet expenseDriverNullDs = costDriverNullFlagDs.filter("flag != 1");

				String errorMsg = "";
				if(!subElementDriverNullDs.isEmpty()) {
					String tips = ResManager.loadKDString("“%1$s”下%2$s未维护分配标准，请检查成本中心间分配标准。", "MfgFeeBasicAllocService_11",
							"macc-cad-business", new Object[0]);
					errorMsg = getCostcenterFeeTip(subElementDriverNullDs, tips, errorInfo);
				}
				if(!expenseDriverNullDs.isEmpty()) {
					String tips = ResManager.loadKDString("“%1$s”下%2$s未维护分配标准，请检查成本中心间分配标准。", "MfgFeeBasicAllocService_11",
							"macc-cad-business", new Object[0]);
					String expenseMsg = getCostcenterFeeTip(expenseDriverNullDs, tips, errorInfo);
					if(StringUtils.isNotBlank(errorMsg)) {
						errorMsg = errorMsg + "\n" + expenseMsg;
					} else {
						errorMsg = expenseMsg;
					}
				}
				// Returns on the first set of gaps found. An empty string comes back when the
				// standard covers every expense item of the checked centers.
				return errorMsg;
			}
		}
		return "";
	}

	/**
	 * 校验基本生产分配单
	 * <p>
	 * 1.成本中心是否维护了多个分配标准
	 * 2.辅助生产分配单的费用是否有分配标准
	 * 3.待分配方案单及非生产分配单的费用是否有分配标准
	 * 4.分配标准是否需要重新维护
	 *
	 * @param importDto
	 * @return
	 */
	public String validateAllocStand(MfgFeeAllocImportParam importDto, Set<String> errorInfo) {

		// Runs four checks in order. A cost center with more than one standard returns at once,
		// with one message per center giving its number and name. Otherwise auxiliary rows and
		// then pooling and non-production rows are matched against the standard. Only when neither
		// match reports gaps are the cost-driver enable flag and status checked.
		DataSet isMulStandDs = getMulStandOnCostCenter(importDto.getAppnum(), importDto.getOrg(),
				importDto.getCostaccount(), MfgFeeAllocTypeEnum.BASIXPROD.getValue(),
				importDto.getImportCostCenterIds(), "sca_mfgfeeallocstdnew",
				importDto.getPeriod());

		if (!isMulStandDs.isEmpty()) {
			
			String tips = ResManager.loadKDString("导入失败，“%1$s/%2$s”维护了多个分配标准。", 
					"MfgFeeBasicAllocService_12", "macc-cad-business", new Object[0]);
			
			StringBuilder sb = new StringBuilder();
			
			Set<Long> costCenterIds = new HashSet<>(16);
			
			for (Row row : isMulStandDs) {	
				costCenterIds.add(row.getLong("costcenter"));
			}
			
			QFilter filter = new QFilter("id","in",costCenterIds);
			
			try(DataSet costcenterDs = QueryServiceHelper.queryDataSet(ALGO_KEY_CLASS_NAME+".getCostCenterDs()","bos_costcenter","id,number,name",filter.toArray(),null)){
				
				for(Row row : costcenterDs) {
					
					String errorMsg = String.format(tips, row.getString("number"),row.getString("name"));
					
					errorInfo.add(errorMsg);
					
					sb.append(errorMsg).append("\r\n");
				}
			}
			return sb.toString();
		}

		// 分配标准
		DataSet basicAllocStandard = getBasicAllocStand(importDto);

		// With the factory enabled, null is passed instead of the import cost centers to the input
		// and completion queries.
		Set<Long> costCenterIds = null;

		// 未启用工厂前，使用导入的成本中心进行校验
		if (!importDto.isEnableFactory()) {
			costCenterIds = importDto.getImportCostCenterIds();
		}

		DataSet hasProductDs = getHasInputCostenterDs(importDto.getOrg(), importDto.getPeriod(),
				costCenterIds, importDto.getAppnum());

		DataSet hasWipCompleteDs = getHasWipCompleteCenter(importDto.getOrg(), importDto.getPeriod(), costCenterIds,
				importDto.getAppnum());

		// Same execondition narrowing as getBasicAllocStd, but here it applies to every entity
		// type, including plan bills.
		basicAllocStandard = basicAllocStandard
				.leftJoin(hasProductDs)
				.on("costcenter", "costcenter")
				.select(
						basicAllocStandard.getRowMeta().getFieldNames(), 
						new String[] { "id as countId" }).finish();

		basicAllocStandard = basicAllocStandard.leftJoin(hasWipCompleteDs).on("costcenter", "costcenter")
				.select(basicAllocStandard.getRowMeta().getFieldNames(), new String[] { "completeqty" }).finish();

		DataSet noExeConditionDs = basicAllocStandard.filter("execondition == '' or execondition is null");

		DataSet hasExeConditionDs = basicAllocStandard.filter(
				"(execondition =='NO_WORK' and countId is null) or (execondition =='NO_COM' and completeqty is null)");

		basicAllocStandard = noExeConditionDs.union(hasExeConditionDs);

		// 获取辅助生产分配单
		DataSet auxDataSet = this.getBasProFroAuxBill(importDto, "A");
		auxDataSet = replaceManuOrgFromDs(auxDataSet, importDto, "benefcostcenter");

		// 辅助费用及分配标准，判断存在分配标准 - 此步用于采集分配标准中的分配状态和启用信息
		DataSet costAuxEnable = auxDataSet.copy().join(basicAllocStandard).on("org", "org")
				.on("benefcostcenter", "costcenter").on("expenseitem", "expenseitem")
				.on("manuorg", "manuorg")
				.select(auxDataSet.getRowMeta().getFieldNames(), new String[] { "costdriverstatus", "costdriverenable" })
				.finish();

		// This join leaves out the expense item, so it keeps the auxiliary rows whose cost center
		// has any standard. costCenterMatchStd then looks for expense items that lack one.
		DataSet auxFinish = auxDataSet.join(basicAllocStandard)
				.on("org", "org")
				.on("benefcostcenter", "costcenter")
				.on("manuorg", "manuorg")
				.select(
						auxDataSet.getRowMeta().getFieldNames(), 
						new String[] { "costdriverstatus", "costdriverenable"}).finish();

		String auxResult = costCenterMatchStd(auxFinish,importDto, "A", errorInfo);

		// 基本生产及待分配方案结果集 - 暂不需要关联分配标准和辅助生产的分配标准进行过滤
		DataSet basicBillResult = getMfgCollocBills(importDto, MfgFeeAllocTypeEnum.BASIXPROD);
		DataSet nonProdBillResult = getNonProdBills(importDto, MfgFeeAllocTypeEnum.BASIXPROD);

		// Pooling and non-production rows are checked only when at least one of the two sets has
		// rows.
		if (!basicBillResult.isEmpty() || !nonProdBillResult.isEmpty()) {
			// 基本生产及非生产分配待分配结果集 合并
			DataSet dataSet = mergeDataSet(basicBillResult, nonProdBillResult);

			dataSet = replaceManuOrgFromDs(dataSet, importDto, "costcenter");

			// 基本生产及待分配结果集 - 过滤分配标准
			DataSet costNonEnable = dataSet.copy().join(basicAllocStandard).on("org", "org")
					.on("costcenter", "costcenter").on("expenseitem", "expenseitem")
					.on("manuorg", "manuorg")
					.select(dataSet.getRowMeta().getFieldNames(),
							new String[] { "costdriverstatus", "costdriverenable", "costdriver" })
					.finish();

			// As for the auxiliary rows, this join omits the expense item so costCenterMatchStd
			// can find fee items that lack a standard.
			DataSet nonFinish = dataSet.join(basicAllocStandard).on("org", "org").on("costcenter", "costcenter").on("manuorg", "manuorg")
					.select(dataSet.getRowMeta().getFieldNames(), new String[] { "costdriverstatus", "costdriverenable", "costdriver"})
					.finish();

			// 基本生产及待分配结果集 -分配标准过滤 校验
			String nonAndColResult = costCenterMatchStd(nonFinish, importDto, "B", errorInfo);
			if(StringUtils.isNotBlank(nonAndColResult)) {
				
				// The two messages are concatenated directly, with no separator added.
				auxResult += nonAndColResult;
			}
			// The driver check runs only when no standard is missing. It reports rows whose driver
			// enable flag is 0 or whose status is A or B.
			if (StringUtils.isBlank(auxResult)) {
				// 分配标准未启用或状态不可用
				DataSet auxCostDriverNotEnableDs = costAuxEnable.filter("costdriverenable = '0' or costdriverstatus in('A','B')")
						.select("costdriverenable,costdriverstatus,benefcostcenter costcenter,expenseitem,costdriver");

				DataSet nonCostDriverNotEnableDs = costNonEnable
						.filter("costdriverenable = '0' or costdriverstatus in('A','B')")
						.select("costdriverenable,costdriverstatus,costcenter,expenseitem,costdriver");

				DataSet union = auxCostDriverNotEnableDs.union(nonCostDriverNotEnableDs);

				if (!union.isEmpty()) {
					return getCostcenterFeeTip(union, ResManager.loadKDString("导入失败，“%1$s”下%2$s需要重新维护对应的分配标准。",
							"MfgFeeBasicAllocService_13", "macc-cad-business", new Object[0]), errorInfo);
				}
			}
		}
		// An empty string means every check passed. Callers also check errorInfo, which the same
		// checks fill.
		return auxResult;
	}

	/**
	 * 根据单据ID，按期间升序查询分配单数据集
	 * 
	 * @param ids
	 * @param entityType
	 * @return
	 */
	public DataSet getBasicProdBillByDs(List<Long> ids, String entityType) {
		
		// Same header fields as getBasicBillByIds, but returned as a DataSet sorted by ascending
		// period.
		QFilter filter = new QFilter("id", "in", ids);
		String absorbSelectFields = "id,billno,org,costaccount,manuorg,period,allocstatus,planscheme";
		if (isPlanMfg(entityType)) {
			absorbSelectFields += ",period.name periodname";
		}
		return QueryServiceHelper.queryDataSet("getNonProdBillByDs", entityType, absorbSelectFields,
				filter.toArray(), "period asc");

	}
}
