/*
 * Holds one row of the t_eb_erp_mappingrelation table as a plain Java object and fills it from a
 * platform DynamicObject. The class implements both constant interfaces, so its column annotations
 * take database column names from EbErpMappingrelationDbConstant while setProperty reads values by
 * the property keys in EbErpMappingrelationOrmConstant. Callers either build an instance through
 * the chained setters or call load, which creates a fresh instance and hands it to setProperty.
 * Only properties the DynamicObject actually contains are copied, so a partly loaded object leaves
 * the remaining fields as they were.
 */
package kd.epm.eb.common.orm.erp;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.utils.base.OrmColumnAnnotation;
import kd.epm.eb.common.utils.base.OrmColumnMaxLengthAnnotation;
import kd.epm.eb.common.utils.base.OrmTableAnnotation;

/**
 * The table name is a literal that matches
 * EbErpMappingrelationDbConstant.t_eb_erp_mappingrelation, so renaming the table means changing
 * both places.
 */
@OrmTableAnnotation("t_eb_erp_mappingrelation")
public class EbErpMappingrelation implements EbErpMappingrelationDbConstant, EbErpMappingrelationOrmConstant{

    /**
     * Each field pairs a column name from the Db constants with a property key from the Orm
     * constants read in setProperty; adding a field needs a constant in both interfaces and a new
     * branch in setProperty.
     */
    @OrmColumnAnnotation(fid)
    private Long idLong;
    /**
     * The three string columns carry a maximum length of 50 through OrmColumnMaxLengthAnnotation,
     * but the setters do not check length, so this object accepts a longer value.
     */
    @OrmColumnAnnotation(foriginbiznumber)
    @OrmColumnMaxLengthAnnotation(50)
    private String originbiznumberString;
    @OrmColumnAnnotation(ftargetbiznumber)
    @OrmColumnMaxLengthAnnotation(50)
    private String targetbiznumberString;
    @OrmColumnAnnotation(fentitynumber)
    @OrmColumnMaxLengthAnnotation(50)
    private String entitynumberString;
    @OrmColumnAnnotation(fcreater)
    private Long createrLong;
    @OrmColumnAnnotation(fcreatetime)
    private Date createtimeDate;
    @OrmColumnAnnotation(fmodifier)
    private Long modifierLong;
    @OrmColumnAnnotation(fmodifytime)
    private Date modifytimeDate;
    @OrmColumnAnnotation(fmodel)
    private Long modelLong;
    @OrmColumnAnnotation(fbizmodel)
    private Long bizmodelLong;
    @OrmColumnAnnotation(foriginbizid)
    private Long originbizidLong;
    @OrmColumnAnnotation(ftargetbizid)
    private Long targetbizidLong;



    public Long getIdLong() {
        return idLong;
    }

    /**
     * Every setter returns this, so a record can be built in one chain, for example new
     * EbErpMappingrelation().setIdLong(1L).setModelLong(2L).
     */
    public EbErpMappingrelation setIdLong(Long idLong) {
        this.idLong = idLong;
        return this;
    }

    public String getOriginbiznumberString() {
        return originbiznumberString;
    }

    public EbErpMappingrelation setOriginbiznumberString(String originbiznumberString) {
        this.originbiznumberString = originbiznumberString;
        return this;
    }

    public String getTargetbiznumberString() {
        return targetbiznumberString;
    }

    public EbErpMappingrelation setTargetbiznumberString(String targetbiznumberString) {
        this.targetbiznumberString = targetbiznumberString;
        return this;
    }

    public String getEntitynumberString() {
        return entitynumberString;
    }

    public EbErpMappingrelation setEntitynumberString(String entitynumberString) {
        this.entitynumberString = entitynumberString;
        return this;
    }

    public Long getCreaterLong() {
        return createrLong;
    }

    public EbErpMappingrelation setCreaterLong(Long createrLong) {
        this.createrLong = createrLong;
        return this;
    }

    public Date getCreatetimeDate() {
        return createtimeDate;
    }

    public EbErpMappingrelation setCreatetimeDate(Date createtimeDate) {
        this.createtimeDate = createtimeDate;
        return this;
    }

