/*
 * Saves three dimensions for one model, with dseq out of id order, then calls presetData twice
 * with the same arguments. It checks the single business model left behind, with its view rows and
 * its scenario rows.
 */
package kd.epm.eb.business.dataset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The annual budget preset of a model: saved once, listing the model's preset dimensions in dseq
 * order, with a view on the Entity dimension only.
 */
public class BizModelPresetTest {

	private static DynamicObject dimension(long id, long modelId, String number, int dseq) {
		DynamicObject dim = BusinessDataServiceHelper.newDynamicObject("epm_dimension");
		dim.set("id", id);
		dim.set("model", modelId);
		dim.set("number", number);
		dim.set("dseq", dseq);
		return dim;
	}

	@Test
	public void presetsOnceWithDimensionsInOrder() {
		long modelId = 7701L;
		// Dseq puts Entity (77012) first and Account (77011) second; only two view rows come out,
		// so Custom1 with dseq 3 is not taken.
		SaveServiceHelper.save(new DynamicObject[] {dimension(77011L, modelId, "Account", 2),
				dimension(77012L, modelId, "Entity", 1), dimension(77013L, modelId, "Custom1", 3)});
		// Views are keyed by dimension id; Account is given view 501 here, yet its row ends up
		// with no view.
		Map<Long, Long> viewMap = new HashMap<>();
		viewMap.put(77011L, 501L);
		viewMap.put(77012L, 502L);

		assertNull(BizModelPreset.queryByNumber(String.valueOf(modelId)));
		BizModelPreset.presetData(String.valueOf(modelId), Arrays.asList(601L), viewMap, Collections.<Long, Long>emptyMap(), false);
		// The second call with the same number must not add another business model, as the load
		// below expects exactly one.
		BizModelPreset.presetData(String.valueOf(modelId), Arrays.asList(601L), viewMap, Collections.<Long, Long>emptyMap(), false);

		DynamicObject[] saved = BusinessDataServiceHelper.load("eb_businessmodel", "id,number,viewentry,scenarioentry",
				new QFilter[] {new QFilter("model", "=", modelId)});
		assertEquals(1, saved.length);
		assertNotNull(BizModelPreset.queryByNumber(String.valueOf(modelId)));
		DynamicObjectCollection rows = saved[0].getDynamicObjectCollection("viewentry");
		assertEquals(2, rows.size());
		assertEquals(77012L, rows.get(0).getDynamicObject("dimension").getLong("id"));
		assertEquals(502L, rows.get(0).getDynamicObject("view").getLong("id"));
		assertEquals(77011L, rows.get(1).getDynamicObject("dimension").getLong("id"));
		assertNull(rows.get(1).getDynamicObject("view"));
		// One scenario row, from the single scenario id 601.
		assertEquals(1, saved[0].getDynamicObjectCollection("scenarioentry").size());
	}
}
