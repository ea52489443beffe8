package kd.epm.eb.common.ebcommon.common.json;

/**
 * The project's JSON object: a fastjson object, so its static toJSONString and parse helpers are the
 * library's.
 */
public class JSONObject extends com.alibaba.fastjson.JSONObject {
    /**
     * Adds nothing to fastjson's object; only the type name differs.
     */
    private static final long serialVersionUID = 1L;
}
