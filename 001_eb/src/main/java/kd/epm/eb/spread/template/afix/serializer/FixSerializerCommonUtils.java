package kd.epm.eb.spread.template.afix.serializer;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.spread.template.afix.multisetting.CellHyperLinkPOJO;

/**
 * Reads the parts of an area that the writers store as JSON text inside a string field (written
 * with SerializationUtils.toJsonString, field by field): the properties shown per dimension and
 * the hyperlink cells. A missing node or empty text reads as an empty map.
 */
public class FixSerializerCommonUtils {

	/**
	 * Jackson reads and writes fields directly, at any visibility, and ignores getters and
	 * setters. A field's own name is therefore its JSON key. Keys with no matching field are
	 * skipped instead of failing the read.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
			.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

	public static Map<String, List<PropertyObj>> getDimPropertys(JsonNode propertyNode) {
		return read(propertyNode, new TypeReference<Map<String, List<PropertyObj>>>() {});
	}

	public static Map<String, Set<CellHyperLinkPOJO>> getCellHyperLinkMap(JsonNode linkNode) {
		return read(linkNode, new TypeReference<Map<String, Set<CellHyperLinkPOJO>>>() {});
	}

	/**
	 * Null, JSON null, blank text and a literal "null" all give a new empty map, so callers never
	 * get null back.
	 */
	private static <K, V> Map<K, V> read(JsonNode node, TypeReference<Map<K, V>> type) {
		if (node == null || node.isNull())
			return new HashMap<>(16);
		// A text node holds the JSON as a string, which the writers produce field by field, so its
		// content is parsed. Any other node is re-read from its own JSON form.
		String text = node.isTextual() ? node.asText() : node.toString();
		if (text == null || text.trim().isEmpty())
			return new HashMap<>(16);
		try {
			Map<K, V> map = MAPPER.readValue(text, type);
			return map == null ? new HashMap<>(16) : map;
		} catch (IOException e) {
			// Any parse failure becomes a business exception that carries the parser's message.
			throw new KDBizException("cannot read area setting: " + e.getMessage());
		}
	}
}
