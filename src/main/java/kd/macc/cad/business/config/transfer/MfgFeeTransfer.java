/*
 * Builds a manufacturing-fee bill from one source business record, then fills in missing cost
 * objects across a finished batch. doTransfer either hands the record to a configured plugin or
 * walks the inherited field-mapping entries. Each entry copies or resolves a source value (mode
 * "0"), evaluates a formula (mode "1") or applies a fixed value (mode "2"). It then adds a derived
 * amount, audit, source-tracing and app-specific fields. Every finished pair goes into the
 * result's source-to-target map. doTransferAfter reads that map and calls
 * getMftorderEntryIdCostObjectMap, which also fills a key map that the caller passes in.
 */
package kd.macc.cad.business.config.transfer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.config.engine.AbstractBillTransfer;
import kd.macc.cad.business.config.engine.BillTransferResult;
import kd.macc.cad.business.config.engine.CollConifgParam;
import kd.macc.cad.business.config.service.CostConfigService;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.MfgfeeBillImportHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @className：MfgFeeTransfer 制造费用转换类
 */
public class MfgFeeTransfer extends AbstractBillTransfer {
	private static final Log logger = LogFactory.getLog(MfgFeeTransfer.class);

	/**
	 * Converts one source record and stores the pair in the result map; returning early at any
	 * point leaves no target for this record, so the record is skipped.
	 */
	@Override
	protected void doTransfer(DynamicObject bizBill, BillTransferResult result) {
		//插件处理方式
		String policyclass = collConfig.getString("plugin");
		// When a plugin class is configured, the plugin builds the target and none of the mapping
		// logic below runs.
		if(!CadEmptyUtils.isEmpty(policyclass)){
			DynamicObject targetBill = CostConfigService.doTransferForPlugin(bizBill,collConfig,fieldMappingEntryColl);
			result.getSrcAndTargetBillsMap().put(bizBill, targetBill);
			return;
		}

		// The "pct" app writes to its own fee entity; every other app uses the default one.
		String entity = "cad_mfgfeebill";
		if("pct".equals(context.getParam().getAppnum())){
			entity = "pct_mfgfee";
		}

		// The first mapping whose target is bookdate gives the source date field; it stays empty
		// when no such mapping exists, and it is later used to pick date-valid cost centers.
		String sourceDateField = "";
		for (DynamicObject field : fieldMappingEntryColl) {
			String costField = field.getString("costfield");
			if("bookdate".equals(costField)){
				sourceDateField = field.getString("sourcefield");
				break;
			}
		}
		Map<String, List<String>> flexFieldMap = context.getFlexFieldMap();
		Map<String, String> fieldEntityMap = context.getFieldEntityMap();

		DynamicObject mfgFeeBill = BusinessDataServiceHelper.newDynamicObject(entity);

		String sourceBillEntity = collConfig.getString("sourcebill.id");

		Map<String, List<DynamicObject>> costCenterSourceDataMap = context.getCostCenterSourceDataMap();

		// Holds the parsed assistant-accounting values of the record; it is cleared and re-read
		// for each mapping that uses entries.assgrp.
		LinkedHashMap<String, Object> vAssgrpValueMap = new LinkedHashMap<>(16);
		// Set when any mapping targets totalamount, so the automatic amount after the loop is used
		// only when no mapping supplies one.
		Boolean hasAmountField = false;
		for (DynamicObject field : fieldMappingEntryColl) {
			String costField = field.getString("costfield");
			String sourceField = field.getString("sourcefield");
		    String selectValue = field.getString("selectvalue");

		    if("totalamount".equals(costField)){
		    	hasAmountField = true;
			}

		    // The mapping's selectvalue chooses the mode: "0" takes a source field, "1" a formula,
		    // "2" a fixed value; any other value leaves the field unset.
		    switch (selectValue) {
		    	case "0":
		    		{
		    			// 将帐户辅助核算项的值转成目标字段值
		    			if("entries.assgrp".equals(sourceField)){
		    				vAssgrpValueMap.clear();
		    				// The assistant values arrive as a JSON string; when it is empty the
		    				// target field is left unset and the break below still skips the
		    				// plain-copy branch.
		    				String assgrpValue = bizBill.getString("assgrpValue");
		    				if(!StringUtils.isEmpty(assgrpValue)){
		    					vAssgrpValueMap = (LinkedHashMap) SerializationUtils.fromJsonString(assgrpValue, Map.class);
		    					// The target field's entity selects which flex fields are read
		    					// from the parsed values to produce a single id.
		    					String entityNum = fieldEntityMap.get(costField);
		    					List<String> flexFields = flexFieldMap.get(entityNum);
		    					long assgrpValueId = MfgfeeBillImportHelper.getFlexFieldValue(flexFields,vAssgrpValueMap);
		    					if("costcenter".equals(costField)){
		    						Date bizDate = bizBill.getDate(sourceDateField);
		    						DynamicObject costCenter;
		    						// 先取核算项对应的成本中心，值为空再取其他字段对应的成本中心
				    				if(CadEmptyUtils.isEmpty(assgrpValueId)){
				    					// Fallback order is work centre, then admin org, then
				    					// owning org. Each looks up the key "entity@id" in the
				    					// cost-center source data and picks the entry valid on the
				    					// record date; for example, work centre 123 gives the key
				    					// "mpdm_workcentre@123".
				    					flexFields = flexFieldMap.get("mpdm_workcentre");// 工作中心对应的成本中心
			    						long workCenterId = MfgfeeBillImportHelper.getFlexFieldValue(flexFields,vAssgrpValueMap);
			    						List<DynamicObject> costCenterSourceList = costCenterSourceDataMap.get("mpdm_workcentre" + "@" + workCenterId);
			    						costCenter = CostConfigService.getCostCenterBySrcBillDate(bizDate,costCenterSourceList);
			    						if(CadEmptyUtils.isEmpty(costCenter)){
			    							flexFields = flexFieldMap.get("bos_adminorg");// 行政组织对应的成本中心
			    							long adminOrgId = MfgfeeBillImportHelper.getFlexFieldValue(flexFields,vAssgrpValueMap);
			    							costCenterSourceList = costCenterSourceDataMap.get("bos_adminorg" + "@" + adminOrgId);
			    							costCenter = CostConfigService.getCostCenterBySrcBillDate(bizDate,costCenterSourceList);
			    						}
			    						if(CadEmptyUtils.isEmpty(costCenter)){
			    							flexFields = flexFieldMap.get("bos_org");// 所属组织对应的成本中心
			    							long orgId = MfgfeeBillImportHelper.getFlexFieldValue(flexFields,vAssgrpValueMap);
			    							costCenterSourceList = costCenterSourceDataMap.get("bos_org" + "@" + orgId);
			    							costCenter = CostConfigService.getCostCenterBySrcBillDate(bizDate,costCenterSourceList);
			    						}
		    						}else{
		    							// A non-empty assistant value is itself a cost-center id,
		    							// so the cost center is loaded directly.
		    							costCenter = BusinessDataServiceHelper.loadSingleFromCache(assgrpValueId, "bos_costcenter");
		    						}
		    						mfgFeeBill.set(costField, costCenter);
		    					}else if("lot".equals(costField)){
		    						if(!CadEmptyUtils.isEmpty(assgrpValueId)){
		    							DynamicObject bdLot = BusinessDataServiceHelper.loadSingleFromCache(assgrpValueId, "bd_lot", "number");
		    							// The lot field stores the lot number as text, or an empty
		    							// string when no lot is found for the id.
		    							mfgFeeBill.set(costField, bdLot == null ? "" : bdLot.getString("number"));
		    						}
		    					}else if("wbs".equals(costField)){
		    						if(!CadEmptyUtils.isEmpty(assgrpValueId)){
		    							DynamicObject wbs = BusinessDataServiceHelper.loadSingleFromCache(assgrpValueId, "bd_wbs");
		    							mfgFeeBill.set(costField, wbs);
	    							} 
		    					}else if("projectnumber".equals(costField)){
	    							if(!CadEmptyUtils.isEmpty(assgrpValueId)){
	    								DynamicObject project = BusinessDataServiceHelper.loadSingleFromCache(assgrpValueId, "bd_project");
		    							mfgFeeBill.set(costField, project);
	    							}
		    					}else {
		    						// Targets with no special handling receive the raw id taken
		    						// from the assistant values.
		    						mfgFeeBill.set(costField, assgrpValueId);
								}
		    				}
		    				break;
		    			}
		    			// For ordinary source fields the service resolves the cost center, using
		    			// the record date field and the configured cost-center type map.
		    			if("costcenter".equals(costField)){
							DynamicObject costCenter = CostConfigService.getCostCenterBySrcBill(bizBill,sourceField,costCenterSourceDataMap,null,sourceDateField,costCenterTypeAndSourceFieldMap);
							mfgFeeBill.set(costField, costCenter);
						}else if("wbs".equals(costField)){
							// WBS and project are loaded only when the source holds a non-null id
							// whose text is non-empty; otherwise the target stays unset.
							Object wbsId = bizBill.get(sourceField);
	    					if(wbsId != null && !CadEmptyUtils.isEmpty(wbsId.toString())){
	    						DynamicObject wbs = BusinessDataServiceHelper.loadSingleFromCache(wbsId, "bd_wbs");
	    						mfgFeeBill.set(costField, wbs);
	    					}
	    				}else if("projectnumber".equals(costField)){
	    					Object projectNumberId = bizBill.get(sourceField);
	    					if(projectNumberId != null && !CadEmptyUtils.isEmpty(projectNumberId.toString())){
	    						DynamicObject project = BusinessDataServiceHelper.loadSingleFromCache(projectNumberId, "bd_project");
	    						mfgFeeBill.set(costField, project);
	    					}
	    				}else {
	    					// All other targets copy the source value unchanged.
	    					mfgFeeBill.set(costField, bizBill.get(sourceField));
	    				}
		    			break;
		    		}
		    	case "1":
		    		{
		    			// A mapping without a formula is skipped, and the loop moves on to the
		    			// next entry.
		    			String formulaStr = field.getString("formula");
		    			if (CadEmptyUtils.isEmpty(formulaStr)) {
		    				continue;
		    			}
		    			// 目标字段对应的源数据中需要的字段
				        Set<String> formulaFields = formulaFieldMap.get(costField);
		    			Object value = null;
		                try {
		                	value = CostConfigService.execExcelFormula(bizBill, formulaStr, formulaFields);
		                } catch (Exception e) {
		                    Map<String, Object> msg = new HashMap<>(2);
		                    // A formula failure records a message naming the field and the error,
		                    // then abandons the whole record.
		                    msg.put("tip", String.format(ResManager.loadKDString("字段“%1$s”取值失败，请检查计算公式是否正确，错误信息：%2$s。", "MfgFeeTransfer_1", "macc-cad-business", new Object[0]), costField, e));
		                    result.getErrorMsgList().add(msg);
		                    return;
		                }
		                // A formula that yields null leaves the field unset instead of clearing
		                // it.
		                if (value == null) {
		                    continue;
		                }
		                mfgFeeBill.set(costField, value);
		                break;
		    		}
		    	case "2":
		    		{
		    			if("costcenter".equals(costField)){
		    				DynamicObject fixedCostCenter = field.getDynamicObject("sourcedata");
		    				if(fixedCostCenter != null) {
		    					// 验证固定值的成本中心是否符合当前方案的成本中心范围
		    					Long[] costCenterIds = context.getParam().getCostCenterIds();
		    					// When the scheme limits cost centers and the fixed one is outside
		    					// that list, the record is skipped and only logged; a null or
		    					// empty list means there is no limit.
		    					if(costCenterIds != null && costCenterIds.length > 0 && !Arrays.asList(costCenterIds).contains(fixedCostCenter.getLong("id"))) {
		    						logger.info("成本中心固定值{}不在当前方案成本中心范围内，跳过该单据转换",fixedCostCenter.getLong("id"));
		    						return;
		    					}
		    				}
		    				mfgFeeBill.set(costField, fixedCostCenter);
		    			}else{
		    				// Fixed values for other fields are set by the id of the configured
		    				// source data.
		    				mfgFeeBill.set(costField, field.get("sourcedata_id"));
		    			}
		    			break;
		    		}
			default:
				break;
		    }
		}

		// 未映射金额字段时自动取值
		if(!hasAmountField){
			// The amount types form a comma-separated list, and blank items are dropped; for
			// example "A,,B" gives [A, B]. The voucher debit/credit amount for these types becomes
			// totalamount.
			String amountTypes = collConfig.getString("expenseitemamt");
			if(!CadEmptyUtils.isEmpty(amountTypes)){
				String[] amountTypeArr = amountTypes.split(",");
				List<String> amountTypeList = new ArrayList<>();
				for(String amountType : amountTypeArr){
					if(!StringUtils.isEmpty(amountType)){
						amountTypeList.add(amountType);
					}
				}
				BigDecimal voucherDcAmount = MfgfeeBillImportHelper.getVoucherDcAmount(bizBill, amountTypeList);
				mfgFeeBill.set("totalamount", voucherDcAmount);
			}
		}

		CollConifgParam collConifgParam = (CollConifgParam) context.getParam();

		mfgFeeBill.set("appnum",collConifgParam.getAppnum());
		// The bill is created directly in status "C", with creator and modifier both set to the
		// current user.
		mfgFeeBill.set("billstatus","C");
		mfgFeeBill.set("creator", RequestContext.get().getCurrUserId());
		mfgFeeBill.set("createtime", new Date());
		mfgFeeBill.set("modifier", RequestContext.get().getCurrUserId());
		mfgFeeBill.set("modifytime", new Date());
		mfgFeeBill.set("org", collConifgParam.getCalOrgId());
		long costAccountId = collConifgParam.getCostAccountId();
		mfgFeeBill.set("costaccount", costAccountId);
		mfgFeeBill.set("srcbillid", bizBill.getLong("id"));
		// The source bill number comes from billno when present, otherwise from number.
		if(bizBill.containsProperty("billno")){
			mfgFeeBill.set("srcbillnum", bizBill.getString("billno"));
		}else if(bizBill.containsProperty("number")){
			mfgFeeBill.set("srcbillnum", bizBill.getString("number"));
		}
		// Only one entry reference is kept: voucherentry text wins, then subentryId, then entryId.
		// The unused one keeps its default of "" or 0.
		long srcBillEntryId = 0;
		String voucherEntry = "";
		if(bizBill.containsProperty("voucherentry")){
			voucherEntry = bizBill.getString("voucherentry");
		}else if(bizBill.containsProperty("subentryId")){
			srcBillEntryId = bizBill.getLong("subentryId");
		}else if(bizBill.containsProperty("entryId")){
			srcBillEntryId = bizBill.getLong("entryId");
		}

		// 账户
		if(bizBill.containsProperty("accountId")){
			mfgFeeBill.set("account", bizBill.getLong("accountId"));
		}
		mfgFeeBill.set("voucherentry", voucherEntry);
		mfgFeeBill.set("srcbillentryid", srcBillEntryId);
		mfgFeeBill.set("srcbilltype", sourceBillEntity);
		mfgFeeBill.set("sourcetype", "CONFIG");
		mfgFeeBill.set("collconfig", collConfig.getLong("id"));
		// The "pct" app needs project-related fields, while other apps get import-scheme and
		// outsourcing fields.
		if("pct".equals(context.getParam().getAppnum())){
			if("cad_mfgfeeallocco".equals(sourceBillEntity)){
				// For allocation sources, a WBS whose ischeck flag is false is replaced by its
				// accounting WBS.
				if(mfgFeeBill.get("wbs") != null){
					DynamicObject wbs = (DynamicObject) mfgFeeBill.get("wbs");
					// ischeck为否时取核算wbs
					if(!wbs.getBoolean("ischeck")){
						mfgFeeBill.set("wbs", wbs.getDynamicObject("acctwbs"));
					}
				}
			}
			// Project currency and exchange-rate table are taken from the project only when no
			// mapping already filled them.
			if(mfgFeeBill.get("projectcny") == null && mfgFeeBill.get("projectnumber") != null){
				DynamicObject project = (DynamicObject) mfgFeeBill.get("projectnumber");
				mfgFeeBill.set("projectcny", project.getLong("currency.id"));
			}
			if(mfgFeeBill.get("exratetable") == null && mfgFeeBill.get("projectnumber") != null){
				DynamicObject project = (DynamicObject) mfgFeeBill.get("projectnumber");
				mfgFeeBill.set("exratetable", project.getLong("exratetable.id"));
			}
			// With no mapped exchange date, the book date is used.
			if(mfgFeeBill.get("exchdate") == null){
				mfgFeeBill.set("exchdate", mfgFeeBill.get("bookdate"));
			}
			mfgFeeBill.set("convermethod","DIRECT");
			mfgFeeBill.set("posttype",collConfig.getString("posttype"));
		}else{
			// Outside "pct" the collection config id is also recorded as the import scheme id.
			mfgFeeBill.set("impschid", collConfig.getLong("id"));
			mfgFeeBill.set("source", SysParamEnum.COMPTYPE_SYS.getValue());
			
			String srcDataType = collConfig.getString("srcdatatype");
			// Only processing-fee and freight-fee data types set an outsourcing type, "A" and "B";
			// other types leave it unset.
			if("processfee".equals(srcDataType)){// 处理费
				mfgFeeBill.set("outsourcetype", "A");
			}else if("freightfee".equals(srcDataType)){// 运杂费
				mfgFeeBill.set("outsourcetype", "B");
			}
		}
		result.getSrcAndTargetBillsMap().put(bizBill, mfgFeeBill);
	}

