package kd.epm.eb.business.erp.receive.init;

/**
 * Uses the inherited JSON handling with no overrides.
 */
public class ErpDimensionViewGroupInitServiceImpl extends ErpJsonInitServiceImpl {

    public ErpDimensionViewGroupInitServiceImpl() {
        super();
    }

}
