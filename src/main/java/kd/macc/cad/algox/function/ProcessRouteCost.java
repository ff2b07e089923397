/*
 * Holds the run's StandCostCalcParam, which must be set before any getter or calculation is used.
 * The three getters load the price records whose ids the param carries, lazily and at most once
 * per instance, and index them by pricing cost type. calcProcessRouteCost takes those maps as
 * arguments, so callers pass the getters' results. getCostProcessRoute turns a loaded route into
 * the CostProcessRouteDyo that calcProcessRouteCost prices and saves.
 */
package kd.macc.cad.algox.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.calc.helper.BomRuleSettingStdCalcHelper;
import kd.macc.cad.algox.calc.pojo.CostProcessRouteDyo;
import kd.macc.cad.algox.input.StandCostCalcParam;

/**
 * Resource cost of a route or process plan for one cost type. For every activity of every
 * operation it prices the resource quantity per product unit (in-house resources at their rate
 * and attached costs, outsourced operations at the route's outsourced resource prices) and saves
 * one cad_calprocessroutecost row per priced sub-element under the run's task id.
 */
public class ProcessRouteCost {
    private static final Log logger = LogFactory.getLog(ProcessRouteCost.class);
    private static final BigDecimal SIXTY = new BigDecimal("60");

    private StandCostCalcParam param;
    /** pricing cost type -> rate id -> attached cost lines of the rate. */
    private final Map<Long, Map<Long, List<DynamicObject>>> resourceRateIdAndAttachCostMap = new HashMap<>(4);
    /** pricing cost type -> resource id -> in-house rate. */
    private final Map<Long, Map<String, DynamicObject>> resourceAndObjMap = new HashMap<>(4);
    /** pricing cost type -> "route@resource" -> outsourced prices (one per sub-element). */
    private final Map<Long, Map<String, List<DynamicObject>>> outResourceAndObjMap = new HashMap<>(4);
    /**
     * Each flag is set before its load runs, so a load happens at most once per instance, even
     * when it finds nothing.
     */
    private boolean inLoaded;
    private boolean outLoaded;

    public void setStandCostCalcParam(StandCostCalcParam param) {
        this.param = param;
    }

    public Map<Long, Map<Long, List<DynamicObject>>> getResourceRateIdAndAttachCostMap() {
        loadInResources();
        return resourceRateIdAndAttachCostMap;
    }

    public Map<Long, Map<String, DynamicObject>> getResourceAndObjMap() {
        loadInResources();
        return resourceAndObjMap;
    }

    public Map<Long, Map<String, List<DynamicObject>>> getOutResourceAndObjMap() {
        if (!outLoaded) {
            outLoaded = true;
            for (DynamicObject price : loadPrices("cad_resourceout", "id,costtype,route,resource,subelement,price",
                param.getOutSourceObjIds())) {
                // The key is "route@resource", for example "1001@2002". The list holds one price
                // per sub-element.
                outResourceAndObjMap.computeIfAbsent(price.getLong("costtype"), k -> new HashMap<>(16))
                    .computeIfAbsent(price.getLong("route") + "@" + price.getLong("resource"), k -> new ArrayList<>(2)).add(price);
            }
        }
        return outResourceAndObjMap;
    }

    private void loadInResources() {
        if (inLoaded) {
            return;
        }
        inLoaded = true;
        for (DynamicObject rate : loadPrices("cad_resourcerate",
            "id,costtype,resource,subelement,price,effectdate,entryentity.subelement,entryentity.price", param.getInSourceObjIds())) {
            Long costType = rate.getLong("costtype");
            // The resource id is stored as text to match the String lookup in
            // calcProcessRouteCost.
            String key = String.valueOf(rate.getLong("resource"));
            DynamicObject old = resourceAndObjMap.computeIfAbsent(costType, k -> new HashMap<>(16)).get(key);
            // One rate per resource: the latest in effect.
            if (old == null || old.getDate("effectdate").before(rate.getDate("effectdate"))) {
                resourceAndObjMap.get(costType).put(key, rate);
            }
            // Attached cost lines are kept for every loaded rate, not only the one chosen per
            // resource. The calculation looks them up by the chosen rate's id.
            resourceRateIdAndAttachCostMap.computeIfAbsent(costType, k -> new HashMap<>(16))
                .put(rate.getLong("id"), new ArrayList<>(rate.getDynamicObjectCollection("entryentity")));
        }
    }

    private static DynamicObject[] loadPrices(String entity, String fields, Collection<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            // With no ids there is nothing to load, so no query is sent.
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(entity, fields, new QFilter[] {new QFilter("id", "in", ids)});
    }

