/*
 * Builds what the standard cost calculation reads from routes and process plans. A route carries
 * createorg and processentry, and a process plan carries org, processroute and oprentryentity.
 * Both share one activity field list, rebased onto each one's operation entry, so one loader can
 * read either kind. dealRoute runs over the loaded objects first: it fills the param's
 * org-to-cost-type map and collects the in-house resources to price. getCostProcessRouteByWork
 * then turns each object into a CostProcessRouteDyo whose operations and activities
 * ProcessRouteCost prices. The keycol queries return the dimension values behind calculation keys.
 */
package kd.macc.cad.algox.calc.helper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.calc.pojo.CostProcessRouteDyo;
import kd.macc.cad.algox.input.StandCostCalcParam;

/**
 * Route and calculation-dimension helpers of the standard cost calculation: the fields a route or
 * process plan is loaded with, the conversion of both into a cost route, and the keycol rows.
 */
public class BomRuleSettingStdCalcHelper {

    /**
     * Activity fields without a prefix. getRouteFields and getGxRouteFields swap the
     * "actentryentity." prefix for the path under their own operation entry, so
     * "actentryentity.actunit" becomes "processentry.actentryentity.actunit" or
     * "oprentryentity.actentryentity.actunit".
     */
    private static final String ACT_FIELDS = "actentryentity.actresource,actentryentity.actbaseqty,actentryentity.actunit,actentryentity.actcalcbasis";

    /** Dimension rows (cad_keycol) of these keycols. */
    public static DynamicObjectCollection getCalcKeyColDyo(Set<String> keycols) {
        // A null set of keycols is queried as an empty set rather than handed to the filter as
        // null.
        return QueryServiceHelper.query("cad_keycol",
            "id,keycol,material,auxproperty,configuredcode,tracknumber,project,wbs,lot",
            new QFilter[] {new QFilter("keycol", "in", keycols == null ? new HashSet<>() : keycols)});
    }

    /** The dimension values of these keycols: keycol, auxproperty, projectnum, tracknumbernum, configuredcodenum, lot. */
    public static DataSet getBomMatDataSetByKeyCol(Set<String> keycols) {
        // The aliases projectnum, tracknumbernum and configuredcodenum are the column names
        // readers of the returned DataSet must use, not the entity's own field names.
        return QueryServiceHelper.queryDataSet("BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol", "cad_keycol",
            "keycol,auxproperty,project as projectnum,tracknumber as tracknumbernum,configuredcode as configuredcodenum,lot",
            new QFilter[] {new QFilter("keycol", "in", keycols == null ? new HashSet<>() : keycols)}, null);
    }

    /** Fields a route is loaded with for costing. */
    public static String getRouteFields(String entity) {
        return "id,number,createorg,material,auxproperty,processtype,processentry.id,processentry.oprno,processentry.oprparent,"
            + "processentry.isoutsource,processentry.entryvaliddate,processentry.entryinvaliddate,"
            + ACT_FIELDS.replace("actentryentity.", "processentry.actentryentity.");
    }

    /** Fields a process plan is loaded with for costing. */
    public static String getGxRouteFields() {
        return "id,billstatus,org,mftentryseq,material,auxproperty,processroute,oprentryentity.id,oprentryentity.oprno,"
            + "oprentryentity.oprparent,oprentryentity.oprstatus,oprentryentity.isoutsource,"
            + ACT_FIELDS.replace("actentryentity.", "oprentryentity.actentryentity.");
    }

