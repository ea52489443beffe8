// Part of the host platform stand-in (stubs/, see README): how Jackson writes a data entity (DynamicObject names it
// with @JsonSerialize, so every ObjectMapper uses it): an object of its field values; its type, which refers back
// to itself, is left out.
package kd.bos.dataentity.serialization;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectJsonSerializer extends JsonSerializer<DynamicObject> {

	@Override
	public void serialize(DynamicObject obj, JsonGenerator gen, SerializerProvider provider) throws IOException {
		gen.writeStartObject();
		for (String name : obj.valueNames()) {
			gen.writeFieldName(name);
			provider.defaultSerializeValue(obj.get(name), gen);
		}
		gen.writeEndObject();
	}
}
