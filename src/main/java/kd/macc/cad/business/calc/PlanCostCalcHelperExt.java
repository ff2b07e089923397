/*
 * Computes plan costs for manufacturing order entries and turns each stored plan cost result into
 * an effective roll-up result (cad_calceffectiveresult) plus a linked material cost info record
 * (cad_matcostinfo). Both public entry points follow the same path. They collect order entry ids,
 * process entry ids and a calc date from the parameter maps, load the order entries with
 * getMftOrderBills, group them into a PlanCostCalcParam with buildParamByEntryIds, and let
 * PlanCostCalcHelper do the calculation. planCostCalcNew also skips entries that already hold a
 * valid result, makes sure main product entries are calculated, and copies their results onto the
 * listed entries with a rebuilt keycol and process-filtered lines. Open-ended records for the same
 * cost types and keycols are then closed at the new effect date before the new records are saved
 * in transactional batches.
 */
package kd.macc.cad.business.calc;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.constants.ElementConstant;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.dto.PlanCostCalcParam;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.common.utils.EntityUtil;

/**
 * Holds no state apart from the logger; every method is static and passes its data through
 * parameters and return values.
 */
public class PlanCostCalcHelperExt {
    private static final Log logger = LogFactory.getLog(PlanCostCalcHelperExt.class);

    /**
     * 计划成本计算
     * @param paramList 工单分录id、工序分录id及结账日期参数集合
     */
    public static Map<String, Object> planCostCalc(List<Map<String, Object>> paramList,Boolean isSplitOrreStruct) {
        // Result map returned to the caller: status starts as "success", msg is filled only on the
        // early return, and detailMsg (planCostCalc only) carries the calculation's entry log map.
        Map<String, Object> infoMap = new HashMap<>(16);
        infoMap.put("status", "success");
        infoMap.put("msg", "");

        // Maps each order entry id to its own parameter map, so the processentryid of a result's
        // entry can be found later; a duplicated id keeps the last map seen.
        Map<Long, Map<String, Object>> map = new HashMap<>(16);
        Set<Long> manuentryIds = new HashSet<>(16);
        Map<Long, String> processEntryInfoMap = new HashMap<>(16);
        Set<Long> processEntryIds = new HashSet<>(10);
        Date calcDate = null;

        // 工单分录id集合
        for (Map<String, Object> param : paramList) {
            // The value must parse as a long once turned into a string; entries without this key
            // still add their processentryid and can still set the date.
            if (param.containsKey("manuentryid") && !CadEmptyUtils.isEmpty(String.valueOf(param.get("manuentryid")))) {
                Long manuentryId = Long.parseLong(String.valueOf(param.get("manuentryid")));
                manuentryIds.add(manuentryId);
                map.put(manuentryId, param);
            }
            if (param.get("processentryid") != null && !CadEmptyUtils.isEmpty(param.get("processentryid").toString())) {
                processEntryIds.add(Long.parseLong(param.get("processentryid").toString()));
            }

            // 核算日期存在更新按结帐日期
            if (calcDate == null) {
                calcDate = (Date) param.get("bookdate");
                if (calcDate == null) {
                    QFilter filter = new QFilter("treeentryentity.id", "in", manuentryIds);
                    filter.and("treeentryentity.closebookdate", "is not null", null);
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("pom_mftorder", "treeentryentity.closebookdate as closebookdate", new QFilter[]{filter});
                    if (dynamicObject != null) {
                        calcDate = dynamicObject.getDate("closebookdate");
                    }
                }
            }
        }

        // 查询工序分录的工序序列和工序号
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("sfc_manftech", "oprentryentity.id entryid,oprentryentity.oprparent processseq,oprentryentity.oprno operationno", new QFilter[]{new QFilter("oprentryentity.id", "in", processEntryIds)});
        for (DynamicObject dynamicObject : dynamicObjects) {
            processEntryInfoMap.put(dynamicObject.getLong("entryid"), dynamicObject.getString("entryid") + "@" + dynamicObject.getString("processseq") + "@" + dynamicObject.getString("operationno"));
        }
        // 根据工单分录id查询工单分录对象
        DynamicObjectCollection mftOrderBills = getMftOrderBills(manuentryIds);

        // Entries whose org has no cost type or no enabled plan cost setting are dropped here. If
        // none remain, the method returns with status still "success" and only a message.
        PlanCostCalcParam param = buildParamByEntryIds(mftOrderBills);
        if (CadEmptyUtils.isEmpty(param.getEntryIds())) {
            infoMap.put("msg", ResManager.loadKDString("没有需要计算的工单分录id。", "PlanCostCalcHelperExt_1", "macc-cad-business", new Object[0]));
            return infoMap;
        }
        // 计划成本计算，同步计算结果信息
        PlanCostCalcHelper.planCostCalc(param, "pom_mftorder", false);
        // An empty log map marks the run as failed, but processing still goes on and any results
        // found are still written.
        if (CadEmptyUtils.isEmpty(param.getEntryLogMap())){
            infoMap.put("status", "fail");
        }
        infoMap.put("detailMsg", param.getEntryLogMap());

        //获取计算成本计算结果
        DynamicObject[] planCostResults = getPlanCostResult(param, new Date(), map);
        Set<Long> keycolIds = new HashSet<>(10);
        for (DynamicObject planCostResult : planCostResults) {
            keycolIds.add(planCostResult.getLong("keycolid.id"));
        }

        logger.info("计划成本计算，生成生效卷算结果表和物料成本信息。keycolid：{}", keycolIds);

        // 有效性携带生效日期
        Date effectDate = calcDate == null ? DateUtils.getThisMonthFirstDay() : DateUtils.getStartDay(calcDate);
        //处理老旧数据
        dealExistsEffData(param.getCostTypes(), keycolIds, effectDate, "cad_calceffectiveresult");
        dealExistsEffData(param.getCostTypes(), keycolIds, effectDate, "cad_matcostinfo");

        List<DynamicObject> effInfoObjs = new ArrayList<>(10);
        List<DynamicObject> matCostInfoObjs = new ArrayList<>(10);
        for (DynamicObject planCostResult : planCostResults) {
            long orderEntryId = planCostResult.getLong("orderentryid");
            // Results were queried by the same entry ids that filled this map, so each result's
            // orderentryid has its parameters here.
            Map<String, Object> paramMap = map.get(orderEntryId);
            // An empty string makes createEffInfoObj keep every line of the result, with no
            // process filtering.
            String processEntryInfo = "";
            if (paramMap.get("processentryid") != null && !CadEmptyUtils.isEmpty(paramMap.get("processentryid").toString())) {
                processEntryInfo = processEntryInfoMap.get(Long.parseLong(paramMap.get("processentryid").toString()));
            }

            // 本次计算结果
            DynamicObject effInfoObj = createEffInfoObj(planCostResult, processEntryInfo, effectDate);
            if(!effInfoObj.getDynamicObjectCollection("entryentity").isEmpty()){
                effInfoObjs.add(effInfoObj);
                // 本次计算物料成本结果
                DynamicObject matCostInfoObj = createMatCostInfoObj(planCostResult, effInfoObj, effectDate);
                matCostInfoObjs.add(matCostInfoObj);

                // The buffers are flushed once they exceed 5000 objects, so each save covers 5001
                // records. Each flush is its own transaction, and batches already saved stay
                // committed if a later one fails.
                if (effInfoObjs.size() > 5000) {
                    //事务内更新数据库
                    saveEffMatCostInfo(effInfoObjs, matCostInfoObjs);
                    effInfoObjs.clear();
                    matCostInfoObjs.clear();
                }
            }
        }
        // Saves whatever is left below the batch threshold.
        if (effInfoObjs.size() > 0) {
            //事务内更新数据库
            saveEffMatCostInfo(effInfoObjs, matCostInfoObjs);
            effInfoObjs.clear();
            matCostInfoObjs.clear();
        }
        return infoMap;
    }

