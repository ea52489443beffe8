package kd.epm.epbs.business.paramsetting;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the other application (epbs, which can't be had): the parameters set per model
 * (entity epbs_paramsetting: model, number, value as text; a JSON value holds child keys). A
 * parameter not set gives null (false for a flag).
 */
public final class ParamSettingServiceHelper {

	private ParamSettingServiceHelper() {
	}

	public static String getString(long modelId, String number) {
		DynamicObject row = QueryServiceHelper.queryOne("epbs_paramsetting", "value",
				new QFilter[] { new QFilter("model.id", "=", modelId).and("number", "=", number) });
		return row == null ? null : row.getString("value");
	}

	public static boolean getBoolean(long modelId, String number) {
		String value = getString(modelId, number);
		return "1".equals(value) || "true".equalsIgnoreCase(value);
	}

	public static Long getInt(long modelId, String number) {
		String value = getString(modelId, number);
		return value == null || value.trim().isEmpty() ? null : Long.valueOf(value.trim());
	}

	public static BigDecimal getDecimal(long modelId, String number) {
		String value = getString(modelId, number);
		return value == null || value.trim().isEmpty() ? null : new BigDecimal(value.trim());
	}

	/** A date written yyyy-MM-dd or yyyy-MM-dd HH:mm:ss. */
	public static Date getDate(long modelId, String number) {
		String value = getString(modelId, number);
		if (value == null || value.trim().isEmpty()) {
			return null;
		}
		String text = value.trim();
		try {
			return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException("parameter " + number + " is not a date: " + text, e);
		}
	}

	public static JSONObject getJSON(long modelId, String number) {
		String value = getString(modelId, number);
		return value == null || value.trim().isEmpty() ? null : JSON.parseObject(value);
	}

	public static Object getJsonChildKey(long modelId, String number, String childKey) {
		JSONObject json = getJSON(modelId, number);
		return json == null ? null : json.get(childKey);
	}

	public static boolean getBooleanWithChild(long modelId, String number, String childKey) {
		Object value = getJsonChildKey(modelId, number, childKey);
		return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
	}
}
