/*
 * Builds the target-side data sets for a quantity check against the sca_resourceuse entity, and
 * passes that entity name to inherited helpers for the source side. The total and detail queries
 * share one filter built from LogarithmParam: organization, bill status "C", optional org and
 * bill-type lists, a book-date range closed at the start and open at the end, app number, a
 * vouchertype equal to a single space, cost account, and an optional batched condition on the cost
 * object's production bill. The two queries differ only in their selected fields.
 */
package kd.macc.cad.business.numcheck.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.LogarithmParam;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class ResourceBillNumCheckServiceImpl extends BaseNumCheckService {


    @Override
    public DataSet getTotalNumTarResultDs() {
        LogarithmParam param = getParam();
        QFilter filter = new QFilter("org", QCP.equals, param.getOrgId());
        filter.and(new QFilter("billstatus", QCP.equals, "C"));
        if (!CadEmptyUtils.isEmpty(param.getBizorgIds())) {
            filter.and(new QFilter("manuorg", QCP.in, param.getBizorgIds()));
        }
        if (!CadEmptyUtils.isEmpty(param.getBillTypes())) {
            filter.and("srcbilltype", QCP.in, param.getBillTypes());
        }
        filter.and(new QFilter("bookdate", QCP.large_equals, param.getStartDate()));
        // The end date is exclusive, so a record booked exactly at the end date is left out,
        // unlike the inclusive bound in the plan-resource check.
        filter.and(new QFilter("bookdate", QCP.less_than, param.getEndDate()));
        filter.and(new QFilter("appnum", "=", param.getAppnum()));
        // The comparison value is one space character, not an empty string, so only rows whose
        // vouchertype holds exactly that value pass.
        filter.and(new QFilter("vouchertype", "=", " "));
        // Rows qualify when their cost account is either the chosen one or 0.
        filter.and(new QFilter("costaccount", QCP.in, Arrays.asList(param.getCostaccountId(), 0L)));
        // The entry-id restriction applies only when entry ids are given and the search type is
        // "0"; any other search type leaves the query unrestricted by production bill.
        if (!CadEmptyUtils.isEmpty(param.getEntryIds()) && "0".equals(param.getEntryIdSearchType())) {
            List<Long> entryIdL = new ArrayList<>(param.getEntryIds());
            // The ids are copied into an ArrayList and handed to the helper, which builds the IN
            // condition on entryentity.costobject.probill with a batch size of 480000.
            filter.and(InFilterHelper.getQFilterByBachSize("entryentity.costobject.probill", entryIdL, "in", 480000));
        }
        
        // tarqty is computed per entry row as factbatch plus facthour plus factuse, so a bill with
        // several entries yields several rows; values 2, 3 and 5 give 10.
        String selectField = "manuorg,id tarid,entryentity.factbatch+entryentity.facthour+entryentity.factuse tarqty,srcbilltype billtype,srcbilltype.name billtypename,nsrcauditdate tarauditdate,srcentryid sourcebillentryid";
        return QueryServiceHelper.queryDataSet("numcheckplan", getTarEntity(), selectField, new QFilter[]{filter}, null);
    }

    @Override
    public DataSet getTotalNumSrcResultDs() {
        // Source rows come from the inherited helper, keyed by the target entity name.
        return getTotalSrcDataSetByBill(getTarEntity());
    }

    @Override
    public DataSet getDetailConTarResultDs() {
        LogarithmParam param = getParam();
        QFilter filter = new QFilter("org", QCP.equals, param.getOrgId());
        filter.and(new QFilter("billstatus", QCP.equals, "C"));
        if (!CadEmptyUtils.isEmpty(param.getBizorgIds())) {
            filter.and(new QFilter("manuorg", QCP.in, param.getBizorgIds()));
        }
        if (!CadEmptyUtils.isEmpty(param.getBillTypes())) {
            filter.and("srcbilltype", QCP.in, param.getBillTypes());
        }
        filter.and(new QFilter("bookdate", QCP.large_equals, param.getStartDate()));
        filter.and(new QFilter("bookdate", QCP.less_than, param.getEndDate()));
        filter.and(new QFilter("appnum", "=", param.getAppnum()));
        filter.and(new QFilter("vouchertype", "=", " "));
        filter.and(new QFilter("costaccount", QCP.in, Arrays.asList(param.getCostaccountId(), 0L)));
        if (!CadEmptyUtils.isEmpty(param.getEntryIds()) && "0".equals(param.getEntryIdSearchType())) {
            List<Long> entryIdL = new ArrayList<>(param.getEntryIds());
            filter.and(InFilterHelper.getQFilterByBachSize("entryentity.costobject.probill", entryIdL, "in", 480000));
        }
        // Adds billno as tarbillno and names the source entry column sourcebillentry; the other
        // columns match the total query.
        String selectField = "billno tarbillno,manuorg,id tarid,entryentity.factbatch+entryentity.facthour+entryentity.factuse tarqty,srcbilltype billtype,srcbilltype.name billtypename,nsrcauditdate tarauditdate,srcentryid sourcebillentry";
        return QueryServiceHelper.queryDataSet("numcheckplan", getTarEntity(), selectField, new QFilter[]{filter}, null);
    }

    @Override
    public DataSet getDetailConSrcResultDs() {
        return getDetailSrcDataSetByBill(getTarEntity());
    }

    @Override
    public String getTarEntity() {
        return "sca_resourceuse";
    }

}
