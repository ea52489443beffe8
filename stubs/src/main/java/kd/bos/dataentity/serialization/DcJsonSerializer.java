// Stand-in for the host platform's data-entity JSON serializer: a data entity (its properties, references,
// entry rows and multi-language texts) to JSON and back, keeping each value's Java type.
package kd.bos.dataentity.serialization;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.store.EntityStore;

public class DcJsonSerializer {

	private final DynamicObjectSerializationBinder binder;
	private boolean isLocaleValueFull;

	public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
		this.binder = binder;
	}

	public void setIsLocaleValueFull(boolean full) {
		this.isLocaleValueFull = full;
	}

	public String serializeToString(Object value, Object option) {
		return JSON.toJSONString(write(value));
	}

	public Object deserializeFromString(String text, Object option) {
		if (text == null) {
			return null;
		}
		return read(JSON.parse(text), binder.getDynamicObjectType());
	}

	private Object write(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof DynamicObject) {
			DynamicObject obj = (DynamicObject) v;
			JSONObject json = new JSONObject(true);
			json.put("$type", obj.getDynamicObjectType().getName());
			for (String name : obj.valueNames()) {
				json.put(name, write(obj.get(name)));
			}
			return json;
		}
		if (v instanceof DynamicObjectCollection) {
			JSONArray rows = new JSONArray();
			for (DynamicObject row : (DynamicObjectCollection) v) {
				rows.add(write(row));
			}
			JSONObject json = new JSONObject(true);
			json.put("$rows", rows);
			return json;
		}
		if (v instanceof LocaleString) {
			JSONObject json = new JSONObject(true);
			json.put("$locale", new JSONObject(new java.util.LinkedHashMap<String, Object>((LocaleString) v)));
			return json;
		}
		JSONObject json = new JSONObject(true);
		if (v instanceof Long) {
			json.put("$long", v.toString());
		} else if (v instanceof BigDecimal) {
			json.put("$dec", ((BigDecimal) v).toPlainString());
		} else if (v instanceof Timestamp) {
			json.put("$ts", ((Timestamp) v).getTime());
		} else if (v instanceof Date) {
			json.put("$date", ((Date) v).getTime());
		} else if (v instanceof String || v instanceof Integer || v instanceof Boolean) {
			return v;
		} else {
			return JSON.toJSON(v);
		}
		return json;
	}

	private Object read(Object json, DynamicObjectType type) {
		if (!(json instanceof JSONObject)) {
			return json;
		}
		JSONObject o = (JSONObject) json;
		if (o.containsKey("$long")) {
			return Long.valueOf(o.getString("$long"));
		}
		if (o.containsKey("$dec")) {
			return new BigDecimal(o.getString("$dec"));
		}
		if (o.containsKey("$ts")) {
			return new Timestamp(o.getLongValue("$ts"));
		}
		if (o.containsKey("$date")) {
			return new Date(o.getLongValue("$date"));
		}
		if (o.containsKey("$locale")) {
			LocaleString ls = new LocaleString();
			for (Map.Entry<String, Object> e : o.getJSONObject("$locale").entrySet()) {
				ls.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
			}
			return ls;
		}
		if (!o.containsKey("$type")) {
			return o;
		}
		String typeName = o.getString("$type");
		if (type == null || !typeName.equalsIgnoreCase(type.getName())) {
			type = EntityStore.get().typeOf(typeName);
		}
		DynamicObject obj = new DynamicObject(type);
		for (Map.Entry<String, Object> e : o.entrySet()) {
			String name = e.getKey();
			if ("$type".equals(name)) {
				continue;
			}
			Object v = e.getValue();
			if (v instanceof JSONObject && ((JSONObject) v).containsKey("$rows")) {
				DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
				JSONArray list = ((JSONObject) v).getJSONArray("$rows");
				for (int i = 0; i < list.size(); i++) {
					rows.add((DynamicObject) read(list.get(i), rows.getDynamicObjectType()));
				}
			} else {
				IDataEntityProperty p = type.getProperty(name);
				DynamicObjectType refType = p instanceof DynamicComplexProperty ? ((DynamicComplexProperty) p).getComplexType() : null;
				obj.set(name, read(v, refType));
			}
		}
		return obj;
	}
}
