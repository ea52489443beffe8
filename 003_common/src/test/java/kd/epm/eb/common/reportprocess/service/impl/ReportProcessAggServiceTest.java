/*
 * Checks that saving report progress fails as a whole when the database refuses the rows of one
 * template batch. The helper below seeds a model, an Entity dimension and one entity member. A
 * check constraint then makes the progress table refuse the template in the request. The request
 * pairs template 9431 with member 9421 and goes to the aggregate service, which must throw a
 * business exception.
 */
package kd.epm.eb.common.reportprocess.service.impl;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;

class ReportProcessAggServiceTest {

	private static void row(String entity, long id, Object... fields) {
		DynamicObject obj = EntityStore.get().newObject(entity);
		obj.set("id", id);
		// Fields are read as name/value pairs, and the i + 1 bound drops a trailing name that has
		// no value.
		for (int i = 0; i + 1 < fields.length; i += 2) {
			obj.set((String) fields[i], fields[i + 1]);
		}
		EntityStore.get().save(new DynamicObject[]{obj});
	}

	/**
	 * A template batch whose progress rows the database refuses fails the whole save.
	 */
	@Test
	void failedBatchFailsTheSave() {
		row("epm_model", 940L, "number", "M940", "shownumber", "M940", "name", "M940", "reporttype", "7");
		row("epm_dimension", 941L, "model", 940L, "number", "Entity", "name", "Entity", "shortnumber", "E",
				"dseq", 1, "membermodel", "epm_entitymembertree", "issysdimension", Boolean.TRUE, "version", 0L);
		row("epm_entitymembertree", 9421L, "number", "E01", "name", "E01", "parent", 0L, "level", 1, "dseq", 1,
				"enable", Boolean.TRUE, "disable", Boolean.FALSE, "model", 940L, "dimension", 941L);
		// Any progress row whose ftemplate is 9431 now breaks this constraint, so the batch insert
		// fails.
		DB.execute(DBRoute.of("epm"), "alter table t_eb_reportprocess add constraint ck_test check (ftemplate <> 9431)");

		BaseRptProcessRequest request = new BaseRptProcessRequest(940L, 0L, 1L, 2L, 3L,
				Collections.singletonList(new TemplateEntityDto(9431L, 9421L)));
		assertThrows(KDBizException.class,
				() -> ReportProcessAggService.getInstance().saveReportProcess(Collections.singletonList(request), 940L, null));
	}
}
