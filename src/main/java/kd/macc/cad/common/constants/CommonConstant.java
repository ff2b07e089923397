package kd.macc.cad.common.constants;

/**
 * Constants shared by the costing applications.
 */
public class CommonConstant {

    /** Id of the preset actual-costing cost type (cad_costtype). */
    public static final Long ACA_COST_TYPE_ID = 1L;
}
