/*
 * Builds, allocates and deletes cost-center-internal manufacturing fee allocation bills
 * (cad_mfgfeeallocco). feeAllocInnerCostcenterAllocImport gathers confirmed source rows from fee
 * collection bills, non-production, auxiliary and basic allocation bills. It checks that every
 * dimension field exists, matches each row to an allocation standard and a cost sub-element, then
 * passes the rows to MfgFeeImportAlgoxService. In merge mode it passes every row; otherwise
 * compareDiff passes only the difference from the existing bills. doAlloc runs InnerAlloc over
 * chosen bills, and deleteInnerCostcenterBills expires and removes them. Both import and
 * allocation release the "coImport" mutex keyed by cost account in their finally blocks.
 */
package kd.macc.cad.business.feealloc;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.algox.constants.AllocResultEnum;
import kd.macc.cad.algox.mfgfee.alloc.InnerAlloc;
import kd.macc.cad.algox.mfgfee.importer.MfgFeeImportAlgoxService;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.MfgFeeAllocTypeEnum;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Methods called on this but not declared here (refreshProgress, getMfgAllocInnerStd,
 * getImportParamFilter, replaceManuOrgFromDs, validateCommon, the expiry and async delete helpers)
 * come from MfgFeeAllocBase; this class composes them into the import, allocate and delete flows.
 */
public class MfgFeeInnerCostcenterAllocService extends MfgFeeAllocBase {
    /**
     * Prefix for the algo keys that label each DataSet query; the calling method's name is
     * appended so each query source can be told apart.
     */
    private static final String ALGO_KEY_CLASS_NAME = MfgFeeInnerCostcenterAllocService.class.getCanonicalName();
    private static final Log logger = LogFactory.getLog(MfgFeeInnerCostcenterAllocService.class);

    @SdkDeprecated
    public MfgFeeInnerCostcenterAllocService() {
    }

