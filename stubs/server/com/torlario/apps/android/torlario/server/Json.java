// Replacement of the app's backend, for the start command and tests: a small JSON reader and
// writer for its request bodies, seed file and responses.
package com.torlario.apps.android.torlario.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads JSON into LinkedHashMap / ArrayList / String / Long / Double / Boolean / null and writes
 * those back. Map entries with a null value are left out when written.
 */
final class Json {
    private final String text_;
    private int pos_;

    private Json(String text) {
        text_ = text;
    }

    static Object parse(String text) {
        Json json = new Json(text);
        Object value = json.value();
        json.skipSpace();
        if (json.pos_ != text.length()) {
            throw json.error("trailing characters");
        }
        return value;
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException("JSON: " + message + " at " + pos_);
    }

    private void skipSpace() {
        while (pos_ < text_.length() && Character.isWhitespace(text_.charAt(pos_))) {
            pos_++;
        }
    }

    private Object value() {
        skipSpace();
        if (pos_ >= text_.length()) {
            throw error("unexpected end");
        }
        char c = text_.charAt(pos_);
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            pos_++;
            skipSpace();
            if (text_.startsWith("}", pos_)) {
                pos_++;
                return map;
            }
            while (true) {
                skipSpace();
                if (!text_.startsWith("\"", pos_)) {
                    throw error("key expected");
                }
                String key = string();
                skipSpace();
                expect(':');
                map.put(key, value());
                skipSpace();
                if (text_.startsWith(",", pos_)) {
                    pos_++;
                } else {
                    expect('}');
                    return map;
                }
            }
        }
        if (c == '[') {
            List<Object> list = new ArrayList<Object>();
            pos_++;
            skipSpace();
            if (text_.startsWith("]", pos_)) {
                pos_++;
                return list;
            }
            while (true) {
                list.add(value());
                skipSpace();
                if (text_.startsWith(",", pos_)) {
                    pos_++;
                } else {
                    expect(']');
                    return list;
                }
            }
        }
        if (c == '"') {
            return string();
        }
        for (String word : new String[] { "true", "false", "null" }) {
            if (text_.startsWith(word, pos_)) {
                pos_ += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word.equals("true"));
            }
        }
        int start = pos_;
        while (pos_ < text_.length() && "+-0123456789.eE".indexOf(text_.charAt(pos_)) >= 0) {
            pos_++;
        }
        String number = text_.substring(start, pos_);
        if (number.isEmpty()) {
            throw error("unexpected character");
        }
        try {
            if (number.contains(".") || number.contains("e") || number.contains("E")) {
                return Double.valueOf(number);
            }
            return Long.valueOf(number);
        } catch (NumberFormatException e) {
            throw error("bad number");
        }
    }

    private void expect(char c) {
        if (pos_ >= text_.length() || text_.charAt(pos_) != c) {
            throw error("'" + c + "' expected");
        }
        pos_++;
    }

    private String string() {
        expect('"');
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (pos_ >= text_.length()) {
                throw error("unterminated string");
            }
            char c = text_.charAt(pos_++);
            if (c == '"') {
                return sb.toString();
            }
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            if (pos_ >= text_.length()) {
                throw error("unterminated string");
            }
            char e = text_.charAt(pos_++);
            switch (e) {
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'u':
                    if (pos_ + 4 > text_.length()) {
                        throw error("bad escape");
                    }
                    sb.append((char) Integer.parseInt(text_.substring(pos_, pos_ + 4), 16));
                    pos_ += 4;
                    break;
                default: sb.append(e); break;
            }
        }
    }

    static String write(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object value) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                if (!first) {
                    sb.append(',');
                }
                first = false;
                quote(sb, entry.getKey().toString());
                sb.append(':');
                write(sb, entry.getValue());
            }
            sb.append('}');
        } else if (value instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object element : (List<?>) value) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                write(sb, element);
            }
            sb.append(']');
        } else if (value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else {
            quote(sb, value.toString());
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
    }
}
