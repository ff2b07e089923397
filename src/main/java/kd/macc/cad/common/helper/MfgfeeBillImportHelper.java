/*
 * Imports manufacturing fee bills for each cost account through ImportServiceHelper and merges the
 * per-account messages into one ExecuteResult. It also provides helpers for mapping voucher rows:
 * widening account ids to every version valid in a period, finding the assgrp flex fields that
 * hold an entity's values, reading the first filled flex field, and signing voucher amounts by
 * account direction. In check mode the converted bills come back through the param map and no
 * report is created.
 */
package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.dto.MfgFeeImportReport;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 制造费用引入：按归集配置从凭证、应付单等来源生成费用归集单（cad_mfgfeebill，项目成本为 pct_mfgfee）
 */
public class MfgfeeBillImportHelper {
    /** 凭证取数金额类型：借方、贷方 */
    private static final String AMOUNT_DEBIT = "1";
    /**
     * getVoucherDcAmount looks these values up in amountTypes, and a list may hold both.
     */
    private static final String AMOUNT_CREDIT = "2";

    /**
     * 逐个成本账簿引入其期间（参数 key 为成本账簿id）的费用。参数 operation 为 check 时只转换不保存，
     * 转换出的费用单放入参数 checkResult。
     */
    public static ExecuteResult importMfgFeeBillBySys(Long orgId, Set<Long> costAccountIds, List<Object> costCenterIds,
            Map<String, Object> paramMap, String progressId) {
        ExecuteResult executeResult = new ExecuteResult();
        String appnum = (String) paramMap.get("appnum");
        String targetEntity = "pct".equals(appnum) ? "pct_mfgfee" : "cad_mfgfeebill";
        // The presence of this list is the check-mode switch: it suppresses report creation in the
        // loop and triggers storing the list in paramMap at the end.
        List<DynamicObject> checkResult = "check".equals(paramMap.get("operation")) ? new ArrayList<>(16) : null;
        List<Long> costCenters = new ArrayList<>(costCenterIds.size());
        // Ids are parsed through their text, so both "12" and 12L are accepted.
        for (Object costCenterId : costCenterIds) {
            costCenters.add(Long.valueOf(String.valueOf(costCenterId)));
        }
        Object manuOrg = paramMap.get("manuorg");
        // When no manuorg is given, null is passed instead of a list.
        List<Long> manuOrgs = CadEmptyUtils.isEmpty(manuOrg) ? null : Collections.singletonList(Long.valueOf(String.valueOf(manuOrg)));
        MfgFeeImportReport feeReport = (MfgFeeImportReport) paramMap.get("report");
        for (Long costAccountId : costAccountIds) {
            // Each cost account's period is stored under the account id as a string key; a missing
            // key passes a null period.
            Object period = paramMap.get(String.valueOf(costAccountId));
            CollectReport report = null;
            // One report is made per cost account when saving. It takes the shared fee report's id
            // and number when one is given, so every account writes into that same report.
            if (checkResult == null) {
                report = new CollectReport("cad_mfgfee_report");
                if (feeReport != null) {
                    report.setIdAndNumber(feeReport.getId(), feeReport.getBillNo());
                }
            }
            Map<String, String> info = ImportServiceHelper.importBills(report, targetEntity, appnum, orgId, costAccountId,
                    period == null ? null : Long.valueOf(String.valueOf(period)), costCenters, manuOrgs, null, progressId, checkResult);
            // Error messages of all accounts are joined with newlines under one "Error" key. A
            // "confirm" message is kept per account among the false info, and any other type
            // counts as success.
            if ("error".equals(info.get("type"))) {
                Object prevError = executeResult.getFalseInfo().get("Error");
                executeResult.getFalseInfo().put("Error", prevError == null ? info.get("msg") : prevError + "\n" + info.get("msg"));
            } else if ("confirm".equals(info.get("type"))) {
                executeResult.getFalseInfo().put(String.valueOf(costAccountId), info.get("msg"));
            } else {
                executeResult.getSuccessInfo().put(String.valueOf(costAccountId), info.get("msg"));
            }
            // A missing successQty counts as 0, so the total is the sum over the accounts that
            // returned one.
            executeResult.setSuccessQty(executeResult.getSuccessQty() + Integer.parseInt(info.getOrDefault("successQty", "0")));
            if (report != null) {
                // Each pass overwrites the id, so the last account's report id remains.
                executeResult.setReportId(report.getId());
            }
        }
        // Success only when no account produced an error or a confirm message.
        executeResult.setSuccess(executeResult.getFalseInfo().isEmpty());
        if (checkResult != null) {
            paramMap.put("checkResult", checkResult);
        }
        return executeResult;
    }

