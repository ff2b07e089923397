/*
 * Checks, for the current period, whether a material in the accounting scope has more than one
 * standard cost record under the cost types that apply, and fails the check with one detail
 * message per flagged row. doCheck first needs a system parameter record for the org, cost account
 * and app. It then joins the material range (output bills plus material allocations) by keycol to
 * standard cost rows counted per cost type, sums the counts and keeps those above one. Surviving
 * rows get BOM dimension fields joined by keycol, and each gets the most specific message template
 * its non-empty fields allow.
 */
package kd.macc.cad.business.check;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.calc.helper.BomRuleSettingStdCalcHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * 已维护标准成本的物料（当期）
 */
public class ProductStdCostCheckAction extends AbstractSingleCalcCheckAction {

	@Override
	public void doCheck() {
		CalcCheckContext ctx = getContext();
		
		// The parameter lookup is keyed by org, cost account, the cost account tab page and the
		// app number.
		QFilter orgFilter = new QFilter("org", "=", ctx.getOrgId());
        orgFilter.and("costaccount", "=", ctx.getCostAccountId());
        orgFilter.and("tab", "=", "costaccounttabpage");
        orgFilter.and("appnum", "=", ctx.getAppNum());
		DynamicObject sysParamObj = QueryServiceHelper.queryOne("cad_sysparam",
                "isupdatebyperiod", new QFilter[] {orgFilter});
		// Without a parameter record the method returns before any query, leaving the single-check
		// context untouched.
		if(sysParamObj==null) {
			return;
		}
		//获取到材料范围实体的数据集，过滤物料
		DataSet materialsDs = getMaterialRangesDataSet(ctx);
		//获取到物料成本信息的数据集，按成本类型、期间过滤
		DataSet cadStdCostNumByTOBillDs = getCalcStaCostDataSet(ctx);
		//对以上两个数据集内连接
		DataSet rseultDs = materialsDs.join(cadStdCostNumByTOBillDs, JoinType.INNER)
			.on("keycol", "keycol")
			.select(materialsDs.getRowMeta().getFieldNames(), new String[]{"ctnumber", "ctname", "count"})
			.finish();
		// Grouping on every column except count merges rows that differ only in count, so counts
		// from separate cost rows add up.
		List<String> groupFields = new ArrayList<>(Arrays.asList(rseultDs.getRowMeta().getFieldNames()));
		groupFields.remove("count");
		rseultDs = rseultDs.groupBy(groupFields.toArray(new String[0])).sum("count").finish();
		// Only combinations counted more than once remain. For example, two cost records with the
		// same keycol and cost type give a count of 2 and are kept, while one record in each of
		// two cost types gives two rows of 1 and both are dropped.
		rseultDs = rseultDs.filter("count > 1L");
		
		Set<String> keycols = new HashSet<>(10);
		// A copy is iterated so that rseultDs is not consumed and can still be joined below.
		DataSet copy = rseultDs.copy();
		while(copy.hasNext()) {
			Row row = copy.next();
			if(row == null) {
				continue;
			}
			keycols.add(row.getString("keycol"));
		}
		
		// The keycols are collected into a set, so each key is passed once. The inner join drops
		// flagged rows that have no BOM row for their keycol, and a keycol with several BOM rows
		// yields one message each.
		DataSet bomMatDataSetByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(keycols);
		rseultDs = rseultDs.join(bomMatDataSetByKeyCol, JoinType.INNER).on("keycol", "keycol")
		.select(rseultDs.getRowMeta().getFieldNames(), new String[] {"auxproperty", "projectnum", "tracknumbernum", "configuredcodenum", "lot"})
		.finish();
		if(!rseultDs.isEmpty()) {
			String detailDesc = ResManager.loadKDString("物料“编码：%1$s，名称：%2$s；辅助属性：%3$s；配置号：%4$s；跟踪号：%5$s；项目号：%6$s；批号：%7$s”在成本类型“编码：%8$s，名称：%9$s”下，当期存在多个标准成本。", "ProductStdCostCheckAction_3", "macc-cad-business", new Object[0]);
			String detailDesc1 = ResManager.loadKDString("物料“编码：%1$s，名称：%2$s；辅助属性：%3$s；配置号：%4$s；跟踪号：%5$s；项目号：%6$s”在成本类型“编码：%7$s，名称：%8$s”下，当期存在多个标准成本。", "ProductStdCostCheckAction_4", "macc-cad-business", new Object[0]);
			String detailDesc2 = ResManager.loadKDString("物料“编码：%1$s，名称：%2$s；辅助属性：%3$s；配置号：%4$s；跟踪号：%5$s”在成本类型“编码：%6$s，名称：%7$s”下，当期存在多个标准成本。", "ProductStdCostCheckAction_5", "macc-cad-business", new Object[0]);
			String detailDesc3 = ResManager.loadKDString("物料“编码：%1$s，名称：%2$s；辅助属性：%3$s；配置号：%4$s”在成本类型“编码：%5$s，名称：%6$s”下，当期存在多个标准成本。", "ProductStdCostCheckAction_6", "macc-cad-business", new Object[0]);
			String detailDesc4 = ResManager.loadKDString("物料“编码：%1$s，名称：%2$s；辅助属性：%3$s”在成本类型“编码：%4$s，名称：%5$s”下，当期存在多个标准成本。", "ProductStdCostCheckAction_7", "macc-cad-business", new Object[0]);
			// This template uses only arguments 1 and 3, so with number, name, ctnumber and ctname
			// passed it shows the material number and cost type number, and the rest are ignored.
			String detailDesc5 = ResManager.loadKDString("物料“%1$s”在成本类型“%3$s”下，当期存在多个标准成本。", "ProductStdCostCheckAction_2", "macc-cad-business", new Object[0]);
			while(rseultDs.hasNext()) {
				Row row = rseultDs.next();
				String number = row.getString("number");
				String name = row.getString("name");
				String ctnumber = row.getString("ctnumber");
				String ctname = row.getString("ctname");
				String auxproperty = row.getString("auxproperty");
				String projectnum = row.getString("projectnum");
				String tracknumbernum = row.getString("tracknumbernum");
				String configuredcodenum = row.getString("configuredcodenum");
				String lot = row.getString("lot");
				CalcCheckDetailResultInfo calcCheckDetailResultInfo = new CalcCheckDetailResultInfo();
				// The chain tests auxproperty, configuredcodenum, tracknumbernum, projectnum and
				// lot in that fixed order and takes the first template whose fields are all
				// non-empty. For example, if auxproperty and configuredcodenum are set but
				// tracknumbernum is empty, detailDesc3 is used even when project and lot are
				// present.
				if (!CadEmptyUtils.isEmpty(auxproperty) && !CadEmptyUtils.isEmpty(configuredcodenum)
						&& !CadEmptyUtils.isEmpty(tracknumbernum) && !CadEmptyUtils.isEmpty(projectnum)
						&& !CadEmptyUtils.isEmpty(lot)) {
					calcCheckDetailResultInfo.setCheckDetailResult(String.format(detailDesc, number, name, auxproperty,
							configuredcodenum, tracknumbernum, projectnum, lot, ctnumber, ctname));
				} else if (!CadEmptyUtils.isEmpty(auxproperty) && !CadEmptyUtils.isEmpty(configuredcodenum)
						&& !CadEmptyUtils.isEmpty(tracknumbernum) && !CadEmptyUtils.isEmpty(projectnum)) {
					calcCheckDetailResultInfo.setCheckDetailResult(String.format(detailDesc1, number, name, auxproperty,
							configuredcodenum, tracknumbernum, projectnum, ctnumber, ctname));
				} else if (!CadEmptyUtils.isEmpty(auxproperty) && !CadEmptyUtils.isEmpty(configuredcodenum)
						&& !CadEmptyUtils.isEmpty(tracknumbernum)) {
					calcCheckDetailResultInfo.setCheckDetailResult(String.format(detailDesc2, number, name, auxproperty,
							configuredcodenum, tracknumbernum, ctnumber, ctname));
				} else if (!CadEmptyUtils.isEmpty(auxproperty) && !CadEmptyUtils.isEmpty(configuredcodenum)) {
					calcCheckDetailResultInfo.setCheckDetailResult(String.format(detailDesc3, number, name, auxproperty,
							configuredcodenum, ctnumber, ctname));
				} else if (!CadEmptyUtils.isEmpty(auxproperty)) {
					calcCheckDetailResultInfo.setCheckDetailResult(
							String.format(detailDesc4, number, name, auxproperty, ctnumber, ctname));
				} else {
					calcCheckDetailResultInfo
							.setCheckDetailResult(String.format(detailDesc5, number, name, ctnumber, ctname));
				}
				getSingleCheckContext().getCheckDetailResult().add(calcCheckDetailResultInfo);
			}
			// The number shown is the size of the whole detail list, so it counts every entry in
			// it, including any added before this loop.
			String checkDesc = String.format(ResManager.loadKDString("%s种物料存在多个标准成本。", "ProductStdCostCheckAction_1", "macc-cad-business", new Object[0]), getSingleCheckContext().getCheckDetailResult().size());
			getSingleCheckContext().setCheckResult(checkDesc);
			getSingleCheckContext().setPass(false);
		}
		
	}
	/**
	 * Builds the material range from two sources with matching column names and order so they can
	 * be unioned.
	 */
	private DataSet getMaterialRangesDataSet(CalcCheckContext ctx) {
		// 产出单据的材料范围
		QFilter groupOrgCostaccountQFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(ctx.getOrgId(),
				ctx.getCostAccountId(), "cad_factnedoutputbill", ctx.isExtMarkup(), ctx.getGroupAccountType());
		// Cost center and manufacturing org filters are added only when the context lists are
		// non-empty; otherwise these dimensions are not restricted.
		if (!CadEmptyUtils.isEmpty(ctx.getCostCenterIds())) {
			groupOrgCostaccountQFilter.and(new QFilter("costcenter", "in", ctx.getCostCenterIds()));
		}
		if (!CadEmptyUtils.isEmpty(ctx.getManuOrgIds())) {
			groupOrgCostaccountQFilter.and(new QFilter("manuorg", "in", ctx.getManuOrgIds()));
		}
		// Both bounds are inclusive, so bills booked on the period's first or last date are
		// included.
		QFilter bookDateQfilter = new QFilter("bookdate", ">=", ctx.getPeriodStartDate());
		bookDateQfilter.and(new QFilter("bookdate", "<=", ctx.getPeriodEndDate()));
		QFilter costobjectQFIilter = getCheckCostobjectQFilter(ctx, "entryentity.costobject");

		// The columns are aliased to number, name and version so that they line up with the
		// allocation query for the union.
		DataSet factnedoutputbillDs = QueryServiceHelper.queryDataSet(this.getAlgoKey("getMaterialRanges"),
				"cad_factnedoutputbill",
				"material,material.number number,material.name name,version,auxpty,keycol",
				new QFilter[] { groupOrgCostaccountQFilter, bookDateQfilter, costobjectQFIilter }, null);

		// 获取已分配材料范围
		QFilter materialallocDurationQfilter = new QFilter("org", "=", ctx.getOrgId())
				.and(new QFilter("costaccount", "=", ctx.getCostAccountId()));
		if (!CadEmptyUtils.isEmpty(ctx.getCostCenterIds())) {
			materialallocDurationQfilter.and(new QFilter("costcenter", "in", ctx.getCostCenterIds()));
		}
		if (!CadEmptyUtils.isEmpty(ctx.getManuOrgIds())) {
			materialallocDurationQfilter.and(new QFilter("manuorg", "in", ctx.getManuOrgIds()));
		}
		// Allocations are matched by period id, while output bills are matched by book date range.
		QFilter periodQfilter = new QFilter("period", "=", ctx.getPeriodId());
		QFilter alloccostobjectQFIilter = getCheckCostobjectQFilter(ctx, "entryentity.costobejctentry");
		DataSet matallocDs = QueryServiceHelper.queryDataSet(this.getAlgoKey("getMaterialRanges"),
				"sca_matalloc", "material,material.number number,material.name name,matversion version,auxpty,keycol",
				new QFilter[] { materialallocDurationQfilter, periodQfilter, alloccostobjectQFIilter}, null);
		// distinct removes rows found in both sources, so a material listed in both does not enter
		// the keycol join twice.
		return factnedoutputbillDs.union(matallocDs).distinct();
	}
	