    public Long getModifierLong() {
        return modifierLong;
    }

    public EbErpMappingrelation setModifierLong(Long modifierLong) {
        this.modifierLong = modifierLong;
        return this;
    }

    public Date getModifytimeDate() {
        return modifytimeDate;
    }

    public EbErpMappingrelation setModifytimeDate(Date modifytimeDate) {
        this.modifytimeDate = modifytimeDate;
        return this;
    }

    public Long getModelLong() {
        return modelLong;
    }

    public EbErpMappingrelation setModelLong(Long modelLong) {
        this.modelLong = modelLong;
        return this;
    }

    public Long getBizmodelLong() {
        return bizmodelLong;
    }

    public EbErpMappingrelation setBizmodelLong(Long bizmodelLong) {
        this.bizmodelLong = bizmodelLong;
        return this;
    }

    public Long getOriginbizidLong() {
        return originbizidLong;
    }

    public EbErpMappingrelation setOriginbizidLong(Long originbizidLong) {
        this.originbizidLong = originbizidLong;
        return this;
    }

    public Long getTargetbizidLong() {
        return targetbizidLong;
    }

    public EbErpMappingrelation setTargetbizidLong(Long targetbizidLong) {
        this.targetbizidLong = targetbizidLong;
        return this;
    }

    /**
     * Starts from a new instance, so any property absent from the DynamicObject stays null, and a
     * null DynamicObject yields an instance with every field null.
     */
    public static EbErpMappingrelation load(DynamicObject dynamicObject) {
        return setProperty(new EbErpMappingrelation(), dynamicObject);
    }
    /**
     * Copies values onto the given instance and returns that same instance. Each property is
     * guarded by containsProperty, so only keys present in the DynamicObject overwrite fields. For
     * example, an object holding only id and targetbiznumber sets idLong and targetbiznumberString
     * and leaves the other ten fields unchanged.
     */
    public static EbErpMappingrelation setProperty(EbErpMappingrelation ebErpMappingrelation, DynamicObject dynamicObject) {
        // A null source is not an error: the instance comes back untouched.
        if(dynamicObject==null){return ebErpMappingrelation;}
        if (dynamicObject.containsProperty(id)){
            ebErpMappingrelation.idLong = dynamicObject.getLong(id);
        }
        // Each branch writes a different field, so the order of the branches has no effect on the
        // result.
        if (dynamicObject.containsProperty(originbiznumber)){
            ebErpMappingrelation.originbiznumberString = dynamicObject.getString(originbiznumber);
        }
        if (dynamicObject.containsProperty(targetbiznumber)){
            ebErpMappingrelation.targetbiznumberString = dynamicObject.getString(targetbiznumber);
        }
        if (dynamicObject.containsProperty(entitynumber)){
            ebErpMappingrelation.entitynumberString = dynamicObject.getString(entitynumber);
        }
        if (dynamicObject.containsProperty(creater)){
            ebErpMappingrelation.createrLong = dynamicObject.getLong(creater);
        }
        if (dynamicObject.containsProperty(createtime)){
            ebErpMappingrelation.createtimeDate = dynamicObject.getDate(createtime);
        }
        if (dynamicObject.containsProperty(modifier)){
            ebErpMappingrelation.modifierLong = dynamicObject.getLong(modifier);
        }
        if (dynamicObject.containsProperty(modifytime)){
            ebErpMappingrelation.modifytimeDate = dynamicObject.getDate(modifytime);
        }
        if (dynamicObject.containsProperty(model)){
            ebErpMappingrelation.modelLong = dynamicObject.getLong(model);
        }
        if (dynamicObject.containsProperty(bizmodel)){
            ebErpMappingrelation.bizmodelLong = dynamicObject.getLong(bizmodel);
        }
        if (dynamicObject.containsProperty(originbizid)){
            ebErpMappingrelation.originbizidLong = dynamicObject.getLong(originbizid);
        }
        if (dynamicObject.containsProperty(targetbizid)){
            ebErpMappingrelation.targetbizidLong = dynamicObject.getLong(targetbizid);
        }
        return ebErpMappingrelation;
    }
}
