/*
 * Holds a pass/fail flag, an optional overall message and per-key errors kept in insertion order.
 * Setting a message, or adding or merging an error, turns the result failed; only setOk turns it
 * back. When no overall message is set, getErrMsg joins the per-key errors with ";".
 */
package kd.epm.eb.olap.service.view.valid;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 校验结果：是否通过、整体错误信息，以及按行号（或成员编码）记录的错误
 */
public class ValidResult<T> {

    /** 通过的结果，只用于读取 */
    public static final ValidResult SUCCEED = new ValidResult<>();

    /**
     * Starts true. The message constructor, setErrMsg, addValidResult and a merge of a failed
     * result each set it to false.
     */
    private boolean ok = true;

    private String errMsg;

    private final Map<String, T> validResultMap = new LinkedHashMap<>(16);

    public ValidResult() {
    }

    public ValidResult(String errMsg) {
        this.ok = false;
        this.errMsg = errMsg;
    }

    public boolean isOk() {
        return ok;
    }

    public boolean ok() {
        return isOk();
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    /**
     * 整体错误信息；没有时由各行的错误拼成
     */
    public String getErrMsg() {
        if (errMsg == null && !validResultMap.isEmpty()) {
            return validResultMap.values().stream().map(String::valueOf).collect(Collectors.joining(";"));
        }
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
        this.ok = false;
    }

    public Map<String, T> getValidResultMap() {
        return validResultMap;
    }

    public void addValidResult(int rowIndex, T result) {
        addValidResult(String.valueOf(rowIndex), result);
    }

    /**
     * 同一行的多条文本错误依次拼接
     */
    @SuppressWarnings("unchecked")
    public void addValidResult(String key, T result) {
        this.ok = false;
        T old = validResultMap.get(key);
        // Example: key "3" holds "A"; adding "B" stores "A;B", while adding "A" again leaves "A".
        // Non-string results simply replace the old value.
        if (old instanceof String && result instanceof String && !old.equals(result)) {
            validResultMap.put(key, (T) (old + ";" + result));
        } else {
            validResultMap.put(key, result);
        }
    }

    /**
     * 合并另一个结果中的错误
     */
    @SuppressWarnings("unchecked")
    public void mergeErrorValidResult(ValidResult<?> other) {
        // A null or passing other changes nothing, even if it carries entries.
        if (other == null || other.isOk()) {
            return;
        }
        this.ok = false;
        if (other.errMsg != null) {
            // Overall messages are joined with ";", so "x" merged with "y" gives "x;y".
            this.errMsg = this.errMsg == null ? other.errMsg : this.errMsg + ";" + other.errMsg;
        }
        for (Map.Entry<String, ?> entry : other.validResultMap.entrySet()) {
            // Entries go through addValidResult, so text errors on a shared key are concatenated
            // rather than overwritten.
            addValidResult(entry.getKey(), (T) entry.getValue());
        }
    }
}
