/*
 * Builds purchase prices for materials from enabled price lists with status C, for one cost type
 * and calculation rule. pricingPluginCall first stores the cost type, org and the sub-elements
 * with a positive standard rate, then hands off to pricingCall, because getMaterials and
 * getDefEleSubEleMap read those fields. pkgFetchPriceParams builds one cad_purprices request
 * object per material and rule price list type and fills priceType2Element. pkgResultData then
 * reads that map to turn the fetched prices into supplier quotas, a weighted amount and an
 * element/sub-element pair, and it merges results for the same material through material2Pojo.
 */
package kd.macc.cad.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.constants.ElementConstant;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.MatBaseDataFilterHelper;
import kd.macc.cad.common.helper.SubElementHelper;
import kd.macc.cad.common.price.CostInfoDetail;
import kd.macc.cad.common.price.PricePluginPojo;
import kd.macc.cad.common.price.PurEventPlugin;
import kd.macc.cad.common.price.Supplier;

public class PurchasePriceForPurPrices extends AbstractPurchasePrice implements PurEventPlugin {
	
	public PurchasePriceForPurPrices() {
		// Hands the request entity cad_purprices and its supplier entry pursupentry to the
		// superclass.
		super("cad_purprices", "pursupentry", true);
	}
	
	/**
	 * Keeps the first result object for each material id. Later results for the same material are
	 * merged into it, so res gets one object per material.
	 */
	private final Map<Long,PricePluginPojo> material2Pojo = new HashMap<>(16);
	/**
	 * Filled from the rule entries in pkgFetchPriceParams and read back in pkgResultData. When two
	 * rule entries share a price list type, the element of the later entry wins.
	 */
	private final Map<DynamicObject,Long> priceType2Element = new HashMap<>(16);
	/**
	 * Holds the sub-elements that have a standard rate above zero for the cost type. A price list
	 * type whose element defaults to one of these sub-elements is not priced.
	 */
	private List<Object> rateSettingSubEles = new ArrayList<>(10);

	private Long costTypeId = 0L;

	/**
	 * The fields must be set before pricingCall runs, because the lookups made during pricing read
	 * costTypeId and orgId from this instance rather than from parameters.
	 */
	public List<PricePluginPojo> pricingPluginCall(String entity, long orgId, long costTypeId, long ruleId, String appNum, Map<String, Object> map) {
		this.rateSettingSubEles = getMoreZeroRateSetting(costTypeId);
		this.costTypeId = costTypeId;
		this.orgId = orgId;
		return pricingCall(entity, orgId, costTypeId, ruleId);
	}
	/**
	 * Read by getDefEleSubEleMap to find the default sub-elements for this org.
	 */
	private Long orgId = 0L;


	@Override
	public Set<Long> getMaterials(List<Long> proOrgIds) {
		return this.getMaterials(costTypeId,proOrgIds);
	}
	
