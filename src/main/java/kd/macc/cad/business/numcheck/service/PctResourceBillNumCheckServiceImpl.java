/*
 * Supplies target-side datasets for checking resource usage quantities against their source bills.
 * Both queries read pct_resourceuse with filters built from the shared LogarithmParam. The
 * source-side methods pass the same entity name to inherited helpers.
 */
package kd.macc.cad.business.numcheck.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.LogarithmParam;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 资源单数量核对服务
 */
public class PctResourceBillNumCheckServiceImpl extends BaseNumCheckService {

	@Override
	public String getTarEntity() {
		return "pct_resourceuse";
	}

	/**
	 * Keeps only billstatus C rows, within the half-open bookdate range, for the given appnum and
	 * the optional business orgs and bill types.
	 */
	@Override
	public DataSet getTotalNumTarResultDs() {
		LogarithmParam param = this.getParam();
		QFilter filter = new QFilter("org", "=", param.getOrgId());
		filter.and(new QFilter("billstatus", "=", "C"));
		if (!CadEmptyUtils.isEmpty(param.getBizorgIds())) {
			filter.and(new QFilter("manuorg", "in", param.getBizorgIds()));
		}
		if (!CadEmptyUtils.isEmpty(param.getBillTypes())) {
			filter.and("srcbilltype", "in", param.getBillTypes());
		}
		filter.and(new QFilter("bookdate", ">=", param.getStartDate()));
		filter.and(new QFilter("bookdate", "<", param.getEndDate()));
		filter.and(new QFilter("appnum", "=", param.getAppnum()));
		// Only bills whose vouchertype equals a single-space string are kept.
		filter.and(new QFilter("vouchertype", "=", " "));
		// Cost account 0 is accepted besides the chosen account, whereas the detail query requires
		// the exact account.
		filter.and(new QFilter("costaccount", "in", Arrays.asList(param.getCostaccountId(), 0L)));
		// The probill restriction applies only when entry ids are given and the search type is the
		// string 0, using 480000 as the batch size.
		if (!CadEmptyUtils.isEmpty(param.getEntryIds()) && "0".equals(param.getEntryIdSearchType())) {
			filter.and(InFilterHelper.getQFilterByBachSize("entryentity.costobject.probill", new ArrayList<>(param.getEntryIds()), "in", 480000));
		}
		// Each row's quantity is the sum of factbatch, facthour and factuse on one entry; for
		// example, 2, 3 and 0 give tarqty 5. The source entry id comes from the header field
		// srcentryid, aliased sourcebillentryid.
		String selectField = "manuorg,id tarid,entryentity.factbatch+entryentity.facthour+entryentity.factuse tarqty,srcbilltype billtype,srcbilltype.name billtypename,nsrcauditdate tarauditdate,srcentryid sourcebillentryid";
		DataSet tarDs = QueryServiceHelper.queryDataSet("numcheckplan", this.getTarEntity(), selectField, new QFilter[] { filter }, null);
		return tarDs;
	}

	@Override
	public DataSet getTotalNumSrcResultDs() {
		return this.getTotalSrcDataSetByBill(this.getTarEntity());
	}

	/**
	 * Uses the same base filter as the total query but matches the exact cost account. It also
	 * adds billno as tarbillno and aliases the source entry id as sourcebillentry.
	 */
	@Override
	public DataSet getDetailConTarResultDs() {
		LogarithmParam param = this.getParam();
		QFilter filter = new QFilter("org", "=", param.getOrgId());
		filter.and(new QFilter("billstatus", "=", "C"));
		if (!CadEmptyUtils.isEmpty(param.getBizorgIds())) {
			filter.and(new QFilter("manuorg", "in", param.getBizorgIds()));
		}
		if (!CadEmptyUtils.isEmpty(param.getBillTypes())) {
			filter.and("srcbilltype", "in", param.getBillTypes());
		}
		filter.and(new QFilter("bookdate", ">=", param.getStartDate()));
		filter.and(new QFilter("bookdate", "<", param.getEndDate()));
		filter.and(new QFilter("appnum", "=", param.getAppnum()));
		filter.and(new QFilter("vouchertype", "=", " "));
		filter.and(new QFilter("costaccount", "=", param.getCostaccountId()));
		if (!CadEmptyUtils.isEmpty(param.getEntryIds()) && "0".equals(param.getEntryIdSearchType())) {
			filter.and(InFilterHelper.getQFilterByBachSize("entryentity.costobject.probill", new ArrayList<>(param.getEntryIds()), "in", 480000));
		}
		String selectField = "billno tarbillno,manuorg,id tarid,entryentity.factbatch+entryentity.facthour+entryentity.factuse tarqty,srcbilltype billtype,srcbilltype.name billtypename,nsrcauditdate tarauditdate,srcentryid sourcebillentry";
		DataSet tarDs = QueryServiceHelper.queryDataSet("numcheckplan", this.getTarEntity(), selectField, new QFilter[] { filter }, null);
		return tarDs;
	}

	@Override
	public DataSet getDetailConSrcResultDs() {
		return this.getDetailSrcDataSetByBill(this.getTarEntity());
	}
}
