/*
 * Options for reading floating-row data from OLAP: a fetch-row limit, a float-row count limit,
 * whether exceeding a limit raises an error, whether calculation rules run and whether row member
 * information is collected. The constructor replaces the field defaults with values read from the
 * eb_global_param metadata, capping both limits.
 */
package kd.epm.eb.common.olapdao;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.CommonUtils;

public class OlapFloatOption {

    private static final Log log = LogFactory.getLog(OlapFloatOption.class);

    /**
     * Field initialisers run before this body even though they appear below it, so the values
     * assigned here override them. If a lookup throws, later assignments are skipped and those
     * fields keep their initial values.
     */
    public OlapFloatOption() {

        try{
            Integer fetchOlapDataLimitInt = CommonUtils.getMetaDataFieldDefaultValue("eb_global_param",
                            "fetcholapdatalimit",
                            ()-> 5000000); // 默认500w
            fetchOlapDataLimit=fetchOlapDataLimitInt.longValue();
            // Caps the limit at 20000000: a configured 30000000 becomes 20000000, while 3000000
            // stays as is.
            fetchOlapDataLimit=Math.min(fetchOlapDataLimit,20000000);
            Integer floatRowCntInt = CommonUtils.getMetaDataFieldDefaultValue("eb_global_param",
                            "floatrowcnt",
                            ()-> 100000); // 默认10w
            floatRowCnt=floatRowCntInt.longValue();
            // Caps the float-row count at 500000; the setters below apply neither cap.
            floatRowCnt=Math.min(floatRowCnt,500000);
            this.dataOverLimitThrowErr= CommonUtils.getMetaDataFieldDefaultValue("eb_global_param",
                    "dataoverlimitthrowerr",
                    ()-> true); // 默认true
        }catch (Exception ignore){
            log.warn(ignore);
        }
    }

    /**
     * Calculation rules run unless a caller turns them off; collectRowMemberInfo defaults to
     * false.
     */
    private boolean needCalcRule      = true;

    private long    fetchOlapDataLimit = 5000000;

    private long    floatRowCnt = 100000;

    private boolean dataOverLimitThrowErr = true;

    private boolean collectRowMemberInfo;

    public boolean isNeedCalcRule() {
        return needCalcRule;
    }

    public void setNeedCalcRule(boolean needCalcRule) {
        this.needCalcRule = needCalcRule;
    }

    public long getFetchOlapDataLimit() {
        return fetchOlapDataLimit;
    }

    public void setFetchOlapDataLimit(long fetchOlapDataLimit) {
        this.fetchOlapDataLimit = fetchOlapDataLimit;
    }

    public long getFloatRowCnt() {
        return floatRowCnt;
    }

    public void setFloatRowCnt(long floatRowCnt) {
        this.floatRowCnt = floatRowCnt;
    }

    public boolean isDataOverLimitThrowErr() {
        return dataOverLimitThrowErr;
    }

    public void setDataOverLimitThrowErr(boolean dataOverLimitThrowErr) {
        this.dataOverLimitThrowErr = dataOverLimitThrowErr;
    }

    public boolean isCollectRowMemberInfo() {
        return collectRowMemberInfo;
    }

    public void setCollectRowMemberInfo(boolean collectRowMemberInfo) {
        this.collectRowMemberInfo = collectRowMemberInfo;
    }
}