    /**
     * A variant of planCostCalc for entries that reuse a main product's calculation. It never
     * calculates the listed entries themselves; it copies the main product results onto them. It
     * also leaves status as "success" and sets no detailMsg.
     */
    public static Map<String, Object> planCostCalcNew(List<Map<String, Object>> paramList) {
        Map<String, Object> infoMap = new HashMap<>(16);
        infoMap.put("status", "success");
        infoMap.put("msg", "");

        Set<Long> manuentryIds = new HashSet<>(16);
        Set<Long> processEntryIds = new HashSet<>(10);
        Map<Long, Map<String, Object>> map = new HashMap<>(16);
        Map<Long, String> processEntryInfoMap = new HashMap<>(16);
        Date calcDate = null;
        // 工单分录id集合
        for (Map<String, Object> param : paramList) {
            if (param.containsKey("manuentryid") && !CadEmptyUtils.isEmpty(String.valueOf(param.get("manuentryid")))) {
                Long manuentryId = Long.parseLong(String.valueOf(param.get("manuentryid")));
                manuentryIds.add(manuentryId);
                map.put(manuentryId, param);
            }
            if (param.get("processentryid") != null && !CadEmptyUtils.isEmpty(param.get("processentryid").toString())) {
                processEntryIds.add(Long.parseLong(param.get("processentryid").toString()));
            }

            // 核算日期存在更新按结帐日期
            if (calcDate == null) {
                calcDate = (Date) param.get("bookdate");
                if (calcDate == null) {
                    QFilter filter = new QFilter("treeentryentity.id", "in", manuentryIds);
                    filter.and("treeentryentity.closebookdate", "is not null", null);
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("pom_mftorder", "treeentryentity.closebookdate as closebookdate", new QFilter[]{filter});
                    if (dynamicObject != null) {
                        calcDate = dynamicObject.getDate("closebookdate");
                    }
                }
            }
        }
        // 根据工单分录id查询工单分录对象
        DynamicObjectCollection mftOrderBills = getMftOrderBills(manuentryIds);
        PlanCostCalcParam param = buildParamByEntryIds(mftOrderBills);
        // 成本类型&分录id作为查询条件，已存在计划成本计算结果，去除已经计算过成本的分录id
        Set<Long> existResultEntryIds = getExistResultEntryIds(param.getCostTypes(), manuentryIds, new Date());
        param.getEntryIds().removeAll(existResultEntryIds);
        if (CadEmptyUtils.isEmpty(param.getEntryIds())) {
            infoMap.put("msg", ResManager.loadKDString("没有需要计算的工单分录id。", "PlanCostCalcHelperExt_1", "macc-cad-business", new Object[0]));
            return infoMap;
        }

        // 查询工序分录的工序序列和工序号
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("sfc_manftech", "oprentryentity.id entryid,oprentryentity.oprparent processseq,oprentryentity.oprno operationno", new QFilter[]{new QFilter("oprentryentity.id", "in", processEntryIds)});
        for (DynamicObject dynamicObject : dynamicObjects) {
            processEntryInfoMap.put(dynamicObject.getLong("entryid"), dynamicObject.getString("entryid") + "@" + dynamicObject.getString("processseq") + "@" + dynamicObject.getString("operationno"));
        }

        // 查询当前分录的主产品，确保主产品的计算结果存在
        Set<Long> pids = new HashSet<>(10);
        // Gathers the parent (main product) entry id of every loaded entry, including those
        // removed above; entries with an empty pid add nothing.
        mftOrderBills.forEach(bill -> {
            if (!CadEmptyUtils.isEmpty(bill.getLong("pid"))) {
                pids.add(bill.getLong("pid"));
            }
        });

        // A snapshot of all main product ids taken before already-calculated ones are removed.
        // copyPlanCostResults clears this set and refills it with the ids of the entries that
        // received copies.
        Set<Long> planEntryIds = new HashSet<>(pids);

        // 先执行主产品成本计算，主产品计算好后再生成副产品成本计算内容
        Set<Long> existMainResultEntryIds = getExistResultEntryIds(param.getCostTypes(), pids, new Date());
        pids.removeAll(existMainResultEntryIds);
        if (!CadEmptyUtils.isEmpty(pids)) {
            logger.info("重新计算主产品。entryIds：{}", pids);
            DynamicObjectCollection mainMftOrderBills = getMftOrderBills(pids);
            PlanCostCalcParam mainParam = buildParamByEntryIds(mainMftOrderBills);
            // 计划成本计算，同步计算结果信息
            PlanCostCalcHelper.planCostCalc(mainParam, "pom_mftorder", false);
        }

        logger.info("计划成本计算，mainProdIds：{}", planEntryIds);

        // 副产品复用主产品计算过程，工单分录id本身为主产品数据，复制到条目中
        // 复制时按工序信息过滤计算结果分录
        Set<Long> keycolIds = copyPlanCostResults(param, planEntryIds, param.getManuEntryIdJsonObjectMap(), processEntryInfoMap, map);

        // 获取该计算结果信息
        DynamicObject[] planCostResults = getPlanCostResult(param.getCostTypes(), planEntryIds, new Date());

        logger.info("计划成本计算，生成生效卷算结果表和物料成本信息。mainProdIds：{}", planEntryIds);

        // 有效性携带生效日期
        Date effectDate = calcDate == null ? DateUtils.getThisMonthFirstDay() : DateUtils.getStartDay(calcDate);
        logger.info("计划成本计算，生效日期：{}。参数：getThisMonthFirstDay：{}，getStartDay：{}，calcDate：{}", effectDate, DateUtils.getThisMonthFirstDay(), DateUtils.getStartDay(calcDate), calcDate);

        //处理老旧数据
        dealExistsEffData(param.getCostTypes(), keycolIds, effectDate, "cad_calceffectiveresult");
        dealExistsEffData(param.getCostTypes(), keycolIds, effectDate, "cad_matcostinfo");

        List<DynamicObject> effInfoObjs = new ArrayList<>(10);
        List<DynamicObject> matCostInfoObjs = new ArrayList<>(10);

        // Keycol ids that already produced an effective result in this run. Older results with the
        // same keycol are skipped, so at most one effective record per keycol is written.
        Set<Long> existRestutKcIds = new HashSet<>(10);
        for (DynamicObject planCostResult : planCostResults) {
            if (!existRestutKcIds.contains(planCostResult.getLong("keycolid.id"))) {
                // 本次计算结果
                DynamicObject effInfoObj = createEffInfoObj(planCostResult, "", effectDate);
                if(!effInfoObj.getDynamicObjectCollection("entryentity").isEmpty()){
                    effInfoObjs.add(effInfoObj);
                    // 本次计算物料成本结果
                    DynamicObject matCostInfoObj = createMatCostInfoObj(planCostResult, effInfoObj, effectDate);
                    matCostInfoObjs.add(matCostInfoObj);
                    if (effInfoObjs.size() > 5000) {
                        //事务内更新数据库
                        saveEffMatCostInfo(effInfoObjs, matCostInfoObjs);
                        effInfoObjs.clear();
                        matCostInfoObjs.clear();
                    }
                    existRestutKcIds.add(planCostResult.getLong("keycolid.id"));
                }
            }
        }
        if (effInfoObjs.size() > 0) {
            //事务内更新数据库
            saveEffMatCostInfo(effInfoObjs, matCostInfoObjs);
            effInfoObjs.clear();
            matCostInfoObjs.clear();
        }
        return infoMap;
    }

