/*
 * Provides static helpers for cost collection configuration bills (cad_costcollectconfig) and the
 * plans (cad_costconfigplan) that list them in their configinfoentity rows. The helpers cover
 * deleting configs, copying a config, evaluating mapping formulas, resolving a cost center from a
 * source bill, and running a transfer plugin. Deleting config rows from a form takes two calls.
 * deleteEntry checks the selected rows and stores the config ids to delete in the page cache under
 * deleteConfigId. realDeleteEntry later reads those ids and deletes the bills. Both delete paths
 * refuse the delete when a config is locked by a user or is referenced through the collconfig
 * field of the plan's cost bill entity.
 */
package kd.macc.cad.business.config.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.BinaryExpr;
import kd.bos.formula.excel.CompoundId;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FunCall;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.business.config.engine.CollConifgContext;
import kd.macc.cad.business.config.plugin.ITargetBillTransfer;
import kd.macc.cad.business.config.plugin.ITargetBillTransferForEca;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.PermissionHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.EntityUtil;

/**
 * 成本归集配置公共方法类
 */
public class CostConfigService {

    /**
     * Shared logger; only the two doTransferForPlugin overloads write to it, when loading or
     * running a plugin fails.
     */
    private static Log logger = LogFactory.getLog(CostConfigService.class);

