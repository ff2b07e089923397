/*
 * Manages non-production fee allocation bills through their whole cycle. Import validates
 * dimension fields and left-joins collected manufacturing fee bills with allocation standards,
 * then hands the rows to the algox import. Confirm and unconfirm run in chunks of 200 per period,
 * and allocation runs per bill set through the NotProdAlloc algorithm followed by extension
 * plugins. Deletion removes the bills and the auxiliary, basic and in-cost-center allocation bills
 * that depend on them. Progress is reported through refreshProgress with a progress ID. Import and
 * doAlloc release a named mutex in their finally blocks, but only for actual data.
 */
package kd.macc.cad.business.feealloc;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.algox.constants.AllocResultEnum;
import kd.macc.cad.algox.mfgfee.alloc.NotProdAlloc;
import kd.macc.cad.algox.mfgfee.importer.MfgFeeImportAlgoxService;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.MfgFeeAllocTypeEnum;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.sdk.macc.cad.extpoint.IMfgFeeNonProdAllocPlugin;

/**
 * 制造费用-非生产费用分配服务处理类
 */
public class MfgFeeNonProdAllocService extends MfgFeeAllocBase {

    /**
     * Used as the prefix of the algo key passed to the data set query in getNonProdBenefBill.
     */
    private static final String ALGO_KEY_CLASS_NAME = MfgFeeNonProdAllocService.class.getCanonicalName();
    private static final Log logger = LogFactory.getLog(MfgFeeNonProdAllocService.class);

    /**
     * 导入
     *
     * @param importDto  引入-参数实体
     * @param progressId 进度条ID
     * @return 执行结果
     */
    public ExecuteResult feeAllocNonProdImport(MfgFeeAllocImportParam importDto, String progressId) {
        // Single-period overload with an empty period name and index 1, so the completion message
        // appears when totalSize is 7. That holds for actual imports and for non-actual imports
        // with exactly one period in the calc period map.
        return feeAllocNonProdImport(importDto, progressId, "", 1);
    }

