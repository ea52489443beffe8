/*
 * Warms model caches by touching them rather than reading results. For each model it loads the
 * model cache, forces member counts for every dimension and each of its views, then opens and
 * closes an OLAP read per dataset. The no-argument init takes its model ids from
 * ModelCacheNoCleanupUtils.queryNoCleanup. A workflow service call is made first with any error
 * ignored.
 */
package kd.epm.eb.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.utils.ModelCacheNoCleanupUtils;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.OlapReadOption;
import kd.epm.eb.olap.service.AlgoCalcUtils;

public class ModelInitUtils {

    /**
     * 初始化所有未清理模型的缓存
     */
    public static void init(){
        init(ModelCacheNoCleanupUtils.queryNoCleanup());
    }

    /**
     * 初始化指定模型的缓存
     */
    public static void init(List<Long> modelIds){
        // 预先调用工作流服务，异常忽略
        try {
            // The workflow call uses a fixed key and discards the result. It runs before the
            // empty-list check, so it happens even when there are no models.
            WorkflowServiceHelper.getApproverByBusinessKey("test");
        }catch (Throwable t){
        }
        if (modelIds == null || modelIds.isEmpty()){//没有模型需要初始化
            return;
        }
        for (Long modelId : modelIds) {
            // Each model has its own try that swallows any Throwable without logging, so one
            // failing model never stops the rest.
            try {
                IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
                List<Dimension> dimensions = cacheHelper.getDimensionList();
                for (Dimension dim : dimensions) {
                    // Member counts are read only to force loading; the values are discarded.
                    dim.getMemberSize();
                    List<Long> viewIds = dim.getViewList();
                    if (viewIds != null) {
                        for (Long viewid : viewIds) {//各视图
                            dim.getView(viewid).getMemberSize();
                        }
                    }
                }
                DynamicObjectCollection col = QueryServiceHelper.query("eb_dataset", "id", (new QFilter("model", "=", modelId)).toArray());
                if (col != null) {
                    for (DynamicObject ds : col) {
                        long dataSetId = ds.getLong("id");
                        //加载cube数据,以驱动缓存的建立
                        String cubeNumber = AlgoCalcUtils.getCubeNumber(dataSetId);
                        String[] dimensionList = cacheHelper.getDimensionNums(dataSetId);
                        List<String> selectDims = new ArrayList<>(Arrays.asList(dimensionList));
                        Map<String, Set<String>> queryMemberMap = new HashMap<>(16);
                        // The query asks each dataset dimension for its none member only, so the
                        // read stays as small as possible.
                        for (String dim : dimensionList) {
                            queryMemberMap.computeIfAbsent(dim, f -> new HashSet<>(10))
                                    .add(cacheHelper.getDimension(dim).getNoneNumber());
                        }
                        // The try-with-resources body is empty: the reader is opened and closed,
                        // and nothing is read from it.
                        try (BgmdOlapReader reader = BgmdShrekDao.getInstance().read(cacheHelper.getModelobj(), cubeNumber, queryMemberMap, selectDims, new OlapReadOption())){

                        }
                    }
                }
            }catch (Throwable t){
            }
        }
    }

}
