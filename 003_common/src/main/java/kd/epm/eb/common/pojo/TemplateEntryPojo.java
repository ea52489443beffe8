/*
 * Carries a template's id, number, name and type; it is serializable and read through getters
 * only.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * A template as an approval type lists it: id, number, name and template type.
 */
public class TemplateEntryPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String type;

    public TemplateEntryPojo() {
    }

    /**
     * Leaves the number and name null.
     */
    public TemplateEntryPojo(Long id, String type) {
        this.id = id;
        this.type = type;
    }

    public TemplateEntryPojo(Long id, String number, String name, String type) {
        // Hands the id and type to the two-argument constructor, then adds the number and name.
        this(id, type);
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
