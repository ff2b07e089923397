/*
 * Turns edited standard-cost source records into audited cost update request bills of entity
 * cad_costupdatenew, then either submits a CostUpdateTask or opens the update wizard through
 * CostUpdateHelper. The batch-modify paths read cad_batmodifyprice rows and reject duplicate
 * material dimensions with checkRepeatData. They then run the purchase-to-base currency calc and
 * fill entries through generateUpdateBill. The purchase price, outsourcing price and material cost
 * info paths add one material entry per source row inline. Outside the outsourcing path, bills go
 * through the save operation, and a failed save raises KDBizException; the background parameter
 * isAttTargetCostType decides whether attached target cost types are written or an overload falls
 * back to a simpler sibling. Before a task is submitted, CalcMutexHelper is asked for a mutex over
 * the target cost types, and a reported lock error stops that submission.
 */
package kd.macc.cad.business.update;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.macc.thread.MaccTaskType;
import kd.bos.ext.macc.thread.MaccThreadHelper;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.algox.calc.helper.CalcMutexHelper;
import kd.macc.cad.common.dto.UpdateParam;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.OperationResultHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @desc:批量修改标准成本自动保存更新申请单、发起更新
 * */
public class BatModifyCostUpdateService {

    /**
     * Receives the count of saved bills and the failure detail after each save, plus any exception
     * caught while submitting a background update task.
     */
    private Log logger = LogFactory.getLog(BatModifyCostUpdateService.class);

    /**
     * 根据批量修改标准成本的查询条件，按成本账户+成本类型自动生成更新申请单
     * */
    public boolean doUpdateByModifyCost(IFormView view,QFilter filter,Long periodId,boolean isUpdateWizard){
        // Groups the cad_batmodifyprice rows matched by the caller's filter by source and target
        // cost type, with the target taken from the cost-type-org mapping valid now, and builds
        // one bill per group. Returns false only when no bill is built. Once bills are saved it
        // returns true, even when a mutex error or an exception stops some tasks from being
        // submitted. periodId goes onto every bill unchanged.
        QFilter[] filters = new QFilter[]{filter};
        // costtype is aliased to srccosttype so that the joined mapping's own costtype can come in
        // as targetcosttype without two fields sharing a name.
        String selectFields = "id,org,storageorg,costaccount,costtype srccosttype,material,configuredcode,tracknumber,project,wbs";
        DataSet batModifyPriceDataSet = QueryServiceHelper.queryDataSet("BatModifyCostEditPlugin.doUpdate", "cad_batmodifyprice",
                selectFields, filters, null);
        // One instant bounds both dates, so a mapping joins only when it has bizstatus 1, has
        // taken effect at or before now and becomes invalid strictly after now.
        Date date = TimeServiceHelper.now();
        filters = new QFilter[]{
                new QFilter("bizstatus", "=", "1"),
                new QFilter("effectdate", "<=", date),
                new QFilter("invaliddate", ">", date)};
        // The left join matches on three keys: org to calorg, costaccount to costaccount and
        // storageorg to storageorgunit. A source row matching several valid mappings yields one
        // joined row per mapping and can therefore land in several source@target groups. The
        // filter that follows keeps only rows whose targetcosttype is not 0.
        DataSet orgCostTypeDataSet = QueryServiceHelper.queryDataSet("BatModifyCostEditPlugin.doUpdate", "cal_bd_costtypeorg",
                "calorg,costaccount,storageorgunit,costtype", filters, null);
        //给cad_batmodifyprice添加目标成本类型字段
        DataSet data = batModifyPriceDataSet.leftJoin(orgCostTypeDataSet).on("org", "calorg")
                .on("costaccount", "costaccount").on("storageorg","storageorgunit")
                .select(batModifyPriceDataSet.getRowMeta().getFieldNames(), new String[]{"costtype targetcosttype"})
                .finish();
        //滤掉没找到对应成本类型
        data = data.filter("targetcosttype != 0L");
        //按源成本类型记录批量修改物料成本id，用于采购币转综合本币计算
        Map<Long,List<Long>> costTypeIds = new HashMap<>(16);
        //按源->目成本类型生成更新申请单，按照原成本类型-批量修改物料成本
        Map<String,List<BatModifyCostInfo>> toUpdates = new HashMap<>(16);
        // Each joined row feeds two maps: costTypeIds groups row ids by source cost type for the
        // currency calc, and toUpdates groups row details by source@target key, one bill per key.
        // Example: row 11 (source 5, target 9) and row 12 (source 5, target 10) give costTypeIds
        // {5:[11,12]} and toUpdates {"5@9":[row 11], "5@10":[row 12]}.
        for (Row row : data) {
            //记录修改物料成本价目表id
            Long srcCostTypeId = row.getLong("srccosttype");
            // A row whose source cost type is empty in the sense of CadEmptyUtils enters neither
            // map, so it gets no currency calc and no bill entry.
            if(CadEmptyUtils.isEmpty(srcCostTypeId)){
                continue;
            }
            // Get-or-create: a fresh list is made for the first id of a source cost type, and the
            // put below stores it. For a list already in the map, the put just stores the same
            // list again.
            List<Long> ids = costTypeIds.get(srcCostTypeId);
            if(CadEmptyUtils.isEmpty(ids)){
                ids = new ArrayList<>(1);
            }
            ids.add(row.getLong("id"));
            costTypeIds.put(srcCostTypeId,ids);
            //记录更新数据相关信息
            Long tarCostTypeId = row.getLong("targetcosttype");
            // The row id has already gone into costTypeIds, so a row with an empty target still
            // takes part in the currency calc while getting no bill entry.
            if(CadEmptyUtils.isEmpty(tarCostTypeId)){
                continue;
            }
            // The key joins the string forms of both ids with '@', for example "5@9"; the same
            // source paired with two targets gives two keys and so two bills.
            String key = row.getString("srccosttype") + '@' + row.getString("targetcosttype");
            List<BatModifyCostInfo> batModifyCostInfos = toUpdates.get(key);
            if(CadEmptyUtils.isEmpty(batModifyCostInfos)){
                batModifyCostInfos = new ArrayList<>(1);
            }
            // Carries the per-row dimensions that checkRepeatData compares and that
            // generateUpdateBill copies into entry fields, together with the row id that becomes
            // salcalclogid.
            BatModifyCostInfo batModifyCostInfo = new BatModifyCostInfo();
            batModifyCostInfo.setId(row.getLong("id"));
            batModifyCostInfo.setStorageOrgId(row.getLong("storageorg"));
            batModifyCostInfo.setSrcCostTypeId(row.getLong("srccosttype"));
            batModifyCostInfo.setTarCostTypeId(row.getLong("targetcosttype"));
            batModifyCostInfo.setMaterialId(row.getLong("material"));
            batModifyCostInfo.setConfiguredCodeId(row.getLong("configuredcode"));
            batModifyCostInfo.setTrackNumberId(row.getLong("tracknumber"));
            batModifyCostInfo.setProjectId(row.getLong("project"));
            batModifyCostInfo.setWbsId(row.getLong("wbs"));
            batModifyCostInfos.add(batModifyCostInfo);
            toUpdates.put(key,batModifyCostInfos);
        }
        //判断源->目成本类型+物料组合是否重复更新
        for (Map.Entry<String,List<BatModifyCostInfo>> toUpdate : toUpdates.entrySet()) {
            // All groups are checked before the currency calc, numbering or saving starts. A
            // duplicate in any one group throws KDBizException from checkRepeatData and leaves
            // nothing calculated or saved by this call.
            List<BatModifyCostInfo> batModifyCostInfos = toUpdate.getValue();
            checkRepeatData(batModifyCostInfos);
        }
        //自动执行采购币转综合本币计算
        for (Map.Entry<Long,List<Long>> costTypeId : costTypeIds.entrySet()){
            // The calc runs once per source cost type over that type's row ids, before any bill is
            // saved, so its results stay in place when the save below throws.
            CostUpdateEstablishedHelper.doCalcByPurPrices("cad_batmodifyprice",costTypeId.getValue());
        }
        //更新申请单信息
        List<DynamicObject> updateBills = new ArrayList<>(toUpdates.size());
        // One batch request returns toUpdates.size() numbers, and index i picks the next one only
        // when a bill is built. Each group list gets an element before it is stored, so the
        // empty-group continue does not skip a number and bill k takes numbers[k].
        String[] numbers = CodeRuleServiceHelper.getBatchNumber("cad_costupdatenew",
                BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew"),
                null,toUpdates.size());
        int i = 0;
        // The same user and instant fill the creator, modifier and auditor fields on every bill
        // built in this call.
        Long userId = RequestContext.getOrCreate().getCurrUserId();
        Date time = TimeServiceHelper.now();
        // Keyed by bill number, so the wizard branch can hand each bill exactly the source ids
        // that generateUpdateBill placed in it, as toUpdatePKs.
        Map<String,List<Long>> billNoToSrcIds = new HashMap<>(16);
        for (Map.Entry<String,List<BatModifyCostInfo>> toUpdate : toUpdates.entrySet()) {
            List<BatModifyCostInfo> batModifyCostInfos = toUpdate.getValue();
            if(CadEmptyUtils.isEmpty(batModifyCostInfos)){
                continue;
            }
            // The id comes from DB.genLongId before saving, so the same value can be read back
            // afterwards to key the wizard or the task. The bill is created already audited (C)
            // with updatestatus N.
            DynamicObject updateBill = BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew");
            //设置单据id
            updateBill.set("id", DB.genLongId("t_cad_costupdatenew"));
            //设置生成的单据编码
            updateBill.set("billno",numbers[i]);
            //设置单据状态=已审核
            updateBill.set("billstatus","C");
            //设置核算周期
            updateBill.set("period_id",periodId);
            //设置指定维度=是
            updateBill.set("isspecifymaterial",true);
            //设置更新至当前层级=是
            updateBill.set("iscalccurlevel",true);
            //设置更新下级层级=否
            updateBill.set("isallupdate",false);
            //设置来源单据=批量修改标准成本
            updateBill.set("sourcepage","batmodifyprice");
            //设置创建人、创建日期
            updateBill.set("creator_id",userId);
            updateBill.set("createtime",time);
            //设置修改人、修改日期
            updateBill.set("modifier_id",userId);
            updateBill.set("modifytime",time);
            //设置审核人、审核日期
            updateBill.set("auditor_id",userId);
            updateBill.set("auditdate",time);
            //设置更新状态
            updateBill.set("updatestatus","N");
            //设置快速更新标志=真
            updateBill.set("isquickupdate",Boolean.TRUE);
            //设置物料组标准
            updateBill.set("matgrpstd_id",730148448254487552L);
            //记录申请单中需要更新的重复物料信息
            List<Long> srcIds = new ArrayList<>(16);
            //填充申请单单据体字段信息
            this.generateUpdateBill(updateBill, batModifyCostInfos,srcIds);
            //应对多个申请单生成的索引
            billNoToSrcIds.put(numbers[i],srcIds);
            //记录更新申请单填充信息
            updateBills.add(updateBill);
            // Advances only after a bill is added, keeping numbers[i] aligned with updateBills.
            i++;
        }
        // False when no group produced a bill, for example when the filter matched no row with a
        // valid cost-type-org mapping; nothing has been saved at this point.
        if(CadEmptyUtils.isEmpty(updateBills)){
            return false;
        }
        //加载已知引用类型的值
        BusinessDataServiceHelper.loadRefence(updateBills.toArray(new DynamicObject[0]), updateBills.get(0).getDynamicObjectType());
        // loadRefence above uses the first bill's type for the whole array, which holds because
        // every bill is a cad_costupdatenew. All bills then go through one save call, with the
        // operation variable currbizappid set to sca.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("currbizappid", "sca");
        OperationResult operateResult = OperationServiceHelper.executeOperate("save", "cad_costupdatenew", updateBills.toArray(new DynamicObject[0]), operateOption);
        // Counts the saved primary keys, treating a null key list as zero; the count feeds only
        // the log line.
        int successQty = operateResult.getSuccessPkIds() == null ? 0 : operateResult.getSuccessPkIds().size();
        logger.info("批量修改标准成本更新，保存后的更新申请：{}条", successQty);
        // Any failure aborts the whole call with the handled error text. Tasks and wizards are not
        // reached, and the currency calc already run is left as it is.
        if(!operateResult.isSuccess()){
            logger.info("批量修改标准成本更新，更新申请单保存失败。失败详情：{}",OperationResultHelper.errorMsgHandle(operateResult));
            throw new KDBizException(OperationResultHelper.errorMsgHandle(operateResult));
        }
        // In wizard mode each saved bill opens its own wizard, so several groups mean several
        // wizard calls against the same view.
        if(isUpdateWizard){
            // Maps bill id to bill number from the in-memory bills, so the source ids can then be
            // found through billNoToSrcIds.
            Map<Long,String> idnumbers = new HashMap<>(updateBills.size());
            for (DynamicObject updateBill : updateBills) {
                idnumbers.put(updateBill.getLong("id"),updateBill.getString("billno"));
            }
            for (Object updateBillItem : updateBills) {
                DynamicObject bill = (DynamicObject) updateBillItem;
                String billNo = idnumbers.get(bill.getLong("id"));
                if(CadEmptyUtils.isEmpty(billNo)){
                    logger.info("更新申请单ID：{}没有找到单据编号",bill.getLong("id"));
                    continue;
                }
                // Gives the wizard the cad_batmodifyprice ids that became entries of this bill, in
                // the order they were added.
                List<Long> srcIds = billNoToSrcIds.get(billNo);
                Map<String,Object> params = new HashMap<>();
                params.put("costUpdatePrimaryKey", Collections.singletonList(bill.getLong("id")));
                params.put("quickUpdateFlag", Boolean.TRUE);
                params.put("sourcePage", "cad_batmodifyprice");
                params.put("toUpdatePKs", srcIds);
                params.put("isPurMat",true);//设置可更新类型：物料默认标准为采购属性
                CostUpdateHelper.showUpdateWizard(view, params, bill.getLong("id"));
            }
        }else{
            // Without the wizard, one UpdateParam and one task is built per bill. A lock error or
            // an exception for one bill skips it and moves on to the next.
            for (Object updateBillItem : updateBills) {
                DynamicObject bill = (DynamicObject) updateBillItem;
                // srccosttype.id and targetcosttype.id are read through the reference objects that
                // loadRefence filled from the _id values that generateUpdateBill set.
                UpdateParam updateParam = new UpdateParam();
                // Passes the caller's request context into the task parameters; no page id is
                // given.
                updateParam.setRc(RequestContext.get());
                updateParam.setPageId(null);
                //设置快速更新标志=真
                updateParam.setQuickUpdateFlag(Boolean.TRUE);
                //设置是否更新采购值：是
                updateParam.setIsPurMat(Boolean.TRUE);
                //当前更新源成本类型
                updateParam.setSrcCostTypeId(bill.getLong("srccosttype.id"));
                //设置申请单id
                updateParam.setUpdatBillIds(Lists.newArrayList(bill.getLong("id")));
                //非跟踪号更新
                updateParam.setIsTrackUpdate(Boolean.FALSE);
                // The mutex covers only this bill's target cost type. A non-empty lock error skips
                // the bill, which stays saved with updatestatus N, and an exception is only
                // logged; neither changes the return value.
                try{
                    //检查成本类型与成本计算互斥异常
                    String lockErr = CalcMutexHelper.checkAndRequireXMutexAll("update", Collections.singleton(bill.getLong("targetcosttype.id")));
                    if (StringUtils.isNotEmpty(lockErr)) {
                        continue;
                    }
                    // Submitted through MaccThreadHelper under the CAD_COSTUPDATE task type,
                    // carrying the single bill id.
                    CostUpdateTask updateTask = new CostUpdateTask(updateParam);
                    MaccThreadHelper.execute(updateTask, MaccTaskType.CAD_COSTUPDATE);
                }catch(Exception ex){
                    logger.error("批量修改标准成本，不显示向导更新异常：" + ex.getMessage(),ex);
                }
            }
        }
        // True as soon as bills were saved, whatever happened to individual task submissions or
        // wizard calls.
        return true;
    }