	/**
	 * Starts from the distinct material master ids on qualifying price lists. It then narrows them
	 * either by manufacturing info (when BOM rules are on) or by cad_bomsetting rows of the cost
	 * type.
	 */
	private Set<Long> getMaterials(Long costTypeId, List<Long> purOrgIds){
		Set<Long> materials = new HashSet<>(16);
		
		QFilter purPriceQF = new QFilter("status","=","C");
		purPriceQF.and("enable","=","1");
		// 采购价目表中的物料
		DataSet pmPurpricelist = QueryServiceHelper.queryDataSet("PurchasePriceForPurPrices.getMaterials#1",  "pm_purpricelist",
				"priceentryentity.material.masterid.id material",purPriceQF.toArray(),null);
		
		// Grouping removes duplicate materials that appear on several price lists or entries.
		pmPurpricelist = pmPurpricelist.groupBy(new String[]{"material"}).finish();
		
		// 是否启动BOM分配
		Boolean startBomRule = this.isStartBomRule(costTypeId);
		if(startBomRule) {
			purPriceQF = new QFilter("enable","=","1")
							.and("status","=","C");
			QFilter matInfoQF = MatBaseDataFilterHelper.getOrgCtrlQfilter(purOrgIds, "bd_materialmftinfo");
			
			// The computed level ranks material attributes: 10030 is 1, 10020 is 2, 10050 is 3,
			// and any other value is 4. This rank orders the rows within each control strategy.
			DataSet materialInfos = QueryServiceHelper.queryDataSet("PurchasePriceForPurPrices.getMaterials#2",  
							"bd_materialmftinfo",
						   "masterid,materialattr,ctrlstrategy,case when materialattr = '10030' then '1' when materialattr = '10020' then '2' when materialattr = '10050' then '3' when materialattr = '10040' then '4' else '4' end level",
						   new QFilter[] { purPriceQF,matInfoQF }, null);
		   	// 数据要先根据 采购信息中料品属性来过滤下 （判断该料品是不是采购件）,如果采购价目表中是自制件 那么也排除掉
		   	materialInfos = pmPurpricelist.join(materialInfos,JoinType.LEFT)
									   .on("material", "masterid")
									   .select(pmPurpricelist.getRowMeta().getFieldNames(),new String[] {"materialattr","ctrlstrategy" ,"level"})
									   .finish()
									   .orderBy(new String[] {"ctrlstrategy desc","level asc"});
		   	// 根据 控制策略来排序在降序
		   	Set<Long> existMats = new HashSet<>(10);
		   	// Only the first row for each material, after sorting, decides whether it is kept. For
		   	// example, if the same strategy has rows with attributes 10030 and 10040, the 10030
		   	// row (level 1) comes first, so the material is marked seen and dropped.
		   	while (materialInfos.hasNext()) {
				Row row = materialInfos.next();
				Long material = row.getLong("material");
				String materialAttr = row.getString("materialattr");
				if(!CadEmptyUtils.isEmpty(material) && !existMats.contains(material)) {
					// A null attribute means the left join found no manufacturing info row, and
					// such materials are still treated as purchased.
					if("10040".equals(materialAttr) || materialAttr == null) {
						//  采购件进行处理
						materials.add(material);
					}
					// 已经排序过了的，直接排除掉
					existMats.add(material);
				}
				
			}
		}else {
			// 如果没有启动BOM分配 采用的是BOM材料定额与比例
        	 purPriceQF = new QFilter("costtype", "=", costTypeId)
								.and("status", "=","C")
								.and("enable", "=", "1");
        	DataSet materialInfos = QueryServiceHelper.queryDataSet("PurchasePriceForPurPrices.getMaterials#3",
                 "cad_bomsetting",
						"material,matcalcprop", 
						new QFilter[] { purPriceQF }, 
						null);
        	// Grouping leaves one row per material and matcalcprop pair, so a material set up with
        	// two properties yields two rows.
        	materialInfos = materialInfos.groupBy(new String[]{"material","matcalcprop"}).finish();
        	
			// 采购件进行处理
			materialInfos = pmPurpricelist.join(materialInfos, JoinType.LEFT)
											.on("material", "material")
							             	.select(new String[]{"material","matcalcprop"})
							             	.finish();
			
	 	   	// Keeps materials whose property is B or that have no setting at all. A material with
	 	   	// both a B row and another row still passes, and the set adds it only once.
	 	   	materialInfos = materialInfos.filter("matcalcprop='B' or matcalcprop is null");
	 	   	
	   		while (materialInfos.hasNext()) {
	   			Row row = materialInfos.next();
	   			Long material = row.getLong("material");
	   			if(CadEmptyUtils.isEmpty(material)) {
	   				continue;
	   			}
	   			materials.add(material);
	   		}
			
		}
		return materials;
	}

	/**
	 * This hook is empty here but is still called from pkgResultData for every priced material.
	 */
	public void initPricePlugin(PricePluginPojo pricePluginPojo) {
		
	}
	
