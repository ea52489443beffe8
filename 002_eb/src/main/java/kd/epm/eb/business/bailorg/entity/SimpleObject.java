/*
 * Holds the id, name and number of an object as a plain Serializable bean. It can be filled either
 * through the three-argument constructor or through the no-argument constructor followed by the
 * setters.
 */
package kd.epm.eb.business.bailorg.entity;

import java.io.Serializable;

/**
 * An object named by id, name and number: a dimension, member, template, file and the like.
 */
public class SimpleObject implements Serializable {

    /**
     * A fixed serial version keeps serialized instances compatible for as long as the fields stay
     * the same.
     */
    private static final long serialVersionUID = 1L;

    private Long id;

    private String name;

    private String number;

    public SimpleObject() {
    }

    public SimpleObject(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
