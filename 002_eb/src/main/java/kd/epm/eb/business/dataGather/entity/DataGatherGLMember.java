/*
 * Serializable general-ledger member with id, number and name, plus lower-cased id and number
 * strings for case-blind matching.
 */
package kd.epm.eb.business.dataGather.entity;

import java.io.Serializable;
import java.util.Locale;

/**
 * 总账核算项目（核算维度下的一个取值）：id、编码、名称；小写形式用于不区分大小写的匹配
 */
public class DataGatherGLMember implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;

    public Long getId() {
        return id;
    }

    /**
     * Takes a primitive long and autoboxes it, so this setter can't set the id back to null.
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * Locale.ENGLISH keeps the result independent of the default locale; a null id gives null
     * rather than the text "null".
     */
    public String getIdLowerCase() {
        return id == null ? null : String.valueOf(id).toLowerCase(Locale.ENGLISH);
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNumberLowerCase() {
        return number == null ? null : number.toLowerCase(Locale.ENGLISH);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