    /** 取期间内有效的科目：同一科目（masterid）在期间内生效的各版本 */
    public static Set<Long> tranAccountViewIds(Set<Long> accountViewIds, Long periodId) {
        Set<Long> masterIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bd_accountview", "id,masterid", new QFilter[]{new QFilter("id", "in", accountViewIds)})) {
            // A masterid of 0 means the row is its own master.
            masterIds.add(row.getLong("masterid") == 0L ? row.getLong("id") : row.getLong("masterid"));
        }
        // With an unknown period, every version of each master passes the check below.
        Date[] period = PeriodHelper.getPeriodStartAndEndTime(periodId);
        // The given ids are always kept, whether or not they are valid in the period.
        Set<Long> result = new HashSet<>(accountViewIds);
        QFilter filter = new QFilter("masterid", "in", masterIds);
        for (DynamicObject row : QueryServiceHelper.query("bd_accountview", "id,startdate,enddate", new QFilter[]{filter})) {
            Date start = row.getDate("startdate");
            Date end = row.getDate("enddate");
            // A version counts when it starts no later than the period end and ends after the
            // period start; a null date leaves that side open. For a 1–31 January period, a
            // version ending on 1 January or starting on 1 February is excluded.
            if (period == null || ((start == null || !start.after(period[1])) && (end == null || end.after(period[0])))) {
                result.add(row.getLong("id"));
            }
        }
        return result;
    }

    /** 核算维度值来源实体 -> 凭证核算维度（assgrp）中对应的弹性域字段（核算项目类型 bd_asstacttype） */
    public static Map<String, List<String>> getFlexFieldMap(String[] entityNums) {
        Map<String, List<String>> flexFieldMap = new HashMap<>(16);
        // Every account item type is read without a filter, and only those whose value source
        // matches a requested entity are kept.
        for (DynamicObject row : QueryServiceHelper.query("bd_asstacttype", "flexfield,valuetype,valuesource.number as entitynum", new QFilter[0])) {
            // For valuetype "2" the entity is always bos_assistantdata_detail, whatever the value
            // source says.
            String entityNum = "2".equals(row.getString("valuetype")) ? "bos_assistantdata_detail" : row.getString("entitynum");
            for (String wanted : entityNums) {
                if (wanted != null && wanted.equals(entityNum)) {
                    // Several item types of the same entity give a list of several flex fields. A
                    // duplicated name in entityNums adds each field twice.
                    flexFieldMap.computeIfAbsent(entityNum, k -> new ArrayList<>(2)).add(row.getString("flexfield"));
                }
            }
        }
        return flexFieldMap;
    }

    /** 核算维度值中按顺序第一个有值的弹性域字段的值（基础资料id），没有为 0 */
    public static long getFlexFieldValue(List<String> flexFields, Map<String, Object> assgrpValueMap) {
        if (flexFields == null || assgrpValueMap == null) {
            return 0L;
        }
        // Order decides the result: with f1 blank and f2 "123", the value is 123.
        for (String flexField : flexFields) {
            Object value = assgrpValueMap.get(flexField);
            if (value != null && !String.valueOf(value).trim().isEmpty()) {
                // The value text is parsed as a long, so non-numeric content throws
                // NumberFormatException.
                return Long.parseLong(String.valueOf(value).trim());
            }
        }
        return 0L;
    }

    /**
     * 凭证分录按科目方向取数：金额类型 1 取借方、2 取贷方；与科目方向（dc，1 借、-1 贷）相反的一方取负数
     */
    public static BigDecimal getVoucherDcAmount(DynamicObject voucherRow, List<String> amountTypes) {
        // Any dc other than "-1" is treated as a debit account, and null amounts count as 0.
        boolean creditAccount = "-1".equals(voucherRow.getString("dc"));
        BigDecimal debit = voucherRow.getBigDecimal("debitlocal") == null ? BigDecimal.ZERO : voucherRow.getBigDecimal("debitlocal");
        BigDecimal credit = voucherRow.getBigDecimal("creditlocal") == null ? BigDecimal.ZERO : voucherRow.getBigDecimal("creditlocal");
        BigDecimal amount = BigDecimal.ZERO;
        // For a credit account with debit 100 and credit 30, types [1,2] give -100 + 30 = -70; a
        // debit account gives 70. With no types, the result is 0.
        if (amountTypes.contains(AMOUNT_DEBIT)) {
            amount = amount.add(creditAccount ? debit.negate() : debit);
        }
        if (amountTypes.contains(AMOUNT_CREDIT)) {
            amount = amount.add(creditAccount ? credit : credit.negate());
        }
        return amount;
    }
}