    /**
     * 导入
     *
     * @param importDto   引入-参数实体
     * @param progressId  进度ID
     * @param periodName  会计期间名称
     * @param currentIndex 当前执行的会计期间序号（从1开始）
     * @return 执行结果
     */
    public ExecuteResult feeAllocNonProdImport(MfgFeeAllocImportParam importDto, String progressId, String periodName, int currentIndex) {
        // 每期7个进度步骤
        int totalSize = 7;
        // 非实务导入
        if (!importDto.isActMfg()) {
            // 按期间数计算进度总数
            totalSize = importDto.getCalcPeriodMap().size() * 7;
        }
        // 计算进度条当前值
        int current = (currentIndex - 1) * 7;
        // Each period uses steps current+1, +3 and +5 out of totalSize. For example, with 4
        // periods and currentIndex 3, totalSize is 28 and current is 14, so this period reports
        // 15, 17 and 19.
        refreshProgress(String.format(ResManager.loadKDString("%s非生产分配引入开始", "MfgFeeNonProdAllocService_22", "macc-cad-business",
                new Object[0]), periodName), current + 1, totalSize, false, progressId);
        logger.info("非生产分配-引入单据：{}", importDto);
        ExecuteResult result = new ExecuteResult();
        try {
            // The set drops duplicate tips for errorInfo, while tipSb keeps every tip in order for
            // the notification text.
            Set<String> errorInfo = new HashSet<>(16);
            Map<String, String> comboNameMap = new HashMap<>(4);
            // Entity metadata of the collection bill and the non-production bill, used only to
            // check that each import dimension exists as a field on both.
            MainEntityType mfgFeeBillEntityType = EntityMetadataCache.getDataEntityType("cad_mfgfeebill");
            MainEntityType nonProdEntityType = EntityMetadataCache.getDataEntityType("cad_nonprodalloc");
            buildAllocDim(importDto);
            StringBuilder tipSb = new StringBuilder();
            // 校验分配维度字段在归集单和非生产分配单上是否存在
            for (String allocDim : importDto.getImportDimSet()) {
                // 获取维度对应的名称
                String allocDimShowName = getComboName(comboNameMap, allocDim);
                // 排除系统维度的提示
                if (!SYS_ALLOC_DIM.contains(allocDim)) {
                    // System dimensions are skipped. A dimension missing from both entities adds
                    // two separate tips, one per entity.
                    if (mfgFeeBillEntityType.findProperty(allocDim) == null) {
                        String errorTip = String.format(ResManager.loadKDString("制造费用归集单据未增加标识为%1$s的%2$s维度字段，成本中心间费用分配标准分配维度或维度值同步不允许设置%3$s维度。", "MfgFeeNonProdAllocService_34", "macc-cad-business", new Object[0]), allocDim, allocDimShowName, allocDimShowName);
                        errorInfo.add(errorTip);
                        tipSb.append(errorTip);
                    }
                    if (nonProdEntityType.findProperty(allocDim) == null) {
                        String errorTip = String.format(ResManager.loadKDString("非生产分配单据未增加标识为%1$s的%2$s维度字段，成本中心间费用分配标准分配维度或维度值同步不允许设置%3$s维度。", "MfgFeeNonProdAllocService_35", "macc-cad-business", new Object[0]), allocDim, allocDimShowName, allocDimShowName);
                        errorInfo.add(errorTip);
                        tipSb.append(errorTip);
                    }
                }
            }

            // 存在校验错误时直接返回
            if (!CadEmptyUtils.isEmpty(errorInfo)) {
                // Validation failures return before any query, update or import runs, but the
                // finally block still releases the mutex and may finish the progress bar.
                result.setErrorInfo(errorInfo);
                result.setErrorNotification(tipSb.toString());
                return result;
            }
            // 获取制造费用归集单据
            DataSet ds = getMfgCollocBills(importDto, MfgFeeAllocTypeEnum.NONPROD);
            refreshProgress(String.format(ResManager.loadKDString("%s获取非生产分配标准", "MfgFeeNonProdAllocService_23", "macc-cad-business",
                    new Object[0]), periodName), current + 3, totalSize, false, progressId);
            // Allocation standards are fetched for the non-production type by org, app number,
            // period and cost account.
            DataSet nonprdstdDs = getMfgAllocStd(importDto.getOrg(), MfgFeeAllocTypeEnum.NONPROD.getValue(),
                    importDto.getAppnum(), importDto.getPeriod(), importDto.getCostaccount());
            // The left join on cost center and expense item keeps every bill row, and rows without
            // a matching standard carry empty standard columns. The standard's expense item is
            // renamed to expenseitemstd so it does not clash with the bill's own expenseitem
            // field.
            DataSet nonBillAndStdDs = ds.leftJoin(nonprdstdDs).on("costcenter", "costcenter").on("expenseitem",
                            "expenseitem").select(ds.getRowMeta().getFieldNames(),
                            new String[]{"expenseitem expenseitemstd", "costdriver", "isrelatedwork", "costdriverstatus",
                                    "costdriverenable", "unit", "allocdim"})
                    .finish();
            // 分配标准的成本动因不可用
            DataSet costdriverNotEnableDs = nonBillAndStdDs.copy().filter("costdriverenable = '0' or costdriverstatus in('A','B')");
            // A single matching row aborts the whole import. getCostcenterFeeTip builds the
            // message from the offending rows and adds entries to errorInfo.
            if (!costdriverNotEnableDs.isEmpty()) {
                String tips = ResManager.loadKDString("导入失败，“%1$s”下%2$s需要重新维护对应的分配标准。",
                        "MfgFeeNonProdAllocService_13", "macc-cad-business", new Object[0]);
                String errorMsg = getCostcenterFeeTip(costdriverNotEnableDs, tips, errorInfo);
                result.setErrorInfo(errorInfo);
                result.setErrorNotification(errorMsg);
                // The joined data set is closed on this early return because it will not reach the
                // import step.
                nonBillAndStdDs.close();
                return result;
            }

            // 成本核算范围的剔除价格标识
            Boolean eliminPrice = GroupCostHelper.isEliminPrice(importDto.getCostaccount());
            // 是否集团成本账簿
            Boolean groupCostAccount = GroupCostHelper.isGroupCostAccount(importDto.getCostaccount());
            // 按上述标识更新非生产分配单
            updateGroupOrCrop("t_cad_nonprodalloc", importDto.getOrg(), importDto.getCostaccount(), importDto.getPeriod(), eliminPrice,
                    groupCostAccount);
            // 打标完成后没有数据可供处理，直接返回
            if (nonBillAndStdDs.isEmpty()) {
                // Returns with no success quantity set when no joined rows exist, after the update
                // has already run.
                return result;
            }

            // The inner catch turns an import failure into an error notification without
            // rethrowing, so the outer catch only sees failures from the earlier steps.
            try {
                long time = System.currentTimeMillis();
                MfgFeeImportAlgoxService algoxImportService = new MfgFeeImportAlgoxService();
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("appnum", importDto.getAppnum());
                paramMap.put("planscheme", importDto.getPlanscheme());
                paramMap.put("allocDim", importDto.getImportDimSet());
                paramMap.put("entitytype", importDto.getEntityType());
                paramMap.put("eliminPrice", eliminPrice);
                paramMap.put("groupCostAccount", groupCostAccount);
                // The period is loaded as a full bd_period object and passed to the algox service
                // as periodDy.
                DynamicObject periodDy = BusinessDataServiceHelper.loadSingle(importDto.getPeriod(), "bd_period");
                paramMap.put("periodDy", periodDy);
                refreshProgress(String.format(ResManager.loadKDString("%s非生产分配单引入", "MfgFeeNonProdAllocService_24", "macc-cad-business",
                        new Object[0]), periodName), current + 5, totalSize, false, progressId);
                // The count returned by the algox import becomes the result's success quantity.
                int importQty = algoxImportService.nonProdImportCalc(nonBillAndStdDs, paramMap);
                result.setSuccessQty(importQty);
                logger.info("非生产分配单引入algox处理结果集耗时：{}ms", System.currentTimeMillis() - time);
            } catch (Exception ex) {
                logger.error("非生产引入失败：" + ex.getMessage(), ex);
                result.setErrorNotification(String.format(ResManager.loadKDString("导入失败：%s。",
                        "MfgFeeNonProdAllocService_14", "macc-cad-business", new Object[0]), ex.getMessage()));
            }
        } catch (Exception e) {
            // Failures outside the inner import step are logged and reported to the caller
            // through the error notification.
            logger.error("非生产引入失败", e);
            result.setErrorNotification(String.format(ResManager.loadKDString("导入失败：%s。",
                    "MfgFeeNonProdAllocService_14", "macc-cad-business", new Object[0]), e.getMessage()));
        } finally {
            // 释放互斥锁
            if (importDto.isActMfg()) {
                // For actual imports the lock is released under the key cost account ID plus
                // "nonImport", whether the import succeeded, failed validation or threw.
                // Non-actual imports release nothing here.
                SimpleMutexHelper.releaseXMutex("nonImport",
                        importDto.getCostaccount() + "nonImport");
            }

            // 导入最后一期执行完成后进度条提示完成
            if (currentIndex * 7 == totalSize) {
                refreshProgress(ResManager.loadKDString("非生产分配导入完成。",
                        "MfgFeeNonProdAllocService_18", "macc-cad-business",
                        new Object[0]), -1, 0, false, progressId);
            }
        }
        return result;
    }


