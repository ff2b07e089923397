/*
 * Reconciles material allocation bills with their source bills by quantity. The target queries
 * split bills on the merge flag: unmerged bills carry the source entry id on the header, while
 * merged ones carry it on srcmergeentry rows. When both halves exist they are unioned.
 * getTotalNumResultDs stacks target and source rows into one column shape, groups them and derives
 * quantity and count differences. getDetailConResultDs left-joins source entries to target rows on
 * the source entry id, and diffJudge then gives each row a diff flag, a reason and a suggestion.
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
import kd.macc.cad.common.utils.DataSetUtils;

/**
 * 材料调配数量核对服务
 */
public class PctMatAllocNumCheckServiceImpl extends BaseNumCheckService {

	/**
	 * Source rows get zeroed target columns and target rows get zeroed source columns, so the
	 * union lines up. For example, a group with source quantity 10 over one entry and target
	 * quantity 8 over one bill yields diffqty 2 and diffsize 0.
	 */
	@Override
	public DataSet getTotalNumResultDs() {
		DataSet targetDs = this.getTotalNumTarResultDs();
		DataSet srcDs = this.getTotalNumSrcResultDs();
		// 汇总不汇总的日期取固定值 2000-01-01
		String dateStr = String.format("to_date('%s','yyyy-MM-dd')", "2000-01-01");
		if(srcDs != null) {
			// Keeps only source rows with a positive entryId; each remaining row counts as one
			// entry through srcsize 1.
			srcDs = srcDs.filter("entryId>0");
			srcDs = srcDs.select("manuorg,billtype,billtypeName," + dateStr + " tarauditdate,0.0 tarqty,0 tarsize,srcauditdate,srcqty,1 srcsize");
		}
		DataSet resultDs = null;
		if (targetDs != null) {
			resultDs = targetDs;
		}
		if (srcDs != null) {
			if (resultDs == null) {
				resultDs = srcDs;
			} else {
				resultDs = DataSetUtils.union(resultDs, srcDs);
			}
		}
		if (resultDs != null) {
			// With showBizOrg the groups are split by manuorg. Otherwise manuorg leaves the key
			// and is re-added as the constant 0, so both branches end with the same columns.
			if(this.param.isShowBizOrg()) {
				resultDs = resultDs.groupBy(new String[] { "manuorg", "billtype", "billtypename" }).sum("srcqty").sum("srcsize").max("srcauditdate").sum("tarqty").sum("tarsize").max("tarauditdate").finish()
					.addField(dateStr, "stdate");
			}else {
				resultDs = resultDs.groupBy(new String[] { "billtype", "billtypename" }).sum("srcqty").sum("srcsize").max("srcauditdate").sum("tarqty").sum("tarsize").max("tarauditdate").finish()
					.addField(dateStr, "stdate").addField("0L","manuorg");
			}
			String[] fieldNameStr = resultDs.getRowMeta().getFieldNames();
			List<String> fieldNames = new ArrayList<>(Arrays.asList(fieldNameStr));
			fieldNames.add("srcqty-tarqty as diffqty");
			fieldNames.add("srcsize-tarsize as diffsize");
			//单据未变动,日期为固定值。因此固定值->null，示例：2000-01-01->null
			fieldNames.remove("srcauditdate");
			fieldNames.remove("tarauditdate");
			fieldNames.add("case when stdate=srcauditdate then null else srcauditdate end srcauditdate");
			fieldNames.add("case when stdate=tarauditdate then null else tarauditdate end tarauditdate");
			// bizbillchange is 1 when the latest source audit date is after the latest target
			// audit date. The comparison is evaluated on the grouped input columns, not on the
			// nulled outputs above.
			fieldNames.add("case when srcauditdate>tarauditdate then '1' else '0' end as bizbillchange");
			resultDs = resultDs.select(fieldNames.toArray(new String[0]));
		}
		return resultDs;
	}

	@Override
	public String getTarEntity() {
		return "pct_matalloc";
	}

