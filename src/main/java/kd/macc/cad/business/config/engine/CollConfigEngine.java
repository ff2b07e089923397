/*
 * Builds target cost documents from source bills according to the valid cost-collection
 * configuration schemes. buildEngine packs the calculation organisation, cost account, period,
 * manufacturing organisations, cost centers, target entity and app number into a shared context.
 * getTargetDynamicObject then loads the schemes and derives the field, value and rule mappings for
 * each one. It queries the source rows per scheme through getSrcDynamicObjectList and hands them
 * in batches to the IBillTransfer chosen for the target entity. The scheme list and the
 * scheme-to-plan map live on the engine and are filled by getTargetDynamicObject, so it must run
 * before the methods that read those fields.
 */
package kd.macc.cad.business.config.engine;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.config.costcenter.CostCenterRelationService;
import kd.macc.cad.business.config.engine.filter.CollConfigFilterService;
import kd.macc.cad.business.config.engine.formula.CollConfigFormulaService;
import kd.macc.cad.business.config.engine.helper.CollectEngineHelper;
import kd.macc.cad.business.config.engine.mapping.CollConfigMappingService;
import kd.macc.cad.business.config.service.CommonCollConfigService;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.AccountViewHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MfgfeeBillImportHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MaterialPropHelper;

/**
 * 成本归集配置引擎类（负责数据源获取，挑选转换服务类，为构建目标单据做支撑）
 */
public class CollConfigEngine {
	private static final Log logger = LogFactory.getLog(CollConfigEngine.class);

	/**
	 * Service helpers created by buildEngine; the filter, mapping and cost-center services supply
	 * the query inputs used in getSrcDynamicObjectList.
	 */
	private CollConfigFilterService filterService;
	private CollConfigFormulaService formulaService;
	private CollConfigMappingService mappingService;
	private CostCenterRelationService costCenterRelationService;
	// 有效的成本归集配置方案列表
	private List<DynamicObject> collConfigList;

	/**
	 * Maps each scheme id to its linked plan object; filled in getTargetDynamicObject and read by
	 * getAccountBookByCostAccountId only to name the plan in logs and tips.
	 */
	private Map<Long, DynamicObject> collPlan2ConfigsMap;

	/**
	 * Run context holding the parameters plus data gathered while querying sources (cost-center
	 * sources, field entities, flex fields, range settings); it is passed to every doTransfer
	 * call.
	 */
	private CollConifgContext context;

	/**
	 * Rules supplied by the caller; here only their costcalcdimension values are read, to select
	 * schemes by calculation dimension.
	 */
	private Map<String, DynamicObject> rulesMap;

	/**
	 * Private so instances come only from buildEngine, which wires every service and the context.
	 */
	private CollConfigEngine() {
	}

	/**
	 * manuOrgIds may be null, which getSrcDynamicObjectList tolerates, while costCenterIds is
	 * later wrapped with Arrays.asList and so has to be non-null.
	 */
	public static CollConfigEngine buildEngine(Long calOrgId, Long costAccountId, Long curPeriodId, Long[] manuOrgIds,
			Long[] costCenterIds, String targetEntityType, Map<String, DynamicObject> rulesMap, String appnum) {
		CollConfigEngine engine = new CollConfigEngine();
		engine.filterService = new CollConfigFilterService();
		engine.formulaService = new CollConfigFormulaService();
		engine.mappingService = new CollConfigMappingService();
		engine.costCenterRelationService = new CostCenterRelationService();
		engine.rulesMap = rulesMap;
		engine.context = new CollConifgContext();
		CollConifgParam param = new CollConifgParam();
		param.setAppnum(appnum);
		param.setCalOrgId(calOrgId);
		param.setCostAccountId(costAccountId);
		param.setCurPeriodId(curPeriodId);
		param.setManuOrgIds(manuOrgIds);
		param.setCostCenterIds(costCenterIds);
		param.setTargetEntity(targetEntityType);
		engine.context.setParam(param);
		return engine;
	}

