package kd.epm.eb.common.applytemplatecolumn;

import java.util.List;

public class RelationValueColumn extends BaseColumn {

    private List<Object> dataMapDimensions;

    public RelationValueColumn() {
    }

    public List<Object> getDataMapDimensions() {
        return dataMapDimensions;
    }

}
