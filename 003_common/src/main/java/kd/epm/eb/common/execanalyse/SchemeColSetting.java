package kd.epm.eb.common.execanalyse;

public class SchemeColSetting {

    private Object colType;
    private String formula;
    private Long id;
    private String number;
    private Object show;

    public SchemeColSetting() {
    }

    public Object getColType() {
        return colType;
    }

    public String getFormula() {
        return formula;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public Object getShow() {
        return show;
    }
}
