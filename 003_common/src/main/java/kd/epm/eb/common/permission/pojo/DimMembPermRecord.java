/*
 * Holds one main member permission record, with its rows keyed by row seq to arrays of detail
 * records. getValues turns the main fields into the parameter array of the main insert, while
 * cloneObj copies the record together with new copies of every detail, so the copy's rows can be
 * changed alone. getDimCount counts the dimensions in the short-number string.
 */
package kd.epm.eb.common.permission.pojo;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.permission.enums.PermGroupEnum;

/**
 * Member permission record of one user on one dimension combination (t_eb_membpermrecord), with
 * its rows: row seq to the members of the row.
 */
public class DimMembPermRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long modelId;
    /** Short numbers of the dimensions, as "!A!B!". */
    private String dimNumsStr;
    private Long uid;
    private Long bizCtrlRangeId;
    /**
     * The group is stored as the enum; getValues writes its code.
     */
    private PermGroupEnum permGrop;
    private Long modifierId;
    private Timestamp modifytime;
    /**
     * Starts empty, so a record read without rows has no null map.
     */
    private Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = new HashMap<>(16);

    public DimMembPermRecord(Long id, Long modelId, String dimNumsStr, Long uid, Long bizCtrlRangeId,
                             PermGroupEnum permGrop, Long modifierId, Timestamp modifytime) {
        this.id = id;
        this.modelId = modelId;
        this.dimNumsStr = dimNumsStr;
        this.uid = uid;
        this.bizCtrlRangeId = bizCtrlRangeId;
        this.permGrop = permGrop;
        this.modifierId = modifierId;
        this.modifytime = modifytime;
    }

    /**
     * A copy with the same values and copies of the rows.
     */
    public DimMembPermRecord cloneObj() {
        DimMembPermRecord record = new DimMembPermRecord(id, modelId, dimNumsStr, uid, bizCtrlRangeId, permGrop,
                modifierId, modifytime);
        // Each row array is copied element by element; null slots stay null in the copy.
        allDetailRecords.forEach((seq, rows) -> {
            DimMembPermDetailRecord[] copy = new DimMembPermDetailRecord[rows.length];
            for (int i = 0; i < rows.length; i++) {
                copy[i] = rows[i] == null ? null : rows[i].cloneObj();
            }
            record.allDetailRecords.put(seq, copy);
        });
        return record;
    }

    /**
     * The values in the order of the main insert: fid, fmodelid, fdimshortnums, fuid,
     * fbizctrlrangeid, fpermgroup, fmodifier, fmodifytime.
     */
    public Object[] getValues() {
        // A null group is written as null instead of its code.
        return new Object[] {id, modelId, dimNumsStr, uid, bizCtrlRangeId,
                permGrop == null ? null : permGrop.getValue(), modifierId, modifytime};
    }

    /**
     * Number of dimensions in the dimension string.
     */
    public int getDimCount() {
        // Example: "!A!B!" splits on "!" to "", "A" and "B" (the trailing empty part is dropped),
        // and the empty part is skipped, giving 2.
        int count = 0;
        if (dimNumsStr != null) {
            for (String s : dimNumsStr.split("!")) {
                if (!s.isEmpty()) {
                    count++;
                }
            }
        }
        // A null or empty string still counts as one dimension.
        return Math.max(count, 1);
    }

    public Long getId() {
        return id;
    }

    /**
     * Takes a primitive, so the id cannot be set back to null here.
     */
    public void setId(long id) {
        this.id = id;
    }

    public Long getModelId() {
        return modelId;
    }

    public String getDimNumsStr() {
        return dimNumsStr;
    }

    public Long getUid() {
        return uid;
    }

    public Long getBizCtrlRangeId() {
        return bizCtrlRangeId;
    }

    /**
     * Despite its name, this sets the business control range id.
     */
    public void setBizModelId(Long bizCtrlRangeId) {
        this.bizCtrlRangeId = bizCtrlRangeId;
    }

    public PermGroupEnum getPermGrop() {
        return permGrop;
    }

    public Long getModifierId() {
        return modifierId;
    }

    public Timestamp getModifytime() {
        return modifytime;
    }

    /**
     * Returns the live map, so changes to it change this record.
     */
    public Map<Integer, DimMembPermDetailRecord[]> getAllDetailRecords() {
        return allDetailRecords;
    }

    public void setAllDetailRecords(Map<Integer, DimMembPermDetailRecord[]> allDetailRecords) {
        // Keeps the given map by reference, not a copy.
        this.allDetailRecords = allDetailRecords;
    }
}
