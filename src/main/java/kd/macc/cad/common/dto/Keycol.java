/*
 * Pairs a dimension key text with the id of its stored row; both fields are final, so a Keycol
 * never changes after construction.
 */
package kd.macc.cad.common.dto;

/**
 * A costing dimension key: the key text and the id of its cad_keycol row (null when not stored).
 */
public class Keycol {

    private final Long id;
    private final String keycol;

    public Keycol(Long id, String keycol) {
        this.id = id;
        this.keycol = keycol;
    }

    public Long getId() {
        return id;
    }

    public String getKeycol() {
        return keycol;
    }
}
