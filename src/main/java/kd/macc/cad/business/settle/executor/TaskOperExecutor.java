/*
 * Runs a configured entity operation against every record that matches a settlement task's scope.
 * execute reads the task's "calcparam" JSON into a TaskOperDto and checks that it names an entity
 * and an operation. getDataQFilter and getFilter then turn that DTO and the CalcSettleContext into
 * query filters, and the ids of the matching records are collected. taskExecute applies the
 * operation to those ids in batches and folds the outcomes into one CalcSettleResult carrying the
 * SETTLESUB_SUCC or SETTLESUB_FAIL code. Every method is static and no state is kept between
 * calls.
 */
package kd.macc.cad.business.settle.executor;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.common.CalcSettleHelper;
import kd.macc.cad.business.settle.model.CalcSettleContext;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.TaskOperDto;
import kd.macc.cad.common.helper.OperationResultHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 操作执行器
 */
public class TaskOperExecutor {
    private static final Log logger = LogFactory.getLog(TaskOperExecutor.class);

    /**
     * 最小批处理数量
     */
    private static final int MIN_BATCH_SIZE = 10;

    /**
     * 默认批处理数量
     */
    private static final int DEFAULT_BATCH_SIZE = 100;

    /**
     * Each early return below carries the SETTLESUB_FAIL code "50": for an empty parameter,
     * unparsable JSON, a DTO lacking an entity or operation, or an entity with no metadata. The
     * third argument holds detail text for diagnosis.
     */
    public static CalcSettleResult execute(Long taskId, DynamicObject taskDyn, CalcSettleContext context) {
        String operParam = taskDyn.getString("calcparam");

        logger.info("月结任务-操作执行：taskId:{},参数信息:{}", taskId, operParam);

        if (StringUtils.isEmpty(operParam)) {
            return CalcSettleHelper.getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
                    ResManager.loadKDString("获取操作参数失败。", "TaskOperExecutor_0", "macc-cad-business"), null);
        }

