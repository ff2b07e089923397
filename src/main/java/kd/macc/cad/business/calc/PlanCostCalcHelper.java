/*
 * Calculates plan-cost result bills (sca_plancostcalcresult) for the manufacturing order entries
 * named in calculation log rows. Log rows are grouped by org into a PlanCostCalcParam.
 * generateCalcParams then fills that param with lookup maps: component lists and standard prices,
 * outsourcing fees, process resource costs, cost dimensions, and co- and by-product rates. The
 * per-order loop reads only those maps to build one bill per order, plus any derived co-product
 * and by-product bills. Afterwards the log rows are written back, currently effective bills for
 * the same entries get an expiry date, and the new bills are saved; on an exception the log rows
 * receive the error message and the exception is rethrown.
 */
package kd.macc.cad.business.calc;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.calc.helper.BomRuleSettingStdCalcHelper;
import kd.macc.cad.algox.calc.helper.ByJointProductHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.calc.pojo.CostProcessRouteDyo;
import kd.macc.cad.algox.function.ProcessRouteCost;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.dto.PlanCostCalcParam;
import kd.macc.cad.common.dto.ProcessCalcDto;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.ElementHelper;
import kd.macc.cad.common.helper.MatDimensionHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.helper.SubElementHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * All methods are static and the class keeps no state of its own apart from the logger. Every
 * piece of per-run data is carried in the PlanCostCalcParam that the methods pass to each other.
 */
public class PlanCostCalcHelper {

    private static final Log logger = LogFactory.getLog(PlanCostCalcHelper.class);

