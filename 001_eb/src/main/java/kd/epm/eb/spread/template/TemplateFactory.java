package kd.epm.eb.spread.template;

import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.spread.template.afix.FixTemplateModel;

/**
 * Makes an empty template model of a template type: a fixed (multi-area) model for the fixed type,
 * a dynamic model for any other type.
 */
public class TemplateFactory {

	public static ITemplateModel buildTemplateModel() {
		return new DefaultTemplateModel();
	}

	public static ITemplateModel buildTemplateModel(String templateType) {
		// Accepts either the enum's number or its constant name; null or any other type gives the
		// dynamic model.
		if (BgTemplateTypeEnum.EBFIX.getNumber().equals(templateType) || BgTemplateTypeEnum.EBFIX.name().equals(templateType))
			return new FixTemplateModel();
		return buildTemplateModel();
	}
}
