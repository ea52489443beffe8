/*
 * Moves an apply template dimension setting between a platform DynamicObject of entity
 * eb_applytemplate_dimcfg and this plain object. convertToEntity copies the five fields from a
 * loaded record. convertToDynamic creates a new record through BusinessDataServiceHelper and
 * copies them back under the same field names, so both methods must change together when a field
 * is added.
 */
package kd.epm.eb.common.applyTemplate.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A dimension setting of an apply template (eb_applytemplate_dimcfg): which dimension is used
 * how (DimUseTypeEnum value) by which template and table setting.
 */
public class ApplyTemplateDimCfgEntity {

    public static final String ENTITY = "eb_applytemplate_dimcfg";

    private Long id;
    private Long applyTemplateId;
    private Long tablecfgid;
    private String dimnum;
    private String usetype;

    public static ApplyTemplateDimCfgEntity convertToEntity(DynamicObject object) {
        ApplyTemplateDimCfgEntity entity = new ApplyTemplateDimCfgEntity();
        entity.id = object.getLong("id");
        entity.applyTemplateId = object.getLong("applytemplateid");
        entity.tablecfgid = object.getLong("tablecfgid");
        entity.dimnum = object.getString("dimnum");
        entity.usetype = object.getString("usetype");
        return entity;
    }

    public DynamicObject convertToDynamic() {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        // A null id and a zero id both count as not yet saved; in that case the record keeps the
        // id that newDynamicObject gave it.
        if (id != null && id != 0L) {
            object.set("id", id);
        }
        object.set("applytemplateid", applyTemplateId);
        object.set("tablecfgid", tablecfgid);
        object.set("dimnum", dimnum);
        object.set("usetype", usetype);
        return object;
    }

    /**
     * id is set only in convertToEntity; an entity made with new keeps a null id, so
     * convertToDynamic leaves the new record's id untouched.
     */
    public Long getId() {
        return id;
    }

    public Long getApplyTemplateId() {
        return applyTemplateId;
    }

    public void setApplyTemplateId(Long applyTemplateId) {
        this.applyTemplateId = applyTemplateId;
    }

    public Long getTablecfgid() {
        return tablecfgid;
    }

    public void setTablecfgid(Long tablecfgid) {
        this.tablecfgid = tablecfgid;
    }

    public String getDimnum() {
        return dimnum;
    }

    public void setDimnum(String dimnum) {
        this.dimnum = dimnum;
    }

    public String getUsetype() {
        return usetype;
    }

    public void setUsetype(String usetype) {
        this.usetype = usetype;
    }
}