	/**
	 * Returns standard cost rows for the cost types that apply to the context, each carrying a
	 * count of records.
	 */
	private DataSet getCalcStaCostDataSet(CalcCheckContext ctx) {
		// 根据计算方案核算组织获取对应的成本类型
		Set<Long> costTypeSet = new HashSet<Long>();
		// One cost type is looked up per manufacturing org. Without manufacturing orgs a single
		// lookup with a null org is made, and empty results are skipped.
		if (!CadEmptyUtils.isEmpty(ctx.getManuOrgIds())) {
			for (Long manuorg : ctx.getManuOrgIds()) {
				Long costTypeId = CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(ctx.getCostAccountId(),
						ctx.getOrgId(), manuorg);
				if (!CadEmptyUtils.isEmpty(costTypeId)) {
					costTypeSet.add(costTypeId);
				}
			}
		} else {
			Long costTypeId = CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(ctx.getCostAccountId(), ctx.getOrgId(),
					null);
			if (!CadEmptyUtils.isEmpty(costTypeId)) {
				costTypeSet.add(costTypeId);
			}
		}
		
		QFilter materialQfilter = new QFilter("costtype", "in", costTypeSet);
		QFilter calStdCostPeriodQfilter = getPeriodQFilter(ctx.getPeriodStartDate(), ctx.getPeriodEndDate());
		// Each cost record carries a constant count of 1, which the grouping below turns into a
		// record count.
		DataSet cadDs = QueryServiceHelper.queryDataSet(this.getAlgoKey("getCalcStaCostDataSet"),
				"cad_matcostinfo",
				"material.masterid calcmatid,matversion calcmatverId,auxpty calcauxptyId,costtype.number ctnumber,costtype.name ctname,1L as count,"
						+ "keycol",
						new QFilter[] { materialQfilter, calStdCostPeriodQfilter}, null);
		// Counts are summed per material, version, auxiliary property, cost type and keycol, so
		// duplicates within a cost type show up as counts above one.
		return cadDs.groupBy(new String[] {"calcmatid","calcmatverId","calcauxptyId","ctnumber", "ctname", "keycol"}).sum("count").finish().distinct();
	}
	
	/**
	 * Matches cost records whose validity is not zero-length and that are valid at the period
	 * start or become effective within the period.
	 */
	private static QFilter getPeriodQFilter(Date startDate, Date endDate) {
		QFilter result = QFilter.of("effectdate != expdate", (Object[]) null);
		// Each branch starts from its own copy of the base condition, so the two and() chains do
		// not build on the same object.
		QFilter filter1 = result.copy();
		QFilter filter2 = result.copy();
		endDate = DateUtils.getLastSecond(endDate, -1);
		// Records already effective at startDate and expiring after it match here. For a period of
		// Jan 1 to Jan 31, a record effective Dec 15 and expiring Feb 1 matches.
		filter1.and(new QFilter("effectdate", "<=", startDate).and(new QFilter("expdate", ">", startDate)));
		// Records that become effective on or after startDate and before the adjusted endDate
		// match here. For the same period, a record effective Jan 10 matches.
		filter2.and(new QFilter("effectdate", ">=", startDate).and(new QFilter("effectdate", "<", endDate)));
		return filter1.or(filter2);
	}
}
