/*
 * Builds allocation bills from joined source rows by grouping each row under a string key of scope
 * fields, grouping fields and dimension values. The first row of a group creates the bill through
 * newBill, and later rows only add amounts or entry rows. Source rows can repeat once per joined
 * standard row, so sourceKey keeps a source's amount from counting twice where that matters. Each
 * public method saves all the bills it built in one batch and returns their count, which is 0 when
 * no row came in.
 */
package kd.macc.cad.algox.mfgfee.importer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.MfgFeeAllocTypeEnum;
import kd.macc.cad.common.enums.ScaAllocEnum;

/**
 * Creates the allocation bills of each step from the source rows the services prepared (fee bills,
 * allocation results of the step before, each joined with its allocation standard) and returns
 * the number of bills created. New bills are unallocated ("0") and saved (status "A").
 */
public class MfgFeeImportAlgoxService {
    private static final Log logger = LogFactory.getLog(MfgFeeImportAlgoxService.class);
    /**
     * Every bill copies these fields from its first row, and every grouping key starts with them,
     * so rows of different org, cost account, manufacturing org, period or currency never share a
     * bill.
     */
    private static final String[] SCOPE = {"org", "costaccount", "manuorg", "period", "currency"};

    /** Non-production bills: one per cost center, expense item, cost driver and dimension values. */
    public int nonProdImportCalc(DataSet rows, Map<String, Object> param) {
        // Non-production bills need no extra fields, so the init step does nothing.
        return importByFields(rows, param, getString(param, "entitytype", "cad_nonprodalloc"), "NP",
                new String[]{"costcenter", "expenseitem", "costdriver"}, b -> { });
    }

    /**
     * Auxiliary production bills: one per auxiliary cost center (and profit center). The bill
     * takes the service expense item, cost driver and unit of the center's standard; the source
     * fees are kept in srcentryentity for the parallel carry-forward.
     */
    public int auxProdImportCalc(DataSet rows, Map<String, Object> param) {
        String entity = getString(param, "entitytype", "cad_auxprodalloc");
        boolean publicAux = Boolean.TRUE.equals(param.get("publicaux"));
        // Column names are lower-cased, so presence checks ignore case; profit center joins the
        // key only when the rows carry it.
        Set<String> cols = columns(rows);
        String[] dims = cols.contains("profitcenter") ? new String[]{"profitcenter"} : new String[0];
        Map<String, DynamicObject> bills = new LinkedHashMap<>();
        Map<String, Long> billStdItem = new HashMap<>();
        Set<String> sources = new HashSet<>();
        for (Row row : rows) {
            // The key is scope, cost center and optional profit center. For example, two rows of
            // the same center and scope with different expense items land on one bill.
            String key = key(row, SCOPE) + key(row, "costcenter") + key(row, dims);
            DynamicObject bill = bills.computeIfAbsent(key, k -> {
                DynamicObject b = newBill(entity, "AP", row, param);
                copy(b, row, "costcenter");
                copy(b, row, dims);
                b.set("publicaux", publicAux);
                b.set("allocmold", MfgFeeAllocTypeEnum.AUXPROD.getValue());
                // The allocation method comes from the group's first row, or is "direct" when the
                // column is missing or null.
                b.set("allocmethod", cols.contains("allocmethod") && row.getString("allocmethod") != null ? row.getString("allocmethod") : "direct");
                return b;
            });
            // the standard entry with the smallest expense item id names the service of the center
            Long stdItem = row.getLong("expenseitemstd");
            Long current = billStdItem.get(key);
            if (stdItem != null && (current == null || stdItem < current)) {
                billStdItem.put(key, stdItem);
                bill.set("expenseitem", stdItem);
                bill.set("costdriver", row.getLong("costdriver"));
                bill.set("baseunit", cols.contains("unit") ? row.getLong("unit") : null);
            }
            // A source fee joined with several standard rows adds its amount and its
            // srcentryentity row only once. The set holds the group key plus type, id, cost center
            // and expense item.
            if (sources.add(key + sourceKey(row))) {
                BigDecimal amount = row.getBigDecimal("totalamount");
                add(bill, "amount", amount);
                DynamicObject src = bill.getDynamicObjectCollection("srcentryentity").addNew();
                src.set("srcbillid", row.getLong("id"));
                src.set("srcbillno", row.getString("billno"));
                src.set("srctype", row.getString("type"));
                src.set("srcexpenseitem", row.getLong("expenseitem"));
                src.set("srcamount", amount);
            }
        }
        return save(bills.values());
    }