    /**
     * Registers the pricing cost type of the routes' production orgs (org 0 when the cost type's org
     * does not run several factories) and returns the in-house resources of their activities.
     */
    public static Set<Long> dealRoute(Map<Object, DynamicObject> idToRoute, StandCostCalcParam param) {
        Set<Long> resourceIds = new HashSet<>(16);
        Long costType = param.getCostTypeIdLong();
        for (DynamicObject route : idToRoute.values()) {
            // Routes carry createorg and process plans carry org. The property check picks
            // whichever the loaded object has, so one loop serves both kinds.
            long org = route.getLong(route.containsProperty("createorg") ? "createorg" : "org");
            // putIfAbsent keeps the first cost type registered for a key. For example, routes in
            // orgs 101 and 102 give {101: ct, 102: ct} with multi-factory on, and {0: ct} with it
            // off. ProcessRouteCost looks the map up with the same key rule.
            param.getProOrgCostTypeMap().putIfAbsent(param.isEnableMulFactory() ? org : 0L, costType);
            for (DynamicObject opr : getOperations(route)) {
                // Outsourced operations add no resources here, since they are priced from
                // outsourced resource prices per route rather than from in-house rates.
                if (opr.getBoolean("isoutsource")) {
                    continue;
                }
                for (DynamicObject act : opr.getDynamicObjectCollection("actentryentity")) {
                    long resource = act.getLong("actresource");
                    // Activities whose resource is 0 are left out, so no rate is requested for
                    // them.
                    if (resource != 0L) {
                        resourceIds.add(resource);
                    }
                }
            }
        }
        // An empty idToRoute leaves the map empty. Org 0 is then added so a lookup with
        // multi-factory off still finds the calculated cost type.
        if (param.getProOrgCostTypeMap().isEmpty()) {
            param.getProOrgCostTypeMap().put(0L, costType);
        }
        return resourceIds;
    }

    /**
     * Cost route of a process plan (router = plan, outsourced prices follow the plan's route) or of
     * a route (router and price route = the route itself).
     */
    public static CostProcessRouteDyo getCostProcessRouteByWork(DynamicObject processPlan) {
        CostProcessRouteDyo dyo = new CostProcessRouteDyo();
        dyo.setRouterId(processPlan.getLong("id"));
        // Only a process plan has processroute, so its presence tells a plan from a route. For a
        // plain route, the price route is the route's own id.
        boolean isPlan = processPlan.containsProperty("processroute");
        dyo.setPriceRouteId(isPlan ? processPlan.getLong("processroute") : processPlan.getLong("id"));
        dyo.setOrgId(processPlan.getLong(processPlan.containsProperty("createorg") ? "createorg" : "org"));
        dyo.setMaterial(masterId(processPlan));
        dyo.setAuxpty(processPlan.getLong("auxproperty"));
        fillOperations(dyo, processPlan);
        return dyo;
    }

    /**
     * Returns the material's masterid, falls back to the material's own id when masterid is 0, and
     * returns 0 when the object has no material.
     */
    private static long masterId(DynamicObject obj) {
        DynamicObject material = obj.getDynamicObject("material");
        if (material == null) {
            return 0L;
        }
        long masterId = material.getLong("masterid");
        return masterId == 0L ? material.getLong("id") : masterId;
    }

    private static DynamicObjectCollection getOperations(DynamicObject route) {
        // Routes hold their operations in processentry and process plans in oprentryentity.
        return route.getDynamicObjectCollection(route.containsProperty("processentry") ? "processentry" : "oprentryentity");
    }

    private static void fillOperations(CostProcessRouteDyo dyo, DynamicObject route) {
        // Every operation is copied, outsourced ones included, with its activities in entry order.
        // dealRoute, unlike this, skips outsourced operations.
        for (DynamicObject opr : getOperations(route)) {
            CostProcessRouteDyo.processEntryRow row = new CostProcessRouteDyo.processEntryRow();
            row.setProcessEntryId(opr.getLong("id"));
            row.setProcessSeq(opr.getString("oprparent"));
            row.setOperationNo(opr.getString("oprno"));
            row.setOutsource(opr.getBoolean("isoutsource"));
            for (DynamicObject act : opr.getDynamicObjectCollection("actentryentity")) {
                CostProcessRouteDyo.processEntryRow.ActEntryRow actRow = new CostProcessRouteDyo.processEntryRow.ActEntryRow();
                actRow.setActResource(act.getLong("actresource"));
                // A null base quantity becomes zero in the ActEntryRow setter.
                actRow.setBaseQty(act.getBigDecimal("actbaseqty"));
                actRow.setActivityUnit(act.getLong("actunit"));
                actRow.setCalcBasis(act.getString("actcalcbasis"));
                row.getActEntryRows().add(actRow);
            }
            dyo.getProcessEntryRows().add(row);
        }
    }
}
