/*
 * Builds a cad_factnedoutputbill target record from each source business bill row, following the
 * inherited import configuration and its field-mapping entries, and stores each source/target pair
 * in the transfer result. Each mapping entry fills one target field by a direct field copy, an
 * evaluated formula or a constant, and a dotted target field writes into the first row of an entry
 * collection. When the configuration names a plugin, the plugin builds the whole target instead.
 * After the transfer, the bgparam key isProductTJoinToSide can turn every joint product (type A)
 * into a by-product (type B).
 */
package kd.macc.cad.business.config.transfer;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.config.engine.AbstractBillTransfer;
import kd.macc.cad.business.config.engine.BillTransferResult;
import kd.macc.cad.business.config.service.CostConfigService;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

public class FactOutPutTransfer extends AbstractBillTransfer {

	private static Log logger = LogFactory.getLog(FactOutPutTransfer.class);
	
	/**
	 * Runs the inherited post-transfer step first, then adjusts product types on the target bills
	 * collected by doTransfer.
	 */
	@Override
	public void doTransferAfter(BillTransferResult result) {
		super.doTransferAfter(result);
		Map<DynamicObject, DynamicObject> srcMap = result.getSrcAndTargetBillsMap();
		Collection<DynamicObject> factDyns = srcMap.values();
		setProductTypeJoinToSide(factDyns);
		
		
	}
	/**
	 * Changes the target bills in place. The flag is read once per call, not once per bill.
	 */
	private void setProductTypeJoinToSide(Collection<DynamicObject> factDyns) {
		// If no parameter row exists, the default "0" keeps product types unchanged. Only the
		// exact string "1" turns the change on.
		String val = "0";
		QFilter filter = new QFilter("key", "=", "isProductTJoinToSide");
		DynamicObject param = QueryServiceHelper.queryOne("cad_bgparam", "value", new QFilter[]{filter});
		if (param != null) {
			val = param.getString("value");
		}
		if (!"1".equals(val)) {
			return;
		}
		logger.info("完工产量归集引入时设置联产品为副产品处理");
		for (DynamicObject dyn : factDyns) {
			String productType = dyn.getString("producttype");
			// Only type "A" is rewritten to "B". Every other value, including null, stays as it
			// is.
			if ("A".equals(productType)) {
				dyn.set("producttype", "B");
			} 
		}
	}