    /**
     * 非生产分配单批量反确认
     * @param periodIdMap 会计期间与单据ID的映射
     * @param appnum 业务应用编码
     * @param progressId 进度条ID
     * @param planData 是否计划数据
     * @return 执行结果
     */
    public MfgAllocResult doUnConfirmByPlanPeriod(Map<Long, List<Long>> periodIdMap, String appnum, String progressId, boolean planData) {
        // planData selects the plan or actual non-production entity for the operation calls.
        String entityType = planData ? "cad_plannonprodalloc" : "cad_nonprodalloc";
        MfgAllocResult allocResult = new MfgAllocResult();
        try {
            int size = periodIdMap.size(), currindex = 0;
            for (Map.Entry<Long, List<Long>> entry : periodIdMap.entrySet()) {
                refreshProgress(String.format(ResManager.loadKDString("%s非生产分配单反确认开始", "MfgFeeNonProdAllocService_29", "macc-cad-business",
                        new Object[0]), getPeriodName(entry.getKey())), currindex, size, false, progressId);
                // Each period's IDs are split into chunks of at most 200. A failing chunk records
                // its messages and the loop continues with the next chunk and period.
                List<List<Long>> splitLists = Lists.partition(entry.getValue(), 200);
                for (List<Long> list : splitLists) {
                    OperationResult result = OperationServiceHelper.executeOperate("op_unconfirm", entityType, list.toArray(), OperateOption.create());
                    if (!result.isSuccess()) {
                        // verifyMsgs is created lazily, so it stays null when every chunk
                        // succeeds.
                        if (allocResult.getVerifyMsgs() == null) {
                            allocResult.setVerifyMsgs(new ArrayList<>(10));
                        }
                        for (IOperateInfo errInfo : result.getAllErrorOrValidateInfo()) {
                            allocResult.getVerifyMsgs().add(errInfo.getMessage());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // An exception stops the remaining periods; its message is appended to whatever was
            // already collected.
            logger.error("非生产分配反确认失败-0", ex);
            if (allocResult.getVerifyMsgs() == null) {
                allocResult.setVerifyMsgs(new ArrayList<>(10));
            }
            allocResult.getVerifyMsgs().add(ex.getMessage());
        } finally {
            // Runs whether or not an exception occurred, so the progress bar always ends with the
            // completion message.
            refreshProgress(ResManager.loadKDString("非生产分配单反确认完成",
                    "MfgFeeNonProdAllocService_26", "macc-cad-business", new Object[0]),
                    -1, 0, false, progressId);
        }
        return allocResult;
    }


    /**
     * 非生产分配单批量确认
     * @param periodIdMap 会计期间与单据ID的映射
     * @param appnum 业务应用编码
     * @param progressId 进度条ID
     * @param planData 是否计划数据
     * @return 执行结果
     */
    public MfgAllocResult doConfirmByPlanPeriod(Map<Long, List<Long>> periodIdMap, String appnum, String progressId, boolean planData) {
        // Mirrors the unconfirm flow, but runs the op_confirm operation with the same 200-ID
        // chunking and message collection.
        String entityType = planData ? "cad_plannonprodalloc" : "cad_nonprodalloc";
        MfgAllocResult allocResult = new MfgAllocResult();
        try {
            int size = periodIdMap.size(), currindex = 0;
            for (Map.Entry<Long, List<Long>> entry : periodIdMap.entrySet()) {
                refreshProgress(String.format(ResManager.loadKDString("%s非生产分配单确认开始", "MfgFeeNonProdAllocService_30", "macc-cad-business",
                        new Object[0]), getPeriodName(entry.getKey())), currindex, size, false, progressId);
                List<List<Long>> splitLists = Lists.partition(entry.getValue(), 200);
                for (List<Long> list : splitLists) {
                    OperationResult result = OperationServiceHelper.executeOperate("op_confirm", entityType, list.toArray(), OperateOption.create());
                    if (!result.isSuccess()) {
                        if (allocResult.getVerifyMsgs() == null) {
                            allocResult.setVerifyMsgs(new ArrayList<>(10));
                        }
                        for (IOperateInfo errInfo : result.getAllErrorOrValidateInfo()) {
                            allocResult.getVerifyMsgs().add(errInfo.getMessage());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // An exception abandons the remaining chunks and periods, and its message joins the
            // collected operation errors.
            logger.error("非生产分配确认失败-0", ex);
            if (allocResult.getVerifyMsgs() == null) {
                allocResult.setVerifyMsgs(new ArrayList<>(10));
            }
            allocResult.getVerifyMsgs().add(ex.getMessage());
        } finally {
            refreshProgress(ResManager.loadKDString("非生产分配单确认完成",
                    "MfgFeeNonProdAllocService_28", "macc-cad-business", new Object[0]),
                    -1, 0, false, progressId);
        }
        return allocResult;
    }

    /**
     * 非生产分配单按期间批量分配
     * @param ids 单据ID
     * @param appnum 业务应用编码
     * @param progressId 进度条ID
     * @param planData 是否计划数据
     * @param planschemeId 计划方案ID
     * @return 执行结果
     */
    public MfgAllocResult doAllocByPlanPeriod(List<Long> ids, String appnum, String progressId, boolean planData, Long planschemeId) {
        String entityType = planData ? "cad_plannonprodalloc" : "cad_nonprodalloc";
        // Bills come back sorted by period ascending, and the LinkedHashMap keeps that order, so
        // periods are allocated oldest first.
        DynamicObjectCollection cols = getNonProdBill(ids, entityType);
        Map<String, List<Long>> periodBillIdsMap = new LinkedHashMap<>();
        for (DynamicObject dyn : cols) {
            periodBillIdsMap.computeIfAbsent(dyn.getString("periodname"), t -> new ArrayList<>(10))
                    .add(dyn.getLong("id"));
        }
        MfgAllocResult allocResult = new MfgAllocResult();
        try {
            int size = periodBillIdsMap.size(), currindex = 0;
            for (Map.Entry<String, List<Long>> entry : periodBillIdsMap.entrySet()) {
                refreshProgress(String.format(ResManager.loadKDString("%s非生产分配开始", "MfgFeeNonProdAllocService_31", "macc-cad-business",
                        new Object[0]), entry.getKey()), currindex, size, false, progressId);
                // Each period group is allocated separately with a null progress ID, so only this
                // method reports on the caller's progressId. Each doAlloc call also runs its own
                // mutex release for actual data.
                MfgAllocResult result = doAlloc(entry.getValue(), appnum, null, planData, planschemeId);
                // The overall status combines the running value with each period's status via
                // dealAllocStatus.
                allocResult.setAllocStatus(dealAllocStatus(result.getAllocStatus(), allocResult.getAllocStatus()));
                if (result.getVerifyMsgs() != null) {
                    if (allocResult.getVerifyMsgs() == null) {
                        // The first non-null message list is adopted as the accumulator, and later
                        // periods append to it.
                        allocResult.setVerifyMsgs(result.getVerifyMsgs());
                    } else {
                        allocResult.getVerifyMsgs().addAll(result.getVerifyMsgs());
                    }
                }
            }
        } catch (Exception ex) {
            // An exception ends the loop, and the periods not yet processed are not allocated.
            logger.error("非生产分配失败-0", ex);
            if (allocResult.getVerifyMsgs() == null) {
                allocResult.setVerifyMsgs(new ArrayList<>(10));
            }
            allocResult.getVerifyMsgs().add(ex.getMessage());
        } finally {
            refreshProgress(ResManager.loadKDString("非生产分配完成。",
                    "MfgFeeNonProdAllocService_21", "macc-cad-business", new Object[0]),
                    -1, 0, false, progressId);
        }
        return allocResult;
    }

    /**
     * 非生产分配对单据进行分配
     *
     * @param ids         分配ID
     * @param appnum      业务应用编码
     * @param progressId  进度条ID
     * @param planData 是否计划数据
     * @param planschemeId 计划方案ID
     * @return 执行结果
     */
    public MfgAllocResult doAlloc(List<Long> ids, String appnum, String progressId, boolean planData, Long planschemeId) {
        // Progress runs in three steps: start at 1, allocation at 2, and the finish message with
        // -1.
        refreshProgress(ResManager.loadKDString("非生产分配开始", "MfgFeeNonProdAllocService_19", "macc-cad-business",
                new Object[0]), 1, 3, false, progressId);
        MfgAllocResult allocResult = new MfgAllocResult();
        // These IDs are taken from the first validated bill that has a non-zero value. If no bill
        // passes validation they stay 0, and the mutex key in finally becomes "0nonAlloc".
        long orgId = 0, costAccountId = 0, periodId = 0;
        try {
            String entityType = planData ? "cad_plannonprodalloc" : "cad_nonprodalloc";
            DynamicObjectCollection cols = getNonProdBill(ids, entityType);
            List<String> errorMsgs = new ArrayList<>();
            // validateCommon returns the bills that pass the common checks and appends messages
            // for the rest to errorMsgs.
            List<DynamicObject> dynCols = validateCommon(cols, errorMsgs, entityType, appnum);
            if (dynCols.size() > 0) {
                // 非生产单据的ID
                List<Long> allocIds = new ArrayList<>(dynCols.size());
                for (DynamicObject dynObj : dynCols) {
                    if (orgId == 0) {
                        orgId = dynObj.getLong("org");
                    }
                    if (costAccountId == 0) {
                        costAccountId = dynObj.getLong("costaccount");
                    }
                    if (periodId == 0) {
                        periodId = dynObj.getLong("period");
                    }
                    // Bills already in confirm status are reported by bill number and excluded
                    // from allocation; the others are collected in allocIds.
                    if (ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(dynObj.getString("allocstatus"))) {
                        String tips = ResManager.loadKDString("单据已分配，不能再分配。",
                                "MfgFeeNonProdAllocService_5", "macc-cad-business", new Object[0]);
                        errorMsgs.add(String.format("%s:%s", dynObj.getString("billno"), tips));
                    } else {
                        allocIds.add(dynObj.getLong("id"));
                    }
                }

                if (allocIds.size() > 0) {
                    // 记录分配耗时
                    long allocStart = System.currentTimeMillis();
                    // The metrics code is "00" on success, "02" when the algorithm returns the
                    // failure status, and "01" when an exception is thrown.
                    String allocResultCode = "00";
                    try {
                        refreshProgress(ResManager.loadKDString("获取分配标准分配中，请稍候。",
                                "MfgFeeNonProdAllocService_20", "macc-cad-business",
                                new Object[0]), 2, 3, false, progressId);
                        // 创建非生产分配算法实例
                        allocResult.setAllocStatus(new NotProdAlloc().doNotProdAlloc(entityType, allocIds, appnum, planData, planschemeId));
                        // The algorithm's status is stored on the result before the check, so
                        // callers see Failure even though no exception was thrown.
                        if (AllocResultEnum.Failure.getResult().equals(allocResult.getAllocStatus())) {
                            allocResultCode = "02";
                        }

                        // Plugins run even when the algorithm reports failure. A plugin error
                        // arrives as a KDBizException and is handled by the catch below as code
                        // "01".
                        afterDoAllocExecute(entityType, allocIds, orgId, costAccountId, periodId, appnum);
                    } catch (Exception ex) {
                        allocResultCode = "01";
                        logger.error("调用非生产分配失败：" + ex.getMessage(), ex);
                        String tips = ResManager.loadKDString("分配失败。",
                                "MfgFeeNonProdAllocService_7", "macc-cad-business", new Object[0]);
                        // The localized prefix is joined directly with the exception message and
                        // added to the messages shown to the user.
                        errorMsgs.add(tips + ex.getMessage());
                    } finally {
                        // 分配调用结束，记录分配耗时
                        recordBizMetrics(orgId, costAccountId, periodId, appnum, "cad_nonprodalloc",
                                allocResultCode, allocIds.size(), System.currentTimeMillis() - allocStart);
                    }
                }
            }
            // 设置报错信息给前台
            allocResult.setVerifyMsgs(errorMsgs);
        } catch (Exception e) {
            // Failures outside the allocation step, such as loading or validating bills, end here
            // and add their message to the result.
            logger.error("非生产分配失败", e);
            if (allocResult.getVerifyMsgs() == null) {
                allocResult.setVerifyMsgs(new ArrayList<>(10));
            }
            allocResult.getVerifyMsgs().add(e.getMessage());
        } finally {
            // Only actual data releases the lock, keyed by cost account ID plus "nonAlloc". Plan
            // data never touches it.
            if (!planData) {
                // 释放互斥锁
                SimpleMutexHelper.releaseXMutex("nonAlloc",
                        costAccountId + "nonAlloc");
            }
            refreshProgress(ResManager.loadKDString("非生产分配完成。",
                    "MfgFeeNonProdAllocService_21", "macc-cad-business", new Object[0]), -1, 0, false, progressId);
        }
        return allocResult;
    }

    /**
     * 分配执行后，执行扩展插件
     * @param entity 单据标识（实际/计划）
     * @param allocBillIds 已执行分配的单据id
     * @param orgId 组织id
     * @param costAccountId 成本核算范围id
     * @param periodId 会计期间id
     * @param appNum 业务应用编码
     */
    private void afterDoAllocExecute(String entity, List<Long> allocBillIds,
                                     long orgId, long costAccountId, long periodId, String appNum){
        logger.info("执行分配后处理扩展插件，参数：entityType:{},allocBillIds:{},orgId:{},costAccountId:{},periodId:{},appNum:{}",
                entity, allocBillIds, orgId, costAccountId, periodId, appNum);
        // Returns without loading plugins when no bill was allocated.
        if (CadEmptyUtils.isEmpty(allocBillIds)) {
            return;
        }
        // All plugins receive the same entity, bill IDs and this parameter map containing org,
        // cost account, period and app number.
        Map<String, Object> params = new HashMap<>(16);
        params.put("orgId", orgId);
        params.put("costAccountId", costAccountId);
        params.put("periodId", periodId);
        params.put("appNum", appNum);
        try {
            // Creates a proxy for the MACC_CAD_NONPRODALLOC extension point and calls doAllocAfter
            // through callReplace, timing and logging each plugin class.
            PluginProxy<IMfgFeeNonProdAllocPlugin> pluginProxy = PluginProxy.create(
                    null, IMfgFeeNonProdAllocPlugin.class, "MACC_CAD_NONPRODALLOC", null);
            pluginProxy.callReplace(plugin -> {
                IMfgFeeNonProdAllocPlugin p = (IMfgFeeNonProdAllocPlugin) plugin;
                long start = System.currentTimeMillis();
                logger.info("分配结束：插件类-{}开始执行", p.getClass().getName());
                p.doAllocAfter(entity, allocBillIds, params);
                logger.info("分配结束：插件类-{}结束执行，耗时：{}", p.getClass().getName(), System.currentTimeMillis() - start);
                return null;
            });
        } catch (Exception ex) {
            logger.error("执行分配后处理扩展插件异常。", ex);
            // Any plugin exception is logged with its cause and rethrown as a generic business
            // exception, so the caller only sees the localized message.
            throw new KDBizException(ResManager.loadKDString("分配后处理扩展插件执行异常。",
                    "MfgFeeNonProdAllocService_1", "macc-cad-business", new Object[0]));
        }
    }

    /**
     * 非生产分配单据删除
     *
     * @param importDto  引入-参数实体
     * @param isDeleteSelf 是否删除自身
     */
    public void deleteNonProdAndRelaBills(MfgFeeAllocImportParam importDto, boolean isDeleteSelf) {
        logger.info("非生产分配-删除单据：{}，{}", importDto, isDeleteSelf);
        // The import's own entity type is deleted, and getMfgEntity picks the actual or plan
        // variant of the auxiliary and basic allocation entities.
        String noProAlloc = importDto.getEntityType();
        String auxProdAlloc = getMfgEntity(importDto.isActMfg(), "cad_auxprodalloc");
        String basicAlloc = getMfgEntity(importDto.isActMfg(), "cad_basicalloc");
        // Beneficiary cost centers are read from the confirmed non-production bills before those
        // bills are expired and deleted below.
        DataSet relaCostcenterDs = getNonProdBenefBill(importDto);
        Set<Long> nonProdIds = new HashSet<>(16);

        if (isDeleteSelf) {
            // With isDeleteSelf set, the non-production bills are first expired and then deleted
            // asynchronously.
            nonProdIds.addAll(getEntityBillIds(importDto, noProAlloc, "costcenter", null, null));
            if (nonProdIds.size() > 0) {
                logger.info("非生产分配-删除非生产单据数：{}", nonProdIds.size());
                expireMfgFeeBill(nonProdIds, noProAlloc);
                asyncDeleteData(nonProdIds, noProAlloc);
            }
        }

        if (!(relaCostcenterDs == null || relaCostcenterDs.isEmpty())) {
            // 是否有辅助生产成本中心
            boolean isHasAuxCostcenter = ! relaCostcenterDs.copy()
                    .filter("orgduty=5")
                    .isEmpty();
            // 是否有基本生产成本中心
            boolean isHasBasicCostcenter = ! relaCostcenterDs.filter("orgduty=4").isEmpty();
            // 关联辅助生产成本中心-->删除辅助生产-->删除基本生产-->删除成本中心内
            if (isHasAuxCostcenter) {
                // Only downstream bills with allocstatus "2" are selected for expiry and deletion.
                Set<Long> auxProdIds = getEntityBillIds(importDto, auxProdAlloc, null, "allocstatus", "2");
                if (auxProdIds.size() > 0) {
                    logger.info("非生产分配-删除辅助生产单据数：{}", auxProdIds.size());
                    expireMfgFeeBill(auxProdIds, auxProdAlloc);
                    asyncDeleteData(auxProdIds, auxProdAlloc);
                }
            }

            // Basic production bills are deleted when either auxiliary or basic beneficiaries
            // exist, because auxiliary allocations feed into basic ones.
            if (isHasAuxCostcenter || isHasBasicCostcenter) {
                Set<Long> basicProdIds = getEntityBillIds(importDto, basicAlloc, null, "allocstatus", "2");
                if (basicProdIds.size() > 0) {
                    logger.info("非生产分配-删除基本生产单据数：{}", basicProdIds.size());
                    expireMfgFeeBill(basicProdIds, basicAlloc);
                    asyncDeleteData(basicProdIds, basicAlloc);
                }
                // 实务核算时删除成本中心内单据
                if (importDto.isActMfg()) {
                    // 成本中心内
                    Set<Long> cosIds = getEntityBillIds(importDto, "cad_mfgfeeallocco", null, "allocstatus", "2");
                    if (cosIds.size() > 0) {
                        logger.info("非生产分配-删除成本中心内单据数：{}", cosIds.size());
                        expireMfgFeeBill(cosIds, "cad_mfgfeeallocco");
                        asyncDeleteData(cosIds, "cad_mfgfeeallocco");
                    }
                }
            }
        }
    }

    /**
     * 获取已分配非生产分配单的受益成本中心及其职能类型
     *
     * @param importDto 引入-参数实体
     * @return 受益成本中心数据集
     */
    private DataSet getNonProdBenefBill(MfgFeeAllocImportParam importDto) {
        // The shared import filter is applied to the beneficiary cost center field and narrowed to
        // bills with allocstatus "2". It is further limited to the import's cost centers when any
        // are given.
        QFilter filter = getImportParamFilter(importDto, "entryentity.benefcostcenter");
        filter.and("allocstatus", "=", "2");
        if (!CadEmptyUtils.isEmpty(importDto.getImportCostCenterIds())) {
            filter.and("costcenter", "in", importDto.getImportCostCenterIds());
        }
        // Returns one row per entry with the beneficiary cost center and its orgduty, which
        // deleteNonProdAndRelaBills checks for values 4 and 5.
        return QueryServiceHelper.queryDataSet(ALGO_KEY_CLASS_NAME + ".getNonProdBill()",
                importDto.getEntityType(),
                "entryentity.benefcostcenter benefcostcenter,entryentity.benefcostcenter.orgduty orgduty",
                new QFilter[]{filter}, null);
    }

    /**
     * 获取非生产分配单据
     *
     * @param ids 单据ID
     * @param entityType 计划/实际单据标识
     * @return 非生产分配相关动态对象集合
     */
    public DynamicObjectCollection getNonProdBill(List<Long> ids, String entityType) {
        // Loads header fields for the given IDs, sorted by period ascending. The period name alias
        // periodname is added only for entities that isPlanMfg treats as plan entities.
        QFilter filter = new QFilter("id", "in", ids);
        String absorbSelectFields = "id,billno,org,costaccount,manuorg,period,allocstatus,planscheme";
        if (isPlanMfg(entityType)) {
            absorbSelectFields += ",period.name periodname";
        }
        return QueryServiceHelper.query(entityType, absorbSelectFields,
                filter.toArray(), "period asc");
    }

    /**
     * 获取非生产分配单据
     *
     * @param ids 单据ID
     * @param entityType 计划/实际单据标识
     * @return 非生产分配单据数据集
     */
    public DataSet getNonProdBillByDs(List<Long> ids, String entityType) {
        // Uses the same field list, filter and order as getNonProdBill but returns a DataSet under
        // the algo key "getNonProdBillByDs".
        QFilter filter = new QFilter("id", "in", ids);
        String absorbSelectFields = "id,billno,org,costaccount,manuorg,period,allocstatus,planscheme";
        if (isPlanMfg(entityType)) {
            absorbSelectFields += ",period.name periodname";
        }
        return QueryServiceHelper.queryDataSet("getNonProdBillByDs", entityType, absorbSelectFields,
                filter.toArray(), "period asc");
    }

}
