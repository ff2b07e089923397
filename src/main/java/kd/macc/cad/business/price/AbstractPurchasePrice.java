/*
 * Prices the materials of one org for a cost type and price rule, leaving the material list, the
 * fetch objects and the shaping of results to subclasses. pricingCall runs the steps in a fixed
 * order, and later steps and subclass hooks read what earlier ones stored in the instance fields.
 * Those fields are priceprecision, isManualspecified, material2ElementArray and orgId, and each
 * pricingCall overwrites them. Prices move between steps in one flat map: a base key per fetch
 * object and supplier entry, with a suffix per stored value. Nothing is written back; the caller
 * receives the list of PricePluginPojo.
 */
package kd.macc.cad.business.price;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.ElementConstant;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.ElementHelper;
import kd.macc.cad.common.helper.SubElementHelper;
import kd.macc.cad.common.price.PricePluginPojo;

/**
 * Template of the purchase-price plugins. pricingCall reads the cost type's currency and price
 * precision and the price rule, asks the plugin for its materials, takes the suppliers and quotas
 * of each material from the plugin's saved price entity (entityName, supplier entry
 * billEntryIden: supplier, quotaratio) of the cost type, lets the plugin build the fetch
 * objects, fetches each supplier's price from the approved purchase price lists in effect
 * (pm_purpricelist) and lets the plugin build the results.
 * Fetched prices are keyed by jointKeyNoEnd("$$", fetch object id, entry id, entry seq)
 * ("0","0" without entries) plus "unitprice", "supplier", "pricetype" and "currency".
 */
public abstract class AbstractPurchasePrice {

    private static final Log logger = LogFactory.getLog(AbstractPurchasePrice.class);

    /**
     * Saved price entity of the cost type, read for supplier quotas and for manual prices.
     */
    protected final String entityName;
    /**
     * Names both the supplier entry on entityName and the entry collection that fetchPrices reads
     * from each fetch object.
     */
    protected final String billEntryIden;
    /** True: suppliers and quotas come from the saved price entries; false: each material takes its latest price. */
    protected final boolean byQuota;
    /**
     * Holds 2 only until pricingCall replaces it with the price precision of the cost type's
     * currency.
     */
    protected int priceprecision = 2;
    /**
     * Taken from cad_calcrule.ismanualspecified and false when the rule is not found; decides
     * whether manual prices are loaded.
     */
    protected boolean isManualspecified;
    /** material -> {element, sub-element} the material's own cost is booked to. */
    protected Map<Long, Long[]> material2ElementArray = new HashMap<>(16);
    /**
     * Set by pricingCall and read by the element lookups; it is 0 before the first call.
     */
    private long orgId;

    protected AbstractPurchasePrice(String entityName, String billEntryIden, boolean byQuota) {
        this.entityName = entityName;
        this.billEntryIden = billEntryIden;
        this.byQuota = byQuota;
    }

    /**
     * pricingCall passes a one-element list holding its org; an empty set ends the call with no
     * results.
     */
    public abstract Set<Long> getMaterials(List<Long> orgIds);

    /**
     * Called once for each result, after pkgResultData has built the whole list.
     */
    public abstract void initPricePluginPojo(PricePluginPojo pricePluginPojo);

    /** The objects to fetch prices for; plugins that fetch nothing keep this default. */
    public List<DynamicObject> pkgFetchPriceParams(List<Map<String, Object>> collectParams, long ruleId, Set<Long> keyIds,
            Set<Long> purMatIds) {
        // An empty list makes fetchPrices do nothing, so the price map handed to pkgResultData
        // stays empty.
        return new ArrayList<>(0);
    }

    /** Turns the fetched prices into results; plugins that fetch nothing keep this default. */
    public void pkgResultData(List<PricePluginPojo> res, long currency, List<DynamicObject> purPricesDOList,
            Map<String, Object> featchPriceMap, Map<String, BigDecimal> matToManuPrice, long ruleId) {
    }

