/*
 * Turns material usage collection entries into cost-center allocation bills and runs the
 * allocation on each saved batch. The public list method looks up each cost account's number, cost
 * type, currency and amount precision, and switches bill merging on for every parameter. It then
 * locks the cost account, runs the single-parameter import and releases the lock. The
 * single-parameter import splits the source entry ids into batches and prices each row from its
 * cost record or cost adjustment. It groups the rows into bills by a merge key, saves each batch
 * and calls the allocation helper. Row failures and exceptions go into a report, and the final
 * success flag comes from that report's status.
 */
package kd.macc.cad.business.task;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.AllocReport;
import kd.macc.cad.common.dto.CostCenterMatAllocParam;
import kd.macc.cad.common.helper.AllocReportHelper;
import kd.macc.cad.common.helper.CalcKeycolHelper;
import kd.macc.cad.common.helper.CostCenterAllocHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.output.AllocResult;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Runnable wrapper for one cost account and period, so the import can run off the calling thread;
 * its fields are set only by the constructor.
 */
public class CostCenterMatAllocImportTask implements Runnable {
    private static final Log logger = LogFactory.getLog(CostCenterMatAllocImportTask.class);

    private static final String COST_CENTER_ALLOC = "cad_costcenteralloc";
    private static final String ACA_MAT_USE_COLLECT = "aca_matusecollect";

    Long orgId;
    Long costAccountId;
    Long periodId;
    List<Object> costCenterIds;
    String app;
    /**
     * Optional: run writes the result here only when it is not null.
     */
    IPageCache pageCache;
    /**
     * Key that every ProgressHelper call in the import uses for its progress updates.
     */
    String progressId;

    public CostCenterMatAllocImportTask(IPageCache pageCache, String progressId, Long orgId,
                                        Long costAccountId, List<Object> costCenterIds, Long periodId, String app) {
        this.pageCache = pageCache;
        this.orgId = orgId;
        this.costAccountId = costAccountId;
        this.periodId = periodId;
        this.app = app;
        this.progressId = progressId;
        this.costCenterIds = costCenterIds;
    }
    @Override
    public void run() {
        // Goes through the public list method rather than the private import, so the account
        // lookup, merge flag, mutex and progress messages all apply to this single parameter.
        CostCenterMatAllocParam param = new CostCenterMatAllocParam(orgId, costAccountId, costCenterIds, app, periodId, progressId);
        List<AllocResult> allocResults = importCostCenterAllocBillFromMatUseCollect(Collections.singletonList(param));
        // The list method returns null only for an empty list, and this list holds one element, so
        // the check on the first element is what decides whether the JSON is stored under
        // "allocResult".
        if(pageCache != null && !CadEmptyUtils.isEmpty(allocResults) && allocResults.get(0) != null){
            pageCache.put("allocResult", SerializationUtils.toJsonString(allocResults.get(0)));
        }
    }

