/*
 * Carries one dimension-variable record from a loaded DynamicObject to SQL writes against a main
 * table and its localized-name table. The DynamicObject constructor copies each field by property
 * key. The static SQL getters pair with the instance parameter getters: getInsertVarSql is bound
 * with getInsertVarParams and getInsertVarLSql with getInsertVarLParams, and each array matches
 * its statement's placeholders in count and order. Both delete statements take the variable id as
 * their only parameter.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.eb.common.utils.StringUtils;

public class VariableDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private ILocaleString name;
    private Long dimensionId;
    private Long modelId;
    private int dSeq;
    private String billStatus;

    public VariableDto() {
    }

    /**
     * Reads dimension and model through the "dimension_id" and "model_id" keys, so the object must
     * have been loaded with those reference properties; dSeq is read as a primitive int.
     */
    public VariableDto( DynamicObject object) {
        this.id = object.getLong("id");
        this.number = object.getString("number");
        this.name = object.getLocaleString("name");
        this.dimensionId = object.getLong("dimension_id");
        this.modelId = object.getLong("model_id");
        this.dSeq = object.getInt("dSeq");
        this.billStatus = object.getString("billstatus");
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
     * Flattens the multilingual name to one string. It returns null when no name is set, and the
     * "GLang" entry when the current-locale value is empty and that entry exists. Otherwise it
     * returns the current-locale value, which may itself be empty. Example: locale value "" and
     * GLang "Budget" give "Budget".
     */
    public String getNameString() {
        if (name == null) {
            return null;
        }
        if (StringUtils.isEmpty(name.getLocaleValue())) {
            if (name.get("GLang") != null) {
                return name.get("GLang");
            }
        }
        return name.getLocaleValue();
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public int getdSeq() {
        return dSeq;
    }

    public void setdSeq(int dSeq) {
        this.dSeq = dSeq;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public static String getDeleteSql() {
        return "delete from t_eb_dimensionvariable where fid = ? ";
    }

    public static String getInsertVarSql() {
        return "insert into t_eb_dimensionvariable(fid,fnumber,fname,fdimensionid,fmodelid,fdseq,fbillstatus,fcreater,fcreatedate,fmodifier,fmodifydate) values (?,?,?,?,?,?,?,?,?,?,?)";
    }

    /**
     * Eleven values in the same order as the eleven columns of getInsertVarSql: the record's seven
     * fields, with fname filled from getNameString, then the creator, create date, modifier and
     * modify date supplied by the caller.
     */
    public Object[] getInsertVarParams(long createUserId, Date createdate, long modifier, Date modifydate) {
        return new Object[]{getId(), getNumber(), getNameString(), getDimensionId(), getModelId(), getdSeq(), getBillStatus(),createUserId,createdate,modifier,modifydate};
    }

    public static String getDeleteLSql() {
        return "delete from t_eb_dimensionvariable_l where fid = ? ";
    }

    public static String getInsertVarLSql() {
        return "insert into t_eb_dimensionvariable_l(fpkid,fid,flocaleid,fname) values (?,?,?,?)";
    }

    /**
     * The caller supplies the row key newId for fpkid, while fid takes this variable's id to tie
     * the localized row to its main row.
     */
    public Object[] getInsertVarLParams(String newId, String localeId,String name) {
        return new Object[]{newId, getId(), localeId, name};
    }
}
