/*
 * run handles the bill ids one by one, and a failure marks only that bill F before the loop moves
 * on. update chains the steps. getEffectTime fixes one instant, and getNewCosts collects the new
 * prices into a keycol to sub-element map of Line accumulators. buildEstablishedBill merges these
 * with the cost info in effect for every cost type and fills oldInfoIds. saveMatCostInfos then
 * reads the bill's entries back to create the new cost info and closes the rows in oldInfoIds.
 * StorCostProcessor is called in a fixed order: stop syncing, generate storage cost info, push,
 * then start syncing again.
 */
package kd.macc.cad.business.update;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.calc.helper.CalcMutexHelper;
import kd.macc.cad.common.dto.UpdateParam;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.MatDimensionHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.DateUtils;

/**
 * The standard-cost update run of saved update bills (cad_costupdatenew). For each bill: the new
 * cost of every material of the bill is taken from the source cost type (the batch-modified
 * costs the entries came from, the purchase standard prices, or the material cost info in
 * effect), compared per keycol and sub-element with the cost info in effect in the target and
 * each attached cost type, and written down in a confirmation bill
 * (cad_costupdateestablished). Inventory accounting stops syncing business bills of the
 * materials; the new material cost info takes effect from the time it returns (the previous one
 * ends there), the confirmation bill gets its stock-revaluation tabs and is saved, and the change
 * is pushed to inventory accounting, which then syncs again. If the push fails, the cost info and
 * the confirmation bill are rolled back. The bill's update status becomes "Y" (updated) or "F"
 * (failed) and the cost-type mutex the caller took is released.
 */
public class CostUpdateTask implements Runnable {

    public static final String ESTABLISHED_BILL = "cad_costupdateestablished";
    /**
     * Values written to the update bill's updatestatus by run.
     */
    public static final String STATUS_UPDATED = "Y";
    public static final String STATUS_FAILED = "F";

    private static final Log logger = LogFactory.getLog(CostUpdateTask.class);

    /**
     * Carries the bill ids, the request context to run under, and the isPurMat flag that selects
     * the source of new costs in getNewCosts.
     */
    private final UpdateParam param;

    public CostUpdateTask(UpdateParam param) {
        this.param = param;
    }

