/*
 * Builds an allocation report in memory and saves it as one cad_allocreport bill. initReport fixes
 * the bill id, addCheckItem and addCheckDatail collect items and findings on the AllocReport, and
 * saveReport turns them into entries and rows. Items and details must be added before saveReport,
 * because only what the report holds at that moment is written. A finding marks its item as failed
 * whether it was added before or after the item was registered.
 */
package kd.macc.cad.common.helper;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.AllocReport;

/**
 * Allocation reports (cad_allocreport): one per run, header scope and status, one entry per check
 * item (checkno, checkitem, checkresult "1" passed / "0" not) with its details
 * (subentryentity: costcenter, detail). Details not under a registered item go to an entry with no
 * number.
 */
public class AllocReportHelper {

    private static final String ENTITY = "cad_allocreport";

    public static AllocReport initReport(Long orgId, Long costAccountId, Long periodId, long manuOrgId, String type, String app) {
        // The id is generated once here, so every save of the same report object writes to the
        // same bill id.
        return new AllocReport(ID.genLongId(), orgId, costAccountId, periodId, manuOrgId, type, app);
    }

    public static void addCheckItem(AllocReport report, String no, String text) {
        // Items are keyed by number, so registering a number again replaces its text rather than
        // adding a second entry.
        report.getCheckItems().put(no, text);
    }

    /** Adds a finding under the check item (null: none); the report then no longer passes. */
    public static void addCheckDatail(AllocReport report, String no, Long costCenterId, String text) {
        report.getDetails().add(new AllocReport.Detail(no, costCenterId, text));
    }

    /** Saves the report under its id; saving again replaces the earlier state. */
    public static void saveReport(AllocReport report) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        bill.set("id", report.getId());
        bill.set("org", report.getOrgId());
        bill.set("costaccount", report.getCostAccountId());
        bill.set("period", report.getPeriodId());
        bill.set("manuorg", report.getManuOrgId());
        bill.set("type", report.getType());
        bill.set("appnum", report.getApp());
        bill.set("status", report.getStatus());
        bill.set("creator", RequestContext.get().getCurrUserId());
        bill.set("createtime", new Date());
        // Maps each check number to its entry so the detail loop can attach rows to it; the
        // LinkedHashMap keeps entries in item order.
        Map<String, DynamicObject> items = new LinkedHashMap<>();
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        for (Map.Entry<String, String> item : report.getCheckItems().entrySet()) {
            DynamicObject entry = entries.addNew();
            entry.set("checkno", item.getKey());
            entry.set("checkitem", item.getValue());
            // Every registered item starts as passed; the detail loop below flips it to "0" as
            // soon as one finding refers to it.
            entry.set("checkresult", "1");
            items.put(item.getKey(), entry);
        }
        for (AllocReport.Detail detail : report.getDetails()) {
            // A null number becomes "", so all findings without a number share one entry; for
            // example, two such findings give one entry with checkno "" and two subentry rows.
            String no = Objects.toString(detail.no, "");
            DynamicObject entry = items.get(no);
            // A finding whose number was never registered gets an entry of its own with no
            // checkitem text, created on first use and reused afterwards.
            if (entry == null) {
                entry = entries.addNew();
                entry.set("checkno", no);
                items.put(no, entry);
            }
            entry.set("checkresult", "0");
            DynamicObject row = entry.getDynamicObjectCollection("subentryentity").addNew();
            row.set("costcenter", detail.costCenterId);
            row.set("detail", detail.text);
        }
        // Header, entries and subentry rows are saved together in this single call.
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }
}
