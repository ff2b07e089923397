/*
 * Gathers the inputs for manufacturing-fee allocation and maintains the allocation bills. It
 * builds QFilters from a MfgFeeAllocImportParam, reads fee bills, non-production bills, allocation
 * standards and cost-center groups as DataSets, and marks, confirms or deletes bills by id through
 * batch SQL on the cal route. Many queries share the same org, costaccount, period, manuorg,
 * appnum and planscheme conditions, and getMfgEntity swaps an entity name between its plan and
 * actual form using the param's isActMfg flag. buildAllocDim has to run before the fee-bill
 * queries, because it fills the import-dimension string that those queries put in front of their
 * select list. Standard readers expand cost-center groups into member cost centers, map
 * subelements to expense items, then pass the union through filterByPriority.
 */
package kd.macc.cad.business.feealloc;

import com.google.common.collect.Lists;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.MulComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.enums.MfgFeeAllocTypeEnum;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCloseAccountHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MaccBizMetricsServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.utils.DataSetUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

@SdkDeprecated
public class MfgFeeAllocBase {
    /**
     * Used only to log exceptions that are swallowed, in dealAllocStatus and recordBizMetrics.
     */
    private static final Log logger = LogFactory.getLog(MfgFeeAllocBase.class);
    /**
     * Prefix for the algo keys passed to QueryServiceHelper, for example the canonical class name
     * followed by ".getMfgCollocBills()".
     */
    private static final String ALGO_KEY_CLASS_NAME = MfgFeeAllocBase.class.getCanonicalName();
    /**
     * The %s is filled with the table alias from entity metadata. The three placeholders take org,
     * bill status and id in that order, which matches the SqlParameter arrays built in
     * expireMfgFeeBill.
     */
    private static final String EXPIRE_UPDATE_SQL = "update %s set forgid = ?,fbillstatus=? where fid = ?";
    /**
     * Takes only org and then id; expireCalcReport fills it and leaves the bill status untouched.
     */
    private static final String EXPIRE_UPDATE_REPORT_SQL = "update %s set forgid = ? where fid = ?";
    /**
     * The five placeholders are, in order, alloc status, modifier, modify time, bill status and
     * id. updateAllocStatusBill builds its parameter array in exactly this order, so reordering
     * the columns here means reordering that array too.
     */
    private static final String UPDATE_CONFIRM_SQL = "update %s set fallocstatus=?,fmodifierid=?,fmodifytime=?,fbillstatus=? where fid = ?";

    /**
     * Four dimension field names, exposed to subclasses as a shared constant list.
     */
    protected static final List<String> SYS_ALLOC_DIM = Lists.newArrayList("wbs", "projectnumber", "tracknumber", "lot");

    /**
     * 获取制费归集单的数据
     *
     * @param importDto
     * @param allocType
     * @return
     */
    public DataSet getMfgCollocBills(MfgFeeAllocImportParam importDto, MfgFeeAllocTypeEnum allocType) {
        // Delegates with isGetCostobject false. For basic production outside cad_planbasicalloc,
        // only rows whose costobject is 0 are then read.
        return getMfgCollocBills(importDto, allocType, false);
    }

    public String getComboName(Map<String, String> comboNameMap, String allocDim) {
        // A hit in the caller-supplied comboNameMap returns at once without reading metadata, so
        // the caller should keep one map across calls to reuse the names already loaded.
        if(comboNameMap.containsKey(allocDim)) {
            return comboNameMap.get(allocDim);
        } else {
            // Combo items of both the allocdim and importdim properties of sca_overheadallotcost
            // are merged, so a value defined in either one can be named. Each property found is
            // cast to MulComboProp.
            MainEntityType allocStdEntityType = EntityMetadataCache.getDataEntityType("sca_overheadallotcost");
            IDataEntityProperty allocDimProperty = allocStdEntityType.findProperty("allocdim");
            List<ValueMapItem> comboItems = new ArrayList<>();
            if (allocDimProperty != null) {
                comboItems.addAll(((MulComboProp)allocDimProperty).getComboItems());
            }
            allocDimProperty = allocStdEntityType.findProperty("importdim");
            if (allocDimProperty != null) {
                comboItems.addAll(((MulComboProp)allocDimProperty).getComboItems());
            }
            String comboName = "";
            // Each item is cached before the comparison, and the loop stops at the first match.
            // Items after the match stay uncached, so a later lookup of one of them reads the
            // metadata again. With no match the method returns an empty string and caches nothing
            // under allocDim.
            for(ValueMapItem combo : comboItems) {
                comboNameMap.put(combo.getValue(), combo.getName().getLocaleValue());
                if(combo.getValue().equals(allocDim)) {
                    comboName = combo.getName().getLocaleValue();
                    break;
                }
            }
            return comboName;
        }
    }

    /**
     * 设置各种维度
     *
     * @param importParam
     */
    public void buildAllocDim(MfgFeeAllocImportParam importParam) {
        // Collects the allocation and import dimension fields from audited standards of the org
        // and app. A standard counts when its costaccount is the param's account, 0 or null, so 0
        // and null act as "any account". The dimensions are stored on importParam both as sets and
        // as comma-terminated strings.
        QFilter filter = new QFilter("org", QCP.equals, importParam.getOrg());
        //过滤成本核算维度
        QFilter costAccountFilter = new QFilter("costaccount", QCP.in, Lists.newArrayList(0L, importParam.getCostaccount()));
        costAccountFilter.or(new QFilter("costaccount", QCP.is_null, null));
        filter.and(costAccountFilter);
        filter.and("appnum", QCP.equals, importParam.getAppnum());
        filter.and("billstatus", QCP.equals, "C");
        String allocType = "";
        // The filter is already built at this point, but the method returns without querying when
        // the entity type is empty. The param's dimension fields then keep whatever they held
        // before.
        if (CadEmptyUtils.isEmpty(importParam.getEntityType())) {
            return;
        }
        // Only the three actual allocation entities narrow the standards by allocmold. Any other
        // entity type, including the plan ones, reads standards of every allocmold.
        switch (importParam.getEntityType()) {
            case "cad_basicalloc": //基本生产
                allocType = MfgFeeAllocTypeEnum.BASIXPROD.getValue();
                break;
            case "cad_nonprodalloc": //非生产
                allocType = MfgFeeAllocTypeEnum.NONPROD.getValue();
                break;
            case "cad_auxprodalloc": //辅助生产
                allocType = MfgFeeAllocTypeEnum.AUXPROD.getValue();
                break;
            default:
                break;
        }
        if (!CadEmptyUtils.isEmpty(allocType)) {
            filter.and("allocmold", QCP.equals, allocType);
        }
        QFilter costCenterFilter = null;
        Set<Long> costCenterIds = importParam.getImportCostCenterIds();
        // With import cost centers given, a standard matches if it names one of them directly, or
        // names an audited, enabled group that contains one of them. The group ids are found first
        // and then ORed into costCenterFilter, which is passed to the query next to filter.
        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            costCenterFilter = new QFilter("costcenter", QCP.in, costCenterIds);
            QFilter groupCostCenterFilter = new QFilter("entryentity.costcenter.id", QCP.in, costCenterIds).and("status", QCP.equals, "C").and("enable", QCP.equals, true);
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("cad_costcentergroup", "id", groupCostCenterFilter.toArray());
            if (!CadEmptyUtils.isEmpty(dynamicObjectCollection)) {
                List<Long> costCenterGroups = dynamicObjectCollection.stream().map(g -> g.getLong("id")).collect(Collectors.toList());
                costCenterFilter.or(new QFilter("costcentergroup", QCP.in, costCenterGroups));
            }
        }

        // Intercompany allocation (cad_mfgfeeallocco) reads its dimensions from
        // sca_overheadallotcost. Every other entity type reads from sca_mfgfeeallocstdnew.
        String allocDimEntity = "cad_mfgfeeallocco".equals(importParam.getEntityType()) ? "sca_overheadallotcost" : "sca_mfgfeeallocstdnew";
        DataSet allocStdDs = QueryServiceHelper.queryDataSet("getCostCenterAllocDim", allocDimEntity,
                "allocdim,importdim", new QFilter[] { filter, costCenterFilter}, null);

        Set<String> allocDimSet = new HashSet<>(6);
        Set<String> importDimSet = new HashSet<>(6);
        // addDim splits each standard's comma-separated fields. The sets drop duplicates, so two
        // standards that both list wbs give one wbs.
        allocStdDs.forEach(s -> {
            String allocDim = s.getString("allocdim");
            addDim(allocDim, allocDimSet);

            String importDim = s.getString("importdim");
            addDim(importDim, importDimSet);
        });

        // 实际制造费用增加利润中心
        if (importParam.isActMfg()) {
            // Only actual manufacturing fees also fetch the profit center. It is added to the
            // import dimensions and never to the allocation dimensions.
            importDimSet.add("profitcenter");//利润中心
        }

        // 引入维度包含分摊维度
        importDimSet.addAll(allocDimSet);

        importParam.setAllocDimSet(allocDimSet);
        importParam.setImportDimSet(importDimSet);