    /**
     * Runs one import for an already-locked cost account, and must be called after the list method
     * has filled the account number, cost type, currency and precision. Data flow: source entry
     * ids, then batches, then source rows, then priced rows grouped into bills, then save, then
     * coAlloc. Only this method saves the report, in its finally block.
     */
    private static AllocResult importCostCenterAllocBillFromMatUseCollect(CostCenterMatAllocParam param) {
        AllocReport report = param.getReport();
        // A report passed in on the parameter is reused; otherwise a new one is built from the
        // parameter's org, cost account, period and app.
        if(report == null){
            report = AllocReportHelper.initReport(param.getOrgId(), param.getCostAccountId(),
                    param.getPeriodId(), 0L, "10", param.getApp());
        }
        // Registers check item "1"; the missing cost record and missing adjustment details below
        // are filed under this same item key.
        AllocReportHelper.addCheckItem(report, "1", ResManager.loadKDString("材料耗用归集单对应的源业务单据存在核算成本记录。", "CostCenterMatAllocImportTask_0",
                "macc-cad-business"));
        // One timestamp shared by every bill created in this run, including bills from later
        // batches.
        Date date = new Date();
        logger.info("成本中心间材料分配导入开始");
        AllocResult result = null;
        String error = null;
        try {
            // Created inside the try but read in the finally block, which also runs after the
            // early returns below.
            result = new AllocResult();
            Map<String, String> reasonMap = new HashMap<>();
            result.setReasonMap(reasonMap);
            // Although this branch sets success to false and returns, the finally block still runs
            // and resets success from the report status.
            if (CostCenterAllocHelper.paramIsEmpty(param)) {
                logger.info("成本中心间材料分配传入参数为空。");
                result.setSuccess(false);
                reasonMap.put("fail", ResManager.loadKDString("成本中心间材料分配传入参数为空。", "CostCenterMatAllocImportTask_2", "macc-cad-business"));
                return result;
            }
            // A null merge flag counts as no merging.
            boolean mergeBill = param.getMerge() != null && param.getMerge();
            ProgressHelper.setProgress(param.getProgressId(), ResManager.loadKDString("处理中", "CostCenterMatAllocImportTask_3", "macc-cad-business"), 0, 100, "%");
            Set<String> calcKeys = CalcKeycolHelper.getCostaccountKeyCols(param.getOrgId(), param.getCostAccountId(), param.getApp());
            Map<String, IDataEntityProperty> extraFieldMap = CostCenterAllocHelper.getExtraFieldMap();
            String extraSelectFields = CostCenterAllocHelper.getSelectFields(param, extraFieldMap, calcKeys);
            // 查询可以分配的材料分录
            Map<String, Set<Long>> srcEntryId = CostCenterAllocHelper.getSrcBillEntryId(param);
            // Nothing to import counts as success; the finally block still runs and sets the
            // progress to complete.
            if (CadEmptyUtils.isEmpty(srcEntryId)) {
                logger.info("成本中心间材料分配不存在需要导入的分录id");
                result.setSuccess(true);
                reasonMap.put("success", ResManager.loadKDString("不存在需要导入的数据。", "CostCenterMatAllocImportTask_4", "macc-cad-business"));
                AllocReportHelper.saveReport(report);
                return result;
            }
            // Business type numbers whose cost record amounts and quantities enter the bill
            // negated.
            Set<String> bizTypeNumberSet = CostCenterAllocHelper.getNegateBizTypeNumberSetByCostAccount(param.getCostAccountId());

            // 分配维度字段，参与合并单据的分组
            Set<String> allocDimSet = new HashSet(16);
            // Besides returning the cost driver map, this call fills allocDimSet, whose fields
            // then become part of the merge key.
            Map<String, String> costDriverMap = CostCenterAllocHelper.getCostCenterMatAllocStandard(param, allocDimSet);
            // Example: 45000 entry ids with the default batch size of 20000 give three batches,
            // and progress reports 33, 66 and then 100 through integer division.
            int batchSize = CadBgParamUtils.getCadParamForInt("acaCostCenterMatAllocCollBatch", 20000);
            List<List<Long>> partition = CostCenterAllocHelper.partition(srcEntryId, batchSize);
            int curBatch = 1;
            // Both messages are loaded once here and reused for every failing row in every batch.
            String costRecordNotFoundMessage = ResManager.loadKDString("未找到关联的核算成本记录。", "CostCenterMatAllocImportTask_5", "macc-cad-business");
            String costAdjustNotFoundMessage = ResManager.loadKDString("未找到关联的成本调整单。", "CostCenterMatAllocImportTask_11", "macc-cad-business");
            for (List<Long> entryIds : partition) {
                long time = System.currentTimeMillis();
                QFilter filter = new QFilter("entryentity.id", "in", entryIds);
                DynamicObjectCollection bills = QueryServiceHelper.query(ACA_MAT_USE_COLLECT, extraSelectFields, filter.toArray());
                // An empty batch skips the progress update and does not advance curBatch.
                if(CadEmptyUtils.isEmpty(bills)){
                    continue;
                }
                List<Long> sourceBillIds = bills.stream().map(srcBill -> srcBill.getLong("sourcebillid")).collect(Collectors.toList());
                // Only rows whose source bill type is the cost adjustment sub-entity feed the
                // adjustment lookup; all rows feed the cost record lookup.
                List<Long> sourceAdjustBillIds = bills.stream().filter(t -> "cal_costadjust_subentity".equals(t.getString("srcbilltype"))).map(srcBill -> srcBill.getLong("sourcebillid")).collect(Collectors.toList());

                // Both maps are read by the row's sourcebillentryid in the loop below.
                Map<Long, DynamicObject> costRecordMap = CostCenterAllocHelper.getCostRecordBySourceBillId(param.getCostAccountId(), sourceBillIds);
                Map<Long, DynamicObject> costAdjustMap = CostCenterAllocHelper.getCostAdjustBySourceBillId(param.getCostAccountId(),sourceAdjustBillIds);

                // Created fresh for each batch, so rows are merged only within a batch; matching
                // rows in different batches end up in separate bills.
                Map<String, DynamicObject> allocBillMap = new HashMap<>(bills.size());
                Set<DynamicObject> allocBills = new HashSet<>(bills.size());
                for (DynamicObject bill : bills) {
                    DynamicObject costRecord = costRecordMap.get(bill.getLong("sourcebillentryid"));
                    DynamicObject costAdjust = costAdjustMap.get(bill.getLong("sourcebillentryid"));
                    String srcBillType = bill.getString("srcbilltype");
                    // A non-adjustment row without a cost record marks the whole result failed and
                    // is skipped. reasonMap is keyed by bill number, so several failing rows of
                    // one bill keep only one message.
                    if(!"cal_costadjust_subentity".equals(srcBillType) && costRecord == null){
                        result.setSuccess(false);
                        reasonMap.put(bill.getString("billno"), costRecordNotFoundMessage);
                        AllocReportHelper.addCheckDatail(report, "1", bill.getLong("costcenter"), bill.getString("billno") + costRecordNotFoundMessage);
                        continue;
                    }
                    // Same rule for adjustment rows: with no matching cost adjustment, the row
                    // creates no bill entry.
                    if("cal_costadjust_subentity".equals(srcBillType) && costAdjust == null){
                        result.setSuccess(false);
                        reasonMap.put(bill.getString("billno"), costAdjustNotFoundMessage);
                        AllocReportHelper.addCheckDatail(report, "1", bill.getLong("costcenter"), bill.getString("billno") + costAdjustNotFoundMessage);
                        continue;
                    }
                    DynamicObject targetBill = null;
                    if(mergeBill) {

                        // Rows that agree on cost center, source bill type, key column, product
                        // group, rework flag, collection config, material, auxiliary property and
                        // source business type share one key. For example, two such rows of 100
                        // and 30 go into a single bill with two entries.
                        StringBuilder mergeKey =
                            new StringBuilder(
                                    String.format(
                                            "%s@%s@%s@%s@%s@%s@%s@%s@%s",
                                            CostCenterAllocHelper.getLongValue(bill, "costcenter"),
                                            bill.getString("srcbilltype"),
                                            CostCenterAllocHelper.getLongValue(bill, "keycolid"),
                                            CostCenterAllocHelper.getLongValue(bill, "productgroup"),
                                            bill.getBoolean("isrework"),
                                            CostCenterAllocHelper.getLongValue(bill, "collconfig"),
                                            CostCenterAllocHelper.getLongValue(bill, "material"),
                                            CostCenterAllocHelper.getLongValue(bill, "auxpty"),
                                            CostCenterAllocHelper.getLongValue(bill, "srcbiztype")));
                        // Allocation dimension values are appended only when the source row has
                        // that property, which lets rows also split by those dimensions.
                        for (String field : allocDimSet) {
                            if(bill.containsProperty(field)){
                                mergeKey.append("@").append(bill.get(field));
                            }
                        }

                        targetBill = allocBillMap.get(mergeKey.toString());
                        // Only the first row of a group fills the header fields; later rows of the
                        // group add only entries and totals.
                        if (targetBill == null) {
                            targetBill = BusinessDataServiceHelper.newDynamicObject(COST_CENTER_ALLOC);
                            allocBillMap.put(mergeKey.toString(), targetBill);
                            CostCenterAllocHelper.fillBillField(targetBill, bill, date, param);
                            CostCenterAllocHelper.fillBillExtraField(targetBill, bill, extraFieldMap);
                        }
                    }else {
                        // Without merging, every source row gets its own bill.
                        targetBill = BusinessDataServiceHelper.newDynamicObject(COST_CENTER_ALLOC);
                        allocBills.add(targetBill);
                        CostCenterAllocHelper.fillBillField(targetBill, bill, date, param);
                        CostCenterAllocHelper.fillBillExtraField(targetBill, bill, extraFieldMap);
                    }
                    // 分配标准赋值
                    CostCenterAllocHelper.setBillCostDriver(targetBill, costDriverMap);
                    BigDecimal sourceBillEntryQty = CostCenterAllocHelper.getBigDecimalValue(bill, "qty");
                    DynamicObjectCollection srcBillInfoCollection = targetBill.getDynamicObjectCollection("srcbillentryentity");
                    DynamicObject entry = srcBillInfoCollection.addNew();
                    // Stays zero only when neither a cost record nor an adjustment was found, and
                    // the checks above skip those rows before this point.
                    BigDecimal amount = BigDecimal.ZERO;
                    if(costRecord != null) {
                        amount = CostCenterAllocHelper.getBigDecimalValue(costRecord, "actualcost");
                        String bizTypeNum = costRecord.getString("biztypenum");
                        // Example: actualcost 120 and qty 10 with a business type in the negate
                        // set give srcamount -120 and srcqty -10, and both also lower the bill
                        // totals.
                        if (bizTypeNumberSet.contains(bizTypeNum)) {
                            amount = amount.negate();
                            sourceBillEntryQty = sourceBillEntryQty.negate();
                        }
                    }else if(costAdjust != null){
                        // An adjustment row takes its actual cost as is and keeps its quantity
                        // sign.
                        amount = costAdjust.getBigDecimal("actualcost");
                    }
                    entry.set("srcamount", amount);
                    entry.set("srcqty", sourceBillEntryQty);

                    // Running totals over every entry added to the bill so far; entries of 100 and
                    // -30 leave the amount at 70.
                    BigDecimal totalAmount = CostCenterAllocHelper.getBigDecimalValue(targetBill, "amount");
                    targetBill.set("amount", totalAmount.add(amount));

                    BigDecimal totalQty = CostCenterAllocHelper.getBigDecimalValue(targetBill, "baseqty");
                    targetBill.set("baseqty", totalQty.add(sourceBillEntryQty));

                    // Links the entry back to the source collection bill and its entry.
                    entry.set("srcbillid", bill.get("id"));
                    entry.set("srcbillentryid", bill.get("entryid"));
                }
                if(mergeBill){
                    // Merged bills are collected only after every row of the batch has been added,
                    // so each is saved with its final totals.
                    allocBills.addAll(allocBillMap.values());
                }
                if(!CadEmptyUtils.isEmpty(allocBills)) {
                    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(COST_CENTER_ALLOC);
                    // Each batch is saved before coAlloc runs on the same bill objects, one batch
                    // at a time.
                    SaveServiceHelper.save(dataEntityType, allocBills.toArray(new DynamicObject[0]));
                    logger.info("成本中心间材料耗用分配导入，批次：{}，源单分录数量：{}，耗时：{}ms", curBatch, allocBills.size(), System.currentTimeMillis() - time);
                    CostCenterAllocHelper.coAlloc(new ArrayList<>(allocBills), param, report);
                }
                ProgressHelper.setProgress(param.getProgressId(), ResManager.loadKDString("导入中", "CostCenterMatAllocImportTask_7", "macc-cad-business"), 0, 100 * curBatch / partition.size(), "%");
                curBatch++;
            }
        } catch (Exception e) {
            error = e.getMessage();
            // Keeps the message for the report and rethrows; the list method turns the exception
            // into a failed result.
            throw e;
        }finally {
            if(!CadEmptyUtils.isEmpty(error)){
                // An exception detail goes in under a null check item and cost center 0.
                AllocReportHelper.addCheckDatail(report, null, 0L, error);
            }
            AllocReportHelper.saveReport(report);
            // Success rests only on the report status being "1", so a success flag set earlier in
            // this method is overwritten here.
            result.setReportContainError(!"1".equals(report.getStatus()));
            result.setSuccess("1".equals(report.getStatus()));
            ProgressHelper.setProgress(param.getProgressId(), ResManager.loadKDString("导入完成", "CostCenterMatAllocImportTask_8", "macc-cad-business"), 0, 100, "%");
        }
        return result;
    }

