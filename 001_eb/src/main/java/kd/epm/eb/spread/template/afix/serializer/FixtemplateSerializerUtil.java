package kd.epm.eb.spread.template.afix.serializer;

import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

/**
 * Writes a fixed template as the JSON kept in the template's data field.
 */
public class FixtemplateSerializerUtil {

	/**
	 * Delegates to TemplateModelJSONUtil, so both produce the same JSON.
	 */
	public static String toJson(ITemplateModel templateModel) {
		return TemplateModelJSONUtil.toJSONString(templateModel);
	}
}