    /**
     * Returns an ExecuteResult that carries either error messages or the number of rows imported.
     * Each validation stage returns early once it has found problems. The finally block still
     * releases the cost account's "coImport" mutex and closes the progress bar, whichever path
     * returns.
     */
    public ExecuteResult feeAllocInnerCostcenterImport(MfgFeeAllocImportParam importDto, String progressId) {
        this.refreshProgress(
                ResManager.loadKDString("成本中心内分配导入开始。", "MfgFeeInnerCostcenterAllocService_22", "macc-cad-business")
                , 1, 11, false, progressId);
        logger.info("成本中心内分配-引入单据：{}", importDto);
        ExecuteResult result = new ExecuteResult();
        try {
            DataSet ds = null;
            // Shared by every validation stage below, so a stage's messages go straight into the
            // result it returns; the set drops repeated messages.
            Set<String> errorInfo = new HashSet(16);
            long time = System.currentTimeMillis();
            this.refreshProgress(
                    ResManager.loadKDString("获取制造费用归集单、非生产分配、辅助生产分配单数据", "MfgFeeInnerCostcenterAllocService_23", "macc-cad-business")
                    , 3, 11, false, progressId);
            // Runs before the dimension loop, which reads importDto's import and allocation
            // dimension sets.
            this.buildAllocDim(importDto);
            MainEntityType costObjectEntityType = EntityMetadataCache.getDataEntityType("cad_costobject");
            MainEntityType mfgFeeBillEntityType = EntityMetadataCache.getDataEntityType("cad_mfgfeebill");
            MainEntityType nonProdEntityType = EntityMetadataCache.getDataEntityType("cad_nonprodalloc");
            MainEntityType basicEntityType = EntityMetadataCache.getDataEntityType("cad_basicalloc");
            MainEntityType coEntityType = EntityMetadataCache.getDataEntityType("cad_mfgfeeallocco");
            Map<String, String> comboNameMap = new HashMap(4);
            StringBuilder tipSb = new StringBuilder();
            // Each custom dimension, meaning one not in SYS_ALLOC_DIM, must be a field on the five
            // bill entities. The cost object check applies only when the dimension is also an
            // allocation dimension. All misses are collected rather than stopping at the first, so
            // one run reports every missing field.
            for (String allocDim : importDto.getImportDimSet()) {
                String allocDimShowName = this.getComboName(comboNameMap, allocDim);
                if (!SYS_ALLOC_DIM.contains(allocDim)) {
                    if ((costObjectEntityType.findProperty(allocDim) == null) && importDto.getAllocDimSet().contains(allocDim)) {
                        String errorTip = String.format(ResManager.loadKDString("成本核算对象单据未增加标识为%1$s的%2$s维度字段，成本中心内分配标准分配维度不允许设置%3$s维度。", "MfgFeeInnerCostcenterAllocService_33", "macc-cad-business"), allocDim, allocDimShowName, allocDimShowName);
                        errorInfo.add(errorTip);
                        tipSb.append(errorTip);
                    }
                    if (mfgFeeBillEntityType.findProperty(allocDim) == null) {
                        String errorTip = String.format(ResManager.loadKDString("制造费用归集单据未增加标识为%1$s的%2$s维度字段，成本中心内分配标准分配维度或维度值同步不允许设置%3$s维度。", "MfgFeeInnerCostcenterAllocService_38", "macc-cad-business"), allocDim, allocDimShowName, allocDimShowName);
                        errorInfo.add(errorTip);
                        tipSb.append(errorTip);
                    }
                    if (nonProdEntityType.findProperty(allocDim) == null) {
                        String errorTip = String.format(ResManager.loadKDString("非生产分配单据未增加标识为%1$s的%2$s维度字段，成本中心内分配标准分配维度或维度值同步不允许设置%3$s维度。", "MfgFeeInnerCostcenterAllocService_39", "macc-cad-business"), allocDim, allocDimShowName, allocDimShowName);
                        errorInfo.add(errorTip);
                        tipSb.append(errorTip);
                    }
                    if (basicEntityType.findProperty(allocDim) == null) {
                        String errorTip = String.format(ResManager.loadKDString("基本生产分配单据未增加标识为%1$s的%2$s维度字段，成本中心内分配标准分配维度或维度值同步不允许设置%3$s维度。", "MfgFeeInnerCostcenterAllocService_40", "macc-cad-business"), allocDim, allocDimShowName, allocDimShowName);
                        errorInfo.add(errorTip);
                        tipSb.append(errorTip);
                    }
                    if (coEntityType.findProperty(allocDim) == null) {
                        String errorTip = String.format(ResManager.loadKDString("成本中心内分配单据未增加标识为%1$s的%2$s维度字段，成本中心内分配标准分配维度或维度值同步不允许设置%3$s维度。", "MfgFeeInnerCostcenterAllocService_41", "macc-cad-business"), allocDim, allocDimShowName, allocDimShowName);
                        errorInfo.add(errorTip);
                        tipSb.append(errorTip);
                    }
                }
            }
            // Nothing has been queried yet at this point, so returning here leaves no DataSet
            // open.
            if (!CadEmptyUtils.isEmpty(errorInfo)) {
                result.setErrorInfo(errorInfo);
                result.setErrorNotification(tipSb.toString());
                return result;
            }
            // Rows from fee collection, non-production and auxiliary bills, already filtered
            // against the basic-production standards in getDsFromUp.
            DataSet upDs = this.getDsFromUp(importDto);
            this.refreshProgress(
                    ResManager.loadKDString("获取基本生产分配单数据", "MfgFeeInnerCostcenterAllocService_24", "macc-cad-business")
                    , 5, 11, false, progressId);
            DataSet basicDs = this.getDsFromBasic(importDto);
            // Basic allocation rows have no outsourcing or process columns. Constant placeholders
            // (empty string, null, long zero) give them the same column list as upDs so the union
            // below lines up.
            basicDs = basicDs.addFields(new String[]{"''", "null", "0L", "0L", "0L", "''"}, new String[]{"outsourcetype", "isoutsource", "processentryid", "oproperation", "workstation", "oprdescription"});
            logger.info("成本中心内分配单引入查询来源结果集耗时：{}ms", (System.currentTimeMillis() - time));
            ds = DataSetUtils.union(upDs, basicDs);
            // Both flags are read once and reused: once for updateGroupOrCrop and once in the
            // parameter map sent to the algox import.
            Boolean eliminPrice = GroupCostHelper.isEliminPrice(importDto.getCostaccount());
            Boolean groupCostAccount = GroupCostHelper.isGroupCostAccount(importDto.getCostaccount());

            // Runs before the empty check below, so it takes effect even when no source rows are
            // found.
            this.updateGroupOrCrop(
                "t_cad_mfgfeeallocco",importDto.getOrg(),importDto.getCostaccount(), importDto.getPeriod(), eliminPrice, groupCostAccount);

            // An empty source set is not an error; the result comes back with no messages and no
            // success count.
            if ((ds == null) || ds.isEmpty()) {
                return result;
            }
            // Any row here means a cost center has more than one basic-production standard; the
            // import refuses to pick one and reports each such cost center by number and name.
            DataSet isMulStandDs = getMulStandOnCostCenter(importDto.getAppnum(), importDto.getOrg(), importDto.getCostaccount(), MfgFeeAllocTypeEnum.BASIXPROD.getValue(), importDto.getImportCostCenterIds(), "sca_overheadallotcost", importDto.getPeriod());
            if (!isMulStandDs.isEmpty()) {
                String tips = ResManager.loadKDString("导入失败，“%1$s/%2$s”维护了多个分配标准。", "MfgFeeInnerCostcenterAllocService_17", "macc-cad-business");
                StringBuilder sb = new StringBuilder();
                Set<Long> costCenterIds = new HashSet(16);
                // Collected into a set so a cost center listed several times yields one lookup and
                // one message.
                for (Row row : isMulStandDs) {
                    costCenterIds.add(row.getLong("costcenter"));
                }
                QFilter filter = new QFilter("id", "in", costCenterIds);
                // The cost center lookup is closed by try-with-resources even though the method
                // returns right after.
                try (DataSet costcenterDs = QueryServiceHelper.queryDataSet(ALGO_KEY_CLASS_NAME + ".getCostCenterDs()", "bos_costcenter", "id,number,name", filter.toArray(), null)) {
                    for (Row row : costcenterDs) {
                        errorInfo.add(String.format(tips, row.getString("number"), row.getString("name")));
                        sb.append(String.format(tips, row.getString("number"), row.getString("name"))).append("\r\n");
                    }
                }
                result.setErrorInfo(errorInfo);
                result.setErrorNotification(sb.toString());
                return result;
            }
            this.refreshProgress(
                    ResManager.loadKDString("匹配成本中心内分配标准", "MfgFeeInnerCostcenterAllocService_25", "macc-cad-business")
                    , 7, 11, false, progressId);
            // Adds costdriver, its status, enable flag, unit and allocdim to each row. A row left
            // without a matching standard keeps a null costdriver.
            DataSet billAndStdDs = this.costcenterMatchStd(ds, importDto);
            // Only rows without a cost object must have a standard. Rows with a cost object are
            // exempt from this check.
            DataSet costdriverNullDs = billAndStdDs.copy().filter("costdriver is null and costobject=0");
            if (!costdriverNullDs.isEmpty()) {
                DataSet innerStdDs = this.getMfgAllocInnerStd(importDto.getOrg(), importDto.getCostaccount(), importDto.getImportCostCenterIds(), importDto.getAppnum(), importDto.getPeriod());
                // The flag from the inner standard set decides which message a row gets. Rows with
                // flag 1 are reported as missing a sub-element mapping; all others are reported as
                // lacking a standard.
                DataSet costDriverNullFlagDs = costdriverNullDs.leftJoin(innerStdDs).on("costcenter", "costcenter").select(new String[]{"id", "billno", "org", "costaccount", "manuorg", "period", "costcenter", "expenseitem"}, new String[]{"flag"}).finish();
                DataSet subElementDriverNullDs = costDriverNullFlagDs.filter("flag == 1");
                DataSet expenseDriverNullDs = costDriverNullFlagDs.filter("flag != 1");
                StringBuilder errorMsgSb = new StringBuilder();
                String subElementMsg = "";
                String expenseMsg = "";
                if (!subElementDriverNullDs.isEmpty()) {
                    String tips = ResManager.loadKDString("导入失败，“%1$s”下%2$s没有在成本子要素与费用项目关系表维护对应的成本子要素。", "MfgFeeInnerCostcenterAllocService_18", "macc-cad-business");
                    subElementMsg = getCostcenterFeeTip(subElementDriverNullDs, tips, errorInfo);
                }
                if (!expenseDriverNullDs.isEmpty()) {
                    String tips = ResManager.loadKDString("“%1$s”下“%2$s”未维护分配标准，请检查成本中心内分配标准。", "MfgFeeInnerCostcenterAllocService_19", "macc-cad-business");
                    expenseMsg = getCostcenterFeeTip(expenseDriverNullDs, tips, errorInfo);
                }
                // If there are sub-element messages they come first, then a newline, then the
                // standard messages; otherwise the notification is only the standard messages.
                if (subElementMsg.equals("")) {
                    errorMsgSb.append(expenseMsg);
                } else {
                    errorMsgSb.append(subElementMsg).append("\n").append(expenseMsg);
                }
                result.setErrorInfo(errorInfo);
                result.setErrorNotification(errorMsgSb.toString());
                billAndStdDs.close();
                return result;
            }
            // A matched standard that is disabled ('0') or has status A or B blocks the whole
            // import until it is maintained again.
            DataSet costdriverNotEnableDs = billAndStdDs.copy().filter("costdriverenable = '0' or costdriverstatus in('A','B')");
            if (!costdriverNotEnableDs.isEmpty()) {
                String tips = ResManager.loadKDString("导入失败，“%1$s”下%2$s需要重新维护对应的分配标准。", "MfgFeeInnerCostcenterAllocService_20", "macc-cad-business");
                String errorMsg = getCostcenterFeeTip(costdriverNotEnableDs, tips, errorInfo);
                result.setErrorInfo(errorInfo);
                result.setErrorNotification(errorMsg);
                billAndStdDs.close();
                return result;
            }
            DataSet feeSubelementDs = this.getFeeAndSubElementDs(importDto.getOrg(),importDto.getAppnum());
            // The left join keeps every existing column and adds element and subelement by expense
            // item. An expense item with no mapping gets null, which the next filter catches.
            billAndStdDs = billAndStdDs.leftJoin(feeSubelementDs).on("expenseitem", "expenseitem").select(billAndStdDs.getRowMeta().getFieldNames(), new String[]{"element", "subelement"}).finish();
            DataSet elementNullDs = billAndStdDs.copy().filter("subelement is null or subelement=0");
            if (!elementNullDs.isEmpty()) {
                String errorMsg = this.getFeeTip(elementNullDs, errorInfo);

                result.setErrorInfo(errorInfo);
                result.setErrorNotification(errorMsg);
                billAndStdDs.close();
                return result;
            }
            logger.info("成本中心内分配单引入查询结果集耗时：{}ms", (System.currentTimeMillis() - time));
            try {
                time = System.currentTimeMillis();
                // Collects everything the algox import needs besides the rows: app number, merge
                // flag, dimension set, the two group-cost flags and the loaded period object.
                MfgFeeImportAlgoxService algoxImportService = new MfgFeeImportAlgoxService();
                Map<String, Object> paramMap = new HashMap();
                paramMap.put("appnum", importDto.getAppnum());
                Boolean isMergeBill = importDto.isMergeBill();

                paramMap.put("isMergeBill", isMergeBill);
                paramMap.put("allocDim", importDto.getImportDimSet());
                paramMap.put("eliminPrice", eliminPrice);
                paramMap.put("groupCostAccount", groupCostAccount);
                DynamicObject periodDy = BusinessDataServiceHelper.loadSingle(importDto.getPeriod(), "bd_period");
                paramMap.put("periodDy", periodDy);
                this.refreshProgress(ResManager.loadKDString("成本中心内分配单引入","MfgFeeInnerCostcenterAllocService_26","macc-cad-business"),9, 11, false, progressId);
                // With process costing on, the algox side also gets a map to each costdriver. Each
                // standard row is entered twice, keyed "costcenter@subelement" and
                // "costcenter@expenseitem". For example, cost center 10 with sub-element 20 and
                // expense item 30 gives the keys "10@20" and "10@30".
                if (ProcessCostHelper.isEnableProcessCost(importDto.getCostaccount())) {
                    DataSet mfgProAllocInnerStd = this.getMfgProAllocInnerStd(importDto.getOrg(), importDto.getCostaccount(), importDto.getAppnum(), importDto.getPeriod());
                    Map<String, Long> proAllocStdMap = new HashMap(16);
                    mfgProAllocInnerStd.forEach(s -> {
                        proAllocStdMap.put(s.getLong("costcenter") + "@" + s.getLong("subelement"), s.getLong("costdriver"));
                        proAllocStdMap.put(s.getLong("costcenter") + "@" + s.getLong("expenseitem"), s.getLong("costdriver"));
                    });
                    paramMap.put("proAllocStdMap", proAllocStdMap);
                }
                int i;
                // Outside the eca app in merge mode, every row is imported again. Otherwise
                // compareDiff turns the rows into additions, differences and reversals against the
                // bills that already exist.
                if (!"eca".equals(importDto.getAppnum()) && isMergeBill) {
                    billAndStdDs = this.addProfitCenter(billAndStdDs, importDto);
                    i = algoxImportService.innerCostCenterBillImport(billAndStdDs, paramMap);
                } else {
                    // A copy is passed because compareDiff joins and filters the set several
                    // times.
                    DataSet finalDiffDs = this.compareDiff(billAndStdDs.copy(), importDto);
                    finalDiffDs = this.addProfitCenter(finalDiffDs, importDto);
                    i = algoxImportService.innerCostCenterBillImport(finalDiffDs, paramMap);
                }
                // The success count is whatever number innerCostCenterBillImport returns.
                result.setSuccessQty(i);
                logger.info("成本中心内分配单引入algox处理结果集耗时：{}ms", (System.currentTimeMillis() - time));
            } catch (Exception ex) {
                logger.error("成本中心内引入失败：" + ex.getMessage(), ex);
                result.setErrorNotification(String.format(ResManager.loadKDString("导入失败：%s。", "MfgFeeInnerCostcenterAllocService_21", "macc-cad-business"), ex.getMessage()));
            }
            return result;
        } catch (Exception e) {
            logger.error("成本中心内引入失败：", e);
            result.setErrorNotification(String.format(ResManager.loadKDString("导入失败：%s。", "MfgFeeInnerCostcenterAllocService_21", "macc-cad-business"), e.getMessage()));
            return result;
        } finally {
            SimpleMutexHelper.releaseXMutex("coImport", importDto.getCostaccount() + "coImport");
            this.refreshProgress(
                    ResManager.loadKDString("成本中心内分配导入完成。", "MfgFeeInnerCostcenterAllocService_27", "macc-cad-business")
                    , -1, 0, false, progressId);
        }
    }


