/*
 * Options for a general OLAP read: which null, default or dynamically calculated results to
 * exclude, distinct rows, the dynamic-calculation variant, a row fetch limit with whether
 * exceeding it raises an error, excluded indexes and a dimension-header flag. The constructor
 * replaces the default fetch limit with parameter BG078.
 */
package kd.epm.eb.common.olapdao;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;

public class OlapReadOption {

    private static final Log log = LogFactory.getLog(OlapReadOption.class);

    /**
     * Field initialisers run before this body, so a successful lookup overrides the 1000000
     * default; if the lookup throws, the warning is logged and 1000000 stays.
     */
    public OlapReadOption() {
        try{
            // Reads the parameter with 0L as the first argument to ParamQueryServiceHelper.getInt;
            // no upper cap is applied, unlike OlapFloatOption.
            fetchOlapDataLimit = ParamQueryServiceHelper.getInt(0L,ParamEnum.BG078);
        }catch (Exception ignore){
            log.warn(ignore);
        }
    }

    private boolean excludeDynamicCalcResult;
    /**
     * 排除（否）数值为空行或列
     */
    private boolean excludeNull = true;

    /**
     *  排除（否）数值为默认值的行或列
     */
    private boolean excludeNullOrDefault;

    /**
     *  去重（是、否)
     */
    private boolean useDistinct;

    /**
     * Defaults to true, as do excludeNull and dataOverLimitThrowErr; the other flags default to
     * false.
     */
    private boolean useDynamicCalcV2 = true;

    private long fetchOlapDataLimit = 1000000;

    private boolean dataOverLimitThrowErr = true;

    public boolean isExcludeDynamicCalcResult() {
        return excludeDynamicCalcResult;
    }

    public void setExcludeDynamicCalcResult(boolean excludeDynamicCalcResult) {
        this.excludeDynamicCalcResult = excludeDynamicCalcResult;
    }

    public boolean isExcludeNull() {
        return excludeNull;
    }

    public void setExcludeNull(boolean excludeNull) {
        this.excludeNull = excludeNull;
    }

    public boolean isExcludeNullOrDefault() {
        return excludeNullOrDefault;
    }

    public void setExcludeNullOrDefault(boolean excludeNullOrDefault) {
        this.excludeNullOrDefault = excludeNullOrDefault;
    }

    public boolean isUseDistinct() {
        return useDistinct;
    }

    public void setUseDistinct(boolean useDistinct) {
        this.useDistinct = useDistinct;
    }

    public boolean isUseDynamicCalcV2() {
        return useDynamicCalcV2;
    }

    public void setUseDynamicCalcV2(boolean useDynamicCalcV2) {
        this.useDynamicCalcV2 = useDynamicCalcV2;
    }

    public long getFetchOlapDataLimit() {
        return fetchOlapDataLimit;
    }

    public void setFetchOlapDataLimit(long fetchOlapDataLimit) {
        this.fetchOlapDataLimit = fetchOlapDataLimit;
    }

    public boolean isDataOverLimitThrowErr() {
        return dataOverLimitThrowErr;
    }

    public void setDataOverLimitThrowErr(boolean dataOverLimitThrowErr) {
        this.dataOverLimitThrowErr = dataOverLimitThrowErr;
    }

    /**
     * Null until set, and the getter returns the caller's array itself, so later changes to it are
     * visible here.
     */
    private int[] excludes = null;
    public  void setExcludes(int[] excludes) {
        this.excludes = excludes;
    }

    public int[] getExcludes() {
        return excludes;
    }

    /**
     * Defaults to false until setHasDimHead is called.
     */
    private boolean hasDimHead = false;

    public void setHasDimHead(boolean hasDimHead) {
        this.hasDimHead = hasDimHead;
    }

    public boolean isHasDimHead() {
        return hasDimHead;
    }
}
