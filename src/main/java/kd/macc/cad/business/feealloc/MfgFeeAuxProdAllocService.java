/*
 * Imports auxiliary-production fee bills into auxiliary allocation bills, runs the allocation, and
 * confirms or unconfirms the results. feeAllocAuxProdImport collects source rows through
 * getImportAuxBillDs, checks each cost center's allocation standard, and sends rows to
 * MfgFeeImportAlgoxService.auxProdImportCalc in up to two passes: public rows (isrelatedwork
 * false) first, then related-work rows. doSelectAlloc and doAlloc run AssitProdAlloc for each
 * grouped scope. doConfirm can trigger a second import of public bills before marking bills
 * confirmed, and unconfirm deletes the downstream bills and resets status to allocated. The
 * "auxImport" and "auxAlloc" exclusive mutexes, keyed by cost account, are released in finally
 * blocks.
 */
package kd.macc.cad.business.feealloc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.constants.AllocResultEnum;
import kd.macc.cad.algox.mfgfee.alloc.AssitProdAlloc;
import kd.macc.cad.algox.mfgfee.importer.MfgFeeImportAlgoxService;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.MfgFeeAllocTypeEnum;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;

/**
 * 制造费用分配-辅助生产分配
 */
public class MfgFeeAuxProdAllocService extends MfgFeeAllocBase {

    /**
     * Prefix for every query algo key in this class; each query appends its own method-style
     * suffix to it.
     */
    private static final String ALGO_KEY_CLASS_NAME = MfgFeeAuxProdAllocService.class.getCanonicalName();

    private static final Log logger = LogFactory.getLog(MfgFeeAuxProdAllocService.class);

    /**
     * 引入辅助单据
     *
     * @param importDto
     */
    public ExecuteResult feeAllocAuxProdImport(MfgFeeAllocImportParam importDto, String progressId) {
        // Uses an empty period label and index 1. When the parameter is for actual manufacturing
        // fees, totalSize is 7 and 1 * 7 equals 7, so this single call also posts the completion
        // message.
        return feeAllocAuxProdImport(importDto, progressId, "", 1);
    }


    /**
     * Always replaces the import dimension with the string "profitcenter," (the trailing comma
     * included), whatever dimension the parameter held before.
     */
    private void setPrefitCenterDim(MfgFeeAllocImportParam importDto) {
        // The set holds one element, so the loop below writes exactly one name followed by a
        // comma.
        Set<String> importDimSet = new HashSet<>(6);
        StringBuilder sb = new StringBuilder();
        importDimSet.add("profitcenter");
        importDimSet.forEach(s -> {
            sb.append(s).append(",");
        });
        importDto.setImportDim(sb.toString());
    }

