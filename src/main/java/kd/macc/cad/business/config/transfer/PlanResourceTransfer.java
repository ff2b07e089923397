/*
 * Builds one cad_planresource per source row in status A: mapping first, then header values from
 * the collection parameters, the source ids and the config.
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
 * 归集生成计划资源耗用 cad_planresource：每条源单分录一张暂存单
 */
public class PlanResourceTransfer extends AbstractBillTransfer {

    @Override
    protected void doTransfer(DynamicObject bizBill, BillTransferResult result) {
        // A config with a plugin bypasses mapping, and the plugin's bill is stored unchanged.
        if (!CadEmptyUtils.isEmpty(collConfig.getString("plugin"))) {
            result.getSrcAndTargetBillsMap().put(bizBill, CostConfigService.doTransferForPlugin(bizBill, collConfig, fieldMappingEntryColl));
            return;
        }
        DynamicObject planResource = BusinessDataServiceHelper.newDynamicObject("cad_planresource");
        // On a formula error the row produces no target, and an error tip is already in the
        // result.
        if (!mapFields(bizBill, planResource, getSourceField("bizdate"), result)) {
            return;
        }
        // These are set after mapping, so they override mapped fields with the same name.
        planResource.set("appnum", context.getParam().getAppnum());
        planResource.set("billstatus", "A");
        planResource.set("org", context.getParam().getCalOrgId());
        planResource.set("costaccount", context.getParam().getCostAccountId());
        planResource.set("srcbillid", bizBill.getLong("id"));
        // 源单分录：有子分录取子分录，否则取分录
        planResource.set("srcentryid", bizBill.getLong("subentryId") != 0L ? bizBill.getLong("subentryId") : bizBill.getLong("entryId"));
        // The source bill type here is the config's source bill entity id, not a value read from
        // the row.
        planResource.set("srcbilltype", collConfig.getString("sourcebill.id"));
        planResource.set("sourcetype", "SYS");
        planResource.set("collconfig", collConfig.getLong("id"));
        // This is filled only when the mapping left the audit date empty.
        if (planResource.get("auditdate") == null) {
            planResource.set("auditdate", bizBill.getDate("auditdate"));
        }
        planResource.set("creator", RequestContext.get().getCurrUserId());
        planResource.set("createtime", new Date());
        result.getSrcAndTargetBillsMap().put(bizBill, planResource);
    }
}
