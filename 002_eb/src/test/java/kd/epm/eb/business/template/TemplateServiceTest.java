/*
 * Saves a model, a business model, a dataset, and an analysis-report section of type 4 that shows
 * template 980100 as number T01 and name Old. It then builds the template entity and the template
 * model's base info, both with number T02 and name New, and calls TemplateService.saveTemplate.
 * Afterwards the stored template and the reloaded section both carry the new number and name.
 */
package kd.epm.eb.business.template;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.DefaultTemplateModel;

/**
 * Saving a template stores it and brings the report sections that show it up to its new number
 * and name.
 */
public class TemplateServiceTest {

	@Test
	public void savedTemplateRenamesItsReportSections() {
		long modelId = 980001L;
		long templateId = 980100L;
		DynamicObject model = BusinessDataServiceHelper.newDynamicObject("epm_model");
		model.set("id", modelId);
		model.set("number", "TM01");
		model.set("shownumber", "TM01");
		model.set("reporttype", "4");
		DynamicObject bizModel = BusinessDataServiceHelper.newDynamicObject("eb_businessmodel");
		bizModel.set("id", 980010L);
		bizModel.set("model", modelId);
		DynamicObject dataset = BusinessDataServiceHelper.newDynamicObject("eb_dataset");
		dataset.set("id", 980020L);
		dataset.set("model", modelId);
		dataset.set("businessmodel", bizModel);
		DynamicObject section = BusinessDataServiceHelper.newDynamicObject("eb_analysereportvar");
		// The section refers to the template by id only. Its number and name are copies that the
		// save has to refresh.
		section.set("type", "4");
		section.set("template", templateId);
		section.set("templatenumber", "T01");
		section.set("templatename", "Old");
		SaveServiceHelper.save(new DynamicObject[] {model, bizModel, dataset, section});

		// The template entity is not saved beforehand. saveTemplate stores it, as the load after
		// the call shows.
		DynamicObject template = BusinessDataServiceHelper.newDynamicObject("eb_templateentity");
		template.set("id", templateId);
		template.set("model", model);
		template.set("dataset", dataset);
		template.set("number", "T02");
		template.set("name", "New");
		// The entity and the base info carry the same number and name, so this test does not tell
		// which of the two the section update reads from.
		BgTemplate baseInfo = new BgTemplate();
		baseInfo.setId(templateId);
		baseInfo.setNumber("T02");
		baseInfo.setName("New");
		DefaultTemplateModel templateModel = new DefaultTemplateModel();
		templateModel.setTemplateBaseInfo(baseInfo);

		TemplateService.getInstance().saveTemplate(templateId, template, templateModel);

		assertEquals("T02", BusinessDataServiceHelper.loadSingle(templateId, "eb_templateentity").getString("number"));
		// The section is reloaded by the key it received when it was saved above.
		DynamicObject saved = BusinessDataServiceHelper.loadSingle(section.getPkValue(), "eb_analysereportvar");
		assertEquals("T02", saved.getString("templatenumber"));
		assertEquals("New", saved.getString("templatename"));
	}
}
