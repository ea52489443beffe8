/*
 * Saves a dimension, a variable and three scheme assignments, each with one entry row that binds
 * the variable to a member number. The test then asks for the merged variable map of two
 * assignment sets: one where the assignments agree and one where they disagree.
 */
package kd.epm.eb.business.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The workbench variables of several scheme assignments: equal values merge, a variable given two
 * different values gives no map at all.
 */
public class WorkbenchVarDataServiceTest {

	/**
	 * Saves a record with a fixed id and number and returns it, so it can be set as a reference
	 * field.
	 */
	private static DynamicObject ref(String entity, long id, String number) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		obj.set("id", id);
		obj.set("number", number);
		SaveServiceHelper.save(new DynamicObject[] {obj});
		return obj;
	}

	/**
	 * One assignment with a single entry row; variablejson carries only the member number.
	 */
	private static void assign(long id, DynamicObject dim, DynamicObject var, String member) {
		DynamicObject assign = BusinessDataServiceHelper.newDynamicObject("eb_schemeassign");
		assign.set("id", id);
		DynamicObject row = assign.getDynamicObjectCollection("entryentity").addNew();
		row.set("dimension", dim);
		row.set("variablenumber", var);
		row.set("variablejson", "{\"number\":\"" + member + "\"}");
		SaveServiceHelper.save(new DynamicObject[] {assign});
	}

	@Test
	public void mergesEqualValuesAndRefusesConflicts() {
		DynamicObject entity = ref("epm_dimension", 79001L, "Entity");
		DynamicObject var = ref("eb_variable", 79002L, "EntityVar");
		// Assignments 79011 and 79012 agree on E01, while 79013 gives E02 to the same variable.
		assign(79011L, entity, var, "E01");
		assign(79012L, entity, var, "E01");
		assign(79013L, entity, var, "E02");

		// The result is keyed by dimension number, then by variable number, with the member number
		// as the value.
		Map<String, Map<String, String>> expected = new HashMap<>();
		expected.put("Entity", new HashMap<>());
		expected.get("Entity").put("EntityVar", "E01");
		WorkbenchVarDataService service = WorkbenchVarDataService.getInstance();
		// Two assignments with the same value merge into a single entry.
		assertEquals(expected, service.getWorkbenchVarMap(1L, null, new HashSet<>(Arrays.asList(79011L, 79012L))));
		// E01 against E02 gives null, not an empty map.
		assertNull(service.getWorkbenchVarMap(1L, null, new HashSet<>(Arrays.asList(79011L, 79013L))));
	}
}
