/*
 * Computes plan cost result bills for audited, released order entries, one run per org. For each
 * order entry it writes three kinds of rows. Material rows come from the component list, priced
 * with material standard costs. Outsourcing fee rows are added for outsourcing orders. Resource
 * rows come from route or operation plan costing. Cost is then split out to co-product and
 * by-product results. generateCalcParams runs a fixed sequence of build steps that fill one shared
 * PlanCostCalcParam with lookup maps keyed by strings such as material@costType@keycol, and the
 * calculation loop only reads those maps. Per-entry messages collect in the param's entry log map
 * and are written back to the calc log records. After that, existing effective results are expired
 * at the release date and the new results saved; on any exception the log records are marked
 * failed and the exception is rethrown.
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
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.helper.SubElementHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * 计划成本计算助手类
 *
 */
public class AcaPlanCostCalcHelper {
    private static final Log logger = LogFactory.getLog(AcaPlanCostCalcHelper.class);

    /**
     * 按组织分组后计算计划成本
     *
     * @param entityNum
     * @param dynamicObjects
     * @param isAuto         是否自动执行
     */
    public static void planCostCalc(String entityNum, List<DynamicObject> dynamicObjects, Boolean isAuto) {
        // Groups the log records by org, so each org gets its own PlanCostCalcParam holding that
        // org's order entry ids, account cost types, log ids and a JSON of org, plan cost type,
        // account cost type and release date keyed by order entry id. If two records share an
        // order entry id, the later record's JSON replaces the earlier one. Each group is then
        // calculated separately, so an exception in one org's run stops the orgs after it.
        Map<Long, PlanCostCalcParam> paramMap = new HashMap<>(10);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long orgId = dynamicObject.getLong("org");
            PlanCostCalcParam param = paramMap.computeIfAbsent(orgId, t -> new PlanCostCalcParam());
            param.getEntryIds().add(dynamicObject.getLong("orderentryid"));
            param.getCostTypes().add(dynamicObject.getLong("accountcosttype"));
            param.getLogIds().add(dynamicObject.getLong("id"));
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("org", orgId);
            jsonObject.put("plancosttype", dynamicObject.getLong("plancosttype"));
            jsonObject.put("accountcosttype", dynamicObject.getLong("accountcosttype"));
            jsonObject.put("releasedate", dynamicObject.getDate("releasedate"));
            param.getManuEntryIdJsonObjectMap().put(dynamicObject.getLong("orderentryid"), jsonObject);
            param.getOrgIds().add(dynamicObject.getLong("org"));
        }
        for (PlanCostCalcParam param : paramMap.values()) {
            planCostCalc(param, entityNum, isAuto);
        }
    }


    /**
     * Runs the whole calculation for one param; a null param or an empty entry id set returns
     * without touching any log record. Order entries that queryOrderData does not return never get
     * an entry log, which writeBackCalcLog reports as deleted or not in audited or released
     * status. The build steps in generateCalcParams must finish before the loop, because every
     * price, dimension and route lookup below reads maps they fill.
     */
    public static void planCostCalc(PlanCostCalcParam param, String entityNum, Boolean isAuto) {
        if (param == null || CadEmptyUtils.isEmpty(param.getEntryIds())) {
            return;
        }
        try {
            // 设置为自动定时任务标识
            param.setAuto(isAuto);
            // Only order entries whose bill status and plan status are both C come back here, so
            // the loop may see fewer orders than there are entry ids.
            DynamicObjectCollection orders = queryOrderData(entityNum, param.getEntryIds());
            generateCalcParams(param, entityNum, orders);
            logger.info("计算过程数据构建完成,开始进行计算==>{}", param);
            Set<String> mainOrderIdForNoGroup = new HashSet<>(10);
            Set<String> mainOrderIdForIncomGroup = new HashSet<>(10);
            // Turns the group-check results left in param.getParams() by buildByCoProductRate into
            // two sets of main order entry ids (as strings): orders with no product group at all,
            // and orders whose product group is incomplete.
            getMaterialIncomGroup(param.getParams(), mainOrderIdForNoGroup, mainOrderIdForIncomGroup);
            List<DynamicObject> saveObjList = new ArrayList<>(20);
            // Maps each account cost type to a tuple of its currency's price precision (item1) and
            // amount precision (item2); every rounding below uses this tuple.
            Map<Long, Tuple<Integer, Integer>> precisionMap = getPrecisionMap(param.getCostTypes());
            for (DynamicObject order : orders) {
                StringJoiner logJoiner = new StringJoiner("");
                long entryId = order.getLong("entryId");
                // 工艺路线ID
                long process = order.getLong("process");
                // The JSON was stored under this order entry id by the grouping method, so org and
                // account cost type come from the log record rather than from the order itself.
                JSONObject logObj = param.getManuEntryIdJsonObjectMap().get(entryId);
                long costType = logObj.getLong("accountcosttype");
                Long orgId = logObj.getLong("org");
                Tuple<Integer, Integer> priceTuple = precisionMap.get(costType);
                // True only when the org has a standard cost parameter map whose relatmatbygroup
                // flag is true; a missing org, map or flag counts as false.
                Boolean relatMatByGroup = param.getStdCalcParamMap().containsKey(orgId) && param.getStdCalcParamMap().get(orgId) != null && param.getStdCalcParamMap().get(orgId).get("relatmatbygroup") != null
                        && param.getStdCalcParamMap().get(orgId).get("relatmatbygroup");
                // When a co-product BOM is matched by product group, an order listed as lacking a
                // product group or having an incomplete one is skipped with a message. No result
                // bill is built for it, but its log is still recorded.
                if (order.getBoolean("iscoproduct") && relatMatByGroup) {
                    if (mainOrderIdForNoGroup.contains(String.valueOf(entryId))) {
                        logJoiner.add(ResManager.loadKDString("当前工单对应的主产品含有联产品，产品组未维护。", "AcaPlanCostCalcHelper_0", "macc-cad-business"));
                        param.getEntryLogMap().put(entryId, logJoiner.toString());
                        continue;
                    } else if (mainOrderIdForIncomGroup.contains(String.valueOf(entryId))) {
                        logJoiner.add(ResManager.loadKDString("当前工单对应的主产品含有联副产品，产品组维护不全。", "AcaPlanCostCalcHelper_1", "macc-cad-business"));
                        param.getEntryLogMap().put(entryId, logJoiner.toString());
                        continue;
                    }
                }
                // 计算
                BigDecimal yieldRate = order.getBigDecimal("yieldrate").compareTo(new BigDecimal("0.00")) == 0 ? new BigDecimal("1") : order.getBigDecimal("yieldrate");
                // A zero yield rate is treated as 1 so the division cannot fail, and the rate is
                // kept to 2 decimals. Example: qty 100 and yield rate 0.80 give rate 125.00, while
                // qty 10 and yield rate 0.3 give 33.33; this rate later scales resource costs.
                BigDecimal rate = order.getBigDecimal("qty").divide(yieldRate, 2, RoundingMode.HALF_UP);
                // A fresh result bill is built for every order that gets past the group check;
                // setBasicInfo fills its header before any rows are added.
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("sca_plancostcalcresult");
                DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entryentity");
                // 设置基础信息
                setBasicInfo(param, entityNum, dynamicObject, order, logObj);
                // 标准
                List<DynamicObject> stockList = param.getOrderSumMater().get(entryId);
                // Component rows were grouped by order entry id in buildSubMaterial; an order
                // without any gets a message but still goes on to outsourcing and resource
                // costing.
                if (stockList != null && !stockList.isEmpty()) {
                    // 是倒冲时，跳过明细信息
                    int sueModelCount = 0;
                    // 物料
                    StringJoiner subJoiner = null;
                    for (DynamicObject obj : stockList) {
                        // 领料物料信息
                        String sueModel = obj.getString("issuemode");
                        // Rows with issue mode C get no material cost rows here; only their count
                        // is kept, for the all-C check after the loop.
                        if ("C".equals(sueModel)) {
                            sueModelCount++;
                            continue;
                        }
                        long materialId = obj.getLong("submaterial");
                        // Components flagged iscannegative enter with a negated demand quantity,
                        // so their amounts also come out negative.
                        BigDecimal qty = !obj.getBoolean("iscannegative") ? obj.getBigDecimal("qty") : obj.getBigDecimal("qty").negate();
                        DynamicObject entryObj = entry.addNew();
                        // Each component gets one summary row with calcbasis 1 and, below it, one
                        // detail row with calcbasis 2 per cost element found in its standard cost;
                        // adjustCostDiff later reconciles the totals of these two kinds of row.
                        entryObj.set("calcbasis", "1");
                        entryObj.set("submaterial", materialId);
                        if (!CadEmptyUtils.isEmpty(obj.getLong("manftechentryid"))) {
                            entryObj.set("manftechentryid", obj.getLong("manftechentryid"));
                            entryObj.set("processseq", obj.getString("processseq"));
                            entryObj.set("operationno", obj.getString("oprno"));
                        }
                        entryObj.set("needqty", qty);
                        // 元素
                        String subElementKey = String.format("%s@%s", orgId, materialId);
                        // The element comes from the org@material default filled in
                        // buildSubMaterial, falling back to the param-wide default sub element
                        // when the component has none.
                        entryObj.set("subelement", param.getSubMatElementMap().get(subElementKey) == null ? param.getSubElement() : param.getSubMatElementMap().get(subElementKey));
                        // 标准成本
                        List<DynamicObject> standPriceDyos = param.getStandPriceMap().get(materialId + "@" + logObj.getLong("accountcosttype") + "@" + getKeyColByOrder(param, logObj.getLong("accountcosttype"), materialId, "PM", order, obj));
                        // The standard cost is first looked up with a key built from the
                        // component's own dimension values. If none is found, a key built from the
                        // material alone is tried.
                        if (CadEmptyUtils.isEmpty(standPriceDyos)) {
                            standPriceDyos = param.getStandPriceMap().get(materialId + "@" + logObj.getLong("accountcosttype") + "@" + getKeyColByOrder(param, logObj.getLong("accountcosttype"), materialId, "PM", null, null));
                        }
                        // A component with no standard cost keeps its summary row without price or
                        // amount, and its name is collected into one message listing every such
                        // component of the order.
                        if (CadEmptyUtils.isEmpty(standPriceDyos)) {
                            // 获取不到标准成本
                            if (subJoiner == null) {
                                subJoiner = new StringJoiner("、", ResManager.loadKDString("当前工单对应的组件清单", "AcaPlanCostCalcHelper_3", "macc-cad-business"), ResManager.loadKDString("未在物料成本信息中获取到价格。", "AcaPlanCostCalcHelper_4", "macc-cad-business"));
                            }
                            subJoiner.add("“" + param.getSubMaterNameMap().get(materialId) + "”");
                            continue;
                        }
                        BigDecimal totalPrice = BigDecimal.ZERO;
                        for (DynamicObject standPriceDyo : standPriceDyos) {
                            BigDecimal standPrice = standPriceDyo.getBigDecimal("stdprice");
                            DynamicObject subEntryObj = entry.addNew();
                            subEntryObj.set("calcbasis", "2");
                            subEntryObj.set("submaterial", materialId);
                            subEntryObj.set("manftechentryid", obj.getLong("manftechentryid"));
                            subEntryObj.set("processseq", obj.getString("processseq"));
                            subEntryObj.set("operationno", obj.getString("oprno"));
                            subEntryObj.set("needqty", qty);
                            subEntryObj.set("subelement", standPriceDyo.getLong("subelement"));
                            // Price is rounded to the price precision first, and the amount is the
                            // rounded price times quantity at amount precision. Example: stdprice
                            // 1.23456 at 4 places gives 1.2346; times qty 3 gives 3.7038, which at
                            // 2 places is 3.70.
                            subEntryObj.set("price", standPrice.setScale(priceTuple.item1, RoundingMode.HALF_UP));
                            subEntryObj.set("needamount", subEntryObj.getBigDecimal("price").multiply(qty).setScale(priceTuple.item2, RoundingMode.HALF_UP));
                            totalPrice = totalPrice.add(standPrice);
                        }
                        // The summary price is the sum of the unrounded standard prices, so its
                        // amount can differ from the sum of the rounded detail amounts by a few
                        // units in the last place.
                        entryObj.set("price", totalPrice);
                        entryObj.set("needamount", totalPrice.multiply(qty).setScale(priceTuple.item2, RoundingMode.HALF_UP));
                    }
                    if (subJoiner != null) {
                        logJoiner.add(subJoiner.toString());
                    }
                    // When every component row has issue mode C, the order is dropped from the
                    // entry id set and skipped. No result is saved and no entry log is stored, so
                    // writeBackCalcLog writes the not-found message, and invalidPlanCostResultBill
                    // leaves this entry's existing results alone.
                    if (sueModelCount == stockList.size()) {
                        param.getEntryIds().remove(entryId);
                        continue;
                    }
                } else {
                    // An empty component list is logged, but the result bill is still built and
                    // may still be saved.
                    logJoiner.add(ResManager.loadKDString("当前工单对应的组件清单为空。", "AcaPlanCostCalcHelper_2", "macc-cad-business"));
                }
                // 委外加工费
                if (param.isOmOrder()) {
                    // The outsourcing fee is looked up by the main material, the cost type and a
                    // dimension key from the order's own fields, falling back to the material-only
                    // key, mirroring the component price lookup.
                    long id = order.getLong("masterid");
                    String key = id + "@" + costType + "@" + getKeyColByOrder(param, costType, id, "OM", order, null);
                    DynamicObject omDynamicObj = param.getOmPriceMap().get(key);
                    if (omDynamicObj == null) {
                        key = id + "@" + costType + "@" + getKeyColByOrder(param, costType, id, "OM", null, null);
                        omDynamicObj = param.getOmPriceMap().get(key);
                    }
                    // A missing outsourcing fee only adds a message; material and resource rows
                    // are still produced for the order.
                    if (omDynamicObj == null) {
                        logJoiner.add(ResManager.loadKDString("未获取到当前工单的委外加工费。", "AcaPlanCostCalcHelper_5", "macc-cad-business"));
                    } else {
                        BigDecimal qty = order.getBigDecimal("qty");
                        // One row with calcbasis 0 carries the total outsourcing price times order
                        // qty, followed by one row per fee detail entry priced from that entry's
                        // amount.
                        DynamicObject entryObj = entry.addNew();
                        // 委外加工费汇总
                        entryObj.set("calcbasis", "0");
                        entryObj.set("submaterial", order.getLong("masterid"));
                        entryObj.set("needqty", qty);
                        entryObj.set("price", omDynamicObj.getBigDecimal("price").setScale(priceTuple.item1, RoundingMode.HALF_UP));
                        entryObj.set("needamount", entryObj.getBigDecimal("price").multiply(qty).setScale(priceTuple.item2, RoundingMode.HALF_UP));
                        entryObj.set("subelement", omDynamicObj.getLong("subelement.id"));
                        DynamicObjectCollection entryEntity = omDynamicObj.getDynamicObjectCollection("entryentity");
                        for (DynamicObject omEntryObj : entryEntity) {
                            DynamicObject omEntry = entry.addNew();
                            // 委外加工费明细项
                            omEntry.set("calcbasis", "0");
                            omEntry.set("submaterial", order.getLong("masterid"));
                            omEntry.set("needqty", qty);
                            omEntry.set("price", omEntryObj.getBigDecimal("amount").setScale(priceTuple.item1, RoundingMode.HALF_UP));
                            omEntry.set("needamount", omEntry.getBigDecimal("price").multiply(qty).setScale(priceTuple.item2, RoundingMode.HALF_UP));
                            omEntry.set("subelement", omEntryObj.getLong("extsubelement.id"));
                        }
                    }
                }
                // 标准
                boolean isProceDure = order.getBoolean("isprocedure");

                // Orders whose transaction type is by operation plan swap the route id for the
                // operation plan id that buildProcess mapped to this entry. When no such plan is
                // found, the id is set to 0 and no resource rows are produced.
                if (isProceDure) {
                    Long gxId1 = param.getOrderGxIdMap().get(entryId);
                    if (gxId1 == null) {
                        logger.info("当前工单未获取到对应的工序计划，不计算本层成本");
                        process = 0;
                    } else {
                        process = gxId1;
                    }
                }
                // 工序 资源成本
                if (!CadEmptyUtils.isEmpty(process)) {
                    // The key matches the one buildProcess builds from cad_calprocessroutecost
                    // rows: route or operation plan id, cost type, main material and auxiliary
                    // property.
                    String key = process + "@" + costType + "@" + order.getLong("masterid") + "@" + order.getLong("auxproperty");
                    List<ProcessCalcDto> list = param.getProcessMap().get(key);
                    // Without calculated resource costs, the result is still built: a message is
                    // added and, when routerResMap has data for this id, one row per resource with
                    // only its summed base quantity and no price or amount.
                    if (list == null) {
                        // 不做计算 需要保存单据但是需要提示信息
                        if (isProceDure) {
                            logJoiner.add(ResManager.loadKDString("当前工单工序计划对应的资源成本为空。", "AcaPlanCostCalcHelper_6", "macc-cad-business"));
                        } else {
                            logJoiner.add(ResManager.loadKDString("当前工单工艺路线对应的资源成本为空。", "AcaPlanCostCalcHelper_7", "macc-cad-business"));
                        }
                        // 生成资源行
                        Map<Long, BigDecimal> longBigDecimalMap = param.getRouterResMap().get(process);
                        if (longBigDecimalMap != null) {
                            for (Map.Entry<Long, BigDecimal> longBigDecimalEntry : longBigDecimalMap.entrySet()) {
                                DynamicObject entryObj = entry.addNew();
                                entryObj.set("calcbasis", "0");
                                entryObj.set("resource", longBigDecimalEntry.getKey());
                                entryObj.set("needqty", longBigDecimalEntry.getValue());
                            }
                        }
                    } else {
                        // 有资源计算过程
                        BigDecimal planQty = order.getBigDecimal("planqty");
                        // Each merged ProcessCalcDto from buildProcess becomes one resource row
                        // with calcbasis 0; the operation plan entry id is copied only for
                        // operation-plan orders.
                        for (ProcessCalcDto processCalcDto : list) {
                            DynamicObject entryObj = entry.addNew();
                            entryObj.set("calcbasis", "0");
                            entryObj.set("resource", processCalcDto.getResource());
                            // 生成资源行
                            entryObj.set("needqty", processCalcDto.getQty().multiply(planQty));
                            // Quantity scales with the plan (base) quantity while amount scales
                            // with the yield-adjusted rate. Example: dto qty 0.5 and cost 2 with
                            // planqty 100 and rate 125.00 give needqty 50 and needamount 250.00,
                            // so the price derived below is 5.
                            entryObj.set("needamount", processCalcDto.getCost().multiply(rate).setScale(priceTuple.item2, RoundingMode.HALF_UP));
                            entryObj.set("subelement", processCalcDto.getSubElement());
                            entryObj.set("caltype", processCalcDto.getCalType());
                            if (isProceDure) {
                                entryObj.set("manftechentryid", processCalcDto.getProcessEntryId());
                            }
                            entryObj.set("processseq", processCalcDto.getProcessSeq());
                            entryObj.set("operationno", processCalcDto.getOperationNo());
                            // A zero quantity forces price and amount to zero, replacing the
                            // amount set above. The message says whether the plan quantity or the
                            // resource base quantity was zero.
                            if (entryObj.getBigDecimal("needqty").compareTo(BigDecimal.ZERO) == 0) {
                                entryObj.set("price", BigDecimal.ZERO);
                                entryObj.set("needamount", BigDecimal.ZERO);
                                if (BigDecimal.ZERO.compareTo(planQty) == 0) {
                                    logJoiner.add(ResManager.loadKDString("当前工单对应的计划数量为0。", "AcaPlanCostCalcHelper_8", "macc-cad-business"));
                                } else {
                                    logJoiner.add(ResManager.loadKDString("当前工单对应的资源基本数量为0。", "AcaPlanCostCalcHelper_9", "macc-cad-business"));
                                }
                            } else {
                                entryObj.set("price", entryObj.getBigDecimal("needamount").divide(entryObj.getBigDecimal("needqty"), priceTuple.item1, RoundingMode.HALF_UP));
                            }
                        }
                    }
                }
                // 生成联副产品本层结果单
                int logLength = logJoiner.length();
                // Co-product and by-product results are built from, and also change, the main
                // result's rows; the log length is taken just before, so the check below can tell
                // whether this step added a message.
                List<DynamicObject> byCoProductResultList = generateByCoProductResult(param, dynamicObject, order, logJoiner, priceTuple);
                if (!CadEmptyUtils.isEmpty(byCoProductResultList)) {
                    saveObjList.addAll(byCoProductResultList);
                }
                // The main result is saved only when the co-product step added no message;
                // messages from earlier steps in this order do not stop the save.
                if (dynamicObject != null && logJoiner.length() == logLength) {
                    saveObjList.add(dynamicObject);
                }
                // An empty string is stored for orders with no messages, which writeBackCalcLog
                // turns into the success text.
                param.getEntryLogMap().put(entryId, logJoiner.toString());
            }

            // 回写日志
            writeBackCalcLog(param);
            // 将已生效的计划成本计算结果单失效
            invalidPlanCostResultBill(param);
            // 保存单据
            if (!saveObjList.isEmpty()) {
                // The expiry runs before this save, so its query cannot pick up the results
                // created in this run. New results are saved in one batch only after all orders
                // have been processed.
                SaveServiceHelper.save(saveObjList.toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            // The calc log records of every entry in this param are marked failed with the
            // exception message, and the exception is rethrown to the caller.
            logger.info("计划成本计算过程发生异常 ==>{}", e);
            writeErrorLog(param, e.getMessage());
            throw e;
        }
    }

    /**
     * 精度
     *
     * @param costTypes
     * @return
     */
    private static Map<Long, Tuple<Integer, Integer>> getPrecisionMap(Set<Long> costTypes) {
        // Returns an empty map for no cost types. Cost types not found in cad_costtype have no
        // tuple, and the calculation loop reads the tuple without a null check.
        Map<Long, Tuple<Integer, Integer>> costTypePrecisionMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(costTypes)) {
            return costTypePrecisionMap;
        }
        QFilter filter = new QFilter("id", "in", costTypes);
        DataSet dataSet = QueryServiceHelper.queryDataSet("getPrecision", "cad_costtype", "id,currency.priceprecision priceprecision,currency.amtprecision amtprecision", new QFilter[]{filter}, null);
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                costTypePrecisionMap.put(row.getLong("id"), new Tuple(row.getInteger("priceprecision"), row.getInteger("amtprecision")));
            }
        } finally {
            dataSet.close();
        }
        return costTypePrecisionMap;
    }

    /**
     * Builds extra result bills for co-products and by-products of one order and adjusts the main
     * result's rows to match. Returns an empty list when neither rate map has any data. Both rate
     * maps are keyed by the order entry id as a string, and the branches below run only for orders
     * present in them.
     */
    private static List<DynamicObject> generateByCoProductResult(PlanCostCalcParam param, DynamicObject productDyo, DynamicObject order, StringJoiner logJoiner, Tuple<Integer, Integer> priceTuple) {
        List<DynamicObject> byCoProductResults = new ArrayList<>(10);
        if (CadEmptyUtils.isEmpty(param.getMainAndByProductRateMap()) && CadEmptyUtils.isEmpty(param.getMainAndCoProductRateMap())) {
            return byCoProductResults;
        }
        long orgId = productDyo.getLong("org");
        // 标准成本核算参数
        Map<Long, Map<String, Boolean>> stdCalcParamMap = param.getStdCalcParamMap();
        // 成本归集方式
        Boolean stdCalcByRoute = stdCalcParamMap.containsKey(orgId) && stdCalcParamMap.get(orgId) != null
                && stdCalcParamMap.get(orgId).get("stdcalcbyroute") != null
                && stdCalcParamMap.get(orgId).get("stdcalcbyroute");
        //联产品归集
        Map<String, Map<String, BigDecimal>> mainAndCoProductRateMap = param.getMainAndCoProductRateMap();
        // Each co-product gets its own result priced at its standard cost. Every row of that
        // result is then added to the main result with negated quantity and amount, moving the
        // co-product's value out of the main product.
        if (!CadEmptyUtils.isEmpty(mainAndCoProductRateMap.get(order.getString("entryid")))) {
            Map<String, BigDecimal> coProductRateMap = mainAndCoProductRateMap.get(order.getString("entryid"));
            DynamicObjectCollection calcKeyColDyos = BomRuleSettingStdCalcHelper.getCalcKeyColDyo(coProductRateMap.keySet());
            // from 主产品
            long costType = productDyo.getLong("costtype");
            DynamicObjectCollection entrys = productDyo.getDynamicObjectCollection("entryentity");
            StringJoiner subLogJoiner = null;
            for (DynamicObject calcKeyColDyo : calcKeyColDyos) {
                long materialId = calcKeyColDyo.getLong("material");
                List<DynamicObject> standPriceDyos = param.getStandPriceMap().get(materialId + "@" + costType + "@" + getKeyColByOrder(param, costType, materialId, "PM", null, calcKeyColDyo));
                if (CadEmptyUtils.isEmpty(standPriceDyos)) {
                    standPriceDyos = param.getStandPriceMap().get(materialId + "@" + costType + "@" + getKeyColByOrder(param, costType, materialId, "PM", null, null));
                }
                // A co-product with no standard cost gets no result; its name goes into one
                // combined message.
                if (CadEmptyUtils.isEmpty(standPriceDyos)) {
                    // 获取不到标准成本
                    if (subLogJoiner == null) {
                        subLogJoiner = new StringJoiner("、", ResManager.loadKDString("当前工单对应的主产品的副产品", "AcaPlanCostCalcHelper_10", "macc-cad-business"), ResManager.loadKDString("未在物料成本信息中获取到价格。", "AcaPlanCostCalcHelper_4", "macc-cad-business"));
                    }
                    subLogJoiner.add("“" + param.getSubMaterNameMap().get(materialId) + "”");
                    continue;
                }
                DynamicObject coProduct = createCoByProduct(param, order.getLong("entryid"), productDyo, calcKeyColDyo, coProductRateMap, standPriceDyos, Boolean.TRUE, stdCalcByRoute, priceTuple);
                DynamicObjectCollection coEntrys = coProduct.getDynamicObjectCollection("entryentity");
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
            // Any co-product without a price ends the method here, so the by-product step is
            // skipped. The message also stops the main result from being saved, but the co-product
            // results already built are still returned and saved.
            if (subLogJoiner != null) {
                logJoiner.add(subLogJoiner.toString());
                productDyo = null;
                return byCoProductResults;
            }
        }
        // 联副产品生成
        Map<String, Map<String, BigDecimal>> mainAndByProductRateMap = param.getMainAndByProductRateMap();
        if (!CadEmptyUtils.isEmpty(mainAndByProductRateMap.get(order.getString("entryid")))) {
            Map<String, BigDecimal> byProductRateMap = mainAndByProductRateMap.get(order.getString("entryid"));
            DynamicObjectCollection calcKeyColDyos = BomRuleSettingStdCalcHelper.getCalcKeyColDyo(byProductRateMap.keySet());
            DynamicObjectCollection entrys = productDyo.getDynamicObjectCollection("entryentity");
            // 按工艺路线
            if (stdCalcByRoute) {

                // Groups each by-product's process entry list by its size; clacMainProductCost
                // then shares the main rows out group by group over the process entries the
                // by-products have in common.
                Map<Integer, Map<String, List<Long>>> coByKeyColProcEntryIdMap = new HashMap<>(16);
                for (DynamicObject calcKeyColDyo : calcKeyColDyos) {
                    String keycol = calcKeyColDyo.getString("keycol");
                    List<Long> processEntryIds = ByJointProductHelper.getProcessEntryIds(param.getMaterialProcessInfoMap(), order.getString("entryid"), keycol);
                    coByKeyColProcEntryIdMap.computeIfAbsent(processEntryIds.size(), p -> new HashMap<>()).put(keycol, processEntryIds);
                }
                BigDecimal qtyRate = param.getMainProductMap().get(order.getString("entryid"));
                clacMainProductCost(qtyRate, coByKeyColProcEntryIdMap, entrys, byProductRateMap, priceTuple.item2);
            } else {
                // Without route-based costing, every main row is scaled by the main product's
                // share. Example: a row with needqty 10 and price 3 at share 0.8 becomes qty 8 and
                // amount 24.00, with qtyrate 0.8 kept on the row.
                BigDecimal qtyRate = param.getMainProductMap().get(order.getString("entryid"));
                for (DynamicObject entry : entrys) {
                    entry.set("needqty", entry.getBigDecimal("needqty").multiply(qtyRate));
                    entry.set("needamount", entry.getBigDecimal("price").multiply(entry.getBigDecimal("needqty")).setScale(priceTuple.item2, RoundingMode.HALF_UP));
                    entry.set("qtyrate", qtyRate);
                }
            }
            //计算差异
            adjustCostDiff(entrys, priceTuple.item1);
            //副产品
            for (DynamicObject calcKeyColDyo : calcKeyColDyos) {
                // adjustCostDiff has already run on the scaled main rows, so each by-product
                // result below copies rows whose amounts are already reconciled.
                DynamicObject coProduct = createCoByProduct(param, order.getLong("entryid"), productDyo, calcKeyColDyo, byProductRateMap, null, Boolean.FALSE, stdCalcByRoute, priceTuple);
                byCoProductResults.add(coProduct);
            }
        }
        return byCoProductResults;
    }

    // 调整差异
    private static void adjustCostDiff(DynamicObjectCollection entrys, int pricePrecision) {
        // Compares the total of the summary rows (calcbasis 1) with the total of the detail rows
        // (calcbasis 2) and adds any difference to the detail row with the largest amount. When
        // several rows tie, the first of them gets the difference. Example: summary 100.00 against
        // details 33.33 × 3 = 99.99 adds 0.01 to the first detail row, making it 33.34.
        BigDecimal subImteTotal = BigDecimal.ZERO;
        BigDecimal subSumTotal = BigDecimal.ZERO;
        // 找最大值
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
        // The adjustment is made only when the new amount is positive and the row's quantity is
        // non-zero; otherwise the rows keep their difference.
        if (subImteTotal.compareTo(subSumTotal) != 0) {
            DynamicObject needAdjDiff = entrys.get(maxIndex);
            BigDecimal diffAmt = subSumTotal.subtract(subImteTotal);
            BigDecimal qty = needAdjDiff.getBigDecimal("needqty");
            BigDecimal amount = needAdjDiff.getBigDecimal("needamount").add(diffAmt);
            if (amount.compareTo(BigDecimal.ZERO) > 0 && qty.compareTo(BigDecimal.ZERO) != 0) {
                needAdjDiff.set("needamount", amount);
                needAdjDiff.set("price", amount.divide(qty, pricePrecision, RoundingMode.HALF_UP));
            }
        }
    }

    /**
     * Builds one co-product or by-product result whose header is copied from the main result,
     * while material, configured code and track number come from the calc key record. For
     * co-products the rows come from standard prices. For by-products the rows are the main
     * result's rows, rescaled from the main share to this product's share.
     */
    private static DynamicObject createCoByProduct(PlanCostCalcParam param, Long orderEntryId, DynamicObject productDyo, DynamicObject coByCalcKeyColDyo, Map<String, BigDecimal> coByProductRateMap, List<DynamicObject> standPriceDyos, Boolean isCoProduct, Boolean stdCalcByRoute, Tuple<Integer, Integer> priceTuple) {
        DynamicObject coByProductDyo = BusinessDataServiceHelper.newDynamicObject("sca_plancostcalcresult");
        String coByKeycol = coByCalcKeyColDyo.getString("keycol");
        BigDecimal qty = coByProductRateMap.get(coByKeycol);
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
        coByProductDyo.set("material", coByCalcKeyColDyo.getLong("material"));
        coByProductDyo.set("configuredcode", coByCalcKeyColDyo.getLong("configuredcode"));
        coByProductDyo.set("tracknumber", coByCalcKeyColDyo.getLong("tracknumber"));
        coByProductDyo.set("processroute", 0L);
        // The order entry id, sequence and plan quantity are read from positions 2, 3 and 4 of the
        // first "@"-separated string the set yields; without such a string these header fields
        // stay unset.
        Set<String> byJointMatProcessInfos = param.getMaterialProcessInfoMap().get(orderEntryId + "@" + coByKeycol);
        if (!CadEmptyUtils.isEmpty(byJointMatProcessInfos)) {
            String byJointMatProcessInfo = byJointMatProcessInfos.toArray(new String[0])[0];
            String[] split = byJointMatProcessInfo.split("@");
            coByProductDyo.set("orderentryid", Long.valueOf(split[2]));
            coByProductDyo.set("orderentryseq", Integer.valueOf(split[3]));
            coByProductDyo.set("planqty", new BigDecimal(split[4]));
        }
        // This key uses CalcKeyHelper.getKeyColByDimension with the auxiliary property under
        // "assist", unlike the private getKeyColByDimension used for main results, which reads
        // "auxpty".
        Map<String, Object> paramMap = new HashMap(16);
        paramMap.put("material", coByCalcKeyColDyo.getLong("material"));
        paramMap.put("configuredcode", coByCalcKeyColDyo.getLong("configuredcode"));
        paramMap.put("tracknumber", coByCalcKeyColDyo.getLong("tracknumber"));
        paramMap.put("assist", coByCalcKeyColDyo.getLong("auxproperty"));
        paramMap.put("project", coByCalcKeyColDyo.getLong("project"));
        paramMap.put("wbs", coByCalcKeyColDyo.getLong("wbs"));
        paramMap.put("lot", coByCalcKeyColDyo.getString("lot"));
        Map<Long, DynamicObject> dimensionIdMap = param.getCostDimensionMap().get(productDyo.getLong("costtype"));
        Keycol keyCol = CalcKeyHelper.getKeyColByDimension(dimensionIdMap, paramMap);
        coByProductDyo.set("keycol", keyCol.getKeycol());
        coByProductDyo.set("keycolid", keyCol.getId());
        DynamicObjectCollection entrys = coByProductDyo.getDynamicObjectCollection("entryentity");
        // Co-product rows use calcbasis 0 and are tied to the smallest process entry id found for
        // this product. Quantity is the product's plan quantity, and amount is the rounded
        // standard price times that quantity.
        if (isCoProduct) {
            if (CadEmptyUtils.isEmpty(standPriceDyos)) {
                return coByProductDyo;
            }
            Long processEntryId = ByJointProductHelper.getMinProcessEntryId(param.getMaterialProcessInfoMap(), String.valueOf(orderEntryId), coByKeycol);
            for (DynamicObject standPriceDyo : standPriceDyos) {
                BigDecimal standPrice = standPriceDyo.getBigDecimal("stdprice");
                DynamicObject entry = entrys.addNew();
                entry.set("calcbasis", "0");
                entry.set("submaterial", standPriceDyo.getLong("material"));
                entry.set("manftechentryid", processEntryId);
                entry.set("processseq", "");
                entry.set("operationno", "");
                entry.set("needqty", coByProductDyo.getBigDecimal("planqty"));
                entry.set("subelement", standPriceDyo.getLong("subelement"));
                entry.set("price", standPrice.setScale(priceTuple.item1, RoundingMode.HALF_UP));
                entry.set("needamount", entry.getBigDecimal("price").multiply(coByProductDyo.getBigDecimal("planqty")).setScale(priceTuple.item2, RoundingMode.HALF_UP));
            }
        } else {
            // By-product rows start as negated copies of the main rows. Under route-based costing,
            // only main rows on process entries this by-product passes through are copied.
            List<Long> processEntryIds = ByJointProductHelper.getProcessEntryIds(param.getMaterialProcessInfoMap(), String.valueOf(orderEntryId), coByKeycol);
            DynamicObjectCollection mainEntrys = productDyo.getDynamicObjectCollection("entryentity");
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
                if (stdCalcByRoute) {
                    if(mainEntry.getBigDecimal("needqty").compareTo(BigDecimal.ZERO) < 0 || mainEntry.getBigDecimal("needqty").compareTo(BigDecimal.ZERO) > 0){
                        // The route-based rate is read per process entry from the
                        // keycol@processEntryId keys that setCoByProductMap added. Rows with no
                        // such rate keep the negated copy made above.
                        qty = (coByCalcKeyColDyo == null) ? qty : coByProductRateMap.get(coByKeycol + "@" + mainEntry.getLong("manftechentryid"));
                        if (qty == null) {
                            continue;
                        }
                        BigDecimal qtyRate = mainEntry.getBigDecimal("qtyrate");
                        // The main row's quantity is first divided by the share it was scaled by,
                        // which recovers the unscaled quantity, and then multiplied by this
                        // product's rate. Example: main qty 8 at qtyrate 0.8 with rate 0.2 gives 8
                        // / 0.8 × 0.2 = 2. A zero qtyrate is treated as 1.
                        newQty = mainEntry.getBigDecimal("needqty").divide(qtyRate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : qtyRate, 10, RoundingMode.HALF_UP).multiply(qty);
                        entry.set("needqty", newQty.setScale(10, RoundingMode.HALF_UP));
                        entry.set("qtyrate", qty);
                    }
                } else {
                    if(mainEntry.getBigDecimal("needqty").compareTo(BigDecimal.ZERO) < 0 || mainEntry.getBigDecimal("needqty").compareTo(BigDecimal.ZERO) > 0){
                        BigDecimal qtyRate = mainEntry.getBigDecimal("qtyrate");
                        newQty = mainEntry.getBigDecimal("needqty").divide(qtyRate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : qtyRate, 10, RoundingMode.HALF_UP).multiply(qty);
                        entry.set("needqty", newQty.setScale(10, RoundingMode.HALF_UP));
                        entry.set("qtyrate", qty);
                    }
                }
                entry.set("price", mainEntry.getBigDecimal("price"));
                // Amount is recomputed from the new quantity and the copied price only when the
                // main amount is non-zero; zero-amount rows keep the negated zero.
                if(mainEntry.getBigDecimal("needamount").compareTo(BigDecimal.ZERO) < 0 || mainEntry.getBigDecimal("needamount").compareTo(BigDecimal.ZERO) > 0){
                    entry.set("needamount", entry.getBigDecimal("needqty").multiply(entry.getBigDecimal("price")).setScale(priceTuple.item2, RoundingMode.HALF_UP));
                }
            }
            // Reconciles summary and detail rows of the by-product result the same way as for the
            // main result.
            adjustCostDiff(entrys, priceTuple.item1);
        }
        return coByProductDyo;
    }

    /**
     * Builds the dimension key used in the standard price and outsourcing fee maps. OM lookups
     * read dimension fields from the order, others from the component row, and each field is added
     * only when the row has that property. Passing null for the relevant row leaves only the
     * material, which is the fallback key the callers try second. The order is used only for its
     * bill number in the log line.
     */
    private static String getKeyColByOrder(PlanCostCalcParam param, long costType, Long materialId, String type, DynamicObject order, DynamicObject subOrder) {
        Map<Long, DynamicObject> dimensionIdMap = param.getCostDimensionMap().get(costType);
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("material", materialId);
        if ("OM".equals(type)) {
            if (order != null) {
                if (order.containsProperty("configuredcode")) {
                    paramMap.put("configuredcode", order.getLong("configuredcode"));
                }
                if (order.containsProperty("tracknumber")) {
                    paramMap.put("tracknumber", order.getLong("tracknumber"));
                }
                if (order.containsProperty("auxproperty")) {
                    paramMap.put("auxpty", order.getLong("auxproperty"));
                }
                if (order.containsProperty("project")) {
                    paramMap.put("project", order.getLong("project"));
                }
                if (order.containsProperty("wbs")) {
                    paramMap.put("wbs", order.getLong("wbs"));
                }
                if (order.containsProperty("lot")) {
                    paramMap.put("lot", order.getString("lot"));
                }
            }
        } else {
            if (subOrder != null) {
                if (subOrder.containsProperty("configuredcode")) {
                    paramMap.put("configuredcode", subOrder.getLong("configuredcode"));
                }
                if (subOrder.containsProperty("tracknumber")) {
                    paramMap.put("tracknumber", subOrder.getLong("tracknumber"));
                }
                if (subOrder.containsProperty("auxproperty")) {
                    paramMap.put("auxpty", subOrder.getLong("auxproperty"));
                }
                if (subOrder.containsProperty("project")) {
                    paramMap.put("project", subOrder.getLong("project"));
                }
                if (subOrder.containsProperty("wbs")) {
                    paramMap.put("wbs", subOrder.getLong("wbs"));
                }
                if (subOrder.containsProperty("lot")) {
                    paramMap.put("lot", subOrder.getString("lot"));
                }
            }
        }
        String keyCol = getKeyColByDimension(dimensionIdMap, paramMap).getKeycol();
        logger.info("工单编号==>{}对应的维度字段集合为{},获取到对应的维度keyCol为==>{}", order == null ? "" : order.getString("billno"), paramMap, keyCol);
        return keyCol;
    }

    /**
     * 设置基础信息
     *
     * @param param
     * @param entityNum
     * @param dynamicObject
     * @param order
     */
    private static void setBasicInfo(PlanCostCalcParam param, String entityNum, DynamicObject dynamicObject, DynamicObject order, JSONObject logObj) {
        // Fills the result header from the order and the log JSON. The first result for an entry
        // starts at the default effect date, while a recalculation starts at the release date, the
        // same date invalidPlanCostResultBill gives the old results as their expiry date. The
        // dimension key is built from all of the order's dimension values filtered by the cost
        // type's configured fields.
        long entryId = order.getLong("entryId");
        dynamicObject.set("id", ID.genLongId());
        dynamicObject.set("billno", order.getString("billno"));
        dynamicObject.set("org", logObj.getLong("org"));
        dynamicObject.set("manuorg", order.getLong("manuorg"));
        dynamicObject.set("costtype", logObj.getLong("accountcosttype"));
        dynamicObject.set("billstatus", "B");
        dynamicObject.set("billtype", entityNum);
        dynamicObject.set("calcdate", new Date());
        dynamicObject.set("effectdate", param.getEntryMap().get(entryId) == null ? DateUtils.getDefaultEffectDate() : logObj.getDate("releasedate"));
        dynamicObject.set("expdate", DateUtils.getDeFaultExpDate());
        dynamicObject.set("orderno", order.getString("billno"));
        dynamicObject.set("orderentryseq", order.getInt("seq"));
        dynamicObject.set("orderentryid", entryId);
        dynamicObject.set("material", order.getLong("masterid"));
        dynamicObject.set("processroute", order.getLong("process"));
        dynamicObject.set("configuredcode", order.getLong("configuredcode"));
        dynamicObject.set("tracknumber", order.getLong("tracknumber"));
        dynamicObject.set("planqty", order.getBigDecimal("planqty"));
        Map<String, Object> paramMap = new HashMap(16);
        paramMap.put("material", order.getLong("masterid"));
        paramMap.put("configuredcode", order.getLong("configuredcode"));
        paramMap.put("tracknumber", order.getLong("tracknumber"));
        paramMap.put("auxpty", order.getLong("auxproperty"));
        paramMap.put("project", order.getLong("project"));
        paramMap.put("wbs", order.getLong("wbs"));
        paramMap.put("lot", order.getString("lot"));
        Map<Long, DynamicObject> dimensionIdMap = param.getCostDimensionMap().get(logObj.getLong("accountcosttype"));
        Keycol keyCol = getKeyColByDimension(dimensionIdMap, paramMap);
        logger.info("计划成本计算，生成维度字段：paramMap==>{}。维度值：{}", paramMap, keyCol.getKeycol());
        dynamicObject.set("keycol", keyCol.getKeycol());
        dynamicObject.set("keycolid", keyCol.getId());
    }

    /**
     * Only the first dimension record is read; buildDimension stores exactly one per cost type.
     * Each configured field with a non-empty value is added to the key, and auxpty is renamed to
     * auxproperty. With no record for the cost type, the key holds the material alone.
     */
    private static Keycol getKeyColByDimension(Map<Long, DynamicObject> dimensionIdMap, Map<String, Object> paramMap) {
        Long material = (Long) paramMap.get("material");
        Map<String, Object> keyColMap = new HashMap(10);
        keyColMap.put("material", material);
        List<String> extColList = new ArrayList<>(10);
        if (dimensionIdMap != null) {
            DynamicObject dynamicObject = dimensionIdMap.values().toArray(new DynamicObject[0])[0];
            if (dynamicObject != null && !CadEmptyUtils.isEmpty(dynamicObject.getString("dimension"))) {
                Set<String> dimensionsFields = getDimensions(dynamicObject.getString("dimension"));
                logger.info("取价维度值==>{}", dimensionsFields);
                for (String field : dimensionsFields) {
                    Object value = paramMap.get(field);
                    if (value == null || CadEmptyUtils.isEmpty(value.toString())) {
                        logger.info("当前物料==>{},对应的卷算维度值为空==>{}", paramMap.get("material"), field);
                        continue;
                    }
                    if ("auxpty".equals(field)) {
                        keyColMap.put("auxproperty", value);
                    } else {
                        keyColMap.put(field, value);
                    }
                }
            }
        }
        return CalcKeyHelper.getCalcKey(keyColMap, extColList, true);
    }

    /**
     * Builds a calc key from the material plus the configured code and track number, adding each
     * of the two only when CadEmptyUtils does not judge it empty.
     */
    private static Keycol getKeyCol(Long material, Long configuredCode, Long trackNumber) {
        Map<String, Object> keyColMap = new HashMap(10);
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
     * Sorts orders into operation-plan orders (by entry id) and route orders (by route id, with
     * material@auxproperty per route), then runs the build steps in a fixed order. Price schemes
     * must exist before buildOmPrice and buildProcess read them. Co-product materials must be in
     * the sub-material set before buildSubMaterial loads names and prices. buildByCoProductRate
     * needs the process info that buildSubMaterial collects.
     */
    private static void generateCalcParams(PlanCostCalcParam param, String entityNum, DynamicObjectCollection orders) {
        param.setEntityNum(entityNum);
        // 标准成本核算参数
        param.setStdCalcParamMap(ProcessCostHelper.getStdCalcParamMap(new ArrayList<>(param.getOrgIds())));
        for (DynamicObject order : orders) {
            boolean isProceDure = order.getBoolean("isprocedure");
            if (isProceDure) {
                param.getProceDureEntryIds().add(order.getLong("entryId"));
            } else if (order.getLong("process") != 0L) {
                // The other orders are costed by their route, per product for product-group routes.
                param.getProcessIds().add(order.getLong("process"));
                param.getMatGroupCommonRouteMatInfoMap().computeIfAbsent(order.getLong("process"), k -> new HashSet<>())
                    .add(order.getLong("masterid") + "@" + order.getLong("auxproperty"));
            }
            param.getMaterial().add(order.getLong("masterid"));
        }
        // 成本类型下的价格政策
        setCostTypePriceSchemeMap(param);
        // 联产品数据
        setCoProductToSubMats(param);
        // 子级物料数据
        buildSubMaterial(param);
        // 构建委外加工费
        buildOmPrice(param);
        // 构建工艺路线及资源成本
        buildProcess(param);
        // 构建维度
        buildDimension(param);
        // 构建关联关系
        buildEntryExist(param);
        // 构建联副产品参数数据
        buildByCoProductRate(param, orders);
    }

    /**
     * Finds product type B rows whose pid is one of this run's order entries, in audited and
     * released orders, and adds their master materials to the sub-material set so their names and
     * standard prices get loaded.
     */
    private static void setCoProductToSubMats(PlanCostCalcParam param) {
        QFilter filter = new QFilter("treeentryentity.pid", "in", param.getEntryIds());
        filter.and("billstatus", "=", "C");
        filter.and("treeentryentity.planstatus", "=", "C");
        filter.and("treeentryentity.producttype", "=", "B");
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(param.getEntityNum(), "treeentryentity.material.masterid as masterid", new QFilter[]{filter});
        Set<Long> coMaterialIds = DynamicObjectHelper.getIdSet(dynamicObjects, "masterid");
        param.getSubMaterial().addAll(coMaterialIds);
    }

    /**
     * Records, for each order entry, one existing plan cost result id; setBasicInfo only checks
     * whether an entry is present to choose the effect date.
     */
    private static void buildEntryExist(PlanCostCalcParam param) {
        QFilter filter = new QFilter("orderentryid", "in", param.getEntryIds());
        DynamicObjectCollection objects = QueryServiceHelper.query("sca_plancostcalcresult", "orderentryid,id", new QFilter[]{filter});
        Map<Long, Long> entryMap = new HashMap<>();
        for (DynamicObject object : objects) {
            entryMap.put(object.getLong("orderentryid"), object.getLong("id"));
        }
        param.setEntryMap(entryMap);
    }

    /**
     * 构建维度信息
     *
     * @param param
     */
    private static void buildDimension(PlanCostCalcParam param) {
        // 主物料是父
        param.getSubMaterial().addAll(param.getMaterial());
        // Links each account cost type to the dimension fields of its cost account. The chain runs
        // from plan cost type to account cost type (from the log JSON), then to the cost account
        // of the enabled plan cost setting, and then to the calckeyfield of that account's system
        // parameter. Account cost types with no matching parameter get no entry, and their keys
        // then hold the material alone.
        Map<Long, JSONObject> manuEntryIdJsonObjectMap = param.getManuEntryIdJsonObjectMap();
        // 计划成本类型
        Map<Long, Long> planCostTypeMap = new HashMap<>(16);
        for (Map.Entry<Long, JSONObject> entry : manuEntryIdJsonObjectMap.entrySet()) {
            JSONObject jsonObject = entry.getValue();
            Long planCostType = jsonObject.getLong("plancosttype");
            planCostTypeMap.put(planCostType, jsonObject.getLong("accountcosttype"));
        }
        // 2、成本账户
        QFilter filter = new QFilter("costtype", "in", planCostTypeMap.keySet());
        filter.and(new QFilter("enable", "=", Boolean.TRUE));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_plancost_setting", "costaccount,costtype", new QFilter[]{filter});
        Map<Long, Long> costTypeCostAccountMap = new HashMap<>(10);
        for (DynamicObject dynamicObject : dynamicObjects) {
            costTypeCostAccountMap.put(dynamicObject.getLong("costtype"), dynamicObject.getLong("costaccount"));
        }
        filter = new QFilter("costaccount", "in", costTypeCostAccountMap.values());
        DynamicObjectCollection sysParams = QueryServiceHelper.query("cad_sysparam", "costaccount,calckeyfield as dimension", new QFilter[]{filter});
        Map<Long, DynamicObject> costAccountCalcKeyMap = new HashMap<>(10);
        for (DynamicObject sysParam : sysParams) {
            costAccountCalcKeyMap.put(sysParam.getLong("costaccount"), sysParam);
        }
        for (Map.Entry<Long, Long> entry : costTypeCostAccountMap.entrySet()) {
            Long costAccount = entry.getValue();
            if (costAccountCalcKeyMap.containsKey(costAccount)) {
                Map<Long, DynamicObject> map = new HashMap<>();
                map.put(costAccount, costAccountCalcKeyMap.get(costAccount));
                param.getCostDimensionMap().put(planCostTypeMap.get(entry.getKey()), map);
            }
        }
    }

    /**
     * Reads one row per order entry with the header and entry fields the calculation needs,
     * aliasing the base quantity as planqty and the batch number as lot so the dimension code can
     * read them by those names.
     */
    private static DynamicObjectCollection queryOrderData(String entityNum, Set<Long> entryIds) {
        QFilter filter = new QFilter("treeentryentity.id", "in", entryIds);
        filter.and("billstatus", "=", "C");
        filter.and("treeentryentity.planstatus", "=", "C");
        return QueryServiceHelper.query(entityNum, "id,org.id as manuorg,billno,transactiontype.isprocedure as isprocedure," +
                "treeentryentity.seq as seq,treeentryentity.id as entryId,treeentryentity.producttype as productType," +
                "treeentryentity.material as material,treeentryentity.material.masterid as masterid,treeentryentity.bomid as bomid,treeentryentity.bomid.iscoproduct as iscoproduct," +
                "treeentryentity.processroute.id as process,treeentryentity.qty as qty,treeentryentity.baseqty as planqty," +
                "treeentryentity.yieldrate as yieldrate," +
                "treeentryentity.tracknumber as tracknumber,treeentryentity.configuredcode as configuredcode," +
                "treeentryentity.auxproperty as auxproperty,treeentryentity.batchno as lot," +
                "treeentryentity.bdproject as project,treeentryentity.wbs as wbs", new QFilter[]{filter});
    }

    /**
     * 将已生效的计划成本计算结果单失效
     *
     * @param param
     */
    private static void invalidPlanCostResultBill(PlanCostCalcParam param) {
        // Loads this entity's results for the processed entries that are effective now and sets
        // their expiry to the release date from the log JSON. Entries without a JSON keep their
        // expiry but are still saved in the update.
        QFilter filter = new QFilter("billtype", "=", param.getEntityNum());
        filter.and("orderentryid", "in", param.getEntryIds());
        filter.and("effectdate", "<=", new Date());
        filter.and("expdate", ">", new Date());
        DynamicObject[] objects = BusinessDataServiceHelper.load("sca_plancostcalcresult", "orderentryid,expdate", new QFilter[]{filter});
        if (objects.length > 0) {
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
     * Costs every route and operation plan used by this run, per cost type, and fills processMap
     * with merged resource costs. Routes and plans both go into one process id set, so the key
     * used by the calculation loop fits either kind of id.
     */
    private static void buildProcess(PlanCostCalcParam param) {
        // Operation plans are matched to order entries through mftentryseq, limited to audited
        // plans with operation status D, E, F or G; when several match one entry, the last one
        // read wins.
        QFilter gxFilter = new QFilter("mftentryseq", "in", param.getProceDureEntryIds());
        gxFilter.and("oprentryentity.oprstatus", "in", Sets.newHashSet("D", "E", "F", "G"));
        gxFilter.and("billstatus", "=", "C");
        DynamicObjectCollection gxDynamicObjs = QueryServiceHelper.query(param.getGxEntity(), "id,mftentryseq as orderEntryId", new QFilter[]{gxFilter});
        Set<Long> gxIds = new HashSet<>(10);
        for (DynamicObject gxDynamicObj : gxDynamicObjs) {
            gxIds.add(gxDynamicObj.getLong("id"));
            param.getOrderGxIdMap().put(gxDynamicObj.getLong("orderEntryId"), gxDynamicObj.getLong("id"));
        }
        DynamicObject[] process = BusinessDataServiceHelper.load("pdm_route", BomRuleSettingStdCalcHelper.getRouteFields("pdm_route"),
                new QFilter[]{new QFilter("id", "in", param.getProcessIds())});
        // Trims the loaded routes and plans in memory to the process rows that should be costed;
        // the database rows are not changed.
        removeTdProcessSeqData(process, param.getProcessIds(), "pdm_route", new Date());
        DynamicObject[] workingPro = BusinessDataServiceHelper.load(param.getGxEntity(), BomRuleSettingStdCalcHelper.getGxRouteFields(),
                new QFilter[]{new QFilter("id", "in", gxIds)});
        removeTdProcessSeqData(workingPro, gxIds, param.getGxEntity(), new Date());
        // Plan ids join the process id set so the result query at the end and the later resource
        // lookups include them.
        param.getProcessIds().addAll(gxIds);
        // One task id is shared by all cost types, so the final query reads back exactly the route
        // cost rows written under this run.
        long taskId = ID.genLongId();
        for (Long costType : param.getCostTypes()) {
            ProcessRouteCost processRouteCost = new ProcessRouteCost();
            StandCostCalcParam standCostCalcParam = new StandCostCalcParam();
            // Intermediate prices are kept at 10 decimals; rounding to the cost type's currency
            // precision happens only when the result rows are built.
            standCostCalcParam.setPriceprecision(10);
            standCostCalcParam.setCostTypeId(costType.toString());
            standCostCalcParam.setPlanCost(true);
            standCostCalcParam.setCalcDate(new Date());
            standCostCalcParam.setTaskId(taskId);
            processRouteCost.setStandCostCalcParam(standCostCalcParam);
            DynamicObject costTypeObj = CostTypeHelper.getCostType(standCostCalcParam.getCostTypeId(), "createorg");
            if (costTypeObj != null) {
                standCostCalcParam.setEnableMulFactory(OrgHelper.isOrgEnableMultiFactory(costTypeObj.getLong("createorg.id")));
            }
            Map<Object, DynamicObject> glMap = new HashMap<>(16);
            for (DynamicObject dynamicObject : process) {
                // Routes of process type A are removed from the material-group map, which also
                // keeps them out of the per-material branch below.
                if ("A".equals(dynamicObject.getString("processtype"))) {
                    param.getMatGroupCommonRouteMatInfoMap().remove(dynamicObject.getLong("id"));
                }
                glMap.put(dynamicObject.getLong("id"), dynamicObject);
            }
            Set<Long> resourceIds = BomRuleSettingStdCalcHelper.dealRoute(glMap, standCostCalcParam);
            Map<Object, DynamicObject> gxMap = new HashMap<>(16);
            // Route ids plus the routes behind the operation plans are passed to setResourceId to
            // collect outsourced resource ids, then cleared.
            Set<Long> gxProcessIds = new HashSet<>(param.getProcessIds());
            for (DynamicObject dynamicObject : workingPro) {
                gxMap.put(dynamicObject.getLong("id"), dynamicObject);
                if (dynamicObject.get("processroute") != null) {
                    gxProcessIds.add(dynamicObject.getLong("processroute.id"));
                }
            }
            Set<Long> gxResourceIds = BomRuleSettingStdCalcHelper.dealRoute(gxMap, standCostCalcParam);
            resourceIds.addAll(gxResourceIds);
            setResourceId(resourceIds, gxProcessIds, standCostCalcParam, param.getCostTypePriceSchemeMap());
            gxProcessIds.clear();
            logger.info("计划成本计算获取自制资源ID集合==>{}", standCostCalcParam.getInSourceObjIds());
            logger.info("计划成本计算获取外协资源ID集合==>{}", standCostCalcParam.getOutSourceObjIds());
            // 自制资源缓存
            Map<Long, Map<Long, List<DynamicObject>>> resourceRateIdAndAttachCostMap = processRouteCost.getResourceRateIdAndAttachCostMap();
            Map<Long, Map<String, DynamicObject>> resourceIdAndObjMap = processRouteCost.getResourceAndObjMap();
            Map<Long, Map<String, List<DynamicObject>>> outResourceAndObjMap = processRouteCost.getOutResourceAndObjMap();
            Map<Long, Set<String>> matGroupCommonRouteMatInfoMap = param.getMatGroupCommonRouteMatInfoMap();
            for (DynamicObject processRoute : process) {
                logger.info("当前工艺路线ID==>{}", processRoute.getLong("id"));
                // Product-group routes (types B and C) are costed once per
                // material@auxiliary-property pair recorded for them, each with its own calc key,
                // so one route can produce costs for several products. Routes with no recorded
                // pairs are not costed.
                if ("B".equals(processRoute.getString("processtype")) || "C".equals(processRoute.getString("processtype"))) {
                    // 产品组
                    Set<String> matInfos = matGroupCommonRouteMatInfoMap.get(processRoute.getLong("id"));
                    if (!CadEmptyUtils.isEmpty(matInfos)) {
                        for (String matInfo : matInfos) {
                            String[] split = matInfo.split("@");
                            CostProcessRouteDyo costProcessRoute = processRouteCost.getCostProcessRoute(processRoute);
                            Map<String, Object> values = new HashMap<>(5);
                            values.put("material", Long.valueOf(split[0]));
                            values.put("auxproperty", Long.valueOf(split[1]));
                            Keycol calcKey = CalcKeyHelper.getCalcKey(values, new ArrayList<>(), true);
                            costProcessRoute.setMaterial(Long.valueOf(split[0]));
                            costProcessRoute.setAuxpty(Long.valueOf(split[1]));
                            costProcessRoute.setKeycol(calcKey.getKeycol());
                            processRouteCost.calcProcessRouteCost(costProcessRoute, resourceIdAndObjMap, outResourceAndObjMap, resourceRateIdAndAttachCostMap, null);
                            buildRouterIdResourceMap(processRoute, costProcessRoute, param);
                        }
                    }
                } else {
                    // 自制委外加工
                    CostProcessRouteDyo costProcessRoute = processRouteCost.getCostProcessRoute(processRoute);
                    processRouteCost.calcProcessRouteCost(costProcessRoute, resourceIdAndObjMap, outResourceAndObjMap, resourceRateIdAndAttachCostMap, null);
                    buildRouterIdResourceMap(processRoute, costProcessRoute, param);
                }
            }
            // 工序计划
            for (DynamicObject dynamicObject : workingPro) {
                // Operation plans are converted to the same route structure before costing, so
                // their rows land in the same result table under the plan id.
                logger.info("当前工序计划ID==>{}", dynamicObject.getLong("id"));
                CostProcessRouteDyo costProcessRoute = BomRuleSettingStdCalcHelper.getCostProcessRouteByWork(dynamicObject);
                processRouteCost.calcProcessRouteCost(costProcessRoute, resourceIdAndObjMap, outResourceAndObjMap, resourceRateIdAndAttachCostMap, null);
                buildRouterIdResourceMap(dynamicObject, costProcessRoute, param);
            }
        }
        QFilter queryFilter = new QFilter("router", "in", param.getProcessIds());
        queryFilter.and("task", "=", taskId);
        // Reads back the cost rows written for this task and groups them under route or plan id,
        // cost type, material and auxiliary property, matching the lookup key in the calculation
        // loop.
        DynamicObjectCollection result = QueryServiceHelper.query("cad_calprocessroutecost", "costtype,router,processentryid,processseq,operationno,material,auxpty,resource,qty,price,cost,calcbasis,subelement", new QFilter[]{queryFilter});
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
            String key = router + "@" + costType + "@" + dynamicObject.getLong("material") + "@" + dynamicObject.getLong("auxpty");
            param.getProcessMap().computeIfAbsent(key, r -> new ArrayList<>()).add(processCalcDto);
        }
        /*
         * 对工序资源做合并
         */
        Map<String, List<ProcessCalcDto>> resultMap = new HashMap<>(16);
        // Rows with the same resource, element, process entry, sequence and operation number are
        // merged by summing cost, price and quantity. Example: two rows with qty 1 and 2 and cost
        // 10 and 20 become one row with qty 3 and cost 30.
        Map<String, List<ProcessCalcDto>> processMap = param.getProcessMap();
        for (Map.Entry<String, List<ProcessCalcDto>> entry : processMap.entrySet()) {
            List<ProcessCalcDto> values = entry.getValue();
            Map<String, ProcessCalcDto> map = new HashMap<>();
            for (ProcessCalcDto value : values) {
                String key = value.getResource() + "@" + value.getSubElement() + "@" +
						value.getProcessEntryId() + "@" + value.getProcessSeq() + "@" + value.getOperationNo();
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
            for (Map.Entry<String, ProcessCalcDto> stringProcessCalcDtoEntry : map.entrySet()) {
                list.add(stringProcessCalcDtoEntry.getValue());
            }
            resultMap.put(entry.getKey(), list);
        }
        param.setProcessMap(resultMap);
    }

    /**
     * 去掉工序类型不为A、B或者日期失效的工序行
     */
    private static void removeTdProcessSeqData(DynamicObject[] process, Set<Long> ids, String entity, Date calcDate) {
        // For routes, keeps only process rows of sequence type A or B whose valid and invalid
        // dates both exist and cover calcDate. For operation plans (sfc_manftech or
        // om_mfttechnics), keeps only rows of type A or B, with no date check. If the type query
        // returns nothing, every row is kept.
        QFilter filter = new QFilter("id", "in", ids);
        if ("pdm_route".equals(entity)) {
            // 工艺路线
            QFilter typeFilter = new QFilter("entryentity.processseqtype", "in", new String[]{"A", "B"});
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entity, "processentry.id processentryid", new QFilter[]{filter, typeFilter});
            if (CadEmptyUtils.isEmpty(dynamicObjects)) {
                return;
            }
            Set<Long> processEntryIds = DynamicObjectHelper.getIdSet(dynamicObjects, "processentryid");
            for (DynamicObject cadRouter : process) {
                DynamicObjectCollection processEntrys = cadRouter.getDynamicObjectCollection("processentry");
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
                        // A missing valid or invalid date removes the row, as does a valid date
                        // after calcDate or an invalid date before it.
                        if (entryValiddate == null || entryInvaliddate == null
                                || entryValiddate.getTime() > calcDate.getTime()
                                || entryInvaliddate.getTime() < calcDate.getTime()) {
                            iterator.remove();
                        }
                    }
                }
            }
        } else if ("sfc_manftech".equals(entity) || "om_mfttechnics".equals(entity)) {
            // 工序计划
            QFilter typeFilter = new QFilter("proentryentity.processseqtype", "in", new String[]{"A", "B"});
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entity, "oprentryentity.id oprentryentityid", new QFilter[]{filter, typeFilter});
            if (CadEmptyUtils.isEmpty(dynamicObjects)) {
                return;
            }
            Set<Long> processEntryIds = DynamicObjectHelper.getIdSet(dynamicObjects, "oprentryentityid");
            for (DynamicObject cadRouter : process) {
                DynamicObjectCollection processEntrys = cadRouter.getDynamicObjectCollection("oprentryentity");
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
     * 设置资源
     *
     * @param resourceIds
     * @param processIds
     * @param standCostCalcParam
     * @param costTypePriceSchemeMap
     */
    private static void setResourceId(Set<Long> resourceIds, Set<Long> processIds, StandCostCalcParam standCostCalcParam, Map<Long, Long> costTypePriceSchemeMap) {
        // For each cost type in the param's org-to-cost-type map, picks that cost type's price
        // scheme, falling back to the scheme stored under 0. In-house resource price ids are
        // looked up from the resource ids, and outsourced resource price ids from the route ids.
        // With no scheme at all the sets stay empty.
        for (Map.Entry<Long, Long> entry : standCostCalcParam.getProOrgCostTypeMap().entrySet()) {
            Long costType = entry.getValue();
            if (!CadEmptyUtils.isEmpty(resourceIds)) {
                Long priceScheme = costTypePriceSchemeMap.get(costType);
                if (CadEmptyUtils.isEmpty(priceScheme)) {
                    priceScheme = costTypePriceSchemeMap.get(0L);
                }
                Set<Long> inReourceIds = new HashSet<>(10);
                if (!CadEmptyUtils.isEmpty(priceScheme)) {
                    inReourceIds.addAll(StdCalculateHelper.getInResourcObjIds(costType, priceScheme, new Date(), resourceIds, null));
                }
                // 获取自制资源单价
                standCostCalcParam.getInSourceObjIds().addAll(getInResourcePriceIds(inReourceIds));
            }
            if (!CadEmptyUtils.isEmpty(processIds)) {
                Long priceScheme = costTypePriceSchemeMap.get(costType);
                if (CadEmptyUtils.isEmpty(priceScheme)) {
                    priceScheme = costTypePriceSchemeMap.get(0L);
                }
                Set<Object> routeIds = new HashSet<>(processIds);
                Set<Long> outReourceIds = new HashSet<>(10);
                if (!CadEmptyUtils.isEmpty(priceScheme)) {
                    outReourceIds.addAll(StdCalculateHelper.getOutResourcObjIds(costType, priceScheme, new Date(), routeIds, null));
                }
                standCostCalcParam.getOutSourceObjIds().addAll(getOutResourcePriceIds(outReourceIds));
            }
        }
    }

    /**
     * Keeps only the in-house resource ids that StdCalculateHelper.getInResourceObjs returns for
     * an id filter.
     */
    private static List<Long> getInResourcePriceIds(Set<Long> inSourceIds) {
        QFilter filter = new QFilter("id", "in", inSourceIds);
        DynamicObjectCollection resourceObjs = StdCalculateHelper.getInResourceObjs(new QFilter[]{filter});
        return DynamicObjectHelper.getIdList(resourceObjs, "id");
    }

    /**
     * Keeps only the outsourced price ids that StdCalculateHelper.getOutResourceObjs returns for
     * an id filter.
     */
    private static List<Long> getOutResourcePriceIds(Set<Long> outReourceIds) {
        QFilter filter = new QFilter("id", "in", outReourceIds);
        DynamicObjectCollection resourceObjs = StdCalculateHelper.getOutResourceObjs(new QFilter[]{filter});
        return DynamicObjectHelper.getIdList(resourceObjs, "id");
    }

    /**
     * Sums the base quantity of every activity row per resource. Unit 8 is divided by 60 and unit
     * 10 multiplied by 60 before summing; example: base qty 120 in unit 8 adds 2. The map replaces
     * any earlier one stored under the same route or plan id.
     */
    private static void buildRouterIdResourceMap(DynamicObject dynamicObject, CostProcessRouteDyo costProcessRoute, PlanCostCalcParam param) {
        Map<Long, BigDecimal> map = new HashMap<>(10);
        for (CostProcessRouteDyo.processEntryRow processEntryRow1 : (List<CostProcessRouteDyo.processEntryRow>) (List) costProcessRoute.getProcessEntryRows()) {
            List<CostProcessRouteDyo.processEntryRow.ActEntryRow> actEntryRows = processEntryRow1.getActEntryRows();
            for (CostProcessRouteDyo.processEntryRow.ActEntryRow actEntryRow : actEntryRows) {
                BigDecimal qty = actEntryRow.getBaseQty();
                long activityUnit = actEntryRow.getActivityUnit();
                if (activityUnit == 8L) {
                    qty = qty.divide(new BigDecimal("60"), 10, RoundingMode.HALF_UP);
                }
                if (activityUnit == 10L) {
                    qty = qty.multiply(new BigDecimal("60"));
                }
                map.merge(actEntryRow.getActResource(), qty, (a, b) -> b.add(a));
            }
        }
        param.getRouterResMap().put(dynamicObject.getLong("id"), map);
    }

    private static void setCostTypePriceSchemeMap(PlanCostCalcParam param) {
        // Cost type 0 is queried too, so its enabled default scheme can serve as the fallback for
        // cost types without their own.
        List<Long> mnCostTypeIds = new ArrayList<>(param.getCostTypes());
        mnCostTypeIds.add(0L);
        QFilter priceFilter = new QFilter("costtype", "in", mnCostTypeIds);
        priceFilter.and("enable", "=", Boolean.TRUE);
        priceFilter.and("default", "=", Boolean.TRUE);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_calcruleplan", "id,costtype", new QFilter[]{priceFilter});
        Map<Long, Long> costTypePriceSchemeMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            costTypePriceSchemeMap.put(dynamicObject.getLong("costtype"), dynamicObject.getLong("id"));
        }
        param.setCostTypePriceSchemeMap(costTypePriceSchemeMap);
    }

    private static void buildOmPrice(PlanCostCalcParam param) {
        // Runs only for outsourcing orders. Per cost type, outsourcing price ids come from that
        // type's default scheme or the fallback, and cost types with neither are skipped.
        if (!param.isOmOrder()) {
            return;
        }
        Map<Long, Long> costTypePriceSchemeMap = param.getCostTypePriceSchemeMap();
        Date date = new Date();
        Set<Long> outPriceIds = new HashSet<>(10);
        for (Long costType : param.getCostTypes()) {
            Long priceRuleScheme = costTypePriceSchemeMap.get(costType);
            if (CadEmptyUtils.isEmpty(priceRuleScheme)) {
                priceRuleScheme = costTypePriceSchemeMap.get(0L);
            }
            if (CadEmptyUtils.isEmpty(priceRuleScheme)) {
                continue;
            }
            outPriceIds.addAll(StdCalculateHelper.getOutPriceObjIds(costType, 0L, null, priceRuleScheme, date));
        }
        if (CadEmptyUtils.isEmpty(outPriceIds)) {
            return;
        }
        QFilter filter = new QFilter("id", "in", outPriceIds);
        filter.and("material", "in", param.getMaterial());
        DynamicObject[] load = BusinessDataServiceHelper.load("cad_outsourceprice", "material.id as material,costtype.id as costtype,keycol,subelement,price,entryentity.extsubelement,entryentity.amount", new QFilter[]{filter});
        for (DynamicObject dynamicObject : load) {
            // Prices are keyed material@costtype@keycol, the same shape the calculation loop
            // builds from the order's master material and dimension key.
            param.getOmPriceMap().put(dynamicObject.getString("material.id") + "@" + dynamicObject.getString("costtype.id") + "@" + dynamicObject.getString("keycol"), dynamicObject);
        }
    }

    private static void buildSubMaterial(PlanCostCalcParam param) {
        // Loads the audited component lists of this run's order entries. The om_mftstock variant
        // selects a constant 0 as manftechentryid, so its rows never carry a process entry.
        QFilter filter = new QFilter("orderentryid", "in", param.getEntryIds());
        filter.and("billstatus", "=", "C");
        String selectField = "orderid,orderno,productid,productid.masterid as material,auxproperty as mainauxproperty,configuredcode as mainconfiguredcode,tracknumber as maintracknumber,orderentryid.id as orderentryid,stockentry.materialid.masterid as submaterial,stockentry.demandqty qty,stockentry.entryconfiguredcode as configuredcode,stockentry.entrytracknumber as tracknumber,stockentry.childauxpropertyid as auxproperty,stockentry.issuemode as issuemode,stockentry.iscannegative as iscannegative,stockentry.manftechentryid as manftechentryid,stockentry.processseq as processseq,stockentry.oprno as oprno,stockentry.batchno as lot,stockentry.entrybdproject as project,stockentry.entrywbs as wbs";
        if ("om_mftstock".equals(param.getSubStockNum())) {
            selectField = "orderid,orderno,productid,productid.masterid as material,auxproperty as mainauxproperty,configuredcode as mainconfiguredcode,tracknumber as maintracknumber,orderentryid.id as orderentryid,stockentry.materialid.masterid as submaterial,stockentry.demandqty qty,stockentry.entryconfiguredcode as configuredcode,stockentry.entrytracknumber as tracknumber,stockentry.childauxpropertyid as auxproperty,stockentry.issuemode as issuemode,stockentry.iscannegative as iscannegative,0L as manftechentryid,stockentry.processseq as processseq,stockentry.oprno as oprno,stockentry.batchno as lot,stockentry.entrybdproject as project,stockentry.entrywbs as wbs";
        }
        DynamicObjectCollection collection = QueryServiceHelper.query(param.getSubStockNum(), selectField, new QFilter[]{filter});
        for (DynamicObject dynamicObject : collection) {
            long subMaterial = dynamicObject.getLong("submaterial");
            // Rows without a component material are dropped before they reach the order's
            // component list or the process info.
            if (CadEmptyUtils.isEmpty(subMaterial)) {
                continue;
            }
            param.getSubMaterial().add(subMaterial);
            param.getOrderSumMater().computeIfAbsent(dynamicObject.getLong("orderentryid"), t -> new ArrayList<>()).add(dynamicObject);
            // Each order entry collects its distinct processseq@oprno@manftechentryid strings,
            // which the co-product and by-product logic reads later.
            param.getMaterialProcessInfoMap().computeIfAbsent(dynamicObject.getString("orderentryid"), p -> new HashSet<>()).add(dynamicObject.getString("processseq") + "@" + dynamicObject.getString("oprno") + "@" + dynamicObject.getLong("manftechentryid"));
        }
        // 子件
        if (!param.getSubMaterial().isEmpty()) {
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_material", "id,name", new QFilter[]{new QFilter("id", "in", param.getSubMaterial())});
            Map<Long, String> subMaterNameMap = new HashMap<>(dynamicObjects.size());
            for (DynamicObject dynamicObject : dynamicObjects) {
                subMaterNameMap.put(dynamicObject.getLong("id"), dynamicObject.getString("name"));
            }
            param.setSubMaterNameMap(subMaterNameMap);
            // Only enabled material cost records effective now, for this run's materials and cost
            // types, are used. One row per cost element accumulates under the same
            // material@costtype@keycol key.
            QFilter costInfoFilter = new QFilter("enable", "=", "1");
            costInfoFilter.and("effectdate", "<=", new Date());
            costInfoFilter.and("expdate", ">", new Date());
            costInfoFilter.and("material.id", "in", param.getSubMaterial());
            costInfoFilter.and("costtype", "in", param.getCostTypes());
            DynamicObjectCollection costInfoObj = QueryServiceHelper.query("cad_matcostinfo", "id,keycol,material.id as material,costtype.id as costtype,entryentity.subelement as subelement,entryentity.standardcost as stdprice", new QFilter[]{costInfoFilter});
            for (DynamicObject dynamicObject : costInfoObj) {
                // 物料@成本类型@维度
                String mapKey = dynamicObject.getString("material") + "@" + dynamicObject.getString("costtype") + "@" + dynamicObject.getString("keycol");
                param.getStandPriceMap().computeIfAbsent(mapKey, p -> new ArrayList<>()).add(dynamicObject);
            }
            for (Long orgId : param.getOrgIds()) {
                if (!CadEmptyUtils.isEmpty(orgId)) {
                    Map<Long, Long[]> matEleMap = ElementHelper.getDefSubEles(orgId, param.getSubMaterial(), false);
                    for (Map.Entry<Long, Long[]> entry : matEleMap.entrySet()) {
                        // The value stored for each org@material key is element 1 of the array
                        // returned by ElementHelper.getDefSubEles.
                        param.getSubMatElementMap().put(orgId + "@" + entry.getKey(), entry.getValue()[1]);
                    }
                }
            }
        }

        // The param holds one default sub element, so with several orgs the last org in the loop
        // sets it.
        for (Long orgId : param.getOrgIds()) {
            param.setSubElement(SubElementHelper.getDefSubElementId(orgId, "001"));
        }
    }

    /**
     * 构建联副产品参数数据
     *
     * @param param
     * @param orders
     */
    private static void buildByCoProductRate(PlanCostCalcParam param, DynamicObjectCollection orders) {
        // BOM ids are split by whether the order's org matches related materials by product group.
        // Each group is passed to its own ByJointProductHelper builder on one shared
        // StandCostCalcParam, whose BOM id set is replaced between the two calls. Orders without a
        // BOM are skipped.
        Map<Long, Map<String, Boolean>> stdCalcParamMap = param.getStdCalcParamMap();
        List<Long> prdGroupBomIds = new ArrayList<>(10);
        List<Long> bomIds = new ArrayList<>(10);
        for (DynamicObject order : orders) {
            long bomId = order.getLong("bomid");
            if (CadEmptyUtils.isEmpty(bomId)) {
                continue;
            }
            long entryId = order.getLong("entryId");
            // 账户
            JSONObject logObj = param.getManuEntryIdJsonObjectMap().get(entryId);
            Long orgId = logObj.getLong("org");
            // 产品组
            if (stdCalcParamMap.containsKey(orgId) && stdCalcParamMap.get(orgId) != null
                    && stdCalcParamMap.get(orgId).get("relatmatbygroup") != null
                    && stdCalcParamMap.get(orgId).get("relatmatbygroup")) {
                prdGroupBomIds.add(bomId);
            } else {
                bomIds.add(bomId);
            }
        }
        StandCostCalcParam standCostCalcParam = new StandCostCalcParam();
        standCostCalcParam.setCalcDate(new Date());
        // 产品组
        if (!CadEmptyUtils.isEmpty(prdGroupBomIds)) {
            standCostCalcParam.setBomIdSet(new HashSet<>(prdGroupBomIds));
            ByJointProductHelper.structHsCoByProductByGroupForOrder(standCostCalcParam, param.getOrgIds(), param.getMaterial(), param.getEntryIds(), param.getEntityNum());
        }
        // 主产品参数
        if (!CadEmptyUtils.isEmpty(bomIds)) {
            standCostCalcParam.setBomIdSet(new HashSet<>(bomIds));
            ByJointProductHelper.structCoByProductForOrder(standCostCalcParam, param.getEntryIds(), param.getEntityNum());
        }
        param.setStdCalcParamMap(stdCalcParamMap);
        // By-product rates come from the map without BOM, co-product rates from the map with
        // purchase price. Main product shares, process info and the group-check params are also
        // copied into the param for the calculation loop.
        param.setMainAndByProductRateMap(standCostCalcParam.getMainAndCoByProductWithOutBomMap());
        param.setMainAndCoProductRateMap(standCostCalcParam.getMainAndCoByProductWithPurPriceMap());
        param.setMainProductMap(standCostCalcParam.getMainProductMap());
        param.getMaterialProcessInfoMap().putAll(standCostCalcParam.getMaterialProcessInfoMap());
        param.getParams().putAll(standCostCalcParam.getParams());
    }

    private static void writeBackCalcLog(PlanCostCalcParam param) {
        // Every log record of the run is marked with status 02 and its try count raised by one.
        // The operator and operation date are written only for manual runs.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("sca_plancostcalclog");
        DynamicObject[] load = BusinessDataServiceHelper.load(param.getLogIds().toArray(), mainEntityType);
        if (load.length > 0) {
            for (DynamicObject dynamicObject : load) {
                dynamicObject.set("status", "02");
                dynamicObject.set("lastexecdate", new Date());
                dynamicObject.set("trytimes", dynamicObject.getInt("trytimes") + 1);
                if (!param.getAuto()) {
                    dynamicObject.set("operator", RequestContext.get().getUserId());
                    dynamicObject.set("operdate", new Date());
                }
                String log = param.getEntryLogMap().get(dynamicObject.getLong("orderentryid"));
                // No entry log means the order was never processed, while a blank log means
                // success. Other text is cut to its first 2000 characters.
                if (log == null) {
                    dynamicObject.set("execlog", ResManager.loadKDString("当前工单已被删除或单据状态及计划状态不等于已审核或已下达，不生成计划成本计算结果单。", "AcaPlanCostCalcHelper_11", "macc-cad-business"));
                } else if (log.trim().length() == 0) {
                    dynamicObject.set("execlog", ResManager.loadKDString("执行成功", "AcaPlanCostCalcHelper_12", "macc-cad-business"));
                } else {
                    dynamicObject.set("execlog", log.length() > 2000 ? log.substring(0, 2000) : log);
                }
            }
            logger.info("本次回写计划成本计算日志==>{}条", load.length);
            SaveServiceHelper.update(load);
        }
    }

    private static void writeErrorLog(PlanCostCalcParam param, String errorMsg) {
        // Marks every log record of the run failed with status 03. A null message is stored as the
        // text "null", and long messages are cut to 2000 characters.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("sca_plancostcalclog");
        DynamicObject[] load = BusinessDataServiceHelper.load(param.getLogIds().toArray(), mainEntityType);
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
                // 自动生成不写操作人及操作时间
                if (!param.getAuto()) {
                    dynamicObject.set("operator", RequestContext.get().getUserId());
                    dynamicObject.set("operdate", new Date());
                }
            }
            SaveServiceHelper.update(load);
        }
    }

    /**
     * Strips the first and last character and splits on commas, so "[material,auxpty]" gives
     * material and auxpty. Items are not trimmed, so the names must match paramMap keys exactly.
     */
    private static Set<String> getDimensions(String dimension) {
        // [material,auxpty]
        dimension = dimension.substring(1, dimension.length() - 1);
        String[] split = dimension.split(",");
        // 拿到字段
        Set<String> set = new HashSet<>(split.length + 3);
        for (String item : split) {
            set.add(item);
        }
        return set;
    }

    /**
     * 按联副产品共有的工序分摊主产品成本，剩余的联副产品重新计算占比后递归处理
     *
     * @param qtyRate                 当前占比
     * @param coByKeyColProcEntryIdMap 所有的联产品  分类记录
     * @param entryEntitys            主产品行
     * @param rateMap                 联产品和数量占比的MAP
     * @param amtPrecision            金额精度
     */
    private static void clacMainProductCost(BigDecimal qtyRate, Map<Integer, Map<String, List<Long>>> coByKeyColProcEntryIdMap, DynamicObjectCollection entryEntitys, Map<String, BigDecimal> rateMap, int amtPrecision) {
        // Recursively shares the main rows among by-product groups. The shared process set is
        // seeded from the first list read and narrowed with retainAll by each later list, and an
        // emptied set is refilled from the next list. In each call, the first group's matching
        // rows are scaled and the group is removed. The shared entries are then taken out of the
        // remaining groups, the remaining rates are renormalised, and the method calls itself with
        // the new share.
        Set<Long> comProcessEntryIds = new HashSet<>(10);
        //求所有联副产品共有的工序分录
        for (Map.Entry<Integer, Map<String, List<Long>>> entry : coByKeyColProcEntryIdMap.entrySet()) {

            Map<String, List<Long>> value = entry.getValue();
            //同一组
            for (Map.Entry<String, List<Long>> longs : value.entrySet()) {
                if (kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(comProcessEntryIds)) {
                    comProcessEntryIds.addAll(longs.getValue());
                } else {
                    //取交集
                    comProcessEntryIds.retainAll(longs.getValue());
                }
            }
        }
        Iterator<Map.Entry<Integer, Map<String, List<Long>>>> iterator = coByKeyColProcEntryIdMap.entrySet().iterator();
        //记录第几组
        int count = 1;
        while (iterator.hasNext()) {
            Map.Entry<Integer, Map<String, List<Long>>> entry = iterator.next();
            if (count == 1) {
                for (DynamicObject entryEntity : entryEntitys) {
                    long manFtechEntryId = entryEntity.getLong("manftechentryid");
                    // Rows on a shared process entry, or with no process entry at all, are scaled
                    // by the current share, and the share is stored on the row as qtyrate.
                    if (comProcessEntryIds.contains(manFtechEntryId) || CadEmptyUtils.isEmpty(manFtechEntryId)) {
                        // 联产品
                        entryEntity.set("needqty", entryEntity.getBigDecimal("needqty").multiply(qtyRate));
                        entryEntity.set("needamount", entryEntity.getBigDecimal("price").multiply(entryEntity.getBigDecimal("needqty")).setScale(amtPrecision, RoundingMode.HALF_UP));
                        entryEntity.set("qtyrate", qtyRate);
                    }
                }
                // Adds per-process-entry rates for the shared entries, which createCoByProduct
                // reads under route-based costing.
                setCoByProductMap(rateMap, comProcessEntryIds);
                iterator.remove();
            } else {
                //去除其他组中的公共部分
                Map<String, List<Long>> value = entry.getValue();
                for (Map.Entry<String, List<Long>> longs : value.entrySet()) {
                    longs.getValue().removeAll(comProcessEntryIds);
                }
            }
            count++;
        }
        if (kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(coByKeyColProcEntryIdMap)) {
            return;
        }
        // The new share divides the current share by itself plus the remaining rates, and each
        // remaining rate is divided by the same sum. Example: share 0.6 with one remaining rate
        // 0.2 gives sum 0.8, rate 0.25 and new share 0.75.
        BigDecimal newQtyRate = qtyRate;
        for (Map.Entry<Integer, Map<String, List<Long>>> entry : coByKeyColProcEntryIdMap.entrySet()) {
            Map<String, List<Long>> value = entry.getValue();
            //同一组
            for (Map.Entry<String, List<Long>> entry1 : value.entrySet()) {
                String coByKeycol = entry1.getKey();
                BigDecimal rate = rateMap.get(coByKeycol);
                newQtyRate = newQtyRate.add(rate);
            }
        }
        for (Map.Entry<Integer, Map<String, List<Long>>> entry : coByKeyColProcEntryIdMap.entrySet()) {
            Map<String, List<Long>> value = entry.getValue();
            //同一组
            for (Map.Entry<String, List<Long>> entry1 : value.entrySet()) {
                String coByKeycol = entry1.getKey();
                BigDecimal rate = rateMap.get(coByKeycol);
                rateMap.put(coByKeycol, rate.divide(newQtyRate, 10, RoundingMode.HALF_UP));
            }
        }
        newQtyRate = qtyRate.divide(newQtyRate, 10, RoundingMode.HALF_UP);
        clacMainProductCost(newQtyRate, coByKeyColProcEntryIdMap, entryEntitys, rateMap, amtPrecision);
    }

    /**
     * Copies each plain rate into keycol@processEntryId keys, one per given process entry. Keys
     * that already contain "@" are skipped, so repeated calls do not nest them. Example: K1 at 0.2
     * with entries 101 and 102 adds K1@101 and K1@102, both 0.2.
     */
    private static void setCoByProductMap(Map<String, BigDecimal> coByProductMap, Set<Long> processEntryIds) {
        Iterator<Map.Entry<String, BigDecimal>> iterator = coByProductMap.entrySet().iterator();
        Map<String, BigDecimal> map = new HashMap<>(16);
        while (iterator.hasNext()) {
            Map.Entry<String, BigDecimal> coByProduct = iterator.next();
            String key = coByProduct.getKey();
            if (key.contains("@")) {
                continue;
            }
            for (Long processEntryId : processEntryIds) {
                map.put(coByProduct.getKey() + "@" + processEntryId, coByProduct.getValue());
            }
        }
        coByProductMap.putAll(map);
    }

    /**
     * Either params entry may be missing, and that set then stays empty. The incomplete-group map
     * keys carry the main order entry id before the first "@", which is the only part kept.
     */
    private static void getMaterialIncomGroup(Map<String, Object> params, Set<String> mainOrderIdForNoGroup, Set<String> mainOrderIdForIncomGroup) {
        if (params.get("nonPrdGroup") != null) {
            mainOrderIdForNoGroup.addAll((Set<String>) params.get("nonPrdGroup"));
        }
        Map<String, Map<String, Set<String>>> byJointInfoMap = null;
        if (params.get("nonByJointPrdGroup") != null) {
            byJointInfoMap = (Map<String, Map<String, Set<String>>>) params.get("nonByJointPrdGroup");
            for (Map.Entry<String, Map<String, Set<String>>> entry : byJointInfoMap.entrySet()) {
                String key = entry.getKey();
                String[] split = key.split("@");
                mainOrderIdForIncomGroup.add(split[0]);
            }
        }
    }
}
