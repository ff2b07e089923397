/*
 * Connects a cost update bill and its established bill to the inventory costing service
 * CalCostUpdateService, called through DispatchServiceHelper. Confirmed entries supply keycol ids
 * and old and new prices. Those keycols are filtered by each material's dimension setup and sent
 * to getMaterialQty, and the returned stock rows are grouped under eight-part material keys that
 * getKeyColId maps back to keycols. From that match the code either writes cost-account and
 * warehouse rows with rounded old, new and difference costs onto the established bill, or sends
 * the changed prices to updateCost. The multi-type public methods temporarily overwrite
 * targetcosttype on the update bill for each attached cost type, because most helpers read the
 * cost type from that field.
 */
package kd.macc.cad.business.update;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.MatDimensionHelper;
import kd.macc.cad.common.utils.DateUtils;

/**
 * 调整单明细适用的成本项发生变化的时调用存货核算系统
 * 
 *
 */
public class StorCostProcessor {

	/**
	 * Service replies, skipped entries and built keys are logged through it, which is where
	 * dropped rows leave a trace.
	 */
	private Log logger = LogFactory.getLog(StorCostProcessor.class);
	
	/**
	 * 生成库存页签数据，包括附加目标成本体系
	 * 
	 * @param updateBill
	 * @param establishedBill
	 */
	public void genStorageCostInfo(DynamicObject updateBill, DynamicObject establishedBill) {
		logger.info("加载库存页签");
		
		//补充库存页签，加载存货核算系统返回值
		DynamicObjectCollection storageDataColl = establishedBill.getDynamicObjectCollection("acctentry");
		// Both entry collections are cleared once here and then only appended to, so rows for the
		// primary and each attached target cost type accumulate side by side; acctentry receives
		// the cost-account rows and storagecostentry the warehouse rows.
		storageDataColl.clear();
		DynamicObjectCollection acctDataColl = establishedBill.getDynamicObjectCollection("storagecostentry");
		acctDataColl.clear();
		genStorageCostInfo(updateBill, establishedBill, storageDataColl, acctDataColl);
		//附加目标成本体系，处理库存页签
		DynamicObject originalTargetCostType = updateBill.getDynamicObject("targetcosttype");
		DynamicObjectCollection attachTargetCostTypes = establishedBill.getDynamicObjectCollection("attachtargetcosttype");
		for(DynamicObject attachTargetCostType:attachTargetCostTypes) {
			// The private overload and the helpers it calls read the cost type only from
			// updateBill's targetcosttype, so each attached type is swapped in there for one pass.
			updateBill.set("targetcosttype",attachTargetCostType.getDynamicObject("fbasedataid"));
			genStorageCostInfo(updateBill, establishedBill, storageDataColl, acctDataColl);
		}
		// Restored so the caller gets updateBill back with its own target cost type.
		updateBill.set("targetcosttype", originalTargetCostType);
		// References are loaded once after all passes, so the base data set by id on every new row
		// is filled in together.
		BusinessDataServiceHelper.loadRefence(storageDataColl.toArray(new DynamicObject[0]),
				storageDataColl.getDynamicObjectType());
		BusinessDataServiceHelper.loadRefence(acctDataColl.toArray(new DynamicObject[0]),
				acctDataColl.getDynamicObjectType());
	}
	