    /**
     * Adds a pfid column with each cost object's profit center, but only when the cost account
     * uses profit centers. Otherwise the set comes back unchanged and has no pfid column.
     */
    private DataSet addProfitCenter(DataSet resultDs, MfgFeeAllocImportParam importDto) {
        boolean isProfitCenter = ProfitCenterHelper.isProfitCenterCostAccount(importDto.getCostaccount());
        if (isProfitCenter) {
            //获取核算对象ids，查询利润中心，最后将利润中心更新到结果集中
            DataSet cbDs = resultDs.copy().filter("costobject>0").select("costobject").distinct();
            List<Long> cbIds = new ArrayList(10);
            for (Row row : cbDs) {
                cbIds.add(row.getLong("costobject"));
            }
            // If no row has a cost object, no query runs and no pfid column is added even for a
            // profit-center account.
            if (!cbIds .isEmpty()) {
                QFilter filter = new QFilter("id", "in", cbIds);
                DataSet cbProfitDs = QueryServiceHelper.queryDataSet("cbQuery", "cad_costobject", "id,profitcenter pfid", filter.toArray(), null);
                // A left join keeps rows whose cost object has no profit center, with a null pfid.
                resultDs = resultDs.leftJoin(cbProfitDs).on("costobject", "id").select(resultDs.getRowMeta().getFieldNames(), new String[]{"pfid"}).finish();
            }
        }
        return resultDs;
    }