	/**
	 * 获取有效的成本归集配置方案列表
	 */
	public List<DynamicObject> getValidCollConfigList(Set<Long> allCollConfigIds) {
		// 成本归集配置方案列表已赋值，则直接返回
		if (this.collConfigList != null && this.collConfigList.size() > 0) {
			// A non-empty cached list short-circuits, while an empty one is recomputed on every
			// call; this method never stores the list itself, because getTargetDynamicObject
			// assigns the field.
			return this.collConfigList;
		}

		// 获取有效的成本归集方案列表（根据前端传入成本归集方案id[如果有],和成本计算维度判断）
		List<DynamicObject> values = new ArrayList<>(rulesMap.values());
		// Duplicate dimensions collapse in the set; for example, three rules on dimensions 5, 5
		// and 7 give {5, 7}.
		Set<Long> calcDimensionIds = new HashSet<>(10);
		values.forEach(p -> {
			calcDimensionIds.add(p.getLong("costcalcdimension"));
		});
		return CommonCollConfigService.getCollConfigs(context.getParam().getCalOrgId(),
				context.getParam().getCostAccountId(), calcDimensionIds, context.getParam().getTargetEntity(),
				context.getParam().getAppnum(), allCollConfigIds);
	}

	/**
	 * 获取目标单据结果集
	 */
	public TransferResult getTargetDynamicObject(CollectReport collectReport, List<Long> mftOrderEntryIds,
			Map<String, Object> collectParamMap) {
		// Same as the four-argument form with allCollConfigIds passed as null.
		return getTargetDynamicObject(collectReport, mftOrderEntryIds, collectParamMap, null);
	}

	/**
	 * 获取目标单据结果集
	 * 
	 * @param collectReport
	 *            归集报告
	 * @param mftOrderEntryIds
	 *            生产订单分录id
	 * @param collectParamMap
	 *            归集参数
	 * @param allCollConfigIds
	 *            归集方案列表
	 */
	public TransferResult getTargetDynamicObject(CollectReport collectReport, List<Long> mftOrderEntryIds,
			Map<String, Object> collectParamMap, Set<Long> allCollConfigIds) {
		// Returned as-is when no scheme or no source data is found, so callers get a non-null
		// result even on the early exits.
		TransferResult transferResult = new TransferResult();

		// 获取有效的成本归集方案列表（根据前端传入成本归集方案id[如果有],和成本计算维度判断）
		this.collConfigList = getValidCollConfigList(allCollConfigIds);
		// The assignment above matters because getSrcDynamicObjectList and the filter-map lookup
		// read the collConfigList field, not a parameter.
		if (CadEmptyUtils.isEmpty(collConfigList))
			return transferResult;

		// 过滤出来的成本归集配置ID列表
		Set<Long> collConfigIds = new HashSet<>(16);
		// These ids drive the plan lookup used later when account-book matching fails.
		collConfigList.forEach(p -> collConfigIds.add(p.getLong("id")));
		// 获取方案对应的关联的方案对象
		collPlan2ConfigsMap = ImportServiceHelper.getCollPlan2ConfigsMap(collConfigIds);

		// 获取所有的归集配置表体，取出源单与目标单字段映射
		Map<Long, Map<String, String>> collConfigMappingMap = mappingService.getCollConfigMappingMap(collConfigList);
		// 获取所有的归集配置表体，取出选中字段的一对一的值映射关系
		Map<Long, Map<String, String>> collSelectValueMappingMap = mappingService
				.getCollSelectValueMappingMap(collConfigList);
		// 获取所有的归集配置规则，key:配置ID
		Map<Long, Map<String, String>> collConfigRuleMappingMap = mappingService.getCollConfigRuleMappingMap(collConfigList);

		// 从源单中获取需要生成成本归集单的数据集合
		Map<DynamicObject, List<DynamicObject>> srcDynamicObjectMap = getSrcDynamicObjectList(collConfigMappingMap,
				collSelectValueMappingMap, collConfigRuleMappingMap, collectReport, mftOrderEntryIds, collectParamMap);
		// An empty map means no scheme produced an entry (every scheme was skipped), so no
		// transfer class is created.
		if (CadEmptyUtils.isEmpty(srcDynamicObjectMap))
			return transferResult;

		// 获取目标单单据转换类
		IBillTransfer billTransfer = IBillTransfer.getTransferInstance(context.getParam().getTargetEntity(),
				context.getParam().getAppnum());

		// 遍历源单转换成目标单
		for (Map.Entry<DynamicObject, List<DynamicObject>> srcDynamicObject : srcDynamicObjectMap.entrySet()) {
			// A scheme whose query returned no rows still gets an empty entry, so callers can see
			// that the scheme was processed.
			DynamicObject config = srcDynamicObject.getKey();
			List<DynamicObject> resResults = srcDynamicObject.getValue();
			if (CadEmptyUtils.isEmpty(resResults)) {
				transferResult.getConfigSrcAndTargetBillMap().computeIfAbsent(config, p -> new HashMap<>());
				continue;
			}

			// 以1万为单位，进行切片
			List<List<DynamicObject>> listList = Lists.partition(resResults, 10000);
			for (List<DynamicObject> list : listList) {
				// 转换单据
				BillTransferResult result = billTransfer.doTransfer(list.toArray(new DynamicObject[0]), config,
						context);
				// 获取源单与目标单的映射关系
				transferResult.getConfigSrcAndTargetBillMap()
						.computeIfAbsent(config, p -> new HashMap<>()).putAll(result.getSrcAndTargetBillsMap());
			}
		}
		// Mappings are copied into the result so callers can read them after the transfer; on the
		// early-return paths these maps stay empty.
		transferResult.getCollConfigMappingMap().putAll(collConfigMappingMap);
		transferResult.getCollConfigRuleMappingMap().putAll(collConfigRuleMappingMap);
		return transferResult;
	}

