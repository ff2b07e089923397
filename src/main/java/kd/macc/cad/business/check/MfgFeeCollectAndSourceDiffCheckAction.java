/*
 * Compares the manufacturing fee amounts already stored in fee bills against the rows that a
 * check-mode run of the fee import produces, and marks the check failed when they differ. doCheck
 * calls MfgfeeBillImportHelper.importMfgFeeBillBySys with operation "check" and reads the rows it
 * leaves under "checkResult" in the shared parameter map. It then queries the existing
 * cad_mfgfeebill rows for the three configured source types. Both sides are summed per org, cost
 * account, period, cost center, expense item and source type, and each mismatch becomes a detail
 * entry. getExpenseItemInfoMap supplies display names for keys found only on the rebuilt side, and
 * MfgDyo carries the display values for keys of existing bills.
 */
package kd.macc.cad.business.check;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.helper.MfgfeeBillImportHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang3.StringUtils;

public class MfgFeeCollectAndSourceDiffCheckAction extends AbstractSingleCalcCheckAction {

    /**
     * Log entries from this check are written under the import helper's logger name, so they
     * appear together with that helper's output.
     */
    private static final Log logger = LogFactory.getLog(MfgfeeBillImportHelper.class);

    @Override
    protected void doCheck() {
        CalcCheckContext context = this.getContext();
        // commonFilter comes from the base class and is used together with srcFilter only in the
        // query for existing bills.
        QFilter commonFilter = getCommonFilter(context);
        // Only bills collected by configuration from these three source bill types are compared.
        // The rebuilt side is not filtered here; its srcbilltype is the same source entity name.
        QFilter srcFilter = new QFilter("srcbilltype", "in", new String[]{"ap_busbill", "ap_finapbill", "gl_voucher"});
        srcFilter.and("sourcetype", "=", "CONFIG");

        // The rebuild is scoped to cost centers of the accounting org that have status C and are
        // enabled.
        QFilter qFilter = new QFilter("accountorg","=",context.getOrgId());
        qFilter.and("status","=","C");
        qFilter.and("enable","=",true);
        List<Object> costCenterIdList = QueryServiceHelper.queryPrimaryKeys("bos_costcenter", qFilter.toArray(), null, -1);
        Long orgId = context.getOrgId();
        boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
        // When the org does not use multiple factories, id 0 is added to the scope so that fees
        // carried on cost center 0 are rebuilt as well.
        if (!orgEnableMultiFactory) {

            costCenterIdList.add(0L);
        }

        // paramMap is both input and output: the cost account id, as a string, maps to the period,
        // and the helper's result rows are read back from it afterwards, so the reads must stay
        // after the import call.
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put(String.valueOf(context.getCostAccountId()), context.getPeriodId());
        paramMap.put("manuorg", context.getManuOrgId());
        paramMap.put("appnum", context.getAppNum());
        paramMap.put("operation", "check");
        MfgfeeBillImportHelper.importMfgFeeBillBySys(context.getOrgId(), Collections.singleton(context.getCostAccountId()),
                costCenterIdList, paramMap, null);

        List<DynamicObject> checkResultList = (List<DynamicObject>) paramMap.get("checkResult");
        int deleteMfgBillSize = paramMap.get("deleteMfgBillIds") == null ? 0 : (Integer) paramMap.get("deleteMfgBillIds");
        DynamicObjectCollection mfgFeeBills =
                QueryServiceHelper.query("cad_mfgfeebill",
                        "billno,org,costaccount,period,manuorg,costcenter,costcenter.number costcenternumber,"
                                + "expenseitem,expenseitem.number expenseitemnumber,expenseitem.name expenseitemname,"
                                + "totalamount,currency,srcbilltype",
                        new QFilter[]{commonFilter, srcFilter});

        // With nothing on either side there is nothing to compare, and the check keeps its passed
        // state.
        if (CadEmptyUtils.isEmpty(checkResultList) && CadEmptyUtils.isEmpty(mfgFeeBills)) {
            return;
        }

        // resMap sums the rebuilt amounts per key, resBillBdMap joins their source bill numbers,
        // and expenseItemIds gathers the items whose names are needed for keys that exist only on
        // the rebuilt side.
        Map<String, BigDecimal> resMap = new HashMap<>(16);
        Map<String, StringBuilder> resBillBdMap = new HashMap<>(16);
        Set<Long> expenseItemIds = new HashSet<>(10);
        if (!CadEmptyUtils.isEmpty(checkResultList)) {
            checkResultList.forEach(checkResultBill -> {
                // The key is org@costaccount@period@costcenter@expenseitem, with srcbilltype
                // appended directly, e.g. "1@2@3@0@4ap_busbill". It is built the same way in the
                // second pass below and must equal the bill key, so change all three together.
                String resKey = checkResultBill.getString("org.id") + "@" +
                        checkResultBill.getString("costaccount.id") + "@" +
                        checkResultBill.getString("period") + "@" +
                        (checkResultBill.getString("costcenter") == null ? "0" : checkResultBill.getString("costcenter"))
                        + "@" +
                        checkResultBill.getString("expenseitem") + checkResultBill.getString("srcbilltype");
                // merge adds up amounts that share a key, so source rows of 60 and 40 give a
                // single total of 100.
                resMap.merge(resKey, checkResultBill.getBigDecimal("totalamount"), BigDecimal::add);
                expenseItemIds.add(checkResultBill.getLong("expenseitem"));
                StringBuilder resSb = resBillBdMap.computeIfAbsent(resKey, t -> new StringBuilder());
                String resSrcBillNum = checkResultBill.getString("srcbillnum");
                // A comma is added only when the builder already has text and the current number
                // is non-empty, so empty numbers add no separator.
                if (resSb.length() > 0 && !StringUtils.isEmpty(resSrcBillNum)) {

                    resSb.append(",");
                }
                resSb.append(resSrcBillNum);
            });
        }
        // mfgMap mirrors resMap for the existing bills, while mfgDyoMap keeps the display values
        // of the last bill seen for each key, which are used only in messages.
        Map<String, BigDecimal> mfgMap = new HashMap<>(16);
        Map<String, StringBuilder> mfgBillBdMap = new HashMap<>(16);
        Map<String, MfgDyo> mfgDyoMap = new HashMap<>(16);
        for (DynamicObject mfgFeeBill : mfgFeeBills) {
            // This key is built like resKey, except that the cost center is used as returned,
            // without the null-to-"0" substitution.
            String key = mfgFeeBill.getString("org") + "@" +
                    mfgFeeBill.getString("costaccount") + "@" +
                    mfgFeeBill.getString("period") + "@" +
                    mfgFeeBill.getString("costcenter") + "@" +
                    mfgFeeBill.getString("expenseitem") + mfgFeeBill.getString("srcbilltype");
            mfgMap.merge(key, mfgFeeBill.getBigDecimal("totalamount"), BigDecimal::add);

            MfgDyo mfgDyo = new MfgDyo();
            mfgDyo.setCcId(mfgFeeBill.getLong("costcenter"));
            mfgDyo.setCcNumber(mfgFeeBill.getString("costcenternumber"));
            mfgDyo.setExpNumber(mfgFeeBill.getString("expenseitemnumber"));
            mfgDyo.setExpName(mfgFeeBill.getString("expenseitemname"));
            mfgDyoMap.put(key, mfgDyo);
            StringBuilder sb = mfgBillBdMap.computeIfAbsent(key, t -> new StringBuilder());
            String billNo = mfgFeeBill.getString("billno");
            if (sb.length() > 0 && !StringUtils.isEmpty(billNo)) {
                sb.append(",");
            }
            sb.append(billNo);
        }

        // tipSet allows one report per pair of cost center number and expense item number, so keys
        // that differ only in source type give a single message.
        Set<String> tipSet = new HashSet<>(16);
        for (Map.Entry<String, BigDecimal> mfg : mfgMap.entrySet()) {
            String mfgKey = mfg.getKey();
            BigDecimal mfgValue = mfg.getValue();
            BigDecimal resValue = resMap.get(mfgKey);
            // Totals count as equal when compareTo returns 0, which ignores scale (100.0 equals
            // 100.00), or when the rebuild has no such key and the stored total is zero. For
            // example, a stored 100 against a rebuilt 90 is reported.
            if ((resValue != null && mfgValue.compareTo(resValue) == 0) ||
                    (resValue == null && mfgValue.compareTo(BigDecimal.ZERO) == 0)) {
                continue;
            }
            MfgDyo mfgDyo = mfgDyoMap.get(mfgKey);
            String costCenterNumber = mfgDyo.getCcNumber();
            String expenseItemNumber = mfgDyo.getExpNumber();
            String expenseItemName = mfgDyo.getExpName();
            String tipKey = costCenterNumber + "@" + expenseItemNumber;
            if (tipSet.contains(tipKey)) {
                continue;
            }
            tipSet.add(tipKey);
            logger.info("归集费用与源单存在差异：mfgKey：{}，mfgValue：{}，resValue：{}", mfgKey, mfgValue, resValue);
            CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
            info.setCostCenter(mfgDyo.getCcId());
            // For app "sca" the message also lists the stored bill numbers and the source bill
            // numbers; otherwise it names only the expense item.
            if ("sca".equals(context.getAppNum())) {
                String detailDesc =
                        ResManager.loadKDString("费用项目“编码：%1$s，名称：%2$s”归集的费用与源单数据存在差异，归集单单号：%3$s、源单单号：%4$s。",
                                "MfgFeeCollectAndSourceDiffCheckAction_3", "macc-cad-business");
                StringBuilder resBd = resBillBdMap.get(mfgKey);
                String sourceNum = "";
                if (resBd != null) {

                    sourceNum = resBd.toString();
                }
                String mfgNum = "";
                StringBuilder mfgBd = mfgBillBdMap.get(mfgKey);
                if (mfgBd != null) {

                    mfgNum = mfgBd.toString();
                }
                info.setCheckDetailResultNotCut(String.format(detailDesc, expenseItemNumber, expenseItemName, mfgNum, sourceNum));
            } else {
                String detailDesc =
                        ResManager.loadKDString("费用项目“编码：%1$s，名称：%2$s”归集的费用与源单数据存在差异。",
                                "MfgFeeCollectAndSourceDiffCheckAction_4", "macc-cad-business");
                info.setCheckDetailResultNotCut(String.format(detailDesc, expenseItemNumber, expenseItemName));
            }
            this.getSingleCheckContext().getCheckDetailResult().add(info);

        }
        // This second pass reports rebuilt keys that have no stored bill at all; keys found on
        // both sides were already compared in the loop above.
        if (!CadEmptyUtils.isEmpty(checkResultList)) {
            Map<Long, DynamicObject> expenseItemInfoMap = getExpenseItemInfoMap(expenseItemIds);
            checkResultList.forEach(checkResultBill -> {
                String resKey = checkResultBill.getString("org.id") + "@" +
                        checkResultBill.getString("costaccount.id") + "@" +
                        checkResultBill.getString("period") + "@" +
                        (checkResultBill.getString("costcenter") == null ? "0" : checkResultBill.getString("costcenter"))
                        + "@" +
                        checkResultBill.getString("expenseitem") + checkResultBill.getString("srcbilltype");
                if (mfgMap.containsKey(resKey)) {

                    return;
                }
                logger.info("源单与归集费用存在差异：resKey：{}，mfgValue：{}", resKey, checkResultBill.getBigDecimal("totalamount"));
                // Number and name come from getExpenseItemInfoMap, and an item not found there is
                // shown with an empty number and name.
                DynamicObject expenseItem = expenseItemInfoMap.get(checkResultBill.getLong("expenseitem"));
                String expenseItemNumber = expenseItem == null ? "" : expenseItem.getString("number");
                String expenseItemName = expenseItem == null ? "" : expenseItem.getString("name");

                CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                info.setCostCenter(checkResultBill.getLong("costcenter"));
                if ("sca".equals(context.getAppNum())) {
                    String detailDesc =
                            ResManager.loadKDString("费用项目“编号：%1$s，名称：%2$s”源单数据与归集的费用存在差异，源单单号：%3$s。",
                                    "MfgFeeCollectAndSourceDiffCheckAction_8", "macc-cad-business");
                    StringBuilder resBd = resBillBdMap.get(resKey);
                    String sourceNum = "";
                    if (resBd != null) {

                        sourceNum = resBd.toString();
                    }
                    info.setCheckDetailResultNotCut(String.format(detailDesc, expenseItemNumber, expenseItemName, sourceNum));
                } else {
                    String detailDesc =
                            ResManager.loadKDString("费用项目“编号：%1$s，名称：%2$s”源单数据与归集的费用存在差异。",
                                    "MfgFeeCollectAndSourceDiffCheckAction_7", "macc-cad-business");
                    info.setCheckDetailResultNotCut(String.format(detailDesc, expenseItemNumber, expenseItemName));
                }

                this.getSingleCheckContext().getCheckDetailResult().add(info);
                // Adding the key to mfgMap after it is reported makes later rebuilt rows with the
                // same key return early, so each rebuilt-only key is reported once.
                mfgMap.put(resKey, checkResultBill.getBigDecimal("totalamount"));
            });
        }

        // The overall failure and summary text are set only when the detail list is non-empty.
        if (CadEmptyUtils.isEmpty(this.getSingleCheckContext().getCheckDetailResult())) {

            return;
        }
        String checkDesc = ResManager.loadKDString("归集的费用与源单数据存在差异。",
                "MfgFeeCollectAndSourceDiffCheckAction_1", "macc-cad-business");
        this.getSingleCheckContext().setCheckResult(checkDesc);
        this.getSingleCheckContext().setPass(false);
    }

