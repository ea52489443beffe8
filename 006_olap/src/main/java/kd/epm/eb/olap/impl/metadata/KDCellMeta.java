/*
 * Holds a cell's member numbers and its optional dimension names, with position i of one matching
 * position i of the other. Both arrays are stored and returned as given, not copied.
 */
package kd.epm.eb.olap.impl.metadata;

import kd.epm.eb.olap.api.metadata.IKDCellMeta;

public class KDCellMeta implements IKDCellMeta {

    private final String[] number;

    private final String[] dimensions;

    public KDCellMeta(String[] number, String[] dimensions) {
        this.number = number;
        this.dimensions = dimensions;
    }

    @Override
    public String[] getNumber() {
        return number;
    }

    @Override
    public String[] getDimensions() {
        return dimensions;
    }
}
