/*
 * JSON receive handler that reports "catalog.id" as the parent field to the inherited processing.
 */
package kd.epm.eb.business.erp.receive.init;

public class ErpDimensionDataSetCatalogInitServiceImpl extends ErpJsonInitServiceImpl {

    public ErpDimensionDataSetCatalogInitServiceImpl() {
        super();
    }

    @Override
    protected String getParentField() {
        return "catalog.id";
    }
}