    /**
     * 根据选中的方案单据ID集合，删除方案对应的所有配置
     *
     * @param e       操作事件对象
     * @param listOrgId 当前列表中选中的组织ID
     * @param ids     选中的方案单据ID集合
     * @param view    正常界面显示对象
     */
    public static void delCostConfigByPlanBillIds(BeforeDoOperationEventArgs e, Long listOrgId, Set<Long> ids, IFormView view) {
        // Only one plan may be deleted at a time, because org, cost bill, method and dimension are
        // read from the first query row and apply to the whole selection.
        if (ids.size() != 1) {
            e.setCancel(true);
            String tips = ResManager.loadKDString("删除时仅能选择一张单据。", "CostConfigService_0", "macc-cad-business");
            view.showTipNotification(tips);
            return;
        }
        QFilter filter = new QFilter("id", "in", ids);
        // Preset plans are filtered out, so selecting only a preset plan gives no rows and the
        // method returns without cancelling.
        filter.and(new QFilter("preset", "=", Boolean.FALSE));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper
                .query("cad_costconfigplan", "costbill,calmethod,costcalcdimension,preset,org,configinfoentity.costconfig as configid,configinfoentity.costconfig.number as confignumber", new QFilter[]{filter});
        if (CadEmptyUtils.isEmpty(dynamicObjects)){
            return;
        }
        long org = dynamicObjects.get(0).getLong("org");
        // A plan whose org is 0 is refused.
        if (0 == org){
            e.setCancel(true);
            String tips = ResManager.loadKDString("当前方案不允许删除。", "CostConfigService_1", "macc-cad-business");
            view.showTipNotification(tips);
            return;
        }
        // The plan's creating org must equal the org the list is filtered by; otherwise the
        // operation is cancelled.
        if (org != listOrgId){
            e.setCancel(true);
            String tips = ResManager.loadKDString("创建组织与查询组织不一致，不允许删除。",
                    "CostConfigService_2", "macc-cad-business");
            view.showTipNotification(tips);
            return;
        }
        Set<Long> configIds = new HashSet<>(10);
        Map<Long, Set<String>> isLockConfigsMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            // An entry row with no config gives id 0; such ids are also stripped from the set
            // further down.
            long configId = dynamicObject.getLong("configid");
            if (CadEmptyUtils.isEmpty(configId)){
                continue;
            }
            configIds.add(configId);
            // The network-control lock for the config bill tells whether someone is editing it;
            // when a lock exists, its userid is used to group the config numbers by locking user.
            Map<String, String> lockInfo = PermissionHelper.getLockInfo(String.valueOf(configId), "default_netctrl","cad_costcollectconfig");
            if (CadEmptyUtils.isEmpty(lockInfo)){
                continue;
            }
            isLockConfigsMap.computeIfAbsent(Long.parseLong(String.valueOf(lockInfo.get("userid"))), key -> new HashSet<>())
                    .add(dynamicObject.getString("confignumber"));
        }
        // Ids of 0 are removed so they are never used in the reference check or passed to the
        // delete.
        configIds.remove(0L);
        // 当前有加锁配置，不允许删除
        if (!CadEmptyUtils.isEmpty(isLockConfigsMap)){
            String tips = "";
            // The lock holders' ids are turned into display names with one query; if an id has no
            // matching user, the message shows null for the name.
            DynamicObjectCollection userInfos = QueryServiceHelper
                    .query("bos_usergroup_user", "id,name", new QFilter[]{new QFilter("id", "in", isLockConfigsMap.keySet())});
            Map<Long, String> userInfoMap = new HashMap<>(16);
            for (DynamicObject user : userInfos) {
                userInfoMap.put(user.getLong("id"), user.getString("name"));
            }
            for (Map.Entry<Long, Set<String>> lockConfig : isLockConfigsMap.entrySet()) {
                Long user = lockConfig.getKey();
                Set<String> confgNums = lockConfig.getValue();
                String numberStr = "";
                // Numbers are joined as bracketed items with a separator; a user locking C1 and C2
                // gives the two bracketed numbers joined, and each user's sentence is then
                // appended to tips after a semicolon.
                for (String confgNum : confgNums) {
                    if (CadEmptyUtils.isEmpty(numberStr)){
                        numberStr = "【" + confgNum + "】";
                    } else {
                        numberStr += "、" + "【" + confgNum + "】";
                    }
                }
                if (CadEmptyUtils.isEmpty(tips)){
                    tips = String.format(ResManager.loadKDString("%1$s正在编辑配置单%2$s。", "CostConfigService_7", "macc-cad-business"),
                            userInfoMap.get(user), numberStr);
                } else {
                    tips += "；" + String.format(ResManager.loadKDString("%1$s正在编辑配置单%2$s。", "CostConfigService_7", "macc-cad-business"),
                            userInfoMap.get(user), numberStr);
                }
            }
            // Any lock cancels the whole operation, even if only one of the plan's configs is
            // locked.
            if (!CadEmptyUtils.isEmpty(tips)){
                String showTips = String.format(ResManager.loadKDString("%s删除失败。", "CostConfigService_8", "macc-cad-business"), tips);
                e.setCancel(true);
                view.showTipNotification(showTips);
                return;
            }
        }
        // A plan with no real config entries needs no reference check or config deletion, so the
        // operation continues without further work.
        if (configIds.isEmpty()) {
            return;
        }
        String costBill = dynamicObjects.get(0).getString("costbill");
        String calMethod = dynamicObjects.get(0).getString("calmethod");
        Long dimension = dynamicObjects.get(0).getLong("costcalcdimension");
        // The cost bill entity stored on the plan is the one searched for references through its
        // collconfig field.
        boolean configBillIsRef = configBillIsRef(costBill, configIds);
        if (configBillIsRef) {
            e.setCancel(true);
            String tips = ResManager.loadKDString("当前配置单已被引用，删除失败。",
                    "CostConfigService_5", "macc-cad-business");
            view.showTipNotification(tips);
        } else {
            long  rootOrgId =  OrgUnitServiceHelper.getRootOrgId();
            // When the plan belongs to the root org, the preset plan with org 0 that matches this
            // plan's cost bill, method, dimension and app has its org set to the root org and is
            // saved.
            if (org == rootOrgId){
                QFilter reFilter = new QFilter("org", "=", 0L);
                reFilter.and("preset", "=", true);
                reFilter.and("costbill", "=", costBill);
                reFilter.and("calmethod", "=", calMethod);
                reFilter.and("costcalcdimension", "=", dimension);
                reFilter.and("appnum",  "=", view.getFormShowParameter().getAppId());
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_costconfigplan", "id", new QFilter[]{reFilter});
                if (dynamicObject != null) {
                    long id = dynamicObject.getLong("id");
                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("cad_costconfigplan");
                    DynamicObject result = BusinessDataServiceHelper.loadSingle(id, mainEntityType);
                    result.set("org", rootOrgId);
                    SaveServiceHelper.save(new DynamicObject[]{result});
                }
            }

            // 删配置单
            EntityUtil.deleteBill(configIds, "cad_costcollectconfig");
        }
    }

    /***
     * 复制配置单
     * @param selOrg 当前组织
     * @param id 配置单id
     * @return 新配置单id
     */
    public static Long copyConfigBill(long selOrg, long id) {
        // Loads the full bill so that entries and field mappings are cloned along with the header.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("cad_costcollectconfig");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, mainEntityType);
        Date nowTime = new Date();
        if (dynamicObject != null) {
            long currUserId = RequestContext.get().getCurrUserId();
            CloneUtils cloneUtils = new CloneUtils(true, true);
            // The clone is saved as a new bill below, and its id is read back from the save
            // result.
            DynamicObject newDataEntity = (DynamicObject) cloneUtils.clone(dynamicObject);
            // One number is requested from the coding rule of the config entity, using the login
            // org; the first element of the returned array becomes the copy's number.
            String[] batchNumber = CodeRuleServiceHelper.getBatchNumber("cad_costcollectconfig", newDataEntity,RequestContext.get().getLoginOrg(), 1);
            newDataEntity.set("number", batchNumber[0]);
            newDataEntity.set("creator", currUserId);
            newDataEntity.set("creator_id", currUserId);
            newDataEntity.set("createtime", nowTime);
            newDataEntity.set("modifier", currUserId);
            newDataEntity.set("modifier_id", currUserId);
            newDataEntity.set("modifytime", nowTime);
            // Both the reference field and its _id companion are set, for creator, modifier and
            // org, so the object and the id agree.
            newDataEntity.set("org", selOrg);
            newDataEntity.set("org_id", selOrg);
            newDataEntity.set("preset", false);
            newDataEntity.set("remark",null);
            // Must run after org is set, because the cost account lookup uses the target org.
            fillCostAccount(newDataEntity, dynamicObject, selOrg);
            Object[] save = SaveServiceHelper.save(new DynamicObject[]{newDataEntity});
            DynamicObject[] result = (DynamicObject[]) (Object[]) save;
            // Returns null when the source bill is missing or the save returned no objects.
            if (result.length > 0) {
                return result[0].getLong("id");
            }
        }
        return null;
    }

    /**
     * 删除分录行
     *
     * @param model   当前数据模型对象
     * @param view    正常界面显示对象
     * @param e       操作事件对象
     */
    public static void deleteEntry(IDataModel model, IFormView view, BeforeDoOperationEventArgs e) {
        // The entry collection is read from the model, but the selected rows come from the grid
        // control, so the two must stay in step.
        DynamicObjectCollection configInfoEntity = model.getDataEntity(true).getDynamicObjectCollection("configinfoentity");
        EntryGrid entry = view.getControl("configinfoentity");
        if (CadEmptyUtils.isEmpty(entry.getSelectRows())) {
            return;
        }
        List<Integer> selectRows = new ArrayList<>(10);
        for (int selectRow : entry.getSelectRows()) {
            selectRows.add(selectRow);
        }
        Set<Long> configIds = new HashSet<>(10);
        Map<Long, Set<String>> isLockConfigsMap = new HashMap<>(10);
        for (DynamicObject dynamicObject : configInfoEntity) {
            // seq is 1-based and grid row indexes are 0-based, so a selected row index of 2
            // matches the entry whose seq is 3.
            if (selectRows.contains(dynamicObject.getInt("seq") - 1)) {
                // A selected row with no config adds id 0, which is removed right after the loop.
                configIds.add(dynamicObject.getLong("costconfig.id"));
                Map<String, String> lockInfo = PermissionHelper.getLockInfo(dynamicObject.getString("costconfig.id"), "default_netctrl","cad_costcollectconfig");
                if (CadEmptyUtils.isEmpty(lockInfo)){
                    continue;
                }
                isLockConfigsMap.computeIfAbsent(Long.parseLong(String.valueOf(lockInfo.get("userid"))), key -> new HashSet<>())
                        .add(dynamicObject.getString("costconfig.number"));
            }
        }
        configIds.remove(0L);
        // 当前有加锁配置，不允许删除
        if (!CadEmptyUtils.isEmpty(isLockConfigsMap)){
            String tips = "";
            DynamicObjectCollection userInfos = QueryServiceHelper
                    .query("bos_usergroup_user", "id,name", new QFilter[]{new QFilter("id", "in", isLockConfigsMap.keySet())});
            Map<Long, String> userInfoMap = new HashMap<>(16);
            for (DynamicObject user : userInfos) {
                userInfoMap.put(user.getLong("id"), user.getString("name"));
            }
            for (Map.Entry<Long, Set<String>> lockConfig : isLockConfigsMap.entrySet()) {
                Long user = lockConfig.getKey();
                Set<String> confgNums = lockConfig.getValue();
                String numberStr = "";
                for (String confgNum : confgNums) {
                    if (CadEmptyUtils.isEmpty(numberStr)){
                        numberStr = "【" + confgNum + "】";
                    } else {
                        numberStr += "、" + "【" + confgNum + "】";
                    }
                }
                if (CadEmptyUtils.isEmpty(tips)){
                    tips = String.format(ResManager.loadKDString("%1$s正在编辑配置单%2$s。", "CostConfigService_7", "macc-cad-business"),
                            userInfoMap.get(user), numberStr);
                } else {
                    tips += "；" + String.format(ResManager.loadKDString("%1$s正在编辑配置单%2$s。", "CostConfigService_7", "macc-cad-business"),
                            userInfoMap.get(user), numberStr);
                }
            }
            if (!CadEmptyUtils.isEmpty(tips)){
                String showTips = String.format(ResManager.loadKDString("%s删除失败。", "CostConfigService_8", "macc-cad-business"), tips);
                e.setCancel(true);
                view.showTipNotification(showTips);
                return;
            }
        }
        DynamicObject costBill = (DynamicObject) model.getDataEntity().get("costbill");
        // If the form has no cost bill, the id passed is null and getConfigBillRef returns an
        // empty map, so the reference check passes.
        Map<Long,String> configBillRefMap = getConfigBillRef(costBill == null ? null : costBill.getString("id"), configIds);
        if (!CadEmptyUtils.isEmpty(configBillRefMap)) {
            // Each referenced config number is put in brackets and joined, so the message names
            // every config that blocks the delete.
            String numberStr = "";
            for (Map.Entry<Long, String> configBillRef : configBillRefMap.entrySet()) {
                String number = configBillRef.getValue();
                if (CadEmptyUtils.isEmpty(numberStr)){
                    numberStr = "【"+number+"】";
                } else {
                    numberStr += "、"+"【"+number+"】";
                }
            }
            e.setCancel(true);
            String tips = String.format(ResManager.loadKDString("配置单%s已被引用，删除失败。", "CostConfigService_6",
                    "macc-cad-business"), numberStr);
            view.showTipNotification(tips);
        } else {
            IPageCache pageCache = view.getPageCache();
            // Nothing is deleted yet; the ids are stored as JSON so realDeleteEntry can delete the
            // bills after the row removal has gone through.
            pageCache.put("deleteConfigId", SerializationUtils.toJsonString(configIds));
        }

    }

    /**
     * 删除缓存中记录的待删除配置单
     *
     * @param view  正常界面显示对象
     */
    public static void realDeleteEntry(IFormView view) {
        IPageCache pageCache = view.getPageCache();
        String deleteConfigIdStr = pageCache.get("deleteConfigId");
        // Without a prior successful deleteEntry there is no cached value, and this does nothing.
        if (CadEmptyUtils.isEmpty(deleteConfigIdStr)) {
            return;
        }
        Set<Long> delConfigIdSet = SerializationUtils.fromJsonString(deleteConfigIdStr, Set.class);
        if (CadEmptyUtils.isEmpty(delConfigIdSet)) {
            return;
        }
        // The ids come back from JSON with an untyped Set, then go straight to the bill delete.
        EntityUtil.deleteBill(delConfigIdSet, "cad_costcollectconfig");
        // The cached ids are replaced with null so a later call does not delete the same configs
        // again.
        pageCache.put("deleteConfigId", null);
    }

    /**
     * 查看单据中是否有被配置引用
     *
     * @param sourceBillId 单据标识
     * @param ids          配置单ID集合
     * @return boolean 是否被引用
     */
    public static boolean configBillIsRef(String sourceBillId, Set<Long> ids) {
        // sourceBillId is an entity key such as a cost bill form id, not a record id; its metadata
        // is checked for a collconfig property before querying.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(sourceBillId);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        boolean configIdExist = false;
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            if ("collconfig".equals(name)) {
                configIdExist = true;
                break;
            }
        }
        // An entity without a collconfig field cannot reference configs, so false is returned
        // without a query.
        if (!configIdExist) {
            return configIdExist;
        }
        QFilter idFilter = new QFilter("collconfig", "in", ids);
        return QueryServiceHelper.exists(sourceBillId, new QFilter[]{idFilter});
    }

    /**
     * Works like configBillIsRef but returns the referenced configs as id-to-number pairs. The map
     * is empty when the entity key or ids are empty, or when the entity has no collconfig field;
     * several referencing rows for one config collapse into one map key.
     */
    public static Map<Long,String> getConfigBillRef(String sourceBillId, Set<Long> ids) {
        Map<Long, String> configBillRefMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(sourceBillId) || CadEmptyUtils.isEmpty(ids)) {
            return configBillRefMap;
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(sourceBillId);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        boolean configIdExist = false;
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            if ("collconfig".equals(name)) {
                configIdExist = true;
                break;
            }
        }
        if (configIdExist) {
            QFilter idFilter = new QFilter("collconfig", "in", ids);
            DynamicObjectCollection configRefDyos = QueryServiceHelper.query(sourceBillId, "collconfig.id collconfig,collconfig.number collconfignumber", new QFilter[]{idFilter});
            for (DynamicObject configRefDyo : configRefDyos) {
                configBillRefMap.put(configRefDyo.getLong("collconfig"), configRefDyo.getString("collconfignumber"));
            }
        }
        return configBillRefMap;
    }

    /**
     * 执行EXCEL公式
     */
    public static Object execExcelFormula(DynamicObject bizBill, String formulaStr, Set<String> formulaFields) {
        // Returns null when the bill, the formula JSON or the field set is empty.
        Map<String, Object> variableMap = new HashMap<>(16);
        if (bizBill == null || CadEmptyUtils.isEmpty(formulaStr) || CadEmptyUtils.isEmpty(formulaFields)) {
            return null;
        }
        // formulaStr is a serialized CRFormula; only its expression text is evaluated.
        CRFormula formulaObj = SerializationUtils.fromJsonString(formulaStr, CRFormula.class);

        String expression = formulaObj.getExpression();
        for (String formulaField : formulaFields) {
            // Each field name becomes a variable holding the bill's current value, so the names
            // must match the identifiers in the expression, for example the field set produced by
            // getFormulaField.
            variableMap.put(formulaField, bizBill.get(formulaField));
        }
        Object formulaRs = FormulaEngine.execExcelFormula(expression, variableMap);
        return formulaRs;
    }

    /**
     * Builds, for each target cost field, the set of source fields its formulas read. Only mapping
     * rows with selectvalue "1" and a non-empty formula are used, and rows that map to the same
     * cost field have their field sets merged.
     */
    public static Map<String, Set<String>> getFormulaFieldMap(DynamicObject config) {
        Map<String, Set<String>> fieldsMap = new HashMap<>(16);
        if (config == null) {
            return fieldsMap;
        }
        DynamicObjectCollection mappingEntryEntity = config.getDynamicObjectCollection("fieldmapentity");
        for (DynamicObject mapping : mappingEntryEntity) {
            String formula = mapping.getString("formula");
            if ("1".equals(mapping.getString("selectvalue")) && !CadEmptyUtils.isEmpty(formula)) {
                Set<String> formulaField = getFormulaField(formula);
                fieldsMap.computeIfAbsent(mapping
                        .getString("costfield"), key -> new HashSet<>()).addAll(formulaField);
            }
        }
        return fieldsMap;
    }

    /**
     * 获取公式涉及到的字段
     */
    public static Set<String> getFormulaField(String formulaStrJson) {
        // Returns an empty set for empty input.
        Set<String> fields = new HashSet<>(16);
        if (CadEmptyUtils.isEmpty(formulaStrJson)) {
            return fields;
        }
        CRFormula formula = SerializationUtils.fromJsonString(formulaStrJson, CRFormula.class);
        String expression = formula.getExpression();
        // The expression is parsed and walked, not evaluated.
        Expr expr = FormulaEngine.parseFormula(expression);
        // A top-level binary expression is walked recursively. A function call contributes
        // identifiers and binary sub-expressions from its direct parameters. Any other top-level
        // expression type adds no fields.
        if (expr instanceof BinaryExpr) {
            Set<String> formulaFieldByBinaryExpr = getFormulaFieldByBinaryExpr((BinaryExpr) expr);
            fields.addAll(formulaFieldByBinaryExpr);
        } else if (expr instanceof FunCall) {
            Expr[] params = ((FunCall) expr).getParams();
            if (CadEmptyUtils.isEmpty(params)) {
                return fields;
            }
            for (Expr param : params) {
                if (param instanceof CompoundId) {
                    // The identifier's string form is used as the field name, which
                    // execExcelFormula later uses as the variable key.
                    fields.add(((CompoundId) param).toString());
                } else if (param instanceof BinaryExpr) {
                    Set<String> formulaFieldByBinaryExpr = getFormulaFieldByBinaryExpr((BinaryExpr) param);
                    fields.addAll(formulaFieldByBinaryExpr);
                }
            }
        }
        return fields;
    }

    /**
     * 获取二元表达式中涉及到的字段
     */
    private static Set<String> getFormulaFieldByBinaryExpr(Expr expr) {
        // Recursively collects identifiers from both sides of a binary expression. For an
        // expression parsed as nested binary nodes, such as a + b * c, it returns {a, b, c}.
        // Operands that are neither identifiers nor binary expressions, such as function calls or
        // constants, are skipped.
        Set<String> fields = new HashSet<>(16);
        if (expr == null) {
            return fields;
        }
        if (expr instanceof CompoundId) {
            fields.add(((CompoundId) expr).toString());
            return fields;
        }
        if (expr instanceof BinaryExpr) {
            BinaryExpr binaryExpr = (BinaryExpr) expr;
            if (binaryExpr.getLeft() instanceof CompoundId) {
                fields.add(((CompoundId) binaryExpr.getLeft()).toString());
            } else if (binaryExpr.getLeft() instanceof BinaryExpr) {
                fields.addAll(getFormulaFieldByBinaryExpr(binaryExpr.getLeft()));
            }
            if (binaryExpr.getRight() instanceof CompoundId) {
                fields.add(((CompoundId) binaryExpr.getRight()).toString());
            } else if (binaryExpr.getRight() instanceof BinaryExpr) {
                fields.addAll(getFormulaFieldByBinaryExpr(binaryExpr.getRight()));
            }
        }
        return fields;
    }

    /**
     * Tries each comma-separated source field in order and returns the first cost center found, or
     * null. A field whose name contains a cost-center spelling is read as a cost center id and
     * loaded from cache. A field containing workcenter is looked up by date in the work centre
     * list keyed by srcCostCenterSourceData. Every other field falls through to getCostCenter,
     * which uses that field's own value.
     */
    public static DynamicObject getCostCenterBySrcBill(DynamicObject bizBill, String sourceField, Map<String, List<DynamicObject>> costCenterSourceDataMap, Object srcCostCenterSourceData,
                                                       String sourceDateFiled, Map<String, String> costCenterTypeAndSourceFieldMap) {
        DynamicObject costCenter = null;
        if (CadEmptyUtils.isEmpty(sourceField)) {
            return null;
        }
        String[] splitCostCenterField = sourceField.split(",");
        for (String splitCostCenter : splitCostCenterField) {
            if (CadEmptyUtils.isEmpty(splitCostCenter)) {
                continue;
            }
            if ((splitCostCenter.contains("costcenter") || splitCostCenter.contains("costcentrer")
                    || splitCostCenter.contains("cost_center"))) {
                // A null field value is replaced by 0L before the cached load.
                Object costCenterId = bizBill.get(splitCostCenter) == null ? 0L : bizBill.get(splitCostCenter);
                if (!CadEmptyUtils.isEmpty(String.valueOf(costCenterId))) {
                    costCenter = BusinessDataServiceHelper.loadSingleFromCache(costCenterId, EntityMetadataCache.getDataEntityType("bos_costcenter"));
                }
            } else {
                if (splitCostCenter.contains("workcenter") && srcCostCenterSourceData!=null) {
                    // Without a configured date field the current time is used, so the match
                    // depends on when the collection runs.
                    Date bizDate = CadEmptyUtils.isEmpty(sourceDateFiled) ? new Date() : bizBill.getDate(sourceDateFiled);
                    List<DynamicObject> costCenterSourceList = costCenterSourceDataMap.get("mpdm_workcentre@"+srcCostCenterSourceData);
                    costCenter = getCostCenterBySrcBillDate(bizDate, costCenterSourceList);
                }
                // A work-center hit returns at once; on a miss, the same field is still tried
                // through getCostCenter.
                if (costCenter != null) {
                    return costCenter;
                }
                costCenter = getCostCenter(bizBill, splitCostCenter, costCenterSourceDataMap, sourceDateFiled, costCenterTypeAndSourceFieldMap);
            }
            if (costCenter != null) {
                return costCenter;
            }
        }

        return null;
    }

    /**
     * 获取成本中心
     *
     * @param bizBill
     * 单据
     * @param costCenterField
     * 成本中心字段
     * @param costCenterSourceDataMap
     * 成本中心取数表
     * @return 成本中心
     */
    private static DynamicObject getCostCenter(DynamicObject bizBill, String costCenterField, Map<String, List<DynamicObject>> costCenterSourceDataMap, String sourceDateFiled, Map<String, String> costCenterTypeAndSourceFieldMap) {
        // Looks up costCenterSourceDataMap with keys of the form entityKey@value, where value is
        // the bill's field value. A lookup on an entity key of mpdm_workcentre and a value of 100
        // uses the key "mpdm_workcentre@100".
        DynamicObject costCenter = null;
        Object srcCostCenterSourceData=null;
        if (bizBill == null || CadEmptyUtils.isEmpty(costCenterSourceDataMap) || CadEmptyUtils.isEmpty(costCenterField)) {
            return costCenter;
        }
        // For productworkshop, the workshop org under that field is used as the lookup value, not
        // the field itself.
        if ("productworkshop".equals(costCenterField)) {
            srcCostCenterSourceData = bizBill.get(costCenterField+".workshoporg");
        } else {
            srcCostCenterSourceData = bizBill.get(costCenterField);
        }
        // With no configured source type for the field, work centre, admin org and org keys are
        // tried in that order, and the first hit wins.
        if (CadEmptyUtils.isEmpty(costCenterTypeAndSourceFieldMap) || !costCenterTypeAndSourceFieldMap.containsKey(costCenterField)) {
            Date bizDate = CadEmptyUtils.isEmpty(sourceDateFiled) ? new Date() : bizBill.getDate(sourceDateFiled);
            List<DynamicObject> costCenterSourceList = costCenterSourceDataMap.get("mpdm_workcentre@"+srcCostCenterSourceData);
            costCenter = getCostCenterBySrcBillDate(bizDate, costCenterSourceList);
            if (costCenter == null){
                costCenterSourceList = costCenterSourceDataMap.get("bos_adminorg@"+srcCostCenterSourceData);
                costCenter = getCostCenterBySrcBillDate(bizDate, costCenterSourceList);
            }
            if (costCenter == null){
                costCenterSourceList = costCenterSourceDataMap.get("bos_org@"+srcCostCenterSourceData);
                costCenter = getCostCenterBySrcBillDate(bizDate, costCenterSourceList);
            }
        } else {
            String srcType = costCenterTypeAndSourceFieldMap.get(costCenterField);
            Date bizDate = CadEmptyUtils.isEmpty(sourceDateFiled) ? new Date() : bizBill.getDate(sourceDateFiled);
            // With a configured type, only that one key is tried.
            List<DynamicObject> costCenterSourceList = costCenterSourceDataMap.get(srcType+"@"+srcCostCenterSourceData);
            costCenter = getCostCenterBySrcBillDate(bizDate, costCenterSourceList);
        }

        return costCenter;
    }

    /**
     * 按业务日期取生效期间内的成本中心
     */
    public static DynamicObject getCostCenterBySrcBillDate(Date bizDate, List<DynamicObject> costCenterSourceList) {
        // Returns the cost center of the first entry whose validity covers bizDate. Validity
        // includes effectdate and excludes expdate, so an entry valid from time 100 to 200 matches
        // 150 but not 200. Later overlapping entries are ignored.
        DynamicObject costCenter = null;
        if (bizDate == null || CadEmptyUtils.isEmpty(costCenterSourceList)) {
            return null;
        }
        for (DynamicObject costCenterSource : costCenterSourceList) {
            if (costCenterSource.getDate("effectdate").getTime() <= bizDate.getTime()
                    && costCenterSource.getDate("expdate").getTime() > bizDate.getTime()) {
                costCenter = costCenterSource.getDynamicObject("costcenter");
                break;
            }
        }
        return costCenter;
    }

    /**
     * 调用插件完成单据转换
     *
     * @param bizBill                源单
     * @param collConfig             配置单
     * @param fieldMappingEntryColl  配置的字段映射
     * @return DynamicObject 已构造好的目标单对象
     */
    public static DynamicObject doTransferForPlugin(DynamicObject bizBill, DynamicObject collConfig, DynamicObjectCollection fieldMappingEntryColl) {
        // The plugin field holds a fully qualified class name. The class is loaded and created
        // through its public no-argument constructor on every call.
        String policyclass = collConfig.getString("plugin");
        if (CadEmptyUtils.isEmpty(policyclass)) return null;
        try {
            Class<?> transferClass = Class.forName(policyclass);
            ITargetBillTransfer transfer = (ITargetBillTransfer) transferClass.newInstance();
            return transfer.getTargetBill(bizBill, collConfig, fieldMappingEntryColl);
        } catch (Exception e) {
            logger.error("调用插件-源单转换为目标单失败", e);
            return null;
        }
    }

    /**
     * 调用插件完成单据转换
     *
     * @param bizBill                源单
     * @param collConfig             配置单
     * @param fieldMappingEntryColl  配置的字段映射
     * @return DynamicObject 已构造好的目标单对象
     */
    public static DynamicObject doTransferForPlugin(DynamicObject bizBill, DynamicObject collConfig, DynamicObjectCollection fieldMappingEntryColl,CollConifgContext context) {
        // Same as the other overload, but the class must implement ITargetBillTransferForEca, and
        // the collection context is passed on to it.
        String policyclass = collConfig.getString("plugin");
        if (CadEmptyUtils.isEmpty(policyclass)) {
            return null;
        }
        try {
            Class<?> transferClass = Class.forName(policyclass);
            ITargetBillTransferForEca transfer = (ITargetBillTransferForEca) transferClass.newInstance();
            return transfer.getTargetBill(bizBill, collConfig, fieldMappingEntryColl,context);
        } catch (Exception e) {
            logger.error("调用插件-源单转换为目标单失败", e);
            return null;
        }
    }

    /***
     * 复制时处理成本账户和核算账簿字段
     * @param aimBill 目标单据
     * @param copyBill 被复制单据
     * @param copyOrg 组织
     */
    private static void fillCostAccount(DynamicObject aimBill, DynamicObject copyBill, long copyOrg) {
        // The copied bill's cost bill and source bill decide whether a cost account is filled in;
        // the enabled accounts are looked up for the target org and the bill's app.
        String costbill = copyBill.getString("costbill.id");
        String sourcebill = copyBill.getString("sourcebill.id");
        QFilter enabledCostAccountIdsFilter = StartCostHelper.getEnableQfilterByOrg(copyOrg, null,copyBill.getString("appnum"));
        // A limit of -1 is passed, so all matching primary keys are returned.
        List<Object> costAccountIds = QueryServiceHelper.queryPrimaryKeys("cal_bd_costaccount", enabledCostAccountIdsFilter.toArray(), null, -1);
        // A cost account is set only when the org has exactly one enabled account and the config
        // maps cad_mfgfeebill from gl_voucher. Otherwise the values cloned from the source bill
        // stay unchanged.
        if (!CadEmptyUtils.isEmpty(costAccountIds) && costAccountIds.size() == 1){
            if ("cad_mfgfeebill".equals(costbill) && "gl_voucher".equals(sourcebill)) {  //费用核算-凭证
                Long costAccountId = Long.parseLong(costAccountIds.get(0).toString());
                aimBill.set("costaccount",costAccountId);
                aimBill.set("costaccount_id",costAccountId);
                // A zero result from the lookup means no single account book was found.
                Long accountBookId =  getAccountBookByCostAccountId(costAccountId);
                if (!CadEmptyUtils.isEmpty(accountBookId)) {
                    aimBill.set("accountbook",accountBookId);
                    aimBill.set("accountbook_id",accountBookId);
                }
            }
        }
    }

    /**
     * @param costAccountId
     * 成本账户ID
     * @return 核算账簿Id
     */
    private static Long getAccountBookByCostAccountId(Long costAccountId) {
        // Ids are collected in a set so that duplicate rows count once, and a book is returned
        // only when exactly one distinct id is found; otherwise the result is 0L.
        Set<Long> ids = new HashSet<>(5);
        boolean isGroupCostAccount = GroupCostHelper.isGroupCostAccount(costAccountId);
        boolean isEliminPrice = GroupCostHelper.isEliminPrice(costAccountId);
        // A group cost account that also uses elimination pricing takes its book from the group
        // cost setting for that account.
        if (isGroupCostAccount && isEliminPrice){
            DynamicObject groupParam =  QueryServiceHelper.queryOne("cad_grpcostsetting","id,accountbook.id accountbookid", new QFilter[]{new QFilter("costaccount", "=", costAccountId)});
            if (groupParam != null){
                ids.add(groupParam.getLong("accountbookid"));
            }
        } else {
            DynamicObject dynamicObject =  BusinessDataServiceHelper.loadSingle(costAccountId,"cal_bd_costaccount");
            String fields = "id,number,bookstype.accounttype as accounttype";
            // Otherwise, books are searched within the cost account's accounting system, among
            // those whose related-book entries include this cost account.
            QFilter orgQF = new QFilter("accountingsys", "=", dynamicObject.get("calsystem.id"));
            QFilter costaccountQF = new QFilter("b_entry.b_relatebook.fbasedataid", "in", costAccountId);
            QFilter[] qf = {orgQF, costaccountQF};
            DynamicObjectCollection accountBooks = QueryServiceHelper.query("gl_accountbook", fields, qf, "number asc");
            for (DynamicObject book : accountBooks) {
                ids.add(book.getLong("id"));
            }
        }
        if (ids.size() == 1){
            return (Long) ids.iterator().next();
        }
        return 0L;
    }
}
