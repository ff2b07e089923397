package kd.macc.cad.algox.calc.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Price records of the standard cost calculation: in-house resource rates (cad_resourcerate),
 * outsourced resource prices per route (cad_resourceout) and outsourcing fees (cad_outsourceprice),
 * and their selection through a price rule scheme (cad_calcruleplan).
 */
public class StdCalculateHelper {
    /** Price kinds of a price rule scheme line (cad_calcruleplan.entryentity.pricetype). */
    public static final String PRICE_IN_RESOURCE = "1";
    public static final String PRICE_OUT_RESOURCE = "2";
    public static final String PRICE_OUT_SOURCE = "3";

    public static DynamicObjectCollection getInResourceObjs(QFilter[] filters) {
        return QueryServiceHelper.query("cad_resourcerate", "id,costtype,resource,subelement,price,effectdate,expdate", filters);
    }

    public static DynamicObjectCollection getOutResourceObjs(QFilter[] filters) {
        return QueryServiceHelper.query("cad_resourceout", "id,costtype,route,resource,subelement,price,effectdate,expdate", filters);
    }

    /** Ids of the in-house resource rates the scheme picks for these resources at this date (one per resource). */
    public static Collection<Long> getInResourcObjIds(Long costType, Long priceRuleSchemeId, Date date, Collection<?> resourceIds,
        Map<String, Object> extParam) {
        return pick("cad_resourcerate", "resource", "resource", resourceIds, costType, priceRuleSchemeId, PRICE_IN_RESOURCE, date, null);
    }

    /** Ids of the outsourced resource prices the scheme picks for these routes (one per route, resource and sub-element). */
    public static Collection<Long> getOutResourcObjIds(Long costType, Long priceRuleSchemeId, Date date, Collection<?> routeIds,
        Map<String, Object> extParam) {
        return pick("cad_resourceout", "route", "route,resource,subelement", routeIds, costType, priceRuleSchemeId, PRICE_OUT_RESOURCE, date,
            null);
    }

    /** Ids of the outsourcing fees the scheme picks (one per material and keycol); no materials means all, supplier 0 any supplier. */
    public static Collection<Long> getOutPriceObjIds(Long costType, long supplierId, Collection<Long> materialIds, Long priceRuleSchemeId,
        Date date) {
        return pick("cad_outsourceprice", materialIds == null ? null : "material", "material,keycol", materialIds, costType,
            priceRuleSchemeId, PRICE_OUT_SOURCE, date, supplierId == 0L ? null : new QFilter("supplier", "=", supplierId));
    }

    /**
     * The scheme lists, per price kind, the cost types whose prices are used, first line first (cost
     * type 0 stands for the calculated one). Without a line for the kind, the calculated cost type's
     * prices are used. For each key the first source cost type with an audited price in effect on
     * the date wins, and within it the latest effective date.
     */
    private static Collection<Long> pick(String entity, String inField, String keyFields, Collection<?> inValues, Long costType,
        Long schemeId, String priceType, Date date, QFilter extFilter) {
        Set<Long> ids = new LinkedHashSet<>(16);
        if (inField != null && (inValues == null || inValues.isEmpty())) {
            return ids;
        }
        Map<String, Long> picked = new HashMap<>(16);
        for (Long srcCostType : getSourceCostTypes(schemeId, priceType, costType)) {
            QFilter filter = new QFilter("costtype", "=", srcCostType);
            filter.and("billstatus", "=", "C");
            filter.and("effectdate", "<=", date);
            filter.and("expdate", ">", date);
            if (inField != null) {
                filter.and(inField, "in", inValues);
            }
            if (extFilter != null) {
                filter.and(extFilter);
            }
            DynamicObjectCollection rows = QueryServiceHelper.query(entity, "id," + keyFields, new QFilter[] {filter}, "effectdate desc");
            for (DynamicObject row : rows) {
                StringBuilder key = new StringBuilder();
                for (String field : keyFields.split(",")) {
                    key.append(row.getString(field)).append('@');
                }
                picked.putIfAbsent(key.toString(), row.getLong("id"));
            }
        }
        ids.addAll(picked.values());
        return ids;
    }

    private static List<Long> getSourceCostTypes(Long schemeId, String priceType, Long costType) {
        List<Long> costTypes = new ArrayList<>(4);
        if (schemeId != null && schemeId != 0L) {
            QFilter filter = new QFilter("id", "=", schemeId);
            filter.and("entryentity.pricetype", "=", priceType);
            for (DynamicObject row : QueryServiceHelper.query("cad_calcruleplan", "entryentity.pricecosttype as pricecosttype",
                new QFilter[] {filter})) {
                long srcCostType = row.getLong("pricecosttype");
                Long ct = srcCostType == 0L ? costType : srcCostType;
                if (!costTypes.contains(ct)) {
                    costTypes.add(ct);
                }
            }
        }
        if (costTypes.isEmpty()) {
            costTypes.add(costType);
        }
        return costTypes;
    }
}