	/**
	 * Appends rows for the target cost type currently on updateBill. Stock quantities per material
	 * key are matched to keycols, and each keycol's confirmed element prices are looked up. One
	 * row is then written per element and subelement, holding quantity, prices and rounded costs.
	 */
	private void genStorageCostInfo(DynamicObject updateBill,DynamicObject establishedBill,
			DynamicObjectCollection storageDataColl, DynamicObjectCollection acctDataColl) {
		//根据物料获取维度信息
		Map<Long,DynamicObject> dimensionIdMap = getDimensionByMatIds(updateBill,establishedBill);
		
		//获取计算结果
		List<Map<String, Map<String, BigDecimal>>> storageDatas = getStorMatInfos(updateBill, establishedBill, dimensionIdMap);
		// Returns without adding rows when no stock data came back for this cost type.
		if (CadEmptyUtils.isEmpty(storageDatas)) {
			logger.info("storageDatas 为空");
			return;
		}
		// 获取确认单金额精度
		int amtprecision = establishedBill.getInt("srccosttype.currency.amtprecision");

		DynamicObjectCollection entrys = establishedBill.getDynamicObjectCollection("costupdateentry");
		Long targetCostTypeId = updateBill.getLong("targetcosttype.id");
		List<DynamicObject> matCostInfos = new ArrayList<>(entrys.size());
		// Only entries of the current target cost type are priced, so entries of other types on
		// the same bill don't mix in.
		for (DynamicObject entry : entrys) {
			if (targetCostTypeId.equals(entry.getLong("costtype.id"))) {
				matCostInfos.add(entry);
			}
		}
		if (CadEmptyUtils.isEmpty(matCostInfos)) {
			return;
		}
		// 构造确认单元素数据
		Map<Long, Map<String, String>> matCostInfosMap = new HashMap<>();
		// Builds keycol id → ("element@subelement" → "oldprice@newprice"). Entries with the same
		// keycol and element pair have their prices added, e.g. 2@3 followed by 1@4 gives 3@7.
		for (DynamicObject matCostInfo : matCostInfos) {
			Long keyColId = matCostInfo.getLong("keycolid.id");
			// Entries without a keycol can't be matched to stock and are left out.
			if(CadEmptyUtils.isEmpty(keyColId)) {
				logger.info(String.format("确认单物料=%s，子要素=%s存在keycolid为空", 
						matCostInfo.getString("material.id"),
						matCostInfo.getString("subelement.id")));
				continue;
			}
			// stringConvert turns a null or empty id into "0", so both halves later parse with
			// Long.valueOf.
			String elementKey = stringConvert(matCostInfo.getString("element.id")) + "@"
					+ stringConvert(matCostInfo.getString("subelement.id"));
			String oldprice = matCostInfo.getString("oldprice");
			String newprice = matCostInfo.getString("newprice");
			if (!matCostInfosMap.containsKey(keyColId)) {
				Map<String, String> matElementsCostInfosMap = new HashMap<>();
				matElementsCostInfosMap.put(elementKey, oldprice + "@" + newprice);
				matCostInfosMap.put(keyColId, matElementsCostInfosMap);
			} else {
				Map<String, String> matElementsCostInfosMap = matCostInfosMap.get(keyColId);
				String val = matElementsCostInfosMap.get(elementKey);
				if (val == null) {
					matElementsCostInfosMap.put(elementKey, oldprice + "@" + newprice);
				} else {
					String[] vals = val.split("@");
					// A stored value that doesn't split into exactly two parts is logged, and this
					// entry is dropped, leaving the earlier value unchanged.
					if (vals.length != 2) {
						logger.info(String.format("新旧单价异常 %s", String.join(",", vals)));
						continue;
					}
					// 累计新旧单价,供计算分录使用
					BigDecimal oldPrice = new BigDecimal(oldprice).add(new BigDecimal(vals[0]));
					BigDecimal newPrice = new BigDecimal(newprice).add(new BigDecimal(vals[1]));
					matElementsCostInfosMap.put(elementKey, oldPrice + "@" + newPrice);
				}
			}
		}
		// Row numbers start at 0 on every call, so numbering restarts for each target cost type
		// appended to the same collection.
		int seq = 0;
		// 查询库存信息，重点是keycolId，依次获取单据分录确认单价同时，累计新旧金额
		// 核算库存
		Map<String, Map<String, BigDecimal>> acctDatas = storageDatas.get(0);
		// Index 0 is keyed by "accountorg@costaccount", giving the two ids read below; each inner
		// key is the eight-part material key.
		for (String costAccountKey : acctDatas.keySet()) {
			String[] costAccountKeyStrs = costAccountKey.split("@");
			Map<String, BigDecimal> matQtyInfos = storageDatas.get(0).get(costAccountKey);
			for (Entry<String, BigDecimal> entrySet : matQtyInfos.entrySet()) {
				String[] matKeyStrs = entrySet.getKey().split("@");
				// The keycol is resolved from the material key and the material's dimension setup
				// rather than carried in the stock data; keys whose keycol has no confirmed prices
				// are skipped.
				Long keyColId = getKeyColId(matKeyStrs,dimensionIdMap);
				logger.info(String.format("entrySet.getKey()：%s，keycolId=%s", entrySet.getKey(), keyColId));
				BigDecimal qty = entrySet.getValue();
				Map<String, String> matElementCostinfos = matCostInfosMap.get(keyColId);
				if (matElementCostinfos == null) {
					// 确认单中没有此keyColId信息
					continue;
				}
				// 组建分录信息
				for (Entry<String, String> entry : matElementCostinfos.entrySet()) {
					String[] matElementKeyStrs = entry.getKey().split("@");
					String[] prices = entry.getValue().split("@");
					BigDecimal oldprice = new BigDecimal(prices[0]);
					BigDecimal newprice = new BigDecimal(prices[1]);
					DynamicObject storageDataEntity = storageDataColl.addNew();
					storageDataEntity.set("seq", seq++);
					// matKeyStrs材料关键字：物料、版本、辅助属性
					storageDataEntity.set("acctaccountorg_id", Long.valueOf(costAccountKeyStrs[0]));
					storageDataEntity.set("acctcostaccount_id", Long.valueOf(costAccountKeyStrs[1]));
					storageDataEntity.set("acctmaterial_id", Long.valueOf(matKeyStrs[0]));
					storageDataEntity.set("acctmatversion_id", Long.valueOf(matKeyStrs[1]));
					storageDataEntity.set("acctauxprop_id", Long.valueOf(matKeyStrs[2]));
					storageDataEntity.set("acctkeycolid_id", keyColId);
					storageDataEntity.set("acctelement_id", Long.valueOf(matElementKeyStrs[0]));
					storageDataEntity.set("acctsubelement_id", Long.valueOf(matElementKeyStrs[1]));
					storageDataEntity.set("acctnewprice", newprice);
					storageDataEntity.set("acctoldprice", oldprice);
					storageDataEntity.set("acctqty", qty);
					// Each cost is rounded before the difference is taken, so diff = rounded new −
					// rounded old. For example, qty 3 with prices 1.005 and 1.000 at precision 2
					// gives 3.02 − 3.00 = 0.02.
					BigDecimal acctnewcost = qty.multiply(newprice).setScale(amtprecision, RoundingMode.HALF_UP);
					BigDecimal acctoldcost = qty.multiply(oldprice).setScale(amtprecision,RoundingMode.HALF_UP);
					storageDataEntity.set("acctnewcost", acctnewcost);
					storageDataEntity.set("acctoldcost", acctoldcost);
					storageDataEntity.set("acctdiffcost", acctnewcost.subtract(acctoldcost));
				}
			}
		}

		// Index 1 holds the same material keys but is keyed by "accountorg@costaccount@warehouse",
		// so a third id, the warehouse, is read from the key; these rows go to the second
		// collection with their own numbering.
		Map<String, Map<String, BigDecimal>> warehouseDatas = storageDatas.get(1);
		int seq2 = 0;
		for (String costAccountKey : warehouseDatas.keySet()) {
			String[] costAccountKeyStrs = costAccountKey.split("@");
			Map<String, BigDecimal> matQtyInfos = storageDatas.get(1).get(costAccountKey);
			for (Entry<String, BigDecimal> entry : matQtyInfos.entrySet()) {
				String[] matKeyStrs = entry.getKey().split("@");
				Long keyColId = getKeyColId(matKeyStrs,dimensionIdMap);
				BigDecimal qty = entry.getValue();
				Map<String, String> matElementCostinfos = matCostInfosMap.get(keyColId);
				if (matElementCostinfos == null) {
					continue;
				}
				for (Entry<String, String> entrySet : matElementCostinfos.entrySet()) {
					String[] matElementKeyStrs = entrySet.getKey().split("@");
					String[] prices = entrySet.getValue().split("@");
					BigDecimal oldprice = new BigDecimal(prices[0]);
					BigDecimal newprice = new BigDecimal(prices[1]);
					DynamicObject storageDataEntity = acctDataColl.addNew();
					storageDataEntity.set("seq", seq2++);
					// matKeyStrs材料关键字：物料、版本、辅助属性
					storageDataEntity.set("accountorg_id", Long.valueOf(costAccountKeyStrs[0]));
					storageDataEntity.set("costaccount_id", Long.valueOf(costAccountKeyStrs[1]));
					storageDataEntity.set("warehouse_id", Long.valueOf(costAccountKeyStrs[2]));
					storageDataEntity.set("stormaterial_id", Long.valueOf(matKeyStrs[0]));
					storageDataEntity.set("stormatverisoin_id", Long.valueOf(matKeyStrs[1]));
					storageDataEntity.set("storauxprop_id", Long.valueOf(matKeyStrs[2]));
					storageDataEntity.set("storkeycolid_id", keyColId);
					storageDataEntity.set("storelement_id", Long.valueOf(matElementKeyStrs[0]));
					storageDataEntity.set("storsubelement_id", Long.valueOf(matElementKeyStrs[1]));
					storageDataEntity.set("stornewprice", newprice);
					storageDataEntity.set("storoldprice", oldprice);
					// 设置单据数量到表体数量
					storageDataEntity.set("qty", qty);
					BigDecimal newcost = qty.multiply(newprice).setScale(amtprecision,RoundingMode.HALF_UP);
					BigDecimal oldcost = qty.multiply(oldprice).setScale(amtprecision,RoundingMode.HALF_UP);
					storageDataEntity.set("newcost", newcost);
					storageDataEntity.set("oldcost", oldcost);
					storageDataEntity.set("diffcost", newcost.subtract(oldcost));
				}
			}
		}
	}

