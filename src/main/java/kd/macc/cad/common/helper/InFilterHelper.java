/*
 * Builds "in" filters and queries over long id lists by splitting the list into batches.
 * queryDataSetIn runs one query per batch of 100000 ids and unions the resulting DataSets.
 * getQFilterByBachSize instead folds all batches into a single filter for the caller to run.
 */
package kd.macc.cad.common.helper;

import java.util.List;

import com.google.common.collect.Lists;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * "in" conditions over long id lists, split into batches.
 */
public class InFilterHelper {

    private static final int QUERY_BATCH_SIZE = 100000;

    /**
     * Queries the entity once per batch of ids (the filter, if any, plus "inField in batch") and
     * unites the results.
     */
    public static DataSet queryDataSetIn(String entity, String selectFields, QFilter filter, String inField, List<?> ids) {
        DataSet result = null;
        // Lists.partition yields consecutive sublists, so 250000 ids give batches of 100000,
        // 100000 and 50000, which means three queries united in that order.
        for (List<?> batch : Lists.partition(ids, QUERY_BATCH_SIZE)) {
            QFilter batchFilter = new QFilter(inField, "in", batch);
            QFilter[] filters = filter == null ? new QFilter[]{batchFilter} : new QFilter[]{filter, batchFilter};
            DataSet ds = QueryServiceHelper.queryDataSet(InFilterHelper.class.getName() + ".queryDataSetIn", entity, selectFields, filters, null);
            result = result == null ? ds : result.union(ds);
        }
        // An empty id list yields no batch, so one query with the whole empty list still runs and
        // a DataSet is returned.
        if (result == null) {
            result = QueryServiceHelper.queryDataSet(InFilterHelper.class.getName() + ".queryDataSetIn", entity, selectFields,
                    new QFilter[]{filter, new QFilter(inField, "in", ids)}, null);
        }
        return result;
    }

    /**
     * One condition "field cp values" made of batches of at most batchSize values: the batches are
     * joined with "or" ("and" for "not in").
     */
    public static QFilter getQFilterByBachSize(String field, List<Long> values, String cp, int batchSize) {
        QFilter result = null;
        boolean negative = "not in".equalsIgnoreCase(cp.trim());
        // A batch size below 1 is raised to 1 because partition rejects it. With 250 values and
        // batchSize 100 there are three conditions. For "not in" they are joined with and, since a
        // value must be outside every batch.
        for (List<Long> batch : Lists.partition(values, Math.max(1, batchSize))) {
            QFilter batchFilter = new QFilter(field, cp, batch);
            if (result == null) {
                result = batchFilter;
            } else if (negative) {
                result.and(batchFilter);
            } else {
                result.or(batchFilter);
            }
        }
        return result == null ? new QFilter(field, cp, values) : result;
    }
}