    /**
     * Reads cad_subelementexpense rows whose expense item is in the given set and maps each
     * expense item id to its row, which carries number and name. When several rows share an id,
     * the last one read wins.
     */
    private Map<Long, DynamicObject> getExpenseItemInfoMap(Set<Long> expenseItemIds) {
        QFilter qFilter = new QFilter("expenseitem", "in", expenseItemIds);
        DynamicObjectCollection collect = QueryServiceHelper.query("cad_subelementexpense",
                "expenseitem, expenseitem.number number, expenseitem.name name",
                qFilter.toArray());
        Map<Long, DynamicObject> costCenterMap = new HashMap<>(16);
        collect.forEach(item -> {
            costCenterMap.put(item.getLong("expenseitem"), item);
        });
        return costCenterMap;
    }

    /**
     * Holds the cost center id and the display numbers and names for one key of a stored bill. It
     * is filled in the loop over stored bills and read when a mismatch message is built.
     */
    public static class MfgDyo {

        private Long ccId;
        private String ccNumber;
        private String ccName;
        private String expNumber;
        private String expName;

        public Long getCcId() {

            return ccId;
        }

        public void setCcId(Long ccId) {

            this.ccId = ccId;
        }

        public String getCcNumber() {

            return ccNumber;
        }

        public void setCcNumber(String ccNumber) {

            this.ccNumber = ccNumber;
        }

        public String getCcName() {

            return ccName;
        }

        public void setCcName(String ccName) {

            this.ccName = ccName;
        }

        public String getExpNumber() {

            return expNumber;
        }

        public void setExpNumber(String expNumber) {

            this.expNumber = expNumber;
        }

        public String getExpName() {

            return expName;
        }

        public void setExpName(String expName) {

            this.expName = expName;
        }
    }
}
