package kd.epm.eb.common.examine.domain;

public class ExamineDto {

    private Object examineBehaviorEnum;
    private Long id;
    private String number;

    public ExamineDto() {
    }

    public Object getExamineBehaviorEnum() {
        return examineBehaviorEnum;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
