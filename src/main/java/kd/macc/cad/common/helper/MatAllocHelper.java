/*
 * Turns the period's audited material use collect entries into material allocation bills, saves
 * them in one call and saves an allocation report. allocMatUse first reads the bills already in
 * the target scope so it can skip imported entries. It then builds one bill per new entry through
 * newBill, adds the cost-center allocation bills for aca, and saves the bills and the report while
 * updating progress. toAEcaAlloc widens the collect scope to the member orgs and cost accounts,
 * while the bills stay under the group's own org and cost account.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.AllocReport;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.output.AllocResult;

/**
 * Material use allocation: the material use collected on producing cost centers (orgduty 4) in the
 * period becomes one allocation bill (sca_/aca_matalloc) per collect entry, allocated onto the cost
 * object the entry names (entryentity costobejctentry, qty, amount) or left unallocated without
 * one. For aca the confirmed cost-center material allocation bills come in too, one bill per
 * beneficiary cost center numbered "billno_n" (collconfig 0, unallocated). Entries and bills
 * already imported are skipped.
 */
public class MatAllocHelper {

    /**
     * Allocation of a group or corporate cost account that eliminates internal prices: the material
     * use of all its member orgs and cost accounts, billed under the group org and cost account.
     * Keys of the param map: org, costaccountId, currentperiodId, currencyId, appnum. Returns the
     * reasons; "success" only when it succeeded.
     */
    public static Map<String, String> toAEcaAlloc(Map<String, Object> param, String progressId) {
        // Param values may be of any type; toLong parses their text and keeps null as null.
        Long orgId = toLong(param.get("org"));
        Long costAccountId = toLong(param.get("costaccountId"));
        // "aca" is fixed here, so the confirmed cost-center allocation bills of the group scope
        // are added as well.
        AllocResult result = allocMatUse("aca", param, GroupCostHelper.getGroupCropOrgIds(orgId, costAccountId),
                GroupCostHelper.getGroupCropCostAccountIds(costAccountId), progressId);
        return result.getReasonMap();
    }

