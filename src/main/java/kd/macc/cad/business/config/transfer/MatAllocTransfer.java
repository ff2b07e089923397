/*
 * Builds one aca_matalloc per source row: mapped values first, then fixed header values from the
 * collection parameters and the source row.
 */
package kd.macc.cad.business.config.transfer;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.business.config.engine.AbstractBillTransfer;
import kd.macc.cad.business.config.engine.BillTransferResult;
import kd.macc.cad.business.config.service.CostConfigService;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 归集生成材料耗用分配单 aca_matalloc（实际成本）：表头映射字段，每条源单分录一张单
 */
public class MatAllocTransfer extends AbstractBillTransfer {

    @Override
    protected void doTransfer(DynamicObject bizBill, BillTransferResult result) {
        // A config with a plugin skips the built-in mapping, and the plugin's target is stored as
        // returned.
        if (!CadEmptyUtils.isEmpty(collConfig.getString("plugin"))) {
            result.getSrcAndTargetBillsMap().put(bizBill, CostConfigService.doTransferForPlugin(bizBill, collConfig, fieldMappingEntryColl));
            return;
        }
        DynamicObject matAlloc = BusinessDataServiceHelper.newDynamicObject("aca_matalloc");
        // The source field mapped to bizdate serves as the date for the cost-center lookup. On a
        // formula error nothing is stored for this row.
        if (!mapFields(bizBill, matAlloc, getSourceField("bizdate"), result)) {
            return;
        }
        // These header values are set after mapping, so they replace anything the mapping wrote to
        // the same fields.
        matAlloc.set("appnum", context.getParam().getAppnum());
        matAlloc.set("org", context.getParam().getCalOrgId());
        matAlloc.set("costaccount", context.getParam().getCostAccountId());
        matAlloc.set("period", context.getParam().getCurPeriodId());
        matAlloc.set("billstatus", "A");
        matAlloc.set("collconfig", collConfig.getLong("id"));
        matAlloc.set("matusesrcbillid", bizBill.get("id"));
        matAlloc.set("matusesrcbillentryid", bizBill.get("entryId"));
        matAlloc.set("srcbilltype", bizBill.getString("billtype"));
        // The bill number joins the source number and the entry sequence; for example, MO001 with
        // sequence 3 gives MO001-3.
        matAlloc.set("billno", bizBill.getString("billno").concat("-").concat(bizBill.getString("entryseq")));
        // A mapped date wins, and the source date is used only as a fallback.
        if (matAlloc.get("auditdate") == null) {
            matAlloc.set("auditdate", bizBill.getDate("auditdate"));
        }
        if (matAlloc.get("bizdate") == null) {
            matAlloc.set("bizdate", bizBill.getDate("bookdate"));
        }
        matAlloc.set("creator", RequestContext.get().getCurrUserId());
        matAlloc.set("createtime", new Date());
        result.getSrcAndTargetBillsMap().put(bizBill, matAlloc);
    }
}
