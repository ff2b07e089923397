/*
 * Contract for a class named in a config's plugin field; it builds one target bill from one source
 * row and the config's mappings.
 */
package kd.macc.cad.business.config.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 归集配置“插件”字段所指的转换类：由源单行与字段映射构造目标单
 */
public interface ITargetBillTransfer {
    DynamicObject getTargetBill(DynamicObject bizBill, DynamicObject collConfig, DynamicObjectCollection fieldMappingEntryColl);
}