    /**
     * periodName labels the progress messages, and currentIndex is the 1-based position of this
     * period in a multi-period run. Progress is measured in blocks of 7 steps per period.
     */
    public ExecuteResult feeAllocAuxProdImport(MfgFeeAllocImportParam importDto, String progressId, String periodName, int currentIndex) {
        int totalSize = 7;
        // 非实际制造费用时，总进度步数按期间数累计
        if (!importDto.isActMfg()) {
            // For plan data every period in the calc-period map gets its own block of 7 steps. For
            // example, 3 periods give a totalSize of 21.
            totalSize = importDto.getCalcPeriodMap().size() * totalSize;
        }
        // Offset of this period's block. For currentIndex 2, current is 7, so the start message is
        // posted at step 8, the public import at step 10 and the related import at step 12.
        int current = (currentIndex - 1) * 7;
        refreshProgress(String.format(ResManager.loadKDString("%s辅助生产分配引入开始", "MfgFeeAuxProdAllocService_39",
                "macc-cad-business", new Object[0]), periodName), (current + 1), totalSize, false, progressId);

        logger.info("辅助生产分配-引入单据：{}", importDto);

        ExecuteResult result = new ExecuteResult();
        try {
            // Holds only the one cost account, because getCostParam takes a list.
            List<Long> costAccountIds = new ArrayList<>(16);

            costAccountIds.add(importDto.getCostaccount());

            // Both flags are computed once and passed to the import algorithm through paramMap
            // under "eliminPrice" and "groupCostAccount".
            Boolean eliminPrice = GroupCostHelper.isEliminPrice(importDto.getCostaccount());
            Boolean groupCostAccount = GroupCostHelper.isGroupCostAccount(importDto.getCostaccount());
            // 更新成本账簿组织和是否集团成本账簿字段
            updateGroupOrCrop("t_cad_auxprodalloc", importDto.getOrg(), importDto.getCostaccount(), importDto.getPeriod(), eliminPrice, groupCostAccount);
            // Set before the bill query, so importDto already carries the profit-center dimension
            // when getImportAuxBillDs uses it.
            setPrefitCenterDim(importDto);
            // 获取引入单据
            DataSet auxBillAndStdDs = getImportAuxBillDs(importDto, false);

            // null means no source bills were found. The result then carries no error and a
            // success quantity of zero.
            if (auxBillAndStdDs == null) {
                return result;
            }

            Set<String> errorInfo = new HashSet<>(16);
            // After the left join with the standards, a null costdriver means the row's cost
            // center has no allocation standard. Any such row stops the whole import, and the
            // error lists each affected cost center once, because of the groupBy.
            DataSet costdriverNullDs = auxBillAndStdDs.copy().filter("costdriver is null");
            if (!costdriverNullDs.isEmpty()) {
                List<Long> costcenters = new ArrayList<>();

                try (DataSet costcenterDs = costdriverNullDs.groupBy(new String[]{"costcenter"}).finish()) {
                    while (costcenterDs.hasNext()) {
                        Row row = costcenterDs.next();
                        costcenters.add(row.getLong("costcenter"));
                    }
                }
                // Closed here because the early return skips the join that would otherwise consume
                // it.
                auxBillAndStdDs.close();

                return getCostCenterNotExistResult(costcenters);
            }


            //校验停用或者禁用的标准
            DataSet costdriverNotEnableDs = auxBillAndStdDs.copy().filter("costdriverenable = '0' or costdriverstatus in('A','B')");
            if (!costdriverNotEnableDs.isEmpty()) {
                String tips = ResManager.loadKDString("导入失败，“%1$s”下%2$s需要重新维护对应的分配标准。", "MfgFeeAuxProdAllocService_27", "macc-cad-business", new Object[0]);
                String errorMsg = getCostcenterFeeTip(costdriverNotEnableDs, tips, errorInfo);
                result.setErrorInfo(errorInfo);
                result.setErrorNotification(errorMsg);

                auxBillAndStdDs.close();

                return result;
            }

            // Supplies allocmethod for each org and cost account. Because the join below is a left
            // join, bills without a matching parameter keep a null allocmethod.
            DataSet costParamDs = getCostParam(importDto.getOrg(), costAccountIds, importDto.getAppnum());

            DataSet auxBillStdAndParamDs = auxBillAndStdDs.leftJoin(costParamDs)
                    .on("org", "org")
                    .on("costaccount", "costaccount")
                    .select(auxBillAndStdDs.getRowMeta().getFieldNames(), new String[]{"allocmethod"})
                    .finish();

            // 执行引入
            DataSet notRelaDs = auxBillStdAndParamDs.copy().filter("isrelatedwork=false");

            MfgFeeImportAlgoxService algoxImportService = new MfgFeeImportAlgoxService();
            Map<String, Object> paramMap = new HashMap<>(16);
            // Manufacturing orgs found among the public rows. Their related-work rows are excluded
            // later, so each org is imported through only one of the two passes.
            Set<Long> manuorgs = new HashSet<>();
            paramMap.put("appnum", importDto.getAppnum());
            paramMap.put("planscheme", importDto.getPlanscheme());
            paramMap.put("eliminPrice", eliminPrice);
            paramMap.put("groupCostAccount", groupCostAccount);

            if (!notRelaDs.isEmpty()) {
                //公共辅助生产引入
                paramMap.put("publicaux", Boolean.TRUE);
                paramMap.put("entitytype", importDto.getEntityType());
                DynamicObject periodDy = BusinessDataServiceHelper.loadSingle(importDto.getPeriod(), "bd_period");
                paramMap.put("periodDy", periodDy);

                // The orgs are read from a copy, so notRelaDs itself is still unread when it is
                // handed to auxProdImportCalc.
                DataSet notRelaCopyDs = notRelaDs.copy();
                while (notRelaCopyDs.hasNext()) {
                    final Row next = notRelaCopyDs.next();
                    manuorgs.add(next.getLong("manuorg"));
                }

                try {
                    refreshProgress(String.format(ResManager.loadKDString("引入辅助生产分配", "MfgFeeAuxProdAllocService_40",
                            "macc-cad-business", new Object[0]), periodName), (current + 3), totalSize, false, progressId);
                    // The return value is added to successQty, which the closing log line reports
                    // as the number of bills imported.
                    int size = algoxImportService.auxProdImportCalc(notRelaDs, paramMap);
                    result.setSuccessQty(result.getSuccessQty() + size);
                } catch (Exception ex) {
                    logger.error("公共辅助生产引入失败：" + ex.getMessage(), ex);
                    result.setErrorNotification(String.format(ResManager.loadKDString("导入失败：%s。", "MfgFeeAuxProdAllocService_28",
                            "macc-cad-business", new Object[0]), ex.getMessage()));
                    // A failed public import returns at once, so the related-work import never
                    // runs. The finally block still releases the mutex and updates progress.
                    return result;
                }
            }

            // paramMap is reused from the public pass. publicaux is switched off here, while
            // appnum, planscheme and the price flags carry over unchanged.
            paramMap.put("publicaux", Boolean.FALSE);
            paramMap.put("entitytype", importDto.getEntityType());

            DynamicObject periodDy = BusinessDataServiceHelper.loadSingle(importDto.getPeriod(), "bd_period");
            paramMap.put("periodDy", periodDy);

            DataSet auxDs = auxBillStdAndParamDs.filter("isrelatedwork=true");
            if (manuorgs.size() > 0) {
                // The guard matters because getSetStr cuts off the last character, so an empty set
                // would throw. For example, {101, 102} gives the filter "manuorg not in(101,102)".
                auxDs = auxDs.filter(String.format("manuorg not in(%s)", getSetStr(manuorgs)));
            }
            if (!auxDs.isEmpty()) {
                //非公共辅助生产引入
                try {
                    refreshProgress(String.format(ResManager.loadKDString("辅助生产引入", "MfgFeeAuxProdAllocService_33",
                            "macc-cad-business", new Object[0]), periodName), (current + 5), totalSize, false, progressId);
                    int size = algoxImportService.auxProdImportCalc(auxDs, paramMap);
                    result.setSuccessQty(result.getSuccessQty() + size);
                } catch (Exception ex) {
                    logger.error("辅助生产引入失败：" + ex.getMessage(), ex);
                    result.setErrorNotification(String.format(ResManager.loadKDString("导入失败：%s。", "MfgFeeAuxProdAllocService_28",
                            "macc-cad-business", new Object[0]), ex.getMessage()));
                    return result;
                }
            }
        } catch (Exception e) {
            logger.error("辅助生产分配失败", e);
            result.setErrorNotification(String.format(ResManager.loadKDString("导入失败：%s。", "MfgFeeAuxProdAllocService_28",
                    "macc-cad-business", new Object[0]), e.getMessage()));
        } finally {
            // The import mutex for this cost account is released only for actual manufacturing
            // fees.
            if (importDto.isActMfg()) {
                SimpleMutexHelper.releaseXMutex("auxImport", importDto.getCostaccount() + "auxImport");
            }
            // The completion message is posted only for the last period. For example, with
            // totalSize 21 it is posted when currentIndex is 3, because 3 * 7 equals 21.
            if (currentIndex * 7 == totalSize) {
                refreshProgress(ResManager.loadKDString("辅助生产分配导入完成。", "MfgFeeAuxProdAllocService_34",
                        "macc-cad-business", new Object[0]), -1, 0, false, progressId);
            }
        }

        // Reached after a full run or after the outer catch, but not after any of the early
        // returns.
        logger.info("辅助生产引入{}张单据", result.getSuccessQty());
        return result;
    }