    /**
     * 根据重复数据信息，自动生成更新申请单
     * */
    public boolean doUpdateByModifyCost(IFormView view,List<Long> sourceIds,Long targetCostTypeId,List<Long> attTarCostTypeIds,Long periodId,boolean isUpdateWizard){
        //更新的正常分组批量处理
        String isAttTargetCostType = CadBgParamUtils.getCadBgParamForString("isAttTargetCostType", "0");
        // When the parameter is anything but "1" (it defaults to "0" when unset), the call becomes
        // the filter overload on the given ids. targetCostTypeId and attTarCostTypeIds are then
        // ignored, and targets come from the cost-type-org mapping.
        if(!"1".equals(isAttTargetCostType)) {
            return this.doUpdateByModifyCost(view, new QFilter("id", "in", sourceIds), periodId, isUpdateWizard);
        }
        // With the parameter on, a target must be given; without one the method returns false
        // before any query or calc.
        if(CadEmptyUtils.isEmpty(targetCostTypeId)){
            return false;
        }
        //把选择的批量重复物料数据新建更新申请单、并自动重复物料更新
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", sourceIds)};
        String selectFields = "id,org,storageorg,costaccount,costtype srccosttype,material,configuredcode,tracknumber,project,wbs";
        // There is no join here: every row takes the caller's target, and all rows go into a
        // single bill.
        DataSet batModifyPriceDataSet = QueryServiceHelper.queryDataSet("BatModifyCostEditPlugin.doUpdate", "cad_batmodifyprice",
                selectFields, filters, null);
        //重复物料批量修改信息
        Long srcCostTypeId = 0L;
        List<BatModifyCostInfo> batModifyCostInfos = new ArrayList<>(10);
        // The DataSet is walked by hand; rows whose source cost type is empty are skipped and
        // contribute no entry.
        while (batModifyPriceDataSet.hasNext()) {
            Row row = batModifyPriceDataSet.next();
            if(row == null) {
                continue;
            }
            //获取源成本类型
            srcCostTypeId = row.getLong("srccosttype");
            if(CadEmptyUtils.isEmpty(srcCostTypeId)){
                continue;
            }
            //记录更新数据相关信息
            BatModifyCostInfo batModifyCostInfo = new BatModifyCostInfo();
            batModifyCostInfo.setId(row.getLong("id"));
            batModifyCostInfo.setStorageOrgId(row.getLong("storageorg"));
            batModifyCostInfo.setSrcCostTypeId(srcCostTypeId);
            batModifyCostInfo.setTarCostTypeId(targetCostTypeId);
            batModifyCostInfo.setMaterialId(row.getLong("material"));
            batModifyCostInfo.setConfiguredCodeId(row.getLong("configuredcode"));
            batModifyCostInfo.setTrackNumberId(row.getLong("tracknumber"));
            batModifyCostInfo.setProjectId(row.getLong("project"));
            batModifyCostInfo.setWbsId(row.getLong("wbs"));
            batModifyCostInfos.add(batModifyCostInfo);
        }
        //判断源->目成本类型+物料组合是否重复更新
        this.checkRepeatData(batModifyCostInfos);
        //执行采购币转综合本币
        CostUpdateEstablishedHelper.doCalcByPurPrices("cad_batmodifyprice",sourceIds);
        //自动生成更新申请单
        String billNo = CodeRuleServiceHelper.getNumber("cad_costupdatenew",
                BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew"), null);
        // By this point the duplicate check has passed across all rows. The currency calc has also
        // run over every id in sourceIds, including ids of rows skipped for an empty source cost
        // type. A single number is fetched because only one bill is built.
        Long userId = RequestContext.getOrCreate().getCurrUserId();
        Date time = TimeServiceHelper.now();
        // The header values match the filter overload's bills, and the caller's periodId goes on
        // unchanged.
        DynamicObject updateBill = BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew");
        //设置单据id
        updateBill.set("id", DB.genLongId("t_cad_costupdatenew"));
        //设置生成的单据编码
        updateBill.set("billno",billNo);
        //设置单据状态=已审核
        updateBill.set("billstatus","C");
        //设置核算周期
        updateBill.set("period_id",periodId);
        //设置指定维度=是
        updateBill.set("isspecifymaterial",true);
        //设置更新至当前层级=是
        updateBill.set("iscalccurlevel",true);
        //设置更新下级层级=否
        updateBill.set("isallupdate",false);
        //设置来源单据=批量修改标准成本
        updateBill.set("sourcepage","batmodifyprice");
        //设置创建人、创建日期
        updateBill.set("creator_id",userId);
        updateBill.set("createtime",time);
        //设置修改人、修改日期
        updateBill.set("modifier_id",userId);
        updateBill.set("modifytime",time);
        //设置审核人、审核日期
        updateBill.set("auditor_id",userId);
        updateBill.set("auditdate",time);
        //设置更新状态
        updateBill.set("updatestatus","N");
        //设置快速更新标志=真
        updateBill.set("isquickupdate",Boolean.TRUE);
        //设置物料组标准
        updateBill.set("matgrpstd_id",730148448254487552L);
        //设置附加目标成本类型
        if(!CadEmptyUtils.isEmpty(attTarCostTypeIds)) {
            // Each attached target cost type becomes one element of the attachtargetcosttype
            // collection, with its id in fbasedataid_id; attached [21, 22] gives two elements.
            DynamicObjectCollection attachTargetCostTypes = updateBill.getDynamicObjectCollection("attachtargetcosttype");
            for (Long attTarCostTypeId : attTarCostTypeIds) {
                DynamicObject dynamicObject = new DynamicObject(attachTargetCostTypes.getDynamicObjectType());
                dynamicObject.set("fbasedataid_id",attTarCostTypeId);
                attachTargetCostTypes.add(dynamicObject);
            }
            // Sets back the same collection that was obtained from the bill above.
            updateBill.set("attachtargetcosttype",attachTargetCostTypes);
        }
        //记录申请单中需要更新的重复物料信息
        List<Long> srcIds = new ArrayList<>(16);
        //填充申请单单据体字段信息
        this.generateUpdateBill(updateBill, batModifyCostInfos,srcIds);
        //加载已知引用类型的值
        BusinessDataServiceHelper.loadRefence(new DynamicObject[]{updateBill},updateBill.getDynamicObjectType());
        // The bill is saved only after generateUpdateBill has set the header source and target and
        // loadRefence has run; a failed save throws below.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("currbizappid", "sca");
        OperationResult operateResult = OperationServiceHelper.executeOperate("save", "cad_costupdatenew", new DynamicObject[]{updateBill}, operateOption);
        int successQty = operateResult.getSuccessPkIds() == null ? 0 : operateResult.getSuccessPkIds().size();
        logger.info("批量修改标准成本更新，保存后的更新申请：{}条", successQty);
        if(!operateResult.isSuccess()){
            logger.info("批量修改标准成本更新，更新申请单保存失败。失败详情：{}",OperationResultHelper.errorMsgHandle(operateResult));
            throw new KDBizException(OperationResultHelper.errorMsgHandle(operateResult));
        }
        // Non-wizard mode submits one task, and the return value reports whether the mutex step
        // let it through.
        if(!isUpdateWizard){
            UpdateParam updateParam = new UpdateParam();
            updateParam.setRc(RequestContext.get());
            updateParam.setPageId(null);
            //设置快速更新标志=真
            updateParam.setQuickUpdateFlag(Boolean.TRUE);
            //设置是否更新采购值：是
            updateParam.setIsPurMat(Boolean.TRUE);
            //当前更新源成本类型
            updateParam.setSrcCostTypeId(updateBill.getLong("srccosttype.id"));
            //设置申请单id
            updateParam.setUpdatBillIds(Lists.newArrayList(updateBill.getLong("id")));
            //非跟踪号更新
            updateParam.setIsTrackUpdate(Boolean.FALSE);
            // The mutex set holds the main target plus all attached ones, with duplicates
            // collapsing: target 9 with attached [9, 12] gives {9, 12}. A lock error returns false
            // although the bill is already saved. An exception is logged and the method still
            // returns true.
            try{
                //检查成本类型与成本计算互斥异常
                Set<Long> costTypes = new HashSet<>(10);
                costTypes.add(targetCostTypeId);
                if(!CadEmptyUtils.isEmpty(attTarCostTypeIds)) {
                    costTypes.addAll(attTarCostTypeIds);
                }
                String lockErr = CalcMutexHelper.checkAndRequireXMutexAll("update", costTypes);
                if (StringUtils.isNotEmpty(lockErr)) {
                    return false;
                }
                CostUpdateTask updateTask = new CostUpdateTask(updateParam);
                MaccThreadHelper.execute(updateTask, MaccTaskType.CAD_COSTUPDATE);
                return true;
            }catch(Exception ex){
                logger.error("批量修改标准成本，不显示向导更新异常：" + ex.getMessage(),ex);
                return true;
            }
        }else{
            // The wizard needs a bill number. If the code rule produced none, the method returns
            // false with the bill already saved.
            if(CadEmptyUtils.isEmpty(updateBill.getString("billno"))){
                logger.info("更新申请单ID：{}没有找到单据编号",updateBill.getLong("id"));
                return false;
            }
            Map<String,Object> params = new HashMap<>();
            params.put("costUpdatePrimaryKey", Collections.singletonList(updateBill.getLong("id")));
            params.put("quickUpdateFlag", Boolean.TRUE);
            params.put("sourcePage", "cad_batmodifyprice");
            // srcIds holds only ids that became entries, so it can be shorter than sourceIds when
            // rows were skipped.
            params.put("toUpdatePKs", srcIds);
            params.put("isPurMat",true);//设置可更新类型：物料默认标准为采购属性
            CostUpdateHelper.showUpdateWizard(view, params, updateBill.getLong("id"));
            return true;
        }
    }

    /**
     * 根据重复数据信息，自动生成更新申请单（同时填充更新申请单扩展字段）
     * */
    public boolean doUpdateByModifyCost(IFormView view, List<Long> sourceIds, Long targetCostTypeId, List<Long> attTarCostTypeIds, Long periodId, boolean isUpdateWizard, Map<String,Object> updateBillExtFieldsMap){
        // Unlike the overload above, this one does not fall back on the parameter. It always
        // builds one bill with the caller's target, and the parameter only decides whether
        // attached types are written to the bill. Returns false when no target is given.
        if(CadEmptyUtils.isEmpty(targetCostTypeId)){
            return false;
        }
        //把选择的批量重复物料数据新建更新申请单、并自动重复物料更新
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", sourceIds)};
        String selectFields = "id,org,storageorg,costaccount,costtype srccosttype,material,configuredcode,tracknumber,project,wbs";
        // Same query and row handling as the overload above; each row's target is the caller's
        // targetCostTypeId.
        DataSet batModifyPriceDataSet = QueryServiceHelper.queryDataSet("BatModifyCostEditPlugin.doUpdate", "cad_batmodifyprice",
                selectFields, filters, null);
        //重复物料批量修改信息
        Long srcCostTypeId = 0L;
        List<BatModifyCostInfo> batModifyCostInfos = new ArrayList<>(10);
        while (batModifyPriceDataSet.hasNext()) {
            Row row = batModifyPriceDataSet.next();
            if(row == null) {
                continue;
            }
            //获取源成本类型
            srcCostTypeId = row.getLong("srccosttype");
            if(CadEmptyUtils.isEmpty(srcCostTypeId)){
                continue;
            }
            //记录更新数据相关信息
            BatModifyCostInfo batModifyCostInfo = new BatModifyCostInfo();
            batModifyCostInfo.setId(row.getLong("id"));
            batModifyCostInfo.setStorageOrgId(row.getLong("storageorg"));
            batModifyCostInfo.setSrcCostTypeId(srcCostTypeId);
            batModifyCostInfo.setTarCostTypeId(targetCostTypeId);
            batModifyCostInfo.setMaterialId(row.getLong("material"));
            batModifyCostInfo.setConfiguredCodeId(row.getLong("configuredcode"));
            batModifyCostInfo.setTrackNumberId(row.getLong("tracknumber"));
            batModifyCostInfo.setProjectId(row.getLong("project"));
            batModifyCostInfo.setWbsId(row.getLong("wbs"));
            batModifyCostInfos.add(batModifyCostInfo);
        }
        //判断源->目成本类型+物料组合是否重复更新
        this.checkRepeatData(batModifyCostInfos);
        //执行采购币转综合本币
        CostUpdateEstablishedHelper.doCalcByPurPrices("cad_batmodifyprice",sourceIds);
        //自动生成更新申请单
        String billNo = CodeRuleServiceHelper.getNumber("cad_costupdatenew",
                BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew"), null);
        Long userId = RequestContext.getOrCreate().getCurrUserId();
        Date time = TimeServiceHelper.now();
        DynamicObject updateBill = BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew");
        //设置单据id
        updateBill.set("id", DB.genLongId("t_cad_costupdatenew"));
        //设置生成的单据编码
        updateBill.set("billno",billNo);
        //设置单据状态=已审核
        updateBill.set("billstatus","C");
        //设置核算周期
        updateBill.set("period_id",periodId);
        //设置指定维度=是
        updateBill.set("isspecifymaterial",true);
        //设置更新至当前层级=是
        updateBill.set("iscalccurlevel",true);
        //设置更新下级层级=否
        updateBill.set("isallupdate",false);
        //设置来源单据=批量修改标准成本
        updateBill.set("sourcepage","batmodifyprice");
        //设置创建人、创建日期
        updateBill.set("creator_id",userId);
        updateBill.set("createtime",time);
        //设置修改人、修改日期
        updateBill.set("modifier_id",userId);
        updateBill.set("modifytime",time);
        //设置审核人、审核日期
        updateBill.set("auditor_id",userId);
        updateBill.set("auditdate",time);
        //设置更新状态
        updateBill.set("updatestatus","N");
        //设置快速更新标志=真
        updateBill.set("isquickupdate",Boolean.TRUE);
        //设置物料组标准
        updateBill.set("matgrpstd_id",730148448254487552L);
        //是否启用多成本类型分别更新
        String isAttTargetCostType = CadBgParamUtils.getCadBgParamForString("isAttTargetCostType", "0");
        //设置附加目标成本类型
        if("1".equals(isAttTargetCostType) && !CadEmptyUtils.isEmpty(attTarCostTypeIds)) {
            // Attached types are written only when the parameter is "1" and the list is not empty.
            DynamicObjectCollection attachTargetCostTypes = updateBill.getDynamicObjectCollection("attachtargetcosttype");
            for (Long attTarCostTypeId : attTarCostTypeIds) {
                DynamicObject dynamicObject = new DynamicObject(attachTargetCostTypes.getDynamicObjectType());
                dynamicObject.set("fbasedataid_id",attTarCostTypeId);
                attachTargetCostTypes.add(dynamicObject);
            }
            updateBill.set("attachtargetcosttype",attachTargetCostTypes);
        }
        //记录申请单中需要更新的重复物料信息
        List<Long> srcIds = new ArrayList<>(16);
        //填充申请单单据体字段信息
        this.generateUpdateBill(updateBill, batModifyCostInfos,srcIds);
        //填充其他字段信息
        this.setUpdateBillExtFields(updateBill,updateBillExtFieldsMap);
        //加载已知引用类型的值
        BusinessDataServiceHelper.loadRefence(new DynamicObject[]{updateBill},updateBill.getDynamicObjectType());
        // Extension fields were applied after generateUpdateBill, so entry-level keys reach every
        // entry just added. They were also applied before loadRefence, so any _id values they set
        // are loaded along with the rest.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("currbizappid", "sca");
        OperationResult operateResult = OperationServiceHelper.executeOperate("save", "cad_costupdatenew", new DynamicObject[]{updateBill}, operateOption);
        int successQty = operateResult.getSuccessPkIds() == null ? 0 : operateResult.getSuccessPkIds().size();
        logger.info("批量修改标准成本更新，保存后的更新申请：{}条", successQty);
        if(!operateResult.isSuccess()){
            logger.info("批量修改标准成本更新，更新申请单保存失败。失败详情：{}",OperationResultHelper.errorMsgHandle(operateResult));
            throw new KDBizException(OperationResultHelper.errorMsgHandle(operateResult));
        }
        if(!isUpdateWizard){
            UpdateParam updateParam = new UpdateParam();
            updateParam.setRc(RequestContext.get());
            updateParam.setPageId(null);
            //设置快速更新标志=真
            updateParam.setQuickUpdateFlag(Boolean.TRUE);
            //设置是否更新采购值：是
            updateParam.setIsPurMat(Boolean.TRUE);
            //当前更新源成本类型
            updateParam.setSrcCostTypeId(updateBill.getLong("srccosttype.id"));
            //设置申请单id
            updateParam.setUpdatBillIds(Lists.newArrayList(updateBill.getLong("id")));
            //非跟踪号更新
            updateParam.setIsTrackUpdate(Boolean.FALSE);
            // The mutex set takes the attached ids whenever the list is non-empty. The parameter
            // checked above governs only the bill's attachtargetcosttype collection.
            try{
                //检查成本类型与成本计算互斥异常
                Set<Long> costTypes = new HashSet<>(10);
                costTypes.add(targetCostTypeId);
                if(!CadEmptyUtils.isEmpty(attTarCostTypeIds)) {
                    costTypes.addAll(attTarCostTypeIds);
                }
                String lockErr = CalcMutexHelper.checkAndRequireXMutexAll("update", costTypes);
                if (StringUtils.isNotEmpty(lockErr)) {
                    return false;
                }
                CostUpdateTask updateTask = new CostUpdateTask(updateParam);
                MaccThreadHelper.execute(updateTask, MaccTaskType.CAD_COSTUPDATE);
                return true;
            }catch(Exception ex){
                logger.error("批量修改标准成本，不显示向导更新异常：" + ex.getMessage(),ex);
                return true;
            }
        }else{
            // The wizard branch matches the overload above: it returns false, with the bill saved,
            // when no number was produced.
            if(CadEmptyUtils.isEmpty(updateBill.getString("billno"))){
                logger.info("更新申请单ID：{}没有找到单据编号",updateBill.getLong("id"));
                return false;
            }
            Map<String,Object> params = new HashMap<>();
            params.put("costUpdatePrimaryKey", Collections.singletonList(updateBill.getLong("id")));
            params.put("quickUpdateFlag", Boolean.TRUE);
            params.put("sourcePage", "cad_batmodifyprice");
            params.put("toUpdatePKs", srcIds);
            params.put("isPurMat",true);//设置可更新类型：物料默认标准为采购属性
            CostUpdateHelper.showUpdateWizard(view, params, updateBill.getLong("id"));
            return true;
        }
    }

    /**
     * 审核物料成本界面修改标准成本自动保存更新申请单并发起更新
     * */
    public boolean doQuicklyUpdateByPurPrice(IFormView view, List<Long> srcIds,Long targetCostTypeId,Long periodId,boolean isUpdateWizard){
        //获取物料成本改价
        QFilter[] filters = new QFilter[]{
                new QFilter("id","in",srcIds)
        };
        // Reads only costtype and material from the cad_purprices rows named by srcIds. An empty
        // result returns false before a number is taken or anything is saved.
        DynamicObjectCollection purPrices = QueryServiceHelper.query("cad_purprices",
                "costtype,material", filters);
        if(CadEmptyUtils.isEmpty(purPrices)){
            return false;
        }
        Long userId = RequestContext.getOrCreate().getCurrUserId();
        Date time = TimeServiceHelper.now();
        //自动生成更新申请单
        String billNo = CodeRuleServiceHelper.getNumber("cad_costupdatenew",
                BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew"), null);
        // Unlike the batch paths, the target goes straight onto the header and no sourcepage is
        // set; entries carry only the material.
        DynamicObject updateBill = BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew");
        //设置单据id
        updateBill.set("id", DB.genLongId("t_cad_costupdatenew"));
        //设置生成的单据编码
        updateBill.set("billno",billNo);
        //设置单据状态=已审核
        updateBill.set("billstatus","C");
        //设置核算周期
        updateBill.set("period_id",periodId);
        //设置指定维度=是
        updateBill.set("isspecifymaterial",true);
        //设置更新至当前层级=是
        updateBill.set("iscalccurlevel",true);
        //设置更新下级层级=否
        updateBill.set("isallupdate",false);
        //设置创建人、创建日期
        updateBill.set("creator_id",userId);
        updateBill.set("createtime",time);
        //设置修改人、修改日期
        updateBill.set("modifier_id",userId);
        updateBill.set("modifytime",time);
        //设置审核人、审核日期
        updateBill.set("auditor_id",userId);
        updateBill.set("auditdate",time);
        //设置快速更新标志=真
        updateBill.set("isquickupdate",Boolean.TRUE);
        //设置目标成本类型
        updateBill.set("targetcosttype_id",targetCostTypeId);
        //设置更新状态
        updateBill.set("updatestatus","N");
        //设置物料组标准
        updateBill.set("matgrpstd_id",730148448254487552L);
        //填充单据体信息
        Long srcCostTypeId = 0L;
        // One entry per price row. srcCostTypeId ends as the last row's costtype and goes on the
        // header, so rows with cost types 5, 5, 6 give entries for all three materials and header
        // source 6. A material on two rows gets two entries, since no duplicate check runs here.
        for (DynamicObject purPrice : purPrices) {
            srcCostTypeId = purPrice.getLong("costtype");
            //给单据体字段赋值
            DynamicObjectCollection entrys = updateBill.getDynamicObjectCollection("entryentity");
            DynamicObject entry = entrys.addNew();
            entry.set("material_id", purPrice.getLong("material"));
        }
        //设置申请单源成本类型
        updateBill.set("srccosttype_id",srcCostTypeId);
        //加载已知引用类型的值
        BusinessDataServiceHelper.loadRefence(new DynamicObject[]{updateBill},updateBill.getDynamicObjectType());
        // Saved with the same option and failure handling as the batch paths.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("currbizappid", "sca");
        OperationResult operateResult = OperationServiceHelper.executeOperate("save", "cad_costupdatenew", new DynamicObject[]{updateBill}, operateOption);
        int successQty = operateResult.getSuccessPkIds() == null ? 0 : operateResult.getSuccessPkIds().size();
        logger.info("物料标准价目表更新，保存后的更新申请：{}条", successQty);
        if(!operateResult.isSuccess()){
            logger.info("物料标准价目表更新，更新申请单保存失败。失败详情：{}",OperationResultHelper.errorMsgHandle(operateResult));
            throw new KDBizException(OperationResultHelper.errorMsgHandle(operateResult));
        }
        //执行采购币转综合本币
        CostUpdateEstablishedHelper.doCalcByPurPrices("cad_purprices",srcIds);
        // The currency calc on cad_purprices runs only after a successful save, so a failed save
        // leaves the prices uncalculated. The batch paths use the opposite order, running the calc
        // before the save.
        Long updateBillId = updateBill.getLong("id");
        // The task is marked as quick, purchase-material, non-configuration and non-tracking, and
        // gets the last row's source cost type.
        if(!isUpdateWizard){
            UpdateParam updateParam = new UpdateParam();
            updateParam.setRc(RequestContext.get());
            updateParam.setPageId(null);
            //设置快速更新标志=真
            updateParam.setQuickUpdateFlag(Boolean.TRUE);
            //设置是否更新采购值：是
            updateParam.setIsPurMat(Boolean.TRUE);
            //当前更新源成本类型
            updateParam.setSrcCostTypeId(srcCostTypeId);
            //设置申请单id
            updateParam.setUpdatBillIds(Lists.newArrayList(updateBillId));
            //非配置更新
            updateParam.setIsConfigUpdate(Boolean.FALSE);
            //非跟踪号更新
            updateParam.setIsTrackUpdate(Boolean.FALSE);
            // Locks only the target cost type. A lock error returns false with the bill saved; an
            // exception is logged at info level and the method returns true.
            try{
                //检查成本类型与成本计算互斥异常
                String lockErr = CalcMutexHelper.checkAndRequireXMutexAll("update", Collections.singleton(targetCostTypeId));
                if (StringUtils.isNotEmpty(lockErr)) {
                    return false;
                }
                CostUpdateTask updateTask = new CostUpdateTask(updateParam);
                MaccThreadHelper.execute(updateTask, MaccTaskType.CAD_COSTUPDATE);
                return true;
            }catch(Exception ex){
                logger.info("物料标准价目表快速更新，不显示向导更新异常：" + ex.getMessage(),ex);
                return true;
            }
        }else{
            // The wizard gets the caller's cad_purprices ids as toUpdatePKs, together with the
            // quick and purchase-material flags.
            Map<String,Object> params = new HashMap<>();
            params.put("costUpdatePrimaryKey", Collections.singletonList(updateBillId));
            params.put("quickUpdateFlag", true);
            params.put("sourcePage", "cad_batmodifyprice");
            params.put("toUpdatePKs", srcIds);
            params.put("isPurMat",true);//设置可更新类型：物料默认标准为采购属性
            CostUpdateHelper.showUpdateWizard(view, params, updateBillId);
            return true;
        }
    }

    /**
     * 审核物料成本界面修改标准成本自动保存更新申请单并发起更新（含附加目标成本类型）
     * */
    public boolean doQuicklyUpdateByPurPrice(IFormView view, List<Long> srcIds, Long targetCostTypeId, List<Long> attTarCostTypeIds, Long periodId, boolean isUpdateWizard){
        //是否启用多成本类型分别更新
        String isAttTargetCostType = CadBgParamUtils.getCadBgParamForString("isAttTargetCostType", "0");
        // With the parameter off (default "0"), the call falls back to the overload without
        // attached types. With it on, the bill carries the attached types and the mutex covers
        // them too.
        if(!"1".equals(isAttTargetCostType)){
            return this.doQuicklyUpdateByPurPrice(view,srcIds,targetCostTypeId,periodId,isUpdateWizard);
        }
        //获取物料成本改价
        QFilter[] filters = new QFilter[]{
                new QFilter("id","in",srcIds)
        };
        // Same query and empty-result exit as the simpler overload.
        DynamicObjectCollection purPrices = QueryServiceHelper.query("cad_purprices",
                "costtype,material", filters);
        if(CadEmptyUtils.isEmpty(purPrices)){
            return false;
        }
        Long userId = RequestContext.getOrCreate().getCurrUserId();
        Date time = TimeServiceHelper.now();
        //自动生成更新申请单
        String billNo = CodeRuleServiceHelper.getNumber("cad_costupdatenew",
                BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew"), null);
        DynamicObject updateBill = BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew");
        //设置单据id
        updateBill.set("id", DB.genLongId("t_cad_costupdatenew"));
        //设置生成的单据编码
        updateBill.set("billno",billNo);
        //设置单据状态=已审核
        updateBill.set("billstatus","C");
        //设置核算周期
        updateBill.set("period_id",periodId);
        //设置指定维度=是
        updateBill.set("isspecifymaterial",true);
        //设置更新至当前层级=是
        updateBill.set("iscalccurlevel",true);
        //设置更新下级层级=否
        updateBill.set("isallupdate",false);
        //设置创建人、创建日期
        updateBill.set("creator_id",userId);
        updateBill.set("createtime",time);
        //设置修改人、修改日期
        updateBill.set("modifier_id",userId);
        updateBill.set("modifytime",time);
        //设置审核人、审核日期
        updateBill.set("auditor_id",userId);
        updateBill.set("auditdate",time);
        //设置快速更新标志=真
        updateBill.set("isquickupdate",Boolean.TRUE);
        //设置目标成本类型
        updateBill.set("targetcosttype_id",targetCostTypeId);
        //设置更新状态
        updateBill.set("updatestatus","N");
        //设置物料组标准
        updateBill.set("matgrpstd_id",730148448254487552L);
        //填充单据体信息
        Long srcCostTypeId = 0L;
        // Builds the material entries and the last-row source type exactly as the simpler overload
        // does.
        for (DynamicObject purPrice : purPrices) {
            srcCostTypeId = purPrice.getLong("costtype");
            //给单据体字段赋值
            DynamicObjectCollection entrys = updateBill.getDynamicObjectCollection("entryentity");
            DynamicObject entry = entrys.addNew();
            entry.set("material_id", purPrice.getLong("material"));
        }
        //设置附加目标成本类型
        if(!CadEmptyUtils.isEmpty(attTarCostTypeIds)) {
            // Attached types are written after the entries and before the source type header, each
            // id as one fbasedataid_id element.
            DynamicObjectCollection attachTargetCostTypes = updateBill.getDynamicObjectCollection("attachtargetcosttype");
            for (Long attTarCostTypeId : attTarCostTypeIds) {
                DynamicObject dynamicObject = new DynamicObject(attachTargetCostTypes.getDynamicObjectType());
                dynamicObject.set("fbasedataid_id",attTarCostTypeId);
                attachTargetCostTypes.add(dynamicObject);
            }
            updateBill.set("attachtargetcosttype",attachTargetCostTypes);
        }
        //设置申请单源成本类型
        updateBill.set("srccosttype_id",srcCostTypeId);
        //加载已知引用类型的值
        BusinessDataServiceHelper.loadRefence(new DynamicObject[]{updateBill},updateBill.getDynamicObjectType());
        // The save, the failure exception and then the currency calc follow the same order as in
        // the simpler overload.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("currbizappid", "sca");
        OperationResult operateResult = OperationServiceHelper.executeOperate("save", "cad_costupdatenew", new DynamicObject[]{updateBill}, operateOption);
        int successQty = operateResult.getSuccessPkIds() == null ? 0 : operateResult.getSuccessPkIds().size();
        logger.info("物料标准价目表更新，保存后的更新申请：{}条", successQty);
        if(!operateResult.isSuccess()){
            logger.info("物料标准价目表更新，更新申请单保存失败。失败详情：{}",OperationResultHelper.errorMsgHandle(operateResult));
            throw new KDBizException(OperationResultHelper.errorMsgHandle(operateResult));
        }
        //执行采购币转综合本币
        CostUpdateEstablishedHelper.doCalcByPurPrices("cad_purprices",srcIds);
        Long updateBillId = updateBill.getLong("id");
        if(!isUpdateWizard){
            UpdateParam updateParam = new UpdateParam();
            updateParam.setRc(RequestContext.get());
            updateParam.setPageId(null);
            //设置快速更新标志=真
            updateParam.setQuickUpdateFlag(Boolean.TRUE);
            //设置是否更新采购值：是
            updateParam.setIsPurMat(Boolean.TRUE);
            //当前更新源成本类型
            updateParam.setSrcCostTypeId(srcCostTypeId);
            //设置申请单id
            updateParam.setUpdatBillIds(Lists.newArrayList(updateBillId));
            //非配置更新
            updateParam.setIsConfigUpdate(Boolean.FALSE);
            //非跟踪号更新
            updateParam.setIsTrackUpdate(Boolean.FALSE);
            // Locks the target together with the attached types; target 9 with attached [12, 13]
            // gives {9, 12, 13}.
            try{
                //检查成本类型与成本计算互斥异常
                Set<Long> costTypes = new HashSet<>(10);
                costTypes.add(targetCostTypeId);
                if(!CadEmptyUtils.isEmpty(attTarCostTypeIds)) {
                    costTypes.addAll(attTarCostTypeIds);
                }
                String lockErr = CalcMutexHelper.checkAndRequireXMutexAll("update", costTypes);
                if (StringUtils.isNotEmpty(lockErr)) {
                    return false;
                }
                CostUpdateTask updateTask = new CostUpdateTask(updateParam);
                MaccThreadHelper.execute(updateTask, MaccTaskType.CAD_COSTUPDATE);
                return true;
            }catch(Exception ex){
                logger.info("物料标准价目表快速更新，不显示向导更新异常：" + ex.getMessage(),ex);
                return true;
            }
        }else{
            // The wizard parameters do not mention attached types; the wizard sees them only
            // through the saved bill.
            Map<String,Object> params = new HashMap<>();
            params.put("costUpdatePrimaryKey", Collections.singletonList(updateBillId));
            params.put("quickUpdateFlag", true);
            params.put("sourcePage", "cad_batmodifyprice");
            params.put("toUpdatePKs", srcIds);
            params.put("isPurMat",true);//设置可更新类型：物料默认标准为采购属性
            CostUpdateHelper.showUpdateWizard(view, params, updateBillId);
            return true;
        }
    }

    /**
     * 审核物料成本界面修改标准成本自动保存更新申请单并发起更新（同时填充更新申请单扩展字段）
     * */
    public boolean doQuicklyUpdateByPurPrice(IFormView view, List<Long> srcIds, Long targetCostTypeId, List<Long> attTarCostTypeIds, Long periodId, boolean isUpdateWizard, Map<String,Object> updateBillExtFieldsMap){
        //获取物料成本改价
        QFilter[] filters = new QFilter[]{
                new QFilter("id","in",srcIds)
        };
        // Builds one bill whatever the parameter says. The parameter only gates the attached
        // collection, and extension fields from updateBillExtFieldsMap are applied last.
        DynamicObjectCollection purPrices = QueryServiceHelper.query("cad_purprices",
                "costtype,material", filters);
        if(CadEmptyUtils.isEmpty(purPrices)){
            return false;
        }
        Long userId = RequestContext.getOrCreate().getCurrUserId();
        Date time = TimeServiceHelper.now();
        //自动生成更新申请单
        String billNo = CodeRuleServiceHelper.getNumber("cad_costupdatenew",
                BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew"), null);
        DynamicObject updateBill = BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew");
        //设置单据id
        updateBill.set("id", DB.genLongId("t_cad_costupdatenew"));
        //设置生成的单据编码
        updateBill.set("billno",billNo);
        //设置单据状态=已审核
        updateBill.set("billstatus","C");
        //设置核算周期
        updateBill.set("period_id",periodId);
        //设置指定维度=是
        updateBill.set("isspecifymaterial",true);
        //设置更新至当前层级=是
        updateBill.set("iscalccurlevel",true);
        //设置更新下级层级=否
        updateBill.set("isallupdate",false);
        //设置创建人、创建日期
        updateBill.set("creator_id",userId);
        updateBill.set("createtime",time);
        //设置修改人、修改日期
        updateBill.set("modifier_id",userId);
        updateBill.set("modifytime",time);
        //设置审核人、审核日期
        updateBill.set("auditor_id",userId);
        updateBill.set("auditdate",time);
        //设置快速更新标志=真
        updateBill.set("isquickupdate",Boolean.TRUE);
        //设置目标成本类型
        updateBill.set("targetcosttype_id",targetCostTypeId);
        //设置更新状态
        updateBill.set("updatestatus","N");
        //设置物料组标准
        updateBill.set("matgrpstd_id",730148448254487552L);
        //填充单据体信息
        Long srcCostTypeId = 0L;
        // As in the other purchase overloads, entries carry the material only and the header
        // source type is the last row's.
        for (DynamicObject purPrice : purPrices) {
            srcCostTypeId = purPrice.getLong("costtype");
            //给单据体字段赋值
            DynamicObjectCollection entrys = updateBill.getDynamicObjectCollection("entryentity");
            DynamicObject entry = entrys.addNew();
            entry.set("material_id", purPrice.getLong("material"));
        }
        //是否启用多成本类型分别更新
        String isAttTargetCostType = CadBgParamUtils.getCadBgParamForString("isAttTargetCostType", "0");
        //设置附加目标成本类型
        if("1".equals(isAttTargetCostType) && !CadEmptyUtils.isEmpty(attTarCostTypeIds)) {
            // Attached types are written only when the parameter is "1" and the list is non-empty.
            DynamicObjectCollection attachTargetCostTypes = updateBill.getDynamicObjectCollection("attachtargetcosttype");
            for (Long attTarCostTypeId : attTarCostTypeIds) {
                DynamicObject dynamicObject = new DynamicObject(attachTargetCostTypes.getDynamicObjectType());
                dynamicObject.set("fbasedataid_id",attTarCostTypeId);
                attachTargetCostTypes.add(dynamicObject);
            }
            updateBill.set("attachtargetcosttype",attachTargetCostTypes);
        }
        //设置申请单源成本类型
        updateBill.set("srccosttype_id",srcCostTypeId);
        //设置其他字段信息
        this.setUpdateBillExtFields(updateBill,updateBillExtFieldsMap);
        //加载已知引用类型的值
        BusinessDataServiceHelper.loadRefence(new DynamicObject[]{updateBill},updateBill.getDynamicObjectType());
        // Extension fields are set after srccosttype_id, so a header key such as srccosttype in
        // the map can replace the last row's value. loadRefence then loads whatever ended up
        // there.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("currbizappid", "sca");
        OperationResult operateResult = OperationServiceHelper.executeOperate("save", "cad_costupdatenew", new DynamicObject[]{updateBill}, operateOption);
        int successQty = operateResult.getSuccessPkIds() == null ? 0 : operateResult.getSuccessPkIds().size();
        logger.info("物料标准价目表更新，保存后的更新申请：{}条", successQty);
        if(!operateResult.isSuccess()){
            logger.info("物料标准价目表更新，更新申请单保存失败。失败详情：{}",OperationResultHelper.errorMsgHandle(operateResult));
            throw new KDBizException(OperationResultHelper.errorMsgHandle(operateResult));
        }
        //执行采购币转综合本币
        CostUpdateEstablishedHelper.doCalcByPurPrices("cad_purprices",srcIds);
        // From here on the flow matches the overload above, including the mutex over the target
        // plus the attached types.
        Long updateBillId = updateBill.getLong("id");
        if(!isUpdateWizard){
            UpdateParam updateParam = new UpdateParam();
            updateParam.setRc(RequestContext.get());
            updateParam.setPageId(null);
            //设置快速更新标志=真
            updateParam.setQuickUpdateFlag(Boolean.TRUE);
            //设置是否更新采购值：是
            updateParam.setIsPurMat(Boolean.TRUE);
            //当前更新源成本类型
            updateParam.setSrcCostTypeId(srcCostTypeId);
            //设置申请单id
            updateParam.setUpdatBillIds(Lists.newArrayList(updateBillId));
            //非配置更新
            updateParam.setIsConfigUpdate(Boolean.FALSE);
            //非跟踪号更新
            updateParam.setIsTrackUpdate(Boolean.FALSE);
            // The mutex set takes the attached ids whenever the list is non-empty, independent of
            // the parameter.
            try{
                //检查成本类型与成本计算互斥异常
                Set<Long> costTypes = new HashSet<>(10);
                costTypes.add(targetCostTypeId);
                if(!CadEmptyUtils.isEmpty(attTarCostTypeIds)) {
                    costTypes.addAll(attTarCostTypeIds);
                }
                String lockErr = CalcMutexHelper.checkAndRequireXMutexAll("update", costTypes);
                if (StringUtils.isNotEmpty(lockErr)) {
                    return false;
                }
                CostUpdateTask updateTask = new CostUpdateTask(updateParam);
                MaccThreadHelper.execute(updateTask, MaccTaskType.CAD_COSTUPDATE);
                return true;
            }catch(Exception ex){
                logger.info("物料标准价目表快速更新，不显示向导更新异常：" + ex.getMessage(),ex);
                return true;
            }
        }else{
            Map<String,Object> params = new HashMap<>();
            params.put("costUpdatePrimaryKey", Collections.singletonList(updateBillId));
            params.put("quickUpdateFlag", true);
            params.put("sourcePage", "cad_batmodifyprice");
            params.put("toUpdatePKs", srcIds);
            params.put("isPurMat",true);//设置可更新类型：物料默认标准为采购属性
            CostUpdateHelper.showUpdateWizard(view, params, updateBillId);
            return true;
        }
    }

    /**
     * 外协标准价目表更新：按目标成本类型及附加目标成本类型复制外协价格
     * */
    public boolean doQuicklyUpdateByOutPrice(IFormView view,List<Long> srcIds,Long targetCostTypeId,List<Long> attTarCostTypeIds,Long periodId,boolean isUpdateWizard){
        //是否启用多成本类型分别更新
        String isAttTargetCostType = CadBgParamUtils.getCadBgParamForString("isAttTargetCostType", "0");
        //获取外协标准价目表
        QFilter[] filters = new QFilter[]{
                new QFilter("id","in",srcIds)
        };
        // Copies outsourcing prices for the target cost type through
        // CostUpdateEstablishedHelper.copyOutSourcePrice. When the parameter is "1", it does the
        // same for each attached type. No save operation, task or wizard is started here.
        DynamicObjectCollection outPrices = QueryServiceHelper.query("cad_outsourceprice",
                "costtype,material", filters);
        // An empty query result returns false before a number is taken.
        if(CadEmptyUtils.isEmpty(outPrices)){
            return false;
        }
        Long userId = RequestContext.getOrCreate().getCurrUserId();
        Date time = TimeServiceHelper.now();
        //自动生成更新申请单
        String billNo = CodeRuleServiceHelper.getNumber("cad_costupdatenew",
                BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew"), null);
        // The bill is filled with header values and one material entry per outsourcing price row,
        // and then serves as input to the copy calls below.
        DynamicObject updateBill = BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew");
        //设置生成的单据编码
        updateBill.set("billno",billNo);
        //设置单据状态=已审核
        updateBill.set("billstatus","C");
        //设置核算周期
        updateBill.set("period_id",periodId);
        //设置指定维度=是
        updateBill.set("isspecifymaterial",true);
        //设置更新至当前层级=是
        updateBill.set("iscalccurlevel",true);
        //设置更新下级层级=否
        updateBill.set("isallupdate",false);
        //设置创建人、创建日期
        updateBill.set("creator_id",userId);
        updateBill.set("createtime",time);
        //设置修改人、修改日期
        updateBill.set("modifier_id",userId);
        updateBill.set("modifytime",time);
        //设置审核人、审核日期
        updateBill.set("auditor_id",userId);
        updateBill.set("auditdate",time);
        //设置快速更新标志=真
        updateBill.set("isquickupdate",Boolean.TRUE);
        //设置目标成本类型
        updateBill.set("targetcosttype_id",targetCostTypeId);
        //设置更新状态
        updateBill.set("updatestatus","N");
        //设置物料组标准
        updateBill.set("matgrpstd_id",730148448254487552L);
        //填充单据体信息
        Long srcCostTypeId = 0L;
        // srcCostTypeId ends as the last row's costtype and goes onto the header as the source
        // type.
        for (DynamicObject purPrice : outPrices) {
            srcCostTypeId = purPrice.getLong("costtype");
            //给单据体字段赋值
            DynamicObjectCollection entrys = updateBill.getDynamicObjectCollection("entryentity");
            DynamicObject entry = entrys.addNew();
            entry.set("material_id", purPrice.getLong("material"));
        }
        //设置申请单源成本类型
        updateBill.set("srccosttype_id",srcCostTypeId);
        //获取生效日期
        Date effectTime = TimeServiceHelper.now();
        // The effective date defaults to now. When a period is given and CostUpdateHelper returns
        // the string "true" for the target cost type, the period's start time replaces it. For
        // example, period 100 makes effectTime the first of the two dates returned for period 100.
        if(!CadEmptyUtils.isEmpty(periodId) && Boolean.TRUE.toString().equals(CostUpdateHelper.getIsUpdateByPeriod(Long.parseLong(targetCostTypeId.toString())))){
            // A null result, or one without exactly two dates, returns false before anything is
            // copied.
            Date[] dates = PeriodHelper.getPeriodStartAndEndTime(periodId);
            if(dates == null || dates.length != 2){
                return false;
            }
            effectTime = dates[0];
        }
        //加载已知引用类型的值
        BusinessDataServiceHelper.loadRefence(new DynamicObject[]{updateBill},updateBill.getDynamicObjectType());
        // Each copy receives its own HashSet of srcIds, null as the third argument, and the
        // effective date found above.
        CostUpdateEstablishedHelper.copyOutSourcePrice(updateBill,new HashSet<>(srcIds),null,effectTime);
        //附加目标成本
        if(!CadEmptyUtils.isEmpty(attTarCostTypeIds) && "1".equals(isAttTargetCostType)){
            // Attached types are processed only when the list is non-empty and the parameter is
            // "1", and each one reuses the same bill.
            for (Long attTarCostTypeId : attTarCostTypeIds) {
                // Swapping targetcosttype_id and reloading references points the next copy at the
                // attached type. After the loop the bill's target is the last attached id, so
                // attached [12, 13] leaves 13.
                updateBill.set("targetcosttype_id", attTarCostTypeId);
                //加载已知引用类型的值
                BusinessDataServiceHelper.loadRefence(new DynamicObject[]{updateBill}, updateBill.getDynamicObjectType());
                CostUpdateEstablishedHelper.copyOutSourcePrice(updateBill, new HashSet<>(srcIds), null, effectTime);
            }
        }
        // True once the copies have been made, including when there were no attached types to
        // process.
        return true;
    }

    /**
     * 审核物料成本信息界面更新标准成本自动保存更新申请单并发起更新（根据是否显示更新向导）
     * */
    public boolean doUpdateByMatCostInfo(IFormView view,List<Long> srcIds,Long targetCostTypeId,Long periodId,boolean isUpdateWizard){
        // Builds one bill from cad_matcostinfo rows: one material entry each, header source from
        // the last row, target from the caller. Unlike the purchase paths, it sets no
        // isquickupdate on the bill, passes false quick and purchase-material flags to the task
        // and wizard, and runs no currency calc.
        QFilter[] filters = new QFilter[]{
                new QFilter("id","in",srcIds)
        };
        // An empty result returns false before numbering or saving.
        DynamicObjectCollection matCosts = QueryServiceHelper.query("cad_matcostinfo",
                "costtype,material", filters);
        if(CadEmptyUtils.isEmpty(matCosts)){
            return false;
        }
        Long userId = RequestContext.getOrCreate().getCurrUserId();
        Date time = TimeServiceHelper.now();
        //自动生成更新申请单
        String billNo = CodeRuleServiceHelper.getNumber("cad_costupdatenew",
                BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew"), null);
        // The header matches the purchase paths minus isquickupdate. The id is fixed before save
        // so the task or wizard can use it.
        DynamicObject updateBill = BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew");
        //设置单据id
        updateBill.set("id", DB.genLongId("t_cad_costupdatenew"));
        //设置生成的单据编码
        updateBill.set("billno",billNo);
        //设置单据状态=已审核
        updateBill.set("billstatus","C");
        //设置核算周期
        updateBill.set("period_id",periodId);
        //设置指定维度=是
        updateBill.set("isspecifymaterial",true);
        //设置更新至当前层级=是
        updateBill.set("iscalccurlevel",true);
        //设置更新下级层级=否
        updateBill.set("isallupdate",false);
        //设置创建人、创建日期
        updateBill.set("creator_id",userId);
        updateBill.set("createtime",time);
        //设置修改人、修改日期
        updateBill.set("modifier_id",userId);
        updateBill.set("modifytime",time);
        //设置审核人、审核日期
        updateBill.set("auditor_id",userId);
        updateBill.set("auditdate",time);
        //设置目标成本类型
        updateBill.set("targetcosttype_id",targetCostTypeId);
        //设置更新状态
        updateBill.set("updatestatus","N");
        //设置物料组标准
        updateBill.set("matgrpstd_id",730148448254487552L);
        //填充单据体信息
        Long srcCostTypeId = 0L;
        // Rows with cost types 5 and 6 give two entries and header source 6.
        for (DynamicObject purPrice : matCosts) {
            srcCostTypeId = purPrice.getLong("costtype");
            //给单据体字段赋值
            DynamicObjectCollection entrys = updateBill.getDynamicObjectCollection("entryentity");
            DynamicObject entry = entrys.addNew();
            entry.set("material_id", purPrice.getLong("material"));
        }
        //设置申请单源成本类型
        updateBill.set("srccosttype_id",srcCostTypeId);
        //加载已知引用类型的值
        BusinessDataServiceHelper.loadRefence(new DynamicObject[]{updateBill},updateBill.getDynamicObjectType());
        // Saved with currbizappid set to sca; a failed save throws with the handled message.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("currbizappid", "sca");
        OperationResult operateResult = OperationServiceHelper.executeOperate("save", "cad_costupdatenew", new DynamicObject[]{updateBill}, operateOption);
        int successQty = operateResult.getSuccessPkIds() == null ? 0 : operateResult.getSuccessPkIds().size();
        logger.info("物料成本信息更新，保存后的更新申请：{}条", successQty);
        if(!operateResult.isSuccess()){
            logger.info("物料成本信息更新，更新申请单保存失败。失败详情：{}",OperationResultHelper.errorMsgHandle(operateResult));
            throw new KDBizException(OperationResultHelper.errorMsgHandle(operateResult));
        }
        Long updateBillId = updateBill.getLong("id");
        // Non-wizard mode submits one task with quick update and purchase-material both off.
        if(!isUpdateWizard){
            UpdateParam updateParam = new UpdateParam();
            updateParam.setRc(RequestContext.get());
            updateParam.setPageId(null);
            //设置快速更新标志=否
            updateParam.setQuickUpdateFlag(Boolean.FALSE);
            //设置是否更新采购值：否
            updateParam.setIsPurMat(Boolean.FALSE);
            //当前更新源成本类型
            updateParam.setSrcCostTypeId(srcCostTypeId);
            //设置申请单id
            updateParam.setUpdatBillIds(Lists.newArrayList(updateBillId));
            //非配置更新
            updateParam.setIsConfigUpdate(Boolean.FALSE);
            //非跟踪号更新
            updateParam.setIsTrackUpdate(Boolean.FALSE);
            // Locks only the target. A lock error returns false with the bill saved; an exception
            // is logged at error level and the method returns true.
            try{
                String lockErr = CalcMutexHelper.checkAndRequireXMutexAll("update", Collections.singleton(targetCostTypeId));
                if (StringUtils.isNotEmpty(lockErr)) {
                    return false;
                }
                CostUpdateTask updateTask = new CostUpdateTask(updateParam);
                MaccThreadHelper.execute(updateTask, MaccTaskType.CAD_COSTUPDATE);
                return true;
            }catch(Exception ex){
                logger.error("物料成本信息更新，不显示向导更新异常：" + ex.getMessage(),ex);
                return true;
            }
        }else{
            // The wizard gets only the bill id and the two false flags; no sourcePage or
            // toUpdatePKs are passed on this path.
            Map<String,Object> params = new HashMap<>();
            params.put("costUpdatePrimaryKey", Collections.singletonList(updateBillId));
            params.put("quickUpdateFlag", false);
            params.put("isPurMat",false);//设置可更新类型：非采购属性
            CostUpdateHelper.showUpdateWizard(view, params, updateBillId);
            return true;
        }
    }

    /**
     * 审核物料成本信息界面修改标准成本自动保存更新申请单并发起更新（含附加目标成本类型）
     * */
    public boolean doUpdateByMatCostInfo(IFormView view, List<Long> srcIds, Long targetCostTypeId, List<Long> attTarCostTypeIds, Long periodId, boolean isUpdateWizard){
        //是否启用多成本类型分别更新
        String isAttTargetCostType = CadBgParamUtils.getCadBgParamForString("isAttTargetCostType", "0");
        // With the parameter off (default "0"), the call falls back to the simpler overload. With
        // it on, attached types go onto the bill and into the mutex set.
        if(!"1".equals(isAttTargetCostType)){
            return this.doUpdateByMatCostInfo(view,srcIds,targetCostTypeId,periodId,isUpdateWizard);
        }
        QFilter[] filters = new QFilter[]{
                new QFilter("id","in",srcIds)
        };
        // Same query and empty-result exit as the simpler overload.
        DynamicObjectCollection matCosts = QueryServiceHelper.query("cad_matcostinfo",
                "costtype,material", filters);
        if(CadEmptyUtils.isEmpty(matCosts)){
            return false;
        }
        Long userId = RequestContext.getOrCreate().getCurrUserId();
        Date time = TimeServiceHelper.now();
        //自动生成更新申请单
        String billNo = CodeRuleServiceHelper.getNumber("cad_costupdatenew",
                BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew"), null);
        DynamicObject updateBill = BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew");
        //设置单据id
        updateBill.set("id", DB.genLongId("t_cad_costupdatenew"));
        //设置生成的单据编码
        updateBill.set("billno",billNo);
        //设置单据状态=已审核
        updateBill.set("billstatus","C");
        //设置核算周期
        updateBill.set("period_id",periodId);
        //设置指定维度=是
        updateBill.set("isspecifymaterial",true);
        //设置更新至当前层级=是
        updateBill.set("iscalccurlevel",true);
        //设置更新下级层级=否
        updateBill.set("isallupdate",false);
        //设置创建人、创建日期
        updateBill.set("creator_id",userId);
        updateBill.set("createtime",time);
        //设置修改人、修改日期
        updateBill.set("modifier_id",userId);
        updateBill.set("modifytime",time);
        //设置审核人、审核日期
        updateBill.set("auditor_id",userId);
        updateBill.set("auditdate",time);
        //设置目标成本类型
        updateBill.set("targetcosttype_id",targetCostTypeId);
        //设置更新状态
        updateBill.set("updatestatus","N");
        //设置物料组标准
        updateBill.set("matgrpstd_id",730148448254487552L);
        //填充单据体信息
        Long srcCostTypeId = 0L;
        // Entries and the header source type are built as in the simpler overload.
        for (DynamicObject purPrice : matCosts) {
            srcCostTypeId = purPrice.getLong("costtype");
            //给单据体字段赋值
            DynamicObjectCollection entrys = updateBill.getDynamicObjectCollection("entryentity");
            DynamicObject entry = entrys.addNew();
            entry.set("material_id", purPrice.getLong("material"));
        }
        //设置附加目标成本类型
        if(!CadEmptyUtils.isEmpty(attTarCostTypeIds)) {
            // One fbasedataid_id element per attached id, written before the header source type.
            DynamicObjectCollection attachTargetCostTypes = updateBill.getDynamicObjectCollection("attachtargetcosttype");
            for (Long attTarCostTypeId : attTarCostTypeIds) {
                DynamicObject dynamicObject = new DynamicObject(attachTargetCostTypes.getDynamicObjectType());
                dynamicObject.set("fbasedataid_id",attTarCostTypeId);
                attachTargetCostTypes.add(dynamicObject);
            }
            updateBill.set("attachtargetcosttype",attachTargetCostTypes);
        }
        //设置申请单源成本类型
        updateBill.set("srccosttype_id",srcCostTypeId);
        //加载已知引用类型的值
        BusinessDataServiceHelper.loadRefence(new DynamicObject[]{updateBill},updateBill.getDynamicObjectType());
        // Save and failure handling as in the simpler overload.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("currbizappid", "sca");
        OperationResult operateResult = OperationServiceHelper.executeOperate("save", "cad_costupdatenew", new DynamicObject[]{updateBill}, operateOption);
        int successQty = operateResult.getSuccessPkIds() == null ? 0 : operateResult.getSuccessPkIds().size();
        logger.info("物料成本信息更新，保存后的更新申请：{}条", successQty);
        if(!operateResult.isSuccess()){
            logger.info("物料成本信息更新，更新申请单保存失败。失败详情：{}",OperationResultHelper.errorMsgHandle(operateResult));
            throw new KDBizException(OperationResultHelper.errorMsgHandle(operateResult));
        }
        Long updateBillId = updateBill.getLong("id");
        if(!isUpdateWizard){
            UpdateParam updateParam = new UpdateParam();
            updateParam.setRc(RequestContext.get());
            updateParam.setPageId(null);
            //设置快速更新标志=否
            updateParam.setQuickUpdateFlag(Boolean.FALSE);
            //设置是否更新采购值：否
            updateParam.setIsPurMat(Boolean.FALSE);
            //当前更新源成本类型
            updateParam.setSrcCostTypeId(srcCostTypeId);
            //设置申请单id
            updateParam.setUpdatBillIds(Lists.newArrayList(updateBillId));
            //非配置更新
            updateParam.setIsConfigUpdate(Boolean.FALSE);
            //非跟踪号更新
            updateParam.setIsTrackUpdate(Boolean.FALSE);
            // Locks the target together with the attached types before the task is submitted.
            try{
                //检查成本类型与成本计算互斥异常
                Set<Long> costTypes = new HashSet<>(10);
                costTypes.add(targetCostTypeId);
                if(!CadEmptyUtils.isEmpty(attTarCostTypeIds)) {
                    costTypes.addAll(attTarCostTypeIds);
                }
                String lockErr = CalcMutexHelper.checkAndRequireXMutexAll("update", costTypes);
                if (StringUtils.isNotEmpty(lockErr)) {
                    return false;
                }
                CostUpdateTask updateTask = new CostUpdateTask(updateParam);
                MaccThreadHelper.execute(updateTask, MaccTaskType.CAD_COSTUPDATE);
                return true;
            }catch(Exception ex){
                logger.error("物料成本信息更新，不显示向导更新异常：" + ex.getMessage(),ex);
                return true;
            }
        }else{
            // Wizard parameters match the simpler overload; the wizard sees attached types only
            // through the saved bill.
            Map<String,Object> params = new HashMap<>();
            params.put("costUpdatePrimaryKey", Collections.singletonList(updateBillId));
            params.put("quickUpdateFlag", false);
            params.put("isPurMat",false);//设置可更新类型：非采购属性
            CostUpdateHelper.showUpdateWizard(view, params, updateBillId);
            return true;
        }
    }

    /**
     * 审核物料成本信息界面更新标准成本自动保存更新申请单并发起更新（同时填充更新申请单扩展字段）
     * */
    public boolean doUpdateByMatCostInfo(IFormView view,List<Long> srcIds,Long targetCostTypeId,List<Long> attTarCostTypeIds,Long periodId,boolean isUpdateWizard, Map<String, Object> updateBillExtFieldsMap){
        // Always builds one bill. The parameter only gates the attached collection, and extension
        // fields from the map are applied after the header source type.
        QFilter[] filters = new QFilter[]{
                new QFilter("id","in",srcIds)
        };
        DynamicObjectCollection matCosts = QueryServiceHelper.query("cad_matcostinfo",
                "costtype,material", filters);
        if(CadEmptyUtils.isEmpty(matCosts)){
            return false;
        }
        Long userId = RequestContext.getOrCreate().getCurrUserId();
        Date time = TimeServiceHelper.now();
        //自动生成更新申请单
        String billNo = CodeRuleServiceHelper.getNumber("cad_costupdatenew",
                BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew"), null);
        DynamicObject updateBill = BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew");
        //设置单据id
        updateBill.set("id", DB.genLongId("t_cad_costupdatenew"));
        //设置生成的单据编码
        updateBill.set("billno",billNo);
        //设置单据状态=已审核
        updateBill.set("billstatus","C");
        //设置核算周期
        updateBill.set("period_id",periodId);
        //设置指定维度=是
        updateBill.set("isspecifymaterial",true);
        //设置更新至当前层级=是
        updateBill.set("iscalccurlevel",true);
        //设置更新下级层级=否
        updateBill.set("isallupdate",false);
        //设置创建人、创建日期
        updateBill.set("creator_id",userId);
        updateBill.set("createtime",time);
        //设置修改人、修改日期
        updateBill.set("modifier_id",userId);
        updateBill.set("modifytime",time);
        //设置审核人、审核日期
        updateBill.set("auditor_id",userId);
        updateBill.set("auditdate",time);
        //设置目标成本类型
        updateBill.set("targetcosttype_id",targetCostTypeId);
        //设置更新状态
        updateBill.set("updatestatus","N");
        //设置物料组标准
        updateBill.set("matgrpstd_id",730148448254487552L);
        //填充单据体信息
        Long srcCostTypeId = 0L;
        // Entries and the header source type are built as in the other material cost info
        // overloads.
        for (DynamicObject purPrice : matCosts) {
            srcCostTypeId = purPrice.getLong("costtype");
            //给单据体字段赋值
            DynamicObjectCollection entrys = updateBill.getDynamicObjectCollection("entryentity");
            DynamicObject entry = entrys.addNew();
            entry.set("material_id", purPrice.getLong("material"));
        }
        //是否启用多成本类型分别更新
        String isAttTargetCostType = CadBgParamUtils.getCadBgParamForString("isAttTargetCostType", "0");
        //设置附加目标成本类型
        if("1".equals(isAttTargetCostType) && !CadEmptyUtils.isEmpty(attTarCostTypeIds)) {
            // Attached types are written only when the parameter is "1" and the list is non-empty.
            DynamicObjectCollection attachTargetCostTypes = updateBill.getDynamicObjectCollection("attachtargetcosttype");
            for (Long attTarCostTypeId : attTarCostTypeIds) {
                DynamicObject dynamicObject = new DynamicObject(attachTargetCostTypes.getDynamicObjectType());
                dynamicObject.set("fbasedataid_id",attTarCostTypeId);
                attachTargetCostTypes.add(dynamicObject);
            }
            updateBill.set("attachtargetcosttype",attachTargetCostTypes);
        }
        //设置申请单源成本类型
        updateBill.set("srccosttype_id",srcCostTypeId);
        //设置其他字段信息
        this.setUpdateBillExtFields(updateBill, updateBillExtFieldsMap);
        //加载已知引用类型的值
        BusinessDataServiceHelper.loadRefence(new DynamicObject[]{updateBill},updateBill.getDynamicObjectType());
        // Extension fields were set just before loadRefence. They can therefore replace header
        // values set above, such as the target cost type, and the references they set are loaded
        // before the save.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("currbizappid", "sca");
        OperationResult operateResult = OperationServiceHelper.executeOperate("save", "cad_costupdatenew", new DynamicObject[]{updateBill}, operateOption);
        int successQty = operateResult.getSuccessPkIds() == null ? 0 : operateResult.getSuccessPkIds().size();
        logger.info("物料成本信息更新，保存后的更新申请：{}条", successQty);
        if(!operateResult.isSuccess()){
            logger.info("物料成本信息更新，更新申请单保存失败。失败详情：{}",OperationResultHelper.errorMsgHandle(operateResult));
            throw new KDBizException(OperationResultHelper.errorMsgHandle(operateResult));
        }
        Long updateBillId = updateBill.getLong("id");
        if(!isUpdateWizard){
            UpdateParam updateParam = new UpdateParam();
            updateParam.setRc(RequestContext.get());
            updateParam.setPageId(null);
            //设置快速更新标志=否
            updateParam.setQuickUpdateFlag(Boolean.FALSE);
            //设置是否更新采购值：否
            updateParam.setIsPurMat(Boolean.FALSE);
            //当前更新源成本类型
            updateParam.setSrcCostTypeId(srcCostTypeId);
            //设置申请单id
            updateParam.setUpdatBillIds(Lists.newArrayList(updateBillId));
            //非配置更新
            updateParam.setIsConfigUpdate(Boolean.FALSE);
            //非跟踪号更新
            updateParam.setIsTrackUpdate(Boolean.FALSE);
            // The mutex set takes the attached ids whenever the list is non-empty, independent of
            // the parameter.
            try{
                //检查成本类型与成本计算互斥异常
                Set<Long> costTypes = new HashSet<>(10);
                costTypes.add(targetCostTypeId);
                if(!CadEmptyUtils.isEmpty(attTarCostTypeIds)) {
                    costTypes.addAll(attTarCostTypeIds);
                }
                String lockErr = CalcMutexHelper.checkAndRequireXMutexAll("update", costTypes);
                if (StringUtils.isNotEmpty(lockErr)) {
                    return false;
                }
                CostUpdateTask updateTask = new CostUpdateTask(updateParam);
                MaccThreadHelper.execute(updateTask, MaccTaskType.CAD_COSTUPDATE);
                return true;
            }catch(Exception ex){
                logger.error("物料成本信息更新，不显示向导更新异常：" + ex.getMessage(),ex);
                return true;
            }
        }else{
            // Same wizard parameters as the other material cost info overloads.
            Map<String,Object> params = new HashMap<>();
            params.put("costUpdatePrimaryKey", Collections.singletonList(updateBillId));
            params.put("quickUpdateFlag", false);
            params.put("isPurMat",false);//设置可更新类型：非采购属性
            CostUpdateHelper.showUpdateWizard(view, params, updateBillId);
            return true;
        }
    }

    /**
     * 根据更新源填充更新申请单单据体字段
     * */
    private void generateUpdateBill(DynamicObject updateBill,List<BatModifyCostInfo> batModifyCostInfos,List<Long> srcIds){
        // Header source and target come from the first info only. Each info, the first included,
        // adds one entry with its dimensions and its row id in salcalclogid, and appends that id
        // to srcIds in the same order. Example: rows 11 (source 5, target 9) and 12 give header 5
        // to 9, two entries, and srcIds [11, 12]. An empty list leaves both header and entries
        // unset.
        for (int i = 0;i < batModifyCostInfos.size();++i) {
            BatModifyCostInfo batModifyCostInfo = batModifyCostInfos.get(i);
            if(i == 0){
                //设置源成本类型
                updateBill.set("srccosttype_id",batModifyCostInfo.getSrcCostTypeId());
                //设置目标成本类型
                updateBill.set("targetcosttype_id",batModifyCostInfo.getTarCostTypeId());
            }
            //给单据体字段赋值
            DynamicObjectCollection entrys = updateBill.getDynamicObjectCollection("entryentity");
            DynamicObject entry = entrys.addNew();
            // Every caller runs checkRepeatData on the same list first, so no two entries of one
            // bill share all five of these dimensions.
            entry.set("material_id", batModifyCostInfo.getMaterialId());
            entry.set("configuredcode_id", batModifyCostInfo.getConfiguredCodeId());
            entry.set("tracknumber_id", batModifyCostInfo.getTrackNumberId());
            entry.set("project_id", batModifyCostInfo.getProjectId());
            entry.set("wbs_id", batModifyCostInfo.getWbsId());
            //设置源业务数据id（批量修改物料成本id）
            entry.set("salcalclogid", batModifyCostInfo.getId());
            //记录申请单中需要更新的重复物料信息
            srcIds.add(batModifyCostInfo.getId());
        }
    }

    /**
     * 根据设置的更新申请单扩展字段值，填充更新申请单对应字段
     * */
    private void setUpdateBillExtFields(DynamicObject updateBill, Map<String,Object> updateBillExtFieldsMap){
        // A null or empty map leaves the bill untouched.
        if(CadEmptyUtils.isEmpty(updateBillExtFieldsMap)){
            return;
        }
        // The main entity type is looked up by the bill's entity name, and each key is checked
        // against it with findProperty. Unknown names are skipped without error.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(updateBill.getDataEntityType().getName());
        // Keys are either a header field or "entity.field" for an entry field. Example: {"remark":
        // "x", "entryentity.unit": dynamic object with id 3} sets remark to "x" on the header and
        // unit_id to 3 on every row of entryentity.
        for (Map.Entry<String, Object> entry : updateBillExtFieldsMap.entrySet()) {
            String field = entry.getKey();
            Object value = entry.getValue();
            String entryEntity = "";
            String entryField = "";
            //存在单据体分录字段
            if(field.contains(".")){
                // Splits on a literal dot; for a key like "a.b.c", only a and b are used.
                String[] split = field.split("\\.");
                entryEntity = split[0];
                entryField = split[1];
                // Only the entry field name, not the full key, is checked against the main entity
                // type.
                if(dataEntityType.findProperty(entryField) == null){
                    continue;
                }
                // Every existing row of the named entry collection gets the same value, so this
                // has to run after the entries are added, as its callers do.
                DynamicObjectCollection dynamicObjectCollection = updateBill.getDynamicObjectCollection(entryEntity);
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    // A DynamicObject value is stored by its id into the field's _id property; any
                    // other value is set as it is.
                    if(value instanceof DynamicObject){
                        dynamicObject.set(entryField + "_id", ((DynamicObject) value).getLong("id"));
                    }else{
                        dynamicObject.set(entryField,value);
                    }
                }
            }else{ //单据头字段
                if(dataEntityType.findProperty(field) == null){
                    continue;
                }
                // Header keys follow the same rule. A key naming a header that was set earlier,
                // such as period with a dynamic object of id 200, replaces that value with
                // period_id 200.
                if(value instanceof DynamicObject){
                    updateBill.set(field + "_id", ((DynamicObject) value).getLong("id"));
                }else{
                    updateBill.set(field,value);
                }
            }
        }
    }

    /**
     * 判断重复数据重复情况
     * */
    private void checkRepeatData(List<BatModifyCostInfo> batModifyCostInfos){
        // A null or empty list passes without a check.
        if(CadEmptyUtils.isEmpty(batModifyCostInfos)){
            return;
        }
        // Holds the keys seen so far; contains scans the whole list, so each row is compared with
        // every earlier one.
        List<String> matInfos = new ArrayList<>(10);
        for (BatModifyCostInfo batModifyCostInfo : batModifyCostInfos) {
            Long materialId = batModifyCostInfo.getMaterialId();
            Long configuredCodeId = batModifyCostInfo.getConfiguredCodeId();
            Long trackNumberId = batModifyCostInfo.getTrackNumberId();
            Long projectId = batModifyCostInfo.getProjectId();
            Long wbsId = batModifyCostInfo.getWbsId();
            //物料维度生成的唯一标识串
            String matInfo = materialId + "@" + configuredCodeId + "@" + trackNumberId + "@" + projectId + "@" + wbsId;
            // The first repeat throws KDBizException with the localized message under key
            // BatModifyCostUpdateService_1, which stops the caller before any bill is built.
            if(matInfos.contains(matInfo)){
                throw new KDBizException(ResManager.loadKDString("待更新数据存在多个相同维度的数据，不允许更新。", "BatModifyCostUpdateService_1", "macc-cad-business", new Object[0]));
            }else{
                matInfos.add(matInfo);
            }
        }
    }

}
