/*
 * Reads a model's dimension variables and period variables into lookup sets and maps, with each
 * method running one query filtered by model.
 */
package kd.epm.eb.business.erp.helper;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bailorg.entity.SimpleObject;

public class ErpVariableHelper {

    public static Set<String> getModelVariableNumSet(Long modelId) {
        return QueryServiceHelper.query("eb_dimensionvariable", "number",
                new QFilter("model", QCP.equals, modelId).toArray())
                .stream().map(e -> e.getString("number")).collect(Collectors.toSet());
    }

    public static Set<String> getModelVariableValueNumSet(long modelId) {
        return QueryServiceHelper.query("eb_periodvariable", "number",
                new QFilter("model", QCP.equals, modelId).toArray())
                .stream().map(e -> e.getString("number")).collect(Collectors.toSet());
    }

    /**
     * Keys variables by their dimension id; when a dimension has several variables, the first row
     * returned wins and the others are dropped.
     */
    public static Map<Long, SimpleObject> getDimensionVariableMap(Long modelId) {
        return QueryServiceHelper.query("eb_dimensionvariable", "id,number,name,dimension",
                new QFilter("model", QCP.equals, modelId).toArray())
                .stream().collect(Collectors.toMap(e -> e.getLong("dimension"),
                        e -> new SimpleObject(e.getLong("id"), e.getString("name"), e.getString("number")),
                        (v1, v2) -> v1));
    }

    /**
     * Keeps only period variables with grouptype "2", keyed by number; unlike the dimension map
     * there is no merge function, so two rows with the same number make toMap throw
     * IllegalStateException.
     */
    public static Map<String, SimpleObject> getYearVariableValueMap(Long modelId) {
        QFilter qFilter = new QFilter("model", QCP.equals, modelId)
                .and("grouptype", QCP.equals, "2");
        return QueryServiceHelper.query("eb_periodvariable", "id,number,name",
                        qFilter.toArray())
                .stream().collect(Collectors.toMap(e -> e.getString("number"),
                        e -> new SimpleObject(e.getLong("id"), e.getString("name"), e.getString("number"))));
    }

    /**
     * Looks in period-variable records and returns the subset of dimensionIds that appear there at
     * least once.
     */
    public static Set<Long> getExistVariableDimensionIds(Long modelId, Collection<Long> dimensionIds) {
        return QueryServiceHelper.query("eb_periodvariable", "dimension",
                new QFilter("model", QCP.equals, modelId)
                        .and("dimension", QCP.in, dimensionIds).toArray())
                .stream().map(e -> e.getLong("dimension")).collect(Collectors.toSet());
    }
}