    /**
     * 制造费用归集单与分配单差异化分析:两个维度：成本对象维度、间接维度
     */
    private DataSet compareDiff(DataSet billAndStdDs, MfgFeeAllocImportParam importDto) {
        // Existing bill rows are matched to source rows on source id plus cost center, which gives
        // four cases. Sources with no existing row are new. Existing rows with no source are
        // reversed. Matched pairs with equal dimensions contribute only their amount difference.
        // Matched pairs whose dimensions differ are reversed in full and imported again.
        String[] selectFieldsArr = billAndStdDs.getRowMeta().getFieldNames();
        // Reads existing bill rows per source expense entry: benefcostcenter is renamed
        // costcenter, colamt becomes cototalamount and expbillid becomes sourceid, so they line up
        // with the source columns.
        DataSet mfgFeeAllocBills = this.getCoMfgFeeAllocBills(importDto);
        //找出新增来源 左连 左边是费用单据，右边是分配单据（成本项目维度），下面是新增来源，少了来源，反抛
        DataSet leftDs = billAndStdDs.leftJoin(mfgFeeAllocBills).on("id", "sourceid").on("costcenter", "costcenter").select(selectFieldsArr, new String[]{"sourceid"}).finish();
        //右边是分配单据（成本项目维度），左边是费用单据。下面是缺失的
        DataSet rightDs = mfgFeeAllocBills.leftJoin(billAndStdDs).on("sourceid", "id").on("costcenter", "costcenter").select(mfgFeeAllocBills.getRowMeta().getFieldNames(), new String[]{"id as missid", "processentryid", "oproperation", "workstation", "oprdescription"}).finish();
        //找出新增来源的单据，直接新增一个数据集
        DataSet createSourceDs = leftDs.filter("sourceid is null").select(selectFieldsArr);
        //找出缺陷来源的,直接反抛即可
        String reverseSelectFields = importDto.getImportDim() + "id as mfgallocid,sourceid as id,org,costaccount,manuorg,period,costcenter,expenseitem,0 - cototalamount as totalamount,currency,srctype as type,costdriver,element,subelement,productgroup,processentryid,oproperation,workstation,oprdescription";
        // Existing rows whose source has vanished are reversed. totalamount is negated (a 50
        // posted amount becomes -50) and mfgallocid keeps the bill id for the lookup further down.
        DataSet missSourceDs = rightDs.filter("missid is null").select(reverseSelectFields);

        // Pairs each existing row with its source row and carries the source's process columns
        // onto it, for use when a pair has to be reversed.
        DataSet innerDs = billAndStdDs.join(mfgFeeAllocBills, JoinType.INNER).on("id", "sourceid").on("costcenter", "costcenter").select(new String[]{"id as srcid", "processentryid", "oproperation", "workstation", "oprdescription"}, mfgFeeAllocBills.getRowMeta().getFieldNames()).finish();
        //找出相同单据的不同维度值,把下面两个集合都group by起来，再进行比较
        DataSet totalMfgFeeAllocBills = mfgFeeAllocBills.groupBy(new String[]{"sourceid", "org", "costaccount", "manuorg", "period", "costcenter", "productgroup", "subelement", "expenseitem"}).sum("cototalamount").finish();

        // Existing amounts are summed per source and dimension set before being compared. For
        // example, a source of 100 whose bill rows sum to 80 on the same dimensions gives
        // diffamount 20. Only equal dimensions match, so a changed product group or sub-element
        // gives no row here.
        DataSet sameDimensionDs = billAndStdDs.join(totalMfgFeeAllocBills, JoinType.INNER).on("id", "sourceid").on("org", "org").on("costaccount", "costaccount").on("manuorg", "manuorg").on("period", "period").on("costcenter", "costcenter").on("productgroup", "productgroup").on("subelement", "subelement").on("expenseitem", "expenseitem").select(selectFieldsArr, new String[]{"totalamount - cototalamount as diffamount"}).finish();
        //找出新增,少了的,可能是核算维度，成本对象维度，产品组维度
        DataSet diffDimensionDs = innerDs.leftJoin(sameDimensionDs).on("srcid", "id").on("costcenter", "costcenter").select(innerDs.getRowMeta().getFieldNames(), new String[]{"id as sameid"}).finish();
        // Matched pairs whose source id found no same-dimension total have changed dimensions.
        // Their existing rows are reversed in full below.
        diffDimensionDs = diffDimensionDs.filter("sameid is null");
        //反抛
        DataSet reverseDimensionDs = diffDimensionDs.select(reverseSelectFields);

        //找出引入多了，或新增的组合
        DataSet newDimenSionDs = billAndStdDs.join(diffDimensionDs, JoinType.INNER).on("id", "sourceid").on("costcenter", "costcenter").select(selectFieldsArr).finish();
        // The selection renames diffamount to totalamount, so a same-dimension row imports only
        // its change (20 in the example above) instead of the whole source amount.
        String selectFields = importDto.getImportDim() + "allocdim,id,org,costaccount,manuorg,period,costcenter,expenseitem,diffamount as totalamount,currency,type,productgroup,costobject,material,outsourcetype,isoutsource,costdriver,element,subelement,processentryid,oproperation,workstation,oprdescription";
        // Rows with no change are dropped; distinct removes duplicates that several existing
        // entries per source can produce in the join.
        sameDimensionDs = sameDimensionDs.filter("diffamount != 0").select(selectFields).distinct();
        // The unions stack adjustments, brand-new sources and re-imported changed-dimension
        // sources into one set of rows to import.
        DataSet tempDs = DataSetUtils.union(sameDimensionDs, createSourceDs);
        DataSet finalDiffDs = DataSetUtils.union(tempDs, newDimenSionDs);
        //反抛数据处理
        DataSet reverseDs = missSourceDs.union(reverseDimensionDs).addNullField("allocdim");
        // Reversal rows have no cost object columns yet. These are looked up from the existing
        // bills when some reversed row lacks a costdriver; otherwise they are added as nulls.
        // Either way the union at the end sees matching columns.
        boolean hasDirectAllocData = false;
        // Filtered on a copy so that looping over it does not use up reverseDs, which is still
        // joined and unioned afterwards.
        DataSet emptyCostDriverDs = reverseDs.copy().filter("costdriver is null or costdriver = 0");
        if (!emptyCostDriverDs.isEmpty()) {
            Set<Long> mfgAllocIds = new HashSet(16);
            while (emptyCostDriverDs.hasNext()){
                mfgAllocIds.add(emptyCostDriverDs.next().getLong("mfgallocid"));
            }
            if (!CadEmptyUtils.isEmpty(mfgAllocIds)) {
                QFilter qFilter = new QFilter("id","in",mfgAllocIds);
                // Reads material, cost object, outsourcing flag and outsourcing type from the
                // entries of the reversed bills.
                DataSet reverseAllocBills = QueryServiceHelper.queryDataSet("getReverseAllocBills", "cad_mfgfeeallocco", "id,entryentity.material material,entryentity.costobject costobject,entryentity.costobject.isoutsource isoutsource,entryentity.outsourcetype outsourcetype",
                        qFilter.toArray(),null);
                // The join applies to the whole reversal set, not only to the rows without a
                // costdriver, and the four looked-up columns are added to it.
                reverseDs = reverseDs.leftJoin(reverseAllocBills).on("mfgallocid","id")
                        .select(emptyCostDriverDs.getRowMeta().getFieldNames(),new String[]{"costobject","material","isoutsource","outsourcetype"}).finish();
                hasDirectAllocData = true;
            }
        }
        if (!hasDirectAllocData) {
            // Null columns stand in so the reversal set still has the same columns as finalDiffDs
            // for the union below.
            reverseDs = reverseDs.addNullField(new String[]{"costobject", "material", "isoutsource", "outsourcetype"});
        }
        finalDiffDs = DataSetUtils.union(finalDiffDs, reverseDs);
        return finalDiffDs;
    }

