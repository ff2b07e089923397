/*
 * Builds the target-side data sets for a quantity check against the cad_planresource entity, and
 * passes that entity name to inherited helpers for the source side. Both target queries build the
 * same filter from the shared LogarithmParam: organization, bill status "A", optional
 * manufacturing-org and source-bill-type lists, an inclusive business-date range, app number and
 * cost account. They differ only in the fields they select.
 */
package kd.macc.cad.business.numcheck.service;

import java.util.Arrays;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.LogarithmParam;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class PlanResourceNumCheckServiceImpl extends BaseNumCheckService {


    @Override
    public DataSet getTotalNumTarResultDs() {
        LogarithmParam param = getParam();
        QFilter filter = new QFilter("org", QCP.equals, param.getOrgId());
        filter.and(new QFilter("billstatus", QCP.equals, "A"));
        // The business-org and bill-type conditions are added only when their lists are non-empty,
        // so an empty or missing list widens the query rather than matching nothing.
        if (!CadEmptyUtils.isEmpty(param.getBizorgIds())) {
            filter.and(new QFilter("manuorg", QCP.in, param.getBizorgIds()));
        }
        if (!CadEmptyUtils.isEmpty(param.getBillTypes())) {
            filter.and("srcbilltype", QCP.in, param.getBillTypes());
        }
        // Both date bounds are inclusive, so records dated exactly on the end date are counted;
        // the resource-use check closes its range with an exclusive end instead.
        filter.and(new QFilter("bizdate", QCP.large_equals, param.getStartDate()));
        filter.and(new QFilter("bizdate", QCP.less_equals, param.getEndDate()));
        filter.and(new QFilter("appnum", "=", param.getAppnum()));
        // Keeps rows whose cost account is either the selected one or 0; for account 1001 the IN
        // list is [1001, 0].
        filter.and(new QFilter("costaccount", QCP.in, Arrays.asList(param.getCostaccountId(), 0L)));
        // The aliases fix the column names of the returned data set, so renaming one changes what
        // callers of this method receive.
        String selectField="manuorg,id tarid,qty tarqty,srcbilltype billtype,srcbilltype.name billtypename,auditdate tarauditdate,srcentryid sourcebillentryid";
        return QueryServiceHelper.queryDataSet("numcheckplan", getTarEntity(), selectField, new QFilter[]{filter}, null);
        
    }

    @Override
    public DataSet getTotalNumSrcResultDs() {
        // The source side is built by the inherited helper from the target entity name, so it
        // follows whatever getTarEntity returns.
        return getTotalSrcDataSetByBill(getTarEntity());
    }

    @Override
    public DataSet getDetailConTarResultDs() {
        LogarithmParam param = getParam();
        QFilter filter = new QFilter("org", QCP.equals, param.getOrgId());
        filter.and(new QFilter("billstatus", QCP.equals, "A"));
        if (!CadEmptyUtils.isEmpty(param.getBizorgIds())) {
            filter.and(new QFilter("manuorg", QCP.in, param.getBizorgIds()));
        }
        if (!CadEmptyUtils.isEmpty(param.getBillTypes())) {
            filter.and("srcbilltype", QCP.in, param.getBillTypes());
        }
        filter.and(new QFilter("bizdate", QCP.large_equals, param.getStartDate()));
        filter.and(new QFilter("bizdate", QCP.less_equals, param.getEndDate()));
        filter.and(new QFilter("appnum", "=", param.getAppnum()));
        filter.and(new QFilter("costaccount", QCP.in, Arrays.asList(param.getCostaccountId(), 0L)));
        // The filter matches the total query; this select adds billno as tarbillno and names the
        // source entry column sourcebillentry rather than sourcebillentryid.
        String selectField="billno tarbillno,manuorg,id tarid,qty tarqty,srcbilltype billtype,srcbilltype.name billtypename,auditdate tarauditdate,srcentryid sourcebillentry";
        return QueryServiceHelper.queryDataSet("numcheckplan", getTarEntity(), selectField, new QFilter[]{filter}, null);
    }

    @Override
    public DataSet getDetailConSrcResultDs() {
        return getDetailSrcDataSetByBill(getTarEntity());
    }

    @Override
    public String getTarEntity() {
        return "cad_planresource";
    }
}
