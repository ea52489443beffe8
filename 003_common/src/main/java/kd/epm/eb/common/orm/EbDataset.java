/*
 * Carries the values of one t_eb_dataset record in boxed fields. Each field is tagged with the
 * column-name constant declared just above it and, for the Strings, a maximum length. Callers
 * build an instance by chaining the setters, since each returns the same object, and read values
 * back through the matching getters. No method checks or converts a value: a field stays null
 * until it is set, and a String longer than its declared limit is stored as given.
 */
package kd.epm.eb.common.orm;

import kd.epm.eb.common.utils.base.OrmColumnAnnotation;
import kd.epm.eb.common.utils.base.OrmColumnMaxLengthAnnotation;
import kd.epm.eb.common.utils.base.OrmTableAnnotation;

/**
 * Annotation arguments must be compile-time constants, so t_eb_dataset and every column constant
 * below must stay static final Strings initialised with literals; editing one of those values
 * renames the table or column the class is tagged with.
 */
@OrmTableAnnotation(value = EbDataset.t_eb_dataset)
public class EbDataset {
    /**
     * Naming follows a fixed pattern: eb_dataset has no prefix, the table name has a t_ prefix,
     * and every column constant in this class has an f prefix, as in fid below.
     */
    public static final String eb_dataset = "eb_dataset";
    public static final String t_eb_dataset = "t_eb_dataset";

    /**
     * Each column constant sits directly above the field it tags, so changing its value moves that
     * field to a different column name without touching the field itself.
     */
    public static final String fid = "fid";
    @OrmColumnAnnotation(value = EbDataset.fid)
    private Long idLong;

    public static final String fnumber = "fnumber";
    /**
     * The 50 is only recorded on the field; setNumberString stores a longer String unchanged.
     */
    @OrmColumnAnnotation(value = EbDataset.fnumber)
    @OrmColumnMaxLengthAnnotation(value = 50)
    private String numberString;

    public static final String fname = "fname";
    @OrmColumnAnnotation(value = EbDataset.fname)
    @OrmColumnMaxLengthAnnotation(value = 50)
    private String nameString;

    public static final String fdescription = "fdescription";
    @OrmColumnAnnotation(value = EbDataset.fdescription)
    @OrmColumnMaxLengthAnnotation(value = 255)
    private String descriptionString;

    public static final String fcatalog = "fcatalog";
    @OrmColumnAnnotation(value = EbDataset.fcatalog)
    private Long catalogLong;

    public static final String fmodel = "fmodel";
    @OrmColumnAnnotation(value = EbDataset.fmodel)
    private Long modelLong;

    public static final String fcreator = "fcreator";
    @OrmColumnAnnotation(value = EbDataset.fcreator)
    private Long creatorLong;

    /**
     * Dates here are held as Long, like the ids, not as a date type, and setCreatedateLong takes
     * whatever number the caller supplies.
     */
    public static final String fcreatedate = "fcreatedate";
    @OrmColumnAnnotation(value = EbDataset.fcreatedate)
    private Long createdateLong;

    public static final String fmodifier = "fmodifier";
    @OrmColumnAnnotation(value = EbDataset.fmodifier)
    private Long modifierLong;

    public static final String fmodifydate = "fmodifydate";
    @OrmColumnAnnotation(value = EbDataset.fmodifydate)
    private Long modifydateLong;

    public static final String fbizmodname = "fbizmodname";
    @OrmColumnAnnotation(value = EbDataset.fbizmodname)
    @OrmColumnMaxLengthAnnotation(value = 255)
    private String bizmodnameString;

    public static final String fbizmodelid = "fbizmodelid";
    @OrmColumnAnnotation(value = EbDataset.fbizmodelid)
    private Long bizmodelidLong;

    /**
     * The column names fsyncstatus and fsyncdate, with the same limit of 50 on the status, are
     * also declared in EbTemplate.
     */
    public static final String fsyncstatus = "fsyncstatus";
    @OrmColumnAnnotation(value = EbDataset.fsyncstatus)
    @OrmColumnMaxLengthAnnotation(value = 50)
    private String syncstatusString;

    public static final String fsyncdate = "fsyncdate";
    @OrmColumnAnnotation(value = EbDataset.fsyncdate)
    private Long syncdateLong;

    public Long getIdLong() {
        return idLong;
    }

    /**
     * Every setter returns this, so calls chain: new EbDataset().setIdLong(1L).setNameString("a")
     * yields one object with those two fields set and all the others null.
     */
    public EbDataset setIdLong(Long idLong) {
        this.idLong = idLong;
        return this;
    }

    public String getNumberString() {
        return numberString;
    }

    public EbDataset setNumberString(String numberString) {
        this.numberString = numberString;
        return this;
    }

    public String getNameString() {
        return nameString;
    }

    public EbDataset setNameString(String nameString) {
        this.nameString = nameString;
        return this;
    }

    public String getDescriptionString() {
        return descriptionString;
    }

    public EbDataset setDescriptionString(String descriptionString) {
        this.descriptionString = descriptionString;
        return this;
    }

    public Long getCatalogLong() {
        return catalogLong;
    }

    public EbDataset setCatalogLong(Long catalogLong) {
        this.catalogLong = catalogLong;
        return this;
    }

    public Long getModelLong() {
        return modelLong;
    }

    public EbDataset setModelLong(Long modelLong) {
        this.modelLong = modelLong;
        return this;
    }

    public Long getCreatorLong() {
        return creatorLong;
    }

    public EbDataset setCreatorLong(Long creatorLong) {
        this.creatorLong = creatorLong;
        return this;
    }

    public Long getCreatedateLong() {
        return createdateLong;
    }

    public EbDataset setCreatedateLong(Long createdateLong) {
        this.createdateLong = createdateLong;
        return this;
    }

    public Long getModifierLong() {
        return modifierLong;
    }

    public EbDataset setModifierLong(Long modifierLong) {
        this.modifierLong = modifierLong;
        return this;
    }

    public Long getModifydateLong() {
        return modifydateLong;
    }

    public EbDataset setModifydateLong(Long modifydateLong) {
        this.modifydateLong = modifydateLong;
        return this;
    }

    public String getBizmodnameString() {
        return bizmodnameString;
    }

    public EbDataset setBizmodnameString(String bizmodnameString) {
        this.bizmodnameString = bizmodnameString;
        return this;
    }

    public Long getBizmodelidLong() {
        return bizmodelidLong;
    }

    public EbDataset setBizmodelidLong(Long bizmodelidLong) {
        this.bizmodelidLong = bizmodelidLong;
        return this;
    }

    public String getSyncstatusString() {
        return syncstatusString;
    }

    public EbDataset setSyncstatusString(String syncstatusString) {
        this.syncstatusString = syncstatusString;
        return this;
    }

    public Long getSyncdateLong() {
        return syncdateLong;
    }

    public EbDataset setSyncdateLong(Long syncdateLong) {
        this.syncdateLong = syncdateLong;
        return this;
    }
}