    /**
     * 辅助生产分配引入
     *
     * @param importDto 引入对象
     */
    private int feeAllocCommonAuxProdImport(MfgFeeAllocImportParam importDto) {
        logger.info("辅助生产分配-公共辅助-引入单据：{}", importDto);
        List<Long> costAccountIds = new ArrayList<>(16);
        costAccountIds.add(importDto.getCostaccount());

        setPrefitCenterDim(importDto);

        //获取引入单据
        DataSet auxBillAndStdDs = getImportAuxBillDs(importDto, true);

        // Either no source bills at all or an empty join result ends the call with 0.
        if (auxBillAndStdDs == null || auxBillAndStdDs.isEmpty()) {
            return 0;
        }

        DataSet costdriverNullDs = auxBillAndStdDs.copy().filter("costdriver is null");
        if (!costdriverNullDs.isEmpty()) {
            List<Long> costcenters = new ArrayList<>();
            try (DataSet costcenterDs = costdriverNullDs.groupBy(new String[]{"costcenter"}).finish()) {
                while (costcenterDs.hasNext()) {
                    Row row = costcenterDs.next();
                    costcenters.add(row.getLong("costcenter"));
                }
            }
            auxBillAndStdDs.close();

            // The message names the cost centers without standards, deduplicated by the groupBy
            // above.
            throw new KDBizException(String.format(ResManager.loadKDString("公共辅助生产分配单在确认时执行导入失败，%s未设置分配标准。",
                    "MfgFeeAuxProdAllocService_29", "macc-cad-business", new Object[0]), getCostCenterNameStr(costcenters)));
        }

        DataSet costParamDs = getCostParam(importDto.getOrg(), costAccountIds, importDto.getAppnum());

        DataSet auxBillStdAndParamDs = auxBillAndStdDs.leftJoin(costParamDs)
                .on("org", "org")
                .on("costaccount", "costaccount")
                .select(auxBillAndStdDs.getRowMeta().getFieldNames(), new String[]{"allocmethod"})
                .finish();

        MfgFeeImportAlgoxService algoxImportService = new MfgFeeImportAlgoxService();
        Map<String, Object> paramMap = new HashMap<>(16);
        //非公共辅助生产引入
        DataSet auxDs = auxBillStdAndParamDs.filter("isrelatedwork=true");
        if (!auxDs.isEmpty()) {
            Boolean eliminPrice = GroupCostHelper.isEliminPrice(importDto.getCostaccount());
            Boolean groupCostAccount = GroupCostHelper.isGroupCostAccount(importDto.getCostaccount());

            paramMap.put("publicaux", Boolean.FALSE);
            paramMap.put("entitytype", importDto.getEntityType());
            paramMap.put("appnum", importDto.getAppnum());
            paramMap.put("planscheme", importDto.getPlanscheme());
            paramMap.put("eliminPrice", eliminPrice);
            paramMap.put("groupCostAccount", groupCostAccount);
            DynamicObject periodDy = BusinessDataServiceHelper.loadSingle(importDto.getPeriod(), "bd_period");
            paramMap.put("periodDy", periodDy);

            int count = algoxImportService.auxProdImportCalc(auxDs, paramMap);
            logger.info("辅助生产引入{}张单据", count);
            return count;
        }
        return 0;
    }

    /**
     * 获取引入单据
     * 1.获取制造费用分摊单
     * 2.获取非生产部门分摊单
     * 3.通过获取的单据上的成本中心获取分配标准
     *
     * @param importDto
     * @param isQueryAux 是否查询公共辅助生产
     * @return
     */
    private DataSet getImportAuxBillDs(MfgFeeAllocImportParam importDto, boolean isQueryAux) {
        DataSet auxBillDs = null;

        auxBillDs = getMfgCollocBills(importDto, MfgFeeAllocTypeEnum.AUXPROD);

        DataSet nonDs = getNonProdBills(importDto, MfgFeeAllocTypeEnum.AUXPROD);

        auxBillDs = unionDs(auxBillDs, nonDs);

        if (isQueryAux) {
            DataSet pubAuxDs = getPubAuxProdBills(importDto);
            auxBillDs = unionDs(auxBillDs, pubAuxDs);
        }

        // An empty but non-null union is closed before returning null.
        if (auxBillDs == null || auxBillDs.isEmpty()) {
            if (auxBillDs != null) {
                auxBillDs.close();
            }
            return null;
        }

        // manuorg is rewritten from costcenter before the join, because manuorg is one of the join
        // keys.
        auxBillDs = replaceManuOrgFromDs(auxBillDs, importDto, "costcenter");

        //获取分配标准
        DataSet auxprdstdDs = getMfgAllocStd(importDto.getOrg(),
                importDto.getCostaccount(), MfgFeeAllocTypeEnum.AUXPROD.getValue(), importDto.getAppnum(), importDto.getPeriod());

        DataSet auxBillAndStdDs = auxBillDs.leftJoin(auxprdstdDs)
                .on("org", "org")
                .on("manuorg", "manuorg")
                .on("costcenter", "costcenter")
                .select(new String[]{"id", "billno", "org", "costaccount", "manuorg", "period", "costcenter",
                                "expenseitem", "totalamount", "currency", "amtprecision", "type", "profitcenter"},
                        new String[]{"expenseitem expenseitemstd", "costdriver", "isrelatedwork",
                                "costdriverstatus", "costdriverenable", "unit"}).finish();

        return auxBillAndStdDs;
    }


