/*
 * Builds cost-object records from collected source bill rows and then adjusts them as a batch.
 * doTransfer runs once per source row. It fills a new cad_costobject or pct_costobject from the
 * configured field mappings, or hands the row to a configured plugin, and stores the
 * source-to-target pair in the result map. doTransferAfter then reads that whole map once. It
 * flags tracking-number and configured-code isolation for the sca app, can turn product type A
 * into B, normalises material, BOM version and auxiliary property, and fills a missing booking
 * date for the pct app.
 */
package kd.macc.cad.business.config.transfer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.cad.business.config.engine.AbstractBillTransfer;
import kd.macc.cad.business.config.engine.BillTransferResult;
import kd.macc.cad.business.config.service.CostConfigService;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Transfer strategy for cost objects; it relies on the inherited context, collConfig,
 * fieldMappingEntryColl, formulaFieldMap and costCenterTypeAndSourceFieldMap being set before
 * doTransfer is called.
 */
public class CostObjectTransfer extends AbstractBillTransfer {

    /**
     * Static class-wide logger, used only for info lines about the isolation keys, the cleared
     * entry ids and the product-type switch.
     */
    private static Log logger = LogFactory.getLog(CostObjectTransfer.class);

    /**
     * Post-processes every cost object produced in this run. The base-class step runs first, then
     * the steps below mutate the same DynamicObject instances held as map values. Order matters:
     * the isolation pass reads material as an id with getLong before dealAuxptyVeison replaces it
     * with a queried material row.
     */
    @Override
    public void doTransferAfter(BillTransferResult result) {
        super.doTransferAfter(result);

        Map<DynamicObject, DynamicObject> srcMap =  result.getSrcAndTargetBillsMap();
        Collection<DynamicObject> probills = srcMap.keySet();
        Collection<DynamicObject> costobjects = srcMap.values();

        // 需要处理跟踪号、配置号是否需要隔离核算
        if ("sca".equals(this.context.getParam().getAppnum())) {
            // Each entry is "material@probill@inventoryOrg". Because this is a set, several cost
            // objects with the same combination yield one entry, while list keeps every cost
            // object that produced a key.
            Set<String> sbentryToTrackStSets = Sets.newHashSetWithExpectedSize(10);
            List<DynamicObject> list = new ArrayList<>(10);
            // Remembers the inventory org resolved for each manufacturing org, so OrgHelper is
            // normally called once per distinct manuorg; a null lookup result is stored as null
            // and is therefore fetched again on the next hit.
            Map<Long, Long> manuorgToStMap = Maps.newHashMapWithExpectedSize(10);

            for (DynamicObject costobjectDyn : costobjects) {
                if (costobjectDyn == null) {

                    continue;
                }
                Long trackNumber = costobjectDyn.getLong("tracknumber");
                Long configuredCode = costobjectDyn.getLong("configuredcode");
                // Only cost objects carrying a tracking number or a configured code can need
                // isolation handling; with both empty there is nothing to clear.
                if (CadEmptyUtils.isEmpty(trackNumber) && CadEmptyUtils.isEmpty(configuredCode)) {

                    continue;
                }
                Long material = costobjectDyn.getLong("material");
                Long bizId = costobjectDyn.getLong("probill");
                Long manuorgId = costobjectDyn.getLong("manuorg");
                // A null part would be formatted as the text null, which Long.valueOf in the two
                // set methods could not parse back.
                if (CadEmptyUtils.isEmpty(material) || CadEmptyUtils.isEmpty(bizId) || CadEmptyUtils.isEmpty(manuorgId)) {

                    continue;
                }

                Long stOrgId = manuorgToStMap.get(manuorgId);
                if (stOrgId == null) {
                    stOrgId = OrgHelper.getInvOrgIdByProduce(manuorgId);
                    manuorgToStMap.put(manuorgId, stOrgId);
                }

                // Without an inventory org the material strategy cannot be queried, so the cost
                // object is left out of isolation handling.
                if (CadEmptyUtils.isEmpty(stOrgId)) {

                    continue;
                }

                // material@entryId@stockorg
                sbentryToTrackStSets.add(String.format("%s@%s@%s", material, bizId, stOrgId));
                list.add(costobjectDyn);
            }

            logger.info("CostObjectTransfer->doTransferAfter->sbentryToTrackStSets:{}", sbentryToTrackStSets);
            // Both passes read the same keys and the same cost objects. Tracking number runs
            // first, so when both apply, the configured-code pass appends to the setnull list the
            // first pass already wrote.
            setBillEnableTracknumber(list, sbentryToTrackStSets);
            setBillEnableConfigcode(list, sbentryToTrackStSets);
        }

        // These three steps run for every app, not only sca.
        setProductTypeJoinToSide(costobjects, probills);
        dealAuxptyVeison(costobjects);
        dealBookDate(costobjects);
    }