    /**
     * Returns an empty list when the cost type is missing, has no currency, or when there are no
     * materials. material2ElementArray is filled before pkgFetchPriceParams, so plugins can
     * already read it there.
     */
    protected List<PricePluginPojo> pricingCall(String entity, long orgId, long costTypeId, long ruleId) {
        List<PricePluginPojo> res = new ArrayList<>(16);
        this.orgId = orgId;
        DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype", "currency,currency.priceprecision priceprecision",
                new QFilter("id", "=", costTypeId).toArray());
        if (costType == null || costType.getLong("currency") == 0L) {
            logger.info("取价：成本类型{}不存在或未设置币别", costTypeId);
            return res;
        }
        long currency = costType.getLong("currency");
        priceprecision = costType.getInt("priceprecision");
        DynamicObject rule = QueryServiceHelper.queryOne("cad_calcrule", "ismanualspecified", new QFilter("id", "=", ruleId).toArray());
        isManualspecified = rule != null && rule.getBoolean("ismanualspecified");
        Set<Long> materials = getMaterials(Collections.singletonList(orgId));
        logger.info("取价{}：成本类型{}，物料{}个", entity, costTypeId, materials.size());
        if (materials.isEmpty()) {
            return res;
        }
        material2ElementArray = getMaterialElements(materials);
        List<Map<String, Object>> collectParams = getCollectParams(costTypeId, materials);
        // keyIds is a fresh set that pricingCall keeps no reference to, so anything a plugin adds
        // to it is dropped after the call.
        List<DynamicObject> fetchParams = pkgFetchPriceParams(collectParams, ruleId, new HashSet<>(16), materials);
        Map<String, Object> featchPriceMap = fetchPrices(fetchParams);
        // Without manual specification the plugin gets an empty map rather than null.
        Map<String, BigDecimal> matToManuPrice = isManualspecified ? getManualPrices(costTypeId, materials) : new HashMap<>(0);
        pkgResultData(res, currency, fetchParams, featchPriceMap, matToManuPrice, ruleId);
        for (PricePluginPojo pojo : res) {
            initPricePluginPojo(pojo);
        }
        return res;
    }

    /** Whether the cost type allocates materials by BOM rules (cad_costtype.isstartbomrule). */
    protected Boolean isStartBomRule(Long costTypeId) {
        DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype", "isstartbomrule", new QFilter("id", "=", costTypeId).toArray());
        // False when the cost type does not exist.
        return costType != null && costType.getBoolean("isstartbomrule");
    }

    /** The parts joined by the separator, without a trailing one. */
    protected String jointKeyNoEnd(String sep, String... parts) {
        // For example ("$$", "12", "0", "0") gives "12$$0$$0", and putPrice then appends suffixes
        // directly, as in "12$$0$$0unitprice".
        return String.join(sep, parts);
    }

    /** The fetched amount converted from the price list's currency into the cost type's; 0 when no rate is known. */
    protected BigDecimal transformRate(long currency, Map<String, Object> featchPriceMap, String key, BigDecimal amount) {
        // key is the base key without a suffix. The amount comes back unchanged when it is null,
        // when no price (and so no currency) was stored, or when the currencies already match.
        Long fromCurrency = (Long) featchPriceMap.get(key + "currency");
        if (amount == null || fromCurrency == null || fromCurrency == currency) {
            return amount;
        }
        // The rate is taken for the current date, not for the price list's effect date. For
        // example, 10 at a rate of 7.1 gives 71.0, with no rounding to priceprecision here.
        BigDecimal rate = CurrencyHelper.getExchangeRate(fromCurrency, currency, new Date());
        if (rate == null) {
            logger.info("取价：币别{}折{}无汇率", fromCurrency, currency);
            return BigDecimal.ZERO;
        }
        return amount.multiply(rate);
    }

    /** element -> its default sub-element for the org (by the element's type), else the given fallback. */
    protected Map<Long, Long> getEleDefaultSubEleMap(Long elementId, Long subElementId) {
        Map<Long, Long> result = new HashMap<>(4);
        DynamicObject element = QueryServiceHelper.queryOne("cad_element", "type", new QFilter("id", "=", elementId).toArray());
        // Falls back to subElementId when the element is not found or the helper yields null for
        // its type.
        Long defSubElement = element == null ? null : SubElementHelper.getDefSubElementId(orgId, element.getString("type"));
        // The map always holds exactly one entry, keyed by elementId.
        result.put(elementId, defSubElement == null ? subElementId : defSubElement);
        return result;
    }

    /** Set elements of the materials; the others book to the material element and its default sub-element. */
    private Map<Long, Long[]> getMaterialElements(Set<Long> materials) {
        // Materials already in the helper's result keep their entry. putIfAbsent below only fills
        // the others.
        Map<Long, Long[]> result = ElementHelper.getDefSubEles(orgId, materials, false);
        // Because the fallback is 0L, a material element without a default sub-element books to
        // sub-element 0.
        Long defSubElement = getEleDefaultSubEleMap(ElementConstant.MATERIAL_ID, 0L).get(ElementConstant.MATERIAL_ID);
        for (Long material : materials) {
            result.putIfAbsent(material, new Long[]{ElementConstant.MATERIAL_ID, defSubElement});
        }
        return result;
    }

    /** [{materialId, entry: [{supplierId, quotaRate}]}] per material, suppliers from the saved price entries of the cost type. */
    private List<Map<String, Object>> getCollectParams(long costTypeId, Set<Long> materials) {
        // Keeps suppliers grouped by material in the order the query returns the rows.
        Map<Long, List<Map<String, Object>>> supplierEntries = new LinkedHashMap<>(16);
        // When byQuota is false no query runs, so every material's "entry" ends up null.
        if (byQuota) {
            QFilter filter = new QFilter("costtype", "=", costTypeId);
            filter.and(new QFilter("material", "in", materials));
            DynamicObjectCollection rows = QueryServiceHelper.query(entityName,
                    "material," + billEntryIden + ".supplier supplier," + billEntryIden + ".quotaratio quotaratio", filter.toArray());
            for (DynamicObject row : rows) {
                // Rows with no supplier are skipped. A material whose rows all lack one gets a
                // null entry, not an empty list.
                if (row.getLong("supplier") == 0L) {
                    continue;
                }
                Map<String, Object> entry = new HashMap<>(4);
                entry.put("supplierId", row.getLong("supplier"));
                entry.put("quotaRate", row.getBigDecimal("quotaratio"));
                supplierEntries.computeIfAbsent(row.getLong("material"), k -> new ArrayList<>(4)).add(entry);
            }
        }
        // Builds one param for every material, including those without suppliers, in the set's
        // iteration order.
        List<Map<String, Object>> collectParams = new ArrayList<>(materials.size());
        for (Long material : materials) {
            Map<String, Object> param = new HashMap<>(4);
            param.put("materialId", material);
            param.put("entry", supplierEntries.get(material));
            collectParams.add(param);
        }
        return collectParams;
    }

    /** Prices of every fetch object and each of its supplier entries. */
    private Map<String, Object> fetchPrices(List<DynamicObject> fetchParams) {
        Map<String, Object> featchPriceMap = new HashMap<>(16);
        for (DynamicObject param : fetchParams) {
            long material = param.getLong("material");
            DynamicObject priceType = param.getDynamicObject("pricelisttype");
            // A fetch object without a price type gives 0, which drops the price-type filter in
            // putPrice.
            long priceTypeId = priceType == null ? 0L : priceType.getLong("id");
            DynamicObjectCollection entries = param.getDynamicObjectCollection(billEntryIden);
            // With no entries there is a single lookup for any supplier (supplier 0) under the
            // base key id$$0$$0.
            if (entries.isEmpty()) {
                putPrice(featchPriceMap, jointKeyNoEnd("$$", param.getString("id"), "0", "0"), material, 0L, priceTypeId);
                continue;
            }
            for (DynamicObject entry : entries) {
                DynamicObject supplier = entry.getDynamicObject("supplier");
                // Entries without a supplier get no key at all, so their lookups in the map return
                // null.
                if (supplier != null) {
                    putPrice(featchPriceMap, jointKeyNoEnd("$$", param.getString("id"), entry.getString("id"), entry.getString("seq")),
                            material, supplier.getLong("id"), priceTypeId);
                }
            }
        }
        return featchPriceMap;
    }

    /**
     * The price in effect today of the material on an approved, enabled purchase price list of the
     * supplier (any supplier when 0) and price type (any when 0): the entry with the latest effect date.
     */
    private void putPrice(Map<String, Object> featchPriceMap, String key, long material, long supplierId, long priceTypeId) {
        // One instant bounds both dates: the effect date must be at or before now, and the expiry
        // date strictly after now.
        Date now = new Date();
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        // Matches the price entry's material by its masterid against the material id taken from
        // the fetch object.
        filter.and(new QFilter("priceentryentity.material.masterid", "=", material));
        filter.and(new QFilter("priceentryentity.entryeffectdate", "<=", now));
        filter.and(new QFilter("priceentryentity.entryexpirydate", ">", now));
        if (supplierId != 0L) {
            filter.and(new QFilter("supplier", "=", supplierId));
        }
        if (priceTypeId != 0L) {
            filter.and(new QFilter("pricelisttype", "=", priceTypeId));
        }
        DynamicObjectCollection prices = QueryServiceHelper.query("pm_purpricelist",
                "supplier,currency,pricelisttype,priceentryentity.price price", filter.toArray(), "priceentryentity.entryeffectdate desc");
        if (prices.isEmpty()) {
            // When nothing matches, no suffix is written for this key.
            return;
        }
        // Only the first row is kept. With supplier 0, prices from other suppliers are ignored and
        // the winner's supplier is recorded.
        DynamicObject price = prices.get(0);
        featchPriceMap.put(key + "unitprice", price.getBigDecimal("price"));
        featchPriceMap.put(key + "supplier", price.getLong("supplier"));
        featchPriceMap.put(key + "pricetype", price.getLong("pricelisttype"));
        featchPriceMap.put(key + "currency", price.getLong("currency"));
    }

    /** material id text -> the price specified by hand on the saved price of the cost type (manualprice). */
    private Map<String, BigDecimal> getManualPrices(long costTypeId, Set<Long> materials) {
        // Keys are the material id as text, so callers must look up with the id's string form.
        Map<String, BigDecimal> result = new HashMap<>(16);
        QFilter filter = new QFilter("costtype", "=", costTypeId);
        filter.and(new QFilter("material", "in", materials));
        // Only positive manual prices are kept. If a material has several rows, the last one read
        // wins.
        filter.and(new QFilter("manualprice", ">", BigDecimal.ZERO));
        for (DynamicObject row : QueryServiceHelper.query(entityName, "material,manualprice", filter.toArray())) {
            result.put(row.getString("material"), row.getBigDecimal("manualprice"));
        }
        return result;
    }
}
