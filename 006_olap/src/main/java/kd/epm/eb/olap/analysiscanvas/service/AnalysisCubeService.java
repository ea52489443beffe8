/*
 * Keeps one calculation sandbox per canvas, analysis box and dataset, with a local cache in front
 * of the stored association records. getAnalysisDataset builds a "canvasId:boxId:datasetId" key.
 * On a miss, the cache loader loadAnalysisDs reuses a stored record or calls
 * createAnalysisDataSet, which creates the sandbox and record under a per-dataset distributed
 * lock. syncForSaveBox and delSandbox keep the cache, the records and the sandboxes in step after
 * a box is saved or deleted. checkCubeSandbox puts the resolved cube name into the thread's
 * analysis context.
 */
package kd.epm.eb.olap.analysiscanvas.service;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.service.OlapManager;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * {@link AnalysisCanvasDataset} 联合缓存数据管理类
 * <p>
 */
public class AnalysisCubeService {

    private static final Log log = LogFactory.getLog(AnalysisCubeService.class);

    /**
     * Holder class: the single instance is built when getInstance first loads InnerClass, not when
     * the outer class loads.
     */
    private static class InnerClass {
        private static final AnalysisCubeService instance = new AnalysisCubeService();
    }

    /**
     * 单例
     */
    public static AnalysisCubeService getInstance() {
        return InnerClass.instance;
    }

    /**
     * Separator for cache keys; loadAnalysisDs splits on it, so key parts must never contain ":".
     * Negative ids still parse, because "-" is not the separator.
     */
    private final String CACHE_SPLIT_CHAR = ":";

    /**
     * Local, per-JVM cache of association records, keyed by getCacheKey. Entries are filled by
     * loadAnalysisDs, overwritten by syncForSaveBox and invalidated by delSandbox.
     */
    private final LoadingCache<String, AnalysisCanvasDataset> analysisDsCache;

    /**
     * Holds at most 500 entries, each expiring 2 hours after its last read or write. A reload
     * after expiry runs loadAnalysisDs again, which recreates the sandbox.
     */
    private AnalysisCubeService() {
        int MAX_SIZE = 500;
        int OVER_TIME = 2;
        analysisDsCache = CacheBuilder.newBuilder()
                .maximumSize(MAX_SIZE)
                .expireAfterAccess(OVER_TIME, TimeUnit.HOURS)
                .build(new CacheLoader<String, AnalysisCanvasDataset>() {
                    @Override
                    public AnalysisCanvasDataset load(@NotNull String key) {
                        return loadAnalysisDs(key);
                    }
                });
    }

    /**
     * 查询分析联合缓存数据
     *
     * @param canvasId  联用画布id
     * @param boxId     分析组件id
     * @param datasetId 分析组件绑定数据集
     * @return {@link AnalysisCanvasDataset}
     */
    public AnalysisCanvasDataset getAnalysisDataset(long canvasId, long boxId, long datasetId) {
        String key = getCacheKey(canvasId, boxId, datasetId);
        // On a miss the loader runs in the calling thread. Guava's getUnchecked rethrows loader
        // failures, such as the lock-timeout KDBizException, wrapped in its unchecked execution
        // exception.
        return analysisDsCache.getUnchecked(key);
    }

    private String getCacheKey(long canvasId, long boxId, long datasetId) {
        // Example: canvas 10, box 20, dataset 30 give the key "10:20:30".
        return canvasId + CACHE_SPLIT_CHAR + boxId + CACHE_SPLIT_CHAR + datasetId;
    }

    private AnalysisCanvasDataset loadAnalysisDs(String key) {
        // The key always comes from getCacheKey, so it splits into exactly three numeric parts.
        String[] arr = key.split(CACHE_SPLIT_CHAR);
        long canvasId = Long.parseLong(arr[0]);
        long boxId = Long.parseLong(arr[1]);
        long datasetId = Long.parseLong(arr[2]);
        AnalysisCanvasDataset analysisCanvasDataset = AnalysisCanvasDatasetService.getInstance().loadByBox(boxId, datasetId);
        if (analysisCanvasDataset == null) {
            analysisCanvasDataset = createAnalysisDataSet(canvasId, boxId, datasetId);
        } else if (analysisCanvasDataset.getAnalysisCubeNum().startsWith("CUBE")) {
            analysisCanvasDataset = createAnalysisDataSet(canvasId, boxId, datasetId);
        } else {
            // 每次重启或过期缓存失效时，重刷
            DynamicObject datasetObj = BusinessDataServiceHelper.loadSingleFromCache(datasetId, "eb_dataset");
            // The model id is needed to create the sandbox; the sandbox name is rebuilt from the
            // record's stored seq, so the same sandbox name is reused.
            long modelId = datasetObj.getLong("model.id");
            String sandboxName = ShrekOlapUtils.getSandboxName(analysisCanvasDataset.getSeq());
            OlapManager.getInstance().createSandbox(modelId, datasetId, sandboxName);
        }
        return analysisCanvasDataset;
    }