        // Each name is followed by a comma; for example {wbs, lot} gives "wbs,lot," in HashSet
        // order. getMfgCollocBills and getNonProdBills put this string directly before
        // "id,billno,...", so the trailing comma is what separates the last dimension from id. An
        // empty set gives an empty string and no prefix.
        StringBuilder sb = new StringBuilder();
        allocDimSet.forEach(s -> sb.append(s).append(","));
        importParam.setAllocDim(sb.toString());
        // The builder is cleared before the import set is appended. Without this, the import
        // string would start with the allocation dimensions a second time.
        sb.delete(0, sb.length());
        importDimSet.forEach(s -> sb.append(s).append(","));
        importParam.setImportDim(sb.toString());
    }

    private void addDim(String allocDim, Set<String> allocDimSet) {
        // An empty field adds nothing. Otherwise blank pieces are skipped and the rest are
        // trimmed; for example "wbs, lot,," adds wbs and lot.
        if (CadEmptyUtils.isEmpty(allocDim)) {
            return;
        }
        String[] split = allocDim.split(",");
        for (String arr : split) {
            if (StringUtils.isNotBlank(arr)) {
                allocDimSet.add(arr.trim());
            }
        }
    }

    public String getMfgEntity(boolean actMfg, String entity) {
        // Maps a plan or actual allocation entity to the form chosen by actMfg; for example
        // ("cad_basicalloc", false) gives "cad_planbasicalloc", and ("cad_planbasicalloc", true)
        // gives "cad_basicalloc". Any other name, such as cad_mfgfeeallocco, is returned
        // unchanged.
        if ("cad_plannonprodalloc".equals(entity) || "cad_nonprodalloc".equals(entity)) {
            return actMfg ? "cad_nonprodalloc" : "cad_plannonprodalloc";
        }
        if ("cad_planauxprodalloc".equals(entity) || "cad_auxprodalloc".equals(entity)) {
            return actMfg ? "cad_auxprodalloc" : "cad_planauxprodalloc";
        }
        if ("cad_planbasicalloc".equals(entity) || "cad_basicalloc".equals(entity)) {
            return actMfg ? "cad_basicalloc" : "cad_planbasicalloc";
        }
        return entity;
    }

    public boolean isPlanMfg(String entity) {
        // True only for the three plan allocation entities and cad_planfeebill. validateCommon
        // uses this to choose between the current-period check and the plan-scheme closing check.
        if ("cad_plannonprodalloc".equals(entity) || "cad_planauxprodalloc".equals(entity)
                || "cad_planbasicalloc".equals(entity) || "cad_planfeebill".equals(entity)) {
            return true;
        }
        return false;
    }

    /**
     * 获取导入参数条件过滤
     *
     * @param importDto
     * @param costcenterField
     * @return
     */
    public QFilter getImportParamFilter(MfgFeeAllocImportParam importDto, String costcenterField, boolean enableCostCenterCache) {
        // Builds the conditions shared by the fee and allocation queries: org, costaccount,
        // period, appnum and planscheme, plus optional cost-center limits on costcenterField.
        QFilter filter = new QFilter("org", QCP.equals, importDto.getOrg());
        filter.and("costaccount", QCP.equals, importDto.getCostaccount());
        filter.and("period", QCP.equals, importDto.getPeriod());
        // With factory mode on and a field name given, rows are limited to getCostCenterIds().
        // When enableCostCenterCache is also true, a second IN on getImportCostCenterIds() is
        // ANDed onto the same field, so a row must be in both sets.
        if (importDto.isEnableFactory() && !CadEmptyUtils.isEmpty(costcenterField)) {
            filter.and(costcenterField, QCP.in, importDto.getCostCenterIds());
        }

        if (enableCostCenterCache && !CadEmptyUtils.isEmpty(importDto.getImportCostCenterIds())) {
            filter.and(costcenterField, QCP.in, importDto.getImportCostCenterIds());
        }

        filter.and("appnum", QCP.equals, importDto.getAppnum());
        filter.and("planscheme", QCP.equals, importDto.getPlanscheme());
        // The appnum check comes after the filter has been built. When appnum is empty a
        // KDBizException (resource key MfgFeeAllocBase_0) is thrown, and the caller receives no
        // filter.
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(importDto.getAppnum())) {
            throw new KDBizException(ResManager.loadKDString("无应用标识", "MfgFeeAllocBase_0", "macc-cad-business", new Object[0]));
        }
        return filter;
    }

    public QFilter getImportParamFilter(MfgFeeAllocImportParam importDto, String costcenterField) {
        // With the cache flag off, only the factory cost-center restriction can apply.
        return getImportParamFilter(importDto, costcenterField, false);
    }

    /**
     * 获取数据量和金额
     *
     * @param importDto
     * @param allocType
     * @return
     */
    public DataSet getMfgCollocBills(MfgFeeAllocImportParam importDto, MfgFeeAllocTypeEnum allocType, Boolean isGetCostobject) {
        // Reads fee bills of one allocmold for the param's org, account and period. Plan mode
        // reads cad_planfeebill and actual mode reads cad_mfgfeebill, and every row carries the
        // literal type 'feebill' so it can be told apart from the 'nonprod' rows of
        // getNonProdBills.
        String algoKey = ALGO_KEY_CLASS_NAME + ".getMfgCollocBills()";
        QFilter filter = getImportParamFilter(importDto, "costcenter");

        // Basic-production reads keep only bills not tied to a cost object (costobject 0), unless
        // the caller asks for cost-object bills or the entity is cad_planbasicalloc.
        // isGetCostobject is a Boolean and is unboxed here.
        if (!isGetCostobject && kd.bos.dataentity.utils.StringUtils.equals(allocType.getValue(), MfgFeeAllocTypeEnum.BASIXPROD.getValue())
                && !"cad_planbasicalloc".equals(importDto.getEntityType())) {
            filter.and("costobject", QCP.equals, 0L);
        }

        Set<Long> costCenterIds = importDto.getImportCostCenterIds();
        // getImportParamFilter was called without the cache flag, so this is where the import cost
        // centers restrict the fee bills.
        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            filter.and("costcenter", QCP.in, costCenterIds);
        }

        filter.and("allocmold", QCP.equals, allocType.getValue());
        DataSet mfgfeebillList;
        if (!importDto.isActMfg()) {// 计划制费
            // Plan fee bills have no cost object, so costobject, material and productgroup are
            // constant 0 columns. This gives the rows the same trailing column names as the actual
            // branch, but without the import-dimension prefix.
            mfgfeebillList = QueryServiceHelper.queryDataSet(algoKey, "cad_planfeebill",
                    "id,billno,org,costaccount,manuorg,period,costcenter,expenseitem,totalamount,currency,currency.amtprecision amtprecision," +
                            "'feebill' type,0 costobject,0 material,0 productgroup",
                    filter.toArray(), null);
        } else {// 实际制费
            // The prefix is the comma-terminated string that buildAllocDim stores in importDim.
            // The material is taken through the cost object.
            mfgfeebillList = QueryServiceHelper.queryDataSet(algoKey, "cad_mfgfeebill",
                    importDto.getImportDim() +
                            "id,billno,org,costaccount,manuorg,period,costcenter,expenseitem,totalamount,currency,currency.amtprecision amtprecision," +
                            "'feebill' type,costobject,costobject.material material,productgroup",
                    filter.toArray(), null);
        }

        return mfgfeebillList;
    }

    /**
     * 获取制费非生产分配的数据
     *
     * @param importDto
     * @return
     */
    public DataSet getNonProdBills(MfgFeeAllocImportParam importDto, MfgFeeAllocTypeEnum allocType) {
        String algoKey = ALGO_KEY_CLASS_NAME + ".getNonProdBills()";
        // Passing true limits the beneficiary cost center to the import cost centers, on top of
        // the factory cost centers.
        QFilter filter = getImportParamFilter(importDto, "entryentity.benefcostcenter", true);
        // Only bills whose alloc status is confirmed are read as input.
        filter.and("allocstatus", QCP.equals, ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
        // The beneficiary cost center's orgduty is required to be 5 for auxiliary production and 4
        // for basic production. Any other allocation type throws a KDBizException (resource key
        // MfgFeeAllocBase_1).
        if (allocType == MfgFeeAllocTypeEnum.AUXPROD) {
            filter.and("entryentity.benefcostcenter.orgduty", QCP.equals, 5L);
        } else if (allocType == MfgFeeAllocTypeEnum.BASIXPROD) {
            filter.and("entryentity.benefcostcenter.orgduty", QCP.equals, 4L);
        } else {
            throw new KDBizException(ResManager.loadKDString("只能导入辅助生产和基本生产类型的数据。", "MfgFeeAllocBase_1", "macc-cad-business", new Object[0]));
        }
        // The read is at entry level: each row is one beneficiary entry, with entryentity.allocamt
        // returned as totalamount and the beneficiary cost center as costcenter. The entity passes
        // through getMfgEntity, so plan mode reads cad_plannonprodalloc.
        return QueryServiceHelper.queryDataSet(algoKey, getMfgEntity(importDto.isActMfg(), "cad_nonprodalloc"),
                importDto.getImportDim() +
                        "id,billno,org,costaccount,manuorg,period,entryentity.benefcostcenter costcenter,expenseitem,entryentity.allocamt totalamount," +
                        "currency,currency.amtprecision amtprecision,'nonprod' type,0 costobject,0 material,0 productgroup",
                filter.toArray(), null);
    }

    /**
     * 判断单据是否已生成凭证
     *
     * @param importDtos
     * @param entityName
     * @return
     */
    @SdkDeprecated
    public boolean isBillGenVounums(List<MfgFeeAllocImportParam> importDtos, String entityName) {
        // Short-circuits on the first param whose bills have a voucher. An empty list returns
        // false.
        for (MfgFeeAllocImportParam importDto : importDtos) {
            if (isBillGenVounums(importDto, entityName)) {
                return true;
            }
        }
        return false;
    }

    @SdkDeprecated
    public boolean isBillGenVounums(MfgFeeAllocImportParam importDto, String entityName) {
        // A bill counts as having a voucher when vouchernum is anything but a single space, within
        // the param's org, account, period, manuorg (in factory mode), appnum and planscheme.
        QFilter filter = new QFilter("org", QCP.equals, importDto.getOrg());
        filter.and("costaccount", QCP.equals, importDto.getCostaccount());
        filter.and("period", QCP.equals, importDto.getPeriod());
        if (importDto.isEnableFactory()) {
            filter.and("manuorg", QCP.in, importDto.getManuorg());
        }

        filter.and("appnum", QCP.equals, importDto.getAppnum());
        filter.and("planscheme", QCP.equals, importDto.getPlanscheme());
        filter.and("vouchernum", QCP.not_equals, " ");

        return QueryServiceHelper.exists(getMfgEntity(importDto.isActMfg(), entityName), filter.toArray());
    }

    public boolean isBillGenVounumsFilterByCostCenter(MfgFeeAllocImportParam importDto, String entityName) {
        // Unlike isBillGenVounums, this adds no planscheme condition and uses entityName exactly
        // as given, without getMfgEntity. For cad_mfgfeeallocco the import cost centers are
        // matched on benefcostcenter, and for other entities on costcenter.
        String costCenterField = "costcenter";
        if ("cad_mfgfeeallocco".equals(entityName)) {
            costCenterField = "benefcostcenter";
        }
        Set<Long> costCenterIds = importDto.getImportCostCenterIds();
        QFilter filter = new QFilter("org", QCP.equals, importDto.getOrg());
        filter.and("costaccount", QCP.equals, importDto.getCostaccount());
        filter.and("period", QCP.equals, importDto.getPeriod());
        if (importDto.isEnableFactory()) {
            filter.and("manuorg", QCP.in, importDto.getManuorg());
        }

        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            filter.and(costCenterField, QCP.in, costCenterIds);
        }

        filter.and("appnum", QCP.equals, importDto.getAppnum());
        filter.and("vouchernum", QCP.not_equals, " ");

        return QueryServiceHelper.exists(entityName, filter.toArray());
    }

    /**
     * 判断是否存在数据
     *
     * @param importDtos
     * @param entityName
     * @return
     */
    public boolean isBillHasData(List<MfgFeeAllocImportParam> importDtos, String entityName) {
        // Returns true as soon as one param finds any bill. An empty list returns false.
        for (MfgFeeAllocImportParam importDto : importDtos) {
            if (isBillHasData(importDto, entityName)) {
                return true;
            }
        }
        return false;
    }

    public boolean isBillHasData(MfgFeeAllocImportParam importDto, String entityName) {
        // An empty status means no alloc-status condition, so any bill in scope counts.
        return isBillHasData(importDto, entityName, "");
    }

    public boolean isBillHasData(MfgFeeAllocImportParam importDto, String entityName, String allocStatus) {
        // A non-empty single status is wrapped in a one-element array; an empty one becomes a
        // zero-length array, which the four-argument overload treats as "no status condition".
        return isBillHasData(importDto, entityName, kd.bos.dataentity.utils.StringUtils.isEmpty(allocStatus) ? new String[0] : new String[]{allocStatus});
    }

    public boolean isBillHasData(MfgFeeAllocImportParam importDto, String entityName, String[] allocStatus) {
        // Checks whether any bill of the plan or actual entity exists in the param's scope,
        // optionally limited to the given alloc statuses.
        QFilter filter = new QFilter("org", QCP.equals, importDto.getOrg());
        filter.and("costaccount", QCP.equals, importDto.getCostaccount());
        filter.and("period", QCP.equals, importDto.getPeriod());
        if (importDto.isEnableFactory()) {
            filter.and("manuorg", QCP.in, importDto.getManuorg());
        }

        // A null or empty array adds no status condition; otherwise the bill's status must be one
        // of the listed values.
        if (allocStatus != null && allocStatus.length > 0) {
            filter.and("allocstatus", QCP.in, allocStatus);
        }

        filter.and("appnum", QCP.equals, importDto.getAppnum());
        filter.and("planscheme", QCP.equals, importDto.getPlanscheme());

        return QueryServiceHelper.exists(getMfgEntity(importDto.isActMfg(), entityName), filter.toArray());
    }

    public boolean isBillHasDataFilterByCostCenter(MfgFeeAllocImportParam importDto, String entityName, String allocStatus) {
        // Unlike isBillHasData, this queries entityName without getMfgEntity and adds no
        // planscheme condition. The import cost centers go on benefcostcenter for
        // cad_mfgfeeallocco and on costcenter otherwise.
        Set<Long> costCenterIds = importDto.getImportCostCenterIds();
        QFilter filter = new QFilter("org", QCP.equals, importDto.getOrg());
        filter.and("costaccount", QCP.equals, importDto.getCostaccount());
        filter.and("period", QCP.equals, importDto.getPeriod());
        if (importDto.isEnableFactory()) {
            filter.and("manuorg", QCP.in, importDto.getManuorg());
        }

        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            String costCenterField = "cad_mfgfeeallocco".equals(entityName) ? "benefcostcenter" : "costcenter";
            filter.and(costCenterField, "in", costCenterIds);
        }

        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(allocStatus)) {
            filter.and("allocstatus", QCP.equals, allocStatus);
        }

        filter.and("appnum", QCP.equals, importDto.getAppnum());

        return QueryServiceHelper.exists(entityName, filter.toArray());
    }

    public boolean isBillHasLowerData(MfgFeeAllocImportParam importDto, String lowerEntityName, String allocStatus) {
        // Same shape as isBillHasDataFilterByCostCenter, but the cost centers come from
        // getBenefCostCenterIds(). This lets a caller check the lower entity for the beneficiaries
        // of its own bills.
        Set<Long> costCenterIds = importDto.getBenefCostCenterIds();
        QFilter filter = new QFilter("org", QCP.equals, importDto.getOrg());
        filter.and("costaccount", QCP.equals, importDto.getCostaccount());
        filter.and("period", QCP.equals, importDto.getPeriod());
        if (importDto.isEnableFactory()) {
            filter.and("manuorg", QCP.in, importDto.getManuorg());
        }

        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            String costCenterField = "cad_mfgfeeallocco".equals(lowerEntityName) ? "benefcostcenter" : "costcenter";
            filter.and(costCenterField, "in", costCenterIds);
        }

        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(allocStatus)) {
            filter.and("allocstatus", QCP.equals, allocStatus);
        }

        filter.and("appnum", QCP.equals, importDto.getAppnum());

        return QueryServiceHelper.exists(lowerEntityName, filter.toArray());
    }

    /**
     * 按期间获取billid
     *
     * @param importDto
     * @param entityName
     * @param billstatus
     * @return
     */
    public Map<Long, List<Long>> getEntityBillIdsFromStatus(MfgFeeAllocImportParam importDto, String entityName, String[] billstatus) {
        // Returns bill ids grouped by period for every period key in getCalcPeriodMap(), keeping
        // only bills whose alloc status is in billstatus. The LinkedHashMap keeps the periods in
        // the order their first row was read.
        Map<Long, List<Long>> entryMap = new LinkedHashMap<>();
        for(Long periodId : importDto.getCalcPeriodMap().keySet()) {
            // The loop writes each period back into importDto. When the method returns, the param
            // holds the last period of the map, or is unchanged if the map is empty.
            importDto.setPeriod(periodId);
            QFilter filter = new QFilter("org", QCP.equals, importDto.getOrg());
            filter.and("costaccount", QCP.equals, importDto.getCostaccount());
            filter.and("period", QCP.equals, importDto.getPeriod());
            if (importDto.isEnableFactory()) {
                filter.and("manuorg", QCP.in, importDto.getManuorg());
            }

            filter.and("appnum", QCP.equals, importDto.getAppnum());
            filter.and("planscheme", QCP.equals, importDto.getPlanscheme());
            // Here the cost centers come from getCostCenterIds(), not from the import cost
            // centers, and apply whatever the factory setting.
            if(!CadEmptyUtils.isEmpty(importDto.getCostCenterIds())) {
                filter.and("costcenter", QCP.in, importDto.getCostCenterIds());
            }

            filter.and("allocstatus", QCP.in, billstatus);

            try (DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY_CLASS_NAME + ".getEntityBillIds()", getMfgEntity(importDto.isActMfg(), entityName),
                    "id,period", new QFilter[] { filter }, null)) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    // For example, rows (id 11, period 3), (12, 3) and (13, 4) give {3=[11, 12],
                    // 4=[13]}. A period with no matching bills gets no key.
                    entryMap.computeIfAbsent(row.getLong("period"), t -> new ArrayList<Long>(10)).add(row.getLong("id"));
                }
            }
        }

        return entryMap;
    }

    /**
     * 表获取billid
     *
     * @param importDtos
     * @param entityName
     * @return
     */
    public Set<Long> getEntityBillIds(List<MfgFeeAllocImportParam> importDtos, String entityName) {
        // Unions the ids found for each param; an id found under several params appears once.
        Set<Long> ids = new HashSet<>(16);
        for (MfgFeeAllocImportParam importDto : importDtos) {
            ids.addAll(getEntityBillIds(importDto, entityName));
        }

        return ids;
    }

    /**
     * 表获取billid
     *
     * @param importDto
     * @param entityName
     * @return
     */
    public Set<Long> getEntityBillIds(MfgFeeAllocImportParam importDto, String entityName) {
        // All nulls mean no cost-center condition and no status exclusion.
        return getEntityBillIds(importDto, entityName, null, null, null);
    }

    public Set<Long> getEntityBillIds(MfgFeeAllocImportParam importDto, String entityName, String costCenterField, String allocStatusField, String allocStatus) {
        // Reads the ids of the plan or actual bills in the param's scope, with optional
        // cost-center and status conditions on fields the caller names.
        Set<Long> costCenterId = importDto.getImportCostCenterIds();
        Set<Long> ids = new HashSet<>(16);
        QFilter filter = new QFilter("org", QCP.equals, importDto.getOrg());
        filter.and("costaccount", QCP.equals, importDto.getCostaccount());
        filter.and("period", QCP.equals, importDto.getPeriod());
        if (importDto.isEnableFactory()) {
            filter.and("manuorg", QCP.in, importDto.getManuorg());
        }

        filter.and("appnum", QCP.equals, importDto.getAppnum());

        // The import cost centers apply only when both the ids and the field name are non-empty.
        if(!CadEmptyUtils.isEmpty(costCenterId) && !CadEmptyUtils.isEmpty(costCenterField)) {
            filter.and(costCenterField, QCP.in, costCenterId);
        }

        if(!CadEmptyUtils.isEmpty(allocStatus) && !CadEmptyUtils.isEmpty(allocStatusField)) {
            // This is an exclusion: bills whose status field equals allocStatus are left out, and
            // all other statuses are kept.
            filter.and(allocStatusField, QCP.not_equals, allocStatus);
        }

        filter.and("planscheme", QCP.equals, importDto.getPlanscheme());

        try (DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY_CLASS_NAME + ".getEntityBillIds()", getMfgEntity(importDto.isActMfg(), entityName),
                "id", new QFilter[] { filter }, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Column 0 is id, the only selected field.
                ids.add(row.getLong(0));
            }
        }

        return ids;
    }

    public Set<Long> getCoUnConfirmEntityBillIds(MfgFeeAllocImportParam importDto) {
        // Collects the ids of intercompany allocation bills (cad_mfgfeeallocco) that are still
        // unallocated or allocated, which means not yet confirmed. The import cost centers are
        // matched on benefcostcenter.
        Set<Long> ids = new HashSet<>(16);
        QFilter filter = new QFilter("org", QCP.equals, importDto.getOrg());
        filter.and("costaccount", QCP.equals, importDto.getCostaccount());
        filter.and("period", QCP.equals, importDto.getPeriod());
        filter.and("allocstatus", QCP.in, new String[] {
                ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue(),
                ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue()
        });

        if (importDto.isEnableFactory()) {
            filter.and("manuorg", QCP.in, importDto.getManuorg());
        }

        if(!CadEmptyUtils.isEmpty(importDto.getImportCostCenterIds())) {
            filter.and("benefcostcenter", QCP.in, importDto.getImportCostCenterIds());
        }

        filter.and("appnum", QCP.equals, importDto.getAppnum());
        filter.and("planscheme", QCP.equals, importDto.getPlanscheme());

        try (DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY_CLASS_NAME + ".getEntityBillIds()", "cad_mfgfeeallocco",
                "id", new QFilter[] { filter }, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                ids.add(row.getLong(0));
            }
        }

        return ids;
    }

    /**
     * 报表标记单据为过期
     *
     * @param billIds
     * @param entityType
     */
    protected void expireMfgFeeBill(Set<Long> billIds, String entityType) {
        // A null or empty set returns without touching the database.
        if (billIds == null || billIds.isEmpty()) {
            return;
        }

        // The physical table is taken from the entity alias, so this update works for any entity
        // type whose table has forgid and fbillstatus columns.
        MainEntityType mt = EntityMetadataCache.getDataEntityType(entityType);
        List<Object[]> paramsList = new ArrayList<>(billIds.size());
        for (Long id : billIds) {
            SqlParameter[] params = new SqlParameter[3];
            // Every bill gets the same fixed org value and bill status "A". The org and account
            // filters used elsewhere in this class match on org, so these rows drop out of them.
            params[0] = new SqlParameter("org", Types.BIGINT, 999999L);
            params[1] = new SqlParameter("billstatus", Types.VARCHAR, "A");
            params[2] = new SqlParameter("id", Types.BIGINT, id);
            paramsList.add(params);
        }
        String sql = String.format(EXPIRE_UPDATE_SQL, mt.getAlias());
        // One batch runs on the "cal" route, with one parameter row per id.
        DB.executeBatch(new DBRoute("cal"), sql, paramsList);
    }

    /**
     * 报表标记为过期
     *
     * @param billIds
     * @param entityType
     */
    protected void expireCalcReport(Set<Long> billIds, String entityType) {
        // Like expireMfgFeeBill, but only forgid is rewritten and the bill status is left as it
        // is.
        if (CadEmptyUtils.isEmpty(billIds)) {
            return;
        }
        MainEntityType mt = EntityMetadataCache.getDataEntityType(entityType);
        List<Object[]> paramsList = new ArrayList<>(billIds.size());
        for (Long id : billIds) {
            SqlParameter[] params = new SqlParameter[2];
            params[0] = new SqlParameter("org", Types.BIGINT, 999999L);
            params[1] = new SqlParameter("id", Types.BIGINT, id);
            paramsList.add(params);
        }
        String sql = String.format(EXPIRE_UPDATE_REPORT_SQL, mt.getAlias());
        DB.executeBatch(new DBRoute("cal"), sql, paramsList);
    }

    /**
     * 更新单据分摊状态为 状态
     *
     * @param billIds
     * @param entityType
     * @param status
     */
    protected void updateAllocStatusBill(Set<Long> billIds, String entityType, String status) {
        // A null or empty set skips the update.
        if (billIds == null || billIds.isEmpty()) {
            return;
        }

        MainEntityType mt = EntityMetadataCache.getDataEntityType(entityType);
        // The modifier is the current request's user; the id string must parse as a long, or
        // Long.parseLong throws NumberFormatException. All rows share one timestamp.
        Long curId = Long.parseLong(RequestContext.get().getUserId());
        Date curDate = new Date();
        List<Object[]> paramsList = new ArrayList<>(billIds.size());
        for (Long id : billIds) {
            SqlParameter[] params = new SqlParameter[5];
            params[0] = new SqlParameter("fallocstatus", Types.VARCHAR, status);
            params[1] = new SqlParameter("fmodifierid", Types.BIGINT, curId);
            params[2] = new SqlParameter("fmodifytime", Types.DATE, curDate);
            // The bill status follows the alloc status: "C" when the new alloc status is
            // confirmed, and "A" for every other status.
            if (ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(status)) {
                params[3] = new SqlParameter("fbillstatus", Types.VARCHAR, "C");
            } else {
                params[3] = new SqlParameter("fbillstatus", Types.VARCHAR, "A");
            }

            params[4] = new SqlParameter("id", Types.BIGINT, id);
            paramsList.add(params);
        }
        String sql = String.format(UPDATE_CONFIRM_SQL, mt.getAlias());
        DB.executeBatch(new DBRoute("cal"), sql, paramsList);
    }

    /**
     * 删除单据
     *
     * @param billIds
     * @param entityType
     */
    protected void deleteMfgFeeBill(Set<Long> billIds, String entityType) {
        // A null or empty set returns without calling the delete service.
        if (billIds == null || billIds.isEmpty()) {
            return;
        }

        MainEntityType dt = EntityMetadataCache.getDataEntityType(entityType);
        // Deletion goes through DeleteServiceHelper with the entity metadata, not through raw SQL
        // like the update methods above.
        DeleteServiceHelper.delete(dt, billIds.toArray());
    }


    /**
     * 成本中心未设置分配标准时的失败结果
     *
     * @param costcenters
     * @return
     */
    protected ExecuteResult getCostCenterNotExistResult(List<Long> costcenters) {
        // Builds a failed ExecuteResult whose error notification (resource key MfgFeeAllocBase_7)
        // lists the names of the cost centers that lack an allocation standard.
        ExecuteResult result = new ExecuteResult();
        //失败原因
        String costcenterStr = getCostCenterNameStr(costcenters);
        result.setErrorNotification(String.format(ResManager.loadKDString("存在%s未设置成本中心间分配标准，不能进行引入操作。",
                "MfgFeeAllocBase_7", "macc-cad-business", new Object[0]), costcenterStr));
        return result;
    }

    /**
     * 获取成本中心名称的字符串
     *
     * @param costcenters
     * @return
     */
    protected String getCostCenterNameStr(List<Long> costcenters) {
        // For example, names A and B become "【A】、【B】、", and the last "、" is then cut off to give
        // "【A】、【B】". Ids not found in bos_costcenter add nothing, and an empty result gives "".
        QFilter filter = new QFilter("id", QCP.in, costcenters);
        List<String> costcenterNames = new ArrayList<>();
        try (DataSet costcenterDs = QueryServiceHelper.queryDataSet(ALGO_KEY_CLASS_NAME + ".getCostCenterNotExistResult()",
                "bos_costcenter", "name", filter.toArray(), null)) {
            while (costcenterDs.hasNext()) {
                costcenterNames.add(costcenterDs.next().getString("name"));
            }
        }

        StringBuilder sb = new StringBuilder();
        for (String str : costcenterNames) {
            sb.append("【").append(str).append("】").append("、");
        }
        String sbStr = sb.toString();
        // The empty check keeps the one-character trim from running on an empty string.
        if (!CadEmptyUtils.isEmpty(sbStr)) {
            sbStr = sbStr.substring(0, sbStr.length() - 1);
        }
        return sbStr;
    }

    protected Map<Long, String> getCostCenterMap(Collection<Long> costcenters) {
        // Maps cost-center id to name. Ids that are not found get no entry, so map.get returns
        // null for them.
        Map<Long, String> map = new HashMap<>();
        QFilter filter = new QFilter("id", QCP.in, costcenters);
        try (DataSet costcenterDs = QueryServiceHelper.queryDataSet(ALGO_KEY_CLASS_NAME + ".getCostCenterDs()",
                "bos_costcenter", "id,number,name", filter.toArray(), null)) {
            while (costcenterDs.hasNext()) {
                Row row = costcenterDs.next();
                map.put(row.getLong("id"), row.getString("name"));
            }
        }

        return map;
    }

    protected Map<Long, String> getFeeMap(Collection<Long> feeids) {
        // Values take the form "number/name", as shown in the error tips built by
        // getCostcenterFeeTip.
        Map<Long, String> map = new HashMap<>();
        QFilter filter = new QFilter("id", QCP.in, feeids);
        try (DataSet costcenterDs = QueryServiceHelper.queryDataSet(ALGO_KEY_CLASS_NAME + ".getFeeMap()",
                "er_expenseitemedit", "id,number,name", filter.toArray(), null)) {
            while (costcenterDs.hasNext()) {
                Row row = costcenterDs.next();
                map.put(row.getLong("id"), String.format("%s/%s", row.getString("number"), row.getString("name")));
            }
        }

        return map;
    }

    protected Map<Long, String> getSubelementMap(Collection<Long> subelementIds) {
        // Same "number/name" format as getFeeMap, read from cad_subelement.
        Map<Long, String> map = new HashMap<>(16);
        QFilter filter = new QFilter("id", QCP.in, subelementIds);
        try (DataSet costcenterDs = QueryServiceHelper.queryDataSet(ALGO_KEY_CLASS_NAME + ".getSubelementMap()",
                "cad_subelement", "id,number,name", filter.toArray(), null)) {
            while (costcenterDs.hasNext()) {
                Row row = costcenterDs.next();
                map.put(row.getLong("id"), String.format("%s/%s", row.getString("number"), row.getString("name")));
            }
        }

        return map;
    }

    /**
     * 获取成本动因的map
     *
     * @return
     */
    protected Map<Long, String> getCostDriverMap(Collection<Long> costDriverids) {
        // Only the name is kept, unlike the "number/name" format of the fee and subelement maps.
        Map<Long, String> map = new HashMap<>();
        QFilter filter = new QFilter("id", QCP.in, costDriverids);
        try (DataSet costcenterDs = QueryServiceHelper.queryDataSet(ALGO_KEY_CLASS_NAME + ".getCostDriverMap()",
                "cad_costdriver", "id,number,name", filter.toArray(), null)) {
            while (costcenterDs.hasNext()) {
                Row row = costcenterDs.next();
                map.put(row.getLong("id"), row.getString("name"));
            }
        }
        return map;
    }

    protected DataSet getCostParam(Long orgId, List<Long> costAccounts, String appnum) {
        // Reads the system parameter per org and cost account, exposing the assistant field as
        // allocmethod. The returned DataSet has not been iterated yet and is left to the caller.
        QFilter filter = new QFilter("org", QCP.equals, orgId);
        filter.and("costaccount", QCP.in, costAccounts);
        filter.and("appnum", "=", appnum);

        return QueryServiceHelper.queryDataSet(ALGO_KEY_CLASS_NAME + ".getCostParam()", "cad_sysparam",
                "org,costaccount,assistant allocmethod", filter.toArray(), null);
    }

    protected void asyncDeleteData(Set<Long> ids, String entity) {
        // Returns at once; the delete runs later on a pool thread inside its own new transaction.
        // That thread reads ids only when it runs, so the caller should not change the set after
        // the call, and an empty set results in no delete.
        ThreadPools.executeOnce("MfgFeeAllocBase.asyncDeleteData", new Runnable() {
            @Override
            public void run() {
                try (TXHandle h = TX.requiresNew()) {
                    if (ids.size() > 0) {
                        deleteMfgFeeBill(ids, entity);
                    }
                }
            }
        });
    }


    /**
     * 校验通用方法
     *
     * @param dynCols
     * @param entityId
     * @param appNum
     * @return
     */
    public List<DynamicObject> validateCommon(DynamicObjectCollection dynCols, List<String> errorMsgs, String entityId, String appNum) {
        // Screens bills before an operation and returns those that pass. Each rejected bill adds
        // one "billno:reason" message to errorMsgs. The current period, the factory flag and
        // closing state are cached per cost account or key, so each one is read once per call.
        Map<Long, Long> accCurPeriodMap = new HashMap<>();
        Map<Long, Boolean> accEnableFactoryMap = new HashMap<>();
        Map<String, Boolean> closeAccountMap = new HashMap<>();
        Map<String, String> manuorgNameMap = null;
        List<DynamicObject> successObj = new ArrayList<>();

        for (DynamicObject dynObj : dynCols) {
            Long costaccountId = dynObj.getLong("costaccount");
            Long orgId = dynObj.getLong("org");

            // 1、校验当前选择期间是否当前期间
            if (!isPlanMfg(entityId)) {
                // 当前期间
                Long curPeriodId = 0L;
                // If no current period is found, curPeriodId stays 0 and nothing is cached, so the
                // next row of that account asks PeriodHelper again.
                if (!accCurPeriodMap.containsKey(costaccountId)) {
                    DynamicObject dyn = PeriodHelper.getCurrentPeriod(costaccountId);
                    if (dyn != null) {
                        curPeriodId = dyn.getLong("id");
                        accCurPeriodMap.put(costaccountId, dyn.getLong("id"));
                    }
                } else {
                    curPeriodId = accCurPeriodMap.get(costaccountId);
                }

                // A bill outside its account's current period is rejected with resource key
                // MfgFeeAllocBase_3 and skips the factory check.
                if (!curPeriodId.equals(dynObj.getLong("period"))) {
                    String tips = ResManager.loadKDString("操作失败，不允许对非当前期间数据进行操作。", "MfgFeeAllocBase_3", "macc-cad-business", new Object[0]);
                    errorMsgs.add(String.format("%s:%s", dynObj.getString("billno"), tips));
                    continue;
                }


                // The factory flag is read once per cost account and reused for later rows.
                if (!accEnableFactoryMap.containsKey(costaccountId)) {
                    Boolean enableMulFactory = CostAccountHelper.isEnableMulFactory(costaccountId);
                    accEnableFactoryMap.put(costaccountId, enableMulFactory);
                }

                // 2、如果启用了分厂，需要校验当前组织+生产组织+成本账簿+期间是否已关账
                if (accEnableFactoryMap.get(costaccountId)) {
                    Long manuorgId = dynObj.getLong("manuorg");
                    // The cache key joins org, manuorg, account and period with "@", for example
                    // "1@2@3@4", so each combination is checked only once.
                    String key = String.format("%s@%s@%s@%s", orgId, manuorgId, costaccountId, curPeriodId);
                    if (!closeAccountMap.containsKey(key)) {
                        closeAccountMap.put(key, CostCloseAccountHelper.checkIsCloseAccount(orgId, manuorgId, costaccountId, curPeriodId));
                    }

                    if (closeAccountMap.get(key)) {
                        // The manuorg names are loaded only when the first closed combination is
                        // found, and then reused for the rest of the call. Lookups use
                        // manuorgId.toString(), matching the string keys built by getManuOrgName.
                        if (manuorgNameMap == null) {
                            manuorgNameMap = getManuOrgName(orgId, entityId, appNum);
                        }
                        errorMsgs.add(String.format(
                                ResManager.loadKDString("%1$s:生产组织“%2$s”+成本账簿+当前期间已关账，不允许进行操作。",
                                        "MfgFeeAllocBase_5", "macc-cad-business", new Object[0]),
                                dynObj.getString("billno"), manuorgNameMap.get(manuorgId.toString())));
                        continue;
                    }
                }
            } else {
                // 3、计划制费可能存在期间关账，关账后不允许操作
                Long planSchemeId = dynObj.getLong("planscheme");
                // Plan fees use the plan scheme's period closing instead. A non-empty tip from
                // PlanFeeAllocHelper means the period is closed, and the bill is rejected with
                // that tip.
                String tips = PlanFeeAllocHelper.checkPeriodClosed(planSchemeId, dynObj.getLong("period"));
                if (!CadEmptyUtils.isEmpty(tips)) {
                    errorMsgs.add(String.format("%s:%s", dynObj.getString("billno"), tips));
                    continue;
                }
            }

            // Only bills that pass every check for their branch reach this line.
            successObj.add(dynObj);
        }

        return successObj;
    }

    protected static void refreshProgress(String opContent, int nowComplete, int total, Boolean isAddNum, String progressId) {
        // Does nothing if no progress record exists for progressId.
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        if (paramDto == null) {
            return;
        }
        paramDto.setOpContent(opContent);
        // With isAddNum true the value is added, so stored 3 plus nowComplete 2 gives 5; with
        // false it replaces, giving 2. isAddNum is unboxed here.
        if (isAddNum) {
            Integer complete = paramDto.getComplete();
            paramDto.setComplete(complete + nowComplete);
        } else {
            paramDto.setComplete(nowComplete);
        }
        // The total is overwritten only when CadEmptyUtils does not treat the int as empty;
        // otherwise the stored total is kept.
        if (!CadEmptyUtils.isEmpty(Integer.valueOf(total))) {
            paramDto.setTotal(total);
        }

        paramDto.setUnit(ResManager.loadKDString("步", "MfgFeeAllocBase_6", "macc-cad-business", new Object[0]));
        paramDto.setDurationTimes(0);
        // -1 means finished. It runs after the add or set above and overrides them, setting
        // complete to the current total; for example, total 10 gives complete 10.
        if (nowComplete == -1) {
            paramDto.setComplete(paramDto.getTotal());
        }

        ProgressHelper.setProgressParam(progressId, paramDto);
    }

    private Map<String, String> getManuOrgName(Long orgId, String entityId, String appNum) {
        // Keys are the combo values and values are the captions, for the production orgs returned
        // by ImportServiceHelper for this org, entity and app.
        List<ComboItem> permProOrgsByAccOrg = ImportServiceHelper.getPermProOrgsByAccOrg(orgId, entityId, appNum);
        Map<String, String> map = new HashMap<>(permProOrgsByAccOrg.size());
        for (ComboItem item : permProOrgsByAccOrg) {
            map.put(item.getValue(), item.getCaption().toString());
        }
        return map;
    }

    /**
     * 是否存在未确认单据
     *
     * @param importDtos
     * @param entityName
     * @return
     */
    public boolean isHasNotConfirmBill(List<MfgFeeAllocImportParam> importDtos, String entityName) {
        for (MfgFeeAllocImportParam importDto : importDtos) {
            if (isHasNotConfirmBill(importDto, entityName)) {
                return true;
            }
        }
        return false;
    }

    public boolean isHasNotConfirmBill(MfgFeeAllocImportParam importDto, String entityName) {
        // Checks the plan or actual entity for any bill in scope, cost centers limited by both
        // factory and import sets, whose alloc status is anything but confirmed.
        QFilter filter = getImportParamFilter(importDto, "costcenter", true);
        filter.and("allocstatus", "!=", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
        boolean exists = QueryServiceHelper.exists(getMfgEntity(importDto.isActMfg(), entityName), filter.toArray());
        if (exists) {
            return true;
        }
        return false;
    }

    public DataSet getMfgAllocStd(Long orgId, Long costAccountId, String allocmold, String appnum, Long periodId) {
        // Delegates with no cost-center set.
        return getMfgAllocStd(orgId, costAccountId, allocmold, appnum, periodId, null);
    }

    /**
     * 获取费用分配标准（包含辅助生产分配）
     *
     * @param orgId
     * @param allocmold
     * @return
     */
    public DataSet getMfgAllocStd(Long orgId, Long costAccountId, String allocmold, String appnum, Long periodId, Set<Long> costCenterIds) {
        // Returns the effective allocation standards as one row per org, manuorg, cost center and
        // expense item, with the driver fields and the merged import and allocation dimensions.
        // Standards for a cost-center group are spread to the group's members, subelement
        // standards are turned into expense items, and filterByPriority then removes the
        // costaccount column.
        String algoKey = ALGO_KEY_CLASS_NAME + ".getMfgAllocStd()";
        QFilter filter = new QFilter("org", QCP.equals, orgId);
        // With a cost account given, standards from every org in the account's group or corporate
        // scope are read, not only orgId.
        if(costAccountId != null) {
            List<Long> groupCropOrgIds = GroupCostHelper.getGroupCropOrgIds(orgId, costAccountId);
            filter = new QFilter("org", QCP.in, groupCropOrgIds);
        }
        filter.and("allocmold", QCP.equals, allocmold);
        filter.and("billstatus", QCP.equals, "C");
        filter.and("appnum", QCP.equals, appnum);

        // The returned list has 0 appended in place, and null is ORed in, so account-independent
        // standards are read alongside the group's accounts.
        List<Long> groupCropCostAccountIds = GroupCostHelper.getGroupCropCostAccountIds(costAccountId);
        groupCropCostAccountIds.add(0L);
        QFilter costAccountFilter = new QFilter("costaccount", QCP.in, groupCropCostAccountIds);
        costAccountFilter.or(new QFilter("costaccount", QCP.is_null, null));
        filter.and(costAccountFilter);

        String selectFields = "org,costaccount,manuorg,costcenter,noproduction,execondition,allocmold,expenseitem,costdriver,isrelatedwork," +
                "costdriverstatus,costdriverenable,unit,concat(importdim,allocdim) allocdim";
        DataSet allocStdDs = null;
        // The two queries differ only in where unit comes from: auxiliary production takes it from
        // the driver's work activity, and the other types take it from the driver itself.
        if (MfgFeeAllocTypeEnum.AUXPROD.getValue().equals(allocmold)) {
            allocStdDs = QueryServiceHelper.queryDataSet(algoKey, "sca_mfgfeeallocstdnew",
                    "org,costaccount,manuorg,costcenter,costcentergroup,issender,isexpense,noproduction,execondition,allocmold," +
                            "entryentity.expenseitem expenseitem,entryentity.subelement subelement,entryentity.costdriver costdriver,entryentity.costdriver.isrelatedwork isrelatedwork," +
                            "entryentity.costdriver.status costdriverstatus,entryentity.costdriver.enable costdriverenable,entryentity.costdriver.workactivity.unit unit," +
                            "importdim,allocdim",
                    filter.toArray(), null);
        } else {
            allocStdDs = QueryServiceHelper.queryDataSet(algoKey, "sca_mfgfeeallocstdnew",
                    "org,costaccount,manuorg,costcenter,costcentergroup,issender,isexpense,noproduction,execondition,allocmold," +
                            "entryentity.expenseitem expenseitem,entryentity.subelement subelement,entryentity.costdriver costdriver,entryentity.costdriver.isrelatedwork isrelatedwork," +
                            "entryentity.costdriver.status costdriverstatus,entryentity.costdriver.enable costdriverenable,entryentity.costdriver.unit unit," +
                            "importdim,allocdim",
                    filter.toArray(), null);
        }

        // 分配到费用项目
        DataSet costCenterExpense = allocStdDs.filter("issender = true and isexpense = true").select(selectFields);
        // The rows are split two ways: issender true rows name a costcenter and false rows name a
        // costcentergroup; isexpense true rows carry an expenseitem and false rows carry a
        // subelement.
        DataSet costCenterGroupExpense = allocStdDs.filter("issender = false and isexpense = true").select("org,costaccount,manuorg,costcentergroup,noproduction,execondition,allocmold,expenseitem,costdriver,isrelatedwork,unit,concat(importdim,allocdim) allocdim,costdriverstatus,costdriverenable");
        // One row per group member. The left join gives one row per member cost center, and a
        // group with no members keeps one row with a null costcenter.
        DataSet costCenterGroup = getCostCenterGroupDsByOrg(orgId, costAccountId);
        costCenterGroupExpense = costCenterGroupExpense.leftJoin(costCenterGroup).on("costcentergroup", "id")
                .select(costCenterGroupExpense.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
        // The union helper reorders the group rows to the direct rows' column order before the two
        // sets are joined.
        costCenterExpense = union(costCenterExpense, costCenterGroupExpense);

        // 分配至直接成本要素
        DataSet costCenterSubElement = allocStdDs.filter("issender = true and isexpense = false").select("org,costaccount,manuorg,costcenter,noproduction,execondition,allocmold,subelement,costdriver,isrelatedwork,unit,concat(importdim,allocdim) allocdim,costdriverstatus,costdriverenable");
        DataSet costCenterGroupSubElement = allocStdDs.filter("issender = false and isexpense = false").select("org,costaccount,manuorg,costcentergroup,noproduction,execondition,allocmold,subelement,costdriver,isrelatedwork,unit,concat(importdim,allocdim) allocdim,costdriverstatus,costdriverenable");
        costCenterGroupSubElement = costCenterGroupSubElement.leftJoin(costCenterGroup).on("costcentergroup", "id")
                .select(costCenterGroupSubElement.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
        costCenterSubElement = union(costCenterSubElement, costCenterGroupSubElement);

        // The subelement-to-expense mapping is read for orgId only. A subelement mapped to two
        // expense items yields two rows, and an unmapped one keeps a null expenseitem.
        DataSet subElementDs = getSubElementDs(orgId);
        costCenterSubElement = costCenterSubElement.leftJoin(subElementDs).on("subelement", "subelement")
                .select(costCenterSubElement.getRowMeta().getFieldNames(), new String[]{"expenseitem"}).finish();

        // distinct removes identical rows coming from direct and group standards. filterByPriority
        // then prefers rows that carry a cost account and drops the costaccount column.
        costCenterExpense = union(costCenterExpense, costCenterSubElement).distinct();
        costCenterExpense = filterByPriority(costCenterExpense);

        return costCenterExpense;
    }

    public DataSet getMfgAllocStd(Long orgId, String allocmold, String appnum, Long periodId, Long costAccountId) {
        // Same pipeline as the six-argument overload, but with costAccountId as the last
        // parameter, so calls must match the argument types to reach the intended overload. Here
        // the org scope falls back to orgId alone when the group or corporate org list is empty.
        String algoKey = ALGO_KEY_CLASS_NAME + ".getMfgAllocStd()";
        List<Long> groupCropOrgIds = GroupCostHelper.getGroupCropOrgIds(orgId, costAccountId);
        QFilter filter=null;
        if(CadEmptyUtils.isEmpty(groupCropOrgIds)){
            filter = new QFilter("org", QCP.equals, orgId);
        } else {
            filter = new QFilter("org", QCP.in, groupCropOrgIds);
        }
        filter.and("allocmold", QCP.equals, allocmold);
        filter.and("billstatus", QCP.equals, "C");
        filter.and("appnum", QCP.equals, appnum);

        // Same account rule as the other overload: the group's accounts plus 0 plus null.
        List<Long> groupCropCostAccountIds = GroupCostHelper.getGroupCropCostAccountIds(costAccountId);
        groupCropCostAccountIds.add(0L);
        QFilter costAccountFilter = new QFilter("costaccount", QCP.in, groupCropCostAccountIds);
        costAccountFilter.or(new QFilter("costaccount", QCP.is_null, null));
        filter.and(costAccountFilter);

        String selectFields = "org,costaccount,manuorg,costcenter,noproduction,execondition,allocmold,expenseitem,costdriver,isrelatedwork," +
                "costdriverstatus,costdriverenable,unit,concat(importdim,allocdim) allocdim";
        DataSet allocStdDs = null;
        if (MfgFeeAllocTypeEnum.AUXPROD.getValue().equals(allocmold)) {
            allocStdDs = QueryServiceHelper.queryDataSet(algoKey, "sca_mfgfeeallocstdnew",
                    "org,costaccount,manuorg,costcenter,costcentergroup,issender,isexpense,noproduction,execondition,allocmold," +
                            "entryentity.expenseitem expenseitem,entryentity.subelement subelement,entryentity.costdriver costdriver,entryentity.costdriver.isrelatedwork isrelatedwork," +
                            "entryentity.costdriver.status costdriverstatus,entryentity.costdriver.enable costdriverenable,entryentity.costdriver.workactivity.unit unit," +
                            "importdim,allocdim",
                    filter.toArray(), null);
        } else {
            allocStdDs = QueryServiceHelper.queryDataSet(algoKey, "sca_mfgfeeallocstdnew",
                    "org,costaccount,manuorg,costcenter,costcentergroup,issender,isexpense,noproduction,execondition,allocmold," +
                            "entryentity.expenseitem expenseitem,entryentity.subelement subelement,entryentity.costdriver costdriver,entryentity.costdriver.isrelatedwork isrelatedwork," +
                            "entryentity.costdriver.status costdriverstatus,entryentity.costdriver.enable costdriverenable,entryentity.costdriver.unit unit," +
                            "importdim,allocdim",
                    filter.toArray(), null);
        }
        // 分摊至费用项目
        DataSet costCenterExpense = allocStdDs.filter("issender = true and isexpense = true").select(selectFields);
        DataSet costCenterGroupExpense = allocStdDs.filter("issender = false and isexpense = true").select("org,costaccount,manuorg,costcentergroup,noproduction,execondition,allocmold,expenseitem,costdriver,isrelatedwork,unit,concat(importdim,allocdim) allocdim,costdriverstatus,costdriverenable");
        DataSet costCenterGroup = getCostCenterGroupDsByOrg(orgId,costAccountId);
        costCenterGroupExpense = costCenterGroupExpense.leftJoin(costCenterGroup).on("costcentergroup", "id")
                .select(costCenterGroupExpense.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
        costCenterExpense = union(costCenterExpense, costCenterGroupExpense);

        // 分摊至子要素
        DataSet costCenterSubElement = allocStdDs.filter("issender = true and isexpense = false").select("org,costaccount,manuorg,costcenter,noproduction,execondition,allocmold,subelement,costdriver,isrelatedwork,unit,concat(importdim,allocdim) allocdim,costdriverstatus,costdriverenable");
        DataSet costCenterGroupSubElement = allocStdDs.filter("issender = false and isexpense = false").select("org,costaccount,manuorg,costcentergroup,noproduction,execondition,allocmold,subelement,costdriver,isrelatedwork,unit,concat(importdim,allocdim) allocdim,costdriverstatus,costdriverenable");
        costCenterGroupSubElement = costCenterGroupSubElement.leftJoin(costCenterGroup).on("costcentergroup", "id")
                .select(costCenterGroupSubElement.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
        costCenterSubElement = union(costCenterSubElement, costCenterGroupSubElement);
        DataSet subElementDs = getSubElementDs(orgId);
        costCenterSubElement = costCenterSubElement.leftJoin(subElementDs).on("subelement", "subelement")
                .select(costCenterSubElement.getRowMeta().getFieldNames(), new String[]{"expenseitem"}).finish();

        costCenterExpense = union(costCenterExpense, costCenterSubElement).distinct();
        costCenterExpense = filterByPriority(costCenterExpense);

        return costCenterExpense;
    }

    private DataSet getSubElementDs(Long orgId) {
        // Returns element, subelement and expenseitem rows for one org; the standard readers join
        // on subelement, or on expenseitem, to convert between the two.
        String algoKey ="kd.macc.cad.business.feealloc.MfgFeeAllocBase.getSubElementDs";
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        DataSet subElementDs = QueryServiceHelper.queryDataSet(algoKey, "cad_subelementexpense", "element,subelement,expenseitem", orgFilter.toArray(), null);
        return subElementDs;
    }

    /**
     * 获取成本中心分组
     *
     * @return
     */
    protected DataSet getCostCenterGroupDs(Long orgId, Long periodId) {
        // Delegates with no cost account, so getGroupCropOrgIds is called with null.
        return getCostCenterGroupDs(orgId, null, periodId);
    }

    /**
     * 获取成本中心分组
     *
     * @return
     */
    protected DataSet getCostCenterGroupDsByOrg(Long orgId, Long costAccountId) {
        String algoKey = "kd.macc.cad.business.feealloc.MfgFeeAllocBase.getCostCenterGroupDsByOrg";
        // Unlike getCostCenterGroupDs, there is no effective-date condition: audited, enabled
        // groups are returned whatever their dates. The result has one row per member, as (group
        // id, costcenter).
        List<Long> groupCropOrgIds = GroupCostHelper.getGroupCropOrgIds(orgId, costAccountId);
        QFilter orgFilter = new QFilter("org", QCP.in, groupCropOrgIds);
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
        statusFilter.and("enable", "=", true);
        DataSet costCenterGroup = QueryServiceHelper.queryDataSet(algoKey, "cad_costcentergroup", "id,entryentity.costcenter costcenter",
                new QFilter[]{orgFilter, statusFilter}, null);
        return costCenterGroup;
    }

    /**
     * 获取成本中心分组
     *
     * @return
     */
    protected DataSet getCostCenterGroupDs(Long orgId, Long costAccountId, Long periodId) {
        String algoKey = "kd.macc.cad.business.feealloc.MfgFeeAllocBase.getCostCenterGroupDs";
        // The reference time defaults to now. A non-empty periodId whose end date is found moves
        // it to the end of that day; for example, a period ending on the 31st checks validity at
        // the close of the 31st.
        Date date = new Date();
        //获取当前期间的最后一天
        if (!CadEmptyUtils.isEmpty(periodId)) {
            Map<Long, Date> periodEndDate = PeriodHelper.getEndDateByPeriod(Collections.singleton(periodId));
            if (periodEndDate != null) {
                Date endDate = periodEndDate.get(periodId);
                if (endDate != null) {
                    date = DateUtils.getDayEndTime(endDate);
                }
            }
        }

        // A group is valid when effectdate is at or before the reference time and expdate is
        // strictly after it.
        QFilter dateFilter = new QFilter("effectdate", QCP.less_than_or_equals, date);
        dateFilter.and("expdate", QCP.large_than, date);
        List<Long> groupCropOrgIds = GroupCostHelper.getGroupCropOrgIds(orgId, costAccountId);
        QFilter orgFilter = new QFilter("org", QCP.in, groupCropOrgIds);
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
        statusFilter.and("enable", "=", true);
        DataSet costCenterGroup = QueryServiceHelper.queryDataSet(algoKey, "cad_costcentergroup", "id,entryentity.costcenter costcenter",
                new QFilter[]{orgFilter, dateFilter, statusFilter}, null);
        return costCenterGroup;
    }

    protected DataSet union(DataSet ds1, DataSet ds2) {
        // ds2 is reselected to ds1's field names, so it must contain every ds1 field; any extra
        // ds2 fields are dropped.
        ds2 = ds2.select(ds1.getRowMeta().getFieldNames());
        return ds1.union(ds2);
    }

    protected QFilter getEffectDateFilter() {
        // Uses the current time with the same window as getCostCenterGroupDs: effective on or
        // before now, expiring after now.
        Date date = new Date();
        QFilter dateFilter = new QFilter("effectdate", QCP.less_than_or_equals, date);
        dateFilter.and("expdate", QCP.large_than, date);
        return dateFilter;
    }

    /**
     * 内部费率使用
     *
     * @param orgId
     * @return
     */
    public DataSet getMfgAllocInnerStd(Long orgId, Long costAccountId, Set<Long> costCenterIds, String appnum, Long periodId) {
        // Reads sca_overheadallotcost standards for every allocmold in the group or corporate
        // scope, and returns them in the same shape as getMfgAllocStd plus islinkresource and a
        // flag column.
        String algoKey = ALGO_KEY_CLASS_NAME + ".getMfgAllocInnerStd()";
        List<Long> groupCropOrgIds = GroupCostHelper.getGroupCropOrgIds(orgId, costAccountId);
        QFilter filter = new QFilter("org", QCP.in, groupCropOrgIds);
        List<Long> groupCropCostAccountIds = GroupCostHelper.getGroupCropCostAccountIds(costAccountId);
        groupCropCostAccountIds.add(0L);
        QFilter costAccountFilter = new QFilter("costaccount", QCP.in, groupCropCostAccountIds);
        costAccountFilter.or(new QFilter("costaccount", QCP.is_null, null));
        filter.and(costAccountFilter);

        filter.and("billstatus", QCP.equals, "C");
        filter.and("appnum", QCP.equals, appnum);
        String selectFields = "org,costaccount,manuorg,costcenter,allocmold,expenseitem,costdriver,costdriverstatus,costdriverenable,isrelatedwork,islinkresource,unit,concat(importdim,allocdim) allocdim";
        DataSet allocStdDs = QueryServiceHelper.queryDataSet(algoKey, "sca_overheadallotcost",
                "org,costaccount,manuorg,costcenter,costcentergroup,issender,isexpense,allocmold,entryentity.expenseitem expenseitem,entryentity.subelement subelement," +
                        "entryentity.costdriver costdriver,entryentity.costdriver.status costdriverstatus,entryentity.costdriver.enable costdriverenable," +
                        "entryentity.costdriver.isrelatedwork isrelatedwork,entryentity.costdriver.islinkresource islinkresource,entryentity.costdriver.unit unit,allocdim,importdim",
                filter.toArray(), null);
        // 分摊至费用项目

        DataSet costCenterExpense = allocStdDs.filter("issender = true and isexpense = true").select(selectFields);
        DataSet costCenterGroupExpense = allocStdDs.filter("issender = false and isexpense = true").select("org,costaccount,manuorg,costcentergroup,allocmold,expenseitem," +
                "costdriver,costdriverstatus,costdriverenable,isrelatedwork,islinkresource,unit,concat(importdim,allocdim) allocdim");

        DataSet costCenterGroup = getCostCenterGroupDsByOrg(orgId,costAccountId);
        costCenterGroupExpense = costCenterGroupExpense.leftJoin(costCenterGroup).on("costcentergroup", "id")
                .select(costCenterGroupExpense.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
        // Rows from expense-item standards get a null flag.
        costCenterExpense = union(costCenterExpense, costCenterGroupExpense).addNullField("flag");

        // 分摊至子要素
        DataSet costCenterSubElement = allocStdDs.filter("issender = true and isexpense = false").select("org,costaccount,manuorg,costcenter,allocmold,subelement,costdriver,costdriverstatus,costdriverenable,isrelatedwork,islinkresource,unit,concat(importdim,allocdim) allocdim");
        DataSet costCenterGroupSubElement = allocStdDs.filter("issender = false and isexpense = false").select("org,costaccount,manuorg,costcentergroup,allocmold,subelement," +
                "costdriver,costdriverstatus,costdriverenable,isrelatedwork,islinkresource,unit,concat(importdim,allocdim) allocdim");

        costCenterGroupSubElement = costCenterGroupSubElement.leftJoin(costCenterGroup).on("costcentergroup", "id")
                .select(costCenterGroupSubElement.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
        costCenterSubElement = union(costCenterSubElement, costCenterGroupSubElement);

        DataSet subElementDs = getSubElementDs(orgId);
        // Rows derived from subelement standards get flag 1, so consumers can tell them apart from
        // direct expense-item rows after the union.
        costCenterSubElement = costCenterSubElement.leftJoin(subElementDs).on("subelement", "subelement")
                .select(costCenterSubElement.getRowMeta().getFieldNames(), new String[]{"expenseitem", "1 as flag"}).finish();
        costCenterExpense = union(costCenterExpense, costCenterSubElement).distinct();
        costCenterExpense = filterByPriority(costCenterExpense);

        return costCenterExpense;
    }

    /**
     * 内部费率使用
     *
     * @param orgId
     * @return
     */
    public DataSet getMfgProAllocInnerStd(Long orgId, Long costAccountId, String appnum, Long periodId) {
        // Reads the proentryentity lines of sca_overheadallotcost for orgId only, with no
        // allocmold or driver status fields, and keeps both expenseitem and subelement on every
        // row.
        String algoKey = ALGO_KEY_CLASS_NAME + ".getMfgProAllocInnerStd()";
        QFilter filter = new QFilter("org", QCP.equals, orgId);
        filter.and("billstatus", QCP.equals, "C");
        filter.and("appnum", QCP.equals, appnum);
        QFilter costAccountFilter = new QFilter("costaccount", QCP.in, Lists.newArrayList(0L, costAccountId));
        costAccountFilter.or(new QFilter("costaccount", QCP.is_null, null));
        filter.and(costAccountFilter);
        String selectFields = "org,costaccount,manuorg,costcenter,expenseitem,costdriver,concat(importdim,allocdim) allocdim";
        DataSet allocStdDs = QueryServiceHelper.queryDataSet(algoKey, "sca_overheadallotcost",
                "org,costaccount,manuorg,costcenter,costcentergroup,issender,isexpense,proentryentity.proexpenseitem expenseitem,proentryentity.prosubelement subelement," +
                        "proentryentity.procostdriver costdriver,importdim,allocdim",
                filter.toArray(), null);
        // 分摊至费用项目
        DataSet costCenterExpense = allocStdDs.filter("issender = true and isexpense = true").select(selectFields);
        DataSet costCenterGroupExpense = allocStdDs.filter("issender = false and isexpense = true").select("org,costaccount,manuorg,costcentergroup,expenseitem," +
                "costdriver,concat(importdim,allocdim) allocdim");

        DataSet costCenterGroup = getCostCenterGroupDsByOrg(orgId,costAccountId);
        costCenterGroupExpense = costCenterGroupExpense.leftJoin(costCenterGroup).on("costcentergroup", "id")
                .select(costCenterGroupExpense.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
        costCenterExpense = union(costCenterExpense, costCenterGroupExpense);

        // 分摊至子要素
        DataSet costCenterSubElement = allocStdDs.filter("issender = true and isexpense = false").select("org,costaccount,manuorg,costcenter,subelement,costdriver,concat(importdim,allocdim) allocdim");
        DataSet costCenterGroupSubElement = allocStdDs.filter("issender = false and isexpense = false").select("org,costaccount,manuorg,costcentergroup,subelement," +
                "costdriver,concat(importdim,allocdim) allocdim");
        costCenterGroupSubElement = costCenterGroupSubElement.leftJoin(costCenterGroup).on("costcentergroup", "id")
                .select(costCenterGroupSubElement.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
        costCenterSubElement = union(costCenterSubElement, costCenterGroupSubElement);

        DataSet subElementDs = getSubElementDs(orgId);

        // Expense rows gain their subelement from the mapping, and subelement rows gain their
        // expense item, so both sides have both columns before the union.
        costCenterExpense = costCenterExpense.join(subElementDs, JoinType.LEFT).on("expenseitem", "expenseitem")
                .select(costCenterExpense.getRowMeta().getFieldNames(), new String[]{"subelement"}).finish();

        costCenterSubElement = costCenterSubElement.leftJoin(subElementDs).on("subelement", "subelement")
                .select(costCenterSubElement.getRowMeta().getFieldNames(), new String[]{"expenseitem"}).finish();
        costCenterExpense = union(costCenterExpense, costCenterSubElement).distinct();

        // Standards whose line has no expense item and no subelement but does have a driver are
        // added as they are, with both item columns left as 0.
        DataSet allCostCenterExpense = allocStdDs.filter("expenseitem = 0 and subelement = 0 and costdriver > 0").select("org,costaccount,manuorg,costcenter,expenseitem,subelement,costdriver,concat(importdim,allocdim) allocdim");

        costCenterExpense = union(costCenterExpense, allCostCenterExpense);
        costCenterExpense = filterByPriority(costCenterExpense);
        return costCenterExpense;
    }


    public DataSet unionDs(DataSet targetDs, DataSet sourceDs) {
        // An empty source leaves the target unchanged, which may still be null. A null target
        // simply takes the source. Otherwise the target is reselected to the source's column order
        // before the union.
        if (!sourceDs.isEmpty()) {
            if (targetDs == null) {
                targetDs = sourceDs;
            } else {
                targetDs = targetDs.select(sourceDs.getRowMeta().getFieldNames()).union(sourceDs);
            }
        }
        return targetDs;
    }

    protected DataSet getMulStandOnCostCenter(String appNum, Long orgId, String allocmoId, String entity, Long periodId) {
        // Delegates with cost account 0 and no cost-center filter, so only account-independent or
        // account-less standards are checked.
        return getMulStandOnCostCenter(appNum, orgId, 0L, allocmoId, null, entity, periodId);
    }

    /**
     * 取存在多条配置的成本中心标准（含成本中心组）
     * 结果:org,costaccount,manuorg,costcenter,costcentergroup
     *
     * @param orgId
     * @param allocmoId
     * @return
     */
    protected DataSet getMulStandOnCostCenter(String appNum, Long orgId, Long costAccountId, String allocmoId, Set<Long> costCenterIds, String entity, Long periodId) {
        // Finds cost centers that are configured more than once among audited standards of the
        // given entity and app. One case is a center set directly and also through a group; the
        // other is a center that belongs to more than one configured group.
        String algoKey = ALGO_KEY_CLASS_NAME + ".getMulStandOnCostCenter()";
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        QFilter filter = new QFilter("billstatus", QCP.equals, "C");
        filter.and("appnum", QCP.equals, appNum);

        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(allocmoId)) {
            filter.and("allocmold", QCP.equals, allocmoId);
        }
        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            // The cost-center ids are attached to orgFilter, so they limit which standard rows are
            // read.
            orgFilter.and("costcenter", QCP.in, costCenterIds);
        }
        QFilter costAccountFilter = new QFilter("costaccount", QCP.in, Lists.newArrayList(0L, costAccountId));
        costAccountFilter.or(new QFilter("costaccount", QCP.is_null, null));

        filter.and(costAccountFilter);
        DataSet allocStdDs = QueryServiceHelper.queryDataSet(algoKey, entity,
                "org,costaccount,manuorg,costcenter,costcentergroup,issender",
                new QFilter[]{orgFilter, filter}, null);

        // 取费用标准中的成本中心
        DataSet costCenterDs = allocStdDs.filter("issender = true").select("org,costaccount,manuorg,costcenter");

        // 取费用标准中的成本中心组
        DataSet costCenterGroupDs = allocStdDs.filter("issender = false").select("org,costaccount,manuorg,costcentergroup");
        // 不区分成本核算，取成本中心组成员
        DataSet costCenterGroup = getCostCenterGroupDsByOrg(orgId,null);
        // 成本中心组展开为成本中心
        costCenterGroupDs = costCenterGroupDs.leftJoin(costCenterGroup).on("costcentergroup", "id")
                .select(costCenterGroupDs.getRowMeta().getFieldNames(), new String[]{"costcenter", "1 as count"}).finish();

        // A direct center that also appears as a group member with the same costaccount and
        // manuorg is returned together with that group's id.
        DataSet mulStandDs = costCenterDs.join(costCenterGroupDs, JoinType.INNER).on("costaccount", "costaccount")
                .on("manuorg", "manuorg").on("costcenter", "costcenter")
                .select(costCenterDs.getRowMeta().getFieldNames(), new String[]{"costcentergroup",}).finish()
                .filter("costcenter is not null and costcenter != 0");

        // Each group-expanded row carries count 1, so the sum is the number of groups. For
        // example, center 10 in groups G1 and G2 under the same org, account and manuorg sums to
        // 2.
        DataSet groupMulStandDs = costCenterGroupDs.groupBy(new String[]{"org", "costaccount", "manuorg", "costcenter"})
                .sum("count").finish().filter("count > 1");
        if (!groupMulStandDs.isEmpty()) {
            // Costcentergroup 0 marks a center that repeats across groups, as opposed to the
            // direct-plus-group case, which keeps the real group id.
            groupMulStandDs = groupMulStandDs.select("org,costaccount,manuorg, costcenter, 0 as costcentergroup");
            mulStandDs = mulStandDs.union(groupMulStandDs);
        }


        return mulStandDs;
    }

    public DataSet getHasInputCostenterDs(Long orgId, Long periodId, String appnum) {
        return getHasInputCostenterDs(orgId, periodId, null, appnum);
    }

    public DataSet getHasInputCostenterDs(Long orgId, Long periodId, Set<Long> costCenterIds, String appnum) {
        // Returns one row per org and cost center with the count of audited resource-use rows that
        // have a non-zero actual hour entry and a book date within the period.
        String algokey = ALGO_KEY_CLASS_NAME + ".getHasInputCostenterDs";
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        if(!CadEmptyUtils.isEmpty(costCenterIds)){
            orgFilter.and("costcenter", QCP.in, costCenterIds);
        }
        QFilter datefilter = getBookDateFilter(periodId);
        QFilter basefilter = new QFilter("billstatus", QCP.equals, "C");
        basefilter.and("appnum", QCP.equals, appnum);
        basefilter.and("entryentity.facthour", QCP.not_equals, 0L);
        DataSet resourceCollect = QueryServiceHelper.queryDataSet(algokey, "sca_resourceuse", "id,org,manuorg,costcenter",
                new QFilter[]{orgFilter, datefilter, basefilter}, null);
        resourceCollect = resourceCollect.groupBy(new String[]{"org", "costcenter"}).count("id").finish();
        return resourceCollect;
    }

    /**
     * 判断当前期间有完工产量归集，并且完工数量不为0
     *
     * @param orgId
     * @param periodId
     * @param appNum
     * @return
     */
    public DataSet getHasWipCompleteCenter(Long orgId, Long periodId, String appNum) {
        return getHasWipCompleteCenter(orgId, periodId, null, appNum);
    }

    public DataSet getHasWipCompleteCenter(Long orgId, Long periodId, Set<Long> costCenterIds, String appNum) {
        // Sums audited completion quantities per org and cost center over the period's book dates.
        // Only non-zero sums are kept, so +5 and -5 in one center cancel out and the center is
        // dropped.
        String algoKey = ALGO_KEY_CLASS_NAME + ".getHasWipCompleteCenter";
        QFilter filter = new QFilter("org", QCP.equals, orgId);
        filter.and("billstatus", QCP.equals, "C");
        filter.and("appnum", QCP.equals, appNum);
        if(!CadEmptyUtils.isEmpty(costCenterIds)){
            filter.and("costcenter",QCP.in,costCenterIds);
        }
        QFilter dateFilter = getBookDateFilter(periodId);
        DataSet factDs = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill", "org,manuorg,costcenter,completeqty", new QFilter[]{filter, dateFilter}, null);
        factDs = factDs.groupBy(new String[]{"org", "costcenter"}).sum("completeqty").finish();
        factDs = factDs.filter(" completeqty !=0");
        return factDs;
    }

    private QFilter getDatefilter(Long periodId) {
        // Both ends are inclusive on bizdate. The period id has to exist in bd_period, because the
        // returned object is read without a null check.
        QFilter idfilter = new QFilter("id", QCP.equals, periodId);
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate", idfilter.toArray());
        QFilter datefilter = new QFilter("bizdate", ">=", period.getDate("begindate"));
        datefilter.and("bizdate", "<=", period.getDate("enddate"));
        return datefilter;
    }

    protected QFilter getBookDateFilter(Long periodId) {
        // Same as getDatefilter but on bookdate: begindate ≤ bookdate ≤ enddate.
        QFilter idfilter = new QFilter("id", QCP.equals, periodId);
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate", idfilter.toArray());
        QFilter datefilter = new QFilter("bookdate", ">=", period.getDate("begindate"));
        datefilter.and("bookdate", "<=", period.getDate("enddate"));
        return datefilter;
    }

    protected String getCostcenterFeeTip(DataSet costdriverNullDs, String tips, Set<String> errorInfo) {
        // Reads every costcenter and expenseitem row and returns one line per cost center. Each
        // line is tips formatted with the center name and its expense items, and the lines are
        // joined by "\r\n". One message per cost center and item pair is also added to errorInfo.
        // The DataSet is consumed.
        StringBuilder sb = new StringBuilder();
        Map<Long, Set<Long>> map = new HashMap<>();
        Set<Long> expenseitemSet = new HashSet<>(256);
        while (costdriverNullDs.hasNext()) {
            Row row = costdriverNullDs.next();
            Long costcenter = row.getLong("costcenter");
            Long expenseitem = row.getLong("expenseitem");
            Set<Long> feeSet = map.computeIfAbsent(costcenter, t -> new HashSet<>());
            feeSet.add(expenseitem);

            expenseitemSet.add(expenseitem);
        }

        Map<Long, String> costcenterMap = getCostCenterMap(map.keySet());
        Map<Long, String> experMap = getFeeMap(expenseitemSet);

        for (Map.Entry<Long, Set<Long>> entry : map.entrySet()) {
            Set<Long> feeSet = entry.getValue();
            StringBuilder feeSb = new StringBuilder();
            for (Long fee : feeSet) {
                // Each item is written as "【number/name】" followed by a comma; the last comma is
                // cut off below, for example giving "【F01/Power】,【F02/Water】".
                feeSb.append("【").append(experMap.get(fee)).append("】").append(",");

                String errorMsg = String.format(tips,
                        costcenterMap.get(entry.getKey()),
                        experMap.get(fee));
                errorInfo.add(errorMsg);
            }
            sb.append(String.format(tips,
                    costcenterMap.get(entry.getKey()),
                    feeSb.toString().substring(0, feeSb.length() - 1))).append("\r\n");
        }

        // Removes the final "\r\n" separator.
        return sb.toString().substring(0, sb.length() - 2);
    }

    protected DataSet getManuOrgCostcenterDs(MfgFeeAllocImportParam importDto) {
        // Reads the audited manuorg-to-cost-center mapping that is in effect now, one row per
        // entry. appnum is fixed to "sca", whatever the param's app.
        QFilter qFilter = new QFilter("org", QCP.equals, importDto.getOrg());
        Date nowtime = new Date();
        qFilter.and("billstatus", "=", "C");
        qFilter.and("effectdate", "<=", nowtime);
        qFilter.and("expdate", ">", nowtime);
        qFilter.and("appnum", QCP.equals, "sca");
        return QueryServiceHelper.queryDataSet("MfgFeeAllocBase.getManuOrgCostcenterDs", "cad_centermanuorg",
                "manuorg,entryentity.costcenter as costcenterid", qFilter.toArray(), null);
    }

    protected DataSet replaceManuOrgFromDs(DataSet ds, MfgFeeAllocImportParam importDto, String costcenterField) {
        // Only in factory mode is the manuorg column replaced by the one mapped from each row's
        // cost center; otherwise the DataSet is returned as it is.
        if (importDto.isEnableFactory()) {
            DataSet manuorgCostcenterDs = getManuOrgCostcenterDs(importDto);
            List<String> fieldNames = new ArrayList<>();
            fieldNames.addAll(Arrays.asList(ds.getRowMeta().getFieldNames()));
            // The existing manuorg is dropped first so that the joined manuorg takes its place
            // instead of creating a duplicate column name.
            fieldNames.remove("manuorg");
            ds = ds.join(manuorgCostcenterDs).on(costcenterField, "costcenterid")
                    .select(fieldNames.toArray(new String[0]), new String[]{"manuorg"}).finish();
        }
        return ds;
    }

    /**
     * 状态的转换处理
     * 取两个状态中较大的一个，tarstatus为空时返回srcstatus，srcstatus为空或状态无法转换时返回tarstatus
     *
     * @param srcstatus
     * @param tarstatus
     * @return
     */
    protected String dealAllocStatus(String srcstatus, String tarstatus) {
        // Statuses are compared as integers and the larger one is returned. For example ("2","1")
        // gives "2" and ("1","3") gives "3". An empty src returns tar, an empty tar returns src,
        // and a non-numeric value is logged and tar is returned.
        try {
            if (CadEmptyUtils.isEmpty(srcstatus)) {
                return tarstatus;
            }
            if (CadEmptyUtils.isEmpty(tarstatus)) {
                return srcstatus;
            }

            int tar = Integer.parseInt(tarstatus);
            int src = Integer.parseInt(srcstatus);

            if (src <= tar) {
                return tarstatus;
            }

            return srcstatus;
        } catch (Exception ex) {
            logger.error("转换状态失败", ex);
            return tarstatus;
        }
    }

    protected String getPeriodName(Long periodId) {
        // Reads through the cache and returns an empty string when the period is not found.
        DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
        if (periodDyn != null) {
            return periodDyn.getString("name");
        }
        return "";
    }

    protected void updateGroupOrCrop(String tableName, Long org, Long costAccountId, Long period, Boolean eliminPrice, Boolean groupCostAccount) {
        // Runs only when eliminPrice is true. The update is limited to rows of the given period
        // whose cost account is one of the leaf accounts under costAccountId.
        List<Long> groupCostAccountLeafList = GroupCostHelper.getGroupCostAccountLeafList(costAccountId);
        if (eliminPrice) {
            // 需要更新
            String updateGroupSql = "update %s set fgrporgid=%s,fgrpcostacccountid=%s  where fcostaccountid in(%s) and fperiodid = %s";
            String updateCropSql = "update %s set fcropcostaccountid=%s  where fcostaccountid in(%s) and fperiodid = %s";
            DBRoute route = new DBRoute("cal");
            String sql;
            if (groupCostAccount) {
                // A group account writes fgrporgid and fgrpcostacccountid; otherwise only
                // fcropcostaccountid is written. For example, leaves [3, 5] and period 9 end with
                // "where fcostaccountid in(3,5) and fperiodid = 9".
                sql = String.format(updateGroupSql, tableName, org, costAccountId, getUpdateInSql(groupCostAccountLeafList), period);
            } else {
                sql = String.format(updateCropSql, tableName, costAccountId, getUpdateInSql(groupCostAccountLeafList), period);
            }

            // The update runs in its own new transaction, apart from the caller's.
            try (TXHandle handle = TX.requiresNew()) {
                DB.execute(route, sql);
            }
        }
    }

    protected String getUpdateInSql(List<Long> ids) {
        // For example, [3, 5, 8] builds ",3,5,8" and the leading comma is dropped to give "3,5,8".
        // A null or empty list gives "0", so the IN clause stays valid.
        if (ids == null || ids.isEmpty()) {
            return "0";
        }
        StringBuilder sb = new StringBuilder();
        for (Long costcenter : ids) {
            sb.append(",").append(costcenter);
        }
        return sb.substring(1);
    }

    /**
     * 处理优先级
     * 1.有没有成本核算维度的数据处理
     * 2.没有成本核算维度的，如果有这个组织+成本中心+费用项目已取有成本核算维度的数据，则不取
     *
     * @return
     */
    protected DataSet filterByPriority(DataSet costCenterExpense) {
        // 1.有没有成本核算维度的数据处理
        DataSet hasCostAccount = costCenterExpense.filter("costaccount >0 ");
        // Rows with a cost account win over account-less rows for the same org, costcenter and
        // expenseitem. For example, (org 1, center 10, item 7) with account 5 and the same key
        // with account 0 keep only the account-5 row, while an account-less row for center 11 is
        // kept.
        DataSet noCostAccount = costCenterExpense.filter("costaccount = 0 or costaccount is null");

        // copy() is taken because hasCostAccount is read again in the final union. The groupBy
        // gives one key per org, costcenter and expenseitem, and each key is tagged with ctflag.
        DataSet distinctDataSet = hasCostAccount.copy().groupBy(new String[]{"org", "costcenter", "expenseitem"}).finish().addField("1", "ctflag");

        // 2.没有成本核算维度的，如果有这个组织+成本中心+费用项目已取有成本核算维度的数据，则不取
        noCostAccount = noCostAccount.leftJoin(distinctDataSet).on("org", "org")
                .on("costcenter", "costcenter").on("expenseitem", "expenseitem").
                select(noCostAccount.getRowMeta().getFieldNames(), new String[]{"ctflag"}).finish().
                filter("ctflag is null").removeFields(new String[]{"ctflag"});

        // The costaccount column is dropped after the union, so every standard reader that calls
        // this returns rows without it.
        costCenterExpense = DataSetUtils.union(hasCostAccount, noCostAccount);
        costCenterExpense = costCenterExpense.removeFields(new String[]{"costaccount"});
        return costCenterExpense;
    }

    /**
     * 记录监控
     */
    protected void recordBizMetrics(long orgId, long costAccountId, long periodId, String appId, String formId, String resultCode, int count, long elapsed) {
        // Builds metric labels from cached org, cost account and period names, using empty names
        // when a record is not found, and records them against cad_mfgfeealloc with the elapsed
        // time.
        try {
            Map<String, String> labels = new HashMap<String, String>();

            String orgName = "";
            DynamicObject orgDyn = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(orgId), "bos_org");
            if (orgDyn != null) {
                orgName = orgDyn.getString("name");
            }
            labels.put("orgName", orgName);

            String costAccountName = "";
            DynamicObject costAccountDyn = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(costAccountId), "cal_bd_costaccount");
            if (costAccountDyn != null) {
                costAccountName = costAccountDyn.getString("name");
            }
            labels.put("costAccountName", costAccountName);

            String periodName = "";
            DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(periodId), "bd_period");
            if (periodDyn != null) {
                periodName = periodDyn.getString("name");
            }
            labels.put("periodName", periodName);
            labels.put("resultCode", resultCode);
            labels.put("count", String.valueOf(count));
            // count and dataCount carry the same value.
            labels.put("dataCount", String.valueOf(count));
            labels.put("cost", String.valueOf(elapsed));

            MaccBizMetricsServiceHelper.record(appId, formId, "cad_mfgfeealloc", new Date(), labels, elapsed);

        } catch (Exception e) {
            // Any exception is logged and swallowed, so a metrics failure does not reach the
            // caller.
            logger.error("recordBizMetrics error", e);
        }
    }
}