        TaskOperDto taskOperParam = null;
        try {
            // Malformed JSON throws here and is caught below, so a bad parameter becomes a failure
            // result instead of an exception leaving the method.
            JSONObject obj = JSONObject.fromObject(operParam);
            taskOperParam = (TaskOperDto) JSONObject.toBean(obj, TaskOperDto.class);
        } catch (Exception e) {
            logger.error("转换json报错", e);
            return CalcSettleHelper.getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
                    ResManager.loadKDString("获取操作参数失败。", "TaskOperExecutor_0", "macc-cad-business"), "json parse error:" + operParam);
        }

        if (taskOperParam == null || StringUtils.isEmpty(taskOperParam.getBussiness()) || StringUtils.isEmpty(taskOperParam.getOper())) {
            return CalcSettleHelper.getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
                    ResManager.loadKDString("操作校验失败。", "TaskOperExecutor_1", "macc-cad-business"), (taskOperParam == null) ? "{}" : JSON.toJSONString(taskOperParam));
        }

        // The entity name from the DTO must resolve to metadata, because both the query and the
        // custom filter are built against it.
        MainEntityType type = EntityMetadataCache.getDataEntityType(taskOperParam.getBussiness());
        if (type == null) {
            return CalcSettleHelper.getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
                    ResManager.loadKDString("业务操作对应的实体不存在，请确认业务操作配置是否正确。", "TaskOperExecutor_2", "macc-cad-business"), (taskOperParam == null) ? "{}" : JSON.toJSONString(taskOperParam));
        }

        List<QFilter> qfilterList = getDataQFilter(taskOperParam, context, type);

        // Only the id field is fetched and no ordering is requested, since the ids are used only
        // to drive the operation.
        DataSet resultDs = QueryServiceHelper.queryDataSet("settleBusBill",
                taskOperParam.getBussiness(), "id", qfilterList.toArray(new QFilter[0]), "");

        // MIN_BATCH_SIZE serves here only as the list's initial capacity; the list still grows to
        // hold every id.
        List<Long> ids = new ArrayList<>(MIN_BATCH_SIZE);

        // The finally block closes the DataSet even when reading a row throws.
        try {
            for (Row row : resultDs) {
                ids.add(row.getLong("id"));
            }
        } finally {
            resultDs.close();
        }

        // When no record matches, ids is empty. Partitioning yields no batches, no operation runs,
        // and the result is success with a count of 0.
        return taskExecute(ids, taskOperParam, context.getAppnum());
    }

    private static CalcSettleResult taskExecute(List<Long> ids, TaskOperDto taskOperParam,
                                                String appnum) {
        // The batch size comes from a background parameter (default 100) and is raised to at least
        // 10. A configured 5 becomes 10, and 250 ids at size 100 split into batches of 100, 100
        // and 50.
        int batch = CadBgParamUtils.getCadParamForInt("settleTaskOperBatch", DEFAULT_BATCH_SIZE);
        if (batch < MIN_BATCH_SIZE) batch = MIN_BATCH_SIZE;

        boolean isHasFail = false;

        StringBuilder sbMsg = new StringBuilder();

        // Lists.partition returns views over the copied list, each batch holding at most batch
        // ids.
        List<List<Long>> splitLists = Lists.partition(new ArrayList<>(ids), batch);
        logger.info("月结任务-操作执行：总单据数:{},批数:{}", ids.size(), splitLists.size());
        // One OperateOption, carrying the app number under "currbizappid", is reused for every
        // batch.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("currbizappid", appnum);
        // A failed batch does not stop later ones; each failure appends its error text to sbMsg,
        // so all batches are attempted.
        for (List<Long> list : splitLists) {
            OperationResult result = OperationServiceHelper.executeOperate(taskOperParam.getOper(),
                    taskOperParam.getBussiness(), list.toArray(), operateOption);
            if (!result.isSuccess()) {
                isHasFail = true;
                sbMsg.append(OperationResultHelper.errorMsgHandle(result));
            }
        }

        // Both messages report ids.size(), the total number of queried records, not how many
        // succeeded. On failure the combined error text becomes the detail.
        if (!isHasFail) {
            return CalcSettleHelper.getCalcSettleResult(CalcSettleEnum.SETTLESUB_SUCC.getValue(),
                    String.format(ResManager.loadKDString("操作执行完成，执行单据数量：%s个。", "TaskOperExecutor_5", "macc-cad-business"), ids.size()), null);
        }

        return CalcSettleHelper.getCalcSettleResult(CalcSettleEnum.SETTLESUB_FAIL.getValue(),
                String.format(ResManager.loadKDString("操作执行存在失败项，执行单据数量：%s个。", "TaskOperExecutor_6", "macc-cad-business"), ids.size()), sbMsg.toString());
    }

    /**
     * Each scope field named in the DTO is compared with the matching context value, and an empty
     * field name adds no condition. The list is passed as the filter array of the query in
     * execute.
     */
    private static List<QFilter> getDataQFilter(TaskOperDto taskOperParam, CalcSettleContext context, MainEntityType type) {
        List<QFilter> qfilterList = new ArrayList<>(MIN_BATCH_SIZE);
        if (!StringUtils.isEmpty(taskOperParam.getOrg()))
            qfilterList.add(new QFilter(taskOperParam.getOrg(), "=", context.getOrgId()));

        if (!StringUtils.isEmpty(taskOperParam.getCostaccount()))
            qfilterList.add(new QFilter(taskOperParam.getCostaccount(), "=", context.getCostaccountId()));

        // Both bounds are inclusive, so records booked on the start or end date of the context are
        // included.
        if (!StringUtils.isEmpty(taskOperParam.getBookdate())) {
            qfilterList.add(new QFilter(taskOperParam.getBookdate(), ">=", context.getStartDate()));
            qfilterList.add(new QFilter(taskOperParam.getBookdate(), "<=", context.getEndDate()));
        }

        if (!StringUtils.isEmpty(taskOperParam.getPeriod()))
            qfilterList.add(new QFilter(taskOperParam.getPeriod(), "=", context.getPeriodId()));

        QFilter extFilter = getFilter(type, taskOperParam.getDatafilter());
        if (extFilter != null) qfilterList.add(extFilter);

        return qfilterList;
    }

    /**
     * The datafilter string is JSON of a serialized FilterCondition. DcJsonSerializer can rebuild
     * it only after FilterCondition and SimpleFilterRow are registered as known types.
     * FilterBuilder then resolves the condition against the entity type, with user and time
     * services supplied before building. An empty string returns null, and getDataQFilter then
     * adds nothing.
     */
    private static QFilter getFilter(MainEntityType type, String filter) {
        if (StringUtils.isEmpty(filter)) {
            return null;
        }
        Map<String, Object> filterConditionMap = (Map) SerializationUtils.fromJsonString(filter, Map.class);
        List<IDataEntityType> dts = new ArrayList();
        dts.add(OrmUtils.getDataEntityType(FilterCondition.class));
        dts.add(OrmUtils.getDataEntityType(SimpleFilterRow.class));
        DcJsonSerializer ser = new DcJsonSerializer(dts);
        FilterCondition filterCondition = (FilterCondition) ser.deserializeFromMap(filterConditionMap, null);
        FilterBuilder filterBuilder = new FilterBuilder(type, filterCondition);
        filterBuilder.setUserService(new UserService());
        filterBuilder.setTimeService(new TimeService());
        filterBuilder.buildFilter(false);
        return filterBuilder.getFilterObject().getQFilter();
    }
}