    /**
     * 生成日期给到当前期间的结束日期
     * @param costobjects
     */
    private void dealBookDate(Collection<DynamicObject> costobjects) {
        // 生成单据日期，项目成本核算默认：生成日期取值当前核算期间的结束日期
        if (!"pct".equals(this.context.getParam().getAppnum())) {

            return;
        }
        long currentPeriod = PeriodHelper.getProjectCostAccountCurrentPeriod(this.context.getParam().getCostAccountId());
        // 如果当前期间不存在此使用开始期间
        if (CadEmptyUtils.isEmpty(currentPeriod)) {
            currentPeriod = PeriodHelper.getProjectCostAccountStartPeriod(this.context.getParam().getCostAccountId());
        }
        // Looks up the end date for that single period. If the returned map lacks the period, get
        // yields null and bookdate stays null.
        Map<Long, Date> endDateByPeriod = PeriodHelper.getEndDateByPeriod(Collections.singleton(currentPeriod));
        if (endDateByPeriod == null) {
            return;
        }
        // 设置生成日期
        for (DynamicObject costobjectDyn : costobjects) {
            // Only blank booking dates are filled, so a date already mapped from the source bill
            // in doTransfer is kept.
            Object bookdate = costobjectDyn.get("bookdate");
            if (bookdate == null) {
                costobjectDyn.set("bookdate", endDateByPeriod.get(currentPeriod));
            }
        }
    }

    /**
     * Reads a global switch from cad_bgparam under key isProductTJoinToSide; with no row, val
     * stays "0". Only the exact value "1" turns product type "A" into "B" on both the cost objects
     * and their source rows; per the log text, joint products are then handled as by-products.
     */
    private void setProductTypeJoinToSide(Collection<DynamicObject> costobjects,
                                          Collection<DynamicObject> probills){
        String val = "0";
        QFilter filter = new QFilter("key", "=", "isProductTJoinToSide");
        DynamicObject param = QueryServiceHelper.queryOne("cad_bgparam", "value", new QFilter[]{filter});
        if(param != null){
            val = param.getString("value");
        }
        if(!"1".equals(val)){
            return;
        }
        logger.info("成本对象引入时设置联产品为副产品处理");
        for(DynamicObject costobjectDyn: costobjects){
            String productType = costobjectDyn.getString("producttype");
            if("A".equals(productType)){
                costobjectDyn.set("producttype", "B");
            }
        }
        // Source rows are changed in memory as well, keeping each source/target pair in the result
        // map consistent.
        for(DynamicObject dyn: probills){
            String productType = dyn.getString("producttype");
            if("A".equals(productType)){
                dyn.set("producttype", "B");
            }
        }
    }

