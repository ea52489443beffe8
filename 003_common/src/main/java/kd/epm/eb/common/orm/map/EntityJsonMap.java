/*
 * Wraps one entity's JSON object as a map and returns each value converted to the property's Java
 * type, which EntityPropertyType looks up from the entity metadata. If conversion returns null,
 * the raw value is kept. If conversion throws ClassCastException, the value is also left
 * unchanged.
 */
package kd.epm.eb.common.orm.map;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;

/**
 * 按实体属性类型读取 JSON 中的值：取值时根据实体元数据中属性的类型进行转换，
 * 转换失败时返回原值；字符串类型属性无值时返回空格。
 */
public class EntityJsonMap implements Serializable {
	private String entityNumber;
	private EntityPropertyType entityPropertyType;
	private Map<String, Object> jsonMap = null;

	public EntityJsonMap(String entityNumber, EntityPropertyType entityPropertyType, String json) {
		this.entityNumber = entityNumber;
		this.entityPropertyType = entityPropertyType;
		// A null or empty json gives an empty map, so get never reads from a null map.
		if (StringUtils.isNotEmpty(json)) {
			jsonMap = JSONUtils.parse(json, HashMap.class);
		} else {
			jsonMap = new HashMap<String, Object>(1);
		}
	}

	public EntityJsonMap(String entityNumber, EntityPropertyType entityPropertyType, Map jsonMap) {
		this.entityNumber = entityNumber;
		this.entityPropertyType = entityPropertyType;
		// The caller's map is stored as the same reference, not copied, so later changes to it
		// show through get.
		this.jsonMap = jsonMap;
		if (jsonMap == null) {
			this.jsonMap = new HashMap<String, Object>(1);
		}

	}

	public Object get(String property) {
		Object value = jsonMap.get(property);
		// This is null when the property is not in the metadata, and then the raw value is
		// returned unconverted.
		Class type =entityPropertyType.getType(entityNumber, property);
		if (value != null && type != null) {
			try {
				value = Convert.convert(type, value);
				if (value == null) {
					value = jsonMap.get(property);
				}
			} catch (ClassCastException e) {
				// 类型无法转换时保留原值
			}
		}
		// A String-typed property with no value, such as a missing key, yields a single space.
		if (value==null&&type==String.class){
			value=" ";
		}
		return value;
	}

	public Object getOrDefault(String property, Object defaultValue) {
		Object obj = this.get(property);
		// Because of that fallback in get, String-typed properties never reach defaultValue here.
		if (obj == null) {
			return defaultValue;
		} else {
			return obj;
		}
	}



}
