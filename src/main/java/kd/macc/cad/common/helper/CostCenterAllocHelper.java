/*
 * Provides the steps that import non-producing cost centers' material use into cost-center
 * allocation bills and then allocate them. getSrcBillEntryId picks the collect entries not yet
 * imported and partition batches them. getExtraFieldMap and getSelectFields decide what is read
 * and copied, and the standards, cost records and adjustments supply drivers and amounts.
 * fillBillField, fillBillExtraField and setBillCostDriver fill each bill, and coAlloc spreads and
 * saves them. The caller drives this order: coAlloc needs costdriver, amount and baseqty already
 * on the bills. The DataSet methods at the end serve period checks through a CalcCheckContext. No
 * state is kept between calls.
 */
package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.dto.AllocReport;
import kd.macc.cad.common.dto.CostCenterMatAllocParam;
import kd.macc.cad.common.enums.ScaAllocEnum;

/**
 * Cost-center material allocation (cad_costcenteralloc): the material use collected on cost centers
 * that do not produce (orgduty other than 4, aca_matusecollect) becomes allocation bills priced by
 * the cost records (cal_costrecord_subentity) or cost adjustments (cal_costadjust_subentity) of
 * their source entries, and each bill is spread over the beneficiary cost centers by its cost
 * driver.
 * <p>
 * Bill: header scope, sending costcenter, material dimensions, costdriver, amount, baseqty,
 * allocstatus; srcbillentryentity {srcamount, srcqty, srcbillid, srcbillentryid (collect entry)};
 * entryentity {benefcostcenter, stdqty, allocamount, allocqty}. The standard of a sending cost
 * center is a row of cad_ccmatallocstd (entryentity costcenter, 0 = every center; costdriver;
 * allocdim ",f1,f2,"), the cost-account rows over the org-wide ones (costaccount 0). The driver
 * values are those of the manufacturing fee allocation (sca_diycostdriver).
 */
public class CostCenterAllocHelper {

    private static final String BILL = "cad_costcenteralloc";
    private static final String COLLECT = "aca_matusecollect";
    private static final String STANDARD = "cad_ccmatallocstd";

    /**
     * Entry fields are aliased to flat names, so each query row is one collect entry with its
     * header fields repeated. The selected set in getSelectFields must list these same names.
     */
    private static final String BASE_SELECT = "id,billno,costcenter,sourcebillid,srcbilltype,collconfig,productgroup,srcbiztype,"
            + "entryentity.id as entryid,entryentity.sourcebillentryid as sourcebillentryid,entryentity.material as material,"
            + "entryentity.auxpty as auxpty,entryentity.keycol as keycolid,entryentity.isrework as isrework,entryentity.qty as qty";

    /** Bill fields fillBillField or the import sets itself; never copied as extra fields. */
    private static final Set<String> OWN_FIELDS = new HashSet<>(Arrays.asList("id", "billno", "org", "costaccount", "period",
            "appnum", "currency", "costcenter", "material", "auxpty", "keycol", "productgroup", "isrework", "collconfig",
            "srcbilltype", "srcbiztype", "costdriver", "amount", "baseqty", "billstatus", "allocstatus", "bizdate",
            "creator", "createtime", "modifytime"));

    public static boolean paramIsEmpty(CostCenterMatAllocParam param) {
        // Empty means a null param, or an org, cost account or period that is null or 0; cost
        // centers and app are not checked.
        return param == null || isEmptyId(param.getOrgId()) || isEmptyId(param.getCostAccountId()) || isEmptyId(param.getPeriodId());
    }

