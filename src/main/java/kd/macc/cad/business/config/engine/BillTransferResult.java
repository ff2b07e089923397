/*
 * Both collections are created once and returned directly, so callers add to them in place;
 * nothing here copies or checks entries.
 */
package kd.macc.cad.business.config.engine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一次单据转换的结果：源单行 -> 目标单（按源单行的先后），以及转换失败的提示（key "tip"）
 */
public class BillTransferResult {
    private final Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = new LinkedHashMap<>(16);
    private final List<Map<String, Object>> errorMsgList = new ArrayList<>(4);

    public Map<DynamicObject, DynamicObject> getSrcAndTargetBillsMap() {
        return srcAndTargetBillsMap;
    }

    public List<Map<String, Object>> getErrorMsgList() {
        return errorMsgList;
    }
}
