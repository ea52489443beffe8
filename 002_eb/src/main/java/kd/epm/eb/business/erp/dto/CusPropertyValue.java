/*
 * Maps one value of a custom property between a DynamicObject and t_eb_custompropertyvalue,
 * linking the value to its owning property through propertyId. Unlike the property DTO, the name
 * is a plain string and no localized table is written. getInsertParams lines its values up with
 * the ten placeholders of getInsertSql.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class CusPropertyValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String source;
    private Long propertyId;
    private int dSeq;

    public CusPropertyValue() {
    }

    /**
     * Takes property_id as the owning property's id; the name is read with getString, so only one
     * text value is kept.
     */
    public CusPropertyValue(DynamicObject object) {
        id = object.getLong("id");
        number = object.getString("number");
        name = object.getString("name");
        source = object.getString("source");
        propertyId = object.getLong("property_id");
        dSeq = object.getInt("dSeq");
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Long getPropertyId() {
        return propertyId;
    }

    public void setPropertyId(Long propertyId) {
        this.propertyId = propertyId;
    }

    public int getdSeq() {
        return dSeq;
    }

    public void setdSeq(int dSeq) {
        this.dSeq = dSeq;
    }

    public static String getDeleteSql() {
        return "delete from t_eb_custompropertyvalue where fid = ? ";
    }

    public static String getInsertSql() {
        return "insert into t_eb_custompropertyvalue"
                + "(fid,fnumber,fname,fsource,fpropertyid,fdseq,"
                +"fcreaterid,fcreatedate,fmodifierid,fmodifydate)"
                + " values (?,?,?,?,?,?,?,?,?,?)";
    }

    /**
     * Order must follow getInsertSql: id, number, name, source, propertyId and dSeq, then creator
     * id, create date, modifier id and modify date, giving ten values for ten placeholders.
     */
    public Object[] getInsertParams(long creater, Date createDate,long modifier,Date modifyDate) {
        return new Object[]{this.getId(),
                this.getNumber(),
                this.getName(),
                this.getSource(),
                this.getPropertyId(),
                this.getdSeq(),
                creater,
                createDate,
                modifier,
                modifyDate
        };
    }
}
