package kd.epm.eb.common.reportprocess.service.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;

/**
 * Values read once while report progress is saved: the organizations of each template, the
 * approval bills of the progress (by whether only submitted ones are read) and the read-only
 * templates.
 */
public class ReportProcessConfig {

    private Map<Long, Set<Long>> templateOrgIds;

    /**
     * Keyed by Boolean, so it has at most two entries, hence the capacity of 2.
     */
    private Map<Boolean, Map<String, Map<ReportProcess, Long>>> approveBillMap = new HashMap<>(2);

    private Set<Long> readTemplateIds;

    public Map<Long, Set<Long>> getTemplateOrgIds() {
        return templateOrgIds;
    }

    public void setTemplateOrgIds(Map<Long, Set<Long>> templateOrgIds) {
        this.templateOrgIds = templateOrgIds;
    }

    public Map<Boolean, Map<String, Map<ReportProcess, Long>>> getApproveBillMap() {
        return approveBillMap;
    }

    /**
     * The read-only templates, read by the supplier on first use.
     */
    public Set<Long> getReadTemplateIds(Supplier<Set<Long>> supplier) {
        // A null from the supplier is not kept, so the supplier runs again on the next call; an
        // empty set is kept.
        if (readTemplateIds == null) {
            readTemplateIds = supplier.get();
        }
        return readTemplateIds;
    }

    /**
     * templateOrgIds is left as it is, so it outlives a clear.
     */
    public void clear() {
        approveBillMap.clear();
        readTemplateIds = null;
    }
}