	/**
	 * Adds at most one entry to the source/target map for each source row. A row that is filtered
	 * out or whose formula fails returns early and adds nothing.
	 */
	@Override
	protected void doTransfer(DynamicObject bizBill, BillTransferResult result) {
		//如果引入与转换配置配置了对接的插件，则通过插件来处理
		String policyclass = collConfig.getString("plugin");
		// A configured plugin takes over the whole mapping, and the header defaults set further
		// down are not applied to its result.
		if (!CadEmptyUtils.isEmpty(policyclass)) {
			DynamicObject targetBill = CostConfigService.doTransferForPlugin(bizBill, collConfig, fieldMappingEntryColl);
			result.getSrcAndTargetBillsMap().put(bizBill, targetBill);
			return;
		}
		// Finds the source field mapped to bookdate so the cost-center lookup can date its match.
		// The value stays empty if no entry maps bookdate.
		String sourceDateField = "";//获取映射规则中配置的引入日期对应的源单字段
		for (DynamicObject field : fieldMappingEntryColl) {
			String costField = field.getString("costfield");//目标单据字段
			if ("bookdate".equals(costField)) {//引入与转换-引入日期
				sourceDateField = field.getString("sourcefield");
				break;
			}
		}
		
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("cad_factnedoutputbill");
		DynamicObject factOutPut = BusinessDataServiceHelper.newDynamicObject("cad_factnedoutputbill");
		// Gives the new bill its own long id up front, because it is built in memory rather than
		// loaded.
		factOutPut.set("id", ID.genLongId());
		String sourceBillEntity = collConfig.getString("sourcebill.id");
		for (DynamicObject field : fieldMappingEntryColl) {
			String costField = field.getString("costfield");//目标单据字段
			String sourceField = field.getString("sourcefield");//获取来源 源单字段
			String selectvalue = field.getString("selectvalue");//数据获取规则：0-字段映射，1-计算公式，2-常量
			switch (selectvalue) {
				case "0":
					// Splits a dotted target such as "entryentity.qty" into the entry
					// "entryentity" and the field "qty". Every entry-level mapping shares the same
					// first row, which is created on first use.
					if (costField!=null && costField.contains(".")) {
						String entryEtity = costField.split("\\.")[0];
						String entryField = costField.split("\\.")[1];
						DynamicObjectCollection entryObjects = factOutPut.getDynamicObjectCollection(entryEtity);
						DynamicObject row = null;
						if(CadEmptyUtils.isEmpty(entryObjects)) {
							row = entryObjects.addNew();
						} else {
							row = entryObjects.get(0);
						}
						if ("costobject".equals(entryField)) {
							// A null source value becomes 0L so the cache lookup still runs. Only
							// a cost object with status "C" is kept, and any other result clears
							// the field.
							Object costObjectId = bizBill.get(sourceField) == null ? 0L : bizBill.get(sourceField);
							DynamicObject costObject = BusinessDataServiceHelper.loadSingleFromCache(costObjectId,
									EntityMetadataCache.getDataEntityType("cad_costobject"));
							if (costObject!=null && "C".equals(costObject.getString("billstatus"))) {
								row.set(entryField, costObject);
								row.set(entryField + "_id", costObject.getPkValue());
							} else {
								row.set(entryField, null);
							}
						} else {
							// For basedata properties, the same source value is written to both
							// the field and its _id companion.
							if (dataEntityType.findProperty(entryField) instanceof BasedataProp) {
								row.set(entryField, bizBill.get(sourceField));
								row.set(entryField + "_id", bizBill.get(sourceField));
							} else {
								row.set(entryField, bizBill.get(sourceField));
							}
						}
					} else {
						if ("costcenter".equals(costField)) {
							DynamicObject costCenter = CostConfigService.getCostCenterBySrcBill(bizBill,
									sourceField, context.getCostCenterSourceDataMap(), null, sourceDateField,costCenterTypeAndSourceFieldMap);
							//旧用户且升级后是否归集此种单据
							Map<String, List<Long>> billRangeMap = context.getBillRangeMap();
							Boolean isOldUser = context.isOldUser();
							// Old users collect this source bill type only for the cost centers
							// listed in its bill range. A cost center outside that list drops the
							// whole row. A null cost center is not filtered here.
							if (isOldUser) {
								List<Long> ccsIds = billRangeMap.get(sourceBillEntity);
								if (!(costCenter == null || ccsIds.contains(costCenter.getLong("id")))) {
									logger.info("成本中心ID：{}，不归集源单类型为{}的单据", costCenter.getLong("id"), sourceBillEntity);
									return;
								} 
							} 
							factOutPut.set(costField, costCenter);
							// A missing cost center is stored as id 0 rather than null.
							factOutPut.set(costField + "_id", costCenter == null ? 0L : costCenter.getLong("id"));
						} else if ("material".equals(costField)) {
							factOutPut.set(costField, bizBill.get(sourceField));
							factOutPut.set(costField + "_id", bizBill.get(sourceField));
						} else {
							if (dataEntityType.findProperty(costField) instanceof BasedataProp) {
								factOutPut.set(costField, bizBill.get(sourceField));
								factOutPut.set(costField + "_id", bizBill.get(sourceField));
							} else {
								factOutPut.set(costField, bizBill.get(sourceField));
							}
						}
					}
					break;
				
				case "1":
					String formulaStr = field.getString("formula");//获取公式
					if (CadEmptyUtils.isEmpty(formulaStr)) {
						// Inside the switch, continue skips to the next mapping entry. An empty
						// formula or a null result leaves the target field unset.
						continue;
					}
					// The field set that the formula may reference is taken from the precomputed
					// map for this target field.
					Set<String> formulaFields = formulaFieldMap.get(costField);
					Object value = null;
					try {
						value = CostConfigService.execExcelFormula(bizBill, formulaStr, formulaFields);
					} catch (Exception e) {
						Map<String, Object> msg = new HashMap<>(2);
						msg.put("tip", String.format(ResManager.loadKDString("字段“%1$s”取值失败，请检查计算公式是否正确，错误信息：%2$s。",
								"FactOutPutTransfer_1", "macc-cad-business", new Object[0]), costField, e));
						result.getErrorMsgList().add(msg);
						// Any formula exception records a message that names the field and the
						// cause, then abandons this source row.
						return;
					}
					if(value == null) {
						continue;
					}
					
					if (costField!=null && costField.contains(".")) {
						String entryEtity = costField.split("\\.")[0];
						String entryField = costField.split("\\.")[1];
						DynamicObjectCollection entryObjects = factOutPut.getDynamicObjectCollection(entryEtity);
						DynamicObject row = null;
						if(CadEmptyUtils.isEmpty(entryObjects)) {
							row = entryObjects.addNew();
						} else {
							row = entryObjects.get(0);
						}
						row.set(entryField, value);
					} else {
						factOutPut.set(costField, value);
					}
					break;
				case "2":
					// Constant mappings read the configured value from the entry's own sourcedata.
					// Apart from costobject and costcenter, the _id form is used as the value.
					if (costField!=null && costField.contains(".")) {
						String entryEtity = costField.split("\\.")[0];
						String entryField = costField.split("\\.")[1];
						DynamicObjectCollection entryObjects = factOutPut.getDynamicObjectCollection(entryEtity);
						DynamicObject row = null;
						if(CadEmptyUtils.isEmpty(entryObjects)) {
							row = entryObjects.addNew();
						} else {
							row = entryObjects.get(0);
						}
						if ("costobject".equals(entryField)) {
							row.set(entryField, field.get("sourcedata"));
						} else {
							if (dataEntityType.findProperty(entryField) instanceof BasedataProp) {
								row.set(entryField, field.get("sourcedata_id"));
								row.set(entryField + "_id",field.get("sourcedata_id"));
							} else {
								row.set(entryField, field.get("sourcedata_id"));
							}
						}
					} else {
						if ("costcenter".equals(costField)) {
							Map<String, List<Long>> billRangeMap = context.getBillRangeMap();
							Boolean isOldUser = context.isOldUser();
							if (isOldUser) {
								List<Long> ccsIds = billRangeMap.get(sourceBillEntity);
								// The same old-user range check applies to a constant cost center.
								// It checks the configured id and skips the check when no
								// sourcedata object is set.
								long costCenterId = field.getLong("sourcedata_id");
								if(!(field.get("sourcedata") == null || ccsIds.contains(costCenterId))) {
									logger.info("成本中心ID：{}，不归集源单类型为{}的单据", costCenterId, sourceBillEntity);
									return;
								} 
							} 
							factOutPut.set(costField, field.get("sourcedata"));
						} else {
							if (dataEntityType.findProperty(costField) instanceof BasedataProp) {
								factOutPut.set(costField, field.get("sourcedata_id"));
								factOutPut.set(costField + "_id", field.get("sourcedata_id"));
							} else {
								factOutPut.set(costField, field.get("sourcedata_id"));
							}
						}
					}
					break;
				default:
					break;
			}
		}
		// These header fields come from the run parameters and source keys, and they are set after
		// the mapping, so they replace any mapped values.
		factOutPut.set("appnum", context.getParam().getAppnum());
		factOutPut.set("sourcebill", bizBill.get("id"));
		factOutPut.set("sourcebillentry", bizBill.get("entryId"));
		factOutPut.set("org_id", context.getParam().getCalOrgId());
		factOutPut.set("org", context.getParam().getCalOrgId());
		factOutPut.set("billstatus", "C");
		factOutPut.set("collconfig", collConfig.getLong("id"));
		//单号：源单号-分录序号-分录ID后5位
		factOutPut.set("billno", bizBill.getString("billno").concat("-").concat(bizBill.getString("entryseq")).concat("-")
				.concat(bizBill.getString("entryId").substring(bizBill.getString("entryId").length() - 5)));
		// Inventory organization is copied only when the source row carries an invOrg property.
		if (bizBill.containsProperty("invOrg")) {
			factOutPut.set("invorg", bizBill.getLong("invOrg"));
		}
		factOutPut.set("srcbilltype", bizBill.getString("billtype"));
		// Keeps a mapped nsrcauditdate and falls back to the source audit date only when none was
		// mapped.
		if (factOutPut.get("nsrcauditdate") == null) {
			factOutPut.set("nsrcauditdate", bizBill.getDate("auditdate"));
		}
		factOutPut.set("completetype", "CONFIG");
		//以上源单类型按审核日期与记账日期取价格日期作为源单审核日期
		if ("im_mdc_mftmanuinbill".equals(sourceBillEntity) || "im_mdc_mftreturnbill".equals(sourceBillEntity)
				|| "im_mdc_omcmplinbill".equals(sourceBillEntity) || "im_productinbill".equals(sourceBillEntity)) {
			factOutPut.set("srcauditdate", DateUtils.getPriceDate(bizBill.getDate("auditdate"), bizBill.getDate("bookdate")));
		}
		factOutPut.set("collcostaccount", context.getParam().getCostAccountId());
		factOutPut.set("collcostaccount_id", context.getParam().getCostAccountId());
		// Registers the finished target so that doTransferAfter can post-process it.
		result.getSrcAndTargetBillsMap().put(bizBill, factOutPut);
	}
	

}
