package kd.epm.eb.model.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

/**
 * Initialisation of a new budget model.
 */
public class InitModelServiceHelper {

	/**
	 * 预置体系权限：the user who saves a new model becomes its manager, as one row of the model's
	 * permission record (epm_modelperm). A model that already has a record keeps it.
	 */
	public static void preSetModelPerm(DynamicObject model) {
		// The model must already carry its ID, because the existence check and the new record both
		// depend on it.
		Long modelId = model.getLong("id");
		// Any existing record for the model skips creation, whichever users it holds.
		if (QueryServiceHelper.exists("epm_modelperm", new QFilter[]{new QFilter("model", "=", modelId)})) {
			return;
		}
		DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("epm_modelperm");
		perm.set("model", model);
		DynamicObjectCollection entry = perm.getDynamicObjectCollection("modelpermentry");
		DynamicObject row = entry.addNew();
		// Only the ID is set, so the row refers to the current user without loading that user.
		DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
		user.set("id", UserUtils.getUserId());
		row.set("eusers", user);
		SaveServiceHelper.save(new DynamicObject[]{perm});
	}
}
