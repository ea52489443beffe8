package kd.epm.eb.business.DimensionView;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The application scenario preset of a model: the first makes one scenario per kind and links the RollBudget data
 * type member to the rolling budget one; the second finds them by number and adds nothing.
 */
public class ApplicationScenarioPresetTest {

	@Test
	public void secondPresetAddsNothing() {
		long modelId = 7901L, rollBudgetId = 79011L;
		// The RollBudget data type member has to exist before the preset runs, because the preset
		// links it to the rolling budget scenario.
		DynamicObject member = BusinessDataServiceHelper.newDynamicObject("epm_datatypemembertree");
		member.set("id", rollBudgetId);
		member.set("model", modelId);
		member.set("number", "RollBudget");
		SaveServiceHelper.save(new DynamicObject[] {member});

		List<Long> ids = ApplicationScenarioPreset.presetData(String.valueOf(modelId));
		// A second preset of the same model gives back null and leaves the two scenarios of the
		// first call as they are.
		assertNull(ApplicationScenarioPreset.presetData(String.valueOf(modelId)));

		DynamicObject[] saved = BusinessDataServiceHelper.load("eb_applicationscenario", "id,number",
				new QFilter[] {new QFilter("model", "=", modelId)});
		assertEquals(2, saved.length);
		// The first id returned is the scenario that the member's bizmodel now points to.
		assertEquals(ids.get(0), BusinessDataServiceHelper.loadSingle(rollBudgetId, "epm_datatypemembertree").getLong("bizmodel"));
	}
}