    /**
     * 计划成本重算时，对应keycol的计算结果已存在，重算前需要处理掉前一份生效的生效日期
     */
    private static void dealExistsEffData(Set<Long> costTypeIds, Set<Long> keycolIds, Date effectDate, String entity) {
        // Selects records for the given cost types and keycols whose expdate is still the default
        // expiry value, meaning they are currently open-ended, and ends them at effectDate. When
        // nothing matches, update receives an empty array.
        QFilter filter = new QFilter("costtype", "in", costTypeIds);
        filter.and("keycolid", "in", keycolIds);
        filter.and("expdate", "=", DateUtils.getDeFaultExpDate());
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entity, "expdate", new QFilter[]{filter});
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("expdate", effectDate);
        }
        SaveServiceHelper.update(dynamicObjects);
    }

    /**
     * 计算结果信息保存至数据库
     */
    private static void saveEffMatCostInfo(List<DynamicObject> effInfoObjs, List<DynamicObject> matCostInfoObjs) {
        // TX.required joins a running transaction or starts one. Any exception marks it for
        // rollback and is rethrown, so both lists are saved together or not at all. Material cost
        // infos are saved first, and each effective result refers to one of them through
        // matcostid.
        try (TXHandle handle = TX.required()) {
            try {
                SaveServiceHelper.save(matCostInfoObjs.toArray(new DynamicObject[]{}));
                SaveServiceHelper.save(effInfoObjs.toArray(new DynamicObject[]{}));
            } catch (Exception e) {
                handle.markRollback();
                throw e;
            }
        }
    }

    /**
     * 副产品复用主产品的计算过程，分录id取出主产品id，查询主产品的计算结果
     * @param param 计算参数
     * @param planEntryIds 主产品分录id集合，执行后为复制生成的分录id集合
     * @param manuEntryIdJsonObjectMap 分录id（或主产品分录id），工单分录信息
     * @param processEntryInfoMap 工序分录id，工序信息
     * @param map 分录id，分录信息
     * @return 复制结果的keycolid集合
     */
    private static Set<Long> copyPlanCostResults(PlanCostCalcParam param, Set<Long> planEntryIds, Map<Long, JSONObject> manuEntryIdJsonObjectMap, Map<Long,String> processEntryInfoMap, Map<Long, Map<String, Object>> map) {
        // Finds the main product results valid at this moment; only their ids are read here, and
        // full objects are loaded per partition below.
        QFilter filter = new QFilter("costtype", "in", param.getCostTypes());
        filter.and("orderentryid", "in", planEntryIds);
        filter.and("effectdate", "<=", new Date());
        filter.and("expdate", ">", new Date());
        DynamicObjectCollection plans = QueryServiceHelper.query("sca_plancostcalcresult", "id", new QFilter[]{filter}, null);
        List<Long> ids = DynamicObjectHelper.getIdList(plans, "id");
        // planEntryIds is an in/out argument: its main product ids are used in the query above and
        // are replaced below by the entry ids that received a saved copy.
        planEntryIds.clear();
        Set<Long> keycolIds = new HashSet<>(10);
        // Handles 5000 result ids per partition. Each partition loads complete result objects and
        // saves its copies in one call, outside any explicit transaction.
        Lists.partition(ids, 5000).forEach(idList -> {
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(idList.toArray(new Long[]{}), MetadataServiceHelper.getDataEntityType("sca_plancostcalcresult"));
            List<DynamicObject> planResults = new ArrayList<>(10);
            // This one map is reused for every result, and its three keys are overwritten each
            // time before the keycol is rebuilt.
            Map<String,Object> paramMap = new HashMap<>(16);
            for (DynamicObject dynamicObject : dynamicObjects) {
                // buildParamByEntryIds keys child entries by their pid, so a main product result's
                // orderentryid finds the child entry that should receive the copy. When several
                // entries share a pid, the map holds only the last one stored.
                JSONObject jsonObject = manuEntryIdJsonObjectMap.get(dynamicObject.getLong("orderentryid"));
                if (CadEmptyUtils.isEmpty(jsonObject.getLong("material"))) {
                    logger.info("物料为空，不生成计算结果单。工单分录id：{}", jsonObject.getLong("entryid"));
                    continue;
                }
                DynamicObject copyResult = BusinessDataServiceHelper.newDynamicObject("sca_plancostcalcresult");
                // Copies every property except the id, so the copy is stored as a new result.
                EntityUtil.copyPropertiesWithOutId(copyResult, dynamicObject);
                // 重新计算keycolid
                paramMap.put("material",jsonObject.getLong("material"));
                paramMap.put("auxproperty",jsonObject.getLong("auxproperty"));
                paramMap.put("lot",jsonObject.getString("lot"));
                // The keycol is rebuilt from the target entry's material, auxiliary property and
                // lot, so the copy gets the child's key and not the main product's.
                Keycol keyCol = CalcKeyHelper.getCalcKey(paramMap,new ArrayList<>(),true);
                copyResult.set("keycol", keyCol.getKeycol());
                copyResult.set("keycolid", keyCol.getId());
                copyResult.set("keycolid_id", keyCol.getId());

                // Points the copy at the target entry's bill number, sequence and entry id; the
                // process lookup below relies on the new orderentryid.
                copyResult.set("orderno", jsonObject.getString("billno"));
                copyResult.set("orderentryseq", jsonObject.get("seq"));
                copyResult.set("orderentryid", jsonObject.getLong("entryid"));

                DynamicObjectCollection entryEntitys = copyResult.getDynamicObjectCollection("entryentity");
                // 循环过程中移除集合元素等操作，请使用迭代器的方法
                for (Iterator<DynamicObject> iterator = entryEntitys.iterator(); iterator.hasNext(); ) {
                    DynamicObject entryEntity = iterator.next();
                    // 副产品主产品需要关系
                    long orderEntryId = copyResult.getLong("orderentryid");
                    Map<String, Object> processMap = map.get(orderEntryId);
                    String processEntryInfo = "";
                    if (processEntryInfoMap != null && processMap != null && processMap.get("processentryid") != null && !CadEmptyUtils.isEmpty(processMap.get("processentryid").toString())) {
                        processEntryInfo = processEntryInfoMap.get(Long.parseLong(processMap.get("processentryid").toString()));
                    }
                    // A target entry without process information keeps every line of the copied
                    // result.
                    if (CadEmptyUtils.isEmpty(processEntryInfo)) {
                        continue;
                    }
                    String[] split = processEntryInfo.split("@");
                    Long processEntryId = Long.parseLong(split[0]);
                    int processSeq = Integer.parseInt(split[1]);
                    int operationNo = Integer.parseInt(split[2]);

                    // Lines of the target's own process entry are kept. Other lines are dropped
                    // when their processseq is empty or greater than the target's, or when their
                    // operationno is greater than the target's. For "101@2@30", a line with seq 3
                    // is dropped, a line with seq 2 and op 20 is kept, and a line with seq 1 and
                    // op 40 is dropped.
                    if (!processEntryId.equals(entryEntity.getLong("manftechentryid"))) {
                        if (CadEmptyUtils.isEmpty(entryEntity.getString("processseq"))) {
                            iterator.remove();
                        } else if (Integer.parseInt(entryEntity.getString("processseq")) > processSeq) {
                            iterator.remove();
                        } else if (Integer.parseInt(entryEntity.getString("operationno")) > operationNo) {
                            iterator.remove();
                        }
                    }
                }
                // A copy with no lines left is neither saved nor counted in keycolIds or
                // planEntryIds.
                if(entryEntitys.size()==0){
                    continue;
                }
                planResults.add(copyResult);

                keycolIds.add(copyResult.getLong("keycolid"));
                planEntryIds.add(copyResult.getLong("orderentryid"));
            }
            SaveServiceHelper.save(planResults.toArray(new DynamicObject[]{}));
        });
        return keycolIds;
    }

    /**
     * 获取计划成本计算结果
     */
    private static DynamicObject[] getPlanCostResult(PlanCostCalcParam param, Date date, Map<Long, Map<String, Object>> paramMap) {
        // Selects result lines together with the reference ids that createEffInfoObj and
        // createMatCostInfoObj read, keeping only results valid at the given date. No sort order
        // is requested.
        QFilter filter = new QFilter("orderentryid", "in", param.getEntryIds());
        filter.and("costtype", "in", param.getCostTypes());
        filter.and("effectdate", "<=", date);
        filter.and("expdate", ">", date);
        String selectFields = "id,billno,orderentryid,org,costtype,material,planqty,outamount,configuredcode," +
                "tracknumber,keycol,keycolid,effectdate,expdate," +
                "entryentity.calcbasis,entryentity.caltype,entryentity.submaterial,entryentity.needqty,entryentity.resource,entryentity.needamount,entryentity.subelement," +
                "entryentity.manftechentryid,entryentity.processseq,entryentity.operationno";
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("sca_plancostcalcresult", selectFields, new QFilter[]{filter});
        return dynamicObjects;
    }

    /**
     * 根据成本类型&工单分录id，查询当前分录生效的计划成本计算结果
     */
    private static DynamicObject[] getPlanCostResult(Set<Long> costTypes, Set<Long> planEntryIds, Date calcDate) {
        // Same validity filter as above, but keyed by cost types and a given entry set. Results
        // are ordered newest first for the per-keycol deduplication in planCostCalcNew.
        QFilter filter = new QFilter("costtype", "in", costTypes);
        filter.and("orderentryid", "in", planEntryIds);
        filter.and("effectdate", "<=", calcDate);
        filter.and("expdate", ">", calcDate);
        String selectFields = "id,billno,orderentryid,org,costtype,material,planqty,outamount,configuredcode," +
                "tracknumber,keycol,keycolid,effectdate,expdate," +
                "entryentity.calcbasis,entryentity.caltype,entryentity.submaterial,entryentity.needqty,entryentity.resource,entryentity.needamount,entryentity.subelement," +
                "entryentity.manftechentryid,entryentity.processseq,entryentity.operationno";
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("sca_plancostcalcresult", selectFields, new QFilter[]{filter},"createtime desc");
        return dynamicObjects;
    }

    /**
     * 以成本类型&分录id作为查询条件，已存在计划成本计算结果，返回已经生成计算结果的单据分录id
     */
    private static Set<Long> getExistResultEntryIds(Set<Long> costTypes, Set<Long> entryIds, Date calcDate) {
        // Returns the distinct orderentryid values that have a result valid at calcDate for any of
        // the given cost types.
        QFilter filter = new QFilter("costtype", "in", costTypes);
        filter.and("orderentryid", "in", entryIds);
        filter.and("effectdate", "<=", calcDate);
        filter.and("expdate", ">", calcDate);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("sca_plancostcalcresult", "orderentryid", new QFilter[]{filter});
        return DynamicObjectHelper.getIdSet(dynamicObjects, "orderentryid");
    }

    /**
     * 生效卷算结果对象，模式为非自循环
     */
    private static DynamicObject createEffInfoObj(DynamicObject planDynamicObj, String processEntryInfo, Date effectDate) {
        // Header of the effective result: open-ended expiry, rootnode set to the source result's
        // id as a string, and key fields copied from the result's keycol reference.
        DynamicObject effInfoObj = BusinessDataServiceHelper.newDynamicObject("cad_calceffectiveresult");
        effInfoObj.set("effectdate", effectDate);
        effInfoObj.set("expdate", DateUtils.getDeFaultExpDate());
        effInfoObj.set("costtype", planDynamicObj.getLong("costtype.id"));
        effInfoObj.set("material", planDynamicObj.getLong("material.id"));
        effInfoObj.set("auxproperty", planDynamicObj.getLong("keycolid.auxproperty.id"));
        effInfoObj.set("lot", planDynamicObj.getString("keycolid.lot"));
        effInfoObj.set("configuredcode", planDynamicObj.getLong("configuredcode.id"));
        effInfoObj.set("tracknumber", planDynamicObj.getLong("tracknumber.id"));
        effInfoObj.set("rootnode", planDynamicObj.getString("id"));
        effInfoObj.set("keycol", planDynamicObj.getString("keycol"));
        effInfoObj.set("keycolid", planDynamicObj.getLong("keycolid.id"));
        effInfoObj.set("keycolid_id", planDynamicObj.getLong("keycolid.id"));
        effInfoObj.set("ismaindata", 1);
        effInfoObj.set("isleaf", "0");

        DynamicObjectCollection effInfoObEntry = effInfoObj.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection planEntryEntity = planDynamicObj.getDynamicObjectCollection("entryentity");
        // Maps each subelement on the result lines to its parent element through
        // cad_elementdetail. A subelement with no row there leaves a null element on its line.
        Set<Long> subElements = planEntryEntity.stream().map(r -> r.getLong("subelement.id")).collect(Collectors.toSet());
        // 子元素表找一级元素

        Map<Long, Long> subElementMap = new HashMap<>(subElements.size());
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_elementdetail", "subelement,element", new QFilter[]{new QFilter("subelement", "in", subElements)});
        for (DynamicObject dynamicObject : dynamicObjects) {
            subElementMap.put(dynamicObject.getLong("subelement"), dynamicObject.getLong("element"));
        }

        // 生产入库成本汇总
        BigDecimal totalQty = BigDecimal.ZERO;
        BigDecimal totalStandPrice = BigDecimal.ZERO;
        BigDecimal totalPrice = BigDecimal.ZERO;

        for (DynamicObject planObj : planEntryEntity) {
            BigDecimal qty = BigDecimal.ZERO;
            BigDecimal stdPrice = BigDecimal.ZERO;
            BigDecimal price = BigDecimal.ZERO;

            // Same process filter as in copyPlanCostResults, except that excluded lines are
            // skipped instead of removed.
            if (!CadEmptyUtils.isEmpty(processEntryInfo)) {
                String[] split = processEntryInfo.split("@");
                Long processEntryId = Long.parseLong(split[0]);
                int processSeq = Integer.parseInt(split[1]);
                int operationNo = Integer.parseInt(split[2]);
                if (!processEntryId.equals(planObj.getLong("manftechentryid"))) {
                    if (CadEmptyUtils.isEmpty(planObj.getString("processseq"))) {
                        continue;
                    }
                    if (Integer.parseInt(planObj.getString("processseq")) > processSeq) {
                        continue;
                    }
                    if (Integer.parseInt(planObj.getString("operationno")) > operationNo) {
                        continue;
                    }
                }
            }

            String calcBasis = planObj.getString("calcbasis");
            // Every line is divided by the header's plan quantity, so the amounts become per-unit
            // figures.
            BigDecimal planQty = planDynamicObj.getBigDecimal("planqty");
            // 因新增成本汇总行，汇总行无needamount、needqty，为了防止重复生成子元素，增加此判断
            BigDecimal needAmount = planObj.getBigDecimal("needamount");
            // Lines whose needamount is null, zero or negative produce no row and add nothing to
            // the totals.
            if(needAmount!=null && needAmount.compareTo(BigDecimal.ZERO) > 0){
                // Per-unit figures use scale 10, rounded HALF_UP. With needqty 20,
                // needamount 100 and planqty 10, the result is qty 2, stdprice 10 and price 5. A
                // zero planqty, or a zero needqty (which makes qty 0 before the price division),
                // makes divide throw ArithmeticException.
                qty = planObj.getBigDecimal("needqty").divide(planQty, 10, RoundingMode.HALF_UP);
                stdPrice = needAmount.divide(planQty, 10, RoundingMode.HALF_UP);
                price = stdPrice.divide(qty, 10, RoundingMode.HALF_UP);

                // The calcbasis picks the row type. "0" gives datatype "2" with a resource, "1"
                // gives datatype "4" and "2" gives datatype "3", both with a submaterial. Any
                // other value produces no row. Only the resource row copies the line's caltype
                // into its calcbasis field.
                if ("0".equals(calcBasis)) {
                    // 按资源
                    DynamicObject dynamicObject = effInfoObEntry.addNew();
                    dynamicObject.set("resource",planObj.getLong("resource.id"));
                    dynamicObject.set("element",subElementMap.get(planObj.getLong("subelement.id")));
                    dynamicObject.set("subelement",planObj.getLong("subelement.id"));
                    dynamicObject.set("datatype", "2");
                    dynamicObject.set("calcbasis", planObj.getString("caltype"));
                    dynamicObject.set("qty", qty);
                    dynamicObject.set("price", price);
                    dynamicObject.set("stdprice", stdPrice);
                }else if("1".equals(calcBasis)){
                    //按自循环
                    DynamicObject sumDynamicObj = effInfoObEntry.addNew();
                    sumDynamicObj.set("element",subElementMap.get(planObj.getLong("subelement.id")));
                    sumDynamicObj.set("subelement",planObj.getLong("subelement.id"));
                    sumDynamicObj.set("qty", qty);
                    sumDynamicObj.set("price", price);
                    sumDynamicObj.set("stdprice", stdPrice);
                    sumDynamicObj.set("submaterial",planObj.getLong("submaterial.id"));
                    sumDynamicObj.set("datatype", "4");
                }else if("2".equals(calcBasis)){
                    //按材料
                    DynamicObject dynamicObject = effInfoObEntry.addNew();
                    dynamicObject.set("element",subElementMap.get(planObj.getLong("subelement.id")));
                    dynamicObject.set("subelement",planObj.getLong("subelement.id"));
                    dynamicObject.set("qty", qty);
                    dynamicObject.set("price", price);
                    dynamicObject.set("stdprice", stdPrice);
                    dynamicObject.set("submaterial",planObj.getLong("submaterial.id"));
                    dynamicObject.set("datatype", "3");
                }

                // Totals include only resource and self-loop rows; material rows (datatype "3")
                // are left out. For example, rows with stdprice 10, 4 and material 6 give a total
                // stdprice of 14.
                if ("0".equals(calcBasis) || "1".equals(calcBasis)) {
                    totalQty = totalQty.add(qty);
                    totalStandPrice = totalStandPrice.add(stdPrice);
                    totalPrice = totalPrice.add(price);
                }
            }
        }

        // 行为合计数据
        DynamicObject totalDynamicObject = effInfoObEntry.addNew();
        totalDynamicObject.set("element", ElementConstant.MATERIAL_ID);
        totalDynamicObject.set("subelement", 773175233367685120L);
        totalDynamicObject.set("qty", totalQty);
        totalDynamicObject.set("price", totalPrice);
        totalDynamicObject.set("stdprice", totalStandPrice);
        totalDynamicObject.set("datatype", "1");
        return effInfoObj;
    }

    /**
     * 物料成本信息，模式为非自循环
     */
    private static DynamicObject createMatCostInfoObj(DynamicObject planDynamicObj, DynamicObject effInfoObj, Date effectDate) {
        // The id is generated up front because the effective result stores it in matcostid before
        // either record is saved. The record is created already enabled and with status "C", and
        // its creator, modifier and auditor are set to user id 1.
        Date now = new Date();
        DynamicObject matCostInfoOb = BusinessDataServiceHelper.newDynamicObject("cad_matcostinfo");
        matCostInfoOb.set("id", ID.genLongId());
        matCostInfoOb.set("costtype", planDynamicObj.getLong("costtype.id"));
        matCostInfoOb.set("currency", planDynamicObj.getLong("costtype.currency.id"));
        matCostInfoOb.set("material", planDynamicObj.getLong("material.id"));
        matCostInfoOb.set("auxpty", planDynamicObj.getLong("keycolid.auxproperty.id"));
        matCostInfoOb.set("lot",planDynamicObj.getString("keycolid.lot"));
        matCostInfoOb.set("configuredcode", planDynamicObj.getLong("configuredcode.id"));
        matCostInfoOb.set("tracknumber", planDynamicObj.getLong("tracknumber.id"));
        matCostInfoOb.set("remark", ResManager.loadKDString("完工入库单“拆分/改制生成”参数开启，执行计划成本计算。","PlanCostCalcHelperExt_3" ,"macc-cad-business",new Object[0]));
        matCostInfoOb.set("datasource", "syscopy");
        matCostInfoOb.set("effectdate", effectDate);
        matCostInfoOb.set("expdate", DateUtils.getDeFaultExpDate());
        matCostInfoOb.set("enable", "1");
        matCostInfoOb.set("status", "C");
        matCostInfoOb.set("keycol",planDynamicObj.getString("keycol"));
        matCostInfoOb.set("keycolid",planDynamicObj.getLong("keycolid.id"));
        matCostInfoOb.set("keycolid_id",planDynamicObj.getLong("keycolid.id"));
        matCostInfoOb.set("creator", 1L);
        matCostInfoOb.set("createtime", now);
        matCostInfoOb.set("modifier", 1L);
        matCostInfoOb.set("modifytime", now);
        matCostInfoOb.set("auditor", 1L);
        matCostInfoOb.set("audittime", now);

        DynamicObjectCollection planEntryEntity = planDynamicObj.getDynamicObjectCollection("entryentity");

        // Rebuilds the subelement-to-element map from the plan result's lines with the same query
        // that createEffInfoObj runs.
        Set<Long> subElements = planEntryEntity.stream().map(r -> r.getLong("subelement.id")).collect(Collectors.toSet());
        // 子元素表找一级元素

        Map<Long, Long> subElementMap = new HashMap<>(subElements.size());
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_elementdetail", "subelement,element", new QFilter[]{new QFilter("subelement", "in", subElements)});
        for (DynamicObject dynamicObject : dynamicObjects) {
            subElementMap.put(dynamicObject.getLong("subelement"), dynamicObject.getLong("element"));
        }

        // key 子要素
        Map<Long, BigDecimal> subElementCostMap = new HashMap<>(20);
        Map<Long, BigDecimal> subStepAmtMap = new HashMap<>(20);
        DynamicObjectCollection effInfoObjects = effInfoObj.getDynamicObjectCollection("entryentity");
        for (DynamicObject effInfoObject : effInfoObjects) {
            String datatype = effInfoObject.getString("datatype");
            if("2".equals(datatype) || "3".equals(datatype)){
                long subElement = effInfoObject.getLong("subelement");
                // 按子要素汇总资源和材料行的标准成本
                if (subElementCostMap.get(subElement) == null) {
                    subElementCostMap.put(subElement, effInfoObject.getBigDecimal("stdprice"));
                } else {
                    subElementCostMap.put(subElement, subElementCostMap.get(subElement).add(effInfoObject.getBigDecimal("stdprice")));
                }
            }

            if("2".equals(datatype) || "4".equals(datatype)){
                long subElement = effInfoObject.getLong("subelement");
                if(subStepAmtMap.get(subElement) == null){
                    subStepAmtMap.put(subElement,effInfoObject.getBigDecimal("stdprice"));
                }else{
                    subStepAmtMap.put(subElement,subStepAmtMap.get(subElement).add(effInfoObject.getBigDecimal("stdprice")));
                }
            }
        }
        // One line is written per subelement in subElementCostMap, numbered from 0 in HashMap
        // iteration order. A subelement that only has self-loop rows gets no line.
        int i = 0;
        DynamicObjectCollection matCostInfoObEntry = matCostInfoOb.getDynamicObjectCollection("entryentity");
        for (Map.Entry<Long, BigDecimal> entry : subElementCostMap.entrySet()) {
            DynamicObject dynamicObject = matCostInfoObEntry.addNew();
            dynamicObject.set("seq", i++);
            if (subElementMap.get(entry.getKey()) != null) {
                dynamicObject.set("element", subElementMap.get(entry.getKey()));
            }
            dynamicObject.set("subelement", entry.getKey());
            dynamicObject.set("standardcost", entry.getValue());
            if(subStepAmtMap.get(entry.getKey()) !=null){
                dynamicObject.set("stepamt",subStepAmtMap.get(entry.getKey()));
            }
        }
        // Links the effective result to this record. The caller must save both, as
        // saveEffMatCostInfo does.
        effInfoObj.set("matcostid", matCostInfoOb.getLong("id"));
        return matCostInfoOb;
    }

    /**
     * 根据工单分录对象构建计算参数
     */
    private static PlanCostCalcParam buildParamByEntryIds(DynamicObjectCollection mftOrderBills) {
        // Groups the entries by their manufacturing org, so the org lookups run once per org
        // rather than once per entry.
        Map<Long, List<DynamicObject>> orgOrderMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : mftOrderBills) {
            orgOrderMap.computeIfAbsent(dynamicObject.getLong("org"), s -> new ArrayList<DynamicObject>()).add(dynamicObject);
        }
        PlanCostCalcParam param = new PlanCostCalcParam();
        for (Map.Entry<Long, List<DynamicObject>> entry : orgOrderMap.entrySet()) {
            Long manuOrg = entry.getKey();
            List<DynamicObject> orderDyos = entry.getValue();

            // getCalcOrgByManuOrg can return null when no accounting org is found.
            Long calcOrg = getCalcOrgByManuOrg(manuOrg);
            // 根据生产组织找到核算组织，再由核算组织&生产组织获得成本类型
            Map<Long, Long> hsCostTypeByOrg = CostTypeHelper.getHsCostTypeByOrg(calcOrg, Collections.singleton(manuOrg));
            // An org with no cost type, or whose accounting org has no enabled plan cost setting,
            // leaves all its entries out of the param, so they are not calculated.
            if (hsCostTypeByOrg == null) {
                logger.info("根据生产组织未找到对应的成本类型，生产组织==>{}", manuOrg);
                continue;
            }

            // 根据核算组织判断计划成本参数是否启用
            QFilter configFilter = new QFilter("org", "=", calcOrg);
            configFilter.and("isplancost", "=", "1");
            configFilter.and("enable", "=", "1");
            // Only whether a matching setting exists matters; the selected filter_tag is not read.
            DynamicObjectCollection planConfigs = QueryServiceHelper.query("cad_plancost_setting", "filter_tag", new QFilter[]{configFilter});
            if (CadEmptyUtils.isEmpty(planConfigs)) {
                logger.info("当前核算组织未启用计划成本，暂时跳过，核算组织==>{}", calcOrg);
                continue;
            }
            // Entry ids, cost types and org ids are collected into sets that belong to the param,
            // so repeated values collapse.
            for (DynamicObject orderDyo : orderDyos) {
                param.getEntryIds().add(orderDyo.getLong("entryid"));
                param.getCostTypes().add(hsCostTypeByOrg.get(manuOrg));
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("org", calcOrg);
                jsonObject.put("accountcosttype", hsCostTypeByOrg.get(manuOrg));
                jsonObject.put("billno", orderDyo.getString("billno"));
                jsonObject.put("seq", orderDyo.get("seq"));
                jsonObject.put("entryid", orderDyo.getLong("entryid"));
                jsonObject.put("releasedate", orderDyo.getDate("transmittime"));
                // 增加条目关键字段内容，为了后续生成keycol
                jsonObject.put("material", orderDyo.getLong("material"));
                jsonObject.put("auxproperty", orderDyo.getLong("auxproperty"));
                jsonObject.put("lot", orderDyo.getString("lot"));

                // Main product entries, which have an empty pid, are keyed by their own id, and
                // child entries by their pid. A child therefore replaces a main product stored
                // under the same key when it is processed later.
                if (CadEmptyUtils.isEmpty(orderDyo.getLong("pid"))) {
                    param.getManuEntryIdJsonObjectMap().put(orderDyo.getLong("entryid"), jsonObject);
                } else{
                    param.getManuEntryIdJsonObjectMap().put(orderDyo.getLong("pid"), jsonObject);
                }
                param.getOrgIds().add(calcOrg);
            }
        }
        return param;
    }

    /**
     * 查询工单分录信息
     */
    private static DynamicObjectCollection getMftOrderBills(Set<Long> manuEntryIds) {
        // Returns one row per order tree entry. material is the master id, which matches what
        // CalcKeyHelper receives when keycols are rebuilt.
        QFilter filter = new QFilter("treeentryentity.id", "in", manuEntryIds);
        return QueryServiceHelper.query("pom_mftorder",
                "org,billno,treeentryentity.id entryid,treeentryentity.pid pid,treeentryentity.seq seq,treeentryentity.transmittime as transmittime"
                        + ",treeentryentity.material.masterid as material,treeentryentity.auxproperty as auxproperty,treeentryentity.batchno as lot", new QFilter[]{filter});
    }

    /**
     * Returns the manufacturing org itself when it has both functions. Otherwise it returns the
     * company mapping's org, then the first delegating org, and null when neither exists.
     */
    private static Long getCalcOrgByManuOrg(Long manuOrg) {
        Long calcOrg = 0L;
        // 生产组织同时具备核算职能和生产职能时，直接作为核算组织
        Boolean account = OrgUnitServiceHelper.checkOrgFunction(manuOrg, "10");
        Boolean produce = OrgUnitServiceHelper.checkOrgFunction(manuOrg, "04");
        if (account && produce) {
            calcOrg = manuOrg;
        } else {
            // 优先取生产组织所属公司对应的核算组织，否则取委托关系中的第一个核算组织
            Map<Long, Long> corpCalOrg = OrgHelper.getCompanyByOrgAndCorporation(manuOrg);
            // Falls back to the first delegating org only when the company mapping has no entry
            // for this org.
            if (!corpCalOrg.isEmpty() && null != corpCalOrg.get(manuOrg)) {
                calcOrg = corpCalOrg.get(manuOrg);
            } else {
                List<Long> fromOrgs = OrgUnitServiceHelper.getFromOrgs("04", manuOrg, "10", false);
                if (fromOrgs.isEmpty()) {
                    return null;
                }
                calcOrg = fromOrgs.get(0);
            }
        }
        return calcOrg;
    }
}