	/**
	 * Gathers the materials of entries on the target cost type, skipping entries without a cost
	 * type, and looks up their dimension setup under the source cost type. The result, keyed by
	 * material id, decides which keycol fields are sent for stock and how stock keys map back to
	 * keycols.
	 */
	private Map<Long,DynamicObject> getDimensionByMatIds(DynamicObject updateBill, DynamicObject establishedBill) {
		Long costTypeId = updateBill.getLong("targetcosttype.id");
		DynamicObjectCollection entrys = establishedBill.getDynamicObjectCollection("costupdateentry");
		Set<Long> materialIds = new HashSet<>(entrys.size());
		for (DynamicObject entry : entrys) {
			DynamicObject costType = entry.getDynamicObject("costtype");
			if (costType != null) {
				if (costTypeId.equals(costType.getLong("id"))) {
					materialIds.add(entry.getLong("material_id"));
				}
			}
		}
		//按源成本类型获取维度
		Long srcCostTypeId = updateBill.getLong("srccosttype.id");
		return MatDimensionHelper.getActDimensionByMatIds(srcCostTypeId, materialIds);
	}

	/**
	 * 更新核算成本到存货核算系统，包括附加目标成本体系
	 * 
	 * @param updateBill
	 * @param establishedBill
	 * @return
	 */
	public Tuple<Boolean, String> updateStorCostByMul(DynamicObject updateBill, DynamicObject establishedBill) {
		// Only the tuple of the primary target cost type is returned; the passes for attached
		// types run on the same bill and their outcomes are not passed back.
		Tuple<Boolean, String> result = updateStorCost(updateBill,establishedBill);
		//附加目标成本体系，更新存货成本
		DynamicObject originalTargetCostType = updateBill.getDynamicObject("targetcosttype");
		DynamicObjectCollection attachTargetCostTypes = establishedBill.getDynamicObjectCollection("attachtargetcosttype");
		for(DynamicObject attachTargetCostType:attachTargetCostTypes) {
			updateBill.set("targetcosttype",attachTargetCostType.getDynamicObject("fbasedataid"));
			updateStorCost(updateBill,establishedBill);
		}
		updateBill.set("targetcosttype", originalTargetCostType);
		return result;
	}

