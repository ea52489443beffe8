/*
 * Holds one row of the t_eb_receive_data table as a plain Java object and fills it from a platform
 * DynamicObject. By implementing both constant interfaces, the class uses column names from
 * EbReceiveDataDbConstant in its annotations and property keys from EbReceiveDataOrmConstant in
 * setProperty, all unqualified. An instance is built either through the chained setters or by
 * load, which passes a new instance to setProperty. setProperty copies a property only when the
 * DynamicObject contains it, so a DynamicObject loaded with only some properties fills just those
 * fields.
 */
package kd.epm.eb.common.orm.erp;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.utils.base.OrmColumnAnnotation;
import kd.epm.eb.common.utils.base.OrmTableAnnotation;

/**
 * The table name is a literal that matches EbReceiveDataDbConstant.t_eb_receive_data, so renaming
 * the table means changing both places.
 */
@OrmTableAnnotation("t_eb_receive_data")
public class EbReceiveData implements EbReceiveDataDbConstant,EbReceiveDataOrmConstant{

    /**
     * Each field's annotation names its column through a Db constant, and setProperty reads it
     * through the Orm key of the same base name. A new column therefore needs a field, a constant
     * in each interface and a branch in setProperty.
     */
    @OrmColumnAnnotation(fid)
    private Long idLong;
    @OrmColumnAnnotation(fcreater)
    private Long createrLong;
    @OrmColumnAnnotation(fmodifier)
    private Long modifierLong;
    @OrmColumnAnnotation(fmodifytime)
    private Date modifytimeDate;
    @OrmColumnAnnotation(fcreatetime)
    private Date createtimeDate;
    /**
     * None of the string columns here carries OrmColumnMaxLengthAnnotation, unlike three columns
     * in EbErpMappingrelation, so no length limit is recorded on this object.
     */
    @OrmColumnAnnotation(ftips)
    private String tipsString;
    @OrmColumnAnnotation(forigindatanumber)
    private String origindatanumberString;
    @OrmColumnAnnotation(forigindataname)
    private String origindatanameString;
    @OrmColumnAnnotation(fentitynumber)
    private String entitynumberString;
    @OrmColumnAnnotation(foriginbizid)
    private Long originbizidLong;
    @OrmColumnAnnotation(foriginext)
    private String originextString;
    /**
     * Parent id and sequence are copied exactly as given; nothing in this class orders rows by
     * originseq or checks that originparentid refers to an existing row.
     */
    @OrmColumnAnnotation(foriginparentid)
    private Long originparentidLong;
    @OrmColumnAnnotation(foriginseq)
    private Long originseqLong;
    /**
     * The mapping relation is kept as a bare Long rather than an EbErpMappingrelation object, so
     * loading this record never loads the related mapping row.
     */
    @OrmColumnAnnotation(fmappingrelation)
    private Long mappingrelationLong;
    @OrmColumnAnnotation(fscheme)
    private Long schemeLong;
    @OrmColumnAnnotation(fmodel)
    private Long modelLong;
    @OrmColumnAnnotation(fbizmodel)
    private Long bizmodelLong;
    @OrmColumnAnnotation(fbatchid)
    private Long batchidLong;
    @OrmColumnAnnotation(foriginviewid)
    private Long originviewidLong;
    /**
     * The annotation, the Db constant forigindimensionnid and the Orm key origindimensionnid all
     * use this exact spelling, and lookups match the string exactly, so all three must change
     * together if it is ever renamed.
     */
    @OrmColumnAnnotation(forigindimensionnid)
    private Long origindimensionnidLong;
    @OrmColumnAnnotation(foriginpropid)
    private Long originpropidLong;
    @OrmColumnAnnotation(ftargetbiznumber)
    private String targetbiznumberString;
    @OrmColumnAnnotation(ftargetbizname)
    private String targetbiznameString;
    @OrmColumnAnnotation(fstatus)
    private String statusString;
    @OrmColumnAnnotation(ftenant)
    private String tenantString;
    @OrmColumnAnnotation(ftodoid)
    private Long todoidLong;



    public Long getIdLong() {
        return idLong;
    }

    /**
     * Every setter returns this, so calls can be chained, for example new
     * EbReceiveData().setIdLong(1L).setStatusString(s).
     */
    public EbReceiveData setIdLong(Long idLong) {
        this.idLong = idLong;
        return this;
    }

    public Long getCreaterLong() {
        return createrLong;
    }

    public EbReceiveData setCreaterLong(Long createrLong) {
        this.createrLong = createrLong;
        return this;
    }

    public Long getModifierLong() {
        return modifierLong;
    }

    public EbReceiveData setModifierLong(Long modifierLong) {
        this.modifierLong = modifierLong;
        return this;
    }

    public Date getModifytimeDate() {
        return modifytimeDate;
    }

