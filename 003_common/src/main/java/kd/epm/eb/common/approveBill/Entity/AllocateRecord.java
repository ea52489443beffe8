/*
 * Three growing lists of AllocateDetailRecord, one per allocation kind; callers add through the
 * add methods and read the lists back.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.util.ArrayList;
import java.util.List;

/**
 * How an approval type allocates: records by organization, by template, and by both.
 */
public class AllocateRecord {

    /**
     * Final lists created with the record; the getters return the live lists, so adding to a
     * returned list changes this record just as the add methods do.
     */
    private final List<AllocateDetailRecord> entityRecords = new ArrayList<>(16);
    private final List<AllocateDetailRecord> templateRecords = new ArrayList<>(16);
    private final List<AllocateDetailRecord> mixRecords = new ArrayList<>(16);

    public List<AllocateDetailRecord> getEntityRecords() {
        return entityRecords;
    }

    public void addEntityRecord(AllocateDetailRecord record) {
        entityRecords.add(record);
    }

    public List<AllocateDetailRecord> getTemplateRecords() {
        return templateRecords;
    }

    public void addTemplateRecord(AllocateDetailRecord record) {
        templateRecords.add(record);
    }

    public List<AllocateDetailRecord> getMixRecords() {
        return mixRecords;
    }

    public void addMixRecord(AllocateDetailRecord record) {
        mixRecords.add(record);
    }
}
