package kd.epm.eb.common.approveBill.Entity;

import java.util.HashSet;
import java.util.Set;

/**
 * What a report page needs to know of its approval bill: the templates on it and whether it is a
 * central (split) bill.
 */
public class ApproveBillInfo {

    private Long id;

    /**
     * Starts as an empty set; setTemplates replaces the reference, so readers must not assume it
     * is non-null after that.
     */
    private Set<Long> templates = new HashSet<>(8);

    private boolean centralBill;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Set<Long> getTemplates() {
        return templates;
    }

    public void setTemplates(Set<Long> templates) {
        this.templates = templates;
    }

    public boolean isCentralBill() {
        return centralBill;
    }

    public void setCentralBill(boolean centralBill) {
        this.centralBill = centralBill;
    }
}
