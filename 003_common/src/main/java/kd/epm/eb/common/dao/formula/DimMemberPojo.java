/*
 * Serializable value object for one dimension member: its id, number, name, dimension number and
 * short number, data model number, and an optional view id and view number. The seven-argument
 * constructor sets every field except the two view fields, which are only set by their setters.
 * clone() copies all nine fields, and every field is a Long or a String.
 */
package kd.epm.eb.common.dao.formula;

import java.io.Serializable;

public class DimMemberPojo implements Serializable {
    private Long id;
    private String number;
    /**
     * This field is deprecated, but the constructor and clone() still carry it.
     */
    @Deprecated
    private String longNumber;
    private String name;
    private Long viewId;
    private String viewNumber;
    private String dimNumber;
    private String dimShortNumber;
    /**
     * This fixed serial version lets serialized instances be read back only while the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private String dataModelNumber;

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Deprecated
    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public void setDimShortNumber(String dimShortNumber) {
        this.dimShortNumber = dimShortNumber;
    }

    /**
     * This is a static accessor for the serial version constant and does not depend on any
     * instance.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }
    public void setDataModelNumber(String dataModelNumber) {
        this.dataModelNumber = dataModelNumber;
    }

    /**
     * The view id and view number are not parameters here, so they stay null unless setViewId and
     * setViewNumber are called afterwards, as clone() does.
     */
    public DimMemberPojo(Long id, String number, String longNumber, String name, String dimNumber, String dimShortNumber, String dataModelNumber) {
        this.id = id;
        this.number = number;
        this.longNumber = longNumber;
        this.name = name;
        this.dimNumber = dimNumber;
        this.dimShortNumber = dimShortNumber;
        this.dataModelNumber = dataModelNumber;
    }

    public DimMemberPojo() {
    }
    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    @Deprecated
    public String getLongNumber() {
        return longNumber;
    }

    public String getName() {
        return name;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getDimShortNumber() {
        return dimShortNumber;
    }

    public String getDataModelNumber() {
        return dataModelNumber;
    }

    /**
     * The copy is built through the constructor and not through super.clone(), so it needs no
     * Cloneable and throws no CloneNotSupportedException. The view fields are copied with setters
     * afterwards because the constructor does not take them.
     */
    @Override
    public DimMemberPojo clone() {
        DimMemberPojo dimMemberPojo = new DimMemberPojo(id, number, longNumber, name, dimNumber, dimShortNumber, dataModelNumber);
        dimMemberPojo.setViewId(viewId);
        dimMemberPojo.setViewNumber(viewNumber);
        return dimMemberPojo;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }
}
