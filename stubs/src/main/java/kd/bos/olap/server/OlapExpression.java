package kd.bos.olap.server;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Part of the stand-in OLAP server (replaces the host platform's OLAP server): the right side of a
 * computing command. Numbers, 'text', null, + - * /, comparisons (== != > < >= <=), && ||,
 * (condition ? a : b), brackets, v('dim@member,...') for a cell of the same cube and
 * cube('cube',['sandbox','',]'dim@member,...'[,'hashjoin']) for one of another cube; the members
 * named replace those of the cell being computed. A null operand makes * and / null; + and - take
 * it as 0 unless both sides are null.
 */
final class OlapExpression {

	/** A cell reference of the expression. */
	static final class Ref {
		final String cube;
		final String sandbox;
		final Map<String, String> members;

		Ref(String cube, String sandbox, Map<String, String> members) {
			this.cube = cube;
			this.sandbox = sandbox;
			this.members = members;
		}
	}

	interface Cells {
		BigDecimal value(Ref ref);
	}

	private interface Node {
		Object eval(Cells cells);
	}

	private final Node root;
	private final List<Ref> refs = new ArrayList<>();
	private final String text;
	private int pos;

	OlapExpression(String text) {
		this.text = text == null ? "" : text;
		this.root = parseTernary();
		skipSpaces();
		if (pos < this.text.length()) {
			throw error();
		}
	}

	List<Ref> getRefs() {
		return refs;
	}

	/** The value: a number, a text or null. */
	Object eval(Cells cells) {
		Object value = root.eval(cells);
		if (value instanceof Boolean) {
			throw new IllegalArgumentException("expression gives a condition, not a value: " + text);
		}
		return value;
	}

	private Node parseTernary() {
		Node condition = parseOr();
		skipSpaces();
		if (!peek('?')) {
			return condition;
		}
		pos++;
		Node yes = parseTernary();
		expect(':');
		Node no = parseTernary();
		return cells -> truth(condition.eval(cells)) ? yes.eval(cells) : no.eval(cells);
	}

	private Node parseOr() {
		Node left = parseAnd();
		while (match("||")) {
			Node l = left;
			Node r = parseAnd();
			left = cells -> truth(l.eval(cells)) || truth(r.eval(cells));
		}
		return left;
	}

	private Node parseAnd() {
		Node left = parseComparison();
		while (match("&&")) {
			Node l = left;
			Node r = parseComparison();
			left = cells -> truth(l.eval(cells)) && truth(r.eval(cells));
		}
		return left;
	}

	private Node parseComparison() {
		Node left = parseSum();
		for (String op : new String[] { "==", "!=", ">=", "<=", ">", "<" }) {
			if (match(op)) {
				Node l = left;
				Node r = parseSum();
				return cells -> compare(op, l.eval(cells), r.eval(cells));
			}
		}
		return left;
	}

	private Node parseSum() {
		Node left = parseProduct();
		while (true) {
			skipSpaces();
			if (peek('+') || peek('-')) {
				char op = text.charAt(pos++);
				Node l = left;
				Node r = parseProduct();
				left = cells -> {
					BigDecimal a = number(l.eval(cells));
					BigDecimal b = number(r.eval(cells));
					if (a == null && b == null) {
						return null;
					}
					a = a == null ? BigDecimal.ZERO : a;
					b = b == null ? BigDecimal.ZERO : b;
					return op == '+' ? a.add(b) : a.subtract(b);
				};
			} else {
				return left;
			}
		}
	}

	private Node parseProduct() {
		Node left = parseUnary();
		while (true) {
			skipSpaces();
			if (peek('*') || peek('/')) {
				char op = text.charAt(pos++);
				Node l = left;
				Node r = parseUnary();
				left = cells -> {
					BigDecimal a = number(l.eval(cells));
					BigDecimal b = number(r.eval(cells));
					if (a == null || b == null) {
						return null;
					}
					if (op == '*') {
						return a.multiply(b);
					}
					if (b.signum() == 0) {
						return null;
					}
					return a.divide(b, MathContext.DECIMAL128);
				};
			} else {
				return left;
			}
		}
	}

	private Node parseUnary() {
		skipSpaces();
		if (peek('-')) {
			pos++;
			Node inner = parseUnary();
			return cells -> {
				BigDecimal v = number(inner.eval(cells));
				return v == null ? null : v.negate();
			};
		}
		if (peek('!') && !peekText("!=")) {
			pos++;
			Node inner = parseUnary();
			return cells -> !truth(inner.eval(cells));
		}
		if (peek('(')) {
			pos++;
			Node inner = parseTernary();
			expect(')');
			return inner;
		}
		if (peek('\'')) {
			String s = string();
			return cells -> s;
		}
		if (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
			int start = pos;
			while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
				pos++;
			}
			BigDecimal number = new BigDecimal(text.substring(start, pos));
			return cells -> number;
		}
		String word = word();
		if ("null".equalsIgnoreCase(word)) {
			return cells -> null;
		}
		if ("v".equals(word) || "cube".equals(word)) {
			expect('(');
			List<String> args = new ArrayList<>();
			args.add(string());
			skipSpaces();
			while (peek(',')) {
				pos++;
				args.add(string());
				skipSpaces();
			}
			expect(')');
			Ref ref = "v".equals(word) ? new Ref(null, null, members(args.get(0))) : cubeRef(args);
			refs.add(ref);
			return cells -> cells.value(ref);
		}
		throw error();
	}

	/** cube('cube', ['sandbox', '',] 'dim@member,...' [, 'hashjoin']). */
	private Ref cubeRef(List<String> args) {
		String list = null;
		for (int i = 1; i < args.size() && list == null; i++) {
			if (args.get(i).contains("@")) {
				list = args.get(i);
			}
		}
		if (list == null) {
			throw error();
		}
		String sandbox = args.size() >= 4 && !args.get(1).contains("@") && !args.get(1).isEmpty() ? args.get(1) : null;
		return new Ref(args.get(0), sandbox, members(list));
	}

	private static Map<String, String> members(String list) {
		Map<String, String> members = new LinkedHashMap<>();
		for (String part : list.split(",")) {
			int at = part.indexOf('@');
			if (at <= 0) {
				throw new IllegalArgumentException("bad cell reference: " + list);
			}
			members.put(part.substring(0, at).trim(), part.substring(at + 1).trim());
		}
		return members;
	}

	private static BigDecimal number(Object value) {
		if (value == null || value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		throw new IllegalArgumentException("not a number: " + value);
	}

	private static boolean truth(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).signum() != 0;
		}
		return value != null && !value.toString().isEmpty();
	}

	private static Boolean compare(String op, Object a, Object b) {
		if ("==".equals(op) || "!=".equals(op)) {
			boolean equal = a instanceof BigDecimal && b instanceof BigDecimal ? ((BigDecimal) a).compareTo((BigDecimal) b) == 0 : Objects.equals(a, b);
			return "==".equals(op) == equal;
		}
		if (a == null || b == null) {
			return false;
		}
		int c = a instanceof BigDecimal && b instanceof BigDecimal ? ((BigDecimal) a).compareTo((BigDecimal) b) : a.toString().compareTo(b.toString());
		switch (op) {
		case ">":
			return c > 0;
		case "<":
			return c < 0;
		case ">=":
			return c >= 0;
		default:
			return c <= 0;
		}
	}

	private String word() {
		int start = pos;
		while (pos < text.length() && Character.isLetter(text.charAt(pos))) {
			pos++;
		}
		if (start == pos) {
			throw error();
		}
		return text.substring(start, pos);
	}

	private String string() {
		skipSpaces();
		expect('\'');
		int end = text.indexOf('\'', pos);
		if (end < 0) {
			throw error();
		}
		String s = text.substring(pos, end);
		pos = end + 1;
		return s;
	}

	private boolean match(String op) {
		skipSpaces();
		if (peekText(op)) {
			pos += op.length();
			return true;
		}
		return false;
	}

	private boolean peekText(String op) {
		return text.startsWith(op, pos);
	}

	private void expect(char c) {
		skipSpaces();
		if (!peek(c)) {
			throw error();
		}
		pos++;
	}

	private boolean peek(char c) {
		return pos < text.length() && text.charAt(pos) == c;
	}

	private void skipSpaces() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	private IllegalArgumentException error() {
		return new IllegalArgumentException("unsupported expression at " + pos + ": " + text);
	}
}
