package kd.macc.cad.common.constants;

/**
 * Ids of the preset cost elements (cad_element rows every installation carries).
 */
public class ElementConstant {

    /** The "material" element. */
    public static final Long MATERIAL_ID = 10001L;

    /** The "material fee" element. */
    public static final Long MATERIALFEE_ID = 10002L;
}
