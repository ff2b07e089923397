/*
 * Turns source-bill rows into unsaved target bills under one collection config. The public
 * doTransfer stores the context, the config, its field-mapping rows, the formula field sets and a
 * cost-center type map in instance fields. It then passes each row to the subclass hook, which
 * usually builds a target through mapFields and getSourceField and puts it into the shared
 * BillTransferResult. doTransferAfter runs once after the last row. The fields are reset at the
 * start of every call, so subclasses may read them only while that call is running.
 */
package kd.macc.cad.business.config.engine;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.business.config.service.CostConfigService;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 单据转换模板：每次调用重新取配置的字段映射与公式字段，逐行调用 doTransfer，最后调用一次 doTransferAfter
 */
public abstract class AbstractBillTransfer implements IBillTransfer {
    private static final Log log = LogFactory.getLog(AbstractBillTransfer.class);
    /** 成本中心来源数据类型 */
    private static final List<String> COSTCENTER_SOURCE_TYPES = Arrays.asList("mpdm_workcentre", "bos_adminorg", "bos_org");

    /**
     * Collection context of the current call; subclasses read the collection parameters (app,
     * organisation, account, period) from it.
     */
    protected CollConifgContext context;
    protected DynamicObject collConfig;
    /**
     * The fieldmapentity rows of the current config, read by mapFields, getSourceField and
     * getCostCenterTypeMap.
     */
    protected DynamicObjectCollection fieldMappingEntryColl;
    /**
     * Formula field sets keyed by the full costfield, looked up when a formula mapping is
     * evaluated.
     */
    protected Map<String, Set<String>> formulaFieldMap;
    /** 成本中心取数字段 -> 该字段引用的成本中心来源类型（工作中心/行政组织/业务组织） */
    protected Map<String, String> costCenterTypeAndSourceFieldMap;

    @Override
    public BillTransferResult doTransfer(DynamicObject[] srcBillObjs, DynamicObject tarBillEntity, CollConifgContext ctx) {
        this.context = ctx;
        this.collConfig = tarBillEntity;
        // This must be set before the cost-center type map is built two lines down, because
        // getCostCenterTypeMap walks these rows and returns an empty map while they are null.
        this.fieldMappingEntryColl = tarBillEntity.getDynamicObjectCollection("fieldmapentity");
        this.formulaFieldMap = CostConfigService.getFormulaFieldMap(tarBillEntity);
        this.costCenterTypeAndSourceFieldMap = getCostCenterTypeMap(tarBillEntity.getString("sourcebill.id"));
        BillTransferResult result = new BillTransferResult();
        // Rows are handled in array order, so the result map keeps that order for the rows that
        // produced a target.
        for (DynamicObject srcBill : srcBillObjs) {
            doTransfer(srcBill, result);
        }
        doTransferAfter(result);
        log.info("归集配置{}转换源单{}行，生成目标单{}张", tarBillEntity.getLong("id"), srcBillObjs.length,
                result.getSrcAndTargetBillsMap().size());
        return result;
    }

    protected abstract void doTransfer(DynamicObject bizBill, BillTransferResult result);

    protected void doTransferAfter(BillTransferResult result) {
    }

    /**
     * Finds which cost-center source entity each source field of the cost-center mapping points
     * to. Only a row whose costfield is exactly costcenter counts. Its sourcefield may hold
     * several comma-separated paths, and each path is looked up by its last segment. For example,
     * entryentity.workcentre is resolved as workcentre, and if that is a base-data property over
     * mpdm_workcentre the map gets entryentity.workcentre -> mpdm_workcentre. A blank source bill,
     * missing metadata or no mapping rows give an empty map.
     */
    private Map<String, String> getCostCenterTypeMap(String sourceBillEntity) {
        Map<String, String> typeMap = new HashMap<>(4);
        MainEntityType srcType = CadEmptyUtils.isEmpty(sourceBillEntity) ? null : EntityMetadataCache.getDataEntityType(sourceBillEntity);
        if (srcType == null || fieldMappingEntryColl == null) {
            return typeMap;
        }
        for (DynamicObject mapping : fieldMappingEntryColl) {
            String sourceField = mapping.getString("sourcefield");
            if (!"costcenter".equals(mapping.getString("costfield")) || CadEmptyUtils.isEmpty(sourceField)) {
                continue;
            }
            for (String field : sourceField.split(",")) {
                IDataEntityProperty prop = srcType.findProperty(field.substring(field.lastIndexOf('.') + 1));
                if (prop instanceof BasedataProp && COSTCENTER_SOURCE_TYPES.contains(((BasedataProp) prop).getBaseEntityId())) {
                    typeMap.put(field, ((BasedataProp) prop).getBaseEntityId());
                }
            }
        }
        return typeMap;
    }