	/**
	 * Runs once per batch, after every record has been converted, to fill cost objects that the
	 * mappings left empty.
	 */
	@Override
	protected void doTransferAfter(BillTransferResult result) {
		super.doTransferAfter(result);
		Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = result.getSrcAndTargetBillsMap();
		if(CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
			return;
		}
		// 源单为应付单且目标单没有成本对象时，根据核心单据反查订单分录对应的生产订单分录id，再反查成本对象，赋值给制造费用的成本对象
		String billType = "";
		Long org = 0L;
		// 查询第一个不为空的字段即可
		for(Map.Entry<DynamicObject, DynamicObject> dynamicObjectEntry : srcAndTargetBillsMap.entrySet()){
			DynamicObject srcBill = dynamicObjectEntry.getKey();
			DynamicObject targetBill = dynamicObjectEntry.getValue();
			if (CadEmptyUtils.isEmpty(billType) && srcBill != null){
				billType = srcBill.getString("billtype");
			}
			if(CadEmptyUtils.isEmpty(org) && targetBill != null){
				org = targetBill.getLong("org");
			}
			if(!CadEmptyUtils.isEmpty(billType) && !CadEmptyUtils.isEmpty(org)){
				// 单据类型和组织都已取到
				break;
			}
		}
		// 只有应付单才处理
		if("ap_finapbill".equals(billType) || "ap_busbill".equals(billType)){
			// Filled by the helper with "purchase order number@row" to production-order entry id,
			// and matched here against the core bill number and row of each source.
			Map<String, Long> billNoSeqMftOrderEntryIdMap = new HashMap<>();
			// 生产订单分录id -> 成本对象
			Map<Long,DynamicObject> mftorderEntryIdCostObjectMap = getMftorderEntryIdCostObjectMap(org,srcAndTargetBillsMap,billNoSeqMftOrderEntryIdMap);
			// 修改制造费用的成本对象字段
			for(Map.Entry<DynamicObject, DynamicObject> dynamicObjectEntry : srcAndTargetBillsMap.entrySet()){
				DynamicObject srcBill = dynamicObjectEntry.getKey();
				DynamicObject targetBill = dynamicObjectEntry.getValue();
				String orderObjKey = srcBill.getString("corebillno") + "@" + srcBill.getString("corebillentryseq");
				// A cost object is set only when the target still lacks one and its key was found.
				// It may be set to null when no audited cost object exists for that
				// production-order entry.
				if(targetBill.get("costobject") == null && billNoSeqMftOrderEntryIdMap.containsKey(orderObjKey)){
					Long mftOrderEntryId = billNoSeqMftOrderEntryIdMap.get(orderObjKey);
					targetBill.set("costobject", mftorderEntryIdCostObjectMap.get(mftOrderEntryId));
				}
			}
		}
	}

