package kd.epm.eb.common.pojo;

public class BasedataPojo {

    private Long id;
    private String name;
    private String number;

    public BasedataPojo() {
    }

    public BasedataPojo(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
