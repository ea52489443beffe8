/*
 * One shared instance keeps a map from model and business model keys to lock caches.
 * getDataLockCache builds a cache on first use with loadCache, which queries the cases and groups
 * their entry rows by case and dimension; DataLockCache then answers lock questions from memory.
 * clearCache drops a model's entries so the next call queries again.
 */
package kd.epm.eb.common.bgmddatalock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Reads the data lock cases (bgmd_datalockcase) of a model: a locked case (status "1") of the
 * business model, or of no business model, locks every member combination whose member of each
 * listed dimension is one of the case's members. The cases read are kept per model and business
 * model until the lock rules of the model change.
 */
public class BgmdDataLockService {

    public static final String DATA_LOCK_CASE = "bgmd_datalockcase";

    private static final BgmdDataLockService INSTANCE = new BgmdDataLockService();

    /**
     * ConcurrentHashMap, so threads share entries; computeIfAbsent applies loadCache at most once
     * per absent key.
     */
    private final Map<String, IBgmdDataLockCache> caches = new ConcurrentHashMap<>(16);

    protected BgmdDataLockService() {
    }

    public static BgmdDataLockService getInstance() {
        return INSTANCE;
    }

    public IBgmdDataLockCache getDataLockCache(Long modelId, Long bizModelId) {
        // The key joins both ids, so a null business model gives a key such as "10_null", kept
        // apart from "10_0".
        return caches.computeIfAbsent(modelId + "_" + bizModelId, key -> loadCache(modelId, bizModelId));
    }

    /**
     * Forgets the cases read for the model, so they are read again on the next use.
     */
    public void clearCache(Long modelId) {
        // The underscore keeps prefixes apart: clearing model 1 removes "1_5" but not "12_5".
        caches.keySet().removeIf(key -> key.startsWith(modelId + "_"));
    }

    private IBgmdDataLockCache loadCache(Long modelId, Long bizModelId) {
        QFilter filter = new QFilter("model", "=", modelId).and("status", "=", "1");
        Set<Long> bizModels = new HashSet<>(2);
        // Business model 0 stands for cases tied to no business model; they are read for every
        // business model.
        bizModels.add(0L);
        if (bizModelId != null) {
            bizModels.add(bizModelId);
        }
        filter.and("bizmodel", "in", bizModels);
        DynamicObjectCollection rows = QueryServiceHelper.query(DATA_LOCK_CASE,
                "id,entryentity.dimnumber,entryentity.members", filter.toArray());
        Map<Long, Map<String, Set<String>>> cases = new HashMap<>(16);
        for (DynamicObject row : rows) {
            String dimNumber = row.getString("entryentity.dimnumber");
            // The case map is made before the dimension check, so a case whose rows name no
            // dimension ends up with an empty map, which DataLockCache then drops.
            Map<String, Set<String>> caseDims = cases.computeIfAbsent(row.getLong("id"), key -> new HashMap<>(8));
            if (dimNumber == null || dimNumber.isEmpty()) {
                continue;
            }
            Set<String> members = caseDims.computeIfAbsent(dimNumber, key -> new HashSet<>(16));
            String memberStr = row.getString("entryentity.members");
            if (memberStr != null) {
                // Members are split on commas and trimmed, blanks skipped: " A, B,,C" gives A, B
                // and C.
                for (String member : memberStr.split(",")) {
                    if (!member.trim().isEmpty()) {
                        members.add(member.trim());
                    }
                }
            }
        }
        return new DataLockCache(cases);
    }

    private static class DataLockCache implements IBgmdDataLockCache {

        private final List<Pair<Long, Map<String, Set<String>>>> cases = new ArrayList<>(16);

        DataLockCache(Map<Long, Map<String, Set<String>>> cases) {
            cases.forEach((id, dims) -> {
                // An empty case would match every combination, since its dimension loop never
                // fails, so it is left out.
                if (!dims.isEmpty()) {
                    this.cases.add(Pair.of(id, dims));
                }
            });
        }

        @Override
        public boolean isDataLock(Map<String, String> dimMembers) {
            return isDataLockWithCase(dimMembers).getLeft();
        }

        @Override
        public Pair<Boolean, Long> isDataLockWithCase(Map<String, String> dimMembers) {
            // The first matching case wins; cases come in the iteration order of the HashMap built
            // in loadCache, which is not defined.
            for (Pair<Long, Map<String, Set<String>>> lockCase : cases) {
                boolean match = true;
                for (Map.Entry<String, Set<String>> dim : lockCase.getRight().entrySet()) {
                    String member = dimMembers.get(dim.getKey());
                    // Every listed dimension must be present and in the case's set: with a case
                    // {Entity:[E1,E2], Account:[A1]}, the map {Entity:E2, Account:A1, Period:P1}
                    // matches, while {Entity:E2} alone does not.
                    if (member == null || !dim.getValue().contains(member)) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    return Pair.of(Boolean.TRUE, lockCase.getLeft());
                }
            }
            return Pair.of(Boolean.FALSE, null);
        }
    }
}