    /**
     * Allocates the material use of the collect orgs and cost accounts for the param map's org, cost
     * account (costaccountId) and period (currentperiodId) into appnum's allocation bills, with an
     * allocation report. No new data: not successful, reason "false" saying so.
     */
    public static AllocResult allocMatUse(String appnum, Map<String, Object> param, List<Long> collectOrgIds,
                                          List<Long> collectCostAccountIds, String progressId) {
        Long orgId = toLong(param.get("org"));
        Long costAccountId = toLong(param.get("costaccountId"));
        Long periodId = toLong(param.get("currentperiodId"));
        String allocEntity = appnum + "_matalloc";
        AllocResult result = new AllocResult();
        // When the period is unknown, the method returns before progress is set or any report is
        // created, so no report is saved.
        Date[] period = PeriodHelper.getPeriodStartAndEndTime(periodId);
        if (period == null) {
            result.setSuccess(false);
            result.getReasonMap().put("false", ResManager.loadKDString("核算期间不存在。", "MatAllocHelper_0", "macc-cad-common"));
            return result;
        }
        ProgressHelper.setProgress(progressId, ResManager.loadKDString("材料耗用分配中", "MatAllocHelper_1", "macc-cad-common"), 0, 0, "%");
        // The report is created before the loop so that each collect entry without a cost object
        // can attach a detail to check item "1". It is saved at the end whether or not bills were
        // made.
        AllocReport report = AllocReportHelper.initReport(orgId, costAccountId, periodId, 0L, "20", appnum);
        AllocReportHelper.addCheckItem(report, "1", ResManager.loadKDString("材料耗用归集分录指定了成本对象。", "MatAllocHelper_2", "macc-cad-common"));
        QFilter scope = new QFilter("org", "=", orgId);
        scope.and("costaccount", "=", costAccountId);
        scope.and("period", "=", periodId);
        // Existing bills of this org, cost account and period record which collect entries
        // (matcollect) and bill numbers are already imported, so a rerun creates only the missing
        // bills. Cost-center bills carry no matcollect and add 0, which does no harm because
        // entries with id 0 are skipped anyway.
        Set<Long> importedEntries = new HashSet<>();
        Set<String> importedBillNos = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(allocEntity, "billno,matcollect", scope.toArray())) {
            importedEntries.add(row.getLong("matcollect"));
            importedBillNos.add(row.getString("billno"));
        }
        // The collect scope may differ from the bill scope: collect bills are searched across all
        // given orgs and cost accounts, while the bills are written under the single org and cost
        // account of the param map.
        QFilter filter = new QFilter("org", "in", collectOrgIds);
        filter.and("costaccount", "in", collectCostAccountIds);
        filter.and("billstatus", "=", "C");
        // Both bounds are inclusive, so a collect bill booked on the last day of the period is
        // taken.
        filter.and("bookdate", ">=", period[0]);
        filter.and("bookdate", "<=", period[1]);
        filter.and("costcenter.orgduty", "=", 4L);
        Date now = new Date();
        List<DynamicObject> bills = new ArrayList<>();
        // The query flattens each collect bill into one row per entry, with the header fields
        // repeated. Ordering by billno makes the bills follow the collect bill order.
        for (DynamicObject row : QueryServiceHelper.query(appnum + "_matusecollect", "billno,costcenter,manuorg,collconfig,srcbilltype,"
                + "sourcebillid,entryentity.id as entryid,entryentity.costobject as costobject,entryentity.material as material,"
                + "entryentity.sourcebillentryid as srcentryid,entryentity.qty as qty,entryentity.amount as amount", filter.toArray(), "billno")) {
            // A row that carries no entry id, or whose entry already has a bill, produces nothing.
            if (row.getLong("entryid") == 0L || importedEntries.contains(row.getLong("entryid"))) {
                continue;
            }
            // Each bill takes the collect bill's number, so a collect bill with three entries
            // yields three allocation bills that share one billno.
            DynamicObject bill = newBill(allocEntity, param, appnum, row.getString("billno"), row.getLong("costcenter"), now);
            bill.set("manuorg", row.getLong("manuorg"));
            bill.set("material", row.getLong("material"));
            bill.set("collconfig", row.getLong("collconfig"));
            bill.set("srcbilltype", row.getString("srcbilltype"));
            bill.set("matcollect", row.getLong("entryid"));
            bill.set("matusesrcbillid", row.getLong("sourcebillid"));
            bill.set("matusesrcbillentryid", row.getLong("srcentryid"));
            bill.set("useqty", row.getBigDecimal("qty"));
            bill.set("useamount", row.getBigDecimal("amount"));
            // Without a cost object the bill keeps newBill's unallocated status and the report
            // gets a detail naming the collect bill. The report's status later decides
            // reportContainError.
            if (row.getLong("costobject") == 0L) {
                AllocReportHelper.addCheckDatail(report, "1", row.getLong("costcenter"), String.format(ResManager.loadKDString(
                        "材料耗用归集单%s未指定成本对象，分配单未分配。", "MatAllocHelper_3", "macc-cad-common"), row.getString("billno")));
            } else {
                // The whole entry goes onto its cost object in one line; for example, qty 10 and
                // amount 500 become a single allocation line of 10 and 500, and the bill is marked
                // allocated.
                DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
                entry.set("costobejctentry", row.getLong("costobject"));
                entry.set("qty", row.getBigDecimal("qty"));
                entry.set("amount", row.getBigDecimal("amount"));
                bill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
            }
            bills.add(bill);
        }
        if ("aca".equals(appnum)) {
            addCostCenterAllocBills(bills, param, importedBillNos, now);
        }
        // With no new bill, the result reports the "false" reason, but the report is still saved
        // and the progress still ends with the completion message.
        if (bills.isEmpty()) {
            result.setSuccess(false);
            result.getReasonMap().put("false", ResManager.loadKDString("当前期间内没有可引入的数据。", "MatAllocHelper_4", "macc-cad-common"));
        } else {
            SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
            result.getReasonMap().put("success", String.format(ResManager.loadKDString("材料耗用分配完成，生成%s张分配单。",
                    "MatAllocHelper_5", "macc-cad-common"), bills.size()));
        }
        AllocReportHelper.saveReport(report);
        // The report id is returned in a mutable list holding this run's single report.
        result.setReportIds(new ArrayList<>(Collections.singletonList(report.getId())));
        result.setReportContainError(!"1".equals(report.getStatus()));
        ProgressHelper.showSuccess(progressId, ResManager.loadKDString("材料耗用分配完成", "MatAllocHelper_6", "macc-cad-common"), 0);
        return result;
    }

    /** One unallocated bill per beneficiary of each confirmed cost-center material allocation bill of the scope. */
    private static void addCostCenterAllocBills(List<DynamicObject> bills, Map<String, Object> param, Set<String> importedBillNos, Date now) {
        // These raw param values are compared as given, unlike allocMatUse, which converts them
        // with toLong.
        QFilter filter = new QFilter("org", "=", param.get("org"));
        filter.and("costaccount", "=", param.get("costaccountId"));
        filter.and("period", "=", param.get("currentperiodId"));
        filter.and("allocstatus", "=", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
        Map<String, Integer> counts = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_costcenteralloc", "billno,material,entryentity.benefcostcenter as benef,"
                + "entryentity.allocqty as allocqty,entryentity.allocamount as allocamount", filter.toArray(), "billno,entryentity.seq")) {
            // merge returns the running count per source bill, and the rows come in entry seq
            // order. Entries with beneficiaries A, none and B of bill X become X_1, X_2 and X_3.
            // X_2 is skipped, so numbers stay tied to entry position and match across reruns for
            // the duplicate check.
            String billNo = row.getString("billno") + "_" + counts.merge(row.getString("billno"), 1, Integer::sum);
            if (row.getLong("benef") == 0L || importedBillNos.contains(billNo)) {
                continue;
            }
            DynamicObject bill = newBill("aca_matalloc", param, "aca", billNo, row.getLong("benef"), now);
            bill.set("material", row.getLong("material"));
            // These bills get no allocation entry and keep the unallocated status from newBill,
            // with collconfig 0 and the header's material.
            bill.set("collconfig", 0L);
            bill.set("srcbilltype", "cad_costcenteralloc");
            bill.set("useqty", row.getBigDecimal("allocqty"));
            bill.set("useamount", row.getBigDecimal("allocamount"));
            bills.add(bill);
        }
    }

    /**
     * Shared defaults for every new bill: audited status "C", merge off, unallocated status, and
     * bizdate set to the single timestamp taken for the whole run. Callers override allocstatus
     * when they add an allocation entry.
     */
    private static DynamicObject newBill(String entity, Map<String, Object> param, String appnum, String billNo, long costCenterId, Date now) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("billno", billNo);
        bill.set("org", param.get("org"));
        bill.set("costaccount", param.get("costaccountId"));
        bill.set("period", param.get("currentperiodId"));
        bill.set("currency", param.get("currencyId"));
        bill.set("appnum", appnum);
        bill.set("costcenter", costCenterId);
        bill.set("merge", Boolean.FALSE);
        bill.set("bizdate", now);
        bill.set("billstatus", "C");
        bill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue());
        return bill;
    }

    /**
     * Both "123" and 123L give 123L; text that is not a number throws NumberFormatException.
     */
    private static Long toLong(Object value) {
        return value == null ? null : Long.valueOf(value.toString());
    }
}
