/*
 * Builds the target-side datasets for checking material usage quantities against their source
 * bills. The total and detail queries each read the material usage collection entity chosen by
 * getTarEntity, filtered from the shared LogarithmParam. The source-side methods pass that same
 * entity name to inherited helpers. getParam must therefore hold the appnum and filter values
 * before any method runs.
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
 * 材料领用数量核对服务
 */
public class MatBillNumCheckServiceImpl extends BaseNumCheckService {

	/**
	 * Returns one row per collection entry with its quantity, the bill id as tarid and the source
	 * entry id aliased sourcebillentryid. Only billstatus C and source CONFIG are kept, and
	 * bookdate must fall in the half-open range from the start date up to, but not including, the
	 * end date.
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
		filter.and("source", "=", "CONFIG");
		filter.and(new QFilter("bookdate", ">=", param.getStartDate()));
		filter.and(new QFilter("bookdate", "<", param.getEndDate()));
		filter.and(new QFilter("appnum", "=", param.getAppnum()));
		// Cost account 0 is accepted alongside the chosen account, so rows with no cost account
		// set are counted as well.
		filter.and(new QFilter("costaccount", "in", Arrays.asList(param.getCostaccountId(), 0L)));
		// The probill restriction applies only when entry ids are given and the search type is the
		// string 0. The id list is passed to InFilterHelper with 480000 as its batch size.
		if (!CadEmptyUtils.isEmpty(param.getEntryIds()) && "0".equals(param.getEntryIdSearchType())) {
			filter.and(InFilterHelper.getQFilterByBachSize("entryentity.costobject.probill", new ArrayList<>(param.getEntryIds()), "in", 480000));
		}
		String selectField = "manuorg,id tarid,entryentity.qty tarqty,srcbilltype billtype,srcbilltype.name billtypename,nsrcauditdate tarauditdate,entryentity.sourcebillentryid sourcebillentryid";
		DataSet tarDs = QueryServiceHelper.queryDataSet("numcheckplan", this.getTarEntity(), selectField, new QFilter[] { filter }, null);
		return tarDs;
	}

	@Override
	public DataSet getTotalNumSrcResultDs() {
		return this.getTotalSrcDataSetByBill(this.getTarEntity());
	}

	/**
	 * Uses the same filter as the total query, but the select adds billno as tarbillno and aliases
	 * the source entry id as sourcebillentry rather than sourcebillentryid.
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
		filter.and("source", "=", "CONFIG");
		filter.and(new QFilter("bookdate", ">=", param.getStartDate()));
		filter.and(new QFilter("bookdate", "<", param.getEndDate()));
		filter.and(new QFilter("appnum", "=", param.getAppnum()));
		filter.and(new QFilter("costaccount", "in", Arrays.asList(param.getCostaccountId(), 0L)));
		if (!CadEmptyUtils.isEmpty(param.getEntryIds()) && "0".equals(param.getEntryIdSearchType())) {
			filter.and(InFilterHelper.getQFilterByBachSize("entryentity.costobject.probill", new ArrayList<>(param.getEntryIds()), "in", 480000));
		}
		String selectField = "billno tarbillno,manuorg,id tarid,entryentity.qty tarqty,srcbilltype billtype,srcbilltype.name billtypename,nsrcauditdate tarauditdate,entryentity.sourcebillentryid sourcebillentry";
		DataSet tarDs = QueryServiceHelper.queryDataSet("numcheckplan", this.getTarEntity(), selectField, new QFilter[] { filter }, null);
		return tarDs;
	}

	@Override
	public DataSet getDetailConSrcResultDs() {
		return this.getDetailSrcDataSetByBill(this.getTarEntity());
	}

	@Override
	public String getTarEntity() {
		// An appnum of sca picks the sca entity; any other value, null included, falls back to the
		// aca entity.
		if ("sca".equals(this.getParam().getAppnum())) {
			return "sca_matusecollect";
		}
		return "aca_matusecollect";
	}
}
