// Part of the host platform stand-in: value conversions shared by DynamicObject, Row and the query filter.
package kd.bos.dataentity.entity;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class Values {

	private Values() {
	}

	public static String toStr(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof ILocaleString) {
			return ((ILocaleString) v).getLocaleValue();
		}
		if (v instanceof DynamicObject) {
			Object pk = ((DynamicObject) v).getPkValue();
			return pk == null ? null : pk.toString();
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		}
		return v.toString();
	}

	public static BigDecimal toDecimal(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof DynamicObject) {
			v = ((DynamicObject) v).getPkValue();
			if (v == null) {
				return null;
			}
		}
		if (v instanceof Boolean) {
			return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		if (v instanceof Double || v instanceof Float) {
			return BigDecimal.valueOf(((Number) v).doubleValue());
		}
		if (v instanceof Number) {
			return BigDecimal.valueOf(((Number) v).longValue());
		}
		String s = toStr(v);
		if (s == null) {
			return null;
		}
		s = s.trim();
		if (s.isEmpty()) {
			return null;
		}
		try {
			return new BigDecimal(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static boolean isNumeric(Object v) {
		if (v instanceof Number) {
			return true;
		}
		if (v instanceof String) {
			String s = ((String) v).trim();
			if (s.isEmpty()) {
				return false;
			}
			try {
				new BigDecimal(s);
				return true;
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return false;
	}

	public static long toLong(Object v) {
		BigDecimal d = toDecimal(v);
		return d == null ? 0L : d.longValue();
	}

	public static int toInt(Object v) {
		BigDecimal d = toDecimal(v);
		return d == null ? 0 : d.intValue();
	}

	public static boolean toBool(Object v) {
		if (v == null) {
			return false;
		}
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).intValue() != 0;
		}
		String s = toStr(v).trim();
		return "1".equals(s) || "true".equalsIgnoreCase(s);
	}

	public static Date toDate(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof Date) {
			return (Date) v;
		}
		if (v instanceof Number) {
			return new Date(((Number) v).longValue());
		}
		if (v instanceof java.time.LocalDateTime) {
			return Timestamp.valueOf((java.time.LocalDateTime) v);
		}
		if (v instanceof java.time.LocalDate) {
			return java.sql.Date.valueOf((java.time.LocalDate) v);
		}
		String s = v.toString().trim();
		String[] patterns = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"};
		for (String p : patterns) {
			try {
				SimpleDateFormat f = new SimpleDateFormat(p);
				f.setLenient(false);
				return f.parse(s);
			} catch (ParseException e) {
				// try the next one
			}
		}
		return null;
	}

	/** A primary key in one form, so 1, 1L and "1" find the same row. */
	public static Object normalizeKey(Object v) {
		if (v instanceof DynamicObject) {
			v = ((DynamicObject) v).getPkValue();
		}
		if (v instanceof Number) {
			if (v instanceof BigDecimal && ((BigDecimal) v).scale() > 0 && ((BigDecimal) v).stripTrailingZeros().scale() > 0) {
				return v;
			}
			return ((Number) v).longValue();
		}
		if (v instanceof String) {
			String s = ((String) v).trim();
			if (!s.isEmpty() && s.length() < 19 && s.matches("-?\\d+")) {
				return Long.parseLong(s);
			}
		}
		return v;
	}

	public static boolean isEmptyKey(Object pk) {
		if (pk == null) {
			return true;
		}
		if (pk instanceof Number) {
			return ((Number) pk).longValue() == 0L;
		}
		String s = pk.toString().trim();
		return s.isEmpty() || "0".equals(s);
	}

	/** Compares two values the way SQL would, across numbers, numeric strings, booleans, dates and texts. */
	public static int compare(Object a, Object b) {
		if (a == null && b == null) {
			return 0;
		}
		if (a == null) {
			return -1;
		}
		if (b == null) {
			return 1;
		}
		if (a instanceof DynamicObject) {
			a = ((DynamicObject) a).getPkValue();
		}
		if (b instanceof DynamicObject) {
			b = ((DynamicObject) b).getPkValue();
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return Boolean.compare(toBool(a), toBool(b));
		}
		if (a instanceof Date || b instanceof Date) {
			Date da = toDate(a);
			Date db = toDate(b);
			if (da != null && db != null) {
				return Long.compare(da.getTime(), db.getTime());
			}
		}
		if ((a instanceof Number || b instanceof Number) && isNumeric(a) && isNumeric(b)) {
			return toDecimal(a).compareTo(toDecimal(b));
		}
		if (a instanceof Number && b instanceof Number) {
			return toDecimal(a).compareTo(toDecimal(b));
		}
		return toStr(a).compareTo(toStr(b));
	}

	public static boolean equalsValue(Object a, Object b) {
		if (a == null || b == null) {
			return a == b;
		}
		return compare(a, b) == 0;
	}

	/** The items of an array, a collection or a single value. */
	public static List<Object> asList(Object v) {
		if (v == null) {
			return Collections.emptyList();
		}
		if (v instanceof Collection) {
			return new ArrayList<>((Collection<?>) v);
		}
		if (v.getClass().isArray()) {
			int n = Array.getLength(v);
			List<Object> list = new ArrayList<>(n);
			for (int i = 0; i < n; i++) {
				list.add(Array.get(v, i));
			}
			return list;
		}
		return Collections.singletonList(v);
	}
}
