/*
 * Names an entity and which of its fields supply the id and the name, with an optional QFilter to
 * restrict the rows. All four setters return this, so a lookup description can be built in one
 * chain.
 */
package kd.epm.eb.common.pojo;

import kd.bos.orm.query.QFilter;

/**
 * id、name字段实体类
 */
public class IdNameFieldPojo {

    private String entityNumberString;

    public String getEntityNumberString() {
        return entityNumberString;
    }

    public IdNameFieldPojo setEntityNumberString(String entityNumberString) {
        this.entityNumberString = entityNumberString;
        return this;
    }

    private String idFieldString;

    public String getIdFieldString() {
        return idFieldString;
    }

    public IdNameFieldPojo setIdFieldString(String idFieldString) {
        this.idFieldString = idFieldString;
        return this;
    }

    private String nameFieldString;

    public String getNameFieldString() {
        return nameFieldString;
    }

    public IdNameFieldPojo setNameFieldString(String nameFieldString) {
        this.nameFieldString = nameFieldString;
        return this;
    }

    /**
     * The filter is stored as given and stays null when no filter was set. Its accessors are named
     * getQFilter and setQFilter rather than after the field.
     */
    private QFilter filter;

    public QFilter getQFilter() {
        return filter;
    }

    public IdNameFieldPojo setQFilter(QFilter filter) {
        this.filter = filter;
        return this;
    }
}