    @Override
    public void run() {
        // A carried context is installed on this thread so that RequestContext.get() below returns
        // it; otherwise the thread's current context is used.
        if (param.getRc() != null) {
            RequestContext.set(param.getRc());
        }
        for (Long billId : param.getUpdatBillIds()) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "cad_costupdatenew");
            if (bill == null) {
                logger.error("更新申请单" + billId + "不存在");
                continue;
            }
            // Computed before the try so that the finally block releases the mutex for exactly
            // these ids.
            List<Long> costTypeIds = getCostTypeIds(bill);
            try {
                update(bill, costTypeIds);
                bill.set("updatestatus", STATUS_UPDATED);
                logger.info("更新申请单{}更新完成", bill.getString("billno"));
            } catch (RuntimeException e) {
                logger.error("更新申请单" + bill.getString("billno") + "更新失败：" + e.getMessage(), e);
                bill.set("updatestatus", STATUS_FAILED);
            } finally {
                // Nested finally, so the mutex on every cost type is released even when saving the
                // status fails.
                try {
                    SaveServiceHelper.save(new DynamicObject[]{bill});
                } finally {
                    CalcMutexHelper.releaseXMutexAll("update", costTypeIds);
                }
            }
        }
    }

    /**
     * Target first, then the attached cost types in their order, with duplicates and zero ids left
     * out. Example: target 10 with attachments 20, 10, 0, 30 gives [10, 20, 30].
     * buildEstablishedBill relies on index 0 being the target.
     */
    private List<Long> getCostTypeIds(DynamicObject bill) {
        List<Long> costTypeIds = new ArrayList<>(4);
        costTypeIds.add(bill.getLong("targetcosttype.id"));
        for (DynamicObject attach : bill.getDynamicObjectCollection("attachtargetcosttype")) {
            long id = attach.getLong("fbasedataid_id");
            if (id != 0L && !costTypeIds.contains(id)) {
                costTypeIds.add(id);
            }
        }
        return costTypeIds;
    }

    /**
     * Throws on any failure so that run marks the bill F. Only the writes inside the transaction
     * are rolled back: new and closed cost info, storage cost info, the confirmation bill and the
     * push.
     */
    private void update(DynamicObject bill, List<Long> costTypeIds) {
        Date effectTime = getEffectTime(bill);
        Map<Long, Map<Long, Line>> newCosts = getNewCosts(bill, effectTime);
        // When no material has a source cost, the bill fails before inventory accounting is
        // touched.
        if (newCosts.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("更新申请单%s的物料在源成本类型中没有可更新的成本。", "CostUpdateTask_0",
                    "macc-cad-business", bill.getString("billno")));
        }
        // Old cost info is also filtered to these keycol ids, so every keycol that reaches the
        // bill's entries is looked up here.
        Map<Long, DynamicObject> keycols = new HashMap<>(16);
        for (DynamicObject keycol : QueryServiceHelper.query("cad_keycol", "id,keycol,material,matvers,auxproperty,configuredcode,tracknumber,lot",
                new QFilter("id", "in", newCosts.keySet()).toArray())) {
            keycols.put(keycol.getLong("id"), keycol);
        }
        // Filled by buildEstablishedBill with the ids of the cost info rows in effect, which
        // saveMatCostInfos later closes.
        Set<Long> oldInfoIds = new HashSet<>(16);
        DynamicObject established = buildEstablishedBill(bill, costTypeIds, newCosts, keycols, effectTime, oldInfoIds);
        StorCostProcessor processor = new StorCostProcessor();
        // Syncing is stopped before any cost info changes. The returned time replaces the planned
        // effect time, so the new and closed cost info both use it.
        ThreeTuple<Boolean, Date, String> stopped = processor.stopSyncBizBill(bill, established, effectTime);
        if (!Boolean.TRUE.equals(stopped.item1)) {
            throw new KDBizException(ResManager.loadKDString("存货核算停止同步业务单据失败：%s", "CostUpdateTask_1", "macc-cad-business", stopped.item3));
        }
        established.set("effecttime", stopped.item2);
        // Defaults to not pushed, so an exception raised before the push leaves item1 false.
        Tuple<Boolean, String> pushed = new Tuple<>(Boolean.FALSE, null);
        RuntimeException failure = null;
        // Failures call markRollback instead of throwing, so the handle still closes and syncing
        // still restarts below.
        try (TXHandle tx = TX.required()) {
            try {
                saveMatCostInfos(established, keycols, oldInfoIds);
                processor.genStorageCostInfo(bill, established);
                SaveServiceHelper.save(new DynamicObject[]{established});
                pushed = processor.updateStorCostByMul(bill, established);
                // A push that reports failure rolls back without an exception; the failure is
                // thrown only after syncing restarts.
                if (!Boolean.TRUE.equals(pushed.item1)) {
                    tx.markRollback();
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                // Kept rather than rethrown, so startSyncBizBill runs before the exception
                // propagates.
                failure = e;
            }
        }
        // syncing restarts outside the transaction, so a rollback does not undo it
        Tuple<Boolean, String> started = processor.startSyncBizBill(established, new HashSet<>(0));
        // A caught exception is reported ahead of a failed push; a failed restart of syncing is
        // only logged, because by then the transaction has committed.
        if (failure != null) {
            throw failure;
        }
        if (!Boolean.TRUE.equals(pushed.item1)) {
            throw new KDBizException(ResManager.loadKDString("更新存货核算成本失败：%s", "CostUpdateTask_2", "macc-cad-business", pushed.item2));
        }
        if (!Boolean.TRUE.equals(started.item1)) {
            logger.error("存货核算恢复同步业务单据失败：" + started.item2);
        }
    }

    /** Now, or the start of the bill's period when the target cost type updates by period. */
    private Date getEffectTime(DynamicObject bill) {
        long periodId = bill.getLong("period.id");
        // The period start is used only when the bill has a period, the target cost type's
        // update-by-period setting is the string true, and the helper returns two dates with a
        // non-null start; every other case falls back to the current time.
        if (periodId != 0L && Boolean.TRUE.toString().equals(CostUpdateHelper.getIsUpdateByPeriod(bill.getLong("targetcosttype.id")))) {
            Date[] dates = PeriodHelper.getPeriodStartAndEndTime(periodId);
            if (dates != null && dates.length == 2 && dates[0] != null) {
                return dates[0];
            }
        }
        return TimeServiceHelper.now();
    }

    /** keycol -> sub-element -> new cost line, from the bill's source. */
    private Map<Long, Map<Long, Line>> getNewCosts(DynamicObject bill, Date effectTime) {
        long srcCostTypeId = bill.getLong("srccosttype.id");
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        // materials keeps the entries' order without duplicates; srcRowIds holds the non-zero
        // salcalclogid values, which are read as cad_batmodifyprice row ids below.
        Set<Long> materials = new LinkedHashSet<>(entries.size());
        List<Long> srcRowIds = new ArrayList<>(entries.size());
        for (DynamicObject entry : entries) {
            materials.add(entry.getLong("material.id"));
            if (entry.getLong("salcalclogid") != 0L) {
                srcRowIds.add(entry.getLong("salcalclogid"));
            }
        }
        Map<Long, Map<Long, Line>> costs = new LinkedHashMap<>(16);
        // When isPurMat is false or null, the new costs are the source cost type's enabled cost
        // info in effect, summed per keycol and sub-element. Example: lines of 3.00 and 1.50 for
        // the same pair give 4.50.
        if (!Boolean.TRUE.equals(param.getIsPurMat())) {
            QFilter filter = new QFilter("costtype", "=", srcCostTypeId);
            filter.and(new QFilter("material", "in", materials));
            filter.and(new QFilter("enable", "=", "1"));
            filter.and(new QFilter("effectdate", "<=", effectTime));
            filter.and(new QFilter("expdate", ">", effectTime));
            for (DynamicObject row : QueryServiceHelper.query("cad_matcostinfo",
                    "keycolid,entryentity.element element,entryentity.subelement subelement,entryentity.standardcost standardcost", filter.toArray())) {
                // Rows without a keycol or a sub-element are skipped.
                if (row.getLong("keycolid") != 0L && row.getLong("subelement") != 0L) {
                    putLine(costs, row.getLong("keycolid"), row.getLong("element"), row.getLong("subelement"), null, row.getBigDecimal("standardcost"));
                }
            }
            return costs;
        }
        boolean fromBatModify = "batmodifyprice".equals(bill.getString("sourcepage"));
        DynamicObjectCollection rows;
        if (fromBatModify) {
            rows = QueryServiceHelper.query("cad_batmodifyprice", "material,configuredcode,tracknumber,project,wbs,element,subelement,price",
                    new QFilter("id", "in", srcRowIds).toArray());
        } else {
            QFilter filter = new QFilter("costtype", "=", srcCostTypeId);
            filter.and(new QFilter("material", "in", materials));
            // Sorted newest first so that the first-wins check below keeps the newest purchase
            // price.
            rows = QueryServiceHelper.query("cad_purprices", "material,auxpty,element,subelement,price", filter.toArray(), "createtime desc");
        }
        // Dimension setup per material, passed along with each row's values to find its keycol.
        Map<Long, DynamicObject> dimensions = MatDimensionHelper.getActDimensionByMatIds(srcCostTypeId, materials);
        for (DynamicObject row : rows) {
            Map<String, Object> values = new HashMap<>(8);
            values.put("material", row.getLong("material"));
            if (fromBatModify) {
                values.put("configuredcode", row.getLong("configuredcode"));
                values.put("tracknumber", row.getLong("tracknumber"));
                values.put("project", row.getLong("project"));
                values.put("wbs", row.getLong("wbs"));
            } else {
                values.put("auxproperty", row.getLong("auxpty"));
            }
            Long keycolId = CalcKeyHelper.getKeyColByDimension(dimensions, values).getId();
            Map<Long, Line> lines = costs.get(keycolId);
            // The first row wins per keycol and sub-element, unlike the summing in the cost-info
            // branch. For example, a price of 9 created today beats a price of 8 created earlier.
            if (lines == null || !lines.containsKey(row.getLong("subelement"))) {
                putLine(costs, keycolId, row.getLong("element"), row.getLong("subelement"), null, row.getBigDecimal("price"));
            }
        }
        return costs;
    }

    /**
     * Creates the keycol map and the Line on first use, then adds to the prices rather than
     * replacing them; a null price leaves that side unchanged. Example: old 5 followed by old 2
     * gives oldPrice 7, while newPrice stays 0.
     */
    private static void putLine(Map<Long, Map<Long, Line>> costs, long keycolId, long element, long subElement, BigDecimal oldPrice,
            BigDecimal newPrice) {
        Line line = costs.computeIfAbsent(keycolId, k -> new LinkedHashMap<>(4)).computeIfAbsent(subElement, k -> new Line(element));
        if (oldPrice != null) {
            line.oldPrice = line.oldPrice.add(oldPrice);
        }
        if (newPrice != null) {
            line.newPrice = line.newPrice.add(newPrice);
        }
    }

    /**
     * The confirmation bill: per cost type, keycol and sub-element the old price (cost info in
     * effect) and the new one. oldInfoIds receives the ids of the cost info rows replaced.
     */
    private DynamicObject buildEstablishedBill(DynamicObject bill, List<Long> costTypeIds, Map<Long, Map<Long, Line>> newCosts,
            Map<Long, DynamicObject> keycols, Date effectTime, Set<Long> oldInfoIds) {
        DynamicObject established = BusinessDataServiceHelper.newDynamicObject(ESTABLISHED_BILL);
        established.set("billno", CodeRuleServiceHelper.getNumber(ESTABLISHED_BILL, established, null));
        established.set("billstatus", "C");
        established.set("updatebill_id", bill.getLong("id"));
        established.set("period_id", bill.getLong("period.id"));
        established.set("srccosttype_id", bill.getLong("srccosttype.id"));
        established.set("targetcosttype_id", bill.getLong("targetcosttype.id"));
        // This is the planned time; update replaces it with the time returned when syncing stops.
        established.set("effecttime", effectTime);
        established.set("creator_id", RequestContext.get().getCurrUserId());
        established.set("createtime", TimeServiceHelper.now());
        DynamicObjectCollection attaches = established.getDynamicObjectCollection("attachtargetcosttype");
        // Starts at 1 because index 0 is the target cost type, which is already stored in
        // targetcosttype_id.
        for (int i = 1; i < costTypeIds.size(); i++) {
            DynamicObject attach = new DynamicObject(attaches.getDynamicObjectType());
            attach.set("fbasedataid_id", costTypeIds.get(i));
            attaches.add(attach);
        }
        DynamicObjectCollection entries = established.getDynamicObjectCollection("costupdateentry");
        for (Long costTypeId : costTypeIds) {
            // Each cost type gets fresh Line objects holding the new prices, so one cost type's
            // old prices never add into another's lines.
            Map<Long, Map<Long, Line>> costs = new LinkedHashMap<>(16);
            newCosts.forEach((keycolId, lines) -> lines.forEach((subElement, line) -> putLine(costs, keycolId, line.element, subElement, null, line.newPrice)));
            QFilter filter = new QFilter("costtype", "=", costTypeId);
            filter.and(new QFilter("keycolid", "in", newCosts.keySet()));
            filter.and(new QFilter("enable", "=", "1"));
            filter.and(new QFilter("effectdate", "<=", effectTime));
            filter.and(new QFilter("expdate", ">", effectTime));
            for (DynamicObject row : QueryServiceHelper.query("cad_matcostinfo",
                    "id,keycolid,entryentity.element element,entryentity.subelement subelement,entryentity.standardcost standardcost", filter.toArray())) {
                // The query returns one row per entry line, so an id can repeat; the set keeps it
                // once, and every matched row is closed later.
                oldInfoIds.add(row.getLong("id"));
                // A sub-element that has no new price still gets an entry with new price 0.
                // Example: old A=5 and B=3 with new A=6 give A 5 to 6 and B 3 to 0.
                if (row.getLong("subelement") != 0L) {
                    putLine(costs, row.getLong("keycolid"), row.getLong("element"), row.getLong("subelement"), row.getBigDecimal("standardcost"), null);
                }
            }
            costs.forEach((keycolId, lines) -> lines.forEach((subElement, line) -> {
                DynamicObject keycol = keycols.get(keycolId);
                DynamicObject entry = entries.addNew();
                entry.set("costtype_id", costTypeId);
                entry.set("keycolid_id", keycolId);
                // Falls back to 0 ids when the keycol row was not found.
                entry.set("material_id", keycol == null ? 0L : keycol.getLong("material"));
                entry.set("matversion_id", keycol == null ? 0L : keycol.getLong("matvers"));
                entry.set("auxprop_id", keycol == null ? 0L : keycol.getLong("auxproperty"));
                entry.set("element_id", line.element);
                entry.set("subelement_id", subElement);
                entry.set("oldprice", line.oldPrice);
                entry.set("newprice", line.newPrice);
            }));
        }
        // Loads the referenced data of the bill and its entries; saveMatCostInfos reads entries
        // through paths such as costtype.currency.id and keycolid.id.
        BusinessDataServiceHelper.loadRefence(new DynamicObject[]{established}, established.getDynamicObjectType());
        BusinessDataServiceHelper.loadRefence(entries.toArray(new DynamicObject[0]), entries.getDynamicObjectType());
        return established;
    }

    /** New material cost info per cost type and keycol of the confirmation bill, from its effect time on. */
    private void saveMatCostInfos(DynamicObject established, Map<Long, DynamicObject> keycols, Set<Long> oldInfoIds) {
        // This is already the time returned when syncing stopped, not the planned one.
        Date effectTime = established.getDate("effecttime");
        Date now = TimeServiceHelper.now();
        long userId = RequestContext.get().getCurrUserId();
        Map<String, DynamicObject> infos = new LinkedHashMap<>(16);
        for (DynamicObject entry : established.getDynamicObjectCollection("costupdateentry")) {
            long costTypeId = entry.getLong("costtype.id");
            long keycolId = entry.getLong("keycolid.id");
            // One new cost info per cost type and keycol, keyed for example "10@501"; the bill
            // entries for that pair become its lines.
            DynamicObject info = infos.get(costTypeId + "@" + keycolId);
            if (info == null) {
                DynamicObject keycol = keycols.get(keycolId);
                info = BusinessDataServiceHelper.newDynamicObject("cad_matcostinfo");
                info.set("costtype_id", costTypeId);
                info.set("currency_id", entry.getLong("costtype.currency.id"));
                info.set("material_id", keycol.getLong("material"));
                info.set("auxpty", keycol.getLong("auxproperty"));
                info.set("configuredcode", keycol.getLong("configuredcode"));
                info.set("tracknumber", keycol.getLong("tracknumber"));
                info.set("lot", keycol.getString("lot"));
                info.set("keycol", keycol.getString("keycol"));
                info.set("keycolid_id", keycolId);
                info.set("datasource", "costupdate");
                info.set("effectdate", effectTime);
                info.set("expdate", DateUtils.getDeFaultExpDate());
                info.set("enable", "1");
                info.set("status", "C");
                info.set("creator", userId);
                info.set("createtime", now);
                infos.put(costTypeId + "@" + keycolId, info);
            }
            // Zero new prices get no line, so a pair whose new prices are all 0 still gets a cost
            // info with no lines.
            if (entry.getBigDecimal("newprice").signum() != 0) {
                DynamicObjectCollection lines = info.getDynamicObjectCollection("entryentity");
                DynamicObject line = lines.addNew();
                // seq is read after addNew, so it gives the line's 1-based position.
                line.set("seq", lines.size());
                line.set("element_id", entry.getLong("element.id"));
                line.set("subelement_id", entry.getLong("subelement.id"));
                line.set("standardcost", entry.getBigDecimal("newprice"));
            }
        }
        // Old rows end at the effect time where the new ones start; they are saved before the new
        // rows, and both saves run inside update's transaction.
        if (!oldInfoIds.isEmpty()) {
            // The cad_matcostinfo type is taken from a newly created object so the rows can be
            // loaded by id.
            DynamicObject[] olds = BusinessDataServiceHelper.load(oldInfoIds.toArray(), BusinessDataServiceHelper.newDynamicObject("cad_matcostinfo").getDynamicObjectType());
            for (DynamicObject old : olds) {
                old.set("expdate", effectTime);
            }
            SaveServiceHelper.save(olds);
        }
        SaveServiceHelper.save(infos.values().toArray(new DynamicObject[0]));
        logger.info("成本更新：新增物料成本信息{}条，失效{}条", infos.size(), oldInfoIds.size());
    }

    /** One sub-element of a keycol's cost: old and new unit price. */
    private static final class Line {
        private final long element;
        private BigDecimal oldPrice = BigDecimal.ZERO;
        private BigDecimal newPrice = BigDecimal.ZERO;

        private Line(long element) {
            this.element = element;
        }
    }
}
