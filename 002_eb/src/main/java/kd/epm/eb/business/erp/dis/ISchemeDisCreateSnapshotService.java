/*
 * Contract for scheme snapshot services: create business snapshots and expose the shared context
 * and builder.
 */
package kd.epm.eb.business.erp.dis;

import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.epbs.business.erp.bean.McSnapshotDynamicBuilder;

public interface ISchemeDisCreateSnapshotService {

    void createBizSnapshot();
    DisSchemeContext getDisSchemeContext();
    McSnapshotDynamicBuilder getSnapShotBuilder();

}