    /**
     * 设置跟踪号是否可用
     * @param bills
     * @param sbentryToTrackStSets
     */
    private void setBillEnableTracknumber(List<DynamicObject> bills,
                                          Set<String> sbentryToTrackStSets) {
        // Marks cost objects whose tracking number must be nulled. It groups source entry ids by
        // material and inventory org and asks each inventory org which of its materials carry the
        // strategy id in the filter under manustrategy.noupdateinvdim. For each matching
        // material@org pair it adds "tracknumber" to the setnull list in noupdatecostfields. An
        // empty key set returns before any query.
        if (sbentryToTrackStSets.isEmpty()) {

            return;
        }
        Map<String, List<Long>> matTobizEntryIdMap = Maps.newHashMapWithExpectedSize(10);
        Map<Long, Set<Long>> stToMaterials = Maps.newHashMapWithExpectedSize(10);
        for(String sbentryToTrackSt : sbentryToTrackStSets) {
            String[] arr = sbentryToTrackSt.split("@");
            if(arr.length < 3){
                continue;
            }

            // Example: key "101@5001@300" puts 5001 into the list under "101@300" and 101 into the
            // set for org 300; several source entries with the same material and org share one
            // list.
            matTobizEntryIdMap.computeIfAbsent(String.format("%s@%s", arr[0], arr[2]), t->new ArrayList<>())
                    .add(Long.valueOf(arr[1]));
            stToMaterials.computeIfAbsent(Long.valueOf(arr[2]), t->new HashSet<>(10))
                    .add(Long.valueOf(arr[0]));
        }

        Set<String> srcBillEntryKeys = Sets.newHashSetWithExpectedSize(10);
        for (Map.Entry<Long, Set<Long>> stentry : stToMaterials.entrySet()) {
            // One base-data query per inventory org, limited to that org's collected materials
            // through masterid.
            QFilter filter = new QFilter("manustrategy.noupdateinvdim.fbasedataid", "=", 1297144009797647360L);
            filter.and("masterid", "in", stentry.getValue());
            DynamicObjectCollection stockMaterialInfos = BaseDataServiceHelper.queryBaseData(
                    "bd_materialinventoryinfo", stentry.getKey(), filter, "createorg,masterid material");
            for (DynamicObject dyn : stockMaterialInfos) {
                Long material = dyn.getLong("material");
                if (CadEmptyUtils.isEmpty(material)) {
                    continue;
                }
                // Rebuilt as material@org with the same formatting as the grouping keys, so the
                // contains check below matches them as text.
                String key = String.format("%s@%s", material, stentry.getKey());
                srcBillEntryKeys.add(key);
            }
        }
        Set<Long> needClearEntryIds = Sets.newHashSetWithExpectedSize(10);
        for (Map.Entry<String, List<Long>> entry : matTobizEntryIdMap.entrySet()) {
            if (srcBillEntryKeys.contains(entry.getKey())) {
                needClearEntryIds.addAll(entry.getValue());
            }
        }
        logger.info("跟踪号隔离维度处理，需要清理的业务单据分录id：{}", needClearEntryIds);

        // bills holds only the cost objects that produced a key, so no others are touched; probill
        // is the source entry id that doTransfer stored.
        for (DynamicObject bill : bills) {
            long srcBillEntryId = bill.getLong("probill");
            if (needClearEntryIds.contains(srcBillEntryId)) {
                // 设置禁止更新计算字段
                String noupdatecostfields = bill.getString("noupdatecostfields");
                // With an empty field a fresh JSON object is written. Otherwise the existing
                // setnull names are kept and tracknumber is added, and because a set is used,
                // adding it twice has no effect. Example: {"setnull":["configuredcode"]} becomes a
                // setnull array holding both names, in whatever order the set yields.
                if (StringUtils.isEmpty(noupdatecostfields)) {
                    bill.set("noupdatecostfields", "{\"setnull\":[\"tracknumber\"]}");
                } else {
                    Set<String> nullFields = getNotUpdateFields(noupdatecostfields);
                    nullFields.add("tracknumber");
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("setnull", nullFields);
                    bill.set("noupdatecostfields", jsonObj.toJSONString());
                }
            }
        }
    }

    /**
     * Parses a noupdatecostfields JSON string and returns the names in its setnull array as a new
     * mutable set. Empty input, a missing key or an empty array gives an empty set.
     */
    private static Set<String> getNotUpdateFields(String noupdatecalfields){
        if(StringUtils.isEmpty(noupdatecalfields)){
            return new HashSet<>(10);
        }
        JSONObject jsonObj = JSON.parseObject(noupdatecalfields);
        JSONArray arr = jsonObj.getJSONArray("setnull");
        if (arr == null || arr.isEmpty()) {
            return new HashSet<>(10);
        }
        Set<String> nullFields = Sets.newHashSetWithExpectedSize(10);
        for(int i = 0; i < arr.size(); i++){
            nullFields.add(arr.getString(i));
        }
        return nullFields;
    }

