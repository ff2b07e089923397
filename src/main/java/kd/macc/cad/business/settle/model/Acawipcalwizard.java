/*
 * Stores the calculation parameters as boxed fields with plain getter and setter pairs and no
 * other logic, so each value stays null until a setter or a bean mapper fills it.
 */
package kd.macc.cad.business.settle.model;

/**
 * 在产品计算参数
 *
 */
public class Acawipcalwizard {

	/**
	 * Each Boolean here is a wrapper, so testing an unset one with if or ! throws
	 * NullPointerException, while comparing it with Boolean.TRUE treats null as false.
	 */
	private Boolean matlevelonecalout;

	private Boolean allinvmatcalout;
	/*是否总是计算返工*/
	private Boolean calcreduct;
	// 计算费用分摊
	private Boolean calccmpanal;

	private Boolean nestmatautorework;

	/**
	 * The field name already starts with is and its getter is getIsIterativeNestCalc, so bean
	 * introspection sees a property named isIterativeNestCalc, matching the field.
	 */
	private Boolean isIterativeNestCalc;

	private Boolean importfacttransfer;

	/**
	 * Integer rather than int, so an absent value reads as null, not zero, and unboxing it to int
	 * throws.
	 */
	private Integer calcsize;

	private Boolean negaunitpricedeal;

	private Long calscheme;

	private String defaultparam;

	/**校验配比*/
	private Integer nestmatcheck;

	public Boolean getMatlevelonecalout() {
		return matlevelonecalout;
	}

	public void setMatlevelonecalout(Boolean matlevelonecalout) {
		this.matlevelonecalout = matlevelonecalout;
	}

	public Boolean getAllinvmatcalout() {
		return allinvmatcalout;
	}

	public void setAllinvmatcalout(Boolean allinvmatcalout) {
		this.allinvmatcalout = allinvmatcalout;
	}

	public Boolean getCalccmpanal() {
		return calccmpanal;
	}

	public void setCalccmpanal(Boolean calccmpanal) {
		this.calccmpanal = calccmpanal;
	}

	public Boolean getNestmatautorework() {
		return nestmatautorework;
	}

	public void setNestmatautorework(Boolean nestmatautorework) {
		this.nestmatautorework = nestmatautorework;
	}

	public Boolean getIsIterativeNestCalc() {
		return isIterativeNestCalc;
	}

	public void setIsIterativeNestCalc(Boolean isIterativeNestCalc) {
		this.isIterativeNestCalc = isIterativeNestCalc;
	}

	public Boolean getImportfacttransfer() {
		return importfacttransfer;
	}

	public void setImportfacttransfer(Boolean importfacttransfer) {
		this.importfacttransfer = importfacttransfer;
	}

	public Integer getCalcsize() {
		return calcsize;
	}

	public void setCalcsize(Integer calcsize) {
		this.calcsize = calcsize;
	}

	public Boolean getNegaunitpricedeal() {
		return negaunitpricedeal;
	}

	public void setNegaunitpricedeal(Boolean negaunitpricedeal) {
		this.negaunitpricedeal = negaunitpricedeal;
	}

	public Long getCalscheme() {
		return calscheme;
	}

	public void setCalscheme(Long calscheme) {
		this.calscheme = calscheme;
	}

	public String getDefaultparam() {
		return defaultparam;
	}

	public void setDefaultparam(String defaultparam) {
		this.defaultparam = defaultparam;
	}

	public Integer getNestmatcheck() {
		return nestmatcheck;
	}

	public void setNestmatcheck(Integer nestmatcheck) {
		this.nestmatcheck = nestmatcheck;
	}

	public Boolean getCalcreduct() {
		return calcreduct;
	}

	public void setCalcreduct(Boolean calcreduct) {
		this.calcreduct = calcreduct;
	}
}
