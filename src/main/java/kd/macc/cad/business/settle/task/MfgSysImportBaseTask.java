/*
 * Subclasses build their allocation import parameters from the inherited settle context through
 * getPageImportDto. It reads the org, cost account, period and app, then asks the org helper
 * whether the org works per factory.
 */
package kd.macc.cad.business.settle.task;

import java.util.ArrayList;

import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;

/**
 * 制造费用分配任务基类
 */
public abstract class MfgSysImportBaseTask extends DataSysImportBaseTask {

    /**
     * The allocation scope of the settle context: org, cost account, period and app of the report;
     * when the org works per factory, its permitted production orgs and their cost centers.
     */
    protected MfgFeeAllocImportParam getPageImportDto(String entityType) {
        MfgFeeAllocImportParam importDto = new MfgFeeAllocImportParam();
        importDto.setEntityType(entityType);
        importDto.setOrg(context.getOrgId());
        importDto.setCostaccount(context.getCostaccountId());
        importDto.setPeriod(context.getPeriodId());
        importDto.setAppnum(context.getAppnum());
        boolean enableFactory = OrgHelper.isOrgEnableMultiFactory(context.getOrgId());
        importDto.setEnableFactory(enableFactory);
        // The production-org list is never null: it stays empty when the org does not work per
        // factory, and the cost center ids are then left unset.
        importDto.setManuorg(new ArrayList<>());
        if (enableFactory) {
            importDto.setManuorg(new ArrayList<>(ImportServiceHelper.getUserHasPermProOrgsByAccOrg(context.getOrgId(), entityType, context.getAppnum())));
            // The cost centers are looked up from the org list stored just above, so the two set
            // calls must stay in this order.
            importDto.setCostCenterIds(getCenterIdsByManuOrgIds(context.getOrgId(), importDto.getManuorg(), context.getAppnum()));
        }
        return importDto;
    }
}