    /**
     * 设置配置号是否可用
     * @param bills
     * @param sbentryToTrackStSets
     */
    private void setBillEnableConfigcode(List<DynamicObject> bills,
                                          Set<String> sbentryToTrackStSets) {
        // Same matching as setBillEnableTracknumber, but with the other strategy id in the filter
        // and "configuredcode" added to the setnull list instead of "tracknumber".
        if (sbentryToTrackStSets.isEmpty()) {
            return;
        }
        Map<String, List<Long>> matTobizEntryIdMap = Maps.newHashMapWithExpectedSize(10);
        Map<Long, Set<Long>> stToMaterials = Maps.newHashMapWithExpectedSize(10);
        for(String sbentryToTrackSt : sbentryToTrackStSets) {
            String[] arr = sbentryToTrackSt.split("@");
            if(arr.length < 3){
                continue;
            }
            matTobizEntryIdMap.computeIfAbsent(String.format("%s@%s", arr[0], arr[2]), t->new ArrayList<>())
                    .add(Long.valueOf(arr[1]));
            stToMaterials.computeIfAbsent(Long.valueOf(arr[2]), t->new HashSet<>(10))
                    .add(Long.valueOf(arr[0]));
        }

        Set<String> srcBillEntryKeys = Sets.newHashSetWithExpectedSize(10);
        for (Map.Entry<Long, Set<Long>> stentry : stToMaterials.entrySet()) {
            QFilter filter = new QFilter("manustrategy.noupdateinvdim.fbasedataid", "=", 1721649779361985536L);
            filter.and("masterid", "in", stentry.getValue());
            DynamicObjectCollection stockMaterialInfos = BaseDataServiceHelper.queryBaseData(
                    "bd_materialinventoryinfo", stentry.getKey(), filter, "createorg,masterid material");
            for (DynamicObject dyn : stockMaterialInfos) {
                Long material = dyn.getLong("material");
                if (CadEmptyUtils.isEmpty(material)) {
                    continue;
                }
                String key = String.format("%s@%s", material, stentry.getKey());
                srcBillEntryKeys.add(key);
            }
        }
        Set<Long> needClearEntryIds = Sets.newHashSetWithExpectedSize(10);
        for (Map.Entry<String, List<Long>> entry : matTobizEntryIdMap.entrySet()) {
            if (srcBillEntryKeys.contains(entry.getKey())) {
                needClearEntryIds.addAll(entry.getValue());
            }
        }
        logger.info("配置号隔离维度处理，需要清理的业务单据分录id：{}", needClearEntryIds);

        for (DynamicObject bill : bills) {
            long srcBillEntryId = bill.getLong("probill");
            if (needClearEntryIds.contains(srcBillEntryId)) {
                // 设置禁止更新计算字段
                String noupdatecostfields = bill.getString("noupdatecostfields");
                if (StringUtils.isEmpty(noupdatecostfields)) {
                    // 说明本次没设置过禁止更新字段 可以直接设置
                    bill.set("noupdatecostfields", "{\"setnull\":[\"configuredcode\"]}");
                } else {
                    // Keeps any names already present, such as tracknumber written by the pass
                    // just before, so neither pass overwrites the other.
                    Set<String> nullFields = getNotUpdateFields(noupdatecostfields);
                    nullFields.add("configuredcode");
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("setnull", nullFields);
                    bill.set("noupdatecostfields", jsonObj.toJSONString());
                }
            }
        }
    }