    /**
     * 获取公共辅助生产分配单
     *
     * @param importDto
     * @return
     */
    public DataSet getPubAuxProdBills(MfgFeeAllocImportParam importDto) {
        String algoKey = ALGO_KEY_CLASS_NAME + ".getAuxProdBills()";

        // The import-scope filter is built on the sub-entry cost-center path, so the cost-center
        // restriction applies to each sub-entry row rather than to the bill header.
        QFilter filter = getImportParamFilter(importDto, "parallelentity.parallelsubentity.parsubcostcenter");

        filter.and("parallelentity.parallelsubentity.parsubcostcenter.orgduty", "=", 5L);

        filter.and("publicaux", "=", Boolean.TRUE);

        DataSet auxAllocDs = QueryServiceHelper.queryDataSet(algoKey, getMfgEntity(importDto.isActMfg(), importDto.getEntityType()),
                "profitcenter,id,billno,org,costaccount,manuorg,period,"
                        + "parallelentity.parallelsubentity.parsubcostcenter costcenter,"
                        + "parallelentity.parallelsubentity.parsubexpenseitem expenseitem,"
                        + "parallelentity.parallelsubentity.parsubamt totalamount,"
                        + "currency,currency.amtprecision amtprecision,'auxprod' type,0 costobject,0 material",
                filter.toArray(), null);

        return auxAllocDs;
    }

