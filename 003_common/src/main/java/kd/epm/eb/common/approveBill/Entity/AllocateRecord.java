package kd.epm.eb.common.approveBill.Entity;

import java.util.List;

public class AllocateRecord {

    private List<AllocateDetailRecord> entityRecords;
    private List<AllocateDetailRecord> mixRecords;
    private List<AllocateDetailRecord> templateRecords;

    public AllocateRecord() {
    }

    public List<AllocateDetailRecord> getEntityRecords() {
        return entityRecords;
    }

    public List<AllocateDetailRecord> getMixRecords() {
        return mixRecords;
    }

    public List<AllocateDetailRecord> getTemplateRecords() {
        return templateRecords;
    }
}
