/*
 * Records a collection run as a platform bill of the given entity, cad_colreport by default, and
 * writes it through the save service after each logged step, so the stored report tracks the run
 * as it goes. All methods share one lazily built DynamicObject: the first call to any method
 * creates it with a new id, RUNNING status, the start time and the current user, and later calls
 * change that same object. init and setIdAndNumber only set header fields in memory.
 * logReportDetail, logCheckDesc and logStatusChange each save at once, while addBillLink rows are
 * stored only by the next save.
 */
package kd.macc.cad.common.dto;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.CollectStatus;

/**
 * 归集报告（cad_colreport，费用归集为 cad_mfgfee_report）：表头记录范围与状态，分录 entryentity 记录步骤与检查说明，
 * 分录 billentity 记录本次由哪条源单分录生成了哪张目标单。每次记录都即时保存。
 */
public class CollectReport {
    private final String entity;
    private DynamicObject bill;

    public CollectReport() {
        this("cad_colreport");
    }

    public CollectReport(String entity) {
        this.entity = entity;
    }

    /**
     * Building the bill here rather than in the constructor means an unused report never touches
     * the data layer; the generated id also serves as the bill number until setIdAndNumber
     * replaces both.
     */
    private DynamicObject bill() {
        if (bill == null) {
            bill = BusinessDataServiceHelper.newDynamicObject(entity);
            long id = ID.genLongId();
            bill.set("id", id);
            bill.set("billno", String.valueOf(id));
            bill.set("status", CollectStatus.RUNNING.getValue());
            bill.set("starttime", new Date());
            bill.set("creator", RequestContext.get().getCurrUserId());
        }
        return bill;
    }

    /** 报告表头：核算组织、成本账簿、期间、目标单、应用 */
    public void init(Long org, Long costAccount, Long period, String billType, String appnum) {
        DynamicObject b = bill();
        b.set("org", org);
        b.set("costaccount", costAccount);
        b.set("period", period);
        b.set("billtype", billType);
        b.set("appnum", appnum);
    }

    /** 沿用调用方给定的报告id与编号 */
    public void setIdAndNumber(long id, String billNo) {
        bill().set("id", id);
        bill().set("billno", billNo);
    }

    public long getId() {
        return bill().getLong("id");
    }

    public void logReportDetail(String detail) {
        bill().getDynamicObjectCollection("entryentity").addNew().set("reportdetail", detail);
        save();
    }

    public void logCheckDesc(String desc) {
        DynamicObjectCollection rows = bill().getDynamicObjectCollection("entryentity");
        // Check text goes on the latest step row, and a row is added only when there is none yet;
        // after logReportDetail("A"), logCheckDesc("x") then logCheckDesc("y") leave that row with
        // "x\ny".
        DynamicObject row = rows.isEmpty() ? rows.addNew() : rows.get(rows.size() - 1);
        String old = row.getString("checkdesc");
        row.set("checkdesc", old == null || old.isEmpty() ? desc : old + "\n" + desc);
        save();
    }

    /** 状态只升不降：失败不会被后续的成功覆盖 */
    public void logStatusChange(CollectStatus status, String msg) {
        DynamicObject b = bill();
        // The codes are the single digits "0" to "3", so comparing the strings orders them like
        // the numbers: FAILURE ("3") after WARNING ("2") is kept, but a later SUCCESS ("1") is
        // ignored.
        if (b.getString("status").compareTo(status.getValue()) < 0) {
            b.set("status", status.getValue());
        }
        if (msg != null && !msg.isEmpty()) {
            b.set("remark", msg);
        }
        // Every non-RUNNING status stamps the end time, and each such call stamps it again.
        if (status != CollectStatus.RUNNING) {
            b.set("endtime", new Date());
        }
        save();
    }

    public void addBillLink(String srcBillType, long srcBillId, long srcEntryId, long targetBillId) {
        DynamicObject row = bill().getDynamicObjectCollection("billentity").addNew();
        row.set("srcbilltype", srcBillType);
        row.set("srcbillid", srcBillId);
        row.set("srcentryid", srcEntryId);
        row.set("targetbillid", targetBillId);
    }

    public void save() {
        SaveServiceHelper.save(new DynamicObject[]{bill()});
    }
}
