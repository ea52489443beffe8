package kd.epm.eb.spread.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.utils.ObjectMapperCache;

/**
 * The JSON kept in a template's data field. A fixed template is written by its own Jackson
 * serializer (FixTemplateSerializer); a dynamic template is written by fastjson with the class of
 * every object ("@type"), so its interface-typed parts read back as the classes they were.
 * Reading tells the two apart by that "@type" marker.
 */
public class TemplateModelJSONUtil {

	private static final Log LOG = LogFactory.getLog(TemplateModelJSONUtil.class);

	private static final String TYPE_KEY = "\"@type\"";

	/**
	 * An "@type" marker may name only this package's template classes and the JDK maps, lists and
	 * sets they hold.
	 */
	private static final ParserConfig TEMPLATE_CONFIG = new ParserConfig();

	static {
		TEMPLATE_CONFIG.addAutoTypeCheckHandler((typeName, expectClass, features) -> {
			// E.g. java.util.HashMap and java.util.ArrayList pass; \w* does not match dots, so
			// java.util.concurrent types are refused.
			if (typeName.startsWith("kd.epm.eb.spread.template.") || typeName.matches("java\\.util\\.\\w*(Map|List|Set)"))
				return null;
			throw new JSONException("autoType is not supported. " + typeName);
		});
	}

	public static String toJSONString(ITemplateModel templateModel) {
		if (templateModel == null)
			return null;
		if (templateModel instanceof FixTemplateModel) {
			try {
				return ObjectMapperCache.getObjectMapper(FixTemplateModel.class).writeValueAsString(templateModel);
			} catch (Exception e) {
				// Any Jackson failure becomes a business exception carrying its message.
				throw new KDBizException(ResManager.loadKDString("模板序列化失败：", "TemplateModelJSONUtil_0", "epm-eb-spread") + e.getMessage());
			}
		}
		// With circular reference detection off, an object reached twice is written out in full
		// each time instead of as a "$ref".
		return JSON.toJSONString(templateModel, SerializerFeature.WriteClassName, SerializerFeature.DisableCircularReferenceDetect);
	}

	/**
	 * Gives null for empty data or data that is not a template, so callers fall back to a blank
	 * model of the template's type.
	 */
	public static ITemplateModel parseITemplateModel(String data) {
		if (data == null || data.trim().isEmpty())
			return null;
		String head = data.trim();
		try {
			// Only "{" or "{ " before the marker counts; any other spacing is read as a fixed
			// template.
			if (head.startsWith("{" + TYPE_KEY) || head.startsWith("{ " + TYPE_KEY))
				return JSON.parseObject(data, ITemplateModel.class, TEMPLATE_CONFIG, Feature.SupportAutoType);
			return ObjectMapperCache.getObjectMapper(FixTemplateModel.class).readValue(data, FixTemplateModel.class);
		} catch (Exception e) {
			// Failures are logged and turned into null, never thrown.
			LOG.error("template data can't be parsed", e);
			return null;
		}
	}
}
