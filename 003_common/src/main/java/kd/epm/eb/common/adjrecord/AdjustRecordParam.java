package kd.epm.eb.common.adjrecord;

public class AdjustRecordParam {


    public AdjustRecordParam() {
    }
}
