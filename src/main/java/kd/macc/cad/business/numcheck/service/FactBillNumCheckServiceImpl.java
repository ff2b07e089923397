/*
 * Supplies target and source datasets for quantity checks against cad_factnedoutputbill, leaving
 * the joining and comparison to BaseNumCheckService. The summary and detail target queries apply
 * the same filters from the shared LogarithmParam. They differ only in that the detail query also
 * selects billno as tarbillno. Both source queries delegate to base-class helpers keyed by the
 * same target entity.
 */
package kd.macc.cad.business.numcheck.service;

import java.util.ArrayList;
import java.util.Arrays;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.LogarithmParam;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class FactBillNumCheckServiceImpl extends BaseNumCheckService {

	/**
	 * 获取目标单据
	 */
	@Override
	public DataSet getTotalNumTarResultDs() {
		LogarithmParam param = getParam();
		QFilter filter = new QFilter("org", "=", param.getOrgId());
		// Only bills with billstatus C are counted. The bizorg and bill type filters apply only
		// when those lists are non-empty.
		filter.and(new QFilter("billstatus", "=", "C"));
		if(!CadEmptyUtils.isEmpty(param.getBizorgIds())) {
			filter.and(new QFilter("manuorg", "in", param.getBizorgIds()));
		}
		if(!CadEmptyUtils.isEmpty(param.getBillTypes())) {
			filter.and("srcbilltype", "in", param.getBillTypes());
		}
		// The bookdate window is half-open, so a bill booked exactly at the end date falls outside
		// it.
		filter.and(new QFilter("bookdate", ">=", param.getStartDate()));
		filter.and(new QFilter("bookdate", "<", param.getEndDate()));
		filter.and(new QFilter("appnum", "=", param.getAppnum()));
		// Rows whose collcostaccount is 0 match alongside the current cost account.
		filter.and(new QFilter("collcostaccount", "in", Arrays.asList(param.getCostaccountId(), 0L)));

		// 指定分录查询
		if (!CadEmptyUtils.isEmpty(param.getEntryIds()) && "0".equals(param.getEntryIdSearchType())) {
			filter.and(InFilterHelper.getQFilterByBachSize("entryentity.costobject.probill",
					new ArrayList<>(param.getEntryIds()), "in",480000));
		}
		 // Qty is read per entry row, so a bill with several entries yields several rows.
		 // sourcebillentry is selected so target rows can be matched to source entries.
		 String selectField = "manuorg,id tarid,entryentity.qty tarqty"
		 + ",srcbilltype billtype,srcbilltype.name billtypename"
		 + ",nsrcauditdate tarauditdate,sourcebillentry";

		return QueryServiceHelper.queryDataSet("numcheckplan", getTarEntity(), selectField,
				new QFilter[] { filter }, null);
	}

	/**
	 * 获取源单据
	 */
	@Override
	public DataSet getTotalNumSrcResultDs() {
		return getTotalSrcDataSetByBill(getTarEntity());
	}

	/**
	 * 明细核对——范围内目标单据
	 */
	@Override
	public DataSet getDetailConTarResultDs() {
		LogarithmParam param = getParam();
		QFilter filter = new QFilter("org", "=", param.getOrgId());
		filter.and(new QFilter("billstatus", "=", "C"));
		if(!CadEmptyUtils.isEmpty(param.getBizorgIds())) {
			filter.and(new QFilter("manuorg", "in", param.getBizorgIds()));
		}
		if(!CadEmptyUtils.isEmpty(param.getBillTypes())) {
			filter.and("srcbilltype", "in", param.getBillTypes());
		}
		filter.and(new QFilter("bookdate", ">=", param.getStartDate()));
		filter.and(new QFilter("bookdate", "<", param.getEndDate()));
		filter.and(new QFilter("appnum", "=", param.getAppnum()));
		filter.and(new QFilter("collcostaccount", "in", Arrays.asList(param.getCostaccountId(), 0L)));

		// 指定分录查询
		if (!CadEmptyUtils.isEmpty(param.getEntryIds()) && "0".equals(param.getEntryIdSearchType())) {
			filter.and(InFilterHelper.getQFilterByBachSize("entryentity.costobject.probill",
					new ArrayList<>(param.getEntryIds()), "in",480000));
		}
		 // Same filters as the summary query. tarbillno is added so detail rows can show the
		 // target bill number.
		 String selectField = "billno tarbillno,manuorg,id tarid,entryentity.qty tarqty"
		 + ",srcbilltype billtype,srcbilltype.name billtypename"
		 + ",nsrcauditdate tarauditdate,sourcebillentry";
		return QueryServiceHelper.queryDataSet("numcheckplan", getTarEntity(), selectField,
				new QFilter[] { filter }, null);
	}

	/**
	 * 明细核对--范围内来源单据
	 */
	@Override
	public DataSet getDetailConSrcResultDs() {
		return getDetailSrcDataSetByBill(getTarEntity());
	}

	@Override
	public String getTarEntity() {
		return "cad_factnedoutputbill";
	}


}
