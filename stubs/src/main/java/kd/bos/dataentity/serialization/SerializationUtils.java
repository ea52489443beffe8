// Stand-in for the host platform's SerializationUtils: objects to and from JSON (Jackson, over fields; unknown
// fields ignored) and to and from Base64 text (Java serialization).
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public class SerializationUtils {

	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
			.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
			.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
	// a DynamicObject is written as its values (DynamicObjectJsonSerializer, named on the class)

	public static String toJsonString(Object obj) {
		try {
			return MAPPER.writeValueAsString(obj);
		} catch (IOException e) {
			throw new IllegalStateException("cannot write JSON: " + e.getMessage(), e);
		}
	}

	public static <T> T fromJsonString(String json, Class<T> type) {
		if (json == null) {
			return null;
		}
		try {
			return MAPPER.readValue(json, type);
		} catch (IOException e) {
			throw new IllegalStateException("cannot read JSON: " + e.getMessage(), e);
		}
	}

	public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
		if (json == null) {
			return null;
		}
		try {
			return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, type));
		} catch (IOException e) {
			throw new IllegalStateException("cannot read JSON: " + e.getMessage(), e);
		}
	}

	public static byte[] toByte(Object obj) {
		try (ByteArrayOutputStream bytes = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(obj);
			out.flush();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException("cannot serialize: " + e.getMessage(), e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T fromByte(byte[] data) {
		if (data == null) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
			return (T) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("cannot deserialize: " + e.getMessage(), e);
		}
	}

	public static String serializeToBase64(Object obj) {
		return Base64.getEncoder().encodeToString(toByte(obj));
	}

	@SuppressWarnings("unchecked")
	public static <T> T deSerializeFromBase64(String text) {
		if (text == null || text.isEmpty()) {
			return null;
		}
		return (T) fromByte(Base64.getDecoder().decode(text));
	}
}
