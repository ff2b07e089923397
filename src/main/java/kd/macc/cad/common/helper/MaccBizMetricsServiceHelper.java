/*
 * Writes each business metric as one info line of this class's log, with metric, app, form, time,
 * elapsed milliseconds and labels; nothing else is stored.
 */
package kd.macc.cad.common.helper;

import java.util.Date;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Business metrics of the module: each record is written to the metrics log.
 */
public class MaccBizMetricsServiceHelper {
    private static final Log logger = LogFactory.getLog(MaccBizMetricsServiceHelper.class);

    public static void record(String appId, String formId, String metric, Date time, Map<String, String> labels, long elapsed) {
        logger.info("metric {} app={} form={} time={} elapsed={}ms labels={}", metric, appId, formId, time, elapsed, labels);
    }
}
