/*
 * Same as the base JSON handler, except that the parent field is "catalog.id".
 */
package kd.epm.eb.business.erp.receive.init;

public class ErpDimensionDataSetInitServiceImpl extends ErpJsonInitServiceImpl {


    public ErpDimensionDataSetInitServiceImpl() {
        super();
    }

    @Override
    protected String getParentField() {
        return "catalog.id";
    }




}