	/**
	 * 从源单中获取需要生成成本归集单的数据集合
	 * 
	 * @param collConfigMappingMap
	 *            成本归集配置字段映射关系Map
	 * @param collSelectValueMappingMap
	 *            成本归集配置选中字段的值一对一映射关系Map
	 * @param collConfigRuleMappingMap
	 *            成本归集配置规则Map
	 * @param mftOrderEntryIds
	 *            生产订单分录ids
	 * @param collectParamMap
	 *            归集参数Map
	 * @return key:归集方案, value:源单集合
	 */
	public Map<DynamicObject, List<DynamicObject>> getSrcDynamicObjectList(
			Map<Long, Map<String, String>> collConfigMappingMap,
			Map<Long, Map<String, String>> collSelectValueMappingMap,
			Map<Long, Map<String, String>> collConfigRuleMappingMap, CollectReport collectReport,
			List<Long> mftOrderEntryIds, Map<String, Object> collectParamMap) {
		// Precondition: collConfigList must already be set, as getTargetDynamicObject does, since
		// the filter map and the loop read that field. Keys are the scheme objects themselves.
		Map<DynamicObject, List<DynamicObject>> resultMap = new HashMap<>(16);

		// 成本归集配置过滤条件对应关系Map 定义过滤条件的Map<配置primaryKey, List<过滤条件>>
		Map<Long, List<QFilter>> collConfigFilterMap = filterService.getCollConfigFilterMap(collConfigList);
		// 获取引入范围日期
		List<Map<String, Date>> importScopeDate = SysParamHelper.getImportScopeDate(context.getParam().getCalOrgId(), 0L,
				context.getParam().getAppnum());
		// 获取对应的成本中心的源数据对象
		Map<String, List<DynamicObject>> costCenterSourceDataMap = costCenterRelationService
				.getCostCenterSourceDataMap(context.getParam().getCostCenterIds(), importScopeDate);
		// Stored on the context so the transfer step works with the same cost-center source data.
		context.setCostCenterSourceDataMap(costCenterSourceDataMap);
		// 反向获取每个源的成本中心
		Map<String, Set<Long>> costCentersourceTypeDataMap = new HashMap<>(16);
		// Keys have the form type@id, so "A@1001" adds 1001 to the set under "A". Keys with fewer
		// than two parts are skipped, and a non-numeric id part makes Long.parseLong throw.
		costCenterSourceDataMap.forEach((ccs, obj) -> {
			// 分割字符串
			String[] srcDataStr = ccs.split("@");
			if (srcDataStr.length < 2) {
				return;
			}
			// 源数据类型
			String sourceType = srcDataStr[0];
			// 源数据ID
			Long sourceData = Long.parseLong(srcDataStr[1]);
			costCentersourceTypeDataMap.computeIfAbsent(sourceType, p -> new HashSet<>(10)).add(sourceData);
		});

		// Decides whether the legacy bill-range settings limit which source bills and cost centers
		// each scheme may collect.
		Boolean isOldUserForSysParamBizRange = ImportServiceHelper.isOldUserForSysParamBizRange();

		// 当前系统为老用户时，获取单据归集范围
		Map<String, List<Long>> billRangeMap = isOldUserForSysParamBizRange
				? getBillRangeMap(context.getParam().getCalOrgId(), Arrays.asList(context.getParam().getCostCenterIds()),
						context.getParam().getTargetEntity(), context.getParam().getAppnum(), collectReport)
				: null;

		// Metadata of the manufacturing-fee bill is loaded once and used to find the base-data
		// entity of fields mapped to voucher auxiliary items.
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("cad_mfgfeebill");
		final Long costAccountId = context.getParam().getCostAccountId();
		// Each scheme is handled independently; a return inside this lambda only skips the current
		// scheme.
		collConfigList.forEach(config -> {

			long configId = config.getLong("id");
			String targetBillEntity = config.getString("costbill.id");
			String sourceBillEntity = config.getString("sourcebill.id");

			Map<String, String> fieldMappingMap = collConfigMappingMap.get(configId);
			Map<String, String> selectValueMappingMap = collSelectValueMappingMap.get(configId);
			Map<String, String> ruleMappingMap = collConfigRuleMappingMap.get(configId);

			// A norange key turns the range check off; otherwise the source bill must be listed in
			// the range with at least one cost center.
			if (isOldUserForSysParamBizRange) {
				if (billRangeMap != null && !billRangeMap.containsKey("norange")) {
					// 根据源单和目标单的归集范围进行归集
					if (!billRangeMap.containsKey(sourceBillEntity)) {
						logger.info("源单：【" + sourceBillEntity + "】，不在目标单【" + targetBillEntity + "】设置的归集单据范围内");
						return;
					}
					List<Long> ccsIds = billRangeMap.get(sourceBillEntity);
					if (CadEmptyUtils.isEmpty(ccsIds)) {
						logger.info("源单：【" + sourceBillEntity + "】，目标单【" + targetBillEntity + "】，没有需要归集的成本中心");
						return;
					}
					// This overwrites the shared parameter, so later schemes and the transfer step
					// use this narrowed cost-center list until another range replaces it.
					context.getParam().setCostCenterIds(ccsIds.toArray(new Long[0]));
				}
			}

			// 根据成本归集配置条目中的过滤条件和表体中字段映射，及选中字段一对一映射取出对应源单数据
			List<QFilter> collConfigFilter = ImportServiceHelper.getSrcQFilters(context.getParam().getCalOrgId(),
					Arrays.asList(context.getParam().getCostCenterIds()),
					context.getParam().getManuOrgIds() == null ? null
							: Arrays.asList(context.getParam().getManuOrgIds()),
					config, collConfigFilterMap, fieldMappingMap, selectValueMappingMap, costCentersourceTypeDataMap,
					mftOrderEntryIds, collectParamMap, context.getParam().getCostAccountId(),
					context.getParam().getCurPeriodId(), context.getParam().getAppnum(),
					context.getConfigProEntryIdWorkCenterMap(), collectReport);
            // The parameter defaults to "0"; any other value replaces the organisation filter of
            // the payable-bill branches below with 1=1, dropping the organisation restriction.
            String MFGFEE_FILTER_BYORG_YES  = "0";
            String mfgfeeFilterByorg = CadBgParamUtils.getCadBgParamForString("mfgfeefilterbyorg", MFGFEE_FILTER_BYORG_YES);
			// Extra source filters are added only when the target is a manufacturing-fee bill in
			// either app.
			if ("cad_mfgfeebill".equals(targetBillEntity) || "pct_mfgfee".equals(targetBillEntity)) {
				
				DynamicObject costAcount = config.getDynamicObject("costaccount");
				// A missing cost account is loaded from cache and written back onto the scheme, so
				// later reads of this scheme object see it.
				if (costAcount == null) {
					costAcount = BusinessDataServiceHelper.loadSingleFromCache(costAccountId, "cal_bd_costaccount");
					config.set("costaccount", costAcount);
				}
				if ("gl_voucher".equals(sourceBillEntity)) {
					// 获取选取的会计账簿
					DynamicObject accountBook = config.getDynamicObject("accountbook");
					// When the scheme names no account book, one is derived from the cost account;
					// without exactly one match the scheme is skipped and a tip is left in
					// collectParamMap.
					if (accountBook == null) {
						accountBook = getAccountBookByCostAccountId(configId, costAccountId, collectParamMap);
						if (accountBook == null) {
							return;
						}
						config.set("accountbook", accountBook);
					}

					long orgId = accountBook.getLong("org.id");
					// 会计账簿维度
					QFilter mfgVouCherQF = new QFilter("org", "in", orgId);
					// 获取生成成本的会计科目视图集合
					Set<Long> origAccountViewIds = new HashSet<>(16);
					DynamicObjectCollection collection = config.getDynamicObjectCollection("accountviews");
					for (DynamicObject dynamicObject : collection) {
						origAccountViewIds.add(dynamicObject.getDynamicObject("fbasedataid").getLong("id"));
					}
					// The period comes from project-cost accounting for the pct app and from the
					// cost account's current period otherwise; a missing current period yields 0.
					Long currPeriodId = 0L;
					if("pct".equals(context.getParam().getAppnum())) {
						currPeriodId = PeriodHelper.getProjectCostAccountCurrentPeriod(context.getParam().getCostAccountId());
					}else {
						DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(context.getParam().getCostAccountId());
						// 当前会计期间
						currPeriodId = currentPeriod==null?0L :currentPeriod.getLong("id");
					}
					// 需要转换的科目id
					Set<Long> transAccountViewIds = MfgfeeBillImportHelper.tranAccountViewIds(origAccountViewIds,
							currPeriodId);
					// 获取会计科目视图的叶子节点
					Set<Long> leafAccountViewIds = AccountViewHelper.getLeafAccountViewByIds(transAccountViewIds);
					logger.info("原科目==>{},查询到的叶子节点科目==>{}", transAccountViewIds, leafAccountViewIds);
					// For fields mapped to voucher auxiliary items, record the entity that holds
					// their values: lot is fixed to bd_lot, other fields take the entity of their
					// BasedataProp on the fee bill, and fields that are not base data are not
					// recorded.
					for (Map.Entry<String, String> entry : fieldMappingMap.entrySet()) {
						if ("entries.assgrp".equals(entry.getValue())) {
							// "bd_lot"
							if ("lot".equals(entry.getKey())) {
								context.getFieldEntityMap().put(entry.getKey(), "bd_lot");
								continue;
							}
							IDataEntityProperty property = dataEntityType.findProperty(entry.getKey());
							if (property instanceof BasedataProp) {
								String baseEntityId = ((BasedataProp) property).getBaseEntityId();
								context.getFieldEntityMap().put(entry.getKey(), baseEntityId);
							}
						}
					}
					// 表体核算分录的核算项，可以是自定义核算项
					Set<String> entityNumSet = new HashSet<>(16);
					// Reads the auxiliary items of the leaf accounts to learn which entities can
					// appear as flex values; rows with value type "2" add
					// bos_assistantdata_detail, the others add their value-source entity number.
					QFilter accFilter = new QFilter("id", "in", leafAccountViewIds);
					DataSet viewAsstactitemDs = QueryServiceHelper.queryDataSet("getAccountViewAsstactitem",
							"bd_accountview",
							"checkitementry.asstactitem.valuetype as valuetype,checkitementry.asstactitem.valuesource.number AS entityNum",
							new QFilter[] { accFilter }, null);
					viewAsstactitemDs.forEach(s -> {
						String valueType = s.getString("valuetype");
						if ("2".equals(valueType)) {
							entityNumSet.add("bos_assistantdata_detail");
						} else {
							entityNumSet.add(s.getString("entityNum"));
						}
					});
					
					// Flex-field lists for these entities are merged into the context and
					// accumulate across schemes.
					Map<String, List<String>> flexFieldMap = MfgfeeBillImportHelper
							.getFlexFieldMap(entityNumSet.toArray(new String[0]));
					context.getFlexFieldMap().putAll(flexFieldMap);
					// Vouchers are limited to the book's organisation, the leaf accounts and the
					// resolved period.
					mfgVouCherQF.and(new QFilter("entries.account", "in", leafAccountViewIds));
					mfgVouCherQF.and(new QFilter("period.id", "=", currPeriodId));

                    // The book type's account type further restricts the vouchers; if no book-type
                    // record is found, this condition is omitted.
                    long accountBookId = accountBook == null ? 0L : accountBook.getLong("bookstype.id");
                    QFilter filter2 = new QFilter("id","=",accountBookId);
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("bd_accountbookstype", "accounttype",filter2.toArray());
                    if (dynamicObject != null){
                    	String accountType = dynamicObject.getString("accounttype");
                    	QFilter accountTypeFilter = new QFilter("booktype.accounttype","=",accountType);
                    	collConfigFilter.add(accountTypeFilter);
                	}
                	
                	collConfigFilter.add(mfgVouCherQF);
				} else if ("ap_finapbill".equals(sourceBillEntity)) {
					// Finance payable bills match the cost account's calculation organisation at
					// header or detail level; a null cost account gives organisation 0.
					long orgId = costAcount == null ? 0L : costAcount.getLong("calorg.id");
					QFilter mfgVouCherQF = new QFilter("org", "in", orgId);
					mfgVouCherQF.or(new QFilter("detailentry.calorg", "=", orgId));
					if(!MFGFEE_FILTER_BYORG_YES.equals(mfgfeeFilterByorg)) {
						mfgVouCherQF = QFilter.of("1=1");
					}
					// With the BIZTYPE_RO calculation method, processfee keeps rows without an
					// expense item and freightfee keeps rows with one; other data types add no
					// condition.
					if (CostObjectEnum.BIZTYPE_RO.getValue().equals(config.getString("calmethod"))) {
						String srcDataType = config.getString("srcdatatype");
						if ("processfee".equals(srcDataType)) {
							// 没有费用项目
							mfgVouCherQF.and("detailentry.expenseitem", "=", 0L);
						} else if ("freightfee".equals(srcDataType)) {
							mfgVouCherQF.and("detailentry.expenseitem", "!=", 0L);
						}
					}
					
					collConfigFilter.add(mfgVouCherQF);
				} else if ("ap_busbill".equals(sourceBillEntity)) {
					// Same rules as the finance payable branch, applied with the business payable
					// bill's entry field names.
					long orgId = costAcount == null ? 0L : costAcount.getLong("calorg.id");
					QFilter mfgVouCherQF = new QFilter("org", "in", orgId);
					mfgVouCherQF.or(new QFilter("entry.calorg", "=", orgId));
					if(!MFGFEE_FILTER_BYORG_YES.equals(mfgfeeFilterByorg)) {
						mfgVouCherQF = QFilter.of("1=1");
					}
					if (CostObjectEnum.BIZTYPE_RO.getValue().equals(config.getString("calmethod"))) {
						String srcDataType = config.getString("srcdatatype");
						if ("processfee".equals(srcDataType)) {
							// 没有费用项目
							mfgVouCherQF.and("entry.e_expenseitem", "=", 0L);
						} else if ("freightfee".equals(srcDataType)) {
							mfgVouCherQF.and("entry.e_expenseitem", "!=", 0L);
						}
					}
					
					collConfigFilter.add(mfgVouCherQF);
				}
				
			}

			// 根据成本归集配置条目中的映射关系取出对应源单的字段
			String selectFields = CollectEngineHelper.getSrcSelectFields(config, fieldMappingMap, ruleMappingMap,
					context);
			// An empty select list means nothing is mapped for this scheme, so it is skipped
			// without querying.
			if (CadEmptyUtils.isEmpty(selectFields))
				return;

			// 执行查询
			logger.info("查询源单过滤条件：{}", collConfigFilter);
			// The query applies every filter gathered for this scheme; the rows then get material
			// properties filled in before being appended under the scheme.
			DynamicObjectCollection resResults = QueryServiceHelper.query(sourceBillEntity, selectFields,
					collConfigFilter.toArray(new QFilter[0]));

			// 直接物料用物料基础档案属性
			MaterialPropHelper.queryMaterialPropAndSet(resResults, selectFields);

			// 把最终的结果放入结果集中
			resultMap.computeIfAbsent(config, cf -> new ArrayList<>()).addAll(resResults);
		});
		// Saved after the loop so the transfer step knows whether ranges applied; billRangeMap is
		// null for users outside the legacy range mode.
		context.setOldUser(isOldUserForSysParamBizRange);
		context.setBillRangeMap(billRangeMap);
		return resultMap;
	}

