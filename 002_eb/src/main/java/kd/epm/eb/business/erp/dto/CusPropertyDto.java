/*
 * Carries one custom property row between a DynamicObject and plain SQL against
 * t_eb_customproperty and its localized table t_eb_customproperty_l. The DynamicObject constructor
 * or the setters fill the fields. The instance methods then turn those fields into positional
 * parameter arrays whose order matches the column lists of the static insert statements. The name
 * is held as an ILocaleString, but the main table receives the single string chosen by
 * getNameString, while per-locale names go to the _l table through getInsertLParams. Both tables
 * are deleted by fid, so deleting and then inserting with the same id replaces the row and its
 * names.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.epm.eb.common.utils.StringUtils;

public class CusPropertyDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private ILocaleString name;
    private String source;
    private Long modelId;
    private Long dimensionId;
    private int dSeq;
    private Long version;

    public CusPropertyDto() {
    }

    /**
     * Reads columns by property name; the model and dimension references are read through their
     * "_id" keys, so the DTO holds ids rather than loaded objects.
     */
    public CusPropertyDto(DynamicObject object) {
        id = object.getLong("id");
        number = object.getString("number");
        name = object.getLocaleString("name");
        source = object.getString("source");
        modelId = object.getLong("model_id");
        dimensionId = object.getLong("dimension_id");
        dSeq = object.getInt("dseq");
        version = object.getLong("version");
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ILocaleString getName() {
        return name;
    }

    /**
     * Returns null when no name is set. When the current-locale value is empty but a "GLang" entry
     * exists, that entry is returned instead; otherwise the current-locale value is returned, even
     * if empty.
     */
    public String getNameString() {
        if(name == null) return null;
        if (StringUtils.isEmpty(name.getLocaleValue()) && name.get("GLang") != null) {//兼容动态对象名称获取方式
            return name.get("GLang");
        }
        return name.getLocaleValue();
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    /**
     * Creates an empty LocaleString on first use so there is somewhere to store the value, then
     * stores the string as its current-locale value.
     */
    public void setNameLocal(String name) {
        if(this.name == null){
            this.name = new LocaleString();
        }
        this.name.setLocaleValue(name);
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public int getdSeq() {
        return dSeq;
    }

    public void setdSeq(int dSeq) {
        this.dSeq = dSeq;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public static String getDeleteSql() {
        return "delete from t_eb_customproperty where fid = ? ";
    }

    /**
     * id,number,name,source,modelId,dimensionId,dSeq
     */
    public static String getInsertSql() {
        return "insert into t_eb_customproperty"
                + "(fid,fnumber,fname,fsource,fmodelid,fdimensionid,fdseq,fversion"
                + ",fcreaterid,fcreatedate,fmodifierid,fmodifydate)"
                + " values (?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    /**
     * Returns twelve values in the column order of getInsertSql: the eight DTO fields, then
     * creator id, create date, modifier id and modify date. The name column receives
     * getNameString, so a DTO without a name inserts null there.
     */
    public Object[] getInsertParams(long creater, Date createDate,long modifier,Date modifyDate) {
        /**
         * id,number,name,source,modelId,dimensionId,dSeq
         */
        return new Object[]{this.getId(),
                this.getNumber(),
                this.getNameString(),
                this.getSource(),
                this.getModelId(),
                this.getDimensionId(),
                this.getdSeq(),
                this.getVersion(),
                creater,
                createDate,
                modifier,
                modifyDate
        };
    }

    public static String getDeleteLSql() {
        return "delete from t_eb_customproperty_l where fid = ? ";
    }

    public static String getInsertLSql() {
        return "insert into t_eb_customproperty_l"
                + "(fpkid,fid,flocaleid,fname)"
                + " values (?,?,?,?)";
    }

    /**
     * newId fills fpkid, the localized row's own key, while fid takes this DTO's id so the row
     * links back to the main row; each call yields one row for one locale.
     */
    public Object[] getInsertLParams(String newId,String locale,String name) {
        return new Object[]{
                newId,
                this.getId(),
                locale,
                name
        };
    }
}
