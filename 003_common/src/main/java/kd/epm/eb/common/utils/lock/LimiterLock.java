/*
 * Wraps acquire and release for a concurrency-limiting scene and business type. acquire hands back
 * a new instance whether the business type is null, the global ignore parameter is set, or
 * neither. The helper methods pair acquire with release in a finally block, and the form-view
 * variant turns a LimiterLockException into an error notification.
 */
package kd.epm.eb.common.utils.lock;

import kd.bos.form.IFormView;
import kd.epm.eb.common.utils.param.BgParamUtils;

public class LimiterLock {

    /**预算报表查询并发控制场景*/
    public static final String SCEN_REPORT_QUERY = "LIMIT_REPORT_QUERY_EPM_EB";
    /**预算报表打开并发控制场景*/
    public static final String SCEN_REPORT_OPEN = "LIMIT_REPORT_OPEN_EPM_EB";
    public static final String SCEN_EB_REPORT_EXPORT = "LIMIT_EB_REPORT_EXPORT_EPM_EB";


    /**全局是否忽略参数，默认 false 不忽略，true 表示忽略*/

    public static final String PARAM_IGNORE_LIMIT = "IGNORE_CONCURRENCY_LIMITER";



    public static LimiterLock acquire(String sceneCode, LimiterBizEnum bizEnum) {
        LimiterLock limiter = new LimiterLock();

        if (bizEnum == null) {
            return limiter;
        }

        // Read through BgParamUtils, so a change to this parameter may take up to ten minutes to
        // be seen unless its cache entry is cleared.
        boolean isignore = BgParamUtils.loadBooleanParam(PARAM_IGNORE_LIMIT);
        if (isignore) {

            return limiter;
        }
        return limiter;
    }

    public static void release(LimiterLock limiter) {
    }

    /**
     * 获取并释放限流锁，失败时在界面提示错误
     * @return 是否获取成功
     */
    public static boolean acquireAndReleas(IFormView formView,  String sceneCode, LimiterBizEnum bizEnum) {

        // Starts as null so release in finally receives null if acquire throws.
        LimiterLock limiter = null;
        try {
            limiter = acquire(sceneCode, bizEnum);
        } catch (LimiterLockException ex) {
            formView.showErrorNotification(ex.getMessage());
            return false;
        } finally {
            release(limiter);
        }

        return true;
    }


    /**
     * 获取并释放限流锁
     */
    public static void acquireAndReleas( String sceneCode, LimiterBizEnum bizEnum) {

        LimiterLock limiter = null;
        try {
            limiter = acquire(sceneCode, bizEnum);
        } finally {
            release(limiter);
        }

    }


}
