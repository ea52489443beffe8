/*
 * Turns any spread manager into text and back, keeping its kind so that it returns as the same
 * class. The output looks like {"kind":"fix","value":{...}}, where value is the manager as written
 * by the ObjectMapper that ObjectMapperCache gives for that class. Reading picks the class from
 * "kind" and maps "value" with that class's mapper. Any failure in either direction becomes a
 * KDBizException carrying only the cause's message.
 */
package kd.epm.eb.spread.template.spreadmanager.serializer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.utils.ObjectMapperCache;

/**
 * The text a report keeps its spread manager as between requests: the manager written by its own
 * serializer, with the kind of manager (fixed or dynamic) beside it so it reads back as the same
 * kind.
 */
public class EbSpreadManagerSerializerUtil {

	private static final String KIND = "kind";
	private static final String FIX = "fix";
	private static final String DYNAMIC = "dynamic";
	private static final String VALUE = "value";

	public static String toJson(IEbSpreadManager spreadManager) {
		try {
			// Only FixSpreadManager gets its own mapper; any other implementation is written with
			// EbSpreadManager's mapper and is read back as an EbSpreadManager.
			Class<?> type = spreadManager instanceof FixSpreadManager ? FixSpreadManager.class : EbSpreadManager.class;
			ObjectMapper mapper = ObjectMapperCache.getObjectMapper(type);
			ObjectNode root = mapper.createObjectNode();
			root.put(KIND, spreadManager instanceof FixSpreadManager ? FIX : DYNAMIC);
			// Writing to a string and parsing it again embeds the manager as a JSON object under
			// "value", not as quoted text.
			root.set(VALUE, mapper.readTree(mapper.writeValueAsString(spreadManager)));
			return mapper.writeValueAsString(root);
		} catch (Exception ex) {
			throw new KDBizException(ResManager.loadResFormat("EbSpreadManager序列化失败：%1。",
					"EbSpreadManagerSerializerUtil_0", "epm-eb-spread", new Object[] { String.valueOf(ex.getMessage()) }));
		}
	}

	public static IEbSpreadManager read(String serial) {
		try {
			// This mapper is used only to parse the tree; the value itself is mapped with the
			// mapper of the chosen class.
			ObjectMapper mapper = ObjectMapperCache.getObjectMapper(EbSpreadManager.class);
			JsonNode root = mapper.readTree(serial);
			// A missing "kind" reads as empty text via path(), so the value is read as an
			// EbSpreadManager.
			Class<? extends IEbSpreadManager> type = FIX.equals(root.path(KIND).asText()) ? FixSpreadManager.class : EbSpreadManager.class;
			return ObjectMapperCache.getObjectMapper(type).treeToValue(root.get(VALUE), type);
		} catch (Exception ex) {
			throw new KDBizException(ResManager.loadResFormat("EbSpreadManager反序列化失败：%1。",
					"EbSpreadManagerSerializerUtil_1", "epm-eb-spread", new Object[] { String.valueOf(ex.getMessage()) }));
		}
	}
}