	// 初始化作用范围
	private Map<String, List<Long>> getBillRangeMap(Long accountOrg, List<Long> costCenters, String targetEntity,
			String appNum, CollectReport collectReport) {
		// Maps a source bill entity to its allowed cost center ids; a norange key means collection
		// without any range restriction.
		Map<String, List<Long>> billRangeMap = new HashMap<>(16);

		// An empty target returns an empty map without norange, so the caller then skips every
		// scheme as outside the range.
		if (CadEmptyUtils.isEmpty(targetEntity)) {
			return billRangeMap;
		}

		// Each listed target reads its own range setting through getInnerSys; planned output uses
		// one only for aca, and unlisted targets get norange.
		switch (targetEntity) {
		case "cad_plannedoutputbill":
			if ("aca".equals(appNum)) {
				billRangeMap = ImportServiceHelper.getInnerSys(accountOrg, costCenters, "plancollectrange", appNum,collectReport);
			} else {
				billRangeMap.put("norange", new ArrayList<>());
			}
			break;
		case "cad_factnedoutputbill":
			billRangeMap = ImportServiceHelper.getInnerSys(accountOrg, costCenters, "billrange", appNum,collectReport);
			break;
		case "sca_matusecollect":
		case "aca_matusecollect":
			billRangeMap = ImportServiceHelper.getInnerSys(accountOrg, costCenters, "matcollectrange", appNum,collectReport);
			break;
		case "sca_resourceuse":
			billRangeMap = ImportServiceHelper.getInnerSys(accountOrg, costCenters, "resourcerange", appNum,collectReport);
			break;
		default:
			billRangeMap.put("norange", new ArrayList<>());
			break;
		}
		return billRangeMap;
	}

