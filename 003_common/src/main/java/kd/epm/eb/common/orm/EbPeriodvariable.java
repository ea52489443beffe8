/*
 * Maps the period-variable table for the annotation-driven ORM. Each static f-constant names a
 * physical column, and the annotation on the field that follows binds that field to the column,
 * adding a maximum length where one is given. eb_periodvariable is the logical entity name, and
 * t_eb_periodvariable is the table named in the class annotation. Only the id and number have
 * accessors here, and their setters return this so that calls can chain.
 */
package kd.epm.eb.common.orm;

import kd.epm.eb.common.utils.base.OrmColumnAnnotation;
import kd.epm.eb.common.utils.base.OrmColumnMaxLengthAnnotation;
import kd.epm.eb.common.utils.base.OrmTableAnnotation;

/**
 * 期间变量（t_eb_periodvariable）
 */
@OrmTableAnnotation(value = EbPeriodvariable.t_eb_periodvariable)
public class EbPeriodvariable {
    public static final String eb_periodvariable = "eb_periodvariable";
    public static final String t_eb_periodvariable = "t_eb_periodvariable";

    public static final String fid = "fid";
    /**
     * The annotations refer to the constants through the class name. Annotation values must be
     * compile-time constants, which these static final strings are.
     */
    @OrmColumnAnnotation(value = EbPeriodvariable.fid)
    private Long idLong;

    public static final String fnumber = "fnumber";
    /**
     * Number and name both allow at most 50 characters; the description allows 255.
     */
    @OrmColumnAnnotation(value = EbPeriodvariable.fnumber)
    @OrmColumnMaxLengthAnnotation(value = 50)
    private String numberString;

    public static final String fname = "fname";
    @OrmColumnAnnotation(value = EbPeriodvariable.fname)
    @OrmColumnMaxLengthAnnotation(value = 50)
    private String nameString;

    public static final String fdimensionid = "fdimensionid";
    @OrmColumnAnnotation(value = EbPeriodvariable.fdimensionid)
    private Long dimensionIdLong;

    public static final String fgrouptype = "fgrouptype";
    /**
     * The group, period, offset and define-period types are stored as text, with no length limit
     * declared.
     */
    @OrmColumnAnnotation(value = EbPeriodvariable.fgrouptype)
    private String groupTypeString;

    public static final String fbasevariable = "fbasevariable";
    @OrmColumnAnnotation(value = EbPeriodvariable.fbasevariable)
    private Long baseVariableLong;

    public static final String fperiodtype = "fperiodtype";
    @OrmColumnAnnotation(value = EbPeriodvariable.fperiodtype)
    private String periodTypeString;

    public static final String foffsettype = "foffsettype";
    @OrmColumnAnnotation(value = EbPeriodvariable.foffsettype)
    private String offsetTypeString;

    public static final String foffset = "foffset";
    /**
     * Integer rather than int, so an unset offset stays null instead of reading as zero.
     */
    @OrmColumnAnnotation(value = EbPeriodvariable.foffset)
    private Integer offsetInteger;

    public static final String fdefineperiod = "fdefineperiod";
    @OrmColumnAnnotation(value = EbPeriodvariable.fdefineperiod)
    private String definePeriodString;

    public static final String fdescription = "fdescription";
    @OrmColumnAnnotation(value = EbPeriodvariable.fdescription)
    @OrmColumnMaxLengthAnnotation(value = 255)
    private String descriptionString;

    /**
     * The parent and model references are stored as Long ids.
     */
    public static final String fparentid = "fparentid";
    @OrmColumnAnnotation(value = EbPeriodvariable.fparentid)
    private Long parentIdLong;

    public static final String fmodelid = "fmodelid";
    @OrmColumnAnnotation(value = EbPeriodvariable.fmodelid)
    private Long modelIdLong;

    public Long getIdLong() {
        return idLong;
    }

    /**
     * Returns this for chaining, for example new
     * EbPeriodvariable().setIdLong(1L).setNumberString("PV01").
     */
    public EbPeriodvariable setIdLong(Long idLong) {
        this.idLong = idLong;
        return this;
    }

    public String getNumberString() {
        return numberString;
    }

    public EbPeriodvariable setNumberString(String numberString) {
        this.numberString = numberString;
        return this;
    }
}
