/*
 * Loads the audited in-house rates and outsourcing prices of a set of cost types and resources and
 * groups them under string keys, so absorption can find the candidate price rows of one
 * combination and then choose by date from each row's effectdate and expdate. Both entities are
 * read with the same filters and land in one map; the zz and wx prefixes keep their keys apart.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Resource prices that fee absorption values resource use with: in-house rates (cad_resourcerate,
 * per work center or for all, key "zz@costtype@resource@workcenter", 0 for all) and outsourced
 * operation prices (cad_resourceout, key "wx@costtype@resource@route@processseq@operationno").
 */
public class ResourceAbsorbHelper {

    /** Audited price rows of the cost types and resources that pass the time filter, by key (each with effectdate, expdate). */
    public static Map<String, List<DynamicObject>> getResourceMap(Set<Long> costTypes, Set<Long> resourceIds, QFilter timeFilter) {
        Map<String, List<DynamicObject>> result = new HashMap<>(16);
        // Either set null or empty means nothing can match, so nothing is loaded.
        if (costTypes == null || costTypes.isEmpty() || resourceIds == null || resourceIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("costtype", "in", costTypes);
        filter.and("resource", "in", resourceIds);
        filter.and("billstatus", "=", "C");
        // The time filter is optional and, when given, is ANDed in as a separate filter.
        QFilter[] filters = timeFilter == null ? filter.toArray() : new QFilter[]{filter, timeFilter};
        for (DynamicObject rate : BusinessDataServiceHelper.load("cad_resourcerate", "costtype,resource,workcenter,effectdate,expdate", filters)) {
            // A rate with no work center gives id 0 here, so general rates key as e.g. zz@1@2@0
            // while a center-specific one keys as zz@1@2@300.
            String key = "zz@" + rate.getLong("costtype.id") + "@" + rate.getLong("resource.id") + "@" + rate.getLong("workcenter.id");
            // Several rows can share a key, e.g. with different validity windows, so each key
            // holds a list.
            result.computeIfAbsent(key, k -> new ArrayList<>()).add(rate);
        }
        for (DynamicObject out : BusinessDataServiceHelper.load("cad_resourceout",
                "costtype,resource,route,processseq,operationno,effectdate,expdate", filters)) {
            // Process sequence and operation number enter the key as strings, so lookups must
            // build them with the same text.
            String key = "wx@" + out.getLong("costtype.id") + "@" + out.getLong("resource.id") + "@" + out.getLong("route.id") + "@"
                    + out.getString("processseq") + "@" + out.getString("operationno");
            result.computeIfAbsent(key, k -> new ArrayList<>()).add(out);
        }
        return result;
    }
}
