/*
 * Provides the period-end WIP cost adjustment step, which imports nothing. doExecute returns a
 * confirm-status result with one link to the aca_wipadjustbill list, filtered by adjustType END,
 * the current org and the cost account.
 */
package kd.macc.cad.business.settle.task;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.business.settle.AbstractSettleTask;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;

/**  
 * 期末在产品成本调整
*/
public class EndWipAdjustBillTask extends AbstractSettleTask {

	/**
	 * 期末在产品成本调整单
	 * 
	 * @return
	 */
	@Override
	public CalcSettleResult doExecute() {
		// There is no permission check, lock or progress id here; the status is set to confirm
		// directly.
		CalcSettleResult result = new CalcSettleResult();
		result.setStatus(CalcSettleEnum.SETTLESUB_CONFIRM.getValue());
		result.getJumpPages().addAll(this.getSourcePageParam());
		return result;
	}

	/**
	 * 源单跳转参数
	 * 
	 * @return
	 */
	@Override
	public List<SettleJumpPage> getSourcePageParam() {
		SettleJumpPage page = new SettleJumpPage();
		page.setName(ResManager.loadKDString("期末在产品成本调整", "EndWipAdjustBillTask_0", "macc-cad-business"));
		page.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
		page.setSourcepage("aca_wipadjustbill");
		Map<String, Object> param = new HashMap<>(10);
		// adjustType END is passed to the list together with the org and cost account filters.
		param.put("adjustType", "END");
		param.put("org", context.getOrgId());
		param.put("source", "HyperLink");
		param.put("costaccount", context.getCostaccountId());
		page.setParam(param);
		return Collections.singletonList(page);
	}
}
