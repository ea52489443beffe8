package kd.epm.epbs.business.erp.service;

import java.util.List;

import kd.epm.epbs.business.erp.bean.McDisSchemeDetailBean;
import kd.epm.epbs.business.erp.bean.McSnapshotDynamicBuilder;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * Stand-in for the other application (epbs, which can't be had): the extension point an
 * application implements to snapshot the records a scheme distributes.
 */
public abstract class AbstractErpMcSnapshotService {

	public abstract EpbsOperationResult createSnapshot(List<McDisSchemeDetailBean> details, McSnapshotDynamicBuilder builder);
}
