/*
 * Reads a model's custom-property records: which dimensions have properties, the property ids, the
 * property numbers, and the value numbers of each property. Every method runs one query and
 * collects one field into a Set, so repeated rows collapse into a single entry.
 */
package kd.epm.eb.business.erp.helper;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ErpPropHelper {

    /**
     * Returns only those ids from dimensionIds that have at least one custom property in the
     * model; a dimension with several properties still appears once.
     */
    public static Set<Long> getExistPropDimensionIds(Long modelId, Collection<Long> dimensionIds) {
        return QueryServiceHelper.query("eb_customproperty", "dimension",
                new QFilter("model", QCP.equals, modelId)
                        .and("dimension", QCP.in, dimensionIds).toArray())
                .stream().map(e -> e.getLong("dimension")).collect(Collectors.toSet());
    }

    public static Set<Long> getDimensionPropIds(Long modelId, Collection<Long> dimensionIds) {
        return QueryServiceHelper.query("eb_customproperty", "id",
                new QFilter("model", QCP.equals, modelId)
                        .and("dimension", QCP.in, dimensionIds).toArray())
                .stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
    }

    public static Set<String> getModelPropNumberSet(Long modelId) {
        return QueryServiceHelper.query("eb_customproperty", "number",
                new QFilter("model", QCP.equals, modelId).toArray())
                .stream().map(e -> e.getString("number")).collect(Collectors.toSet());
    }

    /**
     * Groups value rows by property id into sets of value numbers; a property with no value rows
     * gets no key at all, so callers see a missing entry rather than an empty set.
     */
    public static Map<Long, Set<String>> getPropIdToPropValueNumberMap(Set<Long> propIds) {
        return QueryServiceHelper.query("eb_custompropertyvalue", "property,number",
                        new QFilter("property", QCP.in, propIds).toArray())
                .stream()
                .collect(Collectors.groupingBy(e -> e.getLong("property"),
                        Collectors.mapping(e -> e.getString("number"), Collectors.toSet())));
    }
}
