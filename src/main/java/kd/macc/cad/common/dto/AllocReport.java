/*
 * Holds one allocation report in memory: the scope given at construction, an ordered map of check
 * items and a list of findings. The class has no add methods, so callers fill the report through
 * the live map and list that the getters return. getStatus reads the list on every call, so the
 * status follows whatever has been added. Detail is Serializable as well, so a whole report,
 * findings included, can be serialized with the parameters that carry it.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An allocation report being built (saved as cad_allocreport): the scope, the check items by number
 * and the details found under them. Status "1" while no detail was added, "0" once one was.
 */
public class AllocReport implements Serializable {

    private static final long serialVersionUID = 1L;

    /** One finding: the check item number (null: not under an item), cost center and text. */
    public static class Detail implements Serializable {
        private static final long serialVersionUID = 1L;
        public final String no;
        public final Long costCenterId;
        public final String text;

        public Detail(String no, Long costCenterId, String text) {
            this.no = no;
            this.costCenterId = costCenterId;
            this.text = text;
        }
    }

    private Long id;
    private Long orgId;
    private Long costAccountId;
    private Long periodId;
    private Long manuOrgId;
    private String type;
    private String app;
    /**
     * A LinkedHashMap, so iteration gives the check items in insertion order; putting an existing
     * number again replaces its value and keeps its first position.
     */
    private final Map<String, String> checkItems = new LinkedHashMap<>();
    private final List<Detail> details = new ArrayList<>();

    public AllocReport(Long id, Long orgId, Long costAccountId, Long periodId, Long manuOrgId, String type, String app) {
        this.id = id;
        this.orgId = orgId;
        this.costAccountId = costAccountId;
        this.periodId = periodId;
        this.manuOrgId = manuOrgId;
        this.type = type;
        this.app = app;
    }

    public Long getId() {
        return id;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getManuOrgId() {
        return manuOrgId;
    }

    public String getType() {
        return type;
    }

    public String getApp() {
        return app;
    }

    public String getStatus() {
        return details.isEmpty() ? "1" : "0";
    }

    /**
     * Returns the field itself, not a copy, so changes made through it become the report's own
     * content; the same holds for getDetails.
     */
    public Map<String, String> getCheckItems() {
        return checkItems;
    }

    public List<Detail> getDetails() {
        return details;
    }
}