    /** Further bill header fields the collect bill also has (header or entry): name -> collect property. */
    public static Map<String, IDataEntityProperty> getExtraFieldMap() {
        MainEntityType billType = EntityMetadataCache.getDataEntityType(BILL);
        MainEntityType collectType = EntityMetadataCache.getDataEntityType(COLLECT);
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty prop : billType.getProperties()) {
            // Entry collections are skipped so that only single header values are copied.
            if (OWN_FIELDS.contains(prop.getName()) || DynamicObjectCollection.class.equals(prop.getPropertyType())) {
                continue;
            }
            // The match is by name only; the property types of the two entities are not compared.
            IDataEntityProperty source = collectType.findProperty(prop.getName());
            if (source != null) {
                fields.put(prop.getName(), source);
            }
        }
        return fields;
    }

    /** The collect select list: the fields the import reads, the extra fields and the costing key columns. */
    public static String getSelectFields(CostCenterMatAllocParam param, Map<String, IDataEntityProperty> extraFieldMap, Set<String> calcKeys) {
        MainEntityType collectType = EntityMetadataCache.getDataEntityType(COLLECT);
        // These are the output names already in BASE_SELECT. An extra field or key column with the
        // same name, such as "material", is therefore not selected a second time.
        Set<String> selected = new HashSet<>(Arrays.asList("id", "billno", "costcenter", "sourcebillid", "srcbilltype", "collconfig",
                "productgroup", "srcbiztype", "entryid", "sourcebillentryid", "material", "auxpty", "keycolid", "isrework", "qty"));
        StringBuilder fields = new StringBuilder(BASE_SELECT);
        // The caller's map is copied and left unchanged; putIfAbsent lets an extra field win over
        // a key column of the same name.
        Map<String, IDataEntityProperty> more = new LinkedHashMap<>(extraFieldMap);
        if (calcKeys != null) {
            for (String key : calcKeys) {
                // Key columns that the collect entity does not have are ignored.
                IDataEntityProperty prop = collectType.findProperty(key);
                if (prop != null) {
                    more.putIfAbsent(key, prop);
                }
            }
        }
        for (Map.Entry<String, IDataEntityProperty> field : more.entrySet()) {
            if (!selected.add(field.getKey())) {
                continue;
            }
            fields.append(',');
            // A header field is selected by its name. An entry field is qualified and aliased
            // back, so a lot on entryentity becomes "entryentity.lot as lot" and
            // fillBillExtraField can read it by its bare name.
            if (field.getValue().getParent() instanceof MainEntityType) {
                fields.append(field.getKey());
            } else {
                fields.append(((EntityType) field.getValue().getParent()).getName()).append('.').append(field.getKey())
                        .append(" as ").append(field.getKey());
            }
        }
        return fields.toString();
    }

    /**
     * The collect entries to import, per sending cost center: audited collect bills of the org and
     * cost account booked in the period on cost centers that do not produce (of the given ones, if
     * any), without the entries already in a cost-center allocation bill of the period.
     */
    public static Map<String, Set<Long>> getSrcBillEntryId(CostCenterMatAllocParam param) {
        Map<String, Set<Long>> entryIds = new LinkedHashMap<>();
        Date[] period = PeriodHelper.getPeriodStartAndEndTime(param.getPeriodId());
        // A period without start and end dates gives an empty map, so nothing is imported.
        if (period == null) {
            return entryIds;
        }
        QFilter filter = new QFilter("org", "=", param.getOrgId());
        filter.and("costaccount", "=", param.getCostAccountId());
        filter.and("billstatus", "=", "C");
        // The booking date bounds include both the first and the last moment of the period.
        filter.and("bookdate", ">=", period[0]);
        filter.and("bookdate", "<=", period[1]);
        filter.and("costcenter.orgduty", "!=", 4L);
        // A null or empty cost center list means every non-producing cost center.
        if (param.getCostCenterIds() != null && !param.getCostCenterIds().isEmpty()) {
            filter.and("costcenter", "in", param.getCostCenterIds());
        }
        Set<Long> imported = new HashSet<>();
        QFilter billFilter = new QFilter("org", "=", param.getOrgId());
        billFilter.and("costaccount", "=", param.getCostAccountId());
        billFilter.and("period", "=", param.getPeriodId());
        // All bills of the period count, whatever their allocation status, so an entry already on
        // an unallocated bill is not imported again.
        for (DynamicObject row : QueryServiceHelper.query(BILL, "srcbillentryentity.srcbillentryid as srcentryid", billFilter.toArray())) {
            imported.add(row.getLong("srcentryid"));
        }
        // Sorting by billno keeps entries in bill number order within each cost center; centers
        // appear in first-seen order, keyed by id as text.
        for (DynamicObject row : QueryServiceHelper.query(COLLECT, "costcenter,entryentity.id as entryid", filter.toArray(), "billno")) {
            long entryId = row.getLong("entryid");
            // Rows with entry id 0 carry no entry and are skipped.
            if (entryId != 0L && !imported.contains(entryId)) {
                entryIds.computeIfAbsent(String.valueOf(row.getLong("costcenter")), k -> new LinkedHashSet<>()).add(entryId);
            }
        }
        return entryIds;
    }

    /** The entry ids in cost-center order, cut into lists of at most batchSize. */
    public static List<List<Long>> partition(Map<String, Set<Long>> entryIds, int batchSize) {
        List<List<Long>> batches = new ArrayList<>();
        List<Long> batch = new ArrayList<>();
        for (Set<Long> ids : entryIds.values()) {
            for (Long id : ids) {
                // A batch is closed only when another id needs room, so 5 ids with batchSize 2
                // give [a,b], [c,d], [e]. A batchSize of 0 or less puts every id in one batch, and
                // batches may span cost centers.
                if (batchSize > 0 && batch.size() >= batchSize) {
                    batches.add(batch);
                    batch = new ArrayList<>();
                }
                batch.add(id);
            }
        }
        if (!batch.isEmpty()) {
            batches.add(batch);
        }
        return batches;
    }

    /**
     * Business type numbers whose cost records count against the material use (returns): the
     * system parameter negatebiztype of the cost account, a text such as ",B01,B02,".
     */
    public static Set<String> getNegateBizTypeNumberSetByCostAccount(Long costAccountId) {
        Set<String> numbers = new HashSet<>();
        // Rows are filtered by cost account only, not by org or app, and all matching rows are
        // merged.
        for (DynamicObject row : QueryServiceHelper.query("cad_sysparam", "negatebiztype", new QFilter("costaccount", "=", costAccountId).toArray())) {
            String text = row.getString("negatebiztype");
            if (text != null) {
                for (String number : text.split(",")) {
                    if (!number.trim().isEmpty()) {
                        numbers.add(number.trim());
                    }
                }
            }
        }
        return numbers;
    }

    /**
     * The cost driver per sending cost center id ("0": every center) from the audited, enabled
     * standards of the org for the cost account or for all; their allocation dimensions go to allocDimOut.
     */
    public static Map<String, String> getCostCenterMatAllocStandard(CostCenterMatAllocParam param, Set<String> allocDimOut) {
        QFilter filter = new QFilter("org", "=", param.getOrgId());
        filter.and("costaccount", "in", Arrays.asList(0L, param.getCostAccountId()));
        filter.and("billstatus", "=", "C");
        filter.and("enable", "=", Boolean.TRUE);
        DynamicObjectCollection rows = QueryServiceHelper.query(STANDARD, "costaccount,entryentity.costcenter as costcenter,"
                + "entryentity.costdriver as costdriver,entryentity.allocdim as allocdim", filter.toArray());
        Map<String, String> drivers = new HashMap<>();
        // Org-wide rows are read in the first pass and the cost account's rows in the second, so
        // the account's driver overwrites. For example, center "0" with driver 11 org-wide and
        // driver 22 for the account ends as "0" -> "22".
        for (boolean own : new boolean[]{false, true}) {
            for (DynamicObject row : rows) {
                // Rows without a driver are skipped entirely, including their dimensions.
                if ((row.getLong("costaccount") != 0L) != own || row.getLong("costdriver") == 0L) {
                    continue;
                }
                // Within one pass a later row for the same center replaces an earlier one, in
                // query order.
                drivers.put(String.valueOf(row.getLong("costcenter")), String.valueOf(row.getLong("costdriver")));
                // Dimensions of every row used, from both passes and all centers, go into one
                // shared set.
                String dims = row.getString("allocdim");
                if (dims != null) {
                    for (String dim : dims.split(",")) {
                        if (!dim.trim().isEmpty()) {
                            allocDimOut.add(dim.trim());
                        }
                    }
                }
            }
        }
        return drivers;
    }

    /** Cost record entries of the source bills in the cost account, by source bill entry id. */
    public static Map<Long, DynamicObject> getCostRecordBySourceBillId(Long costAccountId, List<Long> sourceBillIds) {
        Map<Long, DynamicObject> records = new HashMap<>();
        if (sourceBillIds == null || sourceBillIds.isEmpty()) {
            return records;
        }
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        filter.and("bizbillid", "in", sourceBillIds);
        filter.and("billstatus", "=", "C");
        // Opening-balance cost records are excluded.
        filter.and("isinitbill", "=", Boolean.FALSE);
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord_subentity", "entry.bizbillentryid as bizbillentryid,"
                + "entry.actualcost as actualcost,biztype.number as biztypenum", filter.toArray())) {
            // Only the first row per source entry is kept, so its actualcost and biztypenum are
            // the ones used.
            records.putIfAbsent(row.getLong("bizbillentryid"), row);
        }
        return records;
    }

    /** Cost adjustment entries (actualcost = adjustamt) of the adjustment bills in the cost account, by entry id. */
    public static Map<Long, DynamicObject> getCostAdjustBySourceBillId(Long costAccountId, List<Long> adjustBillIds) {
        Map<Long, DynamicObject> adjusts = new HashMap<>();
        if (adjustBillIds == null || adjustBillIds.isEmpty()) {
            return adjusts;
        }
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        // The filter is on the adjustment bill id, but the map is keyed by the adjustment entry
        // id.
        filter.and("id", "in", adjustBillIds);
        filter.and("billstatus", "=", "C");
        for (DynamicObject row : QueryServiceHelper.query("cal_costadjust_subentity", "entryentity.id as entryid,"
                + "entryentity.adjustamt as actualcost", filter.toArray())) {
            adjusts.put(row.getLong("entryid"), row);
        }
        return adjusts;
    }

    /** A new bill's header from the collect row: scope, sending center, material dimensions, unallocated. */
    public static void fillBillField(DynamicObject bill, DynamicObject src, Date date, CostCenterMatAllocParam param) {
        // The bill number is requested before the header fields below are set; the first of a
        // batch of one is used.
        bill.set("billno", CodeRuleServiceHelper.getBatchNumber(BILL, bill, param.getOrgId(), 1)[0]);
        bill.set("org", param.getOrgId());
        bill.set("costaccount", param.getCostAccountId());
        bill.set("period", param.getPeriodId());
        bill.set("appnum", param.getApp());
        bill.set("currency", param.getCurrencyId());
        for (String field : new String[]{"costcenter", "material", "auxpty", "productgroup", "collconfig", "srcbiztype"}) {
            // getLongValue turns referenced objects into their ids and missing values into 0.
            bill.set(field, getLongValue(src, field));
        }
        // The collect row carries the key column under the alias keycolid from BASE_SELECT.
        bill.set("keycol", getLongValue(src, "keycolid"));
        bill.set("isrework", src.getBoolean("isrework"));
        bill.set("srcbilltype", src.getString("srcbilltype"));
        bill.set("billstatus", "C");
        // Every new bill starts unallocated; only coAlloc sets it to allocated.
        bill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue());
        // The same date serves as business date, creation time and modification time.
        bill.set("bizdate", date);
        bill.set("createtime", date);
        bill.set("modifytime", date);
        bill.set("creator", RequestContext.get().getCurrUserId());
    }

    public static void fillBillExtraField(DynamicObject bill, DynamicObject src, Map<String, IDataEntityProperty> extraFieldMap) {
        for (String field : extraFieldMap.keySet()) {
            // Fields absent from the row, because they were not selected, are skipped and keep the
            // bill's default.
            if (src.containsProperty(field)) {
                bill.set(field, src.get(field));
            }
        }
    }

    /** The cost driver of the bill's sending cost center, else the one for every center; none leaves it empty. */
    public static void setBillCostDriver(DynamicObject bill, Map<String, String> costDriverMap) {
        // The map is keyed by cost center id as text, like the keys from
        // getCostCenterMatAllocStandard. A center 101 missing from the map with "0" -> "22" gets
        // driver 22.
        String driver = costDriverMap.get(String.valueOf(bill.getLong("costcenter")));
        if (driver == null) {
            driver = costDriverMap.get("0");
        }
        if (driver != null) {
            bill.set("costdriver", Long.valueOf(driver));
        }
    }

    public static Long getLongValue(DynamicObject obj, String field) {
        Object value = obj.get(field);
        if (value instanceof DynamicObject) {
            // A referenced object is reduced to its primary key before conversion.
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Text is parsed, so "15" gives 15, and null or blank gives 0. Any other text makes
        // Long.valueOf throw NumberFormatException.
        return value == null || value.toString().trim().isEmpty() ? 0L : Long.valueOf(value.toString().trim());
    }

    public static BigDecimal getBigDecimalValue(DynamicObject obj, String field) {
        Object value = obj.get(field);
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Null gives zero; other types go through their text, so a Double 1.5 gives 1.5.
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    /**
     * Spreads each saved bill over the beneficiary cost centers by the quantities of its cost driver
     * in the period (the sending center itself left out): amount and quantity pro rata, the rounding
     * rest on the last center; the bill is then allocated. A bill without a standard or without
     * driver values stays unallocated and is reported under check item "2".
     */
    public static void coAlloc(List<DynamicObject> bills, CostCenterMatAllocParam param, AllocReport report) {
        // Item "2" is registered on every call, so the report shows it as passed when no bill
        // produces a finding.
        AllocReportHelper.addCheckItem(report, "2", ResManager.loadKDString("成本中心间材料分配单按分配标准分配到受益成本中心。",
                "CostCenterAllocHelper_0", "macc-cad-common"));
        // Distinct driver ids let all driver values be loaded in one call for every bill.
        Set<Long> driverIds = new HashSet<>();
        for (DynamicObject bill : bills) {
            if (bill.getLong("costdriver") != 0L) {
                driverIds.add(bill.getLong("costdriver"));
            }
        }
        List<CostDriverValueHelper.DriverValue> values = CostDriverValueHelper.getDriverValues(param.getOrgId(),
                param.getCostAccountId(), param.getPeriodId(), param.getApp(), driverIds);
        // Amounts default to 2 decimals; quantities are always split to 4 decimals.
        int precision = param.getAmtPrecision() == null ? 2 : param.getAmtPrecision();
        for (DynamicObject bill : bills) {
            long sender = bill.getLong("costcenter");
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            // Old entries are cleared and the status reset, so a rerun replaces the earlier
            // allocation. A bill that now fails ends unallocated with no entries.
            entries.clear();
            bill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue());
            if (bill.getLong("costdriver") == 0L) {
                AllocReportHelper.addCheckDatail(report, "2", sender, String.format(ResManager.loadKDString(
                        "成本中心间材料分配单%s的成本中心未设置分配标准。", "CostCenterAllocHelper_1", "macc-cad-common"), bill.getString("billno")));
                continue;
            }
            // Each key of centerQty is a beneficiary center; the key order decides the entry
            // order.
            Map<Long, BigDecimal> centerQty = CostDriverValueHelper.getCenterQty(values, bill.getLong("costdriver"), sender, false);
            if (centerQty.isEmpty()) {
                AllocReportHelper.addCheckDatail(report, "2", sender, String.format(ResManager.loadKDString(
                        "成本中心间材料分配单%s没有受益成本中心的动因数据。", "CostCenterAllocHelper_2", "macc-cad-common"), bill.getString("billno")));
                continue;
            }
            // weights follow values(), which iterates in the same order as keySet() below, so
            // index i of weights, amounts and qtys belongs to the same center.
            List<BigDecimal> weights = new ArrayList<>(centerQty.values());
            // With the split rule in the method comment, 100.00 over weights 1, 1, 1 gives 33.33,
            // 33.33 and 33.34.
            List<BigDecimal> amounts = CostDriverValueHelper.split(getBigDecimalValue(bill, "amount"), weights, precision);
            List<BigDecimal> qtys = CostDriverValueHelper.split(getBigDecimalValue(bill, "baseqty"), weights, 4);
            int i = 0;
            for (Long center : centerQty.keySet()) {
                DynamicObject entry = entries.addNew();
                entry.set("benefcostcenter", center);
                entry.set("stdqty", weights.get(i));
                entry.set("allocamount", amounts.get(i));
                entry.set("allocqty", qtys.get(i));
                i++;
            }
            bill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
        }
        // All bills are saved together, including those left unallocated, so their cleared entries
        // are stored too.
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
    }

    /** Collect entries of the check period's bills: srcentryid, ccbillno, cccostcenter. */
    public static DataSet getCostCenterMatAllocBillDataSet(CalcCheckContext context) {
        // One row per source entry of every bill of the period, whatever its allocation status.
        return QueryServiceHelper.queryDataSet("CostCenterAllocHelper.getCostCenterMatAllocBillDataSet", BILL,
                "srcbillentryentity.srcbillentryid as srcentryid,billno as ccbillno,costcenter as cccostcenter", checkFilter(context).toArray(), null);
    }

    /** Bills of the check period not confirmed: billno, costcenter. */
    public static DataSet getUnConfirmCostCenterMatAllocBillDataSet(CalcCheckContext context) {
        QFilter filter = checkFilter(context);
        // Both unallocated and allocated bills count as not confirmed.
        filter.and("allocstatus", "!=", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
        return QueryServiceHelper.queryDataSet("CostCenterAllocHelper.getUnConfirmCostCenterMatAllocBillDataSet", BILL, "billno,costcenter",
                filter.toArray(), null);
    }

    /** Confirmed bills of the check period, one row (count 1) per beneficiary: billno, costcenter, count. */
    public static DataSet getConfirmCostCenterMatAllocBillDataSet(CalcCheckContext context) {
        QFilter filter = checkFilter(context);
        filter.and("allocstatus", "=", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
        // Selecting the entry id yields one row per beneficiary entry, so summing count gives the
        // number of beneficiaries.
        return QueryServiceHelper.queryDataSet("CostCenterAllocHelper.getConfirmCostCenterMatAllocBillDataSet", BILL,
                "billno,costcenter,1 as count,entryentity.id as entryid", filter.toArray(), null);
    }

    /** Material allocation bills of the check period made from cost-center bills ("billno_n"): billno. */
    public static DataSet getExistsMatAllocBillFromCostCenterMatAlloc(CalcCheckContext context) {
        QFilter filter = checkFilter(context);
        // Material allocation bills are linked by their source bill type being this bill entity.
        filter.and("srcbilltype", "=", BILL);
        return QueryServiceHelper.queryDataSet("CostCenterAllocHelper.getExistsMatAllocBillFromCostCenterMatAlloc", "aca_matalloc", "billno",
                filter.toArray(), null);
    }

    /**
     * Scope only; each caller adds its own status conditions.
     */
    private static QFilter checkFilter(CalcCheckContext context) {
        QFilter filter = new QFilter("org", "=", context.getOrgId());
        filter.and("costaccount", "=", context.getCostAccountId());
        filter.and("period", "=", context.getPeriodId());
        return filter;
    }

    private static boolean isEmptyId(Long id) {
        return id == null || id == 0L;
    }
}
