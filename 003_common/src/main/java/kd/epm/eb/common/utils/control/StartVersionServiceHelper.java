/*
 * Reads the start versions of budget control from eb_startversion. queryStartVersion copies every
 * row into a plain map keyed by field name. getBizModel takes such a map, loads the model and the
 * start-version record from cache by the ids in the map, and builds a BizModel from them. The maps
 * from queryStartVersion are therefore the input getBizModel expects, and it needs their "model"
 * and "id" keys.
 */
package kd.epm.eb.common.utils.control;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.model.BizModel;

/**
 * 预算控制的起始版本（eb_startversion）：某体系从某版本起、在生效与失效时间之间参与控制
 */
public class StartVersionServiceHelper {

    public static final String ENTITY = "eb_startversion";

    /**
     * All start versions, each as a map of id, model, version, effectivetime, invalidtime.
     */
    public static Collection<Map<String, Object>> queryStartVersion() {
        Collection<Map<String, Object>> versions = new ArrayList<>();
        // The null filter applies no condition on model or time, so every row is returned.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,model,version,effectivetime,invalidtime", null)) {
            Map<String, Object> version = new LinkedHashMap<>();
            version.put("id", row.getLong("id"));
            version.put("model", row.getLong("model"));
            version.put("version", row.getLong("version"));
            version.put("effectivetime", row.getDate("effectivetime"));
            version.put("invalidtime", row.getDate("invalidtime"));
            versions.add(version);
        }
        return versions;
    }

    /**
     * The business model of the start version's model, with the start version set; null when the
     * model is gone.
     */
    public static BizModel getBizModel(Map<String, Object> version) {
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(version.get("model"), "epm_model");
        if (model == null) {
            return null;
        }
        BizModel bizModel = new BizModel(model);
        // This second load runs only after the model is found, so a missing model skips it.
        bizModel.setStartVersion(BusinessDataServiceHelper.loadSingleFromCache(version.get("id"), ENTITY));
        return bizModel;
    }
}
