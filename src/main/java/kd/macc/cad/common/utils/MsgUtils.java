/*
 * Puts one message and its type into a result map under fixed keys; a later call overwrites both.
 */
package kd.macc.cad.common.utils;

import java.util.Map;

/**
 * 引入结果信息：type（error/confirm/success）与 msg
 */
public class MsgUtils {

    public static void putMsg2Map(String type, String msg, Map<String, String> map) {
        map.put("type", type);
        map.put("msg", msg);
    }
}
