/*
 * Decides, per main order entry, how its co- and by-products are costed, and writes the results
 * into maps of the StandCostCalcParam. Both entry points first call queryMains, which loads main
 * entries on the param's BOMs together with their audited type-B child entries. The two differ
 * only in where the valuation settings come from: the BOM's copentry, or a product group. struct
 * then records each product's process position in the material process info map. It puts own-cost
 * products and their rate into the purchase-price map, and splits the main cost among the sharing
 * products. getProcessEntryIds later reads that process info back.
 */
package kd.macc.cad.algox.calc.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.common.helper.CalcKeyHelper;

/**
 * Co- and by-products of orders (child entries of product type "B" under a main entry). Each one
 * is valued either at its own standard cost ("2", deducted from the main product) or by sharing
 * the main product's cost ("1"): its share is coefficient × plan qty over the total of all
 * sharing products, the main product counting its plan qty. The valuation and coefficient come
 * from the main entry's BOM (pdm_mftbom.copentry) or, for orgs relating materials by group, from
 * the product group containing the main material (cad_productgroup).
 */
public class ByJointProductHelper {
    private static final Log logger = LogFactory.getLog(ByJointProductHelper.class);
    /**
     * Valuation code of a product priced at its own standard cost. struct treats every other code
     * as sharing the main cost.
     */
    public static final String VALUATION_OWN_COST = "2";

