package kd.epm.epbs.business.bd.model;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Stand-in for the other application (epbs, which can't be had): keeps the application's copy
 * of the models in step (entity epbs_model, keyed by the model's id).
 */
public final class ModelSyncHelper {

	private ModelSyncHelper() {
	}

	/** Drops the application's copy of these deleted models. */
	public static void deleteEpbsModel(List<Long> modelIds) {
		if (modelIds == null || modelIds.isEmpty()) {
			return;
		}
		DeleteServiceHelper.delete("epbs_model", new QFilter[] { new QFilter("id", "in", modelIds) });
	}
}
