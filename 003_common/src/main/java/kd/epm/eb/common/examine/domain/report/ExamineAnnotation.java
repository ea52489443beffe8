/*
 * Builds a read-only annotation record from a DynamicObject through the static factory of. No
 * setters exist, so of is the only way the fields get values. It reads the columns id, examine,
 * memberkey, annotation, creator and createtime.
 */
package kd.epm.eb.common.examine.domain.report;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * An annotation a user wrote on an examine result (eb_examine_annotatio_v1): the examine, the
 * member combination it is about and the text.
 */
public class ExamineAnnotation implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long examineId;
    private String memberKey;
    private String annotation;
    private Long creatorId;
    private Date createTime;

    /**
     * The object must hold every column read here; a missing property fails in the DynamicObject
     * getters.
     */
    public static ExamineAnnotation of(DynamicObject object) {
        ExamineAnnotation examineAnnotation = new ExamineAnnotation();
        examineAnnotation.id = object.getLong("id");
        examineAnnotation.examineId = object.getLong("examine");
        // Stored as text; it matches the memberKey of examine result rows.
        examineAnnotation.memberKey = object.getString("memberkey");
        examineAnnotation.annotation = object.getString("annotation");
        examineAnnotation.creatorId = object.getLong("creator");
        examineAnnotation.createTime = object.getDate("createtime");
        return examineAnnotation;
    }

    public Long getId() {
        return id;
    }

    public Long getExamineId() {
        return examineId;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public String getAnnotation() {
        return annotation;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public Date getCreateTime() {
        return createTime;
    }
}