	/**
	 * Sends confirmed price changes for the target cost type currently on updateBill, but only for
	 * keycols that have stock according to getMaterialQty. A failed stock query yields FALSE, and
	 * no stock yields TRUE without calling updateCost.
	 */
	private Tuple<Boolean,String> updateStorCost(DynamicObject updateBill, DynamicObject establishedBill) {
		//根据调整单确认物料提取，根据keycolId和price的对应关系
		Map<Long,Set<Map<String,Object>>> matCostInfoMap = new HashMap<>();
		Long targetCostTypeId = updateBill.getLong("targetcosttype.id");
		DynamicObjectCollection matCostInfos = establishedBill.getDynamicObjectCollection("costupdateentry");
		List<Long> keyColIds = new ArrayList<>(10);
		//筛选目标成本类型的分录
		List<DynamicObject> entrys = new ArrayList<>(matCostInfos.size());
		// Keycol ids are collected once each, with empty ones left out; they feed the cad_keycol
		// lookup below.
		for (DynamicObject matCostInfo : matCostInfos) {
			if (targetCostTypeId.equals(matCostInfo.getLong("costtype.id"))) {
				entrys.add(matCostInfo);
				Long keyColId = matCostInfo.getLong("keycolid.id");
				if(!keyColIds.contains(keyColId)
						&&!CadEmptyUtils.isEmpty(keyColId)) {
					keyColIds.add(keyColId);
				}
			}
		}
		logger.info(String.format("更新核算成本到存货核算系统 keycolids:%s", keyColIds));
		//根据keycolid代入维度
		Map<Long,Map<String,Object>> dimensions = getDimensionByKeyColIds(keyColIds);
		// Each entry becomes a plain map of ids and prices, with a missing version, aux property,
		// element or subelement id sent as 0. That map is then merged with its keycol's project,
		// track number, configured code, lot and wbs.
		for (DynamicObject entry : entrys) {
			Map<String,Object> matcostInfosMap = new HashMap<>();
			matcostInfosMap.put("materialid", entry.getLong("material.id"));
			matcostInfosMap.put("matverisoinid", (entry.getString("matversion.id") == null ? 0L : entry.getLong("matversion.id")));
			matcostInfosMap.put("auxpropid", (entry.getString("auxprop.id") == null ? 0L : entry.getLong("auxprop.id")));
			matcostInfosMap.put("elementid", (entry.getString("element.id") == null ? 0L : entry.getLong("element.id")));
			matcostInfosMap.put("subelementid", (entry.getString("subelement.id") == null ? 0L : entry.getLong("subelement.id")));
			matcostInfosMap.put("oldprice", entry.getBigDecimal("oldprice"));
			matcostInfosMap.put("newprice", entry.getBigDecimal("newprice"));
			Long keyColId = entry.getLong("keycolid.id");
			// Entries without a keycol are logged and left out, since nothing can match them to
			// stock.
			if (CadEmptyUtils.isEmpty(keyColId)) {
				logger.info(String.format("keycolid:%s,维度信息为空", keyColId));
				continue;
			}
			Map<String, Object> dimension = dimensions.get(keyColId);
			if (!CadEmptyUtils.isEmpty(dimension)) {
				matcostInfosMap.putAll(dimension);
			}
			// Entries are grouped per keycol, since one keycol can carry prices for several
			// elements and subelements.
			if (!matCostInfoMap.containsKey(keyColId)) {
				Set<Map<String, Object>> matcostInfosSet = new HashSet<>();
				matcostInfosSet.add(matcostInfosMap);
				matCostInfoMap.put(keyColId, matcostInfosSet);
			} else {
				Set<Map<String, Object>> matcostInfosSet = matCostInfoMap.get(keyColId);
				matcostInfosSet.add(matcostInfosMap);
			}
		}
		if(!matCostInfoMap.isEmpty())
			logger.info(String.format("更新核算成本到存货核算系统 matCostInfoMap.keyset:%s", matCostInfoMap.keySet()));
		// 根据调整结果单物料，根据物料获取维度信息，根据维度信息构建最终结果
		Map<Long, DynamicObject> dimensionIdMap = getDimensionByMatIds(updateBill,establishedBill);
		// 通过结果单更新单据
		Set<Map<String, Object>> costAllMatCostInfoSet = new HashSet<>();
		
		//获取库存数量信息
		List<Map<String, Map<String, BigDecimal>>> storageDatas = getStorMatInfos(updateBill,establishedBill, dimensionIdMap);
		if (storageDatas == null) {
			return new Tuple<>(Boolean.FALSE, "getMaterialQty failed");
		}
		if (CadEmptyUtils.isEmpty(storageDatas)) {
			return  new Tuple<>(Boolean.TRUE,null);
		}
		// 核算库存
		Map<String, Map<String, BigDecimal>> storageData = storageDatas.get(0);
		// Quantities from the cost-account map are summed per material key across all cost
		// accounts. Only index 0 is used, and the totals only decide which keys are considered;
		// they are not sent.
		Map<String, BigDecimal> matTotalQtyInfosMap = new HashMap<>(16);
		for (Entry<String, Map<String, BigDecimal>> entry : storageData.entrySet()) {
			Map<String, BigDecimal> matQtyInfos = entry.getValue();
			for (Entry<String, BigDecimal> entrySet : matQtyInfos.entrySet()) {
				BigDecimal qty = entrySet.getValue();
				String key = entrySet.getKey();
				if (!matTotalQtyInfosMap.containsKey(entrySet.getKey())) {
					matTotalQtyInfosMap.put(key, qty);
				} else {
					matTotalQtyInfosMap.put(key, matTotalQtyInfosMap.get(key).add(qty));
				}
			}
		}
		// 较对更新调整单结果
		for (String matKey : matTotalQtyInfosMap.keySet()) {
			// Each stock key is mapped back to its keycol; keycols with no confirmed entry on the
			// bill are skipped.
			String[] matKeyStrs = matKey.split("@");
			Long keyColId = getKeyColId(matKeyStrs,dimensionIdMap);
			Set<Map<String, Object>> matCostInfosSet = matCostInfoMap.get(keyColId);
			if (matCostInfosSet == null) {
				continue;
			}
			for (Map<String, Object> currMatCostInfoMap : matCostInfosSet) {
				BigDecimal oldPrice = new BigDecimal(currMatCostInfoMap.get("oldprice").toString());
				BigDecimal newPrice = new BigDecimal(currMatCostInfoMap.get("newprice").toString());
				// Unchanged prices are not sent: 10 against 12 is sent, but 10 against 10.00 is
				// not, because compareTo ignores scale.
				if (oldPrice.compareTo(newPrice) != 0) {
					currMatCostInfoMap.put("oldprice", oldPrice);
					currMatCostInfoMap.put("newprice", newPrice);
					// The update bill id and the established bill's effect time travel with each
					// changed price map.
					currMatCostInfoMap.put("updatebillid", updateBill.getLong("id"));
					currMatCostInfoMap.put("effectdate", establishedBill.getDate("effecttime"));
					costAllMatCostInfoSet.add(currMatCostInfoMap);
				}
			}
		}
		logger.info(String.format("更新核算成本到存货核算系统 costAllMatCostInfoSet:%s", costAllMatCostInfoSet));
		// The set goes to the service even when empty; the outcome is judged only by the reply's
		// "result" field.
		Object result = updateCalCost(updateBill, costAllMatCostInfoSet);
		Tuple<Boolean, String> statu = isSuccess("updateCost", result);
		if(Boolean.FALSE.equals(statu.item1))
			return statu;
		return new Tuple<>(Boolean.TRUE,null);
	}

	/**
	 * Calls CalCostUpdateService.updateCost with the target cost type id and the price maps. An
	 * exception is logged and leaves the result null, which isSuccess reports as failure.
	 */
	private Object updateCalCost(DynamicObject updateBill, Set<Map<String, Object>> costAllMatCostInfoSet) {
		Long costTypeId = updateBill.getLong("targetcosttype.id");
		Object[] calcParam = {costTypeId,costAllMatCostInfoSet};
		Object result = null;
		try {
			result = DispatchServiceHelper.invokeBizService("fi", "cal", "CalCostUpdateService",
					"updateCost", calcParam);
		}catch(Exception ex) {
			logger.error(ex);
		}
		return result;
	}

