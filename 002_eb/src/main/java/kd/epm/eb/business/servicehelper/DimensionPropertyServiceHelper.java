package kd.epm.eb.business.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;

/**
 * Custom properties of dimensions (eb_customproperty) and their values (eb_custompropertyvalue).
 */
public class DimensionPropertyServiceHelper {

    private static final String PROPERTY = "eb_customproperty";

    private static final String PROPERTY_VALUE = "eb_custompropertyvalue";

    private static final DimensionPropertyServiceHelper INSTANCE = new DimensionPropertyServiceHelper();

    public static DimensionPropertyServiceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The values of the property that also meet the filters of the builder, ordered by dseq, each
     * as a map of the given fields.
     */
    public List<Map<String, Object>> queryDimensionPropertyValue(Long propertyId, String fields, QFBuilder builder) {
        // The property filter is always applied. The builder's filters are only added to it, so
        // they can narrow the result but never widen it.
        QFBuilder filters = new QFBuilder();
        filters.add(new QFilter("property", "=", propertyId));
        if (builder != null) {
            filters.add(builder.getFilters());
        }
        // try-with-resources closes the DataSet even when the transfer fails. The rows are turned
        // into maps before it closes.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryDimensionPropertyValue", PROPERTY_VALUE, fields,
                filters.toArray(), "dseq")) {
            return CommonServiceHelper.transDataSet(ds);
        }
    }

    /**
     * The custom properties of the dimension in the model, by property number, in dseq order.
     */
    public Map<String, CustomProperty> queryDimCustomProperties(Long modelId, Long dimensionId) {
        Map<String, CustomProperty> properties = new LinkedHashMap<>(16);
        QFilter[] filters = new QFilter[]{new QFilter("model", "=", modelId), new QFilter("dimension", "=", dimensionId)};
        for (DynamicObject row : QueryServiceHelper.query(PROPERTY, "id,number,name,dimension.number", filters, "dseq")) {
            CustomProperty property = new CustomProperty(row.getLong("id"), row.getString("number"),
                    row.getString("name"), dimensionId, row.getString("dimension.number"));
            // The map is keyed by number. If two properties share a number, only the later one in
            // dseq order is kept.
            properties.put(property.getNumber(), property);
        }
        return properties;
    }
}
