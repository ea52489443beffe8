// Stand-in for the EPM console's permission service (service epm/eb/EPMPermissionService of the
// host's EPM application, which can't be had): records that a user may manage a model of an
// application, one row per model and user (entity epbs_modelpermuser).
package kd.epm.epbs.business.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class EPMPermissionService {

	public void addEPMPermByUser(Long modelId, Long userId, String appnum, String reporttype) {
		QFilter[] filters = new QFilter[] { new QFilter("model", "=", modelId), new QFilter("user", "=", userId) };
		if (QueryServiceHelper.exists("epbs_modelpermuser", filters)) {
			return;
		}
		DynamicObject row = BusinessDataServiceHelper.newDynamicObject("epbs_modelpermuser");
		row.set("model", modelId);
		row.set("user", userId);
		row.set("appnum", appnum);
		row.set("reporttype", reporttype);
		SaveServiceHelper.save(new DynamicObject[] { row });
	}
}
