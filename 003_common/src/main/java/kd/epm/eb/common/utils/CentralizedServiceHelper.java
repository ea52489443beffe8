/*
 * Loads a model's enabled centralized-filling settings from eb_centralized_entity. It folds the
 * flattened query rows into one Centralized per setting id, and the result keeps setting-id order.
 * Each setting collects its account numbers. It also holds one entry per centralized organization
 * number, whose organization and business ranges are merged from comma-separated text. Settings
 * bound to a different business model are skipped.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.control.Centralized;

/**
 * 集中填报设置（eb_centralized_entity）的读取：每条设置一行一个集中组织与其组织、业务维度范围
 */
public class CentralizedServiceHelper {

    public static final String ENTITY = "eb_centralized_entity";

    /**
     * The enabled settings of the model that apply to the business model (or to all).
     */
    public static List<Centralized> queryCentralized(Long modelId, Long busModelId, LogStats stats) {
        Map<Long, Centralized> settings = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY,
                "id,version,busmodel,dimension.number,account.number,entryentity.centorg.id,entryentity.centorg.number,"
                        + "entryentity.centorg.name,entryentity.orgrange,entryentity.bizrange",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("enable", "=", "1")}, "id")) {
            Long busModel = row.getLong("busmodel");
            // A busmodel of 0 means the setting applies to every business model, and a null or 0
            // busModelId keeps all settings. For example, busmodel 5 is skipped when busModelId is
            // 7 but kept when busModelId is 0.
            if (busModel != 0L && busModelId != null && busModelId != 0L && !busModel.equals(busModelId)) {
                continue;
            }
            // The query yields one row per pair of account and entry, so a setting id repeats.
            // Only the first row for an id builds the object, and the later rows add accounts and
            // entries to it.
            Centralized centralized = settings.computeIfAbsent(row.getLong("id"), id -> {
                Centralized c = new Centralized();
                c.setId(id);
                c.setVersion(row.getLong("version"));
                c.setBusModelId(busModel);
                c.setDimNumber(row.getString("dimension.number"));
                return c;
            });
            String account = row.getString("account.number");
            if (account != null) {
                centralized.getAccounts().add(account);
            }
            String centOrg = row.getString("entryentity.centorg.number");
            if (centOrg != null) {
                // Entries are keyed by organization number, so several rows for the same
                // organization merge their ranges into one entry.
                Centralized.CentEntry entry = centralized.getEntries().computeIfAbsent(centOrg, k -> {
                    Centralized.CentEntry e = new Centralized.CentEntry();
                    e.setCentOrgId(row.getLong("entryentity.centorg.id"));
                    e.setCentOrgNumber(centOrg);
                    e.setCentOrgName(row.getString("entryentity.centorg.name"));
                    return e;
                });
                addAll(entry.getOrgRange(), row.getString("entryentity.orgrange"));
                addAll(entry.getBizRange(), row.getString("entryentity.bizrange"));
            }
        }
        if (stats != null) {
            stats.addInfo("centralized size=" + settings.size());
        }
        return new ArrayList<>(settings.values());
    }

    /**
     * Splits on commas, trims each part and drops blank ones, so " a, ,b" adds "a" and "b"; null
     * adds nothing, and the set keeps one copy of any repeated part.
     */
    private static void addAll(java.util.Set<String> set, String commaSeparated) {
        if (commaSeparated != null) {
            for (String part : commaSeparated.split(",")) {
                if (!part.trim().isEmpty()) {
                    set.add(part.trim());
                }
            }
        }
    }
}
