/*
 * Reads background parameters by key, as text or as an int. The int form goes through the text
 * form, so a blank or missing value takes the default in both.
 */
package kd.macc.cad.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Background parameters: rows of cad_bgparam holding a text value per key. A key without a row,
 * or with a blank value, gives the caller's default.
 */
public class CadBgParamUtils {

    private static final Log logger = LogFactory.getLog(CadBgParamUtils.class);

    public static String getCadBgParamForString(String key, String defaultValue) {
        // queryOne gives a single row or null, so a key without a row arrives here as null.
        DynamicObject param = QueryServiceHelper.queryOne("cad_bgparam", "value", new QFilter("key", "=", key).toArray());
        String value = param == null ? null : param.getString("value");
        // The value is returned trimmed, so " 5 " gives "5".
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }

    public static int getCadParamForInt(String key, int defaultValue) {
        // Passing a null default lets a missing or blank value be told apart from a stored one.
        String value = getCadBgParamForString(key, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            logger.warn("后台参数{}的值{}不是整数，取默认值{}", key, value, defaultValue);
            return defaultValue;
        }
    }
}
