/*
 * Wraps an array of parameter objects given at construction.
 */
package kd.epm.eb.common.pojo;

public class ParamPojo {

    private Object[] paramObjects;


    public ParamPojo() {
    }

    public ParamPojo(Object[] paramObjects) {
        this.paramObjects = paramObjects;
    }
}