    /**
     * Joins the ids with commas and drops the trailing comma. For example, {7, 9} gives "7,9". The
     * caller must pass a non-empty set.
     */
    private String getSetStr(Set<Long> ids) {
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            sb.append(id).append(",");
        }
        return sb.toString().substring(0, sb.length() - 1);
    }


    /**
     * Passing null for isPubAux means the own-bill lookup adds no publicaux condition.
     */
    public void deleteAuxProdAndRelaBills(MfgFeeAllocImportParam importDto, boolean isDeleteSelf) {
        deleteAuxProdAndRelaBills(importDto, isDeleteSelf, null);
    }

    /**
     * The query for benefiting cost centers is issued before any bill is expired or deleted. When
     * isDeleteSelf is true, the scope's auxiliary bills are expired and then deleted
     * asynchronously. Basic-production bills, and for actual fees the cost-center internal bills,
     * are removed only when some benefiting cost center has orgduty 4. isPubAux narrows the
     * own-bill lookup when it is not null.
     */
    public void deleteAuxProdAndRelaBills(MfgFeeAllocImportParam importDto, boolean isDeleteSelf, Boolean isPubAux) {
        logger.info("辅助生产分配-删除单据：{}，{}，{}", importDto, isDeleteSelf, isPubAux);
        // 找到这个辅助分配单引入产生的单据
        DataSet relaCostcenterDs = getAuxProdBenefBill(importDto);

        String entityType = importDto.getEntityType();

        // getMfgEntity picks the basic-allocation entity that matches the actual or plan setting
        // of this parameter.
        String basicEntity = getMfgEntity(importDto.isActMfg(), "cad_basicalloc");

        // 批量删除自己和对应引入的单据
        Set<Long> auxProdIds = new HashSet<>(16);
        if (isDeleteSelf) {
            auxProdIds = getAuxBillIds(importDto, isPubAux);
            if (!auxProdIds.isEmpty()) {
                logger.info("辅助生产分配-删除辅助生产单据数：{}", auxProdIds.size());
                // Bills are expired before the asynchronous delete is queued, in the same order as
                // for the downstream entities below.
                expireMfgFeeBill(auxProdIds, entityType);
                asyncDeleteData(auxProdIds, entityType);
            }
        }

        if (relaCostcenterDs != null && !relaCostcenterDs.isEmpty()) {

            // Only beneficiaries with orgduty 4 lead to deleting basic-production and cost-center
            // bills. Any other duties leave those entities untouched.
            boolean isHasBasicCostcenter = !relaCostcenterDs.filter("orgduty=4").isEmpty();
            if (isHasBasicCostcenter) {
                Set<Long> basicProdIds = getEntityBillIds(importDto, basicEntity);
                if (!basicProdIds.isEmpty()) {
                    logger.info("辅助生产分配-删除基本生产单据数：{}", basicProdIds.size());
                    expireMfgFeeBill(basicProdIds, basicEntity);
                    asyncDeleteData(basicProdIds, basicEntity);
                }

                if (importDto.isActMfg()) {
                    // 要删除制造成本中心内的引入数据
                    Set<Long> cosIds = getEntityBillIds(importDto, "cad_mfgfeeallocco");
                    if (!cosIds.isEmpty()) {
                        logger.info("辅助生产分配-删除成本中心内单据数：{}", cosIds.size());
                        expireMfgFeeBill(cosIds, "cad_mfgfeeallocco");
                        asyncDeleteData(cosIds, "cad_mfgfeeallocco");
                    }
                }
            }
        }
    }

    /**
     * 分配单分配
     */
    public MfgAllocResult doSelectAlloc(List<Long> ids, String appNum, String progressId,boolean planData) {
        refreshProgress(ResManager.loadKDString("辅助生产分配开始", "MfgFeeAuxProdAllocService_35",
                "macc-cad-business", new Object[0]), 1, 3, false, progressId);
        MfgAllocResult allocResult = new MfgAllocResult();
        long costAccountId = 0L;
        String entityType = null;
        try {


            // planData chooses between the plan and the actual allocation entity, and every later
            // lookup uses that entity.
            entityType = planData?"cad_planauxprodalloc":"cad_auxprodalloc";
            DynamicObjectCollection cols = getAuxProdBill(ids,entityType);
            List<String> errorMsgs = new ArrayList<>();
            List<DynamicObject> dynCols = validateCommon(cols,errorMsgs,entityType,appNum);
            List<DynamicObject> verifyObj = new ArrayList<>();
            if (!dynCols.isEmpty()){
                for (DynamicObject dynObj : dynCols) {
                    if(costAccountId == 0L){
                        costAccountId = dynObj.getLong("costaccount");
                    }
                    // Bills already confirmed are reported and skipped. Every other status goes on
                    // to allocation.
                    if (ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(dynObj.getString("allocstatus"))) {
                        String tips = ResManager.loadKDString("单据已分配，不能再分配。", "MfgFeeAuxProdAllocService_13","macc-cad-business", new Object[0]);
                        errorMsgs.add(String.format("%s:%s", dynObj.getString("billno"), tips));
                        continue;
                    }
                    verifyObj.add(dynObj);
                }
            }
            if (!verifyObj.isEmpty()) {
                List<MfgFeeAllocImportParam> importDtos = this.getAllocImportDtos(verifyObj,entityType);
                refreshProgress(ResManager.loadKDString("获取分配标准分配中，请稍候。", "MfgFeeAuxProdAllocService_36",
                        "macc-cad-business", new Object[0]), 2, 3, false, progressId);
                // doAlloc receives a null progressId and, for actual data, also releases the same
                // "auxAlloc" mutex in its own finally block.
                allocResult = doAlloc(importDtos,null,planData);
                // Validation messages are appended after any messages doAlloc returned, so
                // allocation errors come first.
                if (allocResult.getVerifyMsgs() == null){
                    allocResult.setVerifyMsgs(errorMsgs);
                }else{
                    allocResult.getVerifyMsgs().addAll(errorMsgs);
                }
            }else{
                allocResult.setVerifyMsgs(errorMsgs);
            }
        }catch (Exception e){
            logger.error("辅助生产分配失败",e);
            if (allocResult.getVerifyMsgs() == null) {
                allocResult.setVerifyMsgs(new ArrayList<>(10));
            }
            allocResult.getVerifyMsgs().add(e.getMessage());
        }finally {
            SimpleMutexHelper.releaseXMutex("auxAlloc", costAccountId + "auxAlloc");
            refreshProgress(ResManager.loadKDString("辅助生产分配完成。", "MfgFeeAuxProdAllocService_37",
                    "macc-cad-business", new Object[0]), -1, 0, false, progressId);
        }
        return allocResult;
    }

    /**
     * 分配单分配
     */
    public MfgAllocResult doAlloc(List<MfgFeeAllocImportParam> importDtos,String progressId,boolean planData) {
        refreshProgress(ResManager.loadKDString("辅助生产分配开始", "MfgFeeAuxProdAllocService_35",
                "macc-cad-business", new Object[0]), 1, 3, false, progressId);
        MfgAllocResult allocResult = new MfgAllocResult();
        long costAccountId = 0L;
        try {
           for (MfgFeeAllocImportParam importDto : importDtos){
               // The mutex key comes from the first parameter's cost account. A list with
               // parameters for several cost accounts still releases only this one key.
               if (costAccountId == 0L) {
                   costAccountId = importDto.getCostaccount();
               }
               try (DataSet ds = getAuxProdAllocBill(importDto)) {
                   List<Long> ids = new ArrayList<>();
                   // The id list can end up empty, and it is still passed to the allocation
                   // algorithm.
                   DataSet pubAuxDs = ds.filter("allocstatus!='2'");
                   if (!pubAuxDs.isEmpty()) {
                       while (pubAuxDs.hasNext()) {
                           final Row row = pubAuxDs.next();
                           ids.add(row.getLong("id"));
                       }
                   }

                   long allocStart = System.currentTimeMillis();
                   // Metric codes: "00" for success, "02" when the algorithm reports Failure, and
                   // "01" when it throws.
                   String allocResultCode = "00";

                   try {
                       refreshProgress(ResManager.loadKDString("获取分配标准进行分配。", "MfgFeeAuxProdAllocService_38",
                               "macc-cad-business", new Object[0]), 2, 3, false, progressId);
                       String status = new AssitProdAlloc().doAssitProdAlloc(ids, importDto.getAppnum(), planData,importDto.getPlanscheme());
                       if (AllocResultEnum.Failure.getResult().equals(status)) {
                           allocResultCode = "02";
                       }
                       if (!planData) {
                           allocResult.setAllocStatus(status);
                       } else {
                           allocResult.setAllocStatus(dealAllocStatus(status, allocResult.getAllocStatus()));
                       }

                   } catch (Exception ex) {
                       allocResultCode = "01";
                       String tips = ResManager.loadKDString("分配失败：%s。", "MfgFeeAuxProdAllocService_14", "macc-cad-business", new Object[0]);
                       logger.error("分配出现错误：" + ex.getMessage(), ex);
                       List<String> errorMsgs = new ArrayList<>();
                       errorMsgs.add(String.format(tips, ex.getMessage()));
                       allocResult.setVerifyMsgs(errorMsgs);
                       return allocResult;
                   } finally {
                       // Runs on success, failure and early return alike, recording the id count
                       // and the elapsed milliseconds for this scope.
                       recordBizMetrics(importDto.getOrg(), importDto.getCostaccount(), importDto.getPeriod(), importDto.getAppnum(), "cad_auxprodalloc", allocResultCode, ids.size(), System.currentTimeMillis() - allocStart);
                   }

               }
           }
        }catch (Exception e){
            logger.error("辅助生产分配失败",e);
            if (allocResult.getVerifyMsgs() == null) {
                allocResult.setVerifyMsgs(new ArrayList<>(10));
            }
            allocResult.getVerifyMsgs().add(e.getMessage());
        }finally {
            if (!planData) {
                SimpleMutexHelper.releaseXMutex("auxAlloc", costAccountId + "auxAlloc");
            }
            refreshProgress(ResManager.loadKDString("辅助生产分配完成。", "MfgFeeAuxProdAllocService_37",
                    "macc-cad-business", new Object[0]), -1, 0, false, progressId);
        }
        return allocResult;
    }

    /**
     * 分配单确认
     */
    public List<String> doSelectConfirm(List<Long> ids, String appNum, String entityType) {
        DynamicObjectCollection cols = this.getAuxProdBill(ids,entityType);
        List<String> errorMsgs = new ArrayList<>();
        List<DynamicObject> dynCols = this.validateCommon(cols,errorMsgs,entityType,appNum);
        List<DynamicObject> verifyObj = new ArrayList<>();
        if (dynCols.size()>0){
            for (DynamicObject dynObj : dynCols) {
                if (ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue().equals(dynObj.getString("allocstatus"))) {
                    verifyObj.add(dynObj);
                    continue;
                }
                String tips = ResManager.loadKDString("分配状态不是“已分配”，不能操作确认。", "MfgFeeAuxProdAllocService_16",
                        "macc-cad-business", new Object[0]);
                errorMsgs.add(String.format("%s:%s", dynObj.getString("billno"), tips));
            }
        }
        if (!verifyObj.isEmpty()) {
            List<MfgFeeAllocImportParam> importDtos = this.getAllocImportDtos(verifyObj,entityType);
            for (MfgFeeAllocImportParam importParam : importDtos) {
                String msg = this.doConfirm(importParam);
                if (StringUtils.isNotEmpty(msg)) {
                    errorMsgs.add(msg);
                }
            }
        }
        return errorMsgs;
    }

    /**
     * Reads every bill in the scope, not only the selected ones. Bills already confirmed are
     * skipped. A single unallocated bill returns a message before anything is changed. For public
     * bills (publicaux "true") it first imports the downstream bills for their manufacturing orgs,
     * and only then sets all collected ids to confirmed, so a failed import leaves every status as
     * it was.
     */
    private String doConfirm(MfgFeeAllocImportParam importDto) {
        try (DataSet auxDs = getAuxProdAllocBill(importDto)) {
            if (auxDs.isEmpty()) {
                return ResManager.loadKDString("未找到数据，请重新选择后进行处理。", "MfgFeeAuxProdAllocService_17",
                        "macc-cad-business", new Object[0]);
            }

            Set<Long> manuOrgs = new HashSet<>();

            Set<Long> ids = new HashSet<>();
            while (auxDs.hasNext()) {
                final Row row = auxDs.next();
                String allocstatus = row.getString("allocstatus");
                if (ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(allocstatus)) {
                    continue;
                } else if (ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue().equals(allocstatus)) {
                    return ResManager.loadKDString("“成本账簿+当前期间”下存在未分配的数据，请分配后再试。", "MfgFeeAuxProdAllocService_18", "macc-cad-business", new Object[0]);
                }
                ids.add(row.getLong("id"));

                String publicaux = row.getString("publicaux");
                // publicaux is read as a string, so only the exact text "true" counts as public.
                if ("true".equals(publicaux)) {
                    manuOrgs.add(row.getLong("manuorg"));
                }
            }

            if (manuOrgs.size() > 0) {
                //操作引入
                try {
                    logger.info("确认时需要操作引入的生产组织：{}", manuOrgs);
                    // A fresh parameter restricted to the public bills' manufacturing orgs. Its
                    // isActMfg flag is left at the DTO default rather than copied from importDto.
                    MfgFeeAllocImportParam importParam = new MfgFeeAllocImportParam();
                    importParam.setEntityType(importDto.getEntityType());
                    importParam.setOrg(importDto.getOrg());
                    importParam.setEnableFactory(importDto.isEnableFactory());
                    importParam.setCostaccount(importDto.getCostaccount());
                    importParam.setPeriod(importDto.getPeriod());
                    importParam.setManuorg(new ArrayList<>(manuOrgs));
                    importParam.setAppnum(importDto.getAppnum());
                    importParam.setPlanscheme(importDto.getPlanscheme());
                    // Cost-center ids are filled in only when the org uses multiple factories,
                    // matching getAllocImportDtos.
                    if (importDto.isEnableFactory()) {
                        importParam.setCostCenterIds(OrgHelper.getCenterIdsByManuOrgIds(importDto.getOrg(), importParam.getManuorg(), "sca"));
                    }
                    int count = feeAllocCommonAuxProdImport(importParam);
                    logger.info("确认操作时生成的单据数：{}", count);
                } catch (Exception ex) {
                    logger.info("确认时操作引入出错：" + ex.getMessage());
                    return String.format(ResManager.loadKDString("公共辅助生产分配单生成下游单出错：%s。", "MfgFeeAuxProdAllocService_30", "macc-cad-business", new Object[0]), ex.getMessage());
                }
            }

            // Runs when the scope has no public bills or when their import succeeded. In both
            // cases the non-confirmed bills of the scope are set to confirmed.
            updateAllocStatusBill(ids, importDto.getEntityType(), ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
            return null;
        }
    }


    /**
     * Only confirmed bills can be unconfirmed, and they are split into public and non-public
     * lists. Non-public bills are handled first. A public bill is refused when a confirmed
     * non-public bill exists in its scope, because those are the downstream bills its confirmation
     * produced. Every message, whether per bill or per step, is collected into the returned list.
     */
    public List<String> doSelectUnConfirm(List<Long> ids, String appNum, String entityType) {
        DynamicObjectCollection cols = this.getAuxProdBill(ids,entityType);
        List<String> errorMsgs = new ArrayList<>();
        List<DynamicObject> dynCols = this.validateCommon(cols,errorMsgs,entityType,appNum);
        List<DynamicObject> commonVerifyObj = new ArrayList<>();
        List<DynamicObject> pubVerifyObj = new ArrayList<>();
        if (dynCols.size() > 0) {
            for (DynamicObject dynObj : dynCols) {
                if (ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(dynObj.getString("allocstatus"))) {
                    if ("true".equals(dynObj.getString("publicaux"))) {
                        pubVerifyObj.add(dynObj);
                    } else {
                        commonVerifyObj.add(dynObj);
                    }

                    continue;
                }
                String tips = ResManager.loadKDString("反确认失败，只有分配状态为“已确认”，才允许进行反确认。",
                        "MfgFeeAuxProdAllocService_23", "macc-cad-business", new Object[0]);
                errorMsgs.add(String.format("%s:%s", dynObj.getString("billno"), tips));
            }
        }

        //非公共辅助生产分配单
        String errMsg = doUnConfirm(commonVerifyObj, false, entityType);
        if (!StringUtils.isEmpty(errMsg)) {
            errorMsgs.add(errMsg);
        }

        //公共辅助生产分配单
        List<DynamicObject> verifyObjs = new ArrayList<>();
        for (DynamicObject dynObj : pubVerifyObj) {
            List<MfgFeeAllocImportParam> params = this.getAllocImportDtos(dynObj,entityType);
            // A list holding one bill always yields exactly one parameter, so get(0) covers that
            // bill's whole scope.
            if (params!=null && params.size()>0){
                // existsAuxProdAllocBill always checks the cad_auxprodalloc entity, whatever
                // entityType was passed in here.
                if (this.existsAuxProdAllocBill(params.get(0), false,
                        ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                    String tips = ResManager.loadKDString("反确认失败，下游辅助分配单已经确认，不允许反确认。", "MfgFeeAuxProdAllocService_24",
                            "macc-cad-business", new Object[0]);
                    errorMsgs.add(String.format("%s:%s", dynObj.getString("billno"), tips));
                    continue;
                }
                verifyObjs.add(dynObj);
            }
        }

        errMsg = doUnConfirm(verifyObjs, true, entityType);
        if (!StringUtils.isEmpty(errMsg)) {
            errorMsgs.add(errMsg);
        }

        return errorMsgs;
    }


    /**
     * For non-plan entities, a scope is refused when its own bills, or its basic-production or
     * cost-center bills, already have vouchers. The first refusal returns its message and skips
     * the remaining scopes, while scopes processed before it stay unconfirmed. Returns null when
     * every scope went through.
     */
    private String doUnConfirm(List<DynamicObject> verifyObj, boolean isPubAux, String entityType) {
        if (!verifyObj.isEmpty()) {
            List<MfgFeeAllocImportParam> importDtos = getAllocImportDtos(verifyObj,entityType);
            for (MfgFeeAllocImportParam importDto : importDtos) {
                if(!"cad_planauxprodalloc".equals(entityType)){
                    //已生成凭证的不允许反确认
                    if (this.isBillGenVounums(importDto, importDto.getEntityType())) {
                        String tips = ResManager.loadKDString("分配单已经生成了凭证，不允许反确认，请删除凭证后再操作。",
                                "MfgFeeAuxProdAllocService_25", "macc-cad-business", new Object[0]);
                        return tips;
                    }
                    if (this.isBillGenVounums(importDto, "cad_basicalloc")
                            || this.isBillGenVounums(importDto, "cad_mfgfeeallocco")) {
                        String tips = ResManager.loadKDString("下游分配单已经生成了凭证，不允许反确认，请删除凭证后再操作。",
                                "MfgFeeAuxProdAllocService_26", "macc-cad-business", new Object[0]);
                        return tips;
                    }
                }

                doUnConfirm(importDto, isPubAux);
            }
        }
        return null;
    }

    /**
     * For public bills, the non-public auxiliary bills generated at confirmation are deleted
     * together with their downstream bills. For non-public bills, only the downstream bills are
     * deleted. Afterwards every bill in scope with the same publicaux value is set back to
     * allocated.
     */
    private void doUnConfirm(MfgFeeAllocImportParam importDto, boolean isPubAux) {
        //删除分配结果引入生成的单据
        if (isPubAux) {
            deleteAuxProdAndRelaBills(importDto, true, false);
        } else {
            deleteAuxProdAndRelaBills(importDto, false);
        }

        Set<Long> ids = new HashSet<>(16);
        QFilter filter = getImportParamFilter(importDto, "costcenter");
        filter.and("publicaux", "=", isPubAux);
        DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY_CLASS_NAME + ".getEntityBillIds()",
                importDto.getEntityType(), "id", new QFilter[]{filter}, null);
        try (final DataSet close = dataSet) {
            while (dataSet.hasNext()) {
                final Row row = dataSet.next();
                ids.add(row.getLong(0));
            }
        }
        updateAllocStatusBill(ids, importDto.getEntityType(), ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
    }

    /**
     * Wraps one bill in a list, so it goes through the same grouping.
     */
    public List<MfgFeeAllocImportParam> getAllocImportDtos(DynamicObject billEntity, String entityType) {
        List<DynamicObject> billEntitys = new ArrayList<>();
        billEntitys.add(billEntity);
        return getAllocImportDtos(billEntitys, entityType);
    }

    /**
     * Groups bills by org, cost account, period and plan scheme. For example, two bills that share
     * these four values but have manufacturing orgs 11 and 12 become one parameter with manuorg
     * [11, 12]. Within a group, appnum comes from the last bill seen. The order of the returned
     * list follows the HashMap, not the bill order.
     */
    public List<MfgFeeAllocImportParam> getAllocImportDtos(List<DynamicObject> billEntitys, String entityType) {
        Map<String, MfgFeeAllocImportParam> dtpMap = new HashMap<>(16);
        for (DynamicObject dyn : billEntitys) {
            Long orgId = dyn.getLong("org");
            Long costaccountId = dyn.getLong("costaccount");
            Long planschemeId = dyn.getLong("planscheme");
            Long periodId = dyn.getLong("period");
            String key = String.format("%s@%s@%s@%s", orgId, costaccountId,periodId,planschemeId);
            MfgFeeAllocImportParam dto = dtpMap.computeIfAbsent(key, t -> new MfgFeeAllocImportParam());

            dto.setEntityType(entityType);
            dto.setOrg(orgId);
            dto.setCostaccount(costaccountId);
            dto.setPeriod(periodId);
            dto.setPlanscheme(planschemeId);
            if (dto.getManuorg() == null) {
                dto.setManuorg(new ArrayList<>());
            }
            Long manuorg = dyn.getLong("manuorg");
            // Duplicate manufacturing orgs within a group are added only once.
            if (!dto.getManuorg().contains(manuorg)) {
                dto.getManuorg().add(manuorg);
            }
            // This placeholder is replaced in the loop below by the org's actual multi-factory
            // setting.
            dto.setEnableFactory(true);
            dto.setAppnum(dyn.getString("appnum"));
        }

        List<MfgFeeAllocImportParam> importDtos = new ArrayList<>(dtpMap.values());
        for (MfgFeeAllocImportParam dto : importDtos) {
            boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(dto.getOrg());
            dto.setEnableFactory(enableMulFactory);
            if (enableMulFactory) {
                dto.setCostCenterIds(OrgHelper.getCenterIdsByManuOrgIds(dto.getOrg(), dto.getManuorg(), "sca"));
            }
        }
        return importDtos;
    }

    /**
     * Returns one row per benefiting sub-entry cost center, with its orgduty, for bills in scope
     * whose allocstatus is '2'. deleteAuxProdAndRelaBills checks these rows for orgduty 4.
     */
    private DataSet getAuxProdBenefBill(MfgFeeAllocImportParam importDto) {
        QFilter filter = getImportParamFilter(importDto, "costcenter");
        filter.and("allocstatus", "=", "2");

        return QueryServiceHelper.queryDataSet(ALGO_KEY_CLASS_NAME + ".getNonProdBill()",
                importDto.getEntityType(), "comentity.comsubentity.subcostcenter benefcostcenter,"
                        + "comentity.comsubentity.subcostcenter.orgduty orgduty",
                new QFilter[]{filter}, null);
    }

    /**
     * Loads the header fields that validation and grouping need for the given ids, ordered by
     * period ascending.
     */
    public DynamicObjectCollection getAuxProdBill(List<Long> ids,String entityType) {

        QFilter filter = new QFilter("id","in",ids);
        String absorbSelectFields = "id,billno,org,costaccount,manuorg,period,allocstatus,publicaux,appnum,planscheme";
        DynamicObjectCollection sourceBills = QueryServiceHelper.query(entityType, absorbSelectFields,
                filter.toArray(), "period asc");
        return sourceBills;
    }

    /**
     * Returns an open DataSet that the caller must close. doAlloc and doConfirm do so with
     * try-with-resources.
     */
    public DataSet getAuxProdAllocBill(MfgFeeAllocImportParam importDto) {
        QFilter filter = getImportParamFilter(importDto, "costcenter");

        DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY_CLASS_NAME + ".getAuxProdAllocBill()",
                importDto.getEntityType(), "id,billno,org,costaccount,manuorg,period,allocstatus,publicaux,appnum,planscheme",
                new QFilter[]{filter}, null);
        return dataSet;
    }

    /**
     * A null isPubAux or an empty allocStatus leaves that condition out, so the check can cover
     * the whole scope.
     */
    public Boolean existsAuxProdAllocBill(MfgFeeAllocImportParam importDto, Boolean isPubAux, String allocStatus) {
        QFilter filter = getImportParamFilter(importDto, "costcenter");
        if (isPubAux != null) {
            filter.and("publicaux", "=", isPubAux);
        }
        if (!StringUtils.isEmpty(allocStatus)) {
            filter.and("allocstatus", "=", allocStatus);
        }

        return QueryServiceHelper.exists("cad_auxprodalloc", new QFilter[]{filter});
    }

    /**
     * Collects the ids from the first column. A null isPubAux returns both public and non-public
     * bills in the scope.
     */
    public Set<Long> getAuxBillIds(MfgFeeAllocImportParam importDto, Boolean isPubAux) {
        Set<Long> ids = new HashSet<>(16);
        QFilter filter = getImportParamFilter(importDto, "costcenter");
        if (isPubAux != null) {
            filter.and("publicaux", "=", isPubAux);
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY_CLASS_NAME + ".getAuxBillIds()",
                importDto.getEntityType(), "id", new QFilter[]{filter}, null);

        try (final DataSet close = dataSet) {
            while (dataSet.hasNext()) {
                final Row row = dataSet.next();
                ids.add(row.getLong(0));
            }
        }
        return ids;
    }
}
