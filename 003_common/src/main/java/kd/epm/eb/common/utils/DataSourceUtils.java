package kd.epm.eb.common.utils;

import kd.bos.context.RequestContext;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;

/**
 * 数据源工具：数据源须由当前数据中心（账套）创建
 */
public class DataSourceUtils {

    /**
     * Whether the data source was created in the current account; the answer is kept for the
     * current thread.
     */
    public static boolean verifyAccount(Long dataSourceId, String accountId) {
        // The thread-local helper holds the answer for the current thread.
        return EpmThreadLocalUtils.verifyAccountId(dataSourceId, accountId);
    }

    /**
     * A data source without an account belongs to every account; otherwise its account must be
     * the current one.
     */
    public static boolean $verifyAccountByPrivate(Long dataSourceId, String accountId) {
        // An empty accountId passes. Otherwise it must equal the request's account. The
        // dataSourceId argument is not read here.
        if (StringUtils.isEmpty(accountId)) {
            return true;
        }
        return accountId.equals(RequestContext.get().getAccountId());
    }
}
