/*
 * Base class for check items. `check` stores the shared scope and creates a fresh result holder.
 * It then completes the scope's parameters and hands control to the subclass's `doCheck`.
 * `doCheck` reads the scope through `getContext` and records pass, summary and detail lines
 * through `getSingleCheckContext`. The protected helpers build the queries that recur for that
 * scope: the common org/account/period filter, an optional cost-object filter taken from the check
 * parameters, and the load of unconfirmed allocation bills.
 */
package kd.macc.cad.common.check;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * One pre-calculation check item. The check runner makes the action (no-argument constructor) and
 * calls {@link #check(CalcCheckContext)}; the action reads the shared context and writes its
 * outcome into the single-check context, which passes unless the action fails it.
 */
public abstract class AbstractSingleCalcCheckAction {

    /**
     * Both fields are replaced on every call of `check`, so the getters return the scope and
     * result of the latest run; before the first call they are null.
     */
    private CalcCheckContext context;
    private SingleCalcCheckContext singleCheckContext;

    /** Runs the check on the given scope and returns its result. */
    public SingleCalcCheckContext check(CalcCheckContext context) {
        this.context = context;
        // A new result per call keeps one run's failure flag and detail lines out of the next run.
        this.singleCheckContext = new SingleCalcCheckContext();
        // Filling runs before `doCheck` so the subclass always finds the period dates and
        // parameter keys in place. It writes into the caller's own context, so the caller also
        // sees the added keys afterwards.
        fillContext(context);
        doCheck();
        return singleCheckContext;
    }

    protected abstract void doCheck();

    protected CalcCheckContext getContext() {
        return context;
    }

    protected SingleCalcCheckContext getSingleCheckContext() {
        return singleCheckContext;
    }

    /**
     * Keys are scoped by the concrete subclass: suffix "x" on class a.b.C gives "a.b.C.x". Two
     * check items using the same suffix therefore get different keys.
     */
    protected String getAlgoKey(String suffix) {
        return getClass().getName() + "." + suffix;
    }

    /** "field in the cost objects of the check parameters"; null when the check names none. */
    protected QFilter getCheckCostobjectQFilter(CalcCheckContext ctx, String costobjectField) {
        Object costobjects = ctx.getCheckParamJs().get("costobjects");
        // A missing key, a non-array value such as a single id, or an empty array all give null,
        // which `getUnConfirmAllocBills` treats as no cost-object condition.
        if (!(costobjects instanceof JSONArray) || ((JSONArray) costobjects).isEmpty()) {
            return null;
        }
        return new QFilter(costobjectField, "in", new ArrayList<Object>((JSONArray) costobjects));
    }

    /** The allocation bills of the scope (org, cost account, period, manufacturing orgs, cost centers) not yet confirmed. */
    protected DynamicObject[] getUnConfirmAllocBills(String entity, CalcCheckContext ctx, QFilter costobjectFilter) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", ctx.getOrgId()));
        filters.add(new QFilter("costaccount", "=", ctx.getCostAccountId()));
        filters.add(new QFilter("period", "=", ctx.getPeriodId()));
        // Every status except confirmed matches, so bills in any earlier state are returned.
        filters.add(new QFilter("allocstatus", "!=", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue()));
        // An empty manufacturing-org or cost-center list adds no condition, which widens the load
        // to every one of them in the org rather than to none.
        if (!CadEmptyUtils.isEmpty(ctx.getManuOrgIds())) {
            filters.add(new QFilter("manuorg", "in", ctx.getManuOrgIds()));
        }
        if (!CadEmptyUtils.isEmpty(ctx.getCostCenterIds())) {
            filters.add(new QFilter("costcenter", "in", ctx.getCostCenterIds()));
        }
        if (costobjectFilter != null) {
            filters.add(costobjectFilter);
        }
        // Only bill number and cost center are loaded, so a check item can name the bills and the
        // cost center of each detail line but must not read other fields from these objects.
        return BusinessDataServiceHelper.load(entity, "billno,costcenter", filters.toArray(new QFilter[0]));
    }

    /** Bills of the scope: org, cost account, period, app and, when given, manufacturing org and cost centers. */
    protected QFilter getCommonFilter(CalcCheckContext ctx) {
        QFilter filter = new QFilter("org", "=", ctx.getOrgId());
        filter.and("costaccount", "=", ctx.getCostAccountId());
        filter.and("period", "=", ctx.getPeriodId());
        if (!CadEmptyUtils.isEmpty(ctx.getAppNum())) {
            filter.and("appnum", "=", ctx.getAppNum());
        }
        // A single manufacturing org wins over the list: with `manuOrgId` 5 and `manuOrgIds` [5,
        // 6] the filter is `manuorg = 5` alone.
        if (!CadEmptyUtils.isEmpty(ctx.getManuOrgId())) {
            filter.and("manuorg", "=", ctx.getManuOrgId());
        } else if (!CadEmptyUtils.isEmpty(ctx.getManuOrgIds())) {
            filter.and("manuorg", "in", ctx.getManuOrgIds());
        }
        if (!CadEmptyUtils.isEmpty(ctx.getCostCenterIds())) {
            filter.and("costcenter", "in", ctx.getCostCenterIds());
        }
        return filter;
    }

    /** {begin date, end date} of the period; null when it does not exist. */
    protected Date[] getPeriodStartAndEndTime(long periodId) {
        return PeriodHelper.getPeriodStartAndEndTime(periodId);
    }

    /**
     * The runner fills the typed scope and the check parameters alike: the period dates and the
     * parameters org, costaccount, period, manuOrgIds and costcenters (arrays, maybe empty) when missing.
     */
    private static void fillContext(CalcCheckContext ctx) {
        // Dates already set are kept. If only one date is missing, both are reloaded, and a period
        // the helper cannot find leaves them unset.
        if (ctx.getPeriodId() != null && (ctx.getPeriodStartDate() == null || ctx.getPeriodEndDate() == null)) {
            Date[] dates = PeriodHelper.getPeriodStartAndEndTime(ctx.getPeriodId());
            if (dates != null) {
                ctx.setPeriodStartDate(dates[0]);
                ctx.setPeriodEndDate(dates[1]);
            }
        }
        JSONObject js = ctx.getCheckParamJs();
        putIfAbsent(js, "org", ctx.getOrgId());
        putIfAbsent(js, "costaccount", ctx.getCostAccountId());
        putIfAbsent(js, "period", ctx.getPeriodId());
        // The lists are never null, because the context setters replace null with an empty list.
        // So these keys are always added when absent, possibly as empty arrays.
        putIfAbsent(js, "manuOrgIds", JSONArray.fromObject(ctx.getManuOrgIds()));
        putIfAbsent(js, "costcenters", JSONArray.fromObject(ctx.getCostCenterIds()));
    }

    private static void putIfAbsent(JSONObject js, String key, Object value) {
        // Existing keys win, so parameters the runner already put in the JSON are never
        // overwritten by the typed fields. A null id adds no key at all.
        if (value != null && !js.containsKey(key)) {
            js.put(key, value);
        }
    }
}
