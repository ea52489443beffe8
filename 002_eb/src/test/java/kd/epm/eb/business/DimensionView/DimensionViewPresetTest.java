/*
 * Saves a base view and a CurrentPeriod change-type member of one model, runs the change-type
 * preset on the model id alone, then reloads the member to check its flag and view.
 */
package kd.epm.eb.business.DimensionView;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The change type preset: the "CurrentPeriod" member becomes period-distributed and takes the base
 * view (source "1") of its dimension.
 */
public class DimensionViewPresetTest {

	@Test
	public void setsBaseViewOnChangeTypeMembers() {
		// The view's dimension is dimId, the same id as the member's dimension object, which ties
		// the base view to the member.
		long modelId = 7801L, dimId = 78011L, baseViewId = 78021L, memberId = 78031L;
		DynamicObject view = BusinessDataServiceHelper.newDynamicObject("eb_dimensionview");
		view.set("id", baseViewId);
		view.set("model", modelId);
		view.set("dimension", dimId);
		view.set("source", "1");
		DynamicObject dimension = BusinessDataServiceHelper.newDynamicObject("epm_dimension");
		dimension.set("id", dimId);
		DynamicObject member = BusinessDataServiceHelper.newDynamicObject("epm_changetypemembertree");
		member.set("id", memberId);
		member.set("model", modelId);
		member.set("number", "CurrentPeriod");
		member.set("dimension", dimension);
		// Only the view and the member are saved; the dimension object is set on the member and is
		// not saved separately.
		SaveServiceHelper.save(new DynamicObject[] {view, member});

		DimensionViewPreset.setChangeTypePresetData(modelId);

		DynamicObject saved = BusinessDataServiceHelper.loadSingle(memberId, "epm_changetypemembertree");
		assertTrue(saved.getBoolean("isPeriodDistribution"));
		// The view is read back as a long and must equal baseViewId, 78021.
		assertEquals(baseViewId, saved.getLong("view"));
	}
}
