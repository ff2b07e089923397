/*
 * Checks material allocation quantities and amounts. Target rows come from aca_matalloc or
 * sca_matalloc depending on the appnum, and source rows come from base-class helpers keyed by that
 * entity. getDetailConResultDs overrides the detail flow by left-joining source entries to
 * targets. diffJudge then appends diff, diffreason and suggest columns computed by ordered case
 * expressions. The project and diff-only filters from the shared param are applied last.
 */
package kd.macc.cad.business.numcheck.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.LogarithmParam;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class MatAllocNumCheckServiceImpl extends BaseNumCheckService {

	@Override
	public DataSet getTotalNumTarResultDs() {
		LogarithmParam param = getParam();
		QFilter filter = new QFilter("org", "=", param.getOrgId());
		if(!CadEmptyUtils.isEmpty(param.getBizorgIds())) {
			filter.and(new QFilter("manuorg", "in", param.getBizorgIds()));
		}
		if(!CadEmptyUtils.isEmpty(param.getBillTypes())) {
			filter.and("srcbilltype", "in", param.getBillTypes());
		}
		filter.and(new QFilter("costaccount", "=",param.getCostaccountId()));
		filter.and(new QFilter("bizdate", ">=", param.getStartDate()));
		filter.and(new QFilter("bizdate", "<", param.getEndDate()));
		filter.and(new QFilter("appnum", "=", param.getAppnum()));
		filter.and(new QFilter("costaccount", "in", Arrays.asList(param.getCostaccountId(), 0L)));

		// The localized text is spliced into the select as a quoted constant, so every summary row
		// gets billtype cal_costrecord_subentity and this name.
		String start = ResManager.loadKDString("核算成本记录", "MatAllocNumCheckServiceImpl_0",
				"macc-cad-business", new Object[0]);
		String selectField = "billno tarbillno,manuorg,id tarid,useqty tarqty"
			+ ",'cal_costrecord_subentity' billtype,"+"'"+start+"'"+" billtypename"
			+ ",auditdate tarauditdate,matusesrcbillentryid sourcebillentry";
		return QueryServiceHelper.queryDataSet("numcheckplan", getTarEntity(), selectField, new QFilter[] { filter },
				null);
	}


	@Override
	public DataSet getTotalNumSrcResultDs() {
		return getTotalSrcDataSetByBill(getTarEntity());
	}

	@Override
	public DataSet getDetailConTarResultDs() {
		LogarithmParam param = getParam();
		QFilter filter = new QFilter("org", "=", param.getOrgId());
		// Unlike the summary query, no bizorg or bill type filter is applied here, and the
		// billtype fields are selected as empty constants.
		filter.and(new QFilter("costaccount", "=",param.getCostaccountId()));
		filter.and(new QFilter("bizdate", ">=", param.getStartDate()));
		filter.and(new QFilter("bizdate", "<", param.getEndDate()));
		filter.and(new QFilter("appnum", "=", param.getAppnum()));
		filter.and(new QFilter("costaccount", "in", Arrays.asList(param.getCostaccountId(), 0L)));

		// useamount is also selected as taramt so diffJudge can compare amounts as well as
		// quantities.
		String selectField = "billno tarbillno,manuorg,id tarid,useqty tarqty,useamount taramt"
			+ ",'' billtype,'' billtypename"
			+ ",auditdate tarauditdate,matusesrcbillentryid sourcebillentry";
		return QueryServiceHelper.queryDataSet("numcheckplan", getTarEntity(), selectField, new QFilter[] { filter },
				null);
	}

	@Override
	public DataSet getDetailConSrcResultDs() {
		return getDetailSrcDataSetByBill(getTarEntity());
	}

	@Override
	public String getTarEntity() {
		// Null or any appnum other than sca selects aca_matalloc.
		String appNum = getParam().getAppnum();
		// 消耗领料表
		if(!"sca".equals(appNum)) {
			return "aca_matalloc";
		}

		// 消耗领料表
		return "sca_matalloc";
	}

	@Override
	public DataSet getDetailConResultDs() {
		DataSet targetDs = getDetailConTarResultDs();
		DataSet srcDs = getDetailConSrcResultDs();
		// The left join keeps every source entry. A source with no target whose sourcebillentry
		// equals its entryId gets null tarid, tarqty and taramt, which diffJudge reports as
		// unaudited or not collected.
		DataSet resultDs = srcDs.leftJoin(targetDs).on("entryId", "sourcebillentry")
				.select(new String[] {"id" ,"srcauditdate", "srcbillno", "billstatus", "billtype", "billtypeName",
						"manuorg", "entryId", "entryseq", "srcqty", "srcamt", "bizobject", "bookdate","project","billsrc"},
						new String[] {"tarbillno", "tarid", "tarqty", "tarauditdate","sourcebillentry","taramt"})
				.finish();
		resultDs = diffJudge(resultDs);

		// Project filtering runs row by row after the join. A null project id keeps all rows.
		if (param.getProjectId() != null) {
			resultDs = resultDs.filter(new FilterFunction() {
				@Override
				public boolean test(Row r) {
					return Objects.equals(param.getProjectId(), r.getLong("project"));
				}
			});
		}

		// This filter runs after diffJudge because the diff column exists only from then on.
		if(param.isShowdiffonly()) {
			resultDs = resultDs.filter("diff='1'");
		}

		return resultDs;
	}

	private DataSet diffJudge(DataSet resultDs) {
		// Existing columns are kept and three computed ones are appended, so the final select
		// returns the joined fields plus diff, diffreason and suggest.
		List<String> fieldNames = new ArrayList<>(Arrays.asList(resultDs.getRowMeta().getFieldNames()));
		String srcNoCostCenterMappingDiffSuggest = ResManager.loadKDString("建议配置对应的成本中心映射",
				"MatAllocNumCheckServiceImpl_6",
				"macc-cad-business", new Object[0]);
		String rcAndTarDiffSuggest = ResManager.loadKDString("建议重新执行引入","MatAllocNumCheckServiceImpl_1",
				"macc-cad-business", new Object[0]);
		String unAuditSuggest = ResManager.loadKDString("建议查看核算成本记录单据是否已审核","MatAllocNumCheckServiceImpl_2",
				"macc-cad-business", new Object[0]);
		String unCollectSuggest=ResManager.loadKDString("建议重新执行引入","MatAllocNumCheckServiceImpl_1",
				"macc-cad-business", new Object[0]);
		//差异原因
		String srcNoCostCenterMappingDiffName = ResManager.loadKDString("成本中心映射配置错误或者未配置","MatAllocNumCheckServiceImpl_7",
				"macc-cad-business", new Object[0]);
		String srcAndTarDiffName = ResManager.loadKDString("源单与目标单据存在差异","MatAllocNumCheckServiceImpl_3",
				"macc-cad-business", new Object[0]);
		String unAuditName = ResManager.loadKDString("核算成本记录未审核","MatAllocNumCheckServiceImpl_4",
				"macc-cad-business", new Object[0]);
		String unCollectName = ResManager.loadKDString("成本未归集","MatAllocNumCheckServiceImpl_5",
				"macc-cad-business", new Object[0]);
		// 差异标识
		fieldNames.add("case when tarid is null or srcqty<>tarqty or srcamt<>taramt  then '1' else '0' end diff");
		// 差异原因
		fieldNames.add(String.format("case when billsrc is null then '%1$s' when tarid is not null and " +
						"(srcqty<>tarqty or srcamt<>taramt)" +
						" then '%2$s' when tarid is null and billstatus!='C' then '%3$s' when tarid is null then '%4$s' else '' end diffreason",
				srcNoCostCenterMappingDiffName,
				srcAndTarDiffName,unAuditName,unCollectName));
		// 差异建议
		fieldNames.add(String.format("case when billsrc is null then '%1$s' when tarid is not null and " +
						"(srcqty<>tarqty or srcamt<>taramt)" +
						" then '%2$s' when tarid is null and billstatus!='C' then '%3$s' when tarid is null then '%4$s' else '' end suggest",
				srcNoCostCenterMappingDiffSuggest,
				rcAndTarDiffSuggest,unAuditSuggest,unCollectSuggest));
		// Case order decides the reason, and suggest uses the same order so each reason pairs with
		// its suggestion. A null billsrc is checked first. Next comes a quantity or amount
		// mismatch on a matched target, then an unmatched row whose billstatus is not C, then any
		// other unmatched row. Example: srcqty 10 against tarqty 8 gives diff '1' with the
		// source/target difference reason. No target with billstatus A gives diff '1' with the
		// unaudited reason. diff ignores billsrc, so a matched row with equal values but null
		// billsrc keeps diff '0' yet carries the mapping reason.
		resultDs = resultDs.select(fieldNames.toArray(new String[0]));
		return resultDs;
	}
}