    private AnalysisCanvasDataset createAnalysisDataSet(long canvasId, long boxId, long datasetId) {
        // The lock is per dataset, so boxes sharing a dataset are serialized while their seq
        // numbers are assigned.
        DLock dLock = DLock.create("bgm/analysis/dataset/create/" + datasetId);
        dLock.fastMode();
        // Waits up to 5000 ms for the lock; on timeout the user gets a "creation in progress, try
        // again later" error and nothing is created.
        boolean lockFlag = dLock.tryLock(5000);
        if (!lockFlag) {
            throw new KDBizException(ResManager.loadKDString("当前组件对应的数据测算cube创建中，请稍后再试。", "AnalysisCubeService_1", "epm-eb-olap", new Object[0]));
        }
        try {
            DynamicObject datasetObj = BusinessDataServiceHelper.loadSingleFromCache(datasetId, "eb_dataset");
            long modelId = datasetObj.getLong("model.id");
            // Re-reads the record under the lock, because another thread may have created it
            // between the caller's read and lock acquisition.
            AnalysisCanvasDataset analysisCanvasDataset = AnalysisCanvasDatasetService.getInstance().loadByBox(boxId, datasetId);
            if (analysisCanvasDataset != null) {
                String sandboxName = ShrekOlapUtils.getSandboxName(analysisCanvasDataset.getSeq());
                OlapManager.getInstance().createSandbox(modelId, datasetId, sandboxName);
                // The existing seq is kept; only the cube number is set to the sandbox name before
                // the record is updated.
                analysisCanvasDataset.setAnalysisCubeNum(sandboxName);
                AnalysisCanvasDatasetService.getInstance().update(analysisCanvasDataset);
                return analysisCanvasDataset;
            }
            int boxSeq = 0;
            // A new record takes the next seq after the dataset's highest one and shares that
            // record's analysisCubeId. Example: max seq 3 gives seq 4 and the sandbox name for 4.
            // With no record yet, a new id is generated and seq becomes 1. A null seq counts as 0.
            AnalysisCanvasDataset analysisDs = AnalysisCanvasDatasetService.getInstance().loadMaxSeqByDataset(datasetId);
            Long analysisCubeId;
            if (analysisDs != null) {
                analysisCubeId = analysisDs.getAnalysisCubeId();
                boxSeq = analysisDs.getSeq() == null ? 0 : analysisDs.getSeq();
            } else {
                analysisCubeId = ID.genLongId();
            }
            ++boxSeq;
            String sandboxName = ShrekOlapUtils.getSandboxName(boxSeq);
            OlapManager.getInstance().createSandbox(modelId, datasetId, sandboxName);
            AnalysisCanvasDataset canvasDataset = new AnalysisCanvasDataset();
            canvasDataset.setDataset(datasetId);
            canvasDataset.setCanvasId(canvasId);
            canvasDataset.setAnalysisCubeId(analysisCubeId);
            canvasDataset.setAnalysisCubeNum(sandboxName);
            canvasDataset.setBoxId(boxId);
            canvasDataset.setSeq(boxSeq);
            // The record is stored only after createSandbox returns, so a failed sandbox creation
            // leaves no record behind.
            AnalysisCanvasDatasetService.getInstance().add(Collections.singletonList(canvasDataset));
            return canvasDataset;
        } finally {
            // Released in finally so that a failure while loading, creating or storing never
            // leaves the dataset locked.
            dLock.unlock();
        }
    }

