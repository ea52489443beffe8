package kd.bos.olap.server;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in OLAP server (replaces the host platform's OLAP server): the right side of a
 * computing command. Numbers, null, + - * /, brackets, v('dim@member,...') for a cell of the same
 * cube and cube('cube',['sandbox','',]'dim@member,...') for one of another cube; the members named
 * replace those of the cell being computed. A null operand makes * and / null; + and - take it as
 * 0 unless both sides are null.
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
		BigDecimal eval(Cells cells);
	}

	private final Node root;
	private final List<Ref> refs = new ArrayList<>();
	private final String text;
	private int pos;

	OlapExpression(String text) {
		this.text = text == null ? "" : text;
		this.root = parseSum();
		skipSpaces();
		if (pos < this.text.length()) {
			throw error();
		}
	}

	List<Ref> getRefs() {
		return refs;
	}

	BigDecimal eval(Cells cells) {
		return root.eval(cells);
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
					BigDecimal a = l.eval(cells);
					BigDecimal b = r.eval(cells);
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
					BigDecimal a = l.eval(cells);
					BigDecimal b = r.eval(cells);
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
				BigDecimal v = inner.eval(cells);
				return v == null ? null : v.negate();
			};
		}
		if (peek('(')) {
			pos++;
			Node inner = parseSum();
			expect(')');
			return inner;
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
			Ref ref;
			if ("v".equals(word)) {
				ref = new Ref(null, null, members(args.get(0)));
			} else if (args.size() >= 2) {
				String sandbox = args.size() >= 3 && !args.get(1).isEmpty() ? args.get(1) : null;
				ref = new Ref(args.get(0), sandbox, members(args.get(args.size() - 1)));
			} else {
				throw error();
			}
			refs.add(ref);
			return cells -> cells.value(ref);
		}
		throw error();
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
