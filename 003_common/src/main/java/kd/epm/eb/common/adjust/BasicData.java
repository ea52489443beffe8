/*
 * Refers to a base data record by id, number and name; the no-argument constructor leaves all
 * three null.
 */
package kd.epm.eb.common.adjust;

public class BasicData {

    private String name;

    private Long id;
    private String number;

    public BasicData() {
    }

    public BasicData(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
