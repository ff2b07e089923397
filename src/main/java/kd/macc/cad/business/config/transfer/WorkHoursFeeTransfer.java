/*
 * Builds one eca_workhoursfee per source row, mapped first and then stamped with header values. It
 * is created already audited, with the same user and time as creator and auditor.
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
 * 归集生成工时费用 eca_workhoursfee：表头与分录首行按映射赋值，每条源单分录一张已审核单
 */
public class WorkHoursFeeTransfer extends AbstractBillTransfer {

    @Override
    protected void doTransfer(DynamicObject bizBill, BillTransferResult result) {
        // Plugin configs bypass the mapping and store the plugin's bill as is.
        if (!CadEmptyUtils.isEmpty(collConfig.getString("plugin"))) {
            result.getSrcAndTargetBillsMap().put(bizBill, CostConfigService.doTransferForPlugin(bizBill, collConfig, fieldMappingEntryColl));
            return;
        }
        DynamicObject workHoursFee = BusinessDataServiceHelper.newDynamicObject("eca_workhoursfee");
        // Returns without a target when a formula fails; the error tip is already in the result.
        if (!mapFields(bizBill, workHoursFee, getSourceField("bizdate"), result)) {
            return;
        }
        // The user and time are taken once, so creator and auditor, and create time and audit
        // date, match exactly.
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        workHoursFee.set("appnum", context.getParam().getAppnum());
        workHoursFee.set("billstatus", "C");
        workHoursFee.set("org", context.getParam().getCalOrgId());
        workHoursFee.set("costaccount", context.getParam().getCostAccountId());
        workHoursFee.set("srcbillid", bizBill.getLong("id"));
        // A non-zero sub-entry id takes precedence over the entry id.
        workHoursFee.set("srcentryid", bizBill.getLong("subentryId") != 0L ? bizBill.getLong("subentryId") : bizBill.getLong("entryId"));
        workHoursFee.set("srcbilltype", bizBill.getString("billtype"));
        workHoursFee.set("sourcetype", "SYS");
        workHoursFee.set("collconfig", collConfig.getLong("id"));
        workHoursFee.set("creator", userId);
        workHoursFee.set("createtime", now);
        workHoursFee.set("auditor", userId);
        // This is set after mapping, so a mapped audit date is always replaced by the current
        // time.
        workHoursFee.set("auditdate", now);
        result.getSrcAndTargetBillsMap().put(bizBill, workHoursFee);
    }
}
