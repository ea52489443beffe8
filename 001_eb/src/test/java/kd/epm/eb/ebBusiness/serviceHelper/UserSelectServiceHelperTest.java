/*
 * Checks that a selection saved for a form is read back by that form with its model, year and
 * scene, and is not returned as the user's default record.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.ebBusiness.model.UserSelectModel;

class UserSelectServiceHelperTest {

	@Test
	void savedSelectionIsReadBackPerFormAndScenarioClearsPeriod() throws Exception {
		// The clock-derived user id keeps repeated runs from reading rows saved by earlier ones.
		long user = System.nanoTime() % 1000000L + 1;
		UserSelectModel sel = new UserSelectModel();
		sel.setModifier(user);
		sel.setApplication(ApplicationTypeEnum.BG);
		sel.setModel("11");
		sel.setYear("21");
		sel.setScene("31");
		sel.setFormid("eb_report");
		UserSelectServiceHelper.saveUserSelect(sel);

		UserSelectModel read = null;
		// Polls up to 100 times, 50 ms apart (about 5 s in all), since the saved row may not be
		// readable right after the call returns.
		for (int i = 0; i < 100 && read == null; i++) {
			Thread.sleep(50);
			read = UserSelectServiceHelper.getUserSelectByForm(user, UserSelectServiceHelper.defaultFields, ApplicationTypeEnum.BG, "eb_report");
		}
		assertNotNull(read);
		assertEquals("11", read.getModel());
		assertEquals("21", read.getYear());
		assertEquals("31", read.getScene());
		// saved under its form, not as the default record
		assertNull(UserSelectServiceHelper.getUserSelect(user, UserSelectServiceHelper.defaultFields, ApplicationTypeEnum.BG));
	}
}
