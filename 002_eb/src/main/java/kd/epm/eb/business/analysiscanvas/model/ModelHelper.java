/*
 * Turns a loosely typed view description into a map from dimension number to view id, and hashes
 * such maps. A view may be a map, a collection of such items, or JSON text. putViews walks these
 * recursively, and a later entry overwrites an earlier one with the same key. The second
 * getViewMap fills dimensions that are still unset from the dataset's views. getViewHash folds a
 * map in dimension order, so cells under the same views get the same number.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 画布模型工具：视图（维度编码 -> 视图ID）
 */
public class ModelHelper {

    private ModelHelper() {
    }

    /**
     * 视图：维度编码 -> 视图ID 的映射、映射的集合或其 JSON 文本；没有时为空映射
     */
    public static Map<String, Long> getViewMap(Object view) {
        Map<String, Long> viewMap = new HashMap<>(8);
        putViews(viewMap, view);
        return viewMap;
    }

    /**
     * 视图，未给出视图的维度取数据集的视图
     */
    public static Map<String, Long> getViewMap(Object view, List<String> sortedDimList, IModelCacheHelper modelCache, Long datasetId) {
        Map<String, Long> viewMap = getViewMap(view);
        Map<String, Long> datasetViews = modelCache.getViewsByDataSet(datasetId);
        for (String dimNumber : sortedDimList) {
            // Explicit views win. A dataset view is added only for a listed dimension that has no
            // view yet, and only when the dataset gives a non-null id for it.
            if (!viewMap.containsKey(dimNumber) && datasetViews != null && datasetViews.get(dimNumber) != null) {
                viewMap.put(dimNumber, datasetViews.get(dimNumber));
            }
        }
        return viewMap;
    }

    /**
     * 按维度顺序的视图组合散列，视图相同的单元格散列相同
     */
    public static Long getViewHash(List<String> sortedDimList, Map<String, Long> viewMap) {
        long hash = 1L;
        for (String dimNumber : sortedDimList) {
            Long viewId = viewMap == null ? null : viewMap.get(dimNumber);
            // This is a fold with multiplier 31, and a missing view counts as 0. For example, dims
            // [A, B] with views {A: 5} give 31*(31*1+5)+0 = 1116.
            hash = 31L * hash + (viewId == null ? 0L : viewId);
        }
        return hash;
    }

    @SuppressWarnings("rawtypes")
    private static void putViews(Map<String, Long> viewMap, Object view) {
        if (view == null) {
            return;
        }
        // Text is trimmed and parsed as JSON, and the parsed result is fed back through the same
        // map and collection rules. Blank text adds nothing.
        if (view instanceof String) {
            String text = ((String) view).trim();
            if (!text.isEmpty()) {
                putViews(viewMap, JSON.parse(text));
            }
        } else if (view instanceof Map) {
            for (Object entry : ((Map) view).entrySet()) {
                Map.Entry e = (Map.Entry) entry;
                Long viewId = IDUtils.toLong(e.getValue());
                // Entries with a null key are skipped, and so are values that IDUtils does not
                // accept as a real id.
                if (e.getKey() != null && IDUtils.isNotNull(viewId)) {
                    viewMap.put(e.getKey().toString(), viewId);
                }
            }
        } else if (view instanceof Collection) {
            for (Object item : (Collection) view) {
                putViews(viewMap, item);
            }
        }
    }
}
