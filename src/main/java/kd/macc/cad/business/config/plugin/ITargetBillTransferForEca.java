/*
 * Same contract as ITargetBillTransfer, with the collection context passed in as an extra
 * argument.
 */
package kd.macc.cad.business.config.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.macc.cad.business.config.engine.CollConifgContext;

/**
 * 带收集上下文的转换插件（成本核算对象引入使用）
 */
public interface ITargetBillTransferForEca {
    DynamicObject getTargetBill(DynamicObject bizBill, DynamicObject collConfig, DynamicObjectCollection fieldMappingEntryColl,
            CollConifgContext context);
}
