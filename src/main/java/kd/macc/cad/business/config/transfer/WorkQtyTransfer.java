/*
 * Turns one source business bill into a work-quantity collection bill (sca_workqtycollec), or
 * hands the conversion to CostConfigService when the config names a plugin. The mapping loop fills
 * header or single-row entry fields by mode: field mapping, formula or constant. Header values
 * from the run parameters, the collection config and the current request user and time are stamped
 * afterwards. The source/target pair is then stored in the result. A formula failure instead adds
 * an error tip and records no pair.
 */
package kd.macc.cad.business.config.transfer;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.business.config.engine.AbstractBillTransfer;
import kd.macc.cad.business.config.engine.BillTransferResult;
import kd.macc.cad.business.config.engine.CollConifgParam;
import kd.macc.cad.business.config.service.CostConfigService;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 工作量单据转换
 *
 */
public class WorkQtyTransfer extends AbstractBillTransfer {

	/**
	 * Ends with either a source/target pair or an error tip in result.
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void doTransfer(DynamicObject bizBill, BillTransferResult result) {

		String policyclass = collConfig.getString("plugin");
		
		//政策类
		if (!CadEmptyUtils.isEmpty(policyclass)) {
            DynamicObject targetBill = CostConfigService.doTransferForPlugin(bizBill,
                    collConfig, fieldMappingEntryColl);
			result.getSrcAndTargetBillsMap().put(bizBill, targetBill);
			return;
		}
		
		// The first mapping targeting bizdate supplies the date field for cost center lookups. It
		// stays "" if there is none.
		String sourceDateField = "";
		for (DynamicObject field : fieldMappingEntryColl) {
			String costField = field.getString("costfield");
			if ("bizdate".equals(costField)) {
                // 业务日期
				sourceDateField = field.getString("sourcefield");
				break;
			}
		}

		DynamicObject workQtyBill = BusinessDataServiceHelper.newDynamicObject("sca_workqtycollec");

		for (DynamicObject field : fieldMappingEntryColl) {
			String costField = field.getString("costfield");
			String sourceField = field.getString("sourcefield");
			String selectValue = field.getString("selectvalue");
			// Mappings without a target field are skipped before the mode switch.
			if (costField == null) {
				continue;
			}
			switch (selectValue) {
			case "0":
                // 字段映射
				if (costField.contains(".")) {
					// 分录
					String entryEntity = costField.split("\\.")[0];
					String entryField = costField.split("\\.")[1];
					DynamicObjectCollection entryObjects = workQtyBill.getDynamicObjectCollection(entryEntity);
					// As with the other entries, all mappings into one entry share its first row,
					// created on first use.
					DynamicObject row;
					if (CadEmptyUtils.isEmpty(entryObjects)) {
						row = entryObjects.addNew();
					} else {
						row = entryObjects.get(0);
					}

					// Only a cost object with billstatus "C" is kept; the field receives the loaded
					// object and its "_id" the object's id.
					if ("costobject".equals(entryField)) {
						Object costObjectId = bizBill.get(sourceField) == null ? 0L : bizBill.get(sourceField);
						DynamicObject costObject = BusinessDataServiceHelper.loadSingleFromCache(costObjectId, EntityMetadataCache.getDataEntityType("cad_costobject"));
						if (costObject != null && "C".equals(costObject.getString("billstatus"))) {
							row.set(entryField, costObject);
                            row.set(entryField + "_id",costObject.getPkValue());
						} else {
							row.set(entryField, null);
						}
					} else if (costField.contains("costcenter")) {
						// This branch matches any target field name containing "costcenter", not
						// only an exact match. The cost center is resolved from the source field
						// and the bizdate source field.
						DynamicObject costCenter = CostConfigService.getCostCenterBySrcBill(bizBill, sourceField, this.context.getCostCenterSourceDataMap(), null, sourceDateField,
								this.costCenterTypeAndSourceFieldMap);
						row.set(entryField, costCenter);
                    } else if(costField.contains("material")) {
						// A null material id becomes 0L for the cached load from bd_material. When
						// nothing is found the field is cleared.
						Object matId = bizBill.get(sourceField) == null ? 0L : bizBill.get(sourceField);
                        DynamicObject mat = BusinessDataServiceHelper.loadSingleFromCache(matId, EntityMetadataCache.getDataEntityType("bd_material"));
                        if(mat != null){
                            row.set(entryField, mat);
                            row.set(entryField + "_id",mat);
						} else {
                            row.set(entryField, null);
						}

					} else {
						row.set(entryField, bizBill.get(sourceField));
					}
				} else {
					if (costField.contains("costcenter")) {
						DynamicObject costCenter = CostConfigService.getCostCenterBySrcBill(bizBill, sourceField, this.context.getCostCenterSourceDataMap(), null, sourceDateField,
								this.costCenterTypeAndSourceFieldMap);
						workQtyBill.set(costField, costCenter);
					} else if(costField.contains("manuorg")){
						Object manuOrdId = bizBill.get(sourceField) == null ? 0L : bizBill.get(sourceField);
						// A null or zero id clears the field without a lookup. Otherwise the org
						// is loaded from bos_org and its id is written to the "_id" column.
						if (manuOrdId != null && Long.parseLong(String.valueOf(manuOrdId)) != 0) {
							DynamicObject manuOrg = BusinessDataServiceHelper.loadSingleFromCache(manuOrdId, EntityMetadataCache.getDataEntityType("bos_org"));
							if (manuOrg != null) {
								workQtyBill.set(costField, manuOrg);
								workQtyBill.set(costField + "_id",manuOrg.getLong("id"));
							} else {
								workQtyBill.set(costField, null);
							}
						} else {
							workQtyBill.set(costField, null);
						}
					} else if(costField.equals("costdriver")){
						Object costDriverId = bizBill.get(sourceField) == null ? 0L : bizBill.get(sourceField);
							// Same pattern as manuorg, but loaded from cad_costdriver. The header
							// step after the loop sets costdriver from the collection config,
							// which replaces this value.
							if (costDriverId != null && Long.parseLong(String.valueOf(costDriverId)) != 0) {
								DynamicObject costDriver = BusinessDataServiceHelper.loadSingleFromCache(costDriverId, EntityMetadataCache.getDataEntityType("cad_costdriver"));
								if (costDriver != null) {
									workQtyBill.set(costField, costDriver);
									workQtyBill.set(costField + "_id",costDriver.getLong("id"));
								} else {
									workQtyBill.set(costField, null);
								}
							} else {
								workQtyBill.set(costField, null);
							}

					} else {
						workQtyBill.set(costField, bizBill.get(sourceField));
					}
				}
				break;
			case "1":
				// 公式
				String formulaStr = field.getString("formula");
				if (CadEmptyUtils.isEmpty(formulaStr)) {
					continue;
				}

				Set<String> formulaFields = formulaFieldMap.get(costField);
				Object value = null;
				try {
					// Evaluates the formula against the source bill with the field set registered
					// for this target field. The result goes straight into the header field.
					value = CostConfigService.execExcelFormula(bizBill, formulaStr, formulaFields);
				} catch (Exception e) {
					Map<String, Object> msg = new HashMap<String, Object>(2);
					//字段“%1$s”根据计算公式取值失败，请检查计算公式是否正确，错误信息：%2$s。
					msg.put("tip", String.format(
							ResManager.loadKDString(
									"字段“%1$s”根据计算公式取值失败，请检查计算公式是否正确，错误信息：%2$s。",
									"WorkQtyTransfer_0",
									"macc-cad-business",new Object[0]), costField, e));
					// On failure the localized tip names the field and the exception, and the
					// method returns before any pair is recorded.
					result.getErrorMsgList().add(msg);
					return;
				}
				if (value == null)
					continue;
				workQtyBill.set(costField, value);
				break;
			case "2":
				// 常量
				if ("costcenter".equals(costField)) {
					workQtyBill.set(costField, field.get("sourcedata"));
				} else {
					workQtyBill.set(costField, field.get("sourcedata_id"));
				}
				break;
			default:
				break;
			}
		}

		// These header values are written after the loop, so they override any mapping to the same
		// fields. The audit and audit-date fields take the current user and time.
		CollConifgParam collConifgParam = this.context.getParam();
		workQtyBill.set("appnum", collConifgParam.getAppnum());
		// 标准工序
		workQtyBill.set("workactivity", this.collConfig.get("workactivity"));
		// 成本动因
		workQtyBill.set("costdriver", this.collConfig.get("costdriver"));
		// 单据状态
		workQtyBill.set("billstatus", "C");
		// 创建人
		workQtyBill.set("creator", RequestContext.get().getUserId());
		// 创建时间
		workQtyBill.set("createtime", new Date());
		// 修改人
		workQtyBill.set("modifier", RequestContext.get().getUserId());
		// 修改时间
		workQtyBill.set("modifytime", new Date());
		// 审核人
		workQtyBill.set("auditor", RequestContext.get().getUserId());
		// 审核日期
		workQtyBill.set("auditdate", new Date());
		// 核算组织
		workQtyBill.set("org_id", collConifgParam.getCalOrgId());
		// 核算账簿
		workQtyBill.set("costaccount", this.context.getParam().getCostAccountId());
		workQtyBill.set("costaccount_id", this.context.getParam().getCostAccountId());
		// 工时来源
		workQtyBill.set("sourcetype", "SYS");

		// Links the target bill to the collection config that produced it, by the config's id.
		workQtyBill.set("collconfig", this.collConfig.getLong("id"));

		// Reached only when no formula failed; the source bill maps to the new work-quantity bill.
		result.getSrcAndTargetBillsMap().put(bizBill, workQtyBill);
	}
}
