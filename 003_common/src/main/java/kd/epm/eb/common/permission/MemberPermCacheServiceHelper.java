/*
 * Creates per-user, per-model member-permission caches that answer read and write checks on
 * dimension members. MemberPermCache works out once, at construction, whether the user holds root
 * permission on the model; when that is true, every member is reported as permitted without
 * further lookups. Other checks fetch member-number sets through EpmThreadLocalUtils or
 * DimMembPermHelper, keyed by user, dimension number, model, business model and view. Dimension
 * ids are turned into numbers through epm_dimension, and each number found is kept in a
 * per-instance map.
 */
package kd.epm.eb.common.permission;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

public class MemberPermCacheServiceHelper {
    
    private static final Log log = LogFactory.getLog(MemberPermCacheServiceHelper.class);
    
    /**
     * 实例化一个内置缓存的无权限维度成员
     */
    @Deprecated
    public static IMemberPermCache build(Long modelId,String[] dimNums,boolean verifyHasPerm) {
        // The user id is null and the business model is 0, so the current user is resolved each
        // time a check runs.
        return new MemberPermCache(null,modelId,0L ,dimNums);
    }
    
    /**
     * 非布局 兼容老版本
     */
    @Deprecated
    public static IMemberPermCache build(Long modelId,String[] dimNums) {
        return new MemberPermCache(null,modelId,0L ,dimNums);
    }
    
    /**
     * 布局使用
     */
    public static IMemberPermCache build(Long userId,Long modelId,Long bizModelId,String[] dimNums) {
        // The only non-deprecated factory; the caller supplies the business model id.
        return new MemberPermCache(userId,modelId,bizModelId,dimNums);
    }
    
    /**
     * 指定用户的缓存
     */
    @Deprecated
    public static IMemberPermCache build(Long userId,Long modelId,String[] dimNums) {
        return new MemberPermCache(userId,modelId,0L, dimNums);
    }
    
    /**
     * 内置对象
     */
    static class MemberPermCache implements IMemberPermCache{
        
        private static final long serialVersionUID = 1L;
        
        private Long userId;
        
        private Long modelId;

        private Long bizModelId;
        
        /**
         * Filled only by getdimNumber, one entry per dimension id that has been resolved.
         */
        private Map<Long, String> dimIdNumberMapping = new HashMap<>();// 维度id到编码的缓存，按需填充
        
        private boolean isHasRootPerm;

        @Override
        public boolean isHasRootPerm() {
            return isHasRootPerm;
        }

        private MemberPermCache(Long userId,Long modelId,Long bizModelId){
            this.userId = userId;
            this.modelId = modelId;
            this.bizModelId = bizModelId;
            // Computed once, so a root permission granted or removed after construction is not
            // seen by this instance.
            this.isHasRootPerm=ModelServiceHelper.isUserHasRootPermByModel(this.getUserId(), modelId);
        }
        
        private MemberPermCache(Long userId,Long modelId,Long bizModelId,String[] dimnums){
            this(userId,modelId,bizModelId);
        }

        private Long getUserId(){
            // Both null and 0 mean the current user, resolved again on each call.
            return (userId!=null&&userId!=0L)?userId: UserUtils.getUserId();
        }
        
        private String getdimNumber(Long dimid) {
            String dimnumber;
            if ((dimnumber = dimIdNumberMapping.get(dimid)) != null) {
                return dimnumber;
            }
            // The lookup is restricted to this instance's model, so a dimension id from another
            // model is treated as missing.
            try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "epm_dimension",
                    "number",
                    new QFilter[] { new QFilter("id", "=", dimid),
                            new QFilter("model", "=", modelId) },
                    null)) {
                if (ds.hasNext()) {
                    dimnumber = ds.next().getString("number");
                    dimIdNumberMapping.put(dimid, dimnumber);
                    return dimnumber;
                }
            }
            // Reached when no row matches, and reported as a deleted dimension.
            throw new KDBizException(ResManager.loadResFormat("id为：%1的维度已经被删除。", "MemberPermCacheServiceHelper_0", "epm-eb-common", dimid));
        }
        
        @Override
        public boolean isNoperm(String dimnumber, String membernumber, Long viewId) {
            if(isHasRootPerm)return false;
            Set<String> noperm = EpmThreadLocalUtils.getPermMembNumbers(getUserId(), dimnumber, modelId, bizModelId,
                    viewId, DimMembPermType.READ, false);
            return noperm!=null&&noperm.contains(membernumber);
        }

        @Override
        public boolean isNoperm(Long dimid, String membernumber, Long viewId) {
            if(isHasRootPerm)return false;
            // The dimension id is first turned into its number, because the permission sets are
            // keyed by dimension number.
            String dimnumber = dimIdNumberMapping.get(dimid);
            if (dimnumber == null) {
                dimnumber = getdimNumber(dimid);
            }
            Set<String> noperm = EpmThreadLocalUtils.getPermMembNumbers(getUserId(), dimnumber, modelId, bizModelId,
                    viewId, DimMembPermType.READ, false);
            return noperm!=null&&noperm.contains(membernumber);
        }

        @Override
        public Set<String> getNopermMems(String dimnumber,Long viewId) {
            // Unlike isNoperm, this returns the set from DimMembPermHelper rather than the
            // thread-local layer, and it does not skip the lookup for root permission.
            return DimMembPermHelper.getPermMembNumbers(getUserId(), dimnumber, modelId, bizModelId,viewId, DimMembPermType.READ,false);
        }

        @Override
        public Set<String> getWritePermMems(String dimnumber, Long viewId) {
            return DimMembPermHelper.getPermMembNumbers(getUserId(), dimnumber, modelId, bizModelId,viewId, DimMembPermType.WRITE,true);
        }

        @Override
        public boolean hasWritePerm(String dimnumber, String memberNumber, Long viewId) {
            if(isHasRootPerm)return true;
            // An empty member number counts as writable.
            if(StringUtils.isEmpty(memberNumber)) return true;
            // Dimensions that do not need a data-permission check are always writable; the rest
            // need the member in the WRITE set, and a null set means no write permission.
            if(DimMembPermUtil.needCheckDataPerm(dimnumber, modelId)){
                Set<String> writePerm = EpmThreadLocalUtils.getPermMembNumbers(getUserId(), dimnumber, modelId, bizModelId, viewId,DimMembPermType.WRITE,true);
                return writePerm!=null&&writePerm.contains(memberNumber);
            }
            return true;
        }
    }
}