	/**
	 * Filters by organisation, optional business orgs and bill types, cost account and the
	 * half-open bookdate range. There is no billstatus condition, so bills in any status are read.
	 */
	@Override
	public DataSet getTotalNumTarResultDs() {
		LogarithmParam param = this.getParam();
		QFilter filter = new QFilter("org", "=", param.getOrgId());
		if (!CadEmptyUtils.isEmpty(param.getBizorgIds())) {
			filter.and(new QFilter("manuorg", "in", param.getBizorgIds()));
		}
		if (!CadEmptyUtils.isEmpty(param.getBillTypes())) {
			filter.and("srcbilltype", "in", param.getBillTypes());
		}
		filter.and(new QFilter("costaccount", "=", param.getCostaccountId()));
		filter.and(new QFilter("bookdate", ">=", param.getStartDate()));
		filter.and(new QFilter("bookdate", "<", param.getEndDate()));
		filter.and(new QFilter("costaccount", "in", Arrays.asList(param.getCostaccountId(), 0L)));

		String selectField = "billno tarbillno,manuorg,id tarid,useqty tarqty,srcbilltype billtype,srcbilltype.name billtypename,auditdate tarauditdate,sourcebillentryid sourcebillentry";

		String mergeSelectField = "billno tarbillno,manuorg,id tarid,useqty tarqty,srcbilltype billtype,srcbilltype.name billtypename,auditdate tarauditdate,srcmergeentry.msourcebillentryid sourcebillentry";
		// 不合并单据
		QFilter unMergeFilter = new QFilter("merge", "=", false);
		QFilter mergeFilter = new QFilter("merge", "=", true);
		// Both queries share the base filter. Merged bills read the source entry id from each
		// srcmergeentry row, so one merged bill yields one row per merged source entry.
		DataSet unMergeDataSet = QueryServiceHelper.queryDataSet("numcheckplan_unmerge", this.getTarEntity(), selectField, new QFilter[] {filter, unMergeFilter }, null);
		DataSet mergeDataSet = QueryServiceHelper.queryDataSet("numcheckplan_merge", this.getTarEntity(), mergeSelectField, new QFilter[] {filter, mergeFilter }, null);
		// 处理 单独调配，合并调配 单据分录，根据静态转换数量规则，生成源单表头、分录行粒度数据集
		DataSet unMergeBill = this.processUnMergeBill(unMergeDataSet);
		DataSet mergeBill = this.processMergeBill(mergeDataSet);
		// Whichever side is null is dropped; null is returned only when both sides are null.
		if (unMergeBill == null && mergeBill == null) {
			return null;
		} else if (unMergeBill != null && mergeBill == null) {
			return unMergeBill;
		} else if (unMergeBill == null && mergeBill != null) {
			return mergeBill;
		} else {
			return DataSetUtils.union(unMergeBill, mergeBill);
		}
	}

	/**
	 * 处理 合并调配 单据分录，根据静态转换数量规则，生成源单表头、分录行粒度数据集
	 */
	private DataSet processMergeBill(DataSet mergeDataSet) {
		if(mergeDataSet==null)return null;
		// 汇总不汇总的日期取固定值 2000-01-01
		String dateStr = String.format("to_date('%s','yyyy-MM-dd')", "2000-01-01");
		// 根据单据、日期、用料数量求 源单表头、分录行粒度数量
		mergeDataSet = mergeDataSet.groupBy(new String[] { "tarid", "manuorg", "billtype", "billtypename", "tarauditdate" }).count("tarsize").max("tarqty").finish();

		// Reshapes into the same column order as processUnMergeBill and the source rows, with
		// zeroed source columns and the sentinel date as srcauditdate, so the later union aligns.
		mergeDataSet = mergeDataSet.select("manuorg,billtype,billtypename,tarauditdate,tarqty,tarsize," + dateStr + " as srcauditdate,0.0 srcqty,0 srcsize");

		return mergeDataSet;
	}

	/**
	 * 处理 单独调配 单据分录，根据静态转换数量规则，生成源单表头、分录行粒度数据集
	 */
	private DataSet processUnMergeBill(DataSet unMergeDataSet) {
		if(unMergeDataSet==null)return null;
		// 汇总不汇总的日期取固定值 2000-01-01
		String dateStr = String.format("to_date('%s','yyyy-MM-dd')", "2000-01-01");
		// Each unmerged bill stands for a single source entry, so every row counts as tarsize 1.
		unMergeDataSet = unMergeDataSet.select("manuorg,billtype,billtypename,tarauditdate,tarqty,1 tarsize," + dateStr + " as srcauditdate,0.0 srcqty,0 srcsize");
		return unMergeDataSet;
	}

	@Override
	public DataSet getTotalNumSrcResultDs() {
		return this.getTotalSrcDataSetByBill(this.getTarEntity());
	}

	/**
	 * Detail rows carry useamount as taramt and blank bill type columns. Merged bills use the
	 * per-entry museqty as their quantity, so each merged source entry is compared on its own
	 * share.
	 */
	@Override
	public DataSet getDetailConTarResultDs() {
		LogarithmParam param = this.getParam();
		QFilter filter = new QFilter("org", "=", param.getOrgId());
		filter.and(new QFilter("costaccount", "=", param.getCostaccountId()));
		filter.and(new QFilter("bookdate", ">=", param.getStartDate()));
		filter.and(new QFilter("bookdate", "<", param.getEndDate()));
		filter.and(new QFilter("costaccount", "in", Arrays.asList(param.getCostaccountId(), 0L)));

		String unMergeSelectField = "billno tarbillno,manuorg,id tarid,useqty tarqty,useamount taramt,'' billtype,'' billtypename,auditdate tarauditdate,sourcebillentryid sourcebillentry";

		String mergeSelectField = "billno tarbillno,manuorg,id tarid,srcmergeentry.museqty tarqty,useamount taramt,'' billtype,'' billtypename,auditdate tarauditdate,srcmergeentry.msourcebillentryid sourcebillentry";
		// 不合并单据
		QFilter unMergeFilter = new QFilter("merge", "=", false);
		QFilter mergeFilter = new QFilter("merge", "=", true);
		DataSet unMergeDs = QueryServiceHelper.queryDataSet("numcheckdetail_unmerge", this.getTarEntity(), unMergeSelectField, new QFilter[] { filter, unMergeFilter }, null);
		DataSet mergeDs = QueryServiceHelper.queryDataSet("numcheckdetail_merge", this.getTarEntity(), mergeSelectField, new QFilter[] { filter, mergeFilter }, null);
		if (unMergeDs == null && mergeDs == null) {
			return null;
		} else if (unMergeDs != null && mergeDs == null) {
			return unMergeDs;
		} else if (unMergeDs == null) {
			return mergeDs;
		} else {
			return DataSetUtils.union(unMergeDs, mergeDs);
		}
	}