    public EbReceiveData setModifytimeDate(Date modifytimeDate) {
        this.modifytimeDate = modifytimeDate;
        return this;
    }

    public Date getCreatetimeDate() {
        return createtimeDate;
    }

    public EbReceiveData setCreatetimeDate(Date createtimeDate) {
        this.createtimeDate = createtimeDate;
        return this;
    }

    public String getTipsString() {
        return tipsString;
    }

    public EbReceiveData setTipsString(String tipsString) {
        this.tipsString = tipsString;
        return this;
    }

    public String getOrigindatanumberString() {
        return origindatanumberString;
    }

    public EbReceiveData setOrigindatanumberString(String origindatanumberString) {
        this.origindatanumberString = origindatanumberString;
        return this;
    }

    public String getOrigindatanameString() {
        return origindatanameString;
    }

    public EbReceiveData setOrigindatanameString(String origindatanameString) {
        this.origindatanameString = origindatanameString;
        return this;
    }

    public String getEntitynumberString() {
        return entitynumberString;
    }

    public EbReceiveData setEntitynumberString(String entitynumberString) {
        this.entitynumberString = entitynumberString;
        return this;
    }

    public Long getOriginbizidLong() {
        return originbizidLong;
    }

    public EbReceiveData setOriginbizidLong(Long originbizidLong) {
        this.originbizidLong = originbizidLong;
        return this;
    }

    public String getOriginextString() {
        return originextString;
    }

    public EbReceiveData setOriginextString(String originextString) {
        this.originextString = originextString;
        return this;
    }

    public Long getOriginparentidLong() {
        return originparentidLong;
    }

    public EbReceiveData setOriginparentidLong(Long originparentidLong) {
        this.originparentidLong = originparentidLong;
        return this;
    }

    public Long getOriginseqLong() {
        return originseqLong;
    }

    public EbReceiveData setOriginseqLong(Long originseqLong) {
        this.originseqLong = originseqLong;
        return this;
    }

    public Long getMappingrelationLong() {
        return mappingrelationLong;
    }

    public EbReceiveData setMappingrelationLong(Long mappingrelationLong) {
        this.mappingrelationLong = mappingrelationLong;
        return this;
    }

    public Long getSchemeLong() {
        return schemeLong;
    }

    public EbReceiveData setSchemeLong(Long schemeLong) {
        this.schemeLong = schemeLong;
        return this;
    }

    public Long getModelLong() {
        return modelLong;
    }

    public EbReceiveData setModelLong(Long modelLong) {
        this.modelLong = modelLong;
        return this;
    }

    public Long getBizmodelLong() {
        return bizmodelLong;
    }

    public EbReceiveData setBizmodelLong(Long bizmodelLong) {
        this.bizmodelLong = bizmodelLong;
        return this;
    }

    public Long getBatchidLong() {
        return batchidLong;
    }

    public EbReceiveData setBatchidLong(Long batchidLong) {
        this.batchidLong = batchidLong;
        return this;
    }

    public Long getOriginviewidLong() {
        return originviewidLong;
    }

    public EbReceiveData setOriginviewidLong(Long originviewidLong) {
        this.originviewidLong = originviewidLong;
        return this;
    }

    public Long getOrigindimensionnidLong() {
        return origindimensionnidLong;
    }

    public EbReceiveData setOrigindimensionnidLong(Long origindimensionnidLong) {
        this.origindimensionnidLong = origindimensionnidLong;
        return this;
    }

    public Long getOriginpropidLong() {
        return originpropidLong;
    }

    public EbReceiveData setOriginpropidLong(Long originpropidLong) {
        this.originpropidLong = originpropidLong;
        return this;
    }

    public String getTargetbiznumberString() {
        return targetbiznumberString;
    }

    public EbReceiveData setTargetbiznumberString(String targetbiznumberString) {
        this.targetbiznumberString = targetbiznumberString;
        return this;
    }

    public String getTargetbiznameString() {
        return targetbiznameString;
    }

    public EbReceiveData setTargetbiznameString(String targetbiznameString) {
        this.targetbiznameString = targetbiznameString;
        return this;
    }

    public String getStatusString() {
        return statusString;
    }

    public EbReceiveData setStatusString(String statusString) {
        this.statusString = statusString;
        return this;
    }

    public String getTenantString() {
        return tenantString;
    }

    public EbReceiveData setTenantString(String tenantString) {
        this.tenantString = tenantString;
        return this;
    }

    public Long getTodoidLong() {
        return todoidLong;
    }

    public EbReceiveData setTodoidLong(Long todoidLong) {
        this.todoidLong = todoidLong;
        return this;
    }