    /**
     * 根据组织和应用获取费用项目和成本子要素的关系
     */
    private DataSet getFeeAndSubElementDs(Long orgId,String appnum) {
        // The relation is read for the org and app number only. Expense items that have no row in
        // it end with a null sub-element in the import check.
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("appnum", "=",appnum);
        return QueryServiceHelper.queryDataSet(ALGO_KEY_CLASS_NAME + "#getFeeAndSubElementDs", "cad_subelementexpense", "element,subelement,expenseitem", filter.toArray(), null);
    }

    /**
     * Returns the ids of this period's bills in the given allocation status. Manufacturing orgs
     * restrict the query only when the factory option is on, and benefiting cost centers only when
     * the import names some.
     */
    public List<Long> getCoEntityBillIds(MfgFeeAllocImportParam importDto, String allocStatus) {
        List<Long> ids = new ArrayList();
        QFilter filter = new QFilter("org", "=", importDto.getOrg());
        filter.and("costaccount", "=", importDto.getCostaccount());
        filter.and("period", "=", importDto.getPeriod());
        filter.and("allocstatus", "=", allocStatus);
        if (importDto.isEnableFactory()) {
            filter.and("manuorg", "in", importDto.getManuorg());
        }
        if (!CadEmptyUtils.isEmpty(importDto.getImportCostCenterIds())) {
            filter.and("benefcostcenter", "in", importDto.getImportCostCenterIds());
        }
        filter.and("appnum", "=", importDto.getAppnum());
        DataSet dataSet = QueryServiceHelper.queryDataSet("getCoEntityBillIds", "cad_mfgfeeallocco", "id", new QFilter[]{filter}, null);
        // Closes the DataSet the same way try-with-resources would. A failure while closing is
        // added as suppressed to a failure from reading, so the reading failure is the one thrown.
        Throwable e = null;
        try {
            while (dataSet.hasNext()) {
                Row row = (Row) dataSet.next();
                ids.add(row.getLong(0));
            }
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (dataSet != null) {
                if (e != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    dataSet.close();
                }
            }
        }
        return ids;
    }

    /**
     * Chooses each source row's standard. A cost center that has standards of its own uses them,
     * matched on cost center and expense item. Every other cost center falls back to the standards
     * with costcenter 0, matched on expense item alone.
     */
    private DataSet costcenterMatchStd(DataSet ds, MfgFeeAllocImportParam importDto) {
        DataSet stdDs = this.getMfgAllocInnerStd(importDto.getOrg(), importDto.getCostaccount(), importDto.getImportCostCenterIds(), importDto.getAppnum(), importDto.getPeriod());
        // costcenter 0 marks the shared standards. The copy keeps stdDs usable for the second
        // filter.
        DataSet stdNotCostcenterDs = stdDs.copy().filter("costcenter=0");
        DataSet stdCostcenterDs = stdDs.filter("costcenter>0");

        // Lists the cost centers that occur in the source rows; iterating a copy leaves ds intact
        // for the filters below.
        Set<Long> costcenterIds = new HashSet(16);
        DataSet dsCopyDs = ds.copy();
        while (dsCopyDs.hasNext()) {
            costcenterIds.add(((Row) dsCopyDs.next()).getLong("costcenter"));
        }
        // Only cost centers that have their own standard and also appear in the source decide the
        // split. For example, source centers {5, 7} with specific standards for {5, 9} give {5}.
        Set<Long> setStdCostcenterIds = new HashSet();
        DataSet stdCostcenterCopyDs = stdCostcenterDs.copy();
        while (stdCostcenterCopyDs.hasNext()) {
            Long costcneterId = ((Row) stdCostcenterCopyDs.next()).getLong("costcenter");
            if (costcenterIds.contains(costcneterId)) {
                setStdCostcenterIds.add(costcneterId);
            }
        }
        // Fixed source columns plus the custom import dimensions; rightFields renames the
        // standard's expense item to expenseitemstd so it does not clash with the source column.
        List<String> leftFields = Lists.newArrayList(new String[]{"id", "billno", "org", "costaccount", "manuorg", "period", "costcenter", "expenseitem", "totalamount", "currency", "amtprecision", "type", "productgroup", "costobject", "material", "outsourcetype", "isoutsource", "processentryid", "oproperation", "workstation", "oprdescription"});
        leftFields.addAll(importDto.getImportDimSet());
        List<String> rightFields = Lists.newArrayList(new String[]{"expenseitem expenseitemstd", "costdriver", "costdriverstatus", "costdriverenable", "isrelatedwork", "unit", "allocdim"});
        if (!setStdCostcenterIds.isEmpty()) {
            String ids = this.getIdWithSplitStr(setStdCostcenterIds);
            DataSet hasStdDs = ds.copy().filter(String.format("costcenter in(%s)", ids));
            DataSet notStdDs = ds.filter(String.format("costcenter not in(%s)", ids));
            hasStdDs = hasStdDs.leftJoin(stdCostcenterDs).on("costcenter", "costcenter").on("expenseitem", "expenseitem").select(leftFields.toArray(new String[0]), rightFields.toArray(new String[0])).finish();
            // When every source cost center has its own standard, no fallback join is needed.
            if (notStdDs.isEmpty()) {
                return hasStdDs;
            } else {
                notStdDs = notStdDs.leftJoin(stdNotCostcenterDs).on("expenseitem", "expenseitem").select(leftFields.toArray(new String[0]), rightFields.toArray(new String[0])).finish();
                return hasStdDs.union(notStdDs);
            }
        } else {
            // No source cost center has a specific standard, so every row uses the costcenter 0
            // standards.
            return ds.leftJoin(stdNotCostcenterDs).on("expenseitem", "expenseitem").select(leftFields.toArray(new String[0]), rightFields.toArray(new String[0])).finish();
        }
    }