    public static void structCoByProductForOrder(StandCostCalcParam param, Set<Long> orderEntryIds, String entityNum) {
        Map<Long, List<DynamicObject>> mainCoEntries = new HashMap<>(16);
        Map<Long, DynamicObject> mains = queryMains(param, orderEntryIds, entityNum, mainCoEntries);
        Map<Long, Map<Long, DynamicObject>> bomSettings = new HashMap<>(16);
        // Only BOMs of this run that are flagged as having co-products are read.
        QFilter filter = new QFilter("id", "in", param.getBomIdSet());
        filter.and("iscoproduct", "=", Boolean.TRUE);
        for (DynamicObject row : QueryServiceHelper.query("pdm_mftbom",
            "id,copentry.copmaterial.masterid as material,copentry.copvaluation as valuation,copentry.coprate as rate,"
                + "copentry.copprocessseq as processseq,copentry.copoprno as oprno", new QFilter[] {filter})) {
            // Settings are keyed by BOM id, then by the co-product's master material. When one BOM
            // lists the same material twice, the last row read is kept.
            bomSettings.computeIfAbsent(row.getLong("id"), k -> new HashMap<>(8)).put(row.getLong("material"), row);
        }
        for (Map.Entry<Long, DynamicObject> main : mains.entrySet()) {
            // A main whose BOM has no co-product setting is never structured, so it gets no entry
            // in the main product map.
            Map<Long, DynamicObject> settings = bomSettings.get(main.getValue().getLong("bomid"));
            if (settings != null) {
                struct(param, main.getValue(), mainCoEntries.get(main.getKey()), settings, null);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static void structHsCoByProductByGroupForOrder(StandCostCalcParam param, Set<Long> orgIds, Set<Long> materialIds,
        Set<Long> orderEntryIds, String entityNum) {
        Map<Long, List<DynamicObject>> mainCoEntries = new HashMap<>(16);
        Map<Long, DynamicObject> mains = queryMains(param, orderEntryIds, entityNum, mainCoEntries);
        // Only enabled product groups of the given orgs are read.
        QFilter filter = new QFilter("org", "in", orgIds);
        filter.and("enable", "=", "1");
        Map<Long, Map<Long, DynamicObject>> groups = new HashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query("cad_productgroup",
            "id,org,entryentity.material.masterid as material,entryentity.copvaluation as valuation,entryentity.coprate as rate,"
                + "entryentity.copprocessseq as processseq,entryentity.copoprno as oprno", new QFilter[] {filter})) {
            // Groups are keyed by group id, then by member material. Every row carries its group's
            // org, which the match below compares.
            groups.computeIfAbsent(row.getLong("id"), k -> new HashMap<>(8)).put(row.getLong("material"), row);
        }
        // Both collections live in the param's params map under fixed keys. Entries therefore
        // accumulate across calls within one run, for later reporting.
        Set<String> nonPrdGroup = (Set<String>) param.getParams().computeIfAbsent("nonPrdGroup", k -> new HashSet<String>());
        Map<String, Map<String, Set<String>>> incomplete =
            (Map<String, Map<String, Set<String>>>) param.getParams().computeIfAbsent("nonByJointPrdGroup", k -> new HashMap<>());
        for (Map.Entry<Long, DynamicObject> main : mains.entrySet()) {
            long mainMaterial = main.getValue().getLong("material");
            Map<Long, DynamicObject> group = null;
            String groupKey = null;
            // The first group that contains the main material and has the same org as the order
            // wins. When several groups match, the HashMap iteration order decides which is used.
            for (Map.Entry<Long, Map<Long, DynamicObject>> g : groups.entrySet()) {
                if (g.getValue().containsKey(mainMaterial)
                    && g.getValue().get(mainMaterial).getLong("org") == main.getValue().getLong("org")) {
                    group = g.getValue();
                    // The key is "mainEntryId@groupId", for example "5001@77".
                    groupKey = main.getKey() + "@" + g.getKey();
                    break;
                }
            }
            // A main with no matching group is recorded by its entry id and skipped.
            if (group == null) {
                nonPrdGroup.add(String.valueOf(main.getKey()));
                continue;
            }
            // The group must list every co/by-product of the main. If any is missing, the missing
            // materials are recorded under the group key and the whole main is skipped, so no
            // partial split is ever made.
            Set<String> missing = new HashSet<>(4);
            for (DynamicObject co : mainCoEntries.get(main.getKey())) {
                if (!group.containsKey(co.getLong("material"))) {
                    missing.add(co.getString("material"));
                }
            }
            if (!missing.isEmpty()) {
                incomplete.put(groupKey, Collections.singletonMap("material", missing));
                continue;
            }
            // The main material is passed in so that struct weights the main's plan qty by that
            // material's rate in the group.
            struct(param, main.getValue(), mainCoEntries.get(main.getKey()), group, mainMaterial);
        }
    }

    /** Process entries a co/by-product takes cost from: those of the main entry's components up to the product's operation. */
    public static List<Long> getProcessEntryIds(Map<String, Set<String>> matProcessInfoMap, String orderEntryId, String keycol) {
        List<Long> ids = new ArrayList<>(8);
        // Under "entry@keycol" are the strings struct writes, "processseq@oprno@entryid@seq@qty".
        // Under the bare entry id, each string is read as "seq@oprno@processEntryId".
        Set<String> coInfos = matProcessInfoMap.get(orderEntryId + "@" + keycol);
        Set<String> mainInfos = matProcessInfoMap.get(orderEntryId);
        if (coInfos == null || coInfos.isEmpty() || mainInfos == null) {
            return ids;
        }
        // Only the first info string of the product is used. If the set holds several, which one
        // comes first is not fixed.
        String[] co = coInfos.iterator().next().split("@");
        Integer coSeq = toInt(co[0]);
        Integer coOprNo = toInt(co[1]);
        for (String info : mainInfos) {
            String[] split = info.split("@");
            if (split.length < 3) {
                continue;
            }
            Integer seq = toInt(split[0]);
            Integer oprNo = toInt(split[1]);
            // An entry counts as before the product when either sequence is unknown, or its
            // sequence is lower, or the sequences are equal and its oprno is not higher or is
            // unknown. Example with the product at "2@20": "1@50@…" and "2@20@…" are kept, while
            // "2@30@…" and "3@10@…" are dropped.
            boolean before = coSeq == null || seq == null || seq < coSeq || seq.equals(coSeq) && (coOprNo == null || oprNo == null || oprNo <= coOprNo);
            Long id = Long.valueOf(split[2]);
            // Duplicate ids across info strings are added once.
            if (before && !ids.contains(id)) {
                ids.add(id);
            }
        }
        // Ascending order lets getMinProcessEntryId take the first non-zero id.
        Collections.sort(ids);
        return ids;
    }

    /** The smallest non-zero process entry of getProcessEntryIds, 0 when there is none. */
    public static Long getMinProcessEntryId(Map<String, Set<String>> matProcessInfoMap, String orderEntryId, String keycol) {
        return getProcessEntryIds(matProcessInfoMap, orderEntryId, keycol).stream().filter(id -> id != 0L).findFirst().orElse(0L);
    }

    private static Integer toInt(String text) {
        try {
            // Blank text, the literal "null" (which struct writes when processseq or oprno is
            // unset) and non-numbers all become null. getProcessEntryIds treats null as matching
            // any position.
            return text == null || text.isEmpty() || "null".equals(text) ? null : Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Main entries of the BOMs in the param, with their co/by-product child entries (only mains having some). */
    private static Map<Long, DynamicObject> queryMains(StandCostCalcParam param, Set<Long> orderEntryIds, String entityNum,
        Map<Long, List<DynamicObject>> mainCoEntries) {
        Map<Long, DynamicObject> mains = new HashMap<>(16);
        // Main rows are keyed by entry id. The BOM filter ties them to the BOMs of this run.
        QFilter filter = new QFilter("treeentryentity.id", "in", orderEntryIds);
        filter.and("treeentryentity.bomid", "in", param.getBomIdSet());
        for (DynamicObject row : QueryServiceHelper.query(entityNum, "org,treeentryentity.id as entryid,treeentryentity.bomid as bomid,"
            + "treeentryentity.baseqty as planqty,treeentryentity.material.masterid as material", new QFilter[] {filter})) {
            mains.put(row.getLong("entryid"), row);
        }
        if (mains.isEmpty()) {
            return mains;
        }
        // Children are the entries whose pid is one of the mains, in audited bills, with
        // planstatus C and product type B.
        QFilter coFilter = new QFilter("treeentryentity.pid", "in", mains.keySet());
        coFilter.and("billstatus", "=", "C");
        coFilter.and("treeentryentity.planstatus", "=", "C");
        coFilter.and("treeentryentity.producttype", "=", "B");
        DynamicObjectCollection coRows = QueryServiceHelper.query(entityNum, "treeentryentity.id as entryid,treeentryentity.pid as pid,"
            + "treeentryentity.seq as seq,treeentryentity.baseqty as planqty,treeentryentity.material.masterid as material,"
            + "treeentryentity.auxproperty as auxproperty,treeentryentity.configuredcode as configuredcode,"
            + "treeentryentity.tracknumber as tracknumber,treeentryentity.bdproject as project,treeentryentity.wbs as wbs,"
            + "treeentryentity.batchno as lot", new QFilter[] {coFilter});
        for (DynamicObject co : coRows) {
            mainCoEntries.computeIfAbsent(co.getLong("pid"), k -> new ArrayList<>(4)).add(co);
        }
        // Mains left without children are dropped. As a result, mainCoEntries.get never returns
        // null for a main that remains.
        mains.keySet().retainAll(mainCoEntries.keySet());
        return mains;
    }

    private static void struct(StandCostCalcParam param, DynamicObject main, List<DynamicObject> coEntries, Map<Long, DynamicObject> settings,
        Long groupMainMaterial) {
        String mainId = main.getString("entryid");
        // The main weight starts at its plan qty. Only in the group case is it multiplied by the
        // main material's rate.
        BigDecimal mainWeight = main.getBigDecimal("planqty");
        if (groupMainMaterial != null && settings.get(groupMainMaterial) != null) {
            mainWeight = mainWeight.multiply(settings.get(groupMainMaterial).getBigDecimal("rate"));
        }
        Map<String, BigDecimal> shareWeights = new HashMap<>(8);
        BigDecimal total = mainWeight;
        for (DynamicObject co : coEntries) {
            // A product without a setting is logged and ignored. It neither shares the cost nor is
            // valued at its own cost.
            DynamicObject setting = settings.get(co.getLong("material"));
            if (setting == null) {
                logger.info("联副产品{}未在BOM中维护，不参与联副产品计算", co.getLong("material"));
                continue;
            }
            // The keycol is built from the product's dimension values. Two products with the same
            // dimensions therefore merge into one share.
            String keycol = CalcKeyHelper.getCalcKey(dimensionValues(co), new ArrayList<>(), true).getKeycol();
            BigDecimal planQty = co.getBigDecimal("planqty");
            // Written for own-cost and sharing products alike. The qty has trailing zeros
            // stripped, so 12.50 is stored as "12.5".
            param.getMaterialProcessInfoMap().computeIfAbsent(mainId + "@" + keycol, k -> new HashSet<>(2))
                .add(setting.getString("processseq") + "@" + setting.getString("oprno") + "@" + co.getLong("entryid") + "@"
                    + co.getInt("seq") + "@" + planQty.stripTrailingZeros().toPlainString());
            if (VALUATION_OWN_COST.equals(setting.getString("valuation"))) {
                // Own-cost products stay out of total, so they take nothing from the main's split.
                // Their rate is stored as given.
                param.getMainAndCoByProductWithPurPriceMap().computeIfAbsent(mainId, k -> new HashMap<>(4)).put(keycol, setting.getBigDecimal("rate"));
            } else {
                // A sharing product's weight is its plan qty × its coefficient.
                BigDecimal weight = planQty.multiply(setting.getBigDecimal("rate"));
                shareWeights.merge(keycol, weight, BigDecimal::add);
                total = total.add(weight);
            }
        }
        // With no sharing products, or a zero total, the main keeps the whole cost, recorded as 1.
        if (shareWeights.isEmpty() || total.signum() == 0) {
            param.getMainProductMap().put(mainId, BigDecimal.ONE);
            return;
        }
        Map<String, BigDecimal> shares = param.getMainAndCoByProductWithOutBomMap().computeIfAbsent(mainId, k -> new HashMap<>(4));
        BigDecimal rest = BigDecimal.ONE;
        for (Map.Entry<String, BigDecimal> entry : shareWeights.entrySet()) {
            // Example: main plan qty 100, product A 50 × 0.4 = 20, product B 30 × 1 = 30, total
            // 150. At ten decimals HALF_UP, A = 0.1333333333, B = 0.2000000000, and the main gets
            // 0.6666666667.
            BigDecimal share = entry.getValue().divide(total, 10, RoundingMode.HALF_UP);
            shares.put(entry.getKey(), share);
            rest = rest.subtract(share);
        }
        // The main product keeps the rest, so the shares add up to exactly 1.
        param.getMainProductMap().put(mainId, rest);
    }

    private static Map<String, Object> dimensionValues(DynamicObject co) {
        // Material is always put. Other dimensions are put only when non-zero, and lot only when
        // not blank; everything else is left out of the map.
        Map<String, Object> values = new HashMap<>(8);
        values.put("material", co.getLong("material"));
        for (String field : new String[] {"auxproperty", "configuredcode", "tracknumber", "project", "wbs"}) {
            if (co.getLong(field) != 0L) {
                values.put(field, co.getLong(field));
            }
        }
        String lot = co.getString("lot");
        if (lot != null && !lot.trim().isEmpty()) {
            values.put("lot", lot);
        }
        return values;
    }
}