    /**
     * Basic production bills (srcbilltype A) from pooled fees (sourceType "B") or non-production
     * results (sourceType "C"): one per cost center, expense item, cost driver, product group and
     * dimension values.
     */
    public int basProdFroNonProAndPooImp(DataSet rows, Map<String, Object> param) {
        // A missing sourceType is stored as an empty string.
        String sourceType = getString(param, "sourceType", "");
        return importByFields(rows, param, getString(param, "entitytype", "cad_basicalloc"), "BA",
                new String[]{"costcenter", "expenseitem", "costdriver", "productgroup"}, b -> {
                    b.set("srcbilltype", "A");
                    b.set("sourcetype", sourceType);
                });
    }

    /**
     * One bill per scope, the given fields and the dimension values, with the allocation dimensions
     * of the row; the amount adds each source row once.
     */
    private int importByFields(DataSet rows, Map<String, Object> param, String entity, String prefix, String[] fields,
                               Consumer<DynamicObject> init) {
        // Only dimensions named in allocDim that the rows actually carry are used, and they come
        // back sorted, so the key order does not depend on how allocDim lists them.
        String[] dims = dims(param, columns(rows)).toArray(new String[0]);
        Map<String, DynamicObject> bills = new LinkedHashMap<>();
        Set<String> sources = new HashSet<>();
        for (Row row : rows) {
            // The key joins scope, the caller's fields and the dimension values, each followed by
            // '#'. For example, costcenter 1 and expenseitem 2 add "1#2#" after the scope part.
            String key = key(row, SCOPE) + key(row, fields) + key(row, dims);
            DynamicObject bill = bills.computeIfAbsent(key, k -> {
                DynamicObject b = newBill(entity, prefix, row, param);
                copy(b, row, fields);
                copy(b, row, dims);
                b.set("allocdim", row.getString("allocdim"));
                // init runs after the shared fields are set, so it may override them.
                init.accept(b);
                return b;
            });
            // A source row repeated by the join adds its amount only the first time.
            if (sources.add(key + sourceKey(row))) {
                add(bill, "amount", row.getBigDecimal("totalamount"));
            }
        }
        return save(bills.values());
    }

    /**
     * Basic production bills (srcbilltype B) from confirmed auxiliary results: one per auxiliary
     * bill and receiving cost center. The comprehensive rows become comentity, the parallel rows
     * parallelentity; the driver comes from the row's standard, kept in the parameters under
     * "&lt;aux bill id&gt;&lt;receiving cost center&gt;" as "expenseitem@costdriver@baseunit".
     */
    public int basicProFroAuxProImp(DataSet rows, Map<String, Object> param) {
        String entity = getString(param, "entitytype", "cad_basicalloc");
        Set<String> cols = columns(rows);
        Map<String, DynamicObject> bills = new LinkedHashMap<>();
        List<Row> parallel = new ArrayList<>();
        for (Row row : rows) {
            // Parallel rows wait until all comprehensive rows are done, so bills are normally
            // opened by comprehensive rows. A parallel row still opens a bill if its aux bill and
            // center had none.
            if ("parallel".equals(row.getString("type"))) {
                parallel.add(row);
                continue;
            }
            // Null when the parameters hold no standard for this aux bill and receiving center;
            // the row is then dropped with only a log line.
            DynamicObject bill = getAuxBasicBill(bills, entity, row, param, cols);
            if (bill == null) {
                continue;
            }
            DynamicObject com = bill.getDynamicObjectCollection("comentity").addNew();
            com.set("comsubentryid", row.getLong("comsubentryid"));
            com.set("comexpenseitem", row.getLong("expenseitem"));
            com.set("comamount", row.getBigDecimal("amount"));
            // Only comprehensive amounts make up the bill amount; parallel rows are listed but not
            // added.
            add(bill, "amount", row.getBigDecimal("amount"));
        }
        for (Row row : parallel) {
            DynamicObject bill = getAuxBasicBill(bills, entity, row, param, cols);
            if (bill == null) {
                continue;
            }
            DynamicObject par = bill.getDynamicObjectCollection("parallelentity").addNew();
            par.set("comsubentryid", row.getLong("comsubentryid"));
            par.set("parexpenseitem", row.getLong("expenseitem"));
            par.set("paramount", row.getBigDecimal("amount"));
        }
        return save(bills.values());
    }

