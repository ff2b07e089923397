package kd.macc.cad.business.config.engine.formula;

/**
 * 归集配置公式服务：公式的取数字段与求值由 CostConfigService 完成，引擎只持有本服务
 */
public class CollConfigFormulaService {
}