    /**
     * Joins ids with commas for a filter expression, for example {5, 9} gives "5,9". The
     * collection must not be empty: dropping the last character of an empty builder would throw.
     * The only caller checks this first.
     */
    private String getIdWithSplitStr(Collection<Long> ids) {
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            sb.append(id).append(",");
        }
        return sb.toString().substring(0, sb.length() - 1);
    }

    private DataSet mergeDs(DataSet ds1, DataSet ds2) {
        DataSet ds = null;
        if ((ds1 != null) && (ds2 != null)) {
            ds = ds1.select(ds2.getRowMeta().getFieldNames()).union(ds2);
        } else if (ds1 != null) {
            ds = ds1;
        } else {
            ds = ds2;
        }
        return ds;
    }

    /**
     * Reports expense items that have no sub-element mapping. Each item adds its own message to
     * errorInfo, and one combined message is returned.
     */
    private String getFeeTip(DataSet costdriverNullDs, Set<String> errorInfo) {
        String tips = ResManager.loadKDString("导入失败，%s没有在成本子要素与费用项目关系表维护对应的成本子要素。","MfgFeeInnerCostcenterAllocService_10","macc-cad-business");
        StringBuilder sb = new StringBuilder();
        Set<Long> expenseitemSet = new HashSet(16);
        // The set removes repeated expense items, so each is named once however many rows use it.
        while (costdriverNullDs.hasNext()) {
            Row row = costdriverNullDs.next();
            expenseitemSet.add(row.getLong("expenseitem"));
        }
        Map<Long, String> experMap = this.getFeeMap(expenseitemSet);
        for (Long expenseitem : expenseitemSet) {
            errorInfo.add(String.format(tips, experMap.get(expenseitem)));
            sb.append("【")
                .append(experMap.get(expenseitem))
                .append("】").append(",");
        }
        // The names are wrapped and joined, then the trailing comma is cut, for example "【A】,【B】".
        // The caller passes only non-empty sets, which keeps the cut valid.
        return String.format(tips, sb.toString().substring(0, sb.length() - 1));
    }

    /**
     * Fee collection bills of the basic-production allocation type for the import scope. The type
     * column is fixed to 'feebill' and the cost object's material and outsourcing flag are read
     * alongside.
     */
    private DataSet getMfgCollocBills(MfgFeeAllocImportParam importDto) {
        String algoKey = ALGO_KEY_CLASS_NAME + ".getMfgCollocBills()";
        // The shared import filter is applied on the costcenter field; the extra condition limits
        // the bills to the basic-production type.
        QFilter filter = this.getImportParamFilter(importDto, "costcenter", true);
        filter.and("allocmold", "=", MfgFeeAllocTypeEnum.BASIXPROD.getValue());

        return QueryServiceHelper.queryDataSet(algoKey, "cad_mfgfeebill", importDto.getImportDim() + "id,billno,org,costaccount,manuorg,period,costcenter,expenseitem,productgroup,totalamount,currency,currency.amtprecision amtprecision,'feebill' type,costobject,costobject.material material,outsourcetype,costobject.isoutsource isoutsource,processentryid,oproperation,workstation,oprdescription", filter.toArray(), null);

    }

    /**
     * Reads the existing cad_mfgfeeallocco rows that compareDiff compares against, filtered on the
     * benefiting cost center.
     */
    private DataSet getCoMfgFeeAllocBills(MfgFeeAllocImportParam importDto) {
        String algoKey = ALGO_KEY_CLASS_NAME + ".getMfgFeeAllocBills()";
        QFilter filter = this.getImportParamFilter(importDto, "benefcostcenter", true);
        // srctype codes A to D are turned into the labels 'feebill', 'nonprod', 'aux' and 'basic',
        // and any other code into 'noaux'. Reversed rows therefore carry a label in the type
        // column instead of a code.
        DataSet mfgFeeAllocBills = QueryServiceHelper.queryDataSet(algoKey, "cad_mfgfeeallocco", importDto.getImportDim() + "id,org,costaccount,manuorg,period,benefcostcenter as costcenter,element,subelement,srcexpentry.expenseitem as expenseitem,srcexpentry.colamt as cototalamount,case when srcexpentry.srctype = 'A' then 'feebill' when srcexpentry.srctype = 'B' then 'nonprod' when srcexpentry.srctype = 'C' then 'aux' when srcexpentry.srctype = 'D' then 'basic' else 'noaux' end as srctype,srcexpentry.expbillid as sourceid,currency,costdriver,productgroup", filter.toArray(), null);
        return mfgFeeAllocBills;
    }

    /**
     * Unions fee collection, non-production and auxiliary rows and replaces their manufacturing
     * org. It then drops rows of cost centers that the basic-production standards take out. Rows
     * with a cost object are always kept.
     */
    private DataSet getDsFromUp(MfgFeeAllocImportParam importDto) {
        DataSet ds = this.getMfgCollocBills(importDto);//获取制造费用归集单数据
        DataSet nonDs = this.getNonProdBills(importDto, MfgFeeAllocTypeEnum.BASIXPROD);  //获取非生产分配单分配到基本生产分配单的数据
        // Non-production and auxiliary rows have no outsourcing or process columns; these
        // placeholders match the fee collection columns before each union.
        nonDs = nonDs.addFields(new String[]{"''", "null", "0L", "0L", "0L", "''"}, new String[]{"outsourcetype", "isoutsource", "processentryid", "oproperation", "workstation", "oprdescription"});
        ds = unionDs(ds, nonDs);
        DataSet auxComDs = this.getAuxComProdBill(importDto);  //获取辅助生产分配单数据，没有核算对象、物料和产品组
        auxComDs = auxComDs.addFields(new String[]{"''", "null", "0L", "0L", "0L", "''"}, new String[]{"outsourcetype", "isoutsource", "processentryid", "oproperation", "workstation", "oprdescription"});
        // Auxiliary rows have a fixed 0 cost object, material and product group from their query.
        ds = DataSetUtils.unionIfRowDiff(ds, auxComDs);
        ds = this.replaceManuOrgFromDs(ds, importDto, "costcenter");
        DataSet basicBillAndStdDs = null;
        if (ds != null) {
            //还需要从标准里面排除无作业不分配、无在产品约当产量的，都需要从制造费用分配单、非生产分配单和辅助生产分配单里面排除，即这些成本中心的分配标准不匹配
            DataSet stdDs = this.getMfgAllocStd(importDto.getOrg(), importDto.getCostaccount(), MfgFeeAllocTypeEnum.BASIXPROD.getValue(), importDto.getAppnum(), importDto.getPeriod(), importDto.getImportCostCenterIds());
            // Grouping with no aggregate keeps one row per org, manufacturing org, cost center and
            // execution condition.
            stdDs = stdDs.groupBy(new String[]{"org", "manuorg", "costcenter", "execondition"}).finish();

            // countId is set only for cost centers with input and completeqty only for those with
            // work in progress or completion; a left join leaves them null otherwise.
            DataSet hasProductDs = this.getHasInputCostenterDs(importDto.getOrg(), importDto.getPeriod(), importDto.getImportCostCenterIds(), importDto.getAppnum());//拿到有投产的成本中心ID
            DataSet hasWipCompleteDs = this.getHasWipCompleteCenter(importDto.getOrg(), importDto.getPeriod(), importDto.getImportCostCenterIds(), importDto.getAppnum());
            stdDs = stdDs.leftJoin(hasProductDs).on("costcenter", "costcenter").select(stdDs.getRowMeta().getFieldNames(), new String[]{"id as countId"}).finish();
            stdDs = stdDs.leftJoin(hasWipCompleteDs).on("costcenter", "costcenter").select(stdDs.getRowMeta().getFieldNames(), new String[]{"completeqty"}).finish();
            // Kept standards are those with no execution condition, those with NO_WORK where the
            // cost center has no input, and those with NO_COM where it has no completion quantity.
            // Each kept standard removes its cost center's rows below.
            DataSet noExeConditionDs = stdDs.filter("execondition == '' or execondition is null");
            DataSet hasExeConditionDs = stdDs.filter("(execondition =='NO_WORK' and countId is null) or (execondition =='NO_COM' and completeqty is null)");
            stdDs = noExeConditionDs.union(hasExeConditionDs);

            List<String> selectFields = Lists.newArrayList(new String[]{"id", "billno", "org", "costaccount", "manuorg", "period", "costcenter", "expenseitem", "totalamount", "currency", "amtprecision", "type", "productgroup", "costobject", "material", "outsourcetype", "isoutsource", "processentryid", "oproperation", "workstation", "oprdescription"});
            selectFields.addAll(importDto.getImportDimSet());
            // A row survives if no kept standard matched its org, manufacturing org and cost
            // center, or if it has a cost object.
            basicBillAndStdDs = ds.leftJoin(stdDs).on("org", "org").on("manuorg", "manuorg").on("costcenter", "costcenter")
                    .select(selectFields.toArray(new String[0]), new String[]{"costcenter costcenterstd"}).finish()
                    .filter("costcenterstd is null or costobject > 0").select(selectFields.toArray(new String[0]));
            return basicBillAndStdDs;
        }
        return ds;
    }

    /**
     * Basic allocation rows from bills of source type A (common) and type B (auxiliary), unioned
     * and given their manufacturing org from the cost center.
     */
    private DataSet getDsFromBasic(MfgFeeAllocImportParam importDto) {
        DataSet ds = null;
        ds = this.getBasicCommonProdBill(importDto);
        DataSet auxDs = this.getBasicAuxProdBill(importDto);

        ds = DataSetUtils.unionIfRowDiff(ds, auxDs);
        return this.replaceManuOrgFromDs(ds, importDto, "costcenter");
    }

    /**
     * Allocates the given cad_mfgfeeallocco bills. Confirmed bills and direct-allocation bills are
     * skipped with a message, and the rest go to InnerAlloc in one call. Any message marks the
     * result as failed.
     */
    public MfgAllocResult doAlloc(List<Long> ids, String appnum, String progressId) {
        // With the background parameter at "1" (also its default), calculation report records with
        // the same ids are deleted before allocation starts.
        if (!CadEmptyUtils.isEmpty(ids)) {
            String disableAllocCalcReport = CadBgParamUtils.getCadBgParamForString("disableAllocCalcReport", "1");
            if ("1".equals(disableAllocCalcReport)) {
                QFilter idQFilter = new QFilter("id", "in", ids);
                DeleteServiceHelper.delete("cad_alloccalcreport", idQFilter.toArray());
            }
        }
        this.refreshProgress(ResManager.loadKDString("成本中心内分配开始。", "MfgFeeInnerCostcenterAllocService_28", "macc-cad-business"), 1, 3, false, progressId);
        MfgAllocResult allocResult = new MfgAllocResult();
        // Stay 0 until a bill is read; costAccountId also keys the mutex released in finally, so
        // it must be set before any path ends.
        long costAccountId = 0L;
        long orgId = 0L;
        long periodId = 0L;
        try {
            DynamicObjectCollection cols = getInnerCostcenterBill(ids);
            List<String> errorMsgs = new ArrayList<>();
            // validateCommon may drop bills and adds its reasons to errorMsgs.
            List<DynamicObject> dynCols = validateCommon(cols, errorMsgs, "cad_mfgfeeallocco", appnum);
            if (dynCols.size() > 0) {
                List<Long> allocIds = new ArrayList<>(dynCols.size());
                String tips;
                for (DynamicObject dynObj : dynCols) {
                    // Org, cost account and period come from the first bill that has a non-zero
                    // value; the remaining bills are assumed to share them.
                    if (costAccountId == 0L) {
                        costAccountId = dynObj.getLong("costaccount");
                    }
                    if (orgId == 0L) {
                        orgId = dynObj.getLong("org");
                    }
                    if (periodId == 0L) {
                        periodId = dynObj.getLong("period");
                    }
                    if (ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(dynObj.getString("allocstatus"))) {
                        tips = ResManager.loadKDString("单据已确认，不能再进行分配。", "MfgFeeInnerCostcenterAllocService_31", "macc-cad-business");
                        errorMsgs.add(String.format("%s:%s", dynObj.getString("billno"), tips));
                    } else {
                        if ("true".equals(dynObj.getString("directalloc"))) {
                            tips = ResManager.loadKDString("为“直接分配”类型单据，不能进行分配。", "MfgFeeInnerCostcenterAllocService_32", "macc-cad-business");
                            errorMsgs.add(String.format("%s:%s", dynObj.getString("billno"), tips));
                        } else {
                            allocIds.add(dynObj.getLong("id"));
                        }
                    }
                }
                if (allocIds.size() > 0) {
                    long allocStart = System.currentTimeMillis();
                    // "00" means allocated, "02" means InnerAlloc returned Failure and "01" means
                    // it threw. The code is recorded in the metrics whatever the outcome.
                    String allocResultCode = "00";
                    try {
                        this.refreshProgress(ResManager.loadKDString("获取分配标准分配中，请稍候。", "MfgFeeInnerCostcenterAllocService_29", "macc-cad-business"), 2, 3, false, progressId);
                        allocResult.setAllocStatus(new InnerAlloc().doInnerAlloc(allocIds,appnum));
                        if (AllocResultEnum.Failure.getResult().equals(allocResult.getAllocStatus())) {
                            allocResultCode = "02";
                        }
                    } catch (Exception ex) {
                        allocResultCode = "01";
                        logger.error("调用成本中心间内分配失败：" + ex.getMessage(), ex);
                        tips = ResManager.loadKDString("分配出现错误：", "MfgFeeInnerCostcenterAllocService_14", "macc-cad-business");
                        errorMsgs.add(tips + ex.getMessage());
                    } finally {
                        // Records the org, period, bill count and elapsed time for the allocation,
                        // even when it failed.
                        recordBizMetrics(orgId, costAccountId, periodId, appnum, "cad_mfgfeeallocco", allocResultCode, allocIds.size(), System.currentTimeMillis() - allocStart);
                    }
                }
            } else if (!CadEmptyUtils.isEmpty(cols)) {
                allocResult.setAllocStatus(AllocResultEnum.Failure.getResult());
                costAccountId = cols.get(0).getLong("costaccount");
            }
            // Any message (validation, confirmed, direct-allocation or allocation error) turns the
            // whole result into Failure, even if some bills were allocated.
            if (!CadEmptyUtils.isEmpty(errorMsgs)) {
                allocResult.setAllocStatus(AllocResultEnum.Failure.getResult());
            }
            allocResult.setVerifyMsgs(errorMsgs);
        } catch (Exception e) {
            // Returns the result with the error message. The mutex is still released in the
            // finally block.
            logger.error("调用成本中心间内分配失败：", e);
            if (allocResult.getVerifyMsgs() == null) {
                allocResult.setVerifyMsgs(new ArrayList<>(10));
            }
            allocResult.getVerifyMsgs().add(e.getMessage());
            return allocResult;
        } finally {
            // If no bill was read, costAccountId is still 0 and the key released is "0coImport".
            SimpleMutexHelper.releaseXMutex("coImport", costAccountId + "coImport");
            this.refreshProgress(ResManager.loadKDString("成本中心内分配完成。", "MfgFeeInnerCostcenterAllocService_30", "macc-cad-business"), -1, 0, false, progressId);
        }
        return allocResult;
    }

    /**
     * 删除成本中心内分配单据的入口
     */
    public void deleteInnerCostcenterBills(MfgFeeAllocImportParam importDto) {
        logger.info("成本中心内分配-删除单据：{}", importDto);
        Set<Long> innerIds = new HashSet(16);
        // Uses the same split as the import. In merge mode outside eca every matching bill is
        // removed; otherwise only unconfirmed bills are, as getCoUnConfirmEntityBillIds returns.
        if (!"eca".equals(importDto.getAppnum()) && importDto.isMergeBill()) {
            innerIds.addAll(this.getEntityBillIds(importDto, "cad_mfgfeeallocco", "benefcostcenter", null, null));
        } else {
            innerIds.addAll(this.getCoUnConfirmEntityBillIds(importDto));
        }
        logger.info("成本中心内分配-删除本层单据数：{}", innerIds.size());
        // Bills and their calculation reports are expired first, then deleted asynchronously; both
        // steps use the same ids for both entities.
        if (innerIds.size() > 0) {
            this.expireMfgFeeBill(innerIds, "cad_mfgfeeallocco");
            this.expireCalcReport(innerIds, "cad_alloccalcreport");
            this.asyncDeleteData(innerIds, "cad_mfgfeeallocco");
            this.asyncDeleteData(innerIds, "cad_alloccalcreport");
        }
    }

    /**
     * 按ID查询成本中心内分配单据
     */
    public DynamicObjectCollection getInnerCostcenterBill(List<Long> ids) {
        QFilter filter = new QFilter("id", "in", ids);
        // Only the fields doAlloc reads: status and direct-allocation flag for the checks, and
        // org, cost account and period for metrics and the mutex.
        String absorbSelectFields = "id,billno,org,costaccount,manuorg,period,allocstatus,directalloc";
        DynamicObjectCollection sourceBills = QueryServiceHelper.query("cad_mfgfeeallocco", absorbSelectFields, filter.toArray());
        return sourceBills;
    }

    /**
     * Confirmed auxiliary allocation bills, one row per sub-entry, for cost centers whose orgduty
     * is 4; the type column is fixed to 'aux'.
     */
    public DataSet getAuxComProdBill(MfgFeeAllocImportParam importDto) {
        String algoKey = ALGO_KEY_CLASS_NAME + ".getAuxComProdBill()";
        QFilter filter = new QFilter("org", "=", importDto.getOrg());
        filter.and("costaccount", "=", importDto.getCostaccount());
        filter.and("period", "=", importDto.getPeriod());
        // The factory cost center list and the import cost center list are both ANDed, so a cost
        // center must be in each list that applies.
        if (importDto.isEnableFactory()) {
            filter.and("comentity.comsubentity.subcostcenter", "in", importDto.getCostCenterIds());
        }
        if (!CadEmptyUtils.isEmpty(importDto.getImportCostCenterIds())) {
            filter.and("comentity.comsubentity.subcostcenter", "in", importDto.getImportCostCenterIds());
        }
        filter.and("allocstatus", "=", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
        filter.and("comentity.comsubentity.subcostcenter.orgduty", "=", Long.valueOf(4L));

        //辅助分配单select限制条件，aux
        String selectFields = "id,billno,org,costaccount,manuorg,period,comentity.comsubentity.subcostcenter costcenter,comentity.comsubentity.subexpenseitem expenseitem,case when allocmethod ='mutual' or allocmethod='algebra' then comentity.comsubentity.suboutamt else comentity.comsubentity.subamt end totalamount,currency,currency.amtprecision amtprecision,'aux' type,0 costobject,0 material,0 productgroup,profitcenter";
        // The selection takes suboutamt as totalamount for the 'mutual' and 'algebra' methods and
        // subamt for any other method. It fixes cost object, material and product group to 0.
        return QueryServiceHelper.queryDataSet(algoKey, "cad_auxprodalloc", selectFields, filter.toArray(), null);
    }

    /**
     * Confirmed basic allocation bills with source bill type A, one row per entry, typed 'basic',
     * with the custom import dimensions in front.
     */
    public DataSet getBasicCommonProdBill(MfgFeeAllocImportParam importDto) {
        String algoKey = ALGO_KEY_CLASS_NAME + ".getAuxComProdBill()";
        QFilter filter = new QFilter("org", "=", importDto.getOrg());
        filter.and("costaccount", "=", importDto.getCostaccount());
        filter.and("period", "=", importDto.getPeriod());
        if (importDto.isEnableFactory()) {
            filter.and("entryentity.entrycostcenter", "in", importDto.getCostCenterIds());
        }
        if (!CadEmptyUtils.isEmpty(importDto.getImportCostCenterIds())) {
            filter.and("entryentity.entrycostcenter", "in", importDto.getImportCostCenterIds());
        }
        filter.and("allocstatus", "=", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
        filter.and("srcbilltype", "=", "A");
        filter.and("entryentity.entrycostcenter.orgduty", "=", Long.valueOf(4L));
        // Cost object and material are fixed to 0; product group is read from the bill head.
        String selectFields = importDto.getImportDim() + "id,billno,org,costaccount,manuorg,period,entryentity.entrycostcenter costcenter,entryentity.entryexpenseitem expenseitem,entryentity.entryamount totalamount,currency,currency.amtprecision amtprecision,'basic' type,0 costobject,0 material,productgroup";
        return QueryServiceHelper.queryDataSet(algoKey, "cad_basicalloc", selectFields, filter.toArray(), null);
    }

    /**
     * Confirmed basic allocation bills with source bill type B, one row per sub-entry, typed
     * 'basic_aux'.
     */
    public DataSet getBasicAuxProdBill(MfgFeeAllocImportParam importDto) {
        String algoKey = ALGO_KEY_CLASS_NAME + ".getAuxComProdBill()";
        QFilter filter = new QFilter("org", "=", importDto.getOrg());
        filter.and("costaccount", "=", importDto.getCostaccount());
        filter.and("period", "=", importDto.getPeriod());
        if (importDto.isEnableFactory()) {
            filter.and("comentity.comsubentity.subcostcenter", "in", importDto.getCostCenterIds());
        }
        if (!CadEmptyUtils.isEmpty(importDto.getImportCostCenterIds())) {
            filter.and("comentity.comsubentity.subcostcenter", "in", importDto.getImportCostCenterIds());
        }
        filter.and("allocstatus", "=", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
        filter.and("srcbilltype", "=", "B");
        filter.and("comentity.comsubentity.subcostcenter.orgduty", "=", Long.valueOf(4L));
        //基本生产分配单中来源为辅助分配的select字段，basic_aux
        String selectFields = "id,billno,org,costaccount,manuorg,period,comentity.comsubentity.subcostcenter costcenter,comentity.comsubentity.subcomexpenseitem expenseitem,comentity.comsubentity.subamt totalamount,currency,currency.amtprecision amtprecision,'basic_aux' type,0 costobject,0 material,productgroup,profitcenter";
        // totalamount is always the sub-entry's subamt, and the expense item comes from
        // subcomexpenseitem.
        return QueryServiceHelper.queryDataSet(algoKey, "cad_basicalloc", selectFields, filter.toArray(), null);
    }
}
