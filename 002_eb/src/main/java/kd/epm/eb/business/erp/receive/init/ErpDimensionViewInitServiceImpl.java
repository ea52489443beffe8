package kd.epm.eb.business.erp.receive.init;

public class ErpDimensionViewInitServiceImpl extends ErpJsonInitServiceImpl {

    public ErpDimensionViewInitServiceImpl() {
        super();
    }

    /**
     * Views hang under their view group rather than a catalog.
     */
    @Override
    protected String getParentField() {
        return "viewgroup.id";
    }

}