	/**
	 * Maps production-order entry ids to audited cost objects of the given org. Along the way it
	 * writes "bill number@row" to production-order entry id into the caller's map, reading links
	 * from both purchase and outsourced purchase orders.
	 */
	private Map<Long,DynamicObject> getMftorderEntryIdCostObjectMap(Long org,Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,Map<String,Long> billNoSeqMftOrderEntryIdMap){
		Map<Long,DynamicObject> mftorderEntryIdCostObjectMap = new HashMap<>(50);
		Set<Long> srcBillIds = new HashSet<>(50);
		Set<Long> seqIds = new HashSet<>(50);
		// 获取需要查询的核心单据信息
		for(Map.Entry<DynamicObject, DynamicObject> dynamicObjectEntry : srcAndTargetBillsMap.entrySet()){
			DynamicObject srcBill = dynamicObjectEntry.getKey();
			DynamicObject targetBill = dynamicObjectEntry.getValue();
			Object costobject = targetBill.get("costobject");
			// A target that already has a cost object is skipped, so only bills lacking one are
			// looked up.
			if(costobject != null){
				// 已经有成本对象了就不再赋值
				continue;
			}
			// Bill ids and entry ids go into separate sets, so a purchase order row matches when
			// its bill id and its entry id each appear in their own set.
			srcBillIds.add(srcBill.getLong("corebillid"));
			seqIds.add(srcBill.getLong("corebillentryid"));
		}
		// When every target already has a cost object, nothing is queried and the caller's key map
		// stays empty.
		if(srcBillIds.isEmpty()){
			return mftorderEntryIdCostObjectMap;
		}
		// 采购订单
		QFilter outFilter = new QFilter("id","in",srcBillIds);
		outFilter.and("billentry.id","in",seqIds);
		outFilter.and("billstatus","=","C");
		// Both order queries keep only status "C" orders and read each row's linked
		// production-order entry id.
		DynamicObjectCollection omMftOrderDynamicObj = QueryServiceHelper.query("pm_purorderbill",
				"billno,billentry.seq as seq,billentry.mftorderentryseq as omseq,billentry.mftordernumber as ombillno,billentry.mftorderid ombillid,billentry.mftorderentryid ombillentryid", outFilter.toArray());
		// 委外采购订单
		QFilter pomFilter = new QFilter("id","in",srcBillIds);
		pomFilter.and("billentry.id","in",seqIds);
		pomFilter.and("billstatus","=","C");
		DynamicObjectCollection pomMftOrderDynamicObj = QueryServiceHelper.query("pm_om_purorderbill",
				"billno as billno,billentry.seq as seq,billentry.mftorderentryseq as pomseq,billentry.mftordernumber as pombillno,billentry.mftorderid pombillid,billentry.mftorderentryid pombillentryid", pomFilter.toArray());
		// 单据编号@行号与生产订单分录id对照
		Set<Long> objSrcBillEntryIds = new HashSet<>(50);
		for(DynamicObject dynamicObject : omMftOrderDynamicObj){
			String key = dynamicObject.getString("billno") + "@" + dynamicObject.getString("seq");
			long omBillEntryId = dynamicObject.getLong("ombillentryid");
			// When both order kinds produce the same number@row key, the outsourced order
			// processed later overwrites the entry.
			billNoSeqMftOrderEntryIdMap.put(key, omBillEntryId);
			objSrcBillEntryIds.add(omBillEntryId);
		}
		for(DynamicObject dynamicObject : pomMftOrderDynamicObj){
			String key = dynamicObject.getString("billno") + "@" + dynamicObject.getString("seq");
			long pomBillEntryId = dynamicObject.getLong("pombillentryid");
			billNoSeqMftOrderEntryIdMap.put(key, pomBillEntryId);
			objSrcBillEntryIds.add(pomBillEntryId);
		}
		// 查询成本对象
		QFilter costObjectFilter = new QFilter("billstatus","=","C");
		costObjectFilter.and("org","=",org);
		costObjectFilter.and("probill", "in", objSrcBillEntryIds);
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_costobject",
				"id,probill,srcbillnumber,srcbillrow,costcenter,costcenter.orgduty.number AS orgduty,isoutsource", costObjectFilter.toArray());
		if(dynamicObjects != null && dynamicObjects.size() > 0){
			for(DynamicObject dynamicObject : dynamicObjects){
				long proBillEntryId = dynamicObject.getLong("probill");
				// When several cost objects share one production-order entry, the last row
				// returned is kept.
				mftorderEntryIdCostObjectMap.put(proBillEntryId,dynamicObject);
			}
		}
		return mftorderEntryIdCostObjectMap;
	}

}