    private DynamicObject getAuxBasicBill(Map<String, DynamicObject> bills, String entity, Row row, Map<String, Object> param, Set<String> cols) {
        // Plain concatenation of aux bill id and receiving center, the same key under which the
        // parameters hold the standard.
        String key = row.getString("id") + row.getString("benefcostcenter");
        DynamicObject bill = bills.get(key);
        if (bill != null) {
            return bill;
        }
        Object std = param.get(key);
        if (std == null) {
            logger.info("辅助生产分配单{}的受益成本中心{}没有基本生产分配标准", row.getString("billno"), row.getString("benefcostcenter"));
            return null;
        }
        // The standard splits into expense item, cost driver and base unit. For example, "11@22"
        // sets item 11, driver 22 and no unit, and an empty or "null" part becomes 0 through
        // toLong.
        String[] parts = String.valueOf(std).split("@");
        bill = newBill(entity, "BA", row, param);
        bill.set("costcenter", row.getLong("benefcostcenter"));
        // The aux row's own center becomes the source cost center, and the receiving center
        // becomes the bill's cost center.
        bill.set("srccostcenter", row.getLong("costcenter"));
        bill.set("srcbillid", row.getLong("id"));
        bill.set("srcbilltype", "B");
        bill.set("expenseitem", toLong(parts[0]));
        bill.set("costdriver", parts.length > 1 ? toLong(parts[1]) : null);
        bill.set("baseunit", parts.length > 2 ? toLong(parts[2]) : null);
        if (cols.contains("profitcenter")) {
            bill.set("profitcenter", row.getLong("profitcenter"));
        }
        // Cached so later rows of the same aux bill and center join this bill.
        bills.put(key, bill);
        return bill;
    }

