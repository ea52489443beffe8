/*
 * Checks that a view opened under the declaration app (bgrp) keeps that app's id when its model
 * has the EB report type. The model is saved first with that type, and the view gets the app id
 * through its show parameter.
 */
package kd.epm.eb.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

class CommonServiceHelperTest {

	/**
	 * A view of the declaration app (bgrp) on an EB model keeps the declaration app's id.
	 */
	@Test
	void declarationAppKeepsItsIdForAnEbModel() {
		DynamicObject model = EntityStore.get().newObject("epm_model");
		model.set("id", 890101L);
		model.set("number", "M890101");
		model.set("reporttype", ApplicationTypeEnum.EB.getIndex());
		EntityStore.get().save(new DynamicObject[] {model});
		FormShowParameter parameter = new FormShowParameter();
		parameter.setAppId(ApplicationTypeEnum.BGRP.getAppnum());

		assertEquals(ApplicationTypeEnum.BGRP.getAppnum(),
				CommonServiceHelper.getBizAppId4BGRP(new BaseView(parameter, null, null), 890101L));
	}
}