	/**
	 * 停用同步业务单据微服务，返回业务单据生成时间
	 * @param updatebill
	 * @param establishedBill
	 * @return
	 */
	public ThreeTuple<Boolean, Date, String> stopSyncBizBill(DynamicObject updatebill, DynamicObject establishedBill, Date effectTime) {
		// Asks the costing service to stop syncing business bills for this bill's materials and
		// returns (success, cut-off time, message). The time comes back in "time" as milliseconds
		// since the epoch.
		Long costTypeId = updatebill.getLong("targetcosttype.id");
		// 获取关联的物料
		DynamicObjectCollection costUpdateEntrys = establishedBill.getDynamicObjectCollection("costupdateentry");
		// Materials are taken from every entry, whatever its cost type, and are narrowed below to
		// those with a cad_matcostinfo record under the target cost type.
		Set<Long> matIds = new HashSet<>(costUpdateEntrys.size());
		costUpdateEntrys.forEach(p -> matIds.add(p.getLong("material.id")));

		// 过滤掉不存在物料成本信息的物料，用于校验
		QFilter[] filters = new QFilter[2];
		filters[0] = new QFilter("costtype", "=", costTypeId);
		filters[1] = new QFilter("material", "in", matIds);
		DynamicObjectCollection matCostInfos = QueryServiceHelper.query("cad_matcostinfo", "material", filters);
		// With no such material nothing is stopped, and the caller's effectTime is returned as the
		// time.
		if (matCostInfos.isEmpty()) {
			return new ThreeTuple<>(Boolean.TRUE, effectTime, null);
		}
		// The set is reused: it is cleared and refilled with only the materials that have cost
		// info.
		matIds.clear();
		matCostInfos.forEach(p -> matIds.add(p.getLong("material")));

		Object[] calcParam = {costTypeId,matIds};
		Object result = null;
		try {
			result = DispatchServiceHelper.invokeBizService("fi", "cal", "CalCostUpdateService",
					"stopSyncBizBill", calcParam);
		}catch(Exception ex) {
			logger.error(ex);
		}
		// A thrown exception and a null reply both end here as failure.
		if(result==null)
			return new ThreeTuple<>(Boolean.FALSE,null,"stopSyncBizBill result = null");
		Map<String, Object> resultMap = (Map<String, Object>) result;
		writeResultLog("stopSyncBizBill", resultMap);
		String msg = (String) resultMap.get("msg");
		String strTime = (String) resultMap.get("time");
		// A missing time counts as failure, and the service message is passed back.
		if(strTime == null) {
			return new ThreeTuple<>(Boolean.FALSE,null, msg);
		}
		Long time = Long.valueOf(strTime);
		Date dateTime = null;
		if(time != null) {
			//去掉毫秒，毫秒不小于500时按秒调整
			Date date = new Date(time);
			// Pattern "S" yields the millisecond field, 0 to 999, and formatting to whole seconds
			// then parsing back drops it. For example, 10:15:30.700 becomes 10:15:30 with s = 700,
			// which then goes through DateUtils.getLastSecond with -1.
			DateFormat simpleDateFormat = new SimpleDateFormat("S");
			int s = Integer.parseInt(simpleDateFormat.format(date));
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				dateTime = dateFormat.parse(dateFormat.format(date));
				if(s>=500){
					dateTime = DateUtils.getLastSecond(dateTime, -1);
				}
			} catch (ParseException e) {
				logger.error("stopSyncBizBill时间转换出错："+e.getMessage());
			}
		}
		// Success needs both result "1" and a parsed time; a parse error leaves dateTime null and
		// so fails here.
		if(!"1".equals(resultMap.get("result")) || dateTime == null){
			return new ThreeTuple<>(Boolean.FALSE,null, msg);
		}
		return new ThreeTuple<>(Boolean.TRUE, dateTime, null);
	}

	/**
	 * 启用同步业务单据微服务
	 * 
	 * @param establishedBill
	 * @return
	 */
	public Tuple<Boolean, String> startSyncBizBill(DynamicObject establishedBill, Set<Long> failKeycolIds) {
		// 查询 keycol 对应的物料
		Set<Long> matIds = new HashSet<>(10);
		// Keycols that failed elsewhere are turned into their materials through cad_keycol so that
		// sync restarts for them too; null or empty input adds nothing.
		if (!CadEmptyUtils.isEmpty(failKeycolIds)) {
			QFilter filter = new QFilter("id", "in", failKeycolIds);
			DataSet keycolDataSet = QueryServiceHelper.queryDataSet("startSyncBizBill", "cad_keycol", "material", new QFilter[] { filter }, null);
			while (keycolDataSet.hasNext()) {
				Row row = keycolDataSet.next();
				if (row == null) {
					continue;
				}
				Long material = row.getLong("material");
				matIds.add(material);
			}
		}
		// The failed-keycol materials are sent together with the bill's own materials in one call.
		Object[] calcParam = getCalcParam(establishedBill,matIds);
		Object result = null;
		try {
			result = DispatchServiceHelper.invokeBizService("fi", "cal", "CalCostUpdateService",
					"startSyncBizBill", calcParam);
		}catch(Exception ex) {
			logger.error(ex);
		}
		return isSuccess("startSyncBizBill",result);
	}
	
	/**
	 * Builds {costTypeId, materialIds}. The cost type is read from establishedBill itself, and the
	 * materials are every entry's material regardless of cost type plus addMatIds, held in a set
	 * so duplicates collapse.
	 */
	private Object []getCalcParam(DynamicObject establishedBill, Set<Long> addMatIds) {
		Long costTypeId = establishedBill.getLong("targetcosttype.id");
		DynamicObjectCollection matCostInfos = establishedBill.getDynamicObjectCollection("costupdateentry");
		Set<Long> matIds = new HashSet<>(10);
		matCostInfos.forEach(p->matIds.add(p.getLong("material.id")));
		if (!CadEmptyUtils.isEmpty(addMatIds)) {
			matIds.addAll(addMatIds);
		}
		Object[] calcParam = {costTypeId,matIds};
		return calcParam;
	}

	/**
	 * 获取物料核算库存信息,返回信息包含存货核算和组织仓库lot
	 * 
	 * @param establishedBill
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String, Map<String, BigDecimal>>> getStorMatInfos(DynamicObject updateBill, DynamicObject establishedBill,
			Map<Long,DynamicObject> dimensionIdMap) {
		// 获取单据体物料数据,构建以核算组织+成本账簿为Key，物料信息@库存数量为Value的map结构
		Map<String, Map<String, BigDecimal>> matCostaccountInfoMap = new HashMap<>();
		// 构建以核算组织+成本账簿+仓库为Key，物料信息@库存数量为Value的map结构
		Map<String, Map<String, BigDecimal>> matWarehouseInfoMap = new HashMap<>();
		
		// Returns null when getMaterialQty reports result "0", and an empty list when no query
		// could be built or the service returned no rows. Otherwise it returns exactly two maps:
		// index 0 keyed by cost account, index 1 by cost account and warehouse, each mapping
		// material key to summed quantity. updateStorCost relies on null and empty being told
		// apart.
		Map<String,Object> resultMap = getMaterialQty(updateBill,establishedBill, dimensionIdMap);
		if (resultMap == null) {
			logger.info("获取存货服务getMaterialQty为空");
			return new ArrayList<>(1);
		}
		if ("0".equals(resultMap.get("result"))) {
			return null;
		}
		// The reply's "resultset" is cast to a HashSet of row maps, so any other type throws
		// ClassCastException here.
		Set<Map<String,Object>> matQtyInfoMap = (HashSet<Map<String, Object>>) resultMap.get("resultset");
		if (CadEmptyUtils.isEmpty(matQtyInfoMap)) {
			return new ArrayList<>(1);
		}
		// 过滤数据，分别以核算组织成本账簿、仓库组织成本账簿为Key，汇总物料维度的库存数量
		for (Map<String, Object> matQtyInfo : matQtyInfoMap) {
			// The material key has eight '@'-separated parts in a fixed order: material, version,
			// aux property, configured code, track number, project, lot, wbs. getKeyColId reads
			// them back by position, so both must stay in step. An empty lot becomes a single
			// space, e.g. 100@0@0@0@0@0@ @0.
			StringBuilder sg = new StringBuilder();
			sg.append(matQtyInfo.get("materialid"))
				.append("@").append(matQtyInfo.get("matverisoinid"))
				.append("@").append(matQtyInfo.get("auxpropid"))
				.append("@").append(matQtyInfo.get("configuredcode"))
				.append("@").append(matQtyInfo.get("tracknumber"))
				.append("@").append(matQtyInfo.get("project"))
				.append("@").append(StringUtils.isNotEmpty(matQtyInfo.get("lot").toString())?matQtyInfo.get("lot"):" ")
				.append("@").append(matQtyInfo.get("wbs"));
			String matKey = sg.toString();
			String costaccountKey = matQtyInfo.get("accountorgid") + "@";
			costaccountKey += matQtyInfo.get("costaccountid");
			String warehouseKey = costaccountKey + "@" + matQtyInfo.get("warehouseid");
			// Each row is added to both maps, so the same quantity counts once under its cost
			// account and once under its warehouse.
			BigDecimal qty = new BigDecimal(matQtyInfo.get("qty").toString());
			// Equal material keys within one group are summed; rows of 4 and 6 for the same key
			// and cost account give 10.
			if (matCostaccountInfoMap.containsKey(costaccountKey)) {
				Map<String, BigDecimal> matQtyInfosMap = matCostaccountInfoMap.get(costaccountKey);
				if (!matQtyInfosMap.containsKey(matKey)) {
					matQtyInfosMap.put(matKey, qty);
				} else {
					matQtyInfosMap.put(matKey, qty.add(matQtyInfosMap.get(matKey)));
				}
			} else {
				Map<String, BigDecimal> matQtyInfosMap = new HashMap<>();
				matQtyInfosMap.put(matKey, qty);
				matCostaccountInfoMap.put(costaccountKey, matQtyInfosMap);
			}
			if (matWarehouseInfoMap.containsKey(warehouseKey)) {
				Map<String, BigDecimal> matQtyInfosMap = matWarehouseInfoMap.get(warehouseKey);
				if (!matQtyInfosMap.containsKey(matKey)) {
					matQtyInfosMap.put(matKey, qty);
				} else {
					matQtyInfosMap.put(matKey, qty.add(matQtyInfosMap.get(matKey)));
				}
			} else {
				Map<String, BigDecimal> matQtyInfosMap = new HashMap<>();
				matQtyInfosMap.put(matKey, qty);
				matWarehouseInfoMap.put(warehouseKey, matQtyInfosMap);
			}
		}
		logger.info(String.format("获取物料库存信息 matCostaccountInfoMap keyset:%s", matCostaccountInfoMap.keySet()));
		logger.info(String.format("获取物料库存信息 matWarehouseInfoMap keyset:%s", matWarehouseInfoMap.keySet()));
		return Arrays.asList(matCostaccountInfoMap, matWarehouseInfoMap);
	}

	/**
	 * 获取当前单据物料对应的库存信息
	 * 
	 * @param establishedBill
	 * @return
	 */
	private Map<String,Object> getMaterialQty(DynamicObject updateBill, DynamicObject establishedBill, Map<Long,DynamicObject> dimensionIdMap) {
		//获取目标成本类型分录的keycolId
		Long costTypeId = updateBill.getLong("targetcosttype.id");
		// Collects keycols of entries on the target cost type, filters them through the dimension
		// setup, and asks CalCostUpdateService.getMaterialQty for stock. Returns null when no
		// keycol passes the filter, and a map holding only result "0" when the call throws or
		// returns null. Otherwise it returns the service map.
		DynamicObjectCollection entrys = establishedBill.getDynamicObjectCollection("costupdateentry");
		List<Long> keyColIds = new ArrayList<>(entrys.size());
		for (DynamicObject entry : entrys) {
			DynamicObject costType = entry.getDynamicObject("costtype");
			if (costType == null) {
				continue;
			}
			if (costTypeId.equals(costType.getLong("id"))) {
				keyColIds.add(entry.getLong("keycolid.id"));
			}
		}
		//获取keycol信息，最终只保留维度中出现的字段
		List<Map<String, Object>> dimensions = getQtyByDimensions(keyColIds,dimensionIdMap);
		if (CadEmptyUtils.isEmpty(dimensions)) {
			return null;
		}
		Object[] params = {costTypeId,dimensions};
		logger.info("获取getMaterialQty");
		Object result = null;
		try {
			// 触发存货核算系统微服务 CalCostUpdateService-getMaterialQty
			result = DispatchServiceHelper.invokeBizService("fi", "cal", "CalCostUpdateService",
					"getMaterialQty", params);
		}catch(Exception ex) {
			logger.error(ex);
		}
		if (result == null) {
			logger.error("获取getMaterialQty返回值为空");
			Map<String, Object> failMap = new HashMap<>(2);
			failMap.put("result", "0");
			return failMap;
		}
		Map<String, Object> resultMap = (Map<String, Object>) result;
		writeResultLog("getMaterialQty", resultMap);
		// Only an explicit "0" is treated as failure here, and the map is returned so the caller
		// can tell it apart from no stock. Any other value passes the map on.
		if ("0".equals(resultMap.get("result"))) {
			logger.error("获取getMaterialQty失败");
			return resultMap;
		}
		return resultMap;
	}

	/**
	 * 微服务判断标识
	 * 
	 * @param storCalResutl
	 * @return
	 */
	private Tuple<Boolean, String> isSuccess(String serviceMethod, Object storCalResutl) {
		if (storCalResutl == null) {
			return new Tuple<>(Boolean.FALSE, serviceMethod + " result = null");
		}
		Map<String, Object> resultMap = (Map<String, Object>) storCalResutl;
		writeResultLog(serviceMethod, resultMap);
		if ("1".equals(resultMap.get("result"))) {
			return new Tuple<>(Boolean.TRUE, null);
		}
		return new Tuple<>(Boolean.FALSE, (String) resultMap.get("msg"));
	}

	private void writeResultLog(String serviceMethod, Map<String, Object> resultMap) {
		if (resultMap == null) {
			logger.error(String.format("微服务%s 返回结果为空 resultMap = null", serviceMethod));
		} else {
			if ("0".equals(resultMap.get("result")) && resultMap.get("msg") != null) {
				String msg = serviceMethod + "--" + resultMap.get("msg").toString();
				logger.error("存货微服务出错：" + msg);
			}
			logger.info(String.format("微服务%s 返回结果大小：%s 返回值：%s", serviceMethod, resultMap.size(), resultMap));
		}
	}

	/**
	 * 获取单据体物料数据,是否受辅助属性影响
	 * 
	 * @param entrys
	 * @return
	 */
	private Map<Long, Boolean> getAuxptyAndKeyCol(List<DynamicObject> entrys, List<Long> keyColIds) {
		// 是否受辅助属性影响
		Map<Long, Boolean> matAuxptyInfo = new HashMap<>(16);
		// Fills the caller's keyColIds with each non-empty keycol as a side effect and returns
		// material id → isAffectPrice. Entries without a material are skipped entirely, their
		// keycol included.
		for (DynamicObject entry : entrys) {
			DynamicObject mat = entry.getDynamicObject("material");
			if (mat == null) {
				continue;
			}
			matAuxptyInfo.put(mat.getLong("id"), isAffectPrice(mat));
			Long keyColId = entry.getLong("keycolid.id");
			if (!CadEmptyUtils.isEmpty(keyColId)) {
				keyColIds.add(keyColId);
			}
		}
		return matAuxptyInfo;
	}

	/**
	 * 是否受辅助属性影响
	 * 
	 * @param mat
	 * @return
	 */
	private Boolean isAffectPrice(DynamicObject mat) {
		// Returns TRUE only when the material uses aux properties and none of its auxptyentry rows
		// has isaffectprice set; one such row, or no aux property use, gives FALSE.
		Boolean isUseAuxpty = mat.getBoolean("isuseauxpty");
		if (Boolean.TRUE.equals(isUseAuxpty)) {
			DynamicObjectCollection isaffectprice = mat.getDynamicObjectCollection("auxptyentry");
			for (DynamicObject isPrice : isaffectprice) {
				if (isPrice.getBoolean("isaffectprice")) {
					return Boolean.FALSE;
				}
			}
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * 不考虑辅助属性的Key
	 * 
	 * @param matKey
	 * @param matAuxptyInfos
	 * @return
	 */
	private String getMatKey(String matKey, Map<Long, Boolean> matAuxptyInfos) {
		// For a material flagged TRUE in matAuxptyInfos, returns its first two key parts, e.g.
		// "100@2@7" gives "100@2". It returns null otherwise, including when the material is
		// absent from the map.
		String[] matInfos = matKey.split("@");
		if (matInfos.length == 0) {
			return null;
		}
		final Long matId = Long.parseLong(matInfos[0]);
		Boolean result = matAuxptyInfos.get(matId);
		if (Boolean.TRUE.equals(result)) {
			return matInfos[0].concat("@").concat(matInfos[1]);
		}
		return null;
	}

	/**
	 * 获取辅助属性关联的组合ID
	 * 
	 * @param matKey
	 * @param matAuxptyInfos
	 * @return
	 */
	private Long getAuxptyId(String matKey, Map<Long, Boolean> matAuxptyInfos) {
		// Applies the same flag test as getMatKey but returns the third key part as a long, e.g. 7
		// for "100@2@7".
		String[] matInfos = matKey.split("@");
		if (matInfos.length == 0) {
			return null;
		}
		final Long matId = Long.parseLong(matInfos[0]);
		Boolean result = matAuxptyInfos.get(matId);
		if (Boolean.TRUE.equals(result)) {
			return Long.parseLong(matInfos[2]);
		}
		return null;
	}

	/**
	 * Returns keycol id → its project, track number, configured code, lot and wbs, with lot as a
	 * string and the rest as longs. Keycols not found are simply absent, and updateStorCost then
	 * sends the entry without these fields.
	 */
	private Map<Long, Map<String, Object>> getDimensionByKeyColIds(List<Long> keyColIds) {
		Map<Long, Map<String, Object>> result = new HashMap<>(keyColIds.size());
		if (CadEmptyUtils.isEmpty(keyColIds)) {
			return result;
		}
		Map<String, Object> keyCols = null;
		DynamicObjectCollection dyKeyCols = null;
		QFilter[] filters = new QFilter[1];
		filters[0] = new QFilter("id", "in", keyColIds);
		dyKeyCols = QueryServiceHelper.query("cad_keycol", "id,project,tracknumber,configuredcode,lot,wbs",
				filters);
		for (DynamicObject dyKeyCol : dyKeyCols) {
			keyCols = new HashMap<>(4);
			keyCols.put("project", dyKeyCol.getLong("project"));
			keyCols.put("tracknumber", dyKeyCol.getLong("tracknumber"));
			keyCols.put("configuredcode", dyKeyCol.getLong("configuredcode"));
			keyCols.put("lot", dyKeyCol.getString("lot"));
			keyCols.put("wbs", dyKeyCol.getLong("wbs"));
			result.put(dyKeyCol.getLong("id"), keyCols);
		}
		return result;
	}
	
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> getQtyByDimensions(List<Long> keyColIds, Map<Long,DynamicObject> dimensionIdMap) {
		// Reads each keycol with version and aux property aliased to mversion and assist, the
		// names sent to getMaterialQty. A keycol is kept only when isDimensionsEqual holds against
		// material plus the fields from the dimension setup.
		List<Map<String, Object>> result = new ArrayList<>(keyColIds.size());//最多可能全部得到
		if (CadEmptyUtils.isEmpty(keyColIds)) {
			return result;
		}
		Map<String, Object> keyCols = null;
		DynamicObjectCollection dyKeyCols = null;
		QFilter[] filters = new QFilter[1];
		filters[0] = new QFilter("id", "in", keyColIds);
		dyKeyCols = QueryServiceHelper.query("cad_keycol",
				"material,matvers mversion,auxproperty assist,project,tracknumber,configuredcode,lot,wbs", filters);
		//由于需要对取得的keyCols处理判断是否需要的
		Set<String> dimensionsFields = new HashSet<>(10);
		for (DynamicObject dyKeyCol : dyKeyCols) {
			// A fresh map is made per row, while the field set is shared and cleared each time so
			// an earlier material's fields don't carry over.
			keyCols = new HashMap<>(7);
			//成本体系维度
			dimensionsFields.clear();
			dimensionsFields.add("material");//必然会传物料
			long material = dyKeyCol.getLong("material");
			DynamicObject dimensionObj = dimensionIdMap.get(material);
			// A material without dimension setup keeps only "material" in the set, so its keycol
			// passes only when every field except material and version is empty.
			if (dimensionObj != null) {
				dimensionsFields.addAll(getDimensions(dimensionObj.getString("dimension")));
				//补充分录中定义的维度字段
				DynamicObjectCollection entryEntity = dimensionObj.getDynamicObjectCollection("entryentity");
				for (DynamicObject object : entryEntity) {
					if (CadEmptyUtils.isEmpty(object.getString("field"))) {
						continue;
					}
					dimensionsFields.add(object.getString("field"));
				}
			}
			keyCols.put("material", material);
			keyCols.put("mversion", dyKeyCol.getLong("mversion"));
			keyCols.put("assist", dyKeyCol.getLong("assist"));
			keyCols.put("project", dyKeyCol.getLong("project"));
			keyCols.put("tracknumber", dyKeyCol.getLong("tracknumber"));
			keyCols.put("configuredcode", dyKeyCol.getLong("configuredcode"));
			keyCols.put("lot", dyKeyCol.getString("lot"));
			keyCols.put("wbs", dyKeyCol.getLong("wbs"));
			if (!isDimensionsEqual(keyCols, dimensionsFields)) {
				continue;
			}
			result.add(keyCols);
		}
		logger.info("根据维度获取存货数量，传入参数result = {}", result);
		return result;
	}
	
	/**
	 * Material and version are never checked; every other field must be filled exactly when it is
	 * a dimension field. For example, dimensions {material, lot} accept a keycol with a lot and no
	 * project but reject one with a project. Emptiness is judged on String.valueOf of the value.
	 */
	private Boolean isDimensionsEqual(Map<String, Object> keyColsMap, Set<String> dimensionsFields) {
		/** 
		 * keycol的非空字段须与维度字段一致
		 * */ 
		if (CadEmptyUtils.isEmpty(keyColsMap) 
				|| CadEmptyUtils.isEmpty(dimensionsFields)) {
			return Boolean.FALSE;
		}
		for (Entry<String, Object> entry : keyColsMap.entrySet()) {
			String key = entry.getKey();
			/*
			 * 跳过物料和版本
			 * */
			if("material".equals(key)||"mversion".equals(key)) {
				continue;
			}
			if (dimensionsFields.contains(key)) {
				if (CadEmptyUtils.isEmpty(String.valueOf(entry.getValue()))) {
					return Boolean.FALSE;
				}
			} else {
				if (!CadEmptyUtils.isEmpty(String.valueOf(entry.getValue()))) {
					return Boolean.FALSE;
				}
			}
		}
		return Boolean.TRUE;
	}

	/**
	 * 去掉首尾字符后按逗号拆分维度字段
	 * 
	 * @param dimension
	 * @return
	 */
	private Set<String> getDimensions(String dimension) {
		// The first and last characters are cut before splitting on commas, e.g. ",lot,project,"
		// gives {lot, project}; an empty string gives an empty set.
		Set<String> set = new HashSet<>(16);
		if (dimension.length() == 0) {
			return set;
		}
		dimension = dimension.substring(1, dimension.length() - 1);
		String[] split = dimension.split(",");
		for (String item : split) {
			set.add(item);
		}
		return set;
	}

	/**
	 * Maps keycol ids to their material ids through a cad_keycol dataset; empty input returns an
	 * empty set without a query.
	 */
	private Set<Long> getMatIdByKeyCols(List<Long> keyColIds) {
		Set<Long> matIds = new HashSet<>(10);
		if (CadEmptyUtils.isEmpty(keyColIds)) {
			return matIds;
		}
		QFilter[] filters = new QFilter[1];
		filters[0] = new QFilter("id", "in", keyColIds);
		DataSet dyKeyCols = QueryServiceHelper.queryDataSet("getMatIdByKeyCols", "cad_keycol", "material", filters,
				null);
		while (dyKeyCols.hasNext()) {
			Row row = dyKeyCols.next();
			matIds.add(row.getLong("material"));
		}
		return matIds;
	}
	
	
	private String stringConvert(String val) {
		if (StringUtils.isNotEmpty(val)) {
			return val;
		}
		return "0";
	}
	
    /**
     * Rebuilds the dimension values from an eight-part material key, in the order getStorMatInfos
     * writes it, and lets CalcKeyHelper pick the keycol for that material's dimensions. Any other
     * part count is logged and gives 0L.
     */
    private Long getKeyColId(String []matKeyStrs,Map<Long,DynamicObject> dimensionIdMap) {
    	if(matKeyStrs.length!=8) {
    		logger.info(String.format("matKeyStrs:%s", String.join("@", matKeyStrs)));
    		return 0L;
    	}
    	Map<String,Object> values= new HashMap<>(16);
    	values.put("material", Long.parseLong(matKeyStrs[0]));
    	values.put("matvers", Long.parseLong(matKeyStrs[1]));
    	values.put("auxproperty", Long.parseLong(matKeyStrs[2]));
    	values.put("configuredcode", Long.parseLong(matKeyStrs[3]));
    	values.put("tracknumber", Long.parseLong(matKeyStrs[4]));
    	values.put("project", Long.parseLong(matKeyStrs[5]));
    	// Lot stays a string, including the single space written for an empty lot; every other
    	// part is parsed as a long.
    	values.put("lot", matKeyStrs[6]);
    	values.put("wbs", Long.parseLong(matKeyStrs[7]));
    	Keycol keyCol = CalcKeyHelper.getKeyColByDimension(dimensionIdMap, values);
    	return keyCol.getId();
    }

}