    /**
     * Cost-center bills (cad_mfgfeeallocco): one per beneficiary cost center, element, sub-element,
     * cost driver, product group, dimension values and, for rows with a cost object, cost object
     * (those are allocated directly). Each source row becomes a srcexpentry row.
     */
    public int innerCostCenterBillImport(DataSet rows, Map<String, Object> param) {
        String entity = getString(param, "entitytype", "cad_mfgfeeallocco");
        Set<String> cols = columns(rows);
        List<String> dims = dims(param, cols);
        // Profit center is left out of the dimensions; the bill's profit center comes from the
        // pfid column when present.
        dims.remove("profitcenter");
        boolean hasPfid = cols.contains("pfid");
        @SuppressWarnings("unchecked")
        Map<String, Long> proStd = (Map<String, Long>) param.get("proAllocStdMap");
        Map<String, DynamicObject> bills = new LinkedHashMap<>();
        for (Row row : rows) {
            BigDecimal amount = row.getBigDecimal("totalamount");
            // Rows with a null or zero amount make neither a bill nor a source row.
            if (amount == null || amount.signum() == 0) {
                continue;
            }
            // A null, empty or "null" cost object reads as 0, meaning no cost object.
            long costObject = toLong(row.get("costobject"));
            // a row with a cost object is allocated to it directly, without a driver
            String key = key(row, SCOPE) + key(row, "costcenter", "element", "subelement", "productgroup")
                    + key(row, dims.toArray(new String[0])) + (costObject > 0 ? key(row, "costobject") : key(row, "costdriver"))
                    + (hasPfid ? key(row, "pfid") : "");
            // With a cost object, the key takes the object instead of the driver, so each cost
            // object gets its own direct bill; pfid joins the key only when the column exists.
            DynamicObject bill = bills.computeIfAbsent(key, k -> {
                DynamicObject b = newBill(entity, "CO", row, param);
                b.set("benefcostcenter", row.getLong("costcenter"));
                copy(b, row, "element", "subelement", "productgroup");
                b.set("costdriver", costObject > 0 ? null : row.getLong("costdriver"));
                copy(b, row, dims.toArray(new String[0]));
                b.set("allocdim", cols.contains("allocdim") ? row.getString("allocdim") : null);
                // Direct bills carry no driver and are flagged directalloc. They get one
                // entryentity row starting at zero and are marked allocated at once, overriding
                // the unallocated status from newBill.
                b.set("directalloc", costObject > 0);
                if (hasPfid) {
                    b.set("profitcenter", row.getLong("pfid"));
                }
                if (proStd != null) {
                    // The sub-element standard wins and the expense-item standard is the fallback;
                    // both can yield null.
                    Long driver = proStd.get(row.getLong("costcenter") + "@" + row.getLong("subelement"));
                    b.set("procostdriver", driver != null ? driver : proStd.get(row.getLong("costcenter") + "@" + row.getLong("expenseitem")));
                }
                if (costObject > 0) {
                    DynamicObject entry = b.getDynamicObjectCollection("entryentity").addNew();
                    entry.set("costobject", costObject);
                    entry.set("material", row.getLong("material"));
                    entry.set("outsourcetype", row.getString("outsourcetype"));
                    entry.set("amount", BigDecimal.ZERO);
                    b.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
                }
                return b;
            });
            // Every kept row adds a source row, with no once-per-source check here.
            DynamicObject src = bill.getDynamicObjectCollection("srcexpentry").addNew();
            src.set("expenseitem", row.getLong("expenseitem"));
            src.set("colamt", amount);
            src.set("srctype", srcType(row.getString("type")));
            src.set("expbillid", row.getLong("id"));
            // A direct bill sums row amounts into its single entry; for example, rows of 30 and 20
            // leave the entry at 50.
            if (costObject > 0) {
                DynamicObject entry = bill.getDynamicObjectCollection("entryentity").get(0);
                entry.set("amount", entry.getBigDecimal("amount").add(amount));
            }
        }
        return save(bills.values());
    }

    /**
     * String.valueOf turns null into "null", which, like any unknown type, maps to "E".
     */
    private static String srcType(String type) {
        switch (String.valueOf(type)) {
            case "feebill":
                return "A";
            case "nonprod":
                return "B";
            case "aux":
                return "C";
            case "basic":
                return "D";
            default:
                return "E";
        }
    }