    /** Cost route of a route (pdm_route) after its operations were pruned. */
    public CostProcessRouteDyo getCostProcessRoute(DynamicObject route) {
        return BomRuleSettingStdCalcHelper.getCostProcessRouteByWork(route);
    }

    /**
     * Prices the route and saves its cost rows. Activity quantities in unit 8 are divided by 60 and
     * in unit 10 multiplied by 60, as the plan calculation counts them. Activities without a price
     * give no row.
     */
    public void calcProcessRouteCost(CostProcessRouteDyo route, Map<Long, Map<String, DynamicObject>> inResources,
        Map<Long, Map<String, List<DynamicObject>>> outResources, Map<Long, Map<Long, List<DynamicObject>>> rateAttachCosts,
        Map<String, Object> extParam) {
        Long calcCostType = param.getCostTypeIdLong();
        // Uses the same key rule as dealRoute: the org when multi-factory is on, else 0. If the
        // key is absent, the calculated cost type is used instead.
        Long priceCostType = param.getProOrgCostTypeMap().get(param.isEnableMulFactory() ? route.getOrgId() : 0L);
        if (priceCostType == null) {
            priceCostType = calcCostType;
        }
        int precision = param.getPriceprecision();
        List<DynamicObject> rows = new ArrayList<>(16);
        for (CostProcessRouteDyo.processEntryRow opr : route.getProcessEntryRows()) {
            for (CostProcessRouteDyo.processEntryRow.ActEntryRow act : opr.getActEntryRows()) {
                BigDecimal qty = act.getBaseQty();
                if (act.getActivityUnit() == 8L) {
                    // Example at precision 2: a base qty of 90 in unit 8 gives 1.50, and 1.5 in
                    // unit 10 gives 90.0. Other units are used unchanged.
                    qty = qty.divide(SIXTY, precision, RoundingMode.HALF_UP);
                } else if (act.getActivityUnit() == 10L) {
                    qty = qty.multiply(SIXTY);
                }
                List<DynamicObject> prices = new ArrayList<>(4);
                if (opr.isOutsource()) {
                    Map<String, List<DynamicObject>> map = outResources.get(priceCostType);
                    // The lookup uses the price route, which for a process plan is the plan's
                    // route rather than the plan itself.
                    List<DynamicObject> outPrices = map == null ? null : map.get(route.getPriceRouteId() + "@" + act.getActResource());
                    if (outPrices != null) {
                        prices.addAll(outPrices);
                    }
                } else {
                    Map<String, DynamicObject> map = inResources.get(priceCostType);
                    DynamicObject rate = map == null ? null : map.get(String.valueOf(act.getActResource()));
                    if (rate != null) {
                        // The rate and each of its attached cost lines give one row apiece; each
                        // is read for price and subelement.
                        prices.add(rate);
                        Map<Long, List<DynamicObject>> attach = rateAttachCosts.get(priceCostType);
                        if (attach != null && attach.get(rate.getLong("id")) != null) {
                            prices.addAll(attach.get(rate.getLong("id")));
                        }
                    }
                }
                if (prices.isEmpty()) {
                    logger.info("工艺路线{}的资源{}未取到价格", route.getRouterId(), act.getActResource());
                }
                for (DynamicObject price : prices) {
                    BigDecimal unitPrice = price.getBigDecimal("price");
                    DynamicObject row = BusinessDataServiceHelper.newDynamicObject("cad_calprocessroutecost");
                    row.set("task", param.getTaskId());
                    // Rows always carry the calculated cost type, even when priced from another
                    // cost type.
                    row.set("costtype", calcCostType);
                    row.set("router", route.getRouterId());
                    row.set("processentryid", opr.getProcessEntryId());
                    row.set("processseq", opr.getProcessSeq());
                    row.set("operationno", opr.getOperationNo());
                    row.set("material", route.getMaterial());
                    row.set("auxpty", route.getAuxpty());
                    row.set("keycol", route.getKeycol());
                    row.set("resource", act.getActResource());
                    row.set("qty", qty);
                    row.set("price", unitPrice.setScale(precision, RoundingMode.HALF_UP));
                    // Cost is computed from the unrounded unit price. For example, qty 1.50 and
                    // price 12.345 at precision 2 save a price of 12.35 and a cost of 18.5175
                    // rounded to 18.52.
                    row.set("cost", qty.multiply(unitPrice).setScale(precision, RoundingMode.HALF_UP));
                    row.set("calcbasis", act.getCalcBasis());
                    row.set("subelement", price.getLong("subelement"));
                    rows.add(row);
                }
            }
        }
        // All rows of the route are saved in one call. A route with no priced activity saves
        // nothing.
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }
}