    /**
     * Builds one cost object from one source row. With no field mappings it returns without adding
     * a pair. If the collection config names a plugin, the plugin's result becomes the target and
     * nothing below runs. Otherwise each mapping row is applied by its selectvalue, fixed fields
     * follow, and the pair is stored at the end. A formula failure records an error and returns
     * before that, so the row gets no target.
     */
    @Override
    protected void doTransfer(DynamicObject bizBill, BillTransferResult result) {
        if (CadEmptyUtils.isEmpty(this.fieldMappingEntryColl)) {
            return;
        }
        String policyclass = this.collConfig.getString("plugin");
        if (!CadEmptyUtils.isEmpty(policyclass)) {
            DynamicObject targetBill = CostConfigService.doTransferForPlugin(bizBill, this.collConfig, this.fieldMappingEntryColl, this.context);
            result.getSrcAndTargetBillsMap().put(bizBill, targetBill);
            return;
        }
        String entity = "cad_costobject";
        if ("pct".equals(this.context.getParam().getAppnum())) {
            entity = "pct_costobject";
        }
        // The source field mapped to bookdate is found first because cost-centre resolution below
        // takes it as the date field; if no mapping targets bookdate it stays "".
        String sourceDateField = "";
        //先取到业务日期字段
        for(DynamicObject field : this.fieldMappingEntryColl){
            String costField = field.getString("costfield");
            if("bookdate".equals(costField)){
                sourceDateField = field.getString("sourcefield");
                break;
            }
        }

        // The entity metadata is used to detect base-data properties, which also get their _id
        // twin set.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entity);
        DynamicObject costObject = BusinessDataServiceHelper.newDynamicObject(entity);

        String sourceBillEntity = collConfig.getString("sourcebill.id");

        for (DynamicObject field : this.fieldMappingEntryColl) {
            String costField = field.getString("costfield");
            String sourceField = field.getString("sourcefield");
            String selectvalue = field.getString("selectvalue");
            // selectvalue "0" copies from a source field, "1" evaluates a formula and "2" takes
            // the fixed value stored on the mapping row; any other value sets nothing. A null
            // selectvalue makes the String switch throw NullPointerException.
            switch (selectvalue) {
                case "0":
                    if ("costcenter".equals(costField)) {
                        // 特殊处理生产订单工序
                        if (("pom_mftorder".equals(sourceBillEntity) || "om_mftorder".equals(sourceBillEntity)
                                || "prop_mftorder".equals(sourceBillEntity)) && bizBill.getBoolean("isprocedure")) {
                            // For operation-based manufacturing orders, the work-centre source
                            // data is looked up by the row's entryId and, if absent, by its
                            // pnodeId, then passed to the cost-centre resolver; other rows pass
                            // null.
                            Map<Long, Long> proEntryIdWorkCenterMap = (Map) this.context.getConfigProEntryIdWorkCenterMap().get(this.collConfig);
                            Object srcCostCenterSourceData = null;
                            if (!CadEmptyUtils.isEmpty(proEntryIdWorkCenterMap)) {
                                srcCostCenterSourceData = proEntryIdWorkCenterMap.get(bizBill.getLong("entryId"));
                                if (srcCostCenterSourceData == null) {
                                    srcCostCenterSourceData = proEntryIdWorkCenterMap.get(bizBill.getLong("pnodeId"));
                                }
                            }
                            DynamicObject costCenter = CostConfigService.getCostCenterBySrcBill(bizBill, sourceField,
                                    this.context.getCostCenterSourceDataMap(), srcCostCenterSourceData, sourceDateField, this.costCenterTypeAndSourceFieldMap);
                            costObject.set(costField, costCenter);
                        } else {
                            DynamicObject costCenter = CostConfigService.getCostCenterBySrcBill(bizBill, sourceField,
                                    this.context.getCostCenterSourceDataMap(), null,sourceDateField, this.costCenterTypeAndSourceFieldMap);
                            costObject.set(costField, costCenter);
                        }
                    } else if ("srcbillnumber".equals(costField)) {
                        // The source row's entryseq is copied as the source line number alongside
                        // the bill number.
                        costObject.set(costField, bizBill.get(sourceField));
                        costObject.set("srcbillrow", bizBill.get("entryseq"));
                    } else if ("bomversion".equals(costField)) {
                        // A source field path containing bomid takes the row's bomversion value
                        // instead; dealAuxptyVeison later resets bomversion to 0 on every non-null
                        // cost object.
                        if(sourceField.contains("bomid")){
                            costObject.set(costField, bizBill.get("bomversion"));
                        }else{
                            costObject.set(costField, bizBill.get(sourceField));
                        }
                    } else if ("material".equals(costField) || "auxpty".equals(costField)) {
                        costObject.set(costField, bizBill.get(sourceField));
                    } else if(dataEntityType.findProperty(costField) instanceof BasedataProp){
                        costObject.set(costField, bizBill.get(sourceField));
                        costObject.set(costField + "_id", bizBill.get(sourceField));
                    } else {
                        costObject.set(costField, bizBill.get(sourceField));
                    }
                    break;
                case "1":
                    String formulaStr = field.getString("formula");
                    if (!CadEmptyUtils.isEmpty(formulaStr)) {
                        Set<String> formulaFields = this.formulaFieldMap.get(costField);
                        Object value = null;
                        // Any exception from the formula stops this row: a message naming the
                        // field and the cause goes to the result's error list, and no cost object
                        // is stored.
                        try {
                            value = CostConfigService.execExcelFormula(bizBill,formulaStr,formulaFields);
                        }catch (Exception e){
                            Map<String,Object> msg = new HashMap<>(2);
                            msg.put("tip",String.format(ResManager.loadKDString("字段“%1$s”取值失败，请检查计算公式是否正确，错误信息：%2$s。",
                                    "CostObjectTransfer_1", "macc-cad-business", new Object[0]), costField,e));
                            result.getErrorMsgList().add(msg);
                            return;
                        }
                        // A null result skips only this mapping row; continue moves on to the next
                        // mapping and leaves the field at its default.
                        if(value == null){
                            continue;
                        }
                        costObject.set(costField,value);
                    }
                    break;
                // For fixed values, costcenter takes the whole sourcedata object and every other
                // field takes sourcedata_id.
                case "2":
                    if ("costcenter".equals(costField)) {
                        costObject.set(costField, field.get("sourcedata"));
                    } else if ("material".equals(costField) || "bomversion".equals(costField) || "auxpty".equals(costField)) {
                        costObject.set(costField, field.get("sourcedata_id"));
                    }else if(dataEntityType.findProperty(costField) instanceof BasedataProp){
                        costObject.set(costField, field.get("sourcedata_id"));
                        costObject.set(costField + "_id", field.get("sourcedata_id"));
                    } else {
                        costObject.set(costField, field.get("sourcedata_id"));
                    }
                    break;
            }
        }
        // When the source entity is itself a project, WBS, tracking-number or configured-code
        // record, its own id fills the matching field, overriding any mapped value.
        if ("bd_project".equals(sourceBillEntity)) {
            costObject.set("projectnumber", bizBill.get("id"));
        }
        if ("bd_wbs".equals(sourceBillEntity)) {
            costObject.set("wbs", bizBill.get("id"));
        }
        if ("bd_tracknumber".equals(sourceBillEntity)) {
            costObject.set("tracknumber", bizBill.get("id"));
        }
        if ("bd_configuredcode".equals(sourceBillEntity)) {
            costObject.set("configuredcode", bizBill.get("id"));
        }
        // Under the BIZTYPE_SP calculation method probill is 0, so the cost object is tied to no
        // source entry. Otherwise it holds the source entryId, which the isolation passes treat as
        // the entry id.
        if (CostObjectEnum.BIZTYPE_SP.getValue().equals(this.collConfig.getString("calmethod"))) {
            costObject.set("probill", 0L);
        } else {
            costObject.set("probill", bizBill.get("entryId"));
        }
        // Status C and the collection config id are set on every object built here.
        costObject.set("billstatus", "C");
        costObject.set("srcbilltype", bizBill.getString("billtype"));
        // 设置引入配置
        costObject.set("collconfig", this.collConfig.getLong("id"));
        // pom_mftorder and prop_mftorder rows are marked not outsourced. om_mftorder rows are
        // marked outsourced only under BIZTYPE_RO. In both cases the rework flag is copied.
        if ("pom_mftorder".equals(sourceBillEntity) || "prop_mftorder".equals(sourceBillEntity)) {
            costObject.set("isoutsource", false);
            costObject.set("isrework", bizBill.getBoolean("isrework"));
        }
        if("om_mftorder".equals(sourceBillEntity) &&
                CostObjectEnum.BIZTYPE_RO.getValue().equals(this.collConfig.getString("calmethod")) ){
            costObject.set("isoutsource", true);
            costObject.set("isrework", bizBill.getBoolean("isrework"));
        }
        // 设置成本账簿
        costObject.set("costaccount", this.context.getParam().getCostAccountId());
        // ispct is true only when the run's app is pct.
        costObject.set("ispct", "pct".equals(context.getParam().getAppnum()));
        result.getSrcAndTargetBillsMap().put(bizBill, costObject);
    }

