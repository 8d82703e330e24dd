/*
 * Writes maps, collections and arrays as compact JSON, and parses JSON text back into HashMap,
 * ArrayList, String, Number, Boolean and null. toJson recurses through write and quote. fromJson
 * runs a one-use Parser whose methods share one read position, pick the next step from the next
 * character, and throw IllegalArgumentException naming that position. Text after the top-level
 * value is rejected.
 */
package cn.milalia.framework.utils;

import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Compact JSON to and from HashMap/ArrayList. Parsed integers are Integer when they fit, else
 * Long; other numbers are Double. A byte[] is written as the string of its UTF-8 content.
 */
public class JsonFormatter {

	public JsonFormatter() {
	}

	public String toJson(HashMap<String, Object> map) {
		StringBuilder sb = new StringBuilder();
		write(sb, map);
		return sb.toString();
	}

	/** Parses a JSON object; throws IllegalArgumentException on text that is not one. */
	@SuppressWarnings("unchecked")
	public HashMap<String, Object> fromJson(String json) {
		Object value = new Parser(json).parseDocument();
		// Valid JSON that is not an object, such as [1,2], is rejected after a full parse.
		if (!(value instanceof HashMap)) {
			throw new IllegalArgumentException("Not a JSON object: " + json);
		}
		return (HashMap<String, Object>) value;
	}

	private static void write(StringBuilder sb, Object value) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof String) {
			quote(sb, (String) value);
		} else if (value instanceof Number || value instanceof Boolean) {
			sb.append(value);
		} else if (value instanceof byte[]) {
			quote(sb, new String((byte[]) value, StandardCharsets.UTF_8));
		} else if (value instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				// Keys of any type are written as their string form, so key 1 becomes "1".
				quote(sb, String.valueOf(entry.getKey()));
				sb.append(':');
				write(sb, entry.getValue());
			}
			sb.append('}');
		} else if (value instanceof Collection) {
			sb.append('[');
			boolean first = true;
			for (Object item : (Collection<?>) value) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				write(sb, item);
			}
			sb.append(']');
		} else if (value.getClass().isArray()) {
			sb.append('[');
			int length = Array.getLength(value);
			for (int i = 0; i < length; i++) {
				if (i > 0) {
					sb.append(',');
				}
				write(sb, Array.get(value, i));
			}
			sb.append(']');
		} else {
			quote(sb, value.toString());
		}
	}

	private static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\b':
				sb.append("\\b");
				break;
			case '\f':
				sb.append("\\f");
				break;
			default:
				if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}

	private static final class Parser {

		private final String text;
		/**
		 * Index of the next unread character; every parse step moves it forward.
		 */
		private int pos;

		Parser(String text) {
			if (text == null) {
				throw new IllegalArgumentException("JSON text is null");
			}
			this.text = text;
		}

		Object parseDocument() {
			Object value = parseValue();
			skipSpace();
			// Only whitespace may follow the value: {} x fails here with Unexpected text.
			if (pos < text.length()) {
				throw error("Unexpected text");
			}
			return value;
		}

		private Object parseValue() {
			skipSpace();
			if (pos >= text.length()) {
				throw error("Unexpected end");
			}
			char c = text.charAt(pos);
			if (c == '{') {
				return parseObject();
			} else if (c == '[') {
				return parseArray();
			} else if (c == '"') {
				return parseString();
			} else if (c == '-' || (c >= '0' && c <= '9')) {
				return parseNumber();
			} else if (text.startsWith("true", pos)) {
				pos += 4;
				return Boolean.TRUE;
			} else if (text.startsWith("false", pos)) {
				pos += 5;
				return Boolean.FALSE;
			} else if (text.startsWith("null", pos)) {
				pos += 4;
				return null;
			}
			throw error("Unexpected character");
		}

		private HashMap<String, Object> parseObject() {
			HashMap<String, Object> map = new HashMap<String, Object>();
			pos++;
			skipSpace();
			// peek gives 0 at the end, so an unfinished object such as { fails with Expected a
			// key.
			if (peek() == '}') {
				pos++;
				return map;
			}
			while (true) {
				skipSpace();
				if (peek() != '"') {
					throw error("Expected a key");
				}
				String key = parseString();
				skipSpace();
				expect(':');
				// A repeated key keeps its last value.
				map.put(key, parseValue());
				skipSpace();
				char c = next();
				if (c == '}') {
					return map;
				}
				if (c != ',') {
					throw error("Expected , or }");
				}
			}
		}

		private ArrayList<Object> parseArray() {
			ArrayList<Object> list = new ArrayList<Object>();
			pos++;
			skipSpace();
			if (peek() == ']') {
				pos++;
				return list;
			}
			while (true) {
				list.add(parseValue());
				skipSpace();
				char c = next();
				if (c == ']') {
					return list;
				}
				if (c != ',') {
					throw error("Expected , or ]");
				}
			}
		}

		private String parseString() {
			StringBuilder sb = new StringBuilder();
			pos++;
			while (true) {
				// next throws at the end of the text, so an unterminated string fails with
				// Unexpected end.
				char c = next();
				if (c == '"') {
					return sb.toString();
				}
				if (c != '\\') {
					sb.append(c);
					continue;
				}
				c = next();
				switch (c) {
				case 'b':
					sb.append('\b');
					break;
				case 'f':
					sb.append('\f');
					break;
				case 'n':
					sb.append('\n');
					break;
				case 'r':
					sb.append('\r');
					break;
				case 't':
					sb.append('\t');
					break;
				case 'u':
					if (pos + 4 > text.length()) {
						throw error("Bad escape");
					}
					// Exactly four hex digits make one UTF-16 unit, so a surrogate pair comes as
					// two escapes. Bad digits make parseInt throw NumberFormatException, which is
					// an IllegalArgumentException.
					sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
					pos += 4;
					break;
				default:
					// Any other escaped character stands for itself, covering \", \\ and \/.
					sb.append(c);
				}
			}
		}

		private Number parseNumber() {
			int start = pos;
			boolean integral = true;
			while (pos < text.length()) {
				char c = text.charAt(pos);
				// The scan takes digits, signs, dots and exponent letters in any order; the parse
				// below rejects a bad run such as 1-2.
				if (c == '.' || c == 'e' || c == 'E') {
					integral = false;
				} else if (!(c == '-' || c == '+' || (c >= '0' && c <= '9'))) {
					break;
				}
				pos++;
			}
			String s = text.substring(start, pos);
			if (integral) {
				try {
					// 42 gives Integer, 3000000000 gives Long, and 1.5 or 1e3 skip straight to
					// Double.
					long l = Long.parseLong(s);
					if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
						return Integer.valueOf((int) l);
					}
					return Long.valueOf(l);
				} catch (NumberFormatException e) {
					// too long for a long: read as a double below
				}
			}
			// Also takes integral text past the long range: 99999999999999999999 becomes 1.0E20.
			return Double.valueOf(s);
		}

		private void skipSpace() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
		}

		private char peek() {
			return pos < text.length() ? text.charAt(pos) : 0;
		}

		private char next() {
			if (pos >= text.length()) {
				throw error("Unexpected end");
			}
			return text.charAt(pos++);
		}

		private void expect(char c) {
			if (next() != c) {
				throw error("Expected " + c);
			}
		}

		/**
		 * Returned rather than thrown, so callers write throw error(...) and the compiler sees the
		 * branch end.
		 */
		private IllegalArgumentException error(String msg) {
			return new IllegalArgumentException(msg + " at " + pos + " in JSON text");
		}
	}

}
