/*
 * Carries the description of a member display type, held untyped and null unless assigned.
 */
package kd.epm.eb.common.applybill;

public class MemberShowType {

    private Object desc;

    public MemberShowType() {
    }

    public Object getDesc() {
        return desc;
    }
}