	/**
	 * 根据成本账簿获取会计账簿，未获取到或获取到多个时返回null并记录提示
	 * 
	 * @param configId
	 * @param costAccountId
	 * @param collectParamMap
	 */
	private DynamicObject getAccountBookByCostAccountId(long configId, Long costAccountId,
			Map<String, Object> collectParamMap) {

		// Candidate account-book ids; the lookup succeeds only when exactly one is found.
		Set<Long> ids = new HashSet<>(5);
		// 如果是集团成本账套，获取集团参数数据，否则获取组织维护的
		boolean isGroupCostAccount = GroupCostHelper.isGroupCostAccount(costAccountId);

		boolean isEliminPrice = GroupCostHelper.isEliminPrice(costAccountId);
		// Group cost accounts with price elimination take the book from the group cost settings;
		// all others search books of the cost account's accounting system that list this cost
		// account as a related book.
		if (isGroupCostAccount && isEliminPrice) {
			DynamicObject groupParam = QueryServiceHelper.queryOne("cad_grpcostsetting",
					"id,accountbook.id accountbookid",
					new QFilter[] { new QFilter("costaccount", "=", costAccountId) });
			if (groupParam != null) {
				ids.add(groupParam.getLong("accountbookid"));
			}
		} else {
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(costAccountId, "cal_bd_costaccount");
			String fields = "id,number,bookstype.accounttype as accounttype";
			QFilter orgQF = new QFilter("accountingsys", "=", dynamicObject.get("calsystem.id"));
			QFilter costaccountQF = new QFilter("b_entry.b_relatebook.fbasedataid", "in", costAccountId);
			QFilter[] qf = new QFilter[] { orgQF, costaccountQF };
			// Sorted by number, though only the number of distinct ids affects the outcome below.
			DynamicObjectCollection accountBooks = QueryServiceHelper.query("gl_accountbook", fields, qf,
					"number asc");
			for (DynamicObject book : accountBooks) {
				ids.add(book.getLong("id"));
			}
		}

		// The plan number only labels the log lines and the tip, and stays empty when no plan is
		// linked to the scheme.
		DynamicObject configPlan = collPlan2ConfigsMap.get(configId);
		String configPlanNumber = "";
		if (configPlan != null) {
			configPlanNumber = configPlan.getString("number");
		}

		// One id loads the full book; zero or several set matchAccountBook to false and store a
		// localized tip, then fall through to return null so the caller skips the scheme.
		if (ids.size() == 1) {
			DynamicObject accountBook = BusinessDataServiceHelper.loadSingle(ids.iterator().next(),
					"gl_accountbook");
			return accountBook;
		} else {
			// 用于前端判断使用
			collectParamMap.put("matchAccountBook", false);
			String tip;
			if (ids.size() == 0) {
				logger.info("按成本归集配置方案" + configPlanNumber + ",未获取到对应的会计账簿");
				tip = String.format(ResManager.loadKDString(
						"按成本归集配置方案“%s”，未获取到会计账簿，需调整成本归集配置方案。", "CollConfigEngine_0", "macc-cad-business",
						new Object[0]), configPlanNumber);

			} else {
				logger.info("按成本归集配置方案" + configPlanNumber + ",获取到多个会计账簿");
				tip = String.format(ResManager.loadKDString(
						"按成本归集配置方案“%s”，获取到多个会计账簿，需调整成本归集配置方案。", "CollConfigEngine_1", "macc-cad-business",
						new Object[0]), configPlanNumber);
			}
			collectParamMap.put("matchAccountBookTip", tip);
		}

		return null;

	}

}
