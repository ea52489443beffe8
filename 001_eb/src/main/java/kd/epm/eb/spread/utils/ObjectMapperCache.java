package kd.epm.eb.spread.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * One Jackson mapper per serialized class, made once and shared; the class's own
 * serializer/deserializer annotations decide the format, unknown fields are skipped on read.
 */
public class ObjectMapperCache {

	private static final Map<Class<?>, ObjectMapper> MAPPERS = new ConcurrentHashMap<>(8);

	public static ObjectMapper getObjectMapper(Class<?> clazz) {
		// computeIfAbsent on the ConcurrentHashMap builds a mapper at most once per class, even
		// when first calls race. Every later call shares that instance.
		return MAPPERS.computeIfAbsent(clazz,
				c -> new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false));
	}
}