    // 补全物料信息，清空BOM版本并处理辅助属性
    public void dealAuxptyVeison(Collection<DynamicObject> costobjects) {
        // Gathers distinct material ids and queries their bd_material rows once. Each material's
        // version and auxiliary-property flags go into the context's shared map. Then, on each
        // non-null cost object, bomversion is reset to 0, the auxiliary property is resolved and
        // the material id is replaced by the queried row. If no cost object has a material,
        // nothing changes, not even bomversion.
        Set<Long> materialIds = new HashSet<>(10);
        for (DynamicObject useMaterial : costobjects) {
            if (useMaterial == null || CadEmptyUtils.isEmpty(useMaterial.getLong("material"))) {
                continue;
            }
            materialIds.add(useMaterial.getLong("material"));
        }
        if(CadEmptyUtils.isEmpty(materialIds)){
            return;
        }
        QFilter idQf = new QFilter("id", "in", materialIds);
        DynamicObjectCollection matObj = QueryServiceHelper.query("bd_material", "id,masterid,number,name,modelnum,isenablematerialversion,isuseauxpty", new QFilter[]{idQf});
        Map<Long, DynamicObject> matObjMap = new HashMap<>(10);
        for (DynamicObject row : matObj) {
            Map<String, Boolean> propMap = new HashMap<>(2);
            propMap.put("isenablematerialversion", row.getBoolean("isenablematerialversion"));
            propMap.put("isuseauxpty", row.getBoolean("isuseauxpty"));
            // Keyed by the id value as the query row returns it, and held in the context so
            // setAuxpty can look the flags up.
            this.context.getMatPropMap().put(row.get("id"), propMap);
            matObjMap.put(Long.valueOf(row.getLong("id")), row);
        }
        // Per-material flags from CostObjectHelper for the calculation org and cost account; they
        // are passed through to the effective auxiliary-property calculation.
        Map<Long, Boolean> materialMap = CostObjectHelper.getAssistMap(materialIds, this.context.getParam().getCalOrgId(), this.context.getParam().getCostAccountId());
        Map<String, Long> auxptyMap = new HashMap<>(10);
        for (DynamicObject costobject : costobjects) {
            if (costobject == null) {
                continue;
            }
            costobject.set("bomversion", 0L);
            if (!CadEmptyUtils.isEmpty(costobject.getLong("auxpty"))) {
                // setAuxpty runs before the material is swapped for its row, so it receives the
                // value doTransfer set.
                setAuxpty(costobject, costobject.get("material"), costobject.getLong("auxpty"), this.context.getMatPropMap(), auxptyMap, materialMap);
            }
            // Only materials found by the query are replaced; others keep their original value.
            if (matObjMap.containsKey(costobject.getLong("material"))) {
                costobject.set("material", matObjMap.get(costobject.getLong("material")));
            }
        }
    }

