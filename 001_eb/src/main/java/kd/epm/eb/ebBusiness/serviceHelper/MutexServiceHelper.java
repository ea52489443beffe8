/*
 * Wraps the platform DataMutex for locks keyed by id, entity key and operation key, where the
 * group is "op_" plus the operation key. The String-returning requestMutex reads the current lock
 * and releases it if it is older than the keep time. It returns a message when another user holds
 * the lock or when the caller demands a new lock, requests a lock when none is held, and returns
 * null when the caller may go on. The Runnable overload builds the key from the account id, turns
 * a message into a KDBizException, runs the work and always releases. Each low-level call opens
 * and closes its own DataMutex.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import java.io.IOException;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class MutexServiceHelper {
    public static final String MUTEX_DATAOBJID = "dataObjId";
    public static final String MUTEX_GROUPID = "groupId";
    public static final String MUTEX_ENTITYKEY = "entityKey";
    public static final String MUTEX_OPERATIONKEY = "operationKey";
    public static final String USERID = "userid" ;

    /**
     * 申请互斥锁
     * @param id
     * @param entityKey
     * @param opKey
     * @return
     */
    @SdkDeprecated
    public static boolean request(final String id, final String entityKey, final String opKey) {
        // The IOException caught here can only come from closing the mutex in try-with-resources,
        // and it is rethrown unchecked.
        try (final DataMutex dataMutex = MutexFactory.createDataMutex()) {
            return dataMutex.require(id, "op_" + opKey, entityKey, opKey, true);
        } catch (IOException e){
            throw new RuntimeException("accure IOException when closing data mutex!",e);
        }
    }

    /**
     * 释放互斥锁
     * @param id
     * @param entityKey
     * @param operationKey
     * @return
     */
    @SdkDeprecated
    public static boolean release(final String id, final String entityKey, final String operationKey) {
        try (final DataMutex dataMutex = MutexFactory.createDataMutex()) {
            return dataMutex.release(id, entityKey, operationKey);
        } catch (IOException e){
            throw new RuntimeException("accure IOException when closing data mutex!",e);
        }
    }

    /**
     * 获取锁信息
     * @param id
     * @param entityKey
     * @param opKey
     * @return
     */
    @SdkDeprecated
    public static Map<String, String> getLockInfo(final String id, final String entityKey, final String opKey) {
        try (final DataMutex dataMutex = MutexFactory.createDataMutex()) {
            return dataMutex.getLockInfo(id, "op_" + opKey, entityKey);
        } catch (IOException e){
            throw new RuntimeException("accure IOException when closing data mutex!",e);
        }
    }

    //获取锁的持续时间 milliseconds
    public static long getLockKeepTimeMsLong() {
        // The system property defaults to 8 hours, but the result is capped at 2, so the default
        // gives 2*60*60*1000 = 7,200,000 ms. A property of "1" gives 3,600,000 ms, and a
        // non-numeric value throws NumberFormatException.
        long mutex_maxKeepTime_h  = Long.parseLong(System.getProperty("mutex.maxkeeptime_h", "8"));
        //最长2小时
        long lockKeepTimeH = Math.min(mutex_maxKeepTime_h, 2L);
        return lockKeepTimeH * 60 * 60 * 1000;
    }

    /**
     * 申请锁
     * @param mutexKeyString
     * @param entityId 表单标识
     * @param opKey 操作标识
     * @param requireNewBoolean 是否必须申请新锁
     * @return 返回错误信息
     */
    public static String requestMutex(String mutexKeyString,String entityId,String opKey, boolean requireNewBoolean) {
        Map<String, String> lockInfo = getLockInfo(mutexKeyString, entityId, opKey);
        if(MapUtils.isNotEmpty(lockInfo)){//已锁定
            //验证锁是否过期, 超过最大持有时间认为后这个锁失效
            String lockTimeString = lockInfo.get("lockedTime");
            // lockedTime is read as epoch milliseconds. With the default cap, a lock taken 3 hours
            // ago exceeds 7,200,000 ms, so it is released and treated as absent. A missing
            // lockedTime makes parseLong throw.
            if(System.currentTimeMillis() - Long.parseLong(lockTimeString) > getLockKeepTimeMsLong()){
                //锁已过期, 释放锁
                release(mutexKeyString, entityId, opKey);
                // Clearing lockInfo sends flow to the branch below that requests a fresh lock.
                lockInfo = null;
            }
        }
        if (lockInfo != null && !lockInfo.isEmpty()) {
            // The current user id is compared with the stored userid string. When the same user
            // holds the lock and requireNewBoolean is false, no message is returned and the
            // existing lock is reused without a new request.
            boolean sameUserBoolean = RequestContext.getOrCreate().getUserId().equals(lockInfo.get(USERID));
            if(!sameUserBoolean){
                return String.format(ResManager.loadResFormat("已被%1锁定，请稍后再试或到系统管理-网络互斥中解锁。", "MutexServiceHelper_02", "epm-eb-spread"),
                        getUserName(ObjUtils.getLong(lockInfo.get(USERID))));
            }else if(requireNewBoolean){
                return ResManager.loadKDString("已被锁定，请稍后再试或到系统管理-网络互斥中解锁。", "MutexServiceHelper_01", "epm-eb-spread");
            }
        } else{
            //未锁定，申请锁
            boolean successBoolean = MutexServiceHelper.request(mutexKeyString, entityId, opKey);
            if(!successBoolean){
                return ResManager.loadKDString("申请互斥锁失败，请稍后再试。", "MutexServiceHelper_03", "epm-eb-spread");
            }
        }
        // null signals success to callers, which treat any non-blank result as an error.
        return null;
    }
    /**
     * 通过用户id获取用户名称
     * @param userId 用户id
     * @return 用户名称
     */
    public static String getUserName(long userId) {
        QFilter filter = new QFilter("id", "=", userId);
        DynamicObject dy = QueryServiceHelper.queryOne("bos_user", "name",
                new QFilter[] { filter });
        // An unknown user id yields an empty name in the message.
        return (dy == null) ? "" : dy.getString("name");
    }

    /**
     * 获取互斥锁的id str
     * @param pkId 业务id
     * @return id str
     */
    public static String getMutexKeyString(String pkId) {
        //acctId+pkId
        String acctId = ModelCacheContext.getAcctId();
        // For example, acctId "cluster.12" and pkId "99" give "cluster.12_99".
        return acctId+"_"+ pkId;
    }

    /**
     * 申请互斥锁
     * @param pkId 业务id
     * @param entityId 动态表单id
     * @param opKey 操作key
     * @param requireNewBoolean 是否必须申请新锁
     * @param runnable 上锁成功后的逻辑
     */
    public static void requestMutex(String pkId, String entityId, String opKey, boolean requireNewBoolean,
                                    Runnable runnable){
        // The key is prefixed with the current account id, so the same pkId under different
        // accounts locks separately.
        String mutexKeyString = MutexServiceHelper.getMutexKeyString(pkId);
        String requestMutex = MutexServiceHelper.requestMutex(mutexKeyString, entityId, opKey, requireNewBoolean);
        if(StringUtils.isNotBlank(requestMutex)){
            throw new KDBizException(requestMutex);
        }
        try {
            runnable.run();
        } finally {
            // Release runs even if the work throws. It also runs when the lock was reused from an
            // earlier request by the same user, so that lock is released too.
            MutexServiceHelper.release(mutexKeyString, entityId, opKey);
        }
    }
}
