/*
 * A BaseColumn carrying one list of DataMapDimension entries, exposed through a getter.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.util.List;

public class RelationValueColumn extends BaseColumn {

    private List<DataMapDimension> dataMapDimensions;

    public RelationValueColumn() {
    }

    public List<DataMapDimension> getDataMapDimensions() {
        return dataMapDimensions;
    }

}
