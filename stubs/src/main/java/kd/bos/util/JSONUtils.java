// Stand-in for the host platform's JSON helper (Jackson).
package kd.bos.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JSONUtils {

	private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public static <T> T cast(String json, Class<T> type) throws IOException {
		return json == null ? null : MAPPER.readValue(json, type);
	}

	public static String toString(Object value) throws IOException {
		return MAPPER.writeValueAsString(value);
	}
}
