/*
 * Integration scheme that adds to the base fields the source metric type, the single-metric value
 * field and the metric mapping entry rows, all read from the same bill object.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 数据集成方案（源数据按维度映射、度量映射转成目标数据）
 */
public class DataIntegration extends AbstractDataIntegration {

    private static final long serialVersionUID = 1L;

    /**
     * 源度量类型，取值见 DataIntegrationMetricType
     */
    private String srcmetrictype;
    /**
     * 单度量时的取值字段
     */
    private String srcsinglemetric;
    /**
     * 多度量时的度量映射
     */
    private List<DataIntegrationMetricMap> metMapList;

    public DataIntegration(DynamicObject object) {
        super(object);
        // These reads run after super(object), so the base fields are already set by the time they
        // happen.
        this.srcmetrictype = object.getString("srcmetrictype");
        this.srcsinglemetric = object.getString("srcsinglemetric");
        DynamicObjectCollection metRows = object.getDynamicObjectCollection(DataIntegrationMetricMap.ENTITYNAME);
        // A missing entry collection gives an empty list rather than null, and the field is never
        // reassigned, so getMetMapList never returns null. Each row becomes one
        // DataIntegrationMetricMap, in entry order.
        this.metMapList = new ArrayList<>(metRows == null ? 0 : metRows.size());
        if (metRows != null) {
            for (DynamicObject row : metRows) {
                metMapList.add(DataIntegrationMetricMap.of(row));
            }
        }
    }

    public String getSrcmetrictype() {
        return srcmetrictype;
    }

    public String getSrcsinglemetric() {
        return srcsinglemetric;
    }

    public List<DataIntegrationMetricMap> getMetMapList() {
        return metMapList;
    }
}
