/*
 * Opens the cost-update wizard with the calling page's parameters plus the update bill id, and
 * reads whether a cost type updates by period, returned as the text "true" or "false".
 */
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost-update helpers shared by the pages that start a standard-cost update.
 */
public class CostUpdateHelper {

    /** Form of the cost-update wizard. */
    public static final String WIZARD_FORM = "cad_costupdatewizard";

    /**
     * Opens the cost-update wizard on the update bill, handing it the page's parameters
     * (costUpdatePrimaryKey, quickUpdateFlag, sourcePage, toUpdatePKs, isPurMat ...).
     */
    public static void showUpdateWizard(IFormView view, Map<String, Object> params, Long updateBillId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(WIZARD_FORM);
        // The parameters are copied, so the caller's map is left unchanged; updateBillId replaces
        // any value under that key.
        Map<String, Object> customParams = new HashMap<>(params);
        customParams.put("updateBillId", updateBillId);
        showParameter.setCustomParams(customParams);
        view.showForm(showParameter);
    }

    /** "true" when the cost type's updates take effect from the start of the update's period, else "false". */
    public static String getIsUpdateByPeriod(long costTypeId) {
        DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype", "isupdatebyperiod",
                new QFilter("id", "=", costTypeId).toArray());
        // A missing cost type gives "false", the same as a cost type without the flag.
        return String.valueOf(costType != null && costType.getBoolean("isupdatebyperiod"));
    }
}
