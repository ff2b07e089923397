/*
 * Builds a planned fee bill from a business bill by copying or computing each mapped field, and
 * marks the result with source type PLUGIN. The context overload produces the same bill and then
 * adds the context's app number.
 */
package kd.macc.cad.business.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.business.config.engine.CollConifgContext;
import kd.macc.cad.business.config.plugin.ITargetBillTransfer;
import kd.macc.cad.business.config.plugin.ITargetBillTransferForEca;
import kd.macc.cad.business.config.service.CostConfigService;

/** A config owner's plugin: a planned fee bill whose amount is the config's formula, tagged with the plugin. */
public class PlanFeeByAmountTransfer implements ITargetBillTransfer, ITargetBillTransferForEca {

    @Override
    public DynamicObject getTargetBill(DynamicObject bizBill, DynamicObject collConfig, DynamicObjectCollection mappings) {
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject("cad_planfeebill");
        // Falls back to the config's fieldmapentity only when mappings is null; an empty, non-null
        // collection maps no field at all.
        for (DynamicObject mapping : mappings == null ? collConfig.getDynamicObjectCollection("fieldmapentity") : mappings) {
            String formula = mapping.getString("formula");
            // A selectvalue of "1" evaluates the mapping's formula against the business bill,
            // using the fields CostConfigService extracts from that formula; any other value
            // copies sourcefield unchanged.
            Object value = "1".equals(mapping.getString("selectvalue"))
                    ? CostConfigService.execExcelFormula(bizBill, formula, CostConfigService.getFormulaField(formula))
                    : bizBill.get(mapping.getString("sourcefield"));
            target.set(mapping.getString("costfield"), value);
        }
        // Set after the loop, so a mapping whose costfield is sourcetype is always overwritten.
        target.set("sourcetype", "PLUGIN");
        return target;
    }

    @Override
    public DynamicObject getTargetBill(DynamicObject bizBill, DynamicObject collConfig, DynamicObjectCollection mappings,
            CollConifgContext context) {
        // Delegates to the three-argument build so that both entry points map fields identically;
        // appnum is then set last and wins over any mapped value.
        DynamicObject target = getTargetBill(bizBill, collConfig, mappings);
        target.set("appnum", context.getParam().getAppnum());
        return target;
    }
}
