package kd.epm.eb.common.permission;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * @Description Grant permission返回result.
 */
public class DimPermBatchResponse implements Serializable {
    /**
     * Serial version uid.
     */
    private static final long serialVersionUID = -6736230295127440548L;

    /**
     * Success save.
     */
    private boolean successSave;

    /**
     * 期间ID<时间ID<维度成员ID<错误信息>.
     */
    private Map<String, Map<String, Map<String, Set<String>>>> errorMap = new HashMap(16);

    /**
     * 没有错误细节的情况下，返回base错误信息.
     */
    private Set<String> baseErrorMsg = new HashSet(16);

    /**
     * Get success save flag.
     *
     * @return Boolean
     */
    public boolean isSuccessSave() {
        // False until set explicitly, since boolean fields default to false.
        return this.successSave;
    }

    /**
     * Set success save flag.
     *
     * @param successSave Boolean
     */
    public void setSuccessSave(final boolean successSave) {
        this.successSave = successSave;
    }

    /**
     * Get error infos.
     *
     * @return Map<String, Map < String, Map < String, Set < String>>>>
     */
    public Map<String, Map<String, Map<String, Set<String>>>> getErrorMap() {
        // Returns the live map; callers add errors to it directly.
        return this.errorMap;
    }

    /**
     * Set error infos.
     *
     * @param errorMap Map<String, Map < String, Map < String, Set < String>>>>
     */
    public void setErrorMap(final Map<String, Map<String, Map<String, Set<String>>>> errorMap) {
        // Accepts null, which replaces the default empty map.
        this.errorMap = errorMap;
    }

    /**
     * Get base error msg.
     *
     * @return Set<String>
     */
    public Set<String> getBaseErrorMsg() {
        // Returns the live set; callers add messages to it directly.
        return this.baseErrorMsg;
    }

    /**
     * Set base error msg.
     *
     * @param baseErrorMsg Set<String>
     */
    public void setBaseErrorMsg(final Set<String> baseErrorMsg) {
        // Accepts null, which replaces the default empty set.
        this.baseErrorMsg = baseErrorMsg;
    }
}