    private void setVersion(DynamicObject row, Object materialId, Map<Object, Map<String, Boolean>> matPropMap) {
        if (materialId == null) {
            return;
        }
        Map<String, Boolean> matProp = null;
        if (matPropMap.containsKey(materialId)) {
            matProp = matPropMap.get(materialId);
        }
        if (matProp != null) {
            if (!matProp.get("isenablematerialversion").booleanValue()) {
                row.set("bomversion", 0L);
            }
        } else {
            row.set("bomversion", 0L);
        }
    }

    /**
     * Resolves the auxiliary property to keep on a cost object. Results are cached in auxptyMap
     * under "material@auxpty", so repeated pairs in one batch reuse the first answer. A material
     * with no entry in matPropMap, or whose isuseauxpty flag is false, gets 0. Otherwise the
     * material and its bd_flexauxprop record are loaded, and CostObjectHelper computes the
     * effective value using the collection config's calmethod.
     */
    private void setAuxpty(DynamicObject row, Object materialId, Long auxptyId, Map<Object, Map<String, Boolean>> matPropMap, Map<String, Long> auxptyMap, Map<Long, Boolean> materialMap) {
        if (materialId == null) {
            return;
        }
        // Example: material 101 with auxpty 77 gives key "101@77"; a second cost object with the
        // same pair takes the cached value without loading anything.
        String key = String.format("%s@%s", new Object[]{materialId, auxptyId});
        if (auxptyMap.containsKey(key)) {
            row.set("auxpty", auxptyMap.get(key));
            return;
        }
        Map<String, Boolean> matProp = null;
        if (matPropMap.containsKey(materialId)) {
            matProp = matPropMap.get(materialId);
        }
        if (matProp != null) {
            Long effectCostAuxpty = Long.valueOf(0L);
            if (!matProp.get("isuseauxpty").booleanValue()) {
                row.set("auxpty", effectCostAuxpty);
                auxptyMap.put(key, effectCostAuxpty);
            } else {
                DynamicObject matObj = CostObjectHelper.getMaterialById(Long.parseLong(materialId.toString()));
                DynamicObject auxpty = BusinessDataServiceHelper.loadSingleFromCache(auxptyId, "bd_flexauxprop");
                effectCostAuxpty =CostObjectHelper.getEffectCostAuxptyNew(matObj, auxpty, materialMap, this.collConfig.getString("calmethod"));
                auxptyMap.put(key, effectCostAuxpty);
                row.set("auxpty", effectCostAuxpty);
            }
        } else {
            row.set("auxpty", Long.valueOf(0L));
        }
    }
}