    /**
     * 保存分析组件之后，同步数据测算cube缓存
     *
     * @param canvasId 画布Id
     * @param boxId    分析组件id
     */
    public void syncForSaveBox(long canvasId, long boxId) {
        List<AnalysisCanvasDataset> canvasDatasetList = AnalysisCanvasDatasetService.getInstance().loadByCanvas(canvasId);
        List<Long> notExistsDSIds = new ArrayList<>(16);
        // Loops over every record of the canvas. Ids of records whose dataset no longer loads are
        // collected and deleted after the loop, so the list being iterated is not changed.
        canvasDatasetList.forEach(ds -> {
            long datasetId = ds.getDataset();
            // 数据集已不存在时，记录待删除的关联
            DynamicObject datasetObj = BusinessDataServiceHelper.loadSingleFromCache(datasetId, "eb_dataset");
            if (datasetObj == null) {
                notExistsDSIds.add(ds.getId());
                return;
            }
            // Only the saved box's datasets are synced, and the cached entry for the key is
            // replaced with the synced record.
            if (ds.getBoxId() != boxId) {
                return;
            }
            // createAnalysisDataSet runs directly rather than through the loader. The put replaces
            // any cached entry, so the next read sees the record just updated or created.
            analysisDsCache.put(getCacheKey(canvasId, boxId, datasetId), createAnalysisDataSet(canvasId, boxId, datasetId));
        });
        if (CollectionUtils.isNotEmpty(notExistsDSIds)) {
            AnalysisCanvasDatasetService.getInstance().deleteById(notExistsDSIds);
        }
    }

    /**
     * 删除分析组件之后，删除数据测算空间，同时清空组件与数据集关联缓存。
     *
     * @param boxIdList 删除的分析组件id
     */
    public void delSandbox(List<Long> boxIdList) {
        // Each record of a deleted box is handled on its own. A record with no dataset, no seq or
        // no model gets no sandbox drop, but its record and cache entry are still removed below.
        boxIdList.forEach(boxId -> {
            List<AnalysisCanvasDataset> canvasDatasetList = AnalysisCanvasDatasetService.getInstance().loadByBox(boxId);
            // 删除数据测算空间
            canvasDatasetList.forEach(ds -> {

                DynamicObject datasetObj = BusinessDataServiceHelper
                        .loadSingleFromCache(ds.getDataset(), "eb_dataset");
                if (datasetObj == null || ds.getSeq() == null) {
                    return;
                }
                DynamicObject modelObj = datasetObj.getDynamicObject("model");

                if (modelObj == null) {
                    return;
                }

                Dataset dataset = Dataset.of(datasetObj);
                Model model = Model.of(modelObj);
                String sandboxName = ShrekOlapUtils.getSandboxName(ds.getSeq());
                try {
                    OlapManager.getInstance().dropSandbox(model.getId(), dataset.getId(), sandboxName);
                } catch (Exception e) {
                    // Drop failures are only logged, so one broken sandbox does not stop the
                    // cleanup of the other records and boxes.
                    log.error(e.getMessage(), e);
                }
            });

            if (CollectionUtils.isNotEmpty(canvasDatasetList)) {
                // 清空联合缓存
                canvasDatasetList.forEach(ds -> {
                    // The key is rebuilt from the stored record and must match the one
                    // getAnalysisDataset used, or the stale entry would stay until it expires.
                    String key = getCacheKey(ds.getCanvasId(), ds.getBoxId(), ds.getDataset());
                    analysisDsCache.invalidate(key);
                });

                // 删除组件数据集
                List<Long> dsIds = canvasDatasetList.stream().map(AnalysisCanvasDataset::getId).collect(Collectors.toList());
                AnalysisCanvasDatasetService.getInstance().deleteById(dsIds);
            }
        });
    }

    /**
     * 获取数据测算cube名称，并设置到分析画布上下文中
     *
     * @param datasetId 数据集Id
     */
    public void checkCubeSandbox(long datasetId) {
        // Does nothing when the thread has no analysis context.
        AnalysisContext analysisContext = OlapContext.getAnalysisContext();
        if (analysisContext == null) {
            return;
        }
        try {
            // The context is removed for the lookup, so the load and any sandbox creation it
            // triggers run without it. The finally block puts it back even when the lookup throws.
            OlapContext.clearAnalysisContext();
            AnalysisCanvasDataset canvasDataset = AnalysisCubeService.getInstance().getAnalysisDataset(
                    analysisContext.getAnalysisCanvasId(), analysisContext.getAnalysisBoxId(), datasetId);

            // Maps the dataset id to its sandbox's cube number in the restored context.
            analysisContext.getAnalysisCubeMap().put(datasetId, canvasDataset.getAnalysisCubeNum());
        } finally {
            OlapContext.setAnalysisContext(analysisContext);
        }
    }


}
