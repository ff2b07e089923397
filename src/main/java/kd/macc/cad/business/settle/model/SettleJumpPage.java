/*
 * Serializable bean with no logic: the getters return the stored values as they are, and setParam
 * replaces the map instead of merging into it.
 */
package kd.macc.cad.business.settle.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 执行结果的跳转页面：页面名称、打开方式（CalcSettleEnum.OPTYPE_*）、页面标识和打开参数
 */
public class SettleJumpPage implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private String openType;

	private String sourcepage;

	/**
	 * Starts as an empty map so callers can put into getParam() without a null check;
	 * setParam(null) drops that guarantee.
	 */
	private Map<String, Object> param = new HashMap<>(10);

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOpenType() {
		return openType;
	}

	public void setOpenType(String openType) {
		this.openType = openType;
	}

	public String getSourcepage() {
		return sourcepage;
	}

	public void setSourcepage(String sourcepage) {
		this.sourcepage = sourcepage;
	}

	public Map<String, Object> getParam() {
		return param;
	}

	public void setParam(Map<String, Object> param) {
		this.param = param;
	}
}