	// 封装业务对象
	@Override
	public List<DynamicObject> pkgFetchPriceParams(List<Map<String, Object>> collectParams, long ruleId, Set<Long> keyIds, Set<Long> purMatIds) {
		//  集合供应商
		Set<Long> supplierIds = new HashSet<>(16);//供应商id
		// Collects supplier ids from all materials first, so the suppliers are loaded in a single
		// batch.
		for (Map<String, Object> collectParam : collectParams) {
			if(collectParam.get("entry") != null) {
				List<Map<String,Object>> supplierEntrys = (List<Map<String, Object>>) collectParam.get("entry");
				for (Map<String, Object> supplierEntry : supplierEntrys) {
					Long supplierId = (Long) supplierEntry.get("supplierId");
					supplierIds.add(supplierId);
				}
			}
		}
		// 获取供应商
		Map<Object, DynamicObject> supplierDOMap = BusinessDataServiceHelper.loadFromCache(supplierIds.toArray(),"bd_supplier");
		Map<Long, Long> defEleSubEleMap = this.getDefEleSubEleMap();
		
		DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, "cad_calcrule");
		DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
		long element;
		for (DynamicObject dynamicObject : entryentity) {
			DynamicObject pricelisttype = dynamicObject.getDynamicObject("pricelisttype");
			element = dynamicObject.getLong("element.id");
			priceType2Element.put(pricelisttype,element);
		}
		// Sized for one object per material, although each price list type can add another.
		List<DynamicObject> purPricesDOList = new ArrayList<>(collectParams.size());
		for (Map<String, Object> collectParam : collectParams) {
			// The material id seeds the request id. buildFetchPriceParam moves it up when keyIds
			// already holds it.
			long id = (long) collectParam.get("materialId");
			// A rule without price list types still gets one request per material, with a null
			// price type.
			if(priceType2Element.keySet().isEmpty()) {
				DynamicObject cadPurpricesDO = this.buildFetchPriceParam(keyIds,supplierDOMap,rule,collectParam,id,0L,null);
				purPricesDOList.add(cadPurpricesDO);
			}else {
				for (Map.Entry<DynamicObject, Long> entry : priceType2Element.entrySet()) {
					DynamicObject priceType = entry.getKey();
					Long elementId = entry.getValue();
					// Skips a price list type when its element's default sub-element is already
					// charged through a positive standard rate.
					if(defEleSubEleMap.containsKey(elementId)) {
						// 获取默认的子要素
						Long subEle = defEleSubEleMap.get(elementId);
						// 如果 费率中 设置了当前要素 那么取消获取价格
						if(this.rateSettingSubEles.contains(subEle)) {
							continue;
						}
					}
					
					DynamicObject cadPurpricesDO = this.buildFetchPriceParam(keyIds,supplierDOMap,rule,collectParam,id,0L,priceType);
					purPricesDOList.add(cadPurpricesDO);
				}
				
			}
		}
		return purPricesDOList;
	}
	// 获取 根据要素 获取 默认的子要素
	private Map<Long,Long> getDefEleSubEleMap(){
		Set<Long> defaultSubElementIds = SubElementHelper.getDefSubElementIds(this.orgId);
		// 查询出来有效的要素信息
		// cad_element
		QFilter filter = new QFilter("enable","=",Boolean.TRUE);
		DataSet eleDataSet = QueryServiceHelper.queryDataSet("getDefEleSubEleMap#1", "cad_element",
				"id element,type", new QFilter[]{filter} ,null);
		//  查询出来 默认设置的子要素 cad_subelement
		QFilter defaultFilter = new QFilter("id","in",defaultSubElementIds);
		DataSet subEleDataSet = QueryServiceHelper.queryDataSet("getDefEleSubEleMap#2", "cad_subelement",
				"id subelement,type",new QFilter[] {filter,defaultFilter},null);
		// 求交集 过滤出来属于有效 的 默认子要素
		DataSet dataSet = eleDataSet.join(subEleDataSet, JoinType.INNER)
										.on("type", "type")
										.select(eleDataSet.getRowMeta().getFieldNames(),new String[] {"subelement"})
										.finish();
		
		Map<Long,Long> defEleSubEleMap = new HashMap<>(16);
		while (dataSet.hasNext()) {
			Row row = dataSet.next();
			Long element = row.getLong("element");
			Long subElement = row.getLong("subelement");
			if(!kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(element) && !kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(subElement)) {
				defEleSubEleMap.put(element, subElement);
			}
		}
		return defEleSubEleMap;
	}
	
	/**
	 * keyIds is shared by all calls and keeps request ids unique. For example, material 500 with
	 * two price types gets ids 500 and 501, and a later material whose own id is 501 then gets
	 * 502.
	 */
	public DynamicObject buildFetchPriceParam(Set<Long> keyIds,Map<Object, DynamicObject> supplierDOMap,DynamicObject rule,Map<String, Object> collectParam,long id,long auxptyId,DynamicObject priceType) {
		DynamicObject cadPurpricesDO = BusinessDataServiceHelper.newDynamicObject("cad_purprices");
		// 取第一个未被占用的id
		while(true){
			if(keyIds.add(id)) {
				break;
			}else {
				id = id+1;
			}
		}
		cadPurpricesDO.set("id", id);
		cadPurpricesDO.set("material", collectParam.get("materialId"));
		cadPurpricesDO.set("pricerule", rule);
		cadPurpricesDO.set("createtime", new Date());
		// Callers here always pass 0, so no auxiliary property is set.
		cadPurpricesDO.set("auxpty", auxptyId);
		cadPurpricesDO.set("pricelisttype", priceType);
		DynamicObjectCollection pursupentrys = cadPurpricesDO.getDynamicObjectCollection(billEntryIden);
		List<Map<String,Object>> supplierEntrys = (List<Map<String,Object>>) collectParam.get("entry");
		if (supplierEntrys != null) {
	        for (Map<String, Object> supplierEntry : supplierEntrys) {
	        	Long supplierId = (Long) supplierEntry.get("supplierId");
	        	DynamicObject pursupentry = pursupentrys.addNew();
	        	// The entry id is set to the supplier id, and pkgResultData uses that entry id and
	        	// the seq to build the lookup key for fetched prices.
	        	pursupentry.set("id", supplierId);
	        	pursupentry.set("supplier", supplierDOMap.get(supplierId));
	        	pursupentry.set("quotaratio", supplierEntry.get("quotaRate"));
	        }
		}
        return cadPurpricesDO;
	}

	@Override
	public void initPricePluginPojo(PricePluginPojo pricePluginPojo) {
		// nothing to do
	}

	//matToManuPrice 手工
	@Override
	public void pkgResultData(List<PricePluginPojo> res, long currency, List<DynamicObject> purPricesDOList, Map<String, Object> featchPriceMap, Map<String,BigDecimal> matToManuPrice, long ruleId) {
		// Provides the default sub-element for the material fee element. Other elements are added
		// to this map lazily further down.
		Map<Long, Long> matFeeSubEleMap = this.getEleDefaultSubEleMap(ElementConstant.MATERIALFEE_ID, 773175492709890048L);
		for (DynamicObject purPrices : purPricesDOList) {
			PricePluginPojo pricePluginPojo = new PricePluginPojo();
			pricePluginPojo.setCurrency(currency);//本币
			pricePluginPojo.setMaterialId(purPrices.getLong("material"));
			pricePluginPojo.setAuxptyId(0L);
			BigDecimal amount = BigDecimal.ZERO;
			BigDecimal entrySum = BigDecimal.ZERO;
			DynamicObjectCollection pursupentry = purPrices.getDynamicObjectCollection(billEntryIden);
			String splitChar = "$$";
			List<Supplier> supplierList = new ArrayList<>();
			// Without supplier entries the key uses 0 for the entry id and seq, the supplier comes
			// from the fetched values, and the supplier takes the full quota of 100.
			if(pursupentry.isEmpty()){
				String key = jointKeyNoEnd(splitChar, purPrices.getString("id"), "0","0");
				amount = featchPriceMap.get(key + "unitprice") == null ? 
						BigDecimal.ZERO : (BigDecimal)featchPriceMap.get(key + "unitprice");
				amount = this.transformRate(currency, featchPriceMap, key, amount);
				Long supplierId = (Long) featchPriceMap.get(key + "supplier");
				// Drops the material when no supplier was fetched or the price is zero.
				if(supplierId == null || amount.compareTo(BigDecimal.ZERO) == 0) {
					continue;
				}
				Supplier supplier = new Supplier();
				supplier.setSupplierId(supplierId);
				supplier.setQuoaratio(new BigDecimal(100));
				entrySum = new BigDecimal(100);
				supplier.setUnitPrice(amount.setScale(priceprecision, RoundingMode.HALF_UP));
				supplier.setManualPrice(false);//是否手工指定
				Map<String, Object> extFieldMap = supplier.getExtFieldMap();
				extFieldMap.put("pricetype", featchPriceMap.get(key + "pricetype"));
				supplierList.add(supplier);
			} else{
				for (DynamicObject entry : pursupentry) {
					String key = jointKeyNoEnd(splitChar, purPrices.getString("id"), entry.getString("id"),entry.getString("seq"));
					BigDecimal unitPrice = featchPriceMap.get(key + "unitprice") == null ? BigDecimal.ZERO : (BigDecimal)featchPriceMap.get(key + "unitprice");
					unitPrice = this.transformRate(currency, featchPriceMap, key, unitPrice);
					boolean manualPrice = false;
					// A zero fetched price falls back to the manual price for the material, looked
					// up by the material id as a string, but only when isManualspecified is set.
					if(unitPrice.compareTo(BigDecimal.ZERO) == 0 && isManualspecified){
						unitPrice = matToManuPrice.get(purPrices.getString("material"));
						manualPrice = true;
					}
					// A skipped supplier's quota is left out of entrySum, so the remaining
					// suppliers are rescaled below to share 100.
					if(unitPrice == null || unitPrice.compareTo(BigDecimal.ZERO) == 0){
						continue;
					}
					entrySum = entrySum.add(entry.getBigDecimal("quotaratio"));
					
					Supplier supplier = new Supplier();
					supplier.setSupplierId(entry.getDynamicObject("supplier").getLong("id"));
					supplier.setQuoaratio(entry.getBigDecimal("quotaratio"));
					supplier.setUnitPrice(unitPrice.setScale(priceprecision, RoundingMode.HALF_UP));
					supplier.setManualPrice(manualPrice);
					Map<String, Object> extFieldMap = supplier.getExtFieldMap();
					extFieldMap.put("pricetype", featchPriceMap.get(key + "pricetype"));
					supplierList.add(supplier);
				}
			}
			BigDecimal quoaratioAdd = BigDecimal.ZERO;
			// Rescales quotas to sum exactly 100, and the last supplier takes the remainder.
			// Quotas 30 and 30 give entrySum 60, so the first gets 30 * 100 / 60 = 50 and the last
			// the remaining 50.
			for (int i = 0; i < supplierList.size(); i++) {
				Supplier supplier = supplierList.get(i);
				BigDecimal quoaratio = supplier.getQuoaratio();
				if(i == supplierList.size() - 1){
					supplier.setQuoaratio(new BigDecimal(100).subtract(quoaratioAdd));
				} else{
					BigDecimal num = new BigDecimal(100);
					BigDecimal mul = quoaratio.multiply(num).divide(entrySum,10,RoundingMode.HALF_UP);
					quoaratioAdd = quoaratioAdd.add(mul);
					supplier.setQuoaratio(mul);
				}
			}
			// The amount is reset because the earlier value was only the single-supplier price.
			// The weighted sum is rebuilt from the rescaled quotas.
			amount = BigDecimal.ZERO;
			pricePluginPojo.setSuppliers(supplierList);
			if(!pricePluginPojo.getSuppliers().isEmpty()) {
				for (Supplier supplier : pricePluginPojo.getSuppliers()) {
					if(entrySum.compareTo(BigDecimal.ZERO) > 0) {
						// Weighted price at scale 10. 10.00 at 50 plus 12.00 at 50 gives
						// 5 + 6 = 11.
						BigDecimal amountFactor = supplier.getUnitPrice().multiply(supplier.getQuoaratio()).divide(new BigDecimal(100), 10, RoundingMode.HALF_UP);
						amount = amount.add(amountFactor);
					}
				}
			}
			// 采购单价为0时跳过
			if(amount.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			// The stored amount is rounded to priceprecision, while the cost detail below keeps
			// the unrounded weighted amount.
			pricePluginPojo.setAmount(amount.setScale(priceprecision, RoundingMode.HALF_UP));
			this.initPricePlugin(pricePluginPojo);
			List<CostInfoDetail> costInfoDetailList = pricePluginPojo.getCostInfoDetailList();
			DynamicObject pricelisttype = purPrices.getDynamicObject("pricelisttype");
			// The element is null when the request had no price list type or the type is not in
			// the rule map.
			Long element = priceType2Element.get(pricelisttype);
			CostInfoDetail costInfoDetail = new CostInfoDetail();
			costInfoDetail.setPrice(amount);
			// The material element, or no element, uses the element and sub-element pair stored
			// for the material at indexes 0 and 1.
			if(element == null || element.equals(ElementConstant.MATERIAL_ID)) {
				Long[] longs = material2ElementArray.get(pricePluginPojo.getMaterialId());
        		costInfoDetail.setElement(longs[0]);
            	costInfoDetail.setSubElement(longs[1]);
			}else if(element.equals(ElementConstant.MATERIALFEE_ID)) {
            	costInfoDetail.setElement(element);
            	costInfoDetail.setSubElement(matFeeSubEleMap.get(element));
            }else {
            	// Loads the default sub-element for any other element once and caches it. If none
            	// is found, the material's own pair is used instead.
            	if(!matFeeSubEleMap.containsKey(element)) {
					matFeeSubEleMap.putAll(this.getEleDefaultSubEleMap(element, 0L));
				}
				if(kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(matFeeSubEleMap.get(element))) {
					Long[] longs = material2ElementArray.get(pricePluginPojo.getMaterialId());
					costInfoDetail.setElement(longs[0]);
	                costInfoDetail.setSubElement(longs[1]);
				}else {
					costInfoDetail.setElement(element);
					costInfoDetail.setSubElement(matFeeSubEleMap.get(element));
				}
            }
			costInfoDetailList.add(costInfoDetail);
			// The first result for a material goes to res, and each later one (from another price
			// list type) is merged into it.
			PricePluginPojo pricePluginPojoExist = material2Pojo.get(purPrices.getLong("material"));
			if(pricePluginPojoExist == null) {
				material2Pojo.put(purPrices.getLong("material"), pricePluginPojo);
				res.add(pricePluginPojo);
			}else {
				merge(pricePluginPojo,pricePluginPojoExist);
			}
		}
	}
	
	/**
	 * Uses only the first cost detail of the new result, which is the single detail pkgResultData
	 * adds. Its price is added to each existing detail with the same element, or the detail is
	 * appended, and the suppliers are appended as well.
	 */
	private void merge(PricePluginPojo pricePluginPojo,PricePluginPojo pricePluginPojoed) {
		List<CostInfoDetail> costInfoDetailListeds = pricePluginPojoed.getCostInfoDetailList();
		List<CostInfoDetail> costInfoDetailList = pricePluginPojo.getCostInfoDetailList();
		if(costInfoDetailList == null || costInfoDetailList.isEmpty()) {
			return;
		}
		boolean flag = false;
		CostInfoDetail costInfoDetail = costInfoDetailList.get(0);
		for (CostInfoDetail costInfoDetailed : costInfoDetailListeds) {
			if(costInfoDetailed.getElement()==costInfoDetail.getElement()) {
				costInfoDetailed.setPrice(costInfoDetailed.getPrice().add(costInfoDetail.getPrice()));
				flag = true;
			}
		}
		if(!flag) {
			costInfoDetailListeds.add(costInfoDetail);
		}
		pricePluginPojoed.getSuppliers().addAll(pricePluginPojo.getSuppliers());
	}
	
	/**
	 * Returns the sub-elements of every rate-setting entry for the cost type that has a standard
	 * rate above zero.
	 */
	private List<Object> getMoreZeroRateSetting(Long costType){
		QFilter filter = new QFilter("costtype","=",costType);
		filter.and(new QFilter("entryentity.stdrate",">",BigDecimal.ZERO));
		DynamicObjectCollection stdRateSettings = QueryServiceHelper.query("cad_stdratesetting",
				"entryentity.subelement subelement", new QFilter[] { filter });
		
		return DynamicObjectHelper.getFieldList(stdRateSettings, "subelement");
	}
}
