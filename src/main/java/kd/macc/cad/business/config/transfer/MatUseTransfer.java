package kd.macc.cad.business.config.transfer;

/**
 * 归集生成材料耗用分配单 aca_matalloc（eca 应用的材料耗用）：与实际成本相同的转换，应用标识取自收集参数
 */
public class MatUseTransfer extends MatAllocTransfer {
}
