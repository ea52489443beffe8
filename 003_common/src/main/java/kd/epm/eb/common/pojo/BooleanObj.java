package kd.epm.eb.common.pojo;

public class BooleanObj {


    public BooleanObj() {
    }
}