    /**
     * Entry point for one or more imports. It returns null for an empty or null list, and
     * otherwise one result per parameter, in input order.
     */
    public static List<AllocResult> importCostCenterAllocBillFromMatUseCollect(List<CostCenterMatAllocParam> params) {
        if (CadEmptyUtils.isEmpty(params)) {
            logger.info("成本中心间材料分配传入参数为空。");
            return null;
        }
        Set<Long> costAccountIds = new HashSet<>(params.size());
        for(CostCenterMatAllocParam param: params){
            costAccountIds.add(param.getCostAccountId());
            // Merging is forced on for every parameter, whatever its earlier setting.
            param.setMerge(true);
        }
        // A single query covers all distinct cost accounts; its number, cost policy and cost type
        // are kept per account id.
        DynamicObjectCollection costAccountCollection = QueryServiceHelper.query("cal_bd_costaccount", "id, number, calpolicy, costtype",
                new QFilter("id", "in", costAccountIds).toArray());
        Map<Long, String> costAccountNumberMap = new HashMap<>(costAccountCollection.size());
        Map<Long, Long> costAccount2CalPolicy = new HashMap<>(costAccountCollection.size());
        Map<Long, Long> costAccount2CostType = new HashMap<>(costAccountCollection.size());
        for(DynamicObject dynamicObject: costAccountCollection){
            Long id = dynamicObject.getLong("id");
            costAccountNumberMap.put(id, dynamicObject.getString("number"));
            costAccount2CalPolicy.put(id, dynamicObject.getLong("calpolicy"));
            costAccount2CostType.put(id, dynamicObject.getLong("costtype"));
        }
        // Currency and amount precision come from each account's cost policy, loaded for all
        // policies in one query.
        DynamicObjectCollection calPolicyCollection = QueryServiceHelper.query("cal_bd_calpolicy","id, currency, currency.amtprecision as amtprecision",
                new QFilter("id", "in", costAccount2CalPolicy.values()).toArray());
        Map<Long, Long> policy2Currency = new HashMap<>(calPolicyCollection.size());
        Map<Long, Integer> policy2Precision = new HashMap<>(calPolicyCollection.size());
        for(DynamicObject dynamicObject: calPolicyCollection){
            Long id = dynamicObject.getLong("id");
            policy2Currency.put(id, dynamicObject.getLong("currency"));
            policy2Precision.put(id, dynamicObject.getInt("amtprecision"));
        }
        for(CostCenterMatAllocParam param: params){
            Long costAccountId = param.getCostAccountId();
            // An account id the query did not return leaves these values null on the parameter.
            param.setCostAccountNumber(costAccountNumberMap.get(costAccountId));
            param.setCostTypeId(costAccount2CostType.get(costAccountId));
            param.setCurrencyId(policy2Currency.get(costAccount2CalPolicy.get(costAccountId)));
            param.setAmtPrecision(policy2Precision.get(costAccount2CalPolicy.get(costAccountId)));
        }
        List<AllocResult> results = new ArrayList<>(params.size());
        for (CostCenterMatAllocParam param : params) {
            AllocResult allocResult = new AllocResult();
            // Lock keyed by cost account, so two imports for the same account cannot overlap. On
            // failure the import is skipped and the lock message is returned as the reason.
            String lockError = SimpleMutexHelper.checkMutexAndLock("costCenterMatAllocImport", false, param.getCostAccountId(), Collections.emptySet());
            if (!CadEmptyUtils.isEmpty(lockError)){
                allocResult.setSuccess(false);
                allocResult.setReportContainError(true);
                allocResult.setReasonMap(Collections.singletonMap("fail", lockError));
                ProgressHelper.showError(param.getProgressId(), ResManager.loadKDString("导入失败。", "CostCenterMatAllocImportTask_10", "macc-cad-business"));
                results.add(allocResult);
                continue;
            }
            try {
                // If the import throws, allocResult is still the object created above and is
                // marked as failed with a generic reason; the exception is only logged.
                allocResult = importCostCenterAllocBillFromMatUseCollect(param);
            } catch (Exception e) {
                allocResult.setSuccess(false);
                allocResult.setReportContainError(true);
                allocResult.setReasonMap(Collections.singletonMap("fail", ResManager.loadKDString("内部系统错误。", "CostCenterMatAllocImportTask_12", "macc-cad-business")));
                logger.error("成本中心间材料分配导入失败。" + e);
            } finally {
                // Released in finally, so a failed import does not leave the account locked.
                SimpleMutexHelper.releaseMuteFromSet("costCenterMatAllocImport", false, param.getCostAccountId(), Collections.emptySet());
            }
            // The final progress message follows the success flag, which for a completed import
            // mirrors the report status.
            if (allocResult.isSuccess()) {
                ProgressHelper.showSuccess(param.getProgressId(), ResManager.loadKDString("导入成功。", "CostCenterMatAllocImportTask_9", "macc-cad-business"), 0);
            } else {
                ProgressHelper.showError(param.getProgressId(), ResManager.loadKDString("导入失败。", "CostCenterMatAllocImportTask_10", "macc-cad-business"));
            }
            results.add(allocResult);
        }
        return results;
    }
}