    /**
     * 按字段映射给目标单赋值：0 取源单字段（成本中心按成本中心映射取），1 公式，2 固定值；“分录.字段”写入该分录首行。
     * 公式出错时记录提示并返回 false，该源单行不生成目标单。
     */
    protected boolean mapFields(DynamicObject bizBill, DynamicObject target, String sourceDateField, BillTransferResult result) {
        for (DynamicObject field : fieldMappingEntryColl) {
            String costField = field.getString("costfield");
            String sourceField = field.getString("sourcefield");
            if (CadEmptyUtils.isEmpty(costField)) {
                continue;
            }
            // This is the field name without the entry prefix. entryentity.qty gives qty, while
            // qty has no dot, so indexOf returns -1 and the whole name is kept.
            String fieldName = costField.substring(costField.indexOf('.') + 1);
            Object value;
            String selectValue = field.getString("selectvalue");
            if ("0".equals(selectValue)) {
                value = "costcenter".equals(fieldName)
                        ? CostConfigService.getCostCenterBySrcBill(bizBill, sourceField, context.getCostCenterSourceDataMap(), null,
                                sourceDateField, costCenterTypeAndSourceFieldMap)
                        : bizBill.get(sourceField);
            } else if ("1".equals(selectValue)) {
                String formula = field.getString("formula");
                if (CadEmptyUtils.isEmpty(formula)) {
                    continue;
                }
                try {
                    value = CostConfigService.execExcelFormula(bizBill, formula, formulaFieldMap.get(costField));
                } catch (Exception e) {
                    Map<String, Object> msg = new HashMap<>(2);
                    msg.put("tip", String.format(ResManager.loadKDString("字段“%1$s”取值失败，请检查计算公式是否正确，错误信息：%2$s。",
                            "AbstractBillTransfer_0", "macc-cad-business"), costField, e));
                    result.getErrorMsgList().add(msg);
                    // The target stays partly filled and the remaining mappings are not applied;
                    // the subclasses return at once on false, so this target never enters the
                    // result.
                    return false;
                }
                // A formula that yields null leaves whatever value the target already holds for
                // that field.
                if (value == null) {
                    continue;
                }
            } else if ("2".equals(selectValue)) {
                // A fixed cost center is set as the whole base-data object; other fixed fields get
                // only the id of sourcedata.
                value = "costcenter".equals(fieldName) ? field.get("sourcedata") : field.get("sourcedata_id");
            } else {
                continue;
            }
            DynamicObject owner = target;
            if (costField.contains(".")) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(costField.substring(0, costField.indexOf('.')));
                // All entry-level mappings write to the same first row, so one target carries a
                // single entry row, and a later mapping of the same field overwrites an earlier
                // one.
                owner = rows.isEmpty() ? rows.addNew() : rows.get(0);
            }
            owner.set(fieldName, value);
        }
        return true;
    }

    /** 映射到目标单某日期字段的源单字段，未映射为空串 */
    protected String getSourceField(String costField) {
        // Matching is exact and the first matching row wins, so a mapping stored as
        // entryentity.bizdate is not found when asked for bizdate.
        for (DynamicObject field : fieldMappingEntryColl) {
            if (costField.equals(field.getString("costfield"))) {
                return field.getString("sourcefield");
            }
        }
        return "";
    }
}