    /**
     * The bill number is the prefix plus the new id, e.g. "NP" followed by the id. Scope fields
     * come from the row, the status is unallocated and the bill status is "A".
     */
    private DynamicObject newBill(String entity, String prefix, Row row, Map<String, Object> param) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        long id = ID.genLongId();
        bill.set("id", id);
        bill.set("billno", prefix + id);
        copy(bill, row, SCOPE);
        // Without periodDy, the period stays as copied from the row and no bizdate is set.
        DynamicObject periodDy = (DynamicObject) param.get("periodDy");
        if (periodDy != null) {
            bill.set("period", periodDy);
            bill.set("bizdate", periodDy.getDate("enddate"));
        }
        // appnum is read first, then appNum; if both are missing the field is null.
        bill.set("appnum", getString(param, "appnum", getString(param, "appNum", null)));
        Object planscheme = param.get("planscheme");
        // A missing plan scheme is stored as 0.
        bill.set("planscheme", planscheme == null ? 0L : toLong(planscheme));
        bill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue());
        bill.set("billstatus", "A");
        bill.set("vouchernum", " ");
        bill.set("creator", RequestContext.get().getCurrUserId());
        bill.set("createtime", new Date());
        // Only with eliminPrice are the row's org and cost account copied, into the group fields
        // when groupCostAccount is true, else into the corporate cost account field.
        if (Boolean.TRUE.equals(param.get("eliminPrice"))) {
            if (Boolean.TRUE.equals(param.get("groupCostAccount"))) {
                bill.set("grporg", row.getLong("org"));
                bill.set("grpcostacccount", row.getLong("costaccount"));
            } else {
                bill.set("cropcostaccount", row.getLong("costaccount"));
            }
        }
        return bill;
    }

    /**
     * An empty collection returns 0 without a save call; otherwise all bills go in one call.
     */
    private static int save(Collection<DynamicObject> bills) {
        if (bills.isEmpty()) {
            return 0;
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        logger.info("引入生成{}张分配单", bills.size());
        return bills.size();
    }

    /**
     * A null value leaves the field unchanged, and an empty field takes the value as it is.
     */
    private static void add(DynamicObject bill, String field, BigDecimal value) {
        if (value != null) {
            BigDecimal current = bill.getBigDecimal(field);
            bill.set(field, current == null ? value : current.add(value));
        }
    }

    private static void copy(DynamicObject bill, Row row, String... fields) {
        for (String field : fields) {
            bill.set(field, row.get(field));
        }
    }

    /** A source row once, however many standard rows it was joined with. */
    private static String sourceKey(Row row) {
        // The leading '|' separates this part from the group key it is appended to.
        return "|" + row.getString("type") + "@" + row.getString("id") + "@" + row.getString("costcenter") + "@" + row.getString("expenseitem");
    }

    private static String key(Row row, String... fields) {
        StringBuilder sb = new StringBuilder();
        for (String field : fields) {
            // A null value appends as "null", so it still takes a fixed place in the key.
            sb.append(row.get(field)).append('#');
        }
        return sb.toString();
    }

    /**
     * Lower-cased with Locale.ROOT, so checks do not depend on the default locale.
     */
    private static Set<String> columns(DataSet rows) {
        Set<String> cols = new HashSet<>();
        for (String name : rows.getRowMeta().getFieldNames()) {
            cols.add(name.toLowerCase(Locale.ROOT));
        }
        return cols;
    }

    /** The dimension columns (param "allocDim") the rows carry. */
    private static List<String> dims(Map<String, Object> param, Set<String> cols) {
        Object dims = param.get("allocDim");
        List<String> result = new ArrayList<>();
        // allocDim may be a collection or a comma-separated string; for example, "productgroup,
        // material" gives two names after trimming.
        Collection<?> names = dims instanceof Collection ? (Collection<?>) dims
                : dims == null ? Collections.emptyList() : Arrays.asList(String.valueOf(dims).split(","));
        for (Object name : names) {
            String dim = String.valueOf(name).trim();
            // Names keep their own case but are matched to the lower-cased columns; blanks,
            // duplicates and names the rows lack are skipped.
            if (!dim.isEmpty() && cols.contains(dim.toLowerCase(Locale.ROOT)) && !result.contains(dim)) {
                result.add(dim);
            }
        }
        // Sorting fixes the order of dimension values in every key.
        Collections.sort(result);
        return result;
    }

    private static String getString(Map<String, Object> param, String key, String defaultValue) {
        Object value = param.get(key);
        return value == null ? defaultValue : String.valueOf(value);
    }

    /**
     * Null, empty or "null" give 0. Numbers are truncated to long, and other text is parsed,
     * throwing NumberFormatException if it is not numeric.
     */
    private static long toLong(Object value) {
        if (value == null || "null".equals(String.valueOf(value)) || String.valueOf(value).isEmpty()) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value).trim());
    }
}