    /**
     * Starts from a new instance, so properties missing from the DynamicObject stay null, and a
     * null DynamicObject yields an instance with every field null.
     */
    public static EbReceiveData load(DynamicObject dynamicObject) {
        return setProperty(new EbReceiveData(), dynamicObject);
    }
    /**
     * Copies values onto the given instance and returns that same instance, with one
     * containsProperty-guarded branch per field. For example, a DynamicObject holding only status
     * and tips sets statusString and tipsString and leaves the other 24 fields with whatever
     * values they already had, so this method can also merge a partial load onto an existing
     * object.
     */
    public static EbReceiveData setProperty(EbReceiveData receiveData, DynamicObject dynamicObject) {
        // A null source is not an error: the instance comes back untouched.
        if(dynamicObject==null){return receiveData;}
        if (dynamicObject.containsProperty(id)){
            receiveData.idLong = dynamicObject.getLong(id);
        }
        if (dynamicObject.containsProperty(creater)){
            receiveData.createrLong = dynamicObject.getLong(creater);
        }
        if (dynamicObject.containsProperty(modifier)){
            receiveData.modifierLong = dynamicObject.getLong(modifier);
        }
        // Modifytime is read before createtime, matching the field order; because each branch
        // writes a different field, reordering the branches changes nothing.
        if (dynamicObject.containsProperty(modifytime)){
            receiveData.modifytimeDate = dynamicObject.getDate(modifytime);
        }
        if (dynamicObject.containsProperty(createtime)){
            receiveData.createtimeDate = dynamicObject.getDate(createtime);
        }
        if (dynamicObject.containsProperty(tips)){
            receiveData.tipsString = dynamicObject.getString(tips);
        }
        if (dynamicObject.containsProperty(origindatanumber)){
            receiveData.origindatanumberString = dynamicObject.getString(origindatanumber);
        }
        if (dynamicObject.containsProperty(origindataname)){
            receiveData.origindatanameString = dynamicObject.getString(origindataname);
        }
        if (dynamicObject.containsProperty(entitynumber)){
            receiveData.entitynumberString = dynamicObject.getString(entitynumber);
        }
        if (dynamicObject.containsProperty(originbizid)){
            receiveData.originbizidLong = dynamicObject.getLong(originbizid);
        }
        // The extension value is copied as an opaque string; nothing here parses or validates its
        // content.
        if (dynamicObject.containsProperty(originext)){
            receiveData.originextString = dynamicObject.getString(originext);
        }
        if (dynamicObject.containsProperty(originparentid)){
            receiveData.originparentidLong = dynamicObject.getLong(originparentid);
        }
        if (dynamicObject.containsProperty(originseq)){
            receiveData.originseqLong = dynamicObject.getLong(originseq);
        }
        if (dynamicObject.containsProperty(mappingrelation)){
            receiveData.mappingrelationLong = dynamicObject.getLong(mappingrelation);
        }
        if (dynamicObject.containsProperty(scheme)){
            receiveData.schemeLong = dynamicObject.getLong(scheme);
        }
        if (dynamicObject.containsProperty(model)){
            receiveData.modelLong = dynamicObject.getLong(model);
        }
        if (dynamicObject.containsProperty(bizmodel)){
            receiveData.bizmodelLong = dynamicObject.getLong(bizmodel);
        }
        if (dynamicObject.containsProperty(batchid)){
            receiveData.batchidLong = dynamicObject.getLong(batchid);
        }
        if (dynamicObject.containsProperty(originviewid)){
            receiveData.originviewidLong = dynamicObject.getLong(originviewid);
        }
        // The key must keep the spelling used in EbReceiveDataOrmConstant, or containsProperty
        // will not find it and the field will stay unset.
        if (dynamicObject.containsProperty(origindimensionnid)){
            receiveData.origindimensionnidLong = dynamicObject.getLong(origindimensionnid);
        }
        if (dynamicObject.containsProperty(originpropid)){
            receiveData.originpropidLong = dynamicObject.getLong(originpropid);
        }
        if (dynamicObject.containsProperty(targetbiznumber)){
            receiveData.targetbiznumberString = dynamicObject.getString(targetbiznumber);
        }
        if (dynamicObject.containsProperty(targetbizname)){
            receiveData.targetbiznameString = dynamicObject.getString(targetbizname);
        }
        // Status is copied as a raw String; nothing here checks it against a set of allowed
        // values.
        if (dynamicObject.containsProperty(status)){
            receiveData.statusString = dynamicObject.getString(status);
        }
        if (dynamicObject.containsProperty(tenant)){
            receiveData.tenantString = dynamicObject.getString(tenant);
        }
        if (dynamicObject.containsProperty(todoid)){
            receiveData.todoidLong = dynamicObject.getLong(todoid);
        }
        // Returning the instance that was passed in lets callers of both load and setProperty
        // chain further setters on the result.
        return receiveData;
    }
}
