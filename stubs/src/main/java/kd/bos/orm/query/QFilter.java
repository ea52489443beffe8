// Stand-in for the host platform's QFilter: a condition "property cp value" joined with more conditions by
// and/or ("and" binding tighter, as in SQL; a joined filter is one parenthesised term). The in-memory store
// evaluates it over data entities: a property path such as "model.id" reads through references, and a path
// through entry rows matches when any row matches.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.Values;

/**
 * The condition and its joined filters form a tree that test walks with a resolver the caller
 * supplies, so the filter reads no store itself. An unset value is compared as the empty value of
 * the other operand's kind, and an operator outside the ones listed in matches throws.
 * toSerializedString writes the tree as fastjson JSON, which fromSerializedString reads back.
 */
public class QFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String AND = "and";
	private static final String OR = "or";

	private String property;
	private String cp;
	private Object value;
	private final List<QFilterNest> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp == null ? QCP.equals : cp.trim();
		this.value = value;
	}

	public String getProperty() {
		return property;
	}

	public String getCP() {
		return cp;
	}

	public Object getValue() {
		return value;
	}

	public void __setValue(Object value) {
		this.value = value;
	}

	public void __setCP(String cp) {
		this.cp = cp;
	}

	public QFilter and(QFilter filter) {
		if (filter != null) {
			nests.add(new QFilterNest(this, AND, filter));
		}
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		if (filter != null) {
			nests.add(new QFilterNest(this, OR, filter));
		}
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	/** The joined conditions (a copy: QFilterNest.remove takes one out of this filter). */
	public List<QFilterNest> getNests(boolean includeChildren) {
		List<QFilterNest> list = new ArrayList<>();
		for (QFilterNest nest : nests) {
			list.add(nest);
			if (includeChildren && nest.filter != null) {
				list.addAll(nest.filter.getNests(true));
			}
		}
		return list;
	}

	public QFilter[] toArray() {
		return new QFilter[] {this};
	}

	public QFilter copy() {
		Object v = value instanceof Collection ? new ArrayList<>((Collection<?>) value) : value;
		QFilter f = new QFilter(property, cp, v);
		for (QFilterNest nest : nests) {
			f.nests.add(new QFilterNest(f, nest.op, nest.filter == null ? null : nest.filter.copy()));
		}
		return f;
	}

	/**
	 * Evaluates this filter as its SQL would be (this condition, then each joined one, "and" binding tighter
	 * than "or"); resolver gives every value found at a property path (several where the path goes through
	 * entry rows).
	 */
	public boolean test(Function<String, List<Object>> resolver) {
		boolean any = false;
		boolean group = testSelf(resolver);
		for (QFilterNest nest : nests) {
			if (nest.filter == null) {
				continue;
			}
			if (OR.equalsIgnoreCase(nest.op)) {
				any = any || group;
				group = nest.filter.test(resolver);
			} else {
				group = group && nest.filter.test(resolver);
			}
		}
		return any || group;
	}

	private boolean testSelf(Function<String, List<Object>> resolver) {
		String op = cp.toLowerCase();
		List<Object> found = literalOrResolve(property, resolver);
		if ("is null".equals(op)) {
			return found.isEmpty() || found.stream().anyMatch(QFilter::isNullValue);
		}
		if ("is not null".equals(op)) {
			return found.stream().anyMatch(v -> !isNullValue(v));
		}
		if (found.isEmpty()) {
			found = new ArrayList<>();
			found.add(null);
		}
		for (Object v : found) {
			if (matches(op, v)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isNullValue(Object v) {
		return v == null || (v instanceof String && ((String) v).trim().isEmpty());
	}

	private static List<Object> literalOrResolve(String property, Function<String, List<Object>> resolver) {
		String p = property == null ? "" : property.trim();
		if (p.matches("-?\\d+(\\.\\d+)?")) {
			List<Object> list = new ArrayList<>();
			list.add(p);
			return list;
		}
		List<Object> list = resolver.apply(p);
		return list == null ? new ArrayList<>() : list;
	}

	/**
	 * What an unset value compares as: the platform gives every property a default (0 for numbers and
	 * references, "" for text, false for a check box), so an unset one compares as the default of the kind
	 * of value it is compared with.
	 */
	private static Object unsetAs(Object sample) {
		if (sample instanceof Number) {
			return 0L;
		}
		if (sample instanceof Boolean) {
			return Boolean.FALSE;
		}
		if (sample instanceof String) {
			return Values.isNumeric(sample) ? (Object) 0L : "";
		}
		return null;
	}

	private Object sample() {
		for (Object item : Values.asList(value)) {
			if (item != null) {
				return item;
			}
		}
		return null;
	}

	private boolean matches(String op, Object v) {
		if (v == null && !op.contains("like")) {
			v = unsetAs(sample());
		} else if (v instanceof String && ((String) v).trim().isEmpty()) {
			v = "";
		}
		switch (op) {
			case "=":
			case "==":
				return v != null && value != null && Values.equalsValue(v, value instanceof String && ((String) value).trim().isEmpty() ? "" : value);
			case "!=":
			case "<>":
				return v == null ? value != null : value == null || !Values.equalsValue(v, value instanceof String && ((String) value).trim().isEmpty() ? "" : value);
			case ">":
				return v != null && value != null && Values.compare(v, value) > 0;
			case ">=":
				return v != null && value != null && Values.compare(v, value) >= 0;
			case "<":
				return v != null && value != null && Values.compare(v, value) < 0;
			case "<=":
				return v != null && value != null && Values.compare(v, value) <= 0;
			case "in":
				return v != null && inValues(v);
			case "not in":
				return v == null || !inValues(v);
			case "like":
			case "ftlike":
			case "match":
				return v != null && value != null && like(Values.toStr(v), Values.toStr(value));
			case "not like":
				return v == null || value == null || !like(Values.toStr(v), Values.toStr(value));
			default:
				throw new IllegalArgumentException("QFilter compare operator not known: " + cp);
		}
	}

	private boolean inValues(Object v) {
		for (Object item : Values.asList(value)) {
			if (item instanceof String && ((String) item).trim().isEmpty()) {
				item = "";
			}
			if (item != null && Values.equalsValue(v, item)) {
				return true;
			}
		}
		return false;
	}

	private boolean like(String text, String pattern) {
		if ("ftlike".equalsIgnoreCase(cp) && !pattern.contains("%")) {
			return text.contains(pattern);
		}
		StringBuilder re = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			if (c == '%') {
				re.append(".*");
			} else if (c == '_') {
				re.append('.');
			} else {
				re.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(text).matches();
	}

	public String toSerializedString() {
		return toJson().toJSONString();
	}

	private JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("p", property);
		json.put("cp", cp);
		json.put("v", value);
		JSONArray list = new JSONArray();
		for (QFilterNest nest : nests) {
			JSONObject n = new JSONObject();
			n.put("op", nest.op);
			n.put("f", nest.filter == null ? null : nest.filter.toJson());
			list.add(n);
		}
		json.put("nests", list);
		return json;
	}

	public static QFilter fromSerializedString(String text) {
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		return fromJson(JSON.parseObject(text));
	}

	private static QFilter fromJson(JSONObject json) {
		QFilter f = new QFilter(json.getString("p"), json.getString("cp"), json.get("v"));
		JSONArray list = json.getJSONArray("nests");
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				JSONObject n = list.getJSONObject(i);
				JSONObject child = n.getJSONObject("f");
				f.nests.add(new QFilterNest(f, n.getString("op"), child == null ? null : fromJson(child)));
			}
		}
		return f;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(property).append(' ').append(cp);
		if (value != null) {
			sb.append(' ').append(value instanceof String ? "'" + value + "'" : Values.asList(value).size() > 1 || value instanceof Collection ? Values.asList(value).toString() : String.valueOf(value));
		}
		for (QFilterNest nest : nests) {
			sb.append(' ').append(nest.op).append(" (").append(nest.filter).append(')');
		}
		return sb.toString();
	}

	/** One condition joined to a filter, with how it is joined. */
	public static class QFilterNest implements Serializable {

		private static final long serialVersionUID = 1L;

		private final transient QFilter owner;
		private final String op;
		private final QFilter filter;

		public QFilterNest(QFilter owner, String op, QFilter filter) {
			this.owner = owner;
			this.op = op;
			this.filter = filter;
		}

		public String getOp() {
			return op;
		}

		public QFilter getFilter() {
			return filter;
		}

		public boolean isAnd() {
			return AND.equalsIgnoreCase(op);
		}

		public void remove() {
			if (owner != null) {
				owner.nests.remove(this);
			}
		}
	}
}