    /**
     * 计划成本计算
     *
     * @param entityNum 单据实体标识
     * @param dynamicObjects 计划成本计算日志
     * @param isAuto 是否自动触发
     */
    public static void planCostCalc(String entityNum, List<DynamicObject> dynamicObjects, Boolean isAuto) {
        // Builds one PlanCostCalcParam per accounting org, so each later calculation sees only one
        // org's entries, cost types, log ids and org id. For example, three log rows for orgs 1, 1
        // and 2 produce two params: one holding two entry ids and one holding a single entry id.
        Map<Long, PlanCostCalcParam> paramMap = new HashMap<>(10);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long orgId = dynamicObject.getLong("org");
            PlanCostCalcParam param = paramMap.computeIfAbsent(orgId, t -> new PlanCostCalcParam());
            param.getEntryIds().add(dynamicObject.getLong("orderentryid"));
            param.getCostTypes().add(dynamicObject.getLong("accountcosttype"));
            param.getLogIds().add(dynamicObject.getLong("id"));
            // 核算组织、核算成本类型、放行日期关系
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("org", orgId);
            jsonObject.put("accountcosttype", dynamicObject.getLong("accountcosttype"));
            jsonObject.put("releasedate", dynamicObject.getDate("releasedate"));
            // The JSON is keyed by order entry id. Later steps read org, cost type and release
            // date for an order from here, never from the order itself. If two log rows in one org
            // name the same entry, the later row's JSON replaces the earlier one.
            param.getManuEntryIdJsonObjectMap().put(dynamicObject.getLong("orderentryid"), jsonObject);
            param.getOrgIds().add(dynamicObject.getLong("org"));
        }
        // Orgs are calculated one after another. An exception in one org's run is rethrown from
        // the overload below, which ends this loop, so the orgs after it are not calculated.
        for (PlanCostCalcParam param : paramMap.values()) {
            planCostCalc(param, entityNum, isAuto);
        }

    }

    /**
     * Runs the whole calculation for one param. A null param or an empty entry id set returns at
     * once, without writing any log. Every data load happens inside generateCalcParams before the
     * per-order loop, so the loop itself issues no queries apart from the metadata lookups done
     * while creating bills.
     */
    public static void planCostCalc(PlanCostCalcParam param, String entityNum, Boolean isAuto) {
        if (param == null || CadEmptyUtils.isEmpty(param.getEntryIds())) {
            return;
        }
        try {
            param.setAuto(isAuto);
            // Only entries whose bill status and plan status are both "C" come back. An entry
            // filtered out here never gets a value in the entry log map, and writeBackCalcLog
            // turns that missing value into the "deleted or not audited/released" message.
            DynamicObjectCollection orders = queryOrderData(entityNum, param.getEntryIds());
            // 更新生成计算参数
            generateCalcParams(param, entityNum, orders);
            logger.info("计算过程数据构建完成,开始进行计算==>{}", param);

            // 处理保存结果
            // 联产品没有维护联产品组
            Set<String> mainOrderIdForNoGroup = new HashSet<>(10);
            // 联产品没有维护足够联产品组
            Set<String> mainOrderIdForIncomGroup = new HashSet<>(10);
            // The two sets are filled from the params map that buildByCoProductRate copied from
            // the co/by-product helper. They hold entry ids as strings, which is why the checks
            // below use String.valueOf(entryId).
            getMaterialIncomGroup(param.getParams(), mainOrderIdForNoGroup, mainOrderIdForIncomGroup);
            List<DynamicObject> saveObjList = new ArrayList<>(20);

            // Maps each cost type to a pair read from its currency: item1 is the price precision
            // and item2 is the amount precision. Every setScale call on a price or amount below
            // uses one of these two numbers.
            Map<Long, Tuple<Integer, Integer>> precisionMap = getPrecisionMap(param.getCostTypes());

            for (DynamicObject order : orders) {
                StringJoiner logJoiner = new StringJoiner("");
                long entryId = order.getLong("entryId");
                boolean isProceDure = order.getBoolean("isprocedure");
                // orderGxIdMap (filled by buildProcess) maps an order entry to its operation-plan
                // id. process keeps that id only when the order's transaction type has isprocedure
                // set; a value of 0 skips the resource-cost section further down.
                long gxId = param.getOrderGxIdMap().get(entryId) == null ? 0L : param.getOrderGxIdMap().get(entryId);
                long process = isProceDure ? gxId : 0L;

                JSONObject logObj = param.getManuEntryIdJsonObjectMap().get(entryId);
                long costType = logObj.getLong("accountcosttype");
                Long orgId = logObj.getLong("org");
                Tuple<Integer, Integer> priceTuple = precisionMap.get(costType);
                // The flag is true only when the org has std-calc params and relatmatbygroup is
                // present and true. A missing org, a null map or a null flag all give false.
                Boolean relatMatByGroup = param.getStdCalcParamMap().containsKey(orgId)
                    && param.getStdCalcParamMap().get(orgId) != null
                    && param.getStdCalcParamMap().get(orgId).get("relatmatbygroup") != null
                    && param.getStdCalcParamMap().get(orgId).get("relatmatbygroup");
                // In product-group mode, a co-product order with no group, or with incomplete
                // groups, is skipped with a message. The continue means no bill is built for it,
                // and the message becomes that entry's execlog.
                if (order.getBoolean("iscoproduct") && relatMatByGroup) {
                    // 联产品没有维护联产品组
                    if (mainOrderIdForNoGroup.contains(String.valueOf(entryId))) {
                        logJoiner
                            .add(ResManager.loadKDString("当前工单对应的主产品含有联产品，产品组未维护。",
                                "PlanCostCalcHelper_1", "macc-cad-business", new Object[0]));
                        param.getEntryLogMap().put(entryId, logJoiner.toString());
                        continue;
                    } else if (mainOrderIdForIncomGroup.contains(String.valueOf(entryId))) {
                        // 联产品没有维护足够联产品组
                        logJoiner
                            .add(ResManager.loadKDString("当前工单对应的主产品含有联副产品，产品组维护不全。",
                                "PlanCostCalcHelper_2", "macc-cad-business", new Object[0]));
                        param.getEntryLogMap().put(entryId, logJoiner.toString());
                        continue;
                    }
                }
                // A yield rate of zero (at any scale, because compareTo ignores scale) is treated
                // as 1. rate is qty divided by yield at 2 decimals, for example qty 100 and yield
                // 0.8 give 125.00. rate only scales process costs further down; component and
                // outsourcing rows use the raw quantities.
                BigDecimal yieldRate = order.getBigDecimal("yieldrate").compareTo(new BigDecimal("0.00")) == 0
                    ? new BigDecimal("1") : order.getBigDecimal("yieldrate");
                BigDecimal rate = order.getBigDecimal("qty").divide(yieldRate, 2, RoundingMode.HALF_UP);
                DynamicObject dynamicObject =
                    BusinessDataServiceHelper.newDynamicObject("sca_plancostcalcresult");
                DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entryentity");
                // 设置主产品基础信息
                setBasicInfo(param, entityNum, dynamicObject, order, logObj);
                // Component rows come from buildSubMaterial, grouped by order entry id. An entry
                // with no rows takes the else branch below, which logs the empty component list
                // but still continues with outsourcing and process costs.
                List<DynamicObject> stockList = param.getOrderSumMater().get(entryId);
                if (stockList != null && !stockList.isEmpty()) {
                    int sueModelCount = 0;
                    StringJoiner subJoiner = null;
                    for (DynamicObject obj : stockList) {
                        String sueModel = obj.getString("issuemode");
                        // Components whose issuemode is "C" are skipped completely: they get no
                        // entry row and no price lookup. They are only counted.
                        if ("C".equals(sueModel)) {
                            sueModelCount++;
                            continue;
                        }
                        long materialId = obj.getLong("submaterial");
                        // When iscannegative is set, the demand quantity's sign is flipped, for
                        // example 5 becomes -5. Every amount computed from qty for this component
                        // is therefore negative as well.
                        BigDecimal qty = !obj.getBoolean("iscannegative") ? obj.getBigDecimal("qty")
                            : obj.getBigDecimal("qty").negate();
                        // Each priced component gets one calcbasis "1" summary row plus one
                        // calcbasis "2" row per sub-element price. adjustCostDiff later relies on
                        // this split to reconcile the sum of the "2" amounts with the sum of the
                        // "1" amounts.
                        DynamicObject entryObj = entry.addNew();
                        entryObj.set("calcbasis", "1");
                        entryObj.set("submaterial", materialId);
                        // Operation fields are copied onto the summary row only when the component
                        // carries a manftechentryid. The detail rows below copy them
                        // unconditionally.
                        if (!CadEmptyUtils.isEmpty(obj.getLong("manftechentryid"))) {
                            entryObj.set("manftechentryid", obj.getLong("manftechentryid"));
                            entryObj.set("processseq", obj.getString("processseq"));
                            entryObj.set("operationno", obj.getString("oprno"));
                        }
                        entryObj.set("needqty", qty);
                        String subElementKey = String.format("%s@%s", orgId, materialId);
                        // The sub-element is looked up by org@material in the defaults loaded by
                        // buildSubMaterial. If that key is missing, the single default sub-element
                        // stored on the param is used.
                        entryObj.set("subelement", param.getSubMatElementMap().get(subElementKey) == null ? param.getSubElement()
                            : param.getSubMatElementMap().get(subElementKey));
                        // 取出标准价格
                        List<DynamicObject> standPriceDyos = param.getStandPriceMap()
                            .get(materialId + "@" + logObj.getLong("accountcosttype") + "@" + getKeyColByOrder(param, costType, materialId, "PM", order, obj));
                        // The price key is material@costtype@keycol, the same shape
                        // buildSubMaterial uses for cad_matcostinfo rows. getKeyColByOrder returns
                        // "0" when a configured dimension on the component row is empty, so such a
                        // component matches only rows stored under keycol "0". When no price list
                        // is found, the summary row already added stays without a price, and only
                        // the material name is recorded.
                        if (CadEmptyUtils.isEmpty(standPriceDyos)) {
                            if (subJoiner == null) {
                                subJoiner = new StringJoiner("、", ResManager.loadKDString("当前工单对应的组件清单", "PlanCostCalcHelper_13",
                                    "macc-cad-business", new Object[0]), ResManager.loadKDString("未在物料成本信息中获取到价格。",
                                    "PlanCostCalcHelper_14", "macc-cad-business", new Object[0]));
                            }
                            subJoiner.add("“" + param.getSubMaterNameMap().get(materialId) + "”");
                            continue;
                        }
                        // totalPrice sums the unrounded standard prices. Each detail row instead
                        // uses its price rounded to price precision, and its amount is that
                        // rounded price times qty, rounded to amount precision. The summary and
                        // detail amounts can therefore differ by rounding, which adjustCostDiff
                        // later absorbs.
                        BigDecimal totalPrice = BigDecimal.ZERO;
                        for (DynamicObject standPriceDyo : standPriceDyos) {
                            BigDecimal standPrice = standPriceDyo.getBigDecimal("stdprice");
                            // 独立维护的
                            DynamicObject subEntryObj = entry.addNew();
                            subEntryObj.set("calcbasis", "2");
                            subEntryObj.set("submaterial", materialId);
                            subEntryObj.set("manftechentryid", obj.getLong("manftechentryid"));
                            subEntryObj.set("processseq", obj.getString("processseq"));
                            subEntryObj.set("operationno", obj.getString("oprno"));
                            subEntryObj.set("needqty", qty);
                            subEntryObj.set("subelement", standPriceDyo.getLong("subelement"));
                            subEntryObj.set("price", standPrice.setScale(priceTuple.item1, RoundingMode.HALF_UP));
                            subEntryObj.set("needamount",
                                subEntryObj.getBigDecimal("price").multiply(qty).setScale(priceTuple.item2, RoundingMode.HALF_UP));
                            totalPrice = totalPrice.add(standPrice);
                        }
                        // The summary price is left unrounded. The summary amount is totalPrice ×
                        // qty rounded to amount precision; for example 3.010 × 10 gives 30.10 at
                        // precision 2.
                        entryObj.set("price", totalPrice);
                        entryObj.set("needamount", totalPrice.multiply(qty).setScale(priceTuple.item2, RoundingMode.HALF_UP));
                    }
                    // The joiner is created at the first missing price and appended once after
                    // every component has been seen. The result is one message listing all names,
                    // such as prefix“A”、“B”suffix.
                    if (subJoiner != null) {
                        logJoiner.add(subJoiner.toString());
                    }
                } else {
                    logJoiner
                        .add(ResManager.loadKDString("当前工单对应的组件清单为空。", "PlanCostCalcHelper_0",
                            "macc-cad-business", new Object[0]));
                }
                // Outsourcing fees are looked up by product material@costtype@keycol, matching the
                // keys built in buildOmPrice. The "OM" mode reads dimension values from the order
                // row rather than from a component row.
                if (param.isOmOrder()) {
                    long id = order.getLong("masterid");
                    String key = id + "@" + costType + "@" + getKeyColByOrder(param, costType, id, "OM", order, null);
                    DynamicObject omDynamicObj = param.getOmPriceMap().get(key);
                    if (omDynamicObj == null) {
                        logJoiner
                            .add(ResManager.loadKDString("未获取到当前工单的委外加工费。", "PlanCostCalcHelper_6",
                                "macc-cad-business", new Object[0]));
                    } else {
                        // The fee row uses the order's raw qty, not the yield-adjusted rate. Its
                        // price is the fee price rounded to price precision, and its amount is
                        // that rounded price × qty rounded to amount precision; for example 2.50 ×
                        // 40 gives 100.00.
                        BigDecimal qty = order.getBigDecimal("qty");
                        DynamicObject entryObj = entry.addNew();
                        entryObj.set("calcbasis", "0");
                        entryObj.set("submaterial", order.getLong("masterid"));
                        entryObj.set("needqty", qty);
                        entryObj.set("price", omDynamicObj.getBigDecimal("price").setScale(priceTuple.item1, RoundingMode.HALF_UP));
                        entryObj.set("needamount", entryObj.getBigDecimal("price").multiply(qty).setScale(priceTuple.item2, RoundingMode.HALF_UP));
                        entryObj.set("subelement", omDynamicObj.getLong("subelement.id"));
                        // 辅材
                        DynamicObjectCollection entryEntity =
                            omDynamicObj.getDynamicObjectCollection("entryentity");
                        // Each extra-fee line on the outsourcing price becomes another calcbasis
                        // "0" row. Its amount field is used as a unit price and multiplied by the
                        // same order qty.
                        for (DynamicObject omEntryObj : entryEntity) {
                            DynamicObject omEntry = entry.addNew();
                            omEntry.set("calcbasis", "0");
                            omEntry.set("submaterial", order.getLong("masterid"));
                            omEntry.set("needqty", qty);
                            omEntry.set("price", omEntryObj.getBigDecimal("amount").setScale(priceTuple.item1, RoundingMode.HALF_UP));
                            omEntry.set("needamount", omEntry.getBigDecimal("price").multiply(qty).setScale(priceTuple.item2, RoundingMode.HALF_UP));
                            omEntry.set("subelement", omEntryObj.getLong("extsubelement.id"));
                        }
                    }
                }
                // Resource costs are keyed router@costtype@material@auxproperty, the key shape
                // buildProcess builds from cad_calprocessroutecost rows. Here the router is the
                // operation-plan id found for this order.
                if (isProceDure && !CadEmptyUtils.isEmpty(process)) {
                    String key =
                        process + "@" + costType + "@" + order.getLong("masterid") + "@" + order.getLong("auxproperty");
                    List<ProcessCalcDto> list = param.getProcessMap().get(key);
                    // When no calculated cost exists for the plan, a message is logged and only
                    // quantity rows are added, one per resource from routerResMap. These rows
                    // carry no price or amount.
                    if (list == null) {
                        logJoiner
                            .add(ResManager.loadKDString("当前工单工序计划对应的资源成本为空。", "PlanCostCalcHelper_7",
                                "macc-cad-business", new Object[0]));
                        // 工时体现在单据体资源分录里
                        Map<Long, BigDecimal> longBigDecimalMap = param.getRouterResMap().get(process);
                        // routerResMap holds the per-resource base quantities that
                        // buildRouterIdResourceMap summed over the plan's activity rows, after
                        // applying its unit conversions.
                        if (longBigDecimalMap != null) {
                            for (Map.Entry<Long, BigDecimal> longBigDecimalEntry : longBigDecimalMap.entrySet()) {
                                DynamicObject entryObj = entry.addNew();
                                entryObj.set("calcbasis", "0");
                                entryObj.set("resource", longBigDecimalEntry.getKey());
                                entryObj.set("needqty", longBigDecimalEntry.getValue());
                            }
                        }
                    } else {
                        // needqty is the resource's unit quantity × planqty, while needamount is
                        // the calculated cost × the yield-adjusted rate. For example, qty 0.5,
                        // planqty 100, cost 2 and rate 125 give needqty 50, needamount 250 and
                        // price 250 / 50 = 5.
                        BigDecimal planQty = order.getBigDecimal("planqty");
                        for (ProcessCalcDto processCalcDto : list) {
                            DynamicObject entryObj = entry.addNew();
                            entryObj.set("calcbasis", "0");
                            entryObj.set("resource", processCalcDto.getResource());
                            entryObj.set("needqty", processCalcDto.getQty().multiply(planQty));
                            entryObj.set("needamount",
                                processCalcDto.getCost().multiply(rate).setScale(priceTuple.item2, RoundingMode.HALF_UP));
                            entryObj.set("subelement", processCalcDto.getSubElement());
                            entryObj.set("caltype", processCalcDto.getCalType());
                            if (isProceDure) {
                                entryObj.set("manftechentryid", processCalcDto.getProcessEntryId());
                            }
                            entryObj.set("processseq", processCalcDto.getProcessSeq());
                            entryObj.set("operationno", processCalcDto.getOperationNo());
                            // A zero quantity forces price and amount to zero. The message names
                            // the zero planqty when planqty is zero; otherwise it names the
                            // resource's base quantity, since the product can only be zero if one
                            // of the two factors is.
                            if (entryObj.getBigDecimal("needqty").compareTo(BigDecimal.ZERO) == 0) {
                                entryObj.set("price", BigDecimal.ZERO);
                                entryObj.set("needamount", BigDecimal.ZERO);
                                if (BigDecimal.ZERO.compareTo(planQty) == 0) {
                                    logJoiner.add(ResManager.loadKDString("当前工单对应的计划数量为0。",
                                        "PlanCostCalcHelper_9", "macc-cad-business", new Object[0]));
                                } else {
                                    logJoiner.add(ResManager.loadKDString("当前工单对应的资源基本数量为0。",
                                        "PlanCostCalcHelper_10", "macc-cad-business", new Object[0]));
                                }
                            } else {
                                // Rounded HALF_UP at price precision.
                                entryObj.set("price", entryObj.getBigDecimal("needamount")
                                    .divide(entryObj.getBigDecimal("needqty"), priceTuple.item1, RoundingMode.HALF_UP));
                            }
                        }
                    }
                }
                // 副产品
                int logLength = logJoiner.length();
                // logLength is taken just before this call, so only messages that
                // generateByCoProductResult adds can change it. Component, outsourcing and
                // resource messages above are written to execlog but do not stop the main bill
                // from being saved.
                List<DynamicObject> byCoProductResultList =
                    generateByCoProductResult(param, dynamicObject, order, logJoiner, priceTuple);
                if (!CadEmptyUtils.isEmpty(byCoProductResultList)) {
                    saveObjList.addAll(byCoProductResultList);
                }
                // The main bill is queued only when no co/by-product message was added. The
                // co/by-product bills in the returned list are queued in either case, including
                // those built before a missing price stopped co-product processing.
                if (dynamicObject != null && logJoiner.length() == logLength) {
                    saveObjList.add(dynamicObject);
                }
                // Every processed order gets an entry here. An empty string is reported as success
                // by writeBackCalcLog, and any other text is written as the log.
                param.getEntryLogMap().put(entryId, logJoiner.toString());
            }
            // 回写计算日志
            writeBackCalcLog(param);
            // 失效已生效计划成本计算结果单
            invalidPlanCostResultBill(param);
            // Saving comes after invalidPlanCostResultBill, so the effective bills already stored
            // for these entries get their expiry date before the new ones are written.
            if (!saveObjList.isEmpty()) {
                SaveServiceHelper.save(saveObjList.toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            // The error message goes to every log row of this param, and the exception is rethrown
            // to the caller. Bills queued in saveObjList before the failure are not saved, since
            // saving is the last step in the try block.
            logger.info("计划成本计算过程发生异常 ==>{}", e);
            // 回写计算异常日志
            writeErrorLog(param, e.getMessage());
            throw e;
        }

    }

    /**
     * Returns an empty map for an empty set and otherwise runs one query over cad_costtype,
     * reading the currency's price and amount precision. The DataSet is closed in finally, so it
     * is released even when reading a row fails.
     */
    private static Map<Long, Tuple<Integer, Integer>> getPrecisionMap(Set<Long> costTypes) {
        Map<Long, Tuple<Integer, Integer>> costTypePrecisionMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(costTypes)) {
            return costTypePrecisionMap;
        }
        QFilter filter = new QFilter("id", "in", costTypes);
        DataSet dataSet = QueryServiceHelper.queryDataSet("getPrecision", "cad_costtype",
            "id,currency.priceprecision priceprecision,currency.amtprecision amtprecision",
            new QFilter[] {filter}, null);
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                costTypePrecisionMap.put(row.getLong("id"), new Tuple<>(row.getInteger("priceprecision"), row.getInteger("amtprecision")));
            }
        } finally {
            dataSet.close();
        }
        return costTypePrecisionMap;
    }

    /**
     * Returns an empty list when neither rate map has data. Co-products are handled first: each
     * one gets its own price-based bill, and the negated copy of its rows is appended to the main
     * bill. A missing co-product price ends the method early, so by-products are then skipped.
     * By-products rescale the main bill to its share first and are then built from the scaled main
     * rows.
     */
    private static List<DynamicObject> generateByCoProductResult(PlanCostCalcParam param, DynamicObject productDyo,
        DynamicObject order, StringJoiner logJoiner, Tuple<Integer, Integer> priceTuple) {
        List<DynamicObject> byCoProductResults = new ArrayList<>(10);
        if (CadEmptyUtils.isEmpty(param.getMainAndByProductRateMap())
            && CadEmptyUtils.isEmpty(param.getMainAndCoProductRateMap())) {
            return byCoProductResults;
        }
        long orgId = productDyo.getLong("org");
        Map<Long, Map<String, Boolean>> stdCalcParamMap = param.getStdCalcParamMap();
        // Chooses between the two by-product allocation modes further down. As with
        // relatMatByGroup, a missing org or flag counts as false.
        Boolean stdCalcByRoute = stdCalcParamMap.containsKey(orgId)
            && stdCalcParamMap.get(orgId) != null
            && stdCalcParamMap.get(orgId).get("stdcalcbyroute") != null
            && stdCalcParamMap.get(orgId).get("stdcalcbyroute");

        // 联产品
        Map<String, Map<String, BigDecimal>> mainAndCoProductRateMap =
            param.getMainAndCoProductRateMap();
        // Both rate maps are keyed by the order entry id as a string. The inner maps go from a
        // co/by-product keycol to its rate.
        if (!CadEmptyUtils.isEmpty(mainAndCoProductRateMap.get(order.getString("entryid")))) {
            Map<String, BigDecimal> coProductRateMap =
                mainAndCoProductRateMap.get(order.getString("entryid"));
            DynamicObjectCollection calcKeyColDyos =
                BomRuleSettingStdCalcHelper.getCalcKeyColDyo(coProductRateMap.keySet());
            // costtype here is the value setBasicInfo copied from the log's accountcosttype, so
            // price keys match those used for the order's own components.
            long costType = productDyo.getLong("costtype");
            DynamicObjectCollection entrys =
                productDyo.getDynamicObjectCollection("entryentity");
            StringJoiner subLogJoiner = null;
            for (DynamicObject calcKeyColDyo : calcKeyColDyos) {
                long materialId = calcKeyColDyo.getLong("material");
                // 按联产品自身的计算维度取价格
                List<DynamicObject> standPriceDyos = param.getStandPriceMap()
                    .get(materialId + "@" + costType + "@" + getKeyColByOrder(param, costType, materialId, "PM", null, calcKeyColDyo));
                // Co-products missing a price are collected into one message, and no bill is built
                // for them. The remaining co-products are still processed before the early return
                // below.
                if (CadEmptyUtils.isEmpty(standPriceDyos)) {
                    if (subLogJoiner == null) {
                        subLogJoiner = new StringJoiner("、", ResManager.loadKDString("当前工单对应的主产品的副产品",
                            "PlanCostCalcHelper_3", "macc-cad-business", new Object[0]),
                            ResManager.loadKDString("未在物料成本信息中获取到价格。", "PlanCostCalcHelper_14",
                                "macc-cad-business", new Object[0]));
                    }
                    subLogJoiner.add("“" + param.getSubMaterNameMap().get(materialId) + "”");
                    continue;
                }
                // 1、生成联产品主数据
                DynamicObject coProduct =
                    createCoByProduct(param, order.getLong("entryid"), productDyo, calcKeyColDyo,
                        coProductRateMap, standPriceDyos,
                        Boolean.TRUE, stdCalcByRoute, priceTuple);
                // 生成联产品明细数据
                DynamicObjectCollection coEntrys = coProduct.getDynamicObjectCollection("entryentity");
                // Each co-product row is mirrored onto the main bill with quantity and amount
                // negated and price unchanged. For example, a co-product row of 4 × 5.00 = 20.00
                // adds -4 and -20.00 to the main bill, lowering the main product's total by the
                // co-product's cost.
                for (DynamicObject coEntry : coEntrys) {
                    DynamicObject subEntryObj = entrys.addNew();
                    subEntryObj.set("calcbasis", coEntry.getString("calcbasis"));
                    subEntryObj.set("submaterial", coEntry.getString("submaterial"));
                    subEntryObj.set("manftechentryid", coEntry.getLong("manftechentryid"));
                    subEntryObj.set("processseq", coEntry.getString("processseq"));
                    subEntryObj.set("operationno", coEntry.getString("operationno"));
                    subEntryObj.set("needqty", BigDecimal.ZERO.subtract(coEntry.getBigDecimal("needqty")));
                    subEntryObj.set("subelement", coEntry.getLong("subelement"));
                    subEntryObj.set("price", coEntry.getBigDecimal("price"));
                    subEntryObj.set("needamount", BigDecimal.ZERO.subtract(coEntry.getBigDecimal("needamount")));
                }
                byCoProductResults.add(coProduct);
            }
            // Adding this message changes logJoiner's length, so the caller does not save the main
            // bill. The co-product bills built so far are still returned and saved.
            if (subLogJoiner != null) {
                logJoiner.add(subLogJoiner.toString());
                productDyo = null;
                return byCoProductResults;
            }
        }

        // 副产品
        Map<String, Map<String, BigDecimal>> mainAndByProductRateMap =
            param.getMainAndByProductRateMap();
        // By-product rates come from BOM data without purchase prices; main-product shares come
        // from mainProductMap, both keyed by the order entry id string.
        if (!CadEmptyUtils.isEmpty(mainAndByProductRateMap.get(order.getString("entryid")))) {
            Map<String, BigDecimal> byProductRateMap =
                mainAndByProductRateMap.get(order.getString("entryid"));
            DynamicObjectCollection calcKeyColDyos =
                BomRuleSettingStdCalcHelper.getCalcKeyColDyo(byProductRateMap.keySet());
            // 1、处理主产品；在构造副产品前面
            DynamicObjectCollection entrys = productDyo.getDynamicObjectCollection("entryentity");
            // In route mode, by-product keycols are grouped by how many process entries they use;
            // the map key is that count. clacMainProductCost then scales the main rows group by
            // group and records per-process-entry rates for createCoByProduct.
            if (stdCalcByRoute) {
                //1.1、按照组织配置逻辑调整主产品
                Map<Integer, Map<String, List<Long>>> coByKeyColProcEntryIdMap = new HashMap<>(16);
                for (DynamicObject calcKeyColDyo : calcKeyColDyos) {
                    String keycol = calcKeyColDyo.getString("keycol");
                    List<Long> processEntryIds =
                        ByJointProductHelper.getProcessEntryIds(param.getMaterialProcessInfoMap(),
                            order.getString("entryid"), keycol);
                    coByKeyColProcEntryIdMap.computeIfAbsent(processEntryIds.size(), p -> new HashMap<>())
                        .put(keycol, processEntryIds);
                }
                BigDecimal qtyRate = param.getMainProductMap().get(order.getString("entryid"));
                clacMainProductCost(qtyRate, coByKeyColProcEntryIdMap, entrys, byProductRateMap,
                    priceTuple.item2);
            } else {
                //1.2、按照标准成本计算模式调整主产品
                BigDecimal qtyRate = param.getMainProductMap().get(order.getString("entryid"));
                // In standard mode, every main row is scaled by the main share and its amount
                // recomputed at amount precision. For example, needqty 10, price 3 and share 0.75
                // give 7.5 and 22.50. The share is stored in qtyrate so createCoByProduct can
                // recover the unscaled quantity.
                for (DynamicObject entry : entrys) {
                    entry.set("needqty", entry.getBigDecimal("needqty").multiply(qtyRate));
                    entry.set("needamount", entry.getBigDecimal("price").multiply(entry.getBigDecimal("needqty"))
                        .setScale(priceTuple.item2, RoundingMode.HALF_UP));
                    entry.set("qtyrate", qtyRate);
                }
            }
            // Reconciles rounding between summary and detail rows after scaling, before
            // by-products copy the main rows.
            adjustCostDiff(entrys, priceTuple.item1);
            // 2、生成副产品
            for (DynamicObject calcKeyColDyo : calcKeyColDyos) {
                // By-products are built from the already-scaled main rows, so scaling must happen
                // before this loop. A by-product with rate 0.25 on a main row scaled from 10 to
                // 7.5 by share 0.75 gets 7.5 / 0.75 × 0.25 = 2.5.
                DynamicObject coProduct =
                    createCoByProduct(param, order.getLong("entryid"), productDyo, calcKeyColDyo,
                        byProductRateMap, null, Boolean.FALSE, stdCalcByRoute, priceTuple);
                byCoProductResults.add(coProduct);
            }
        }
        return byCoProductResults;
    }

    /**
     * 调整分录中行的分配差异
     */
    private static void adjustCostDiff(DynamicObjectCollection entrys, int pricePrecision) {
        // 按明细维护的金额合计
        BigDecimal subImteTotal = BigDecimal.ZERO;
        // 汇总行的金额合计
        BigDecimal subSumTotal = BigDecimal.ZERO;
        // Sums the amounts of calcbasis "1" rows and of calcbasis "2" rows, ignoring every other
        // basis. It then adds the difference to the "2" row with the largest amount. maxIndex
        // stays 0 when no "2" row has an amount above zero, so the first row is used then. For
        // example, summary 30.10 against details 10.10 and 20.10 changes the 20.10 row to 20.00,
        // with price 20.00 / 10 = 2.00.
        int maxIndex = 0;
        int index = 0;
        BigDecimal maxStdPrice = BigDecimal.ZERO;
        for (DynamicObject entry : entrys) {
            BigDecimal cost = entry.getBigDecimal("needamount");
            if ("1".equals(entry.getString("calcbasis"))) {
                subSumTotal = subSumTotal.add(cost);
            }
            if ("2".equals(entry.getString("calcbasis"))) {
                subImteTotal = subImteTotal.add(cost);
            }
            if (maxStdPrice.compareTo(cost) < 0 && "2".equals(entry.getString("calcbasis"))) {
                maxStdPrice = cost;
                maxIndex = index;
            }
            index++;
        }
        if (subImteTotal.compareTo(subSumTotal) != 0) {
            DynamicObject needAdjDiff = entrys.get(maxIndex);
            BigDecimal diffAmt = subSumTotal.subtract(subImteTotal);
            BigDecimal qty = needAdjDiff.getBigDecimal("needqty");
            BigDecimal amount =
                needAdjDiff.getBigDecimal("needamount").add(diffAmt);
            // The adjustment is applied only when the new amount stays positive and the row's
            // quantity is non-zero, which keeps the price division from dividing by zero.
            if (amount.compareTo(BigDecimal.ZERO) > 0 && qty.compareTo(BigDecimal.ZERO) != 0) {
                needAdjDiff.set("needamount", amount);
                needAdjDiff.set("price", amount.divide(qty, pricePrecision, RoundingMode.HALF_UP));
            }
        }
    }

    // 生成联副产品主数据
    private static DynamicObject createCoByProduct(PlanCostCalcParam param, Long orderEntryId, DynamicObject productDyo,
        DynamicObject coByCalcKeyColDyo, Map<String, BigDecimal> coByProductRateMap, List<DynamicObject> standPriceDyos,
        Boolean isCoProduct, Boolean stdCalcByRoute, Tuple<Integer, Integer> priceTuple) {
        // Creates a co- or by-product bill whose header is copied from the main bill. Material,
        // configured code and track number come from the co/by-product keycol row instead, and
        // processroute is set to 0. The rate for the keycol is read into qty, which the by-product
        // branch multiplies with.
        DynamicObject coByProductDyo =
            BusinessDataServiceHelper.newDynamicObject("sca_plancostcalcresult");
        String coByKeycol = coByCalcKeyColDyo.getString("keycol");
        BigDecimal qty = coByProductRateMap.get(coByKeycol);
        // 1、生成副产品主数据
        coByProductDyo.set("billno", productDyo.getString("billno"));
        coByProductDyo.set("org", productDyo.getLong("org"));
        coByProductDyo.set("manuorg", productDyo.getLong("manuorg"));
        coByProductDyo.set("costtype", productDyo.getLong("costtype"));
        coByProductDyo.set("billstatus", "B");
        coByProductDyo.set("billtype", productDyo.getString("billtype"));
        coByProductDyo.set("calcdate", new Date());
        coByProductDyo.set("effectdate", productDyo.getDate("effectdate"));
        coByProductDyo.set("expdate", productDyo.getDate("expdate"));
        coByProductDyo.set("orderno", productDyo.getString("orderno"));
        //联产品、副产品使用启用对应工艺路线的行的核算维度字段的值，只采用其中一条
        coByProductDyo.set("material", coByCalcKeyColDyo.getLong("material"));
        coByProductDyo.set("configuredcode", coByCalcKeyColDyo.getLong("configuredcode"));
        coByProductDyo.set("tracknumber", coByCalcKeyColDyo.getLong("tracknumber"));
        coByProductDyo.set("processroute", 0L);

        Set<String> byJointMatProcessInfos =
            param.getMaterialProcessInfoMap().get(orderEntryId + "@" + coByKeycol);
        // Keys here are orderEntryId@keycol. Only the first string in the set is read, and its
        // third, fourth and fifth @-separated parts become the order entry id, entry sequence and
        // plan quantity. When the set is empty, these three fields stay unset.
        if (!CadEmptyUtils.isEmpty(byJointMatProcessInfos)) {
            String byJointMatProcessInfo = byJointMatProcessInfos.toArray(new String[0])[0];
            String[] split = byJointMatProcessInfo.split("@");
            coByProductDyo.set("orderentryid", Long.valueOf(split[2]));
            coByProductDyo.set("orderentryseq", Integer.valueOf(split[3]));
            coByProductDyo.set("planqty", new BigDecimal(split[4]));
        }
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("material", coByCalcKeyColDyo.getLong("material"));
        paramMap.put("configuredcode", coByCalcKeyColDyo.getLong("configuredcode"));
        paramMap.put("tracknumber", coByCalcKeyColDyo.getLong("tracknumber"));
        paramMap.put("assist", coByCalcKeyColDyo.getLong("auxproperty"));
        paramMap.put("project", coByCalcKeyColDyo.getLong("project"));
        paramMap.put("wbs", coByCalcKeyColDyo.getLong("wbs"));
        paramMap.put("lot", coByCalcKeyColDyo.getString("lot"));
        Map<Long, DynamicObject> dimensionIdMap =
            param.getCostDimensionMap().get(productDyo.getLong("costtype"));
        // The keycol is built from the co/by-product's own dimension values, using the dimension
        // configuration of the main bill's cost type.
        Keycol keyCol = CalcKeyHelper.getKeyColByDimension(dimensionIdMap, paramMap);
        coByProductDyo.set("keycol", keyCol.getKeycol());
        coByProductDyo.set("keycolid", keyCol.getId());
        // 2、生成副产品明细
        // 先承接主产品单据体的分配结果，再每一条明细进行负向处理，数量取主产品的负向数量，成本金额取主产品单据体的负向金额，单价值不变
        DynamicObjectCollection entrys = coByProductDyo.getDynamicObjectCollection("entryentity");
        // A co-product gets one calcbasis "0" row per sub-element price, each with quantity
        // planqty. The price is rounded to price precision, and the amount is the rounded price ×
        // planqty. An empty price list returns a bill with a header only.
        if (isCoProduct) {
            if (CadEmptyUtils.isEmpty(standPriceDyos)) {
                return coByProductDyo;
            }
            Long processEntryId =
                ByJointProductHelper.getMinProcessEntryId(param.getMaterialProcessInfoMap(),
                    String.valueOf(orderEntryId), coByKeycol);
            for (DynamicObject standPriceDyo : standPriceDyos) {
                BigDecimal standPrice = standPriceDyo.getBigDecimal("stdprice");
                // 独立维护的
                DynamicObject entry = entrys.addNew();
                entry.set("calcbasis", "0");
                entry.set("submaterial", standPriceDyo.getLong("material"));
                entry.set("manftechentryid", processEntryId);
                entry.set("processseq", "");
                entry.set("operationno", "");
                entry.set("needqty", coByProductDyo.getBigDecimal("planqty"));
                entry.set("subelement", standPriceDyo.getLong("subelement"));
                entry.set("price", standPrice.setScale(priceTuple.item1, RoundingMode.HALF_UP));
                entry.set("needamount",
                    entry.getBigDecimal("price").multiply(coByProductDyo.getBigDecimal("planqty"))
                        .setScale(priceTuple.item2, RoundingMode.HALF_UP));
            }
        } else {
            // A by-product starts from a copy of the main bill's rows. In route mode, only rows
            // whose process entry belongs to this by-product are copied. The quantities and
            // amounts are then replaced by the by-product's share, and adjustCostDiff rebalances
            // the result.
            List<Long> processEntryIds =
                ByJointProductHelper.getProcessEntryIds(param.getMaterialProcessInfoMap(),
                    String.valueOf(orderEntryId), coByKeycol);
            DynamicObjectCollection mainEntrys =
                productDyo.getDynamicObjectCollection("entryentity");
            for (DynamicObject mainEntry : mainEntrys) {
                if (stdCalcByRoute && !processEntryIds.contains(mainEntry.getLong("manftechentryid"))) {
                    continue;
                }
                DynamicObject entry = entrys.addNew();
                entry.set("calcbasis", mainEntry.getString("calcbasis"));
                entry.set("submaterial", mainEntry.getLong("submaterial"));
                entry.set("manftechentryid", mainEntry.getLong("manftechentryid"));
                entry.set("processseq", mainEntry.getString("processseq"));
                entry.set("operationno", mainEntry.getString("operationno"));
                entry.set("resource", mainEntry.getLong("resource"));
                entry.set("subelement", mainEntry.getLong("subelement"));
                entry.set("price", mainEntry.getBigDecimal("price"));
                entry.set("needqty", BigDecimal.ZERO.subtract(mainEntry.getBigDecimal("needqty")));
                entry.set("needamount", BigDecimal.ZERO.subtract(mainEntry.getBigDecimal("needamount")));
                BigDecimal newQty = BigDecimal.ZERO;
                // Route mode reads the rate stored under keycol@processEntryId by
                // setCoByProductMap, so each process entry can carry a different renormalised
                // rate.
                if (stdCalcByRoute) {
                    // 按照工序配置，匹配到当前分配的工序明细，则按照主产品调整后的比例分配
                    if (mainEntry.getBigDecimal("needqty").compareTo(BigDecimal.ZERO) < 0
                        || mainEntry.getBigDecimal("needqty").compareTo(BigDecimal.ZERO) > 0) {
                        qty = coByCalcKeyColDyo == null ? qty : coByProductRateMap.get(coByKeycol + "@" + mainEntry.getLong("manftechentryid"));
                        if (qty == null) {
                            continue;
                        }
                        //调整数量 = 主产品中分配的本工序行的数量*联产品道工序的数量/主产品中分配的总量
                        BigDecimal qtyRate = mainEntry.getBigDecimal("qtyrate");
                        newQty = mainEntry.getBigDecimal("needqty").divide(qtyRate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : qtyRate, 10, RoundingMode.HALF_UP).multiply(qty);
                        // Quantities are kept to 10 decimals.
                        entry.set("needqty", newQty.setScale(10, RoundingMode.HALF_UP));
                        entry.set("qtyrate", qty);
                    }
                } else {
                    // 标准成本计算模式
                    if (mainEntry.getBigDecimal("needqty").compareTo(BigDecimal.ZERO) < 0
                        || mainEntry.getBigDecimal("needqty").compareTo(BigDecimal.ZERO) > 0) {
                        //调整数量 = 主产品中分配的本工序行的数量*联产品道工序的数量/主产品中分配的总量
                        BigDecimal qtyRate = mainEntry.getBigDecimal("qtyrate");
                        newQty = mainEntry.getBigDecimal("needqty").divide(qtyRate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : qtyRate, 10, RoundingMode.HALF_UP).multiply(qty);
                        entry.set("needqty", newQty.setScale(10, RoundingMode.HALF_UP));
                        entry.set("qtyrate", qty);
                    }
                }
                entry.set("price", mainEntry.getBigDecimal("price"));
                // The amount is recomputed from the new quantity only when the main amount is
                // non-zero. A zero main amount is kept as its negated copy, which is still zero.
                if (mainEntry.getBigDecimal("needamount").compareTo(BigDecimal.ZERO) < 0
                    || mainEntry.getBigDecimal("needamount").compareTo(BigDecimal.ZERO) > 0) {
                    entry.set("needamount", entry.getBigDecimal("needqty").multiply(entry.getBigDecimal("price"))
                        .setScale(priceTuple.item2, RoundingMode.HALF_UP));
                }
            }
            // 重新校准金额
            adjustCostDiff(entrys, priceTuple.item1);
        }
        return coByProductDyo;
    }

    /**
     * Builds the calc key for a material from the dimension fields configured for it under the
     * cost type. "OM" mode reads the values from the order, and any other mode from subOrder. A
     * configured field that the row has but that is empty makes the method return "0" at once.
     * Without a configuration for the material, the key comes from the material alone.
     */
    private static String getKeyColByOrder(PlanCostCalcParam param, long costType, long material, String type, DynamicObject order, DynamicObject subOrder) {
        Map<Long, DynamicObject> map = param.getCostDimensionMap().get(costType);
        Map<String, Object> keyColMap = new HashMap<>(10);
        keyColMap.put("material", material);
        if (map != null) {
            DynamicObject dynamicObject = map.get(material);
            if (dynamicObject != null) {
                Set<String> dimensionsFields = getDimensions(dynamicObject.getString("dimension"));
                for (String field : dimensionsFields) {
                    // The configuration names the auxiliary property "assist", while the queried
                    // rows expose it as auxproperty, so the name is mapped before the property
                    // check.
                    if ("assist".equals(field)) {
                        field = "auxproperty";
                    }
                    if ("OM".equals(type)) {
                        if (order.containsProperty(field)) {
                            if (CadEmptyUtils.isEmpty(order.getLong(field))) {
                                return "0";
                            }
                            keyColMap.put(field, order.getLong(field));
                        }
                    } else {
                        // Fields that the row does not carry are skipped silently rather than
                        // forcing "0". Only a field that is present and empty does that.
                        if (subOrder != null && subOrder.containsProperty(field)) {
                            if (CadEmptyUtils.isEmpty(subOrder.getLong(field))) {
                                return "0";
                            }
                            keyColMap.put(field, subOrder.getLong(field));
                        }

                    }
                }
            }
        }
        // The call and log line run for every price lookup. When order is null, as in the
        // co-product path, an empty bill number is logged.
        String keyCol = CalcKeyHelper.getCalcKey(keyColMap, new ArrayList<>(), false).getKeycol();
        logger.info("工单编号==>{}对应的维度字段集合为{},获取到对应的维度keyCol为==>{}", order == null ? "" : order.getString("billno"), keyColMap, keyCol);
        return keyCol;
    }

    /**
     * Fills the main bill's header from the order and the log JSON. The id is generated here so
     * the bill has one before saving. Effect date is the default when this entry has no stored
     * result yet, and the release date when buildEntryExist found one. The expiry date is always
     * the default.
     */
    private static void setBasicInfo(PlanCostCalcParam param, String entityNum, DynamicObject dynamicObject,
        DynamicObject order, JSONObject logObj) {
        long entryId = order.getLong("entryId");
        dynamicObject.set("id", ID.genLongId());
        dynamicObject.set("billno", order.getString("billno"));
        dynamicObject.set("org", logObj.getLong("org"));
        dynamicObject.set("manuorg", order.getLong("manuorg"));
        dynamicObject.set("costtype", logObj.getLong("accountcosttype"));
        dynamicObject.set("billstatus", "B");
        dynamicObject.set("billtype", entityNum);
        dynamicObject.set("calcdate", new Date());
        // 未生成过计算结果单时取默认生效日期，否则取放行日期
        dynamicObject.set("effectdate",
            param.getEntryMap().get(entryId) == null ? DateUtils.getDefaultEffectDate() : logObj.getDate("releasedate"));
        dynamicObject.set("expdate", DateUtils.getDeFaultExpDate());
        dynamicObject.set("orderno", order.getString("billno"));
        dynamicObject.set("orderentryseq", order.getInt("seq"));
        dynamicObject.set("orderentryid", entryId);
        dynamicObject.set("material", order.getLong("masterid"));
        dynamicObject.set("processroute", order.getLong("process"));
        dynamicObject.set("configuredcode", order.getLong("configuredcode"));
        dynamicObject.set("tracknumber", order.getLong("tracknumber"));
        dynamicObject.set("planqty", order.getBigDecimal("planqty"));
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("material", order.getLong("masterid"));
        paramMap.put("configuredcode", order.getLong("configuredcode"));
        paramMap.put("tracknumber", order.getLong("tracknumber"));
        paramMap.put("assist", order.getLong("auxproperty"));
        paramMap.put("project", order.getLong("project"));
        paramMap.put("wbs", order.getLong("wbs"));
        paramMap.put("lot", order.getString("lot"));
        Map<Long, DynamicObject> dimensionIdMap =
            param.getCostDimensionMap().get(logObj.getLong("accountcosttype"));
        // The keycol uses the cost type's dimension map, which may be absent when buildDimension
        // found no parallel cost type or dimensions for it.
        Keycol keyCol = CalcKeyHelper.getKeyColByDimension(dimensionIdMap, paramMap);
        logger.info("计划成本计算，生成维度字段：paramMap==>{}。维度值：{}", paramMap, keyCol.getKeycol());
        dynamicObject.set("keycol", keyCol.getKeycol());
        dynamicObject.set("keycolid", keyCol.getId());
    }

    /**
     * Builds a calc key from the material, adding configured code and track number only when they
     * are non-empty.
     */
    private static Keycol getKeyCol(Long material, Long configuredCode, Long trackNumber) {
        Map<String, Object> keyColMap = new HashMap<>(10);
        List<String> extColList = new ArrayList<>(10);
        keyColMap.put("material", material);
        if (!CadEmptyUtils.isEmpty(configuredCode)) {
            keyColMap.put("configuredcode", configuredCode);
        }
        if (!CadEmptyUtils.isEmpty(trackNumber)) {
            keyColMap.put("tracknumber", trackNumber);
        }
        return CalcKeyHelper.getCalcKey(keyColMap, extColList, true);
    }

    /**
     * The order of the build steps matters. The co-product and component steps add materials to
     * subMaterial before buildDimension adds the products and loads dimensions for all of them.
     * buildProcess needs the procedure entry ids gathered in the loop. buildByCoProductRate adds
     * to materialProcessInfoMap after buildSubMaterial has filled it.
     */
    private static void generateCalcParams(PlanCostCalcParam param, String entityNum, DynamicObjectCollection orders) {
        param.setEntityNum(entityNum);
        param.setStdCalcParamMap(ProcessCostHelper.getStdCalcParamMap(new ArrayList<>(param.getOrgIds())));
        for (DynamicObject order : orders) {
            boolean isProceDure = order.getBoolean("isprocedure");
            if (isProceDure) {
                param.getProceDureEntryIds().add(order.getLong("entryId"));
            }
            param.getMaterial().add(order.getLong("masterid"));
        }
        // 联副产品统计
        setCoProductToSubMats(param);
        // 获取组件清单明细及价格
        buildSubMaterial(param);
        // 委外加工费，key : material@costtype@keycol
        buildOmPrice(param);
        // 资源汇总
        buildProcess(param);
        // 维度查询
        buildDimension(param);
        // 构建已生成计划成本计算结果单
        buildEntryExist(param);
        // 查询联副产品相关信息，获取联副产品比例等
        buildByCoProductRate(param, orders);
    }

    // 统计生产订单单据体是联副产品的物料
    private static void setCoProductToSubMats(PlanCostCalcParam param) {
        // Finds co/by-product child entries (producttype "B") under the calculated entries. Their
        // master materials are added so their names and standard prices are loaded with the
        // components.
        QFilter filter = new QFilter("treeentryentity.pid","in",param.getEntryIds());
        filter.and("billstatus","=","C");
        filter.and("treeentryentity.planstatus","=","C");
        filter.and("treeentryentity.producttype","=","B");
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(param.getEntityNum(), "treeentryentity.material.masterid as masterid", new QFilter[] {filter});
        Set<Long> coMaterialIds = DynamicObjectHelper.getIdSet(dynamicObjects, "masterid");
        param.getSubMaterial().addAll(coMaterialIds);
    }

    /**
     * 构造已生成计划成本计算结果单
     *
     * @param param
     */
    private static void buildEntryExist(PlanCostCalcParam param) {
        // Records any stored result bill for each entry, whatever its status or dates. Only
        // whether an entry is present is read later, by setBasicInfo's effect-date choice.
        QFilter filter = new QFilter("orderentryid", "in", param.getEntryIds());
        DynamicObjectCollection objects = QueryServiceHelper.query("sca_plancostcalcresult", "orderentryid,id", new QFilter[] {filter});
        Map<Long, Long> entryMap = new HashMap<>();
        for (DynamicObject object : objects) {
            entryMap.put(object.getLong("orderentryid"), object.getLong("id"));
        }
        param.setEntryMap(entryMap);
    }

    /**
     * 构造维度实体
     *
     * @param param
     */
    private static void buildDimension(PlanCostCalcParam param) {
        // Product materials join subMaterial here, so dimension lookups cover products, components
        // and co-products alike.
        param.getSubMaterial().addAll(param.getMaterial());
        DynamicObject[] load = BusinessDataServiceHelper.load("cad_costtype", "id,costtypeentry.costtypeattr,costtypeentry.costtype,",
            new QFilter[] {new QFilter("id", "in", param.getCostTypes())});
        // 只处理并行的情况
        for (DynamicObject dynamicObject : load) {
            // For each cost type, only the first entry with costtypeattr "1" is used: its cost
            // type supplies the material dimensions, and the break stops at it. Cost types without
            // such an entry, or with no dimensions, get no map.
            DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("costtypeentry");
            for (DynamicObject obj : entry) {
                // 1-并行
                if (!"1".equals(obj.getString("costtypeattr"))) {
                    continue;
                }
                long simCostType = obj.getLong("costtype.id");
                Map<Long, DynamicObject> map = MatDimensionHelper.getDimensionByMatIds(simCostType, param.getSubMaterial());
                if (!map.isEmpty()) {
                    param.getCostDimensionMap().put(dynamicObject.getLong("id"), map);
                }
                break;
            }
        }
    }

    /**
     * Returns one row per order entry with aliased fields such as entryId, masterid, planqty and
     * lot. Filtering on bill status and plan status "C" decides which entries are calculated at
     * all.
     */
    private static DynamicObjectCollection queryOrderData(String entityNum, Set<Long> entryIds) {
        QFilter filter = new QFilter("treeentryentity.id", "in", entryIds);
        filter.and("billstatus", "=", "C");
        filter.and("treeentryentity.planstatus", "=", "C");
        return QueryServiceHelper.query(entityNum,
            "id,org.id as manuorg,billno,transactiontype.isprocedure as isprocedure,treeentryentity.seq as seq,treeentryentity.id as entryId,"
                + "treeentryentity.producttype as productType,treeentryentity.material as material,treeentryentity.material.masterid as masterid,"
                + "treeentryentity.bomid as bomid,treeentryentity.bomid.iscoproduct as iscoproduct,treeentryentity.processroute.id as process,treeentryentity.qty as qty,treeentryentity.baseqty as planqty,"
                + "treeentryentity.yieldrate as yieldrate,treeentryentity.tracknumber as tracknumber,treeentryentity.configuredcode as configuredcode,treeentryentity.auxproperty as auxproperty,"
                + "treeentryentity.batchno as lot,treeentryentity.bdproject as project,treeentryentity.wbs as wbs",
            new QFilter[] {filter});
    }

    /**
     * Before expiring old bills, this extends the entry ids and the log JSON map with the entry
     * ids read from materialProcessInfoMap values, copying the JSON of the key's first part. This
     * mutates the param after writeBackCalcLog has already run, so the log rows never see the
     * added ids.
     */
    private static void invalidPlanCostResultBill(PlanCostCalcParam param) {
        if (!CadEmptyUtils.isEmpty(param.getMaterialProcessInfoMap())) {
            for (Entry<String, Set<String>> entry : param.getMaterialProcessInfoMap().entrySet()) {
                String key = entry.getKey();
                String[] orderEntryIdStr = key.split("@");
                Set<String> byJointMatProcessInfos = entry.getValue();
                String byJointMatProcessInfo = byJointMatProcessInfos.toArray(new String[0])[0];
                String[] split = byJointMatProcessInfo.split("@");
                if (CadEmptyUtils.isEmpty(Long.valueOf(split[2]))) {
                    continue;
                }
                param.getManuEntryIdJsonObjectMap().put(Long.valueOf(split[2]), param.getManuEntryIdJsonObjectMap().get(Long.parseLong(orderEntryIdStr[0])));
                param.getEntryIds().add(Long.valueOf(split[2]));
            }
        }

        // Loads result bills of this bill type that are effective now for any of the entries. Each
        // one's expiry date is set to its entry's release date, so it ends when the new bill
        // starts.
        QFilter filter = new QFilter("billtype", "=", param.getEntityNum());
        filter.and("orderentryid", "in", param.getEntryIds());
        filter.and("effectdate", "<=", new Date());
        filter.and("expdate", ">", new Date());
        DynamicObject[] objects =
            BusinessDataServiceHelper.load("sca_plancostcalcresult", "orderentryid,expdate", new QFilter[] {filter});
        if (objects.length > 0) {
            // 处理失效日期
            for (DynamicObject object : objects) {
                JSONObject jsonObject = param.getManuEntryIdJsonObjectMap().get(object.getLong("orderentryid"));
                if (jsonObject != null) {
                    object.set("expdate", jsonObject.getDate("releasedate"));
                }
            }
            SaveServiceHelper.update(objects);
            logger.info("本次共失效计算结果单==>{}条", objects.length);
        }
    }

    /**
     * 构造各种工艺路线资源信息
     *
     * @param param
     */
    private static void buildProcess(PlanCostCalcParam param) {
        // Loads operation plans for procedure entries with operation status D, E, F or G and bill
        // status "C". It maps each order entry to a plan id; when an entry has several plans, the
        // last one read wins.
        QFilter gxFilter = new QFilter("mftentryseq", "in", param.getProceDureEntryIds());
        gxFilter.and("oprentryentity.oprstatus", "in", Sets.newHashSet("D", "E", "F", "G"));
        gxFilter.and("billstatus", "=", "C");
        DynamicObjectCollection gxDynamicObjs = QueryServiceHelper.query(param.getGxEntity(), "id,mftentryseq as orderEntryId", new QFilter[] {gxFilter});
        Set<Long> gxIds = new HashSet<>(10);
        for (DynamicObject gxDynamicObj : gxDynamicObjs) {
            gxIds.add(gxDynamicObj.getLong("id"));
            param.getOrderGxIdMap().put(gxDynamicObj.getLong("orderEntryId"), gxDynamicObj.getLong("id"));
        }

        // Routes are loaded for the ids already in processIds and then pruned in memory by
        // removeTdProcessSeqData. The pruned objects are only used for this run's calculation.
        DynamicObject[] process = BusinessDataServiceHelper.load("pdm_route",
                BomRuleSettingStdCalcHelper.getRouteFields("pdm_route"),
                new QFilter[] {new QFilter("id", "in", param.getProcessIds())});
        removeTdProcessSeqData(process, param.getProcessIds(), "pdm_route", new Date());

        DynamicObject[] workingPro =
                BusinessDataServiceHelper.load(param.getGxEntity(),
                        BomRuleSettingStdCalcHelper.getGxRouteFields(),
                        new QFilter[] {new QFilter("id", "in", gxIds)});
        removeTdProcessSeqData(workingPro, gxIds, param.getGxEntity(),
                new Date());
        // Plan ids join processIds so the final cad_calprocessroutecost query picks up both route
        // and plan results.
        param.getProcessIds().addAll(gxIds);

        // One task id is shared by every cost type's calculation, so the results can be read back
        // in a single query filtered by router and task.
        long taskId = ID.genLongId();
        // 1、收集自制资源、委外资源；计算委外资源
        for (Long costType : param.getCostTypes()) {
            // Each cost type gets a fresh calculator with price precision 10 and the plan-cost
            // flag set. Multi-factory mode follows the cost type's creating org when that org can
            // be loaded.
            ProcessRouteCost processRouteCost = new ProcessRouteCost();
            StandCostCalcParam standCostCalcParam = new StandCostCalcParam();
            standCostCalcParam.setPriceprecision(10);
            standCostCalcParam.setCostTypeId(costType.toString());
            standCostCalcParam.setPlanCost(true);
            standCostCalcParam.setCalcDate(new Date());
            standCostCalcParam.setTaskId(taskId);
            processRouteCost.setStandCostCalcParam(standCostCalcParam);
            DynamicObject costTypeObj = CostTypeHelper.getCostType(standCostCalcParam.getCostTypeId(),
                "createorg");
            if (costTypeObj != null) {
                standCostCalcParam.setEnableMulFactory(
                    OrgHelper.isOrgEnableMultiFactory(costTypeObj.getLong("createorg.id")));
            }
            Map<Object, DynamicObject> glMap = new HashMap<>(16);
            for (DynamicObject dynamicObject : process) {
                // Routes of processtype "A" are dropped from the material-group map. As a result,
                // only routes of type B or C are expanded per material further down.
                if ("A".equals(dynamicObject.getString("processtype"))) {
                    param.getMatGroupCommonRouteMatInfoMap().remove(dynamicObject.getLong("id"));
                }
                glMap.put(dynamicObject.getLong("id"), dynamicObject);
            }
            Set<Long> resourceIds = BomRuleSettingStdCalcHelper.dealRoute(glMap, standCostCalcParam);
            // 获取计划资源id
            Map<Object, DynamicObject> gxMap = new HashMap<>(16);
            // Outsourced prices are looked up by route ids plus each plan's own processroute id.
            // The copy is cleared once setResourceId has used it.
            Set<Long> gxProcessIds = new HashSet<>(param.getProcessIds());
            for (DynamicObject dynamicObject : workingPro) {
                gxMap.put(dynamicObject.getLong("id"), dynamicObject);
                if (dynamicObject.get("processroute") != null) {
                    gxProcessIds.add(dynamicObject.getLong("processroute.id"));
                }
            }
            Set<Long> gxResourceIds = BomRuleSettingStdCalcHelper.dealRoute(gxMap, standCostCalcParam);
            resourceIds.addAll(gxResourceIds);
            setResourceId(resourceIds, gxProcessIds, standCostCalcParam);
            gxProcessIds.clear();
            logger.info("计划成本计算获取自制资源ID集合==>{}", standCostCalcParam.getInSourceObjIds());
            logger.info("计划成本计算获取外协资源ID集合==>{}", standCostCalcParam.getOutSourceObjIds());

            // 2、收集其它数据
            Map<Long, Map<Long, List<DynamicObject>>> resourceRateIdAndAttachCostMap =
                processRouteCost.getResourceRateIdAndAttachCostMap();
            Map<Long, Map<String, DynamicObject>> resourceIdAndObjMap =
                processRouteCost.getResourceAndObjMap();
            Map<Long, Map<String, List<DynamicObject>>> outResourceAndObjMap =
                processRouteCost.getOutResourceAndObjMap();
            Map<Long, Set<String>> matGroupCommonRouteMatInfoMap =
                param.getMatGroupCommonRouteMatInfoMap();
            // 3、计算成本
            // 3.1、工艺路线
            for (DynamicObject processRoute : process) {
                logger.info("当前工艺路线ID==>{}", processRoute.getLong("id"));
                // Type B and C routes are calculated once per material@auxproperty pair in
                // matGroupCommonRouteMatInfoMap, each with its own keycol; other routes are
                // calculated once. buildRouterIdResourceMap stores by route id, so the last pair's
                // quantities replace the earlier ones.
                if ("B".equals(processRoute.getString("processtype")) || "C".equals(processRoute.getString("processtype"))) {
                    Set<String> matInfos = matGroupCommonRouteMatInfoMap.get(processRoute.getLong("id"));
                    if (!CadEmptyUtils.isEmpty(matInfos)) {
                        for (String matInfo : matInfos) {
                            String[] split = matInfo.split("@");
                            // 物料组通用路线
                            CostProcessRouteDyo costProcessRoute =
                                processRouteCost.getCostProcessRoute(processRoute);

                            // 添加维度
                            Map<String, Object> values = new HashMap<>(5);
                            values.put("material", Long.valueOf(split[0]));
                            values.put("auxproperty", Long.valueOf(split[1]));
                            Keycol calcKey = CalcKeyHelper.getCalcKey(values, new ArrayList<>(), true);
                            costProcessRoute.setMaterial(Long.valueOf(split[0]));
                            costProcessRoute.setAuxpty(Long.valueOf(split[1]));
                            costProcessRoute.setKeycol(calcKey.getKeycol());
                            processRouteCost.calcProcessRouteCost(costProcessRoute, resourceIdAndObjMap,
                                outResourceAndObjMap, resourceRateIdAndAttachCostMap, null);
                            buildRouterIdResourceMap(processRoute, costProcessRoute, param);
                        }
                    }
                } else {
                    CostProcessRouteDyo costProcessRoute =
                        processRouteCost.getCostProcessRoute(processRoute);
                    processRouteCost.calcProcessRouteCost(costProcessRoute, resourceIdAndObjMap,
                        outResourceAndObjMap, resourceRateIdAndAttachCostMap, null);
                    buildRouterIdResourceMap(processRoute, costProcessRoute, param);
                }
            }
            // 3.2、工序计划
            for (DynamicObject dynamicObject : workingPro) {
                // Operation plans are calculated through the same calculator, so their results
                // share the task id and cost-type context of this iteration.
                logger.info("当前工序计划ID==>{}", dynamicObject.getLong("id"));
                CostProcessRouteDyo costProcessRoute =
                    BomRuleSettingStdCalcHelper.getCostProcessRouteByWork(dynamicObject);
                processRouteCost.calcProcessRouteCost(costProcessRoute, resourceIdAndObjMap,
                    outResourceAndObjMap, resourceRateIdAndAttachCostMap, null);
                buildRouterIdResourceMap(dynamicObject, costProcessRoute, param);
            }
        }
        // Results are read back by router id and task, then grouped under
        // router@costtype@material@auxpty into ProcessCalcDto lists.
        QFilter queryFilter = new QFilter("router", "in", param.getProcessIds());
        queryFilter.and("task", "=", taskId);
        DynamicObjectCollection result = QueryServiceHelper.query("cad_calprocessroutecost",
            "costtype,router,processentryid,processseq,operationno,material,auxpty,resource,qty,price,cost,calcbasis,subelement",
            new QFilter[] {queryFilter});
        for (DynamicObject dynamicObject : result) {
            long router = dynamicObject.getLong("router");
            long costType = dynamicObject.getLong("costtype");
            ProcessCalcDto processCalcDto = new ProcessCalcDto();
            processCalcDto.setResource(dynamicObject.getLong("resource"));
            processCalcDto.setQty(dynamicObject.getBigDecimal("qty"));
            processCalcDto.setPrice(dynamicObject.getBigDecimal("price"));
            processCalcDto.setCost(dynamicObject.getBigDecimal("cost"));
            processCalcDto.setSubElement(dynamicObject.getLong("subelement"));
            processCalcDto.setCalType(dynamicObject.getString("calcbasis"));
            processCalcDto.setProcessEntryId(dynamicObject.getLong("processentryid"));
            processCalcDto.setProcessSeq(dynamicObject.getString("processseq"));
            processCalcDto.setOperationNo(dynamicObject.getString("operationno"));
            String key =
                router + "@" + costType + "@" + dynamicObject.getLong("material") + "@" + dynamicObject.getLong("auxpty");
            param.getProcessMap().computeIfAbsent(key, r -> new ArrayList<>()).add(processCalcDto);
        }
        // 整合资源数量
        Map<String, List<ProcessCalcDto>> resultMap = new HashMap<>(16);
        Map<String, List<ProcessCalcDto>> processMap = param.getProcessMap();
        // Within each key, rows with the same resource, sub-element, process entry, sequence and
        // operation number are merged. Qty, cost and price are all summed; for example, qty 1 and
        // 2 with cost 10 and 20 become qty 3 and cost 30.
        for (Entry<String, List<ProcessCalcDto>> entry : processMap.entrySet()) {
            List<ProcessCalcDto> values = entry.getValue();
            Map<String, ProcessCalcDto> map = new HashMap<>();
            for (ProcessCalcDto value : values) {
                // 资源id@资源费用 合并资源
                String key = value.getResource() + "@" + value.getSubElement() + "@" + value.getProcessEntryId() + "@" + value.getProcessSeq() + "@" + value.getOperationNo();
                if (map.get(key) == null) {
                    map.put(key, value);
                } else {
                    ProcessCalcDto processCalcDto = map.get(key);
                    processCalcDto.setCost(processCalcDto.getCost().add(value.getCost()));
                    processCalcDto.setPrice(processCalcDto.getPrice().add(value.getPrice()));
                    processCalcDto.setQty(processCalcDto.getQty().add(value.getQty()));
                    map.put(key, processCalcDto);
                }
            }
            List<ProcessCalcDto> list = new ArrayList<>(16);
            for (Entry<String, ProcessCalcDto> stringProcessCalcDtoEntry : map.entrySet()) {
                list.add(stringProcessCalcDtoEntry.getValue());
            }
            resultMap.put(entry.getKey(), list);
        }
        // The merged map replaces processMap, so the per-order loop reads at most one DTO per
        // resource key.
        param.setProcessMap(resultMap);
    }

    /**
     * Prunes loaded process rows in memory. For pdm_route, a row is kept only when its id appears
     * in the sequence-type A/B query and both validity dates are set and bracket calcDate
     * inclusively. For the two plan entities, only the id check applies. Any other entity name
     * changes nothing, and an empty query result leaves all rows in place.
     */
    private static void removeTdProcessSeqData(DynamicObject[] process, Set<Long> ids, String entity,
        Date calcDate) {
        QFilter filter = new QFilter("id", "in", ids);
        if ("pdm_route".equals(entity)) {
            QFilter typeFilter = new QFilter("entryentity.processseqtype", "in", new String[] {"A", "B"});
            DynamicObjectCollection dynamicObjects =
                QueryServiceHelper.query(entity, "processentry.id processentryid", new QFilter[] {filter, typeFilter});
            if (CadEmptyUtils.isEmpty(dynamicObjects)) {
                return;
            }
            Set<Long> processEntryIds = DynamicObjectHelper.getIdSet(dynamicObjects, "processentryid");
            for (DynamicObject cadRouter : process) {
                DynamicObjectCollection processEntrys =
                    cadRouter.getDynamicObjectCollection("processentry");
                if (!CadEmptyUtils.isEmpty(processEntrys)) {
                    Iterator<DynamicObject> iterator = processEntrys.iterator();
                    while (iterator.hasNext()) {
                        DynamicObject processEntry = iterator.next();
                        long id = processEntry.getLong("id");
                        if (!processEntryIds.contains(id)) {
                            iterator.remove();
                            continue;
                        }
                        Date entryValiddate = processEntry.getDate("entryvaliddate");
                        Date entryInvaliddate = processEntry.getDate("entryinvaliddate");
                        if (entryValiddate != null && entryInvaliddate != null
                            && entryValiddate.getTime() <= calcDate.getTime()
                            && entryInvaliddate.getTime() >= calcDate.getTime()) {
                            continue;
                        }
                        iterator.remove();
                    }
                }
            }
        } else if ("sfc_manftech".equals(entity) || "om_mfttechnics".equals(entity)) {
            QFilter typeFilter = new QFilter("proentryentity.processseqtype", "in", new String[] {"A", "B"});
            DynamicObjectCollection dynamicObjects =
                QueryServiceHelper.query(entity, "oprentryentity.id oprentryentityid", new QFilter[] {filter, typeFilter});
            if (CadEmptyUtils.isEmpty(dynamicObjects)) {
                return;
            }
            Set<Long> processEntryIds = DynamicObjectHelper.getIdSet(dynamicObjects, "oprentryentityid");
            for (DynamicObject cadRouter : process) {
                DynamicObjectCollection processEntrys =
                    cadRouter.getDynamicObjectCollection("oprentryentity");
                if (!CadEmptyUtils.isEmpty(processEntrys)) {
                    Iterator<DynamicObject> iterator = processEntrys.iterator();
                    while (iterator.hasNext()) {
                        DynamicObject processEntry = iterator.next();
                        long id = processEntry.getLong("id");
                        if (!processEntryIds.contains(id)) {
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * For each cost type recorded in proOrgCostTypeMap, adds the ids of in-house resource prices
     * and of outsourced route prices. Empty resource or route sets skip that lookup.
     */
    private static void setResourceId(Set<Long> resourceIds, Set<Long> processIds,
        StandCostCalcParam standCostCalcParam) {
        for (Entry<Long, Long> entry : standCostCalcParam.getProOrgCostTypeMap().entrySet()) {
            Long costType = entry.getValue();
            if (!CadEmptyUtils.isEmpty(resourceIds)) {
                standCostCalcParam.getInSourceObjIds()
                    .addAll(getInResourcePriceIds(costType, resourceIds, standCostCalcParam.getCalcDate()));
            }
            if (!CadEmptyUtils.isEmpty(processIds)) {
                standCostCalcParam.getOutSourceObjIds()
                    .addAll(getOutResourcePriceIds(costType, processIds, standCostCalcParam.getCalcDate()));
            }
        }
    }

    /**
     * Selects resource prices that are audited ("C") and effective at calcDate, meaning effectdate
     * <= calcDate < expdate, for the given cost type.
     */
    private static List<Long> getInResourcePriceIds(Long hsCostType, Set<Long> resourceIds, Date calcDate) {
        List<QFilter> qFilterList = new ArrayList<>(10);
        qFilterList.add(new QFilter("costtype", "=", hsCostType));
        qFilterList.add(new QFilter("billstatus", "=", "C"));
        qFilterList.add(new QFilter("resource", "in", resourceIds));
        QFilter dateFilter = new QFilter("effectdate", "<=", calcDate);
        dateFilter.and(new QFilter("expdate", ">", calcDate));
        qFilterList.add(dateFilter);
        DynamicObjectCollection resourceObjs =
            StdCalculateHelper.getInResourceObjs(qFilterList.toArray(new QFilter[0]));
        return DynamicObjectHelper.getIdList(resourceObjs, "id");
    }

    /**
     * Same effective-date and status rule as the in-house lookup, filtered by route instead of
     * resource.
     */
    private static List<Long> getOutResourcePriceIds(Long hsCostType, Set<Long> processIds, Date calcDate) {
        List<QFilter> qFilterList = new ArrayList<>(10);
        qFilterList.add(new QFilter("costtype", "=", hsCostType));
        qFilterList.add(new QFilter("billstatus", "=", "C"));
        qFilterList.add(new QFilter("route", "in", processIds));
        QFilter dateFilter = new QFilter("effectdate", "<=", calcDate);
        dateFilter.and(new QFilter("expdate", ">", calcDate));
        qFilterList.add(dateFilter);
        DynamicObjectCollection resourceObjs =
            StdCalculateHelper.getOutResourceObjs(qFilterList.toArray(new QFilter[0]));
        return DynamicObjectHelper.getIdList(resourceObjs, "id");
    }

    /**
     * Sums base quantities per resource across every activity row of every process entry. The
     * result is stored under the route or plan id and replaces any earlier map for that id.
     */
    private static void buildRouterIdResourceMap(DynamicObject dynamicObject,
        CostProcessRouteDyo costProcessRoute, PlanCostCalcParam param) {
        Map<Long, BigDecimal> map = new HashMap<>(10);
        // 按工序取资源id以及对应的数量
        for (CostProcessRouteDyo.processEntryRow processEntryRow : costProcessRoute.getProcessEntryRows()) {
            List<CostProcessRouteDyo.processEntryRow.ActEntryRow> actEntryRows = processEntryRow.getActEntryRows();
            // 获取该工序的资源id和资源计价数量
            for (CostProcessRouteDyo.processEntryRow.ActEntryRow actEntryRow : actEntryRows) {
                BigDecimal qty = actEntryRow.getBaseQty();
                long activityUnit = actEntryRow.getActivityUnit();
                // Units 8 and 10 are converted before summing. Unit 8 divides by 60 at 10
                // decimals, so 90 becomes 1.5; unit 10 multiplies by 60, so 1.5 becomes 90.
                if (activityUnit == 8L) {
                    qty = qty.divide(new BigDecimal("60"), 10, RoundingMode.HALF_UP);
                }
                if (activityUnit == 10L) {
                    qty = qty.multiply(new BigDecimal("60"));
                }
                map.merge(actEntryRow.getActResource(), qty, (a, b) -> b.add(a));
            }
        }
        // 工艺路线id，汇总的资源id以及资源计价数量
        param.getRouterResMap().put(dynamicObject.getLong("id"), map);
    }

    /**
     * Runs only for outsourcing orders. It loads audited fees effective now for the cost types and
     * product materials, keyed material@costtype@keycol; a later fee with the same key replaces an
     * earlier one.
     */
    private static void buildOmPrice(PlanCostCalcParam param) {
        if (param.isOmOrder()) {
            QFilter filter = new QFilter("billstatus", "=", "C");
            filter.and("effectdate", "<=", new Date());
            filter.and("expdate", ">", new Date());
            filter.and("costtype", "in", param.getCostTypes());
            filter.and("material", "in", param.getMaterial());
            DynamicObject[] load =
                BusinessDataServiceHelper.load("cad_outsourceprice", "material.id as material,costtype.id as costtype,keycol,subelement,price,entryentity.extsubelement,entryentity.amount",
                    new QFilter[] {filter});
            for (DynamicObject dynamicObject : load) {
                param.getOmPriceMap().put(dynamicObject.getString("material.id") + "@"
                    + dynamicObject.getString("costtype.id") + "@" + dynamicObject.getString("keycol"), dynamicObject);
            }
        }
    }

    /**
     * Loads the component rows for the entries. Each row feeds the material set, the per-entry
     * component list and the process info used when building co/by-product bills.
     */
    private static void buildSubMaterial(PlanCostCalcParam param) {
        QFilter filter = new QFilter("orderentryid", "in", param.getEntryIds());
        filter.and("billstatus", "=", "C");
        String selectField =
            "orderid,orderno,productid,productid.masterid as material,auxproperty as mainauxproperty,configuredcode as mainconfiguredcode,"
                + "tracknumber as maintracknumber,orderentryid.id as orderentryid,stockentry.materialid.masterid as submaterial,stockentry.demandqty qty,"
                + "stockentry.entryconfiguredcode as configuredcode,stockentry.entrytracknumber as tracknumber,"
                + "stockentry.childauxpropertyid as auxproperty,stockentry.issuemode as issuemode,stockentry.iscannegative as iscannegative,"
                + "stockentry.manftechentryid as manftechentryid,stockentry.processseq as processseq,stockentry.oprno as oprno,"
                + "stockentry.batchno as lot,stockentry.entrybdproject as project,stockentry.entrywbs as wbs";
        // The om_mftstock entity supplies a constant 0 for manftechentryid, so its components
        // never carry an operation.
        if ("om_mftstock".equals(param.getSubStockNum())) {
            selectField =
                "orderid,orderno,productid,productid.masterid as material,auxproperty as mainauxproperty,configuredcode as mainconfiguredcode,"
                    + "tracknumber as maintracknumber,orderentryid.id as orderentryid,stockentry.materialid.masterid as submaterial,stockentry.demandqty qty,"
                    + "stockentry.entryconfiguredcode as configuredcode,stockentry.entrytracknumber as tracknumber,"
                    + "stockentry.childauxpropertyid as auxproperty,stockentry.issuemode as issuemode,stockentry.iscannegative as iscannegative,"
                    + "0L as manftechentryid,stockentry.processseq as processseq,stockentry.oprno as oprno,stockentry.batchno as lot,"
                    + "stockentry.entrybdproject as project,stockentry.entrywbs as wbs";
        }
        DynamicObjectCollection collection =
            QueryServiceHelper.query(param.getSubStockNum(), selectField, new QFilter[] {filter});
        for (DynamicObject dynamicObject : collection) {
            long subMaterial = dynamicObject.getLong("submaterial");
            // Rows with an empty component material are skipped and contribute nothing to any map.
            if (CadEmptyUtils.isEmpty(subMaterial)) {
                continue;
            }
            param.getSubMaterial().add(subMaterial);
            param.getOrderSumMater()
                .computeIfAbsent(dynamicObject.getLong("orderentryid"), t -> new ArrayList<>())
                .add(dynamicObject);
            // Records processseq@oprno@manftechentryid under the plain order entry id string. The
            // key differs from the orderEntryId@keycol keys that buildByCoProductRate adds to the
            // same map.
            param.getMaterialProcessInfoMap().computeIfAbsent(dynamicObject.getString("orderentryid"), p -> new HashSet<>())
                .add(dynamicObject.getString("processseq") + "@" + dynamicObject.getString("oprno") + "@" + dynamicObject.getLong("manftechentryid"));
        }
        // 取出价格
        if (!param.getSubMaterial().isEmpty()) {
            // Names feed the missing-price messages. Prices come from enabled cost infos effective
            // now, with one row per cost-info entry, so a material's list holds one element per
            // sub-element.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_material", "id,name",
                new QFilter[] {new QFilter("id", "in", param.getSubMaterial())});
            Map<Long, String> subMaterNameMap = new HashMap<>(dynamicObjects.size());
            for (DynamicObject dynamicObject : dynamicObjects) {
                subMaterNameMap.put(dynamicObject.getLong("id"), dynamicObject.getString("name"));
            }
            param.setSubMaterNameMap(subMaterNameMap);
            QFilter costInfoFilter = new QFilter("enable", "=", "1");
            costInfoFilter.and("effectdate", "<=", new Date());
            costInfoFilter.and("expdate", ">", new Date());
            costInfoFilter.and("material.id", "in", param.getSubMaterial());
            costInfoFilter.and("costtype", "in", param.getCostTypes());
            DynamicObjectCollection costInfoObj = QueryServiceHelper.query("cad_matcostinfo",
                "id,keycol,material.id as material,costtype.id as costtype,entryentity.subelement as subelement,entryentity.standardcost as stdprice",
                new QFilter[] {costInfoFilter});
            for (DynamicObject dynamicObject : costInfoObj) {
                String mapKey = dynamicObject.getString("material") + "@" + dynamicObject.getString("costtype") + "@" + dynamicObject.getString("keycol");
                param.getStandPriceMap()
                    .computeIfAbsent(mapKey, p -> new ArrayList<>())
                    .add(dynamicObject);
            }
            // 构造默认费用分类
            for (Long orgId : param.getOrgIds()) {
                if (!CadEmptyUtils.isEmpty(orgId)) {
                    // The default sub-element per org@material is element 1 of the array returned
                    // by ElementHelper.
                    Map<Long, Long[]> matEleMap = ElementHelper.getDefSubEles(orgId, param.getSubMaterial(), false);
                    for (Entry<Long, Long[]> entry : matEleMap.entrySet()) {
                        param.getSubMatElementMap().put(orgId + "@" + entry.getKey(), entry.getValue()[1]);
                    }

                }
            }
        }
        // 默认费用分类
        for (Long orgId : param.getOrgIds()) {
            // Each pass replaces the single default sub-element. A param built by the list
            // overload holds one org, so the value there is that org's default.
            param.setSubElement(SubElementHelper.getDefSubElementId(orgId, "001"));
        }
    }

    // 查询联副产品相关信息，获取联副产品比例等
    private static void buildByCoProductRate(PlanCostCalcParam param, DynamicObjectCollection orders) {
        Map<Long, Map<String, Boolean>> stdCalcParamMap = param.getStdCalcParamMap();
        List<Long> prdGroupBomIds = new ArrayList<>(10);
        List<Long> bomIds = new ArrayList<>(10);
        for (DynamicObject order : orders) {
            long bomId = order.getLong("bomid");

            // Orders without a BOM are skipped. The others are split by their org's
            // relatmatbygroup flag into group-mode and plain BOM ids.
            if (CadEmptyUtils.isEmpty(bomId)) {
                continue;
            }
            long entryId = order.getLong("entryId");
            JSONObject logObj = param.getManuEntryIdJsonObjectMap().get(entryId);
            Long orgId = logObj.getLong("org");
            if (stdCalcParamMap.containsKey(orgId) && stdCalcParamMap.get(orgId) != null
                && stdCalcParamMap.get(orgId).get("relatmatbygroup") != null
                && stdCalcParamMap.get(orgId).get("relatmatbygroup")) {
                prdGroupBomIds.add(bomId);
                continue;
            }
            bomIds.add(bomId);
        }
        StandCostCalcParam standCostCalcParam = new StandCostCalcParam();
        standCostCalcParam.setCalcDate(new Date());
        // Both helper calls fill the same StandCostCalcParam, replacing its BOM id set before each
        // call, so their outputs are merged in one set of maps.
        if (!CadEmptyUtils.isEmpty(prdGroupBomIds)) {
            standCostCalcParam.setBomIdSet(new HashSet<>(prdGroupBomIds));
            ByJointProductHelper.structHsCoByProductByGroupForOrder(standCostCalcParam, param.getOrgIds(),
                param.getMaterial(), param.getEntryIds(), param.getEntityNum());
        }
        if (!CadEmptyUtils.isEmpty(bomIds)) {
            standCostCalcParam.setBomIdSet(new HashSet<>(bomIds));
            ByJointProductHelper.structCoByProductForOrder(standCostCalcParam, param.getEntryIds(),
                param.getEntityNum());
        }

        param.setStdCalcParamMap(stdCalcParamMap);
        // The map without BOM-held prices becomes the by-product rate map, and the map with
        // purchase prices becomes the co-product rate map. Process info and params are merged into
        // the existing maps rather than replacing them.
        param.setMainAndByProductRateMap(standCostCalcParam.getMainAndCoByProductWithOutBomMap());
        param.setMainAndCoProductRateMap(standCostCalcParam.getMainAndCoByProductWithPurPriceMap());
        param.setMainProductMap(standCostCalcParam.getMainProductMap());
        param.getMaterialProcessInfoMap().putAll(standCostCalcParam.getMaterialProcessInfoMap());
        param.getParams().putAll(standCostCalcParam.getParams());
    }

    // 回写计算日志
    private static void writeBackCalcLog(PlanCostCalcParam param) {
        // Marks each log row with status "02", the current date and one more try. Operator and
        // operation date are set only for manual runs.
        MainEntityType mainEntityType =
            EntityMetadataCache.getDataEntityType("sca_plancostcalclog");
        DynamicObject[] load =
            BusinessDataServiceHelper.load(param.getLogIds().toArray(), mainEntityType);
        if (load.length > 0) {
            for (DynamicObject dynamicObject : load) {
                dynamicObject.set("status", "02");
                dynamicObject.set("lastexecdate", new Date());
                dynamicObject.set("trytimes", dynamicObject.getInt("trytimes") + 1);
                if (!param.getAuto()) {
                    dynamicObject.set("operator", RequestContext.get().getUserId());
                    dynamicObject.set("operdate", new Date());
                }

                // A missing log means the entry was never processed, because queryOrderData did
                // not return it. A blank log is reported as success, and longer logs are cut to
                // 2000 characters.
                String log = param.getEntryLogMap().get(dynamicObject.getLong("orderentryid"));
                if (log == null) {
                    dynamicObject.set("execlog",
                        ResManager.loadKDString("当前工单已被删除或单据状态及计划状态不等于已审核或已下达，不生成计划成本计算结果单。",
                            "PlanCostCalcHelper_11", "macc-cad-business", new Object[0]));
                } else if (log.trim().length() == 0) {
                    dynamicObject.set("execlog",
                        ResManager.loadKDString("执行成功", "PlanCostCalcHelper_12", "macc-cad-business",
                            new Object[0]));
                } else {
                    dynamicObject.set("execlog", log.length() > 2000 ? log.substring(0, 2000) : log);
                }
            }
            logger.info("本次回写计划成本计算日志==>{}条", load.length);
            SaveServiceHelper.update(load);
        }
    }

    private static void writeErrorLog(PlanCostCalcParam param, String errorMsg) {
        // Same bookkeeping as writeBackCalcLog, but with status "03" and the exception message,
        // cut to 2000 characters. A null message is stored as the literal text "null".
        MainEntityType mainEntityType =
            EntityMetadataCache.getDataEntityType("sca_plancostcalclog");
        DynamicObject[] load =
            BusinessDataServiceHelper.load(param.getLogIds().toArray(), mainEntityType);
        if (load.length > 0) {
            for (DynamicObject dynamicObject : load) {
                dynamicObject.set("status", "03");
                dynamicObject.set("lastexecdate", new Date());
                dynamicObject.set("trytimes", dynamicObject.getInt("trytimes") + 1);
                if (errorMsg == null) {
                    dynamicObject.set("execlog", "null");
                } else {
                    dynamicObject.set("execlog", errorMsg.length() > 2000 ? errorMsg.substring(0, 2000) : errorMsg);
                }
                if (!param.getAuto()) {
                    dynamicObject.set("operator", RequestContext.get().getUserId());
                    dynamicObject.set("operdate", new Date());
                }

            }
            SaveServiceHelper.update(load);
        }
    }

    private static Set<String> getDimensions(String dimension) {
        // Drops the first and last characters and splits the rest on commas. For example
        // ",tracknumber,assist," yields {"tracknumber", "assist"}.
        dimension = dimension.substring(1, dimension.length() - 1);
        String[] split = dimension.split(",");
        Set<String> set = new HashSet<>(split.length + 3);
        for (String item : split) {
            set.add(item);
        }
        return set;
    }

    // 主产品调整
    private static void clacMainProductCost(BigDecimal qtyRate, Map<Integer, Map<String, List<Long>>> coByKeyColProcEntryIdMap, DynamicObjectCollection entryEntitys, Map<String, BigDecimal> coByProductRateMap, int amtPrecision) {
        // 求出联副产品共有的工序明细
        Set<Long> comProcessEntryIds = new HashSet<>(10);
        // Builds the intersection of the process entries used by every remaining co/by-product
        // keycol. The first map group then scales the main rows in that intersection, along with
        // rows with no process entry, by qtyRate, and per-entry rates are recorded. Later groups
        // lose those entries from their lists. If groups remain, rates are renormalised and the
        // method recurses.
        for (Map.Entry<Integer, Map<String, List<Long>>> entry : coByKeyColProcEntryIdMap.entrySet()) {
            Map<String, List<Long>> value = entry.getValue();
            for (Map.Entry<String, List<Long>> listEntry : value.entrySet()) {
                // The first list seeds the intersection and every later list narrows it with
                // retainAll.
                if (kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(comProcessEntryIds)) {
                    comProcessEntryIds.addAll(listEntry.getValue());
                } else {
                    comProcessEntryIds.retainAll(listEntry.getValue());
                }
            }
        }
        // 按数组循环，有一次匹配提前结束，没有匹配的则循环下一组
        Iterator<Map.Entry<Integer, Map<String, List<Long>>>> iterator = coByKeyColProcEntryIdMap.entrySet().iterator();
        int count = 1;
        while (iterator.hasNext()) {
            Map.Entry<Integer, Map<String, List<Long>>> entry = iterator.next();
            if (count == 1) {
                // 对主产品分配的调整,全部汇总调整
                for (DynamicObject entryEntity : entryEntitys) {
                    long manFtechEntryId = entryEntity.getLong("manftechentryid");
                    // 没有匹配成功,物料组相关本次不调整
                    if (!comProcessEntryIds.contains(manFtechEntryId) && !CadEmptyUtils.isEmpty(manFtechEntryId)) {
                        continue;
                    }
                    // qtyrate records the share used, so createCoByProduct can divide it back out
                    // when deriving a by-product's quantity.
                    entryEntity.set("needqty", entryEntity.getBigDecimal("needqty").multiply(qtyRate));
                    entryEntity.set("needamount", entryEntity.getBigDecimal("price").multiply(entryEntity.getBigDecimal("needqty"))
                        .setScale(amtPrecision, RoundingMode.HALF_UP));
                    //记录此次组件明细是按照哪个副产品的数量进行分配的
                    entryEntity.set("qtyrate", qtyRate);
                }
                // 按工序明细只在匹配成功才进行调整
                setCoByProductMap(coByProductRateMap, comProcessEntryIds);
                // 删除已经匹配成功的，让后续进行比例
                iterator.remove();
            } else {
                // 从匹配的数组中，移除已经匹配成功的工序明细
                Map<String, List<Long>> value = entry.getValue();
                for (Map.Entry<String, List<Long>> listEntry : value.entrySet()) {
                    listEntry.getValue().removeAll(comProcessEntryIds);
                }
            }
            count++;
        }
        // 还有待继续处理的
        if (kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(coByKeyColProcEntryIdMap)) {
            return;
        }
        // 按比例继续计算剩余的，递归直到全部处理完成
        BigDecimal newQtyRate = qtyRate;
        // Renormalises over the keycols still waiting. For example, with a main rate of 0.6 and
        // one remaining rate of 0.2, the total is 0.8, the remaining rate becomes 0.25 and the
        // main rate 0.75.
        for (Map.Entry<Integer, Map<String, List<Long>>> entry : coByKeyColProcEntryIdMap.entrySet()) {
            Map<String, List<Long>> value = entry.getValue();
            for (Map.Entry<String, List<Long>> subEntry : value.entrySet()) {
                String coByKeycol = subEntry.getKey();
                BigDecimal rate = coByProductRateMap.get(coByKeycol);
                newQtyRate = newQtyRate.add(rate);
            }
        }
        for (Map.Entry<Integer, Map<String, List<Long>>> entry : coByKeyColProcEntryIdMap.entrySet()) {
            Map<String, List<Long>> value = entry.getValue();
            for (Map.Entry<String, List<Long>> subEntry : value.entrySet()) {
                String coByKeycol = subEntry.getKey();
                BigDecimal rate = coByProductRateMap.get(coByKeycol);
                coByProductRateMap.put(coByKeycol, rate.divide(newQtyRate, 10, RoundingMode.HALF_UP));
            }
        }
        // 再计算主产品的存储比例
        newQtyRate = qtyRate.divide(newQtyRate, 10, RoundingMode.HALF_UP);
        // Each pass removes the first group, so the recursion ends once the map is empty.
        clacMainProductCost(newQtyRate, coByKeyColProcEntryIdMap, entryEntitys, coByProductRateMap, amtPrecision);
    }

    private static void setCoByProductMap(Map<String, BigDecimal> coByProductMap, Set<Long> processEntryIds) {
        // For each plain keycol without "@", adds keycol@processEntryId with the same rate. For
        // example, "K" at 0.2 with entries {5, 7} adds K@5 and K@7 at 0.2. New keys are collected
        // in a separate map and merged after the loop, so the map is not changed while it is being
        // iterated.
        Iterator<Map.Entry<String, BigDecimal>> iterator = coByProductMap.entrySet().iterator();
        Map<String, BigDecimal> map = new HashMap<>(16);
        while (iterator.hasNext()) {
            Map.Entry<String, BigDecimal> coByProduct = iterator.next();
            String key = coByProduct.getKey();
            // 已经添加过的，则不处理
            if (key.contains("@")) {
                continue;
            }
            for (Long processEntryId : processEntryIds) {
                map.put(coByProduct.getKey() + "@" + processEntryId, coByProduct.getValue());
            }
        }
        coByProductMap.putAll(map);
    }

    private static void getMaterialIncomGroup(Map<String, Object> params, Set<String> mainOrderIdForNoGroup, Set<String> mainOrderIdForIncomGroup) {
        // nonPrdGroup holds order entry ids as strings and is copied as is. For
        // nonByJointPrdGroup, only the part of each key before the first "@" is kept as the order
        // entry id.
        if (params.get("nonPrdGroup") != null) {
            mainOrderIdForNoGroup.addAll((Set<String>)params.get("nonPrdGroup"));
        }
        Map<String, Map<String, Set<String>>> byJointInfoMap = null;
        if (params.get("nonByJointPrdGroup") != null) {
            byJointInfoMap = (Map<String, Map<String, Set<String>>>)params.get("nonByJointPrdGroup");
            for (Map.Entry<String, Map<String, Set<String>>> entry : byJointInfoMap.entrySet()) {
                String key = entry.getKey();
                String[] split = key.split("@");
                mainOrderIdForIncomGroup.add(split[0]);
            }
        }
    }

}