	@Override
	public DataSet getDetailConSrcResultDs() {
		return this.getDetailSrcDataSetByBill(this.getTarEntity());
	}

	@Override
	public DataSet getDetailConResultDs() {
		DataSet targetDs = this.getDetailConTarResultDs();
		DataSet srcDs = this.getDetailConSrcResultDs();

		// Each added column is named in the join select below, so it must exist in the source set
		// before the join.
		srcDs = srcDs.addField("0.0", "srcamt");// 强制加上金额字段（源单没金额）
		srcDs = srcDs.addField("0L", "bizobject");
		srcDs = srcDs.addField("null", "bookdate");
		srcDs = srcDs.addField("0L", "project");
		srcDs = srcDs.addField("''", "billstatus");// 强制加上状态字段（源单没状态）

		// The left join keeps every source entry. An entry with no matching target gets null
		// target columns, which diffJudge reads as not collected.
		DataSet resultDs = srcDs
				.leftJoin(targetDs)
				.on("entryId", "sourcebillentry")
				.select(new String[] { "id", "srcauditdate", "srcbillno", "billstatus", "billtype", "billtypeName", "manuorg", "entryId", "entryseq", "srcqty", "srcamt", "bizobject", "bookdate", "project","billsrc" },
						new String[] { "tarbillno", "tarid", "tarqty", "tarauditdate", "sourcebillentry", "taramt" }).finish();
		resultDs = diffJudge(resultDs);
		// This filter runs after diffJudge and compares the param project id with each row's
		// project column.
		if (this.param.getProjectId() != null) {
			// 选中特定项目时
			resultDs = resultDs.filter(new FilterFunction() {

				@Override
				public boolean test(Row row) {
					return Objects.equals(param.getProjectId(), row.getLong("project"));
				}
			});
		}

		// When showdiffonly is set, only rows flagged with diff 1 remain.
		if (this.param.isShowdiffonly()) {
			resultDs = resultDs.filter("diff='1'");
		}

		return resultDs;
	}

	/**
	 * Adds diff, diffreason and suggest columns built from localized texts. The reason cases are
	 * checked in order: a null billsrc wins even when quantities differ, then a target with a
	 * different quantity, then no target at all. For example, billsrc present and tarid null gives
	 * the not-collected text with diff 1.
	 */
	private DataSet diffJudge(DataSet resultDs) {
		List<String> fieldNames = new ArrayList<>(Arrays.asList(resultDs.getRowMeta().getFieldNames()));
		String srcNoCostCenterMappingDiffSuggest = ResManager.loadKDString("建议配置对应的成本中心映射", "MatAllocNumCheckServiceImpl_6", "macc-cad-business");
		String rcAndTarDiffSuggest = ResManager.loadKDString("建议重新执行引入", "MatAllocNumCheckServiceImpl_1", "macc-cad-business");
		String unCollectSuggest = ResManager.loadKDString("建议重新执行引入", "MatAllocNumCheckServiceImpl_1", "macc-cad-business");

		String srcNoCostCenterMappingDiffName = ResManager.loadKDString("成本中心映射配置错误或者未配置", "MatAllocNumCheckServiceImpl_7", "macc-cad-business");
		String srcAndTarDiffName = ResManager.loadKDString("源单与目标单据存在差异", "MatAllocNumCheckServiceImpl_3", "macc-cad-business");
		String unCollectName = ResManager.loadKDString("成本未归集", "MatAllocNumCheckServiceImpl_5", "macc-cad-business");

		fieldNames.add("case when tarid is null or srcqty<>tarqty then '1' else '0' end diff");
		fieldNames.add(String.format("case when billsrc is null then '%1$s' when tarid is not null and srcqty<>tarqty then '%2$s' when tarid is null then '%3$s' else '' end diffreason", srcNoCostCenterMappingDiffName, srcAndTarDiffName, unCollectName));
		fieldNames.add(String.format("case when billsrc is null then '%1$s' when tarid is not null and srcqty<>tarqty then '%2$s' when tarid is null then '%3$s' else '' end suggest", srcNoCostCenterMappingDiffSuggest, rcAndTarDiffSuggest, unCollectSuggest));
		resultDs = resultDs.select(fieldNames.toArray(new String[0]));
		return resultDs;
	}

}
