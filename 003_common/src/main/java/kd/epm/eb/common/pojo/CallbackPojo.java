/*
 * Bundles what a callback carries: whether a selection is required, an OpenPojo describing the
 * page to open, and a map from keys to class names. Setters return this for chaining. Getters hand
 * back the stored references, including the map object itself.
 */
package kd.epm.eb.common.pojo;

import java.util.Map;

/**
 * 返回类
 **/
public class CallbackPojo {
    /**
     * 是否必填
     */
    private Boolean mustSelectBoolean;

    /**
     * 打开类
     */
    private OpenPojo openPojo;

    /**
     * {"key": "dim4", "value": "EB_DIMENSIONORG"}
     */
    private Map<String, String> keyAndClassNameMap;

    /**
     * This is a boxed Boolean, so it is null until it is set. Using it directly in a condition
     * while null throws NullPointerException.
     */
    public Boolean getMustSelectBoolean() {
        return mustSelectBoolean;
    }

    public CallbackPojo setMustSelectBoolean(Boolean mustSelectBoolean) {
        this.mustSelectBoolean = mustSelectBoolean;
        return this;
    }

    public OpenPojo getOpenPojo() {
        return openPojo;
    }

    public CallbackPojo setOpenPojo(OpenPojo openPojo) {
        this.openPojo = openPojo;
        return this;
    }

    public Map<String, String> getKeyAndClassNameMap() {
        return keyAndClassNameMap;
    }

    public CallbackPojo setKeyAndClassNameMap(Map<String, String> keyAndClassNameMap) {
        this.keyAndClassNameMap = keyAndClassNameMap;
        return this;
    }
}
