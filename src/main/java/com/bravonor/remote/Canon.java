/*
 * Turns plain Java values into one fixed byte form for signing, and reads strict JSON back into
 * the same kinds of values. bytes walks the value recursively through write, which re-sorts every
 * map and passes each string to string for escaping. parse drives a Reader whose single cursor,
 * at, only moves forward through the text, while value picks object, array, string, a literal or
 * number from the current character. Both directions use TreeMap for objects, so parsed maps come
 * back in the order write emits, and parsed integers are Long, which write accepts.
 */
package com.bravonor.remote;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The canonical JSON every signature covers: keys sorted by name, no white space,
 * whole numbers only, and only quote, backslash and control characters escaped
 * ("/" stays as it is). Values are plain Java: Map, List, String, Long, Boolean, null.
 */
final class Canon {
    private Canon() {}

    /** A changeable, name-sorted map from alternating keys and values; null values are kept. */
    static Map<String, Object> map(final Object... keyValues) {
        // Keys sit at even indexes and values at odd ones, so an odd length would leave a key
        // without a value. A non-String key fails the cast with ClassCastException, a null key
        // makes TreeMap throw NullPointerException, and a repeated key keeps its last value.
        if (keyValues.length % 2 != 0) throw new IllegalArgumentException("odd key/value count");
        final Map<String, Object> out = new TreeMap<>();
        for (int i = 0; i < keyValues.length; i += 2) out.put((String) keyValues[i], keyValues[i + 1]);
        return out;
    }

    /** The canonical UTF-8 bytes of {@code value}; any other value type is refused. */
    static byte[] bytes(final Object value) {
        final StringBuilder out = new StringBuilder();
        write(out, value);
        // Characters from 0x80 upward are written unescaped, so they reach the output only through
        // this UTF-8 encoding; a string holding é yields the two bytes C3 A9 inside the quotes.
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void write(final StringBuilder out, final Object value) {
        // A null at the top or inside a map or list becomes the word null, so map entries with
        // null values still appear in the output.
        if (value == null) { out.append("null"); return; }
        if (value instanceof String) { string(out, (String) value); return; }
        if (value instanceof Boolean) { out.append(value); return; }
        // All four integer box types collapse to long, so Integer 7 and Long 7 give the same text
        // 7 and the same signature; Double and Float fall through to the throw below.
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            out.append(((Number) value).longValue());
            return;
        }
        if (value instanceof Map) {
            // A TreeMap copy puts the names in String order, whatever map the caller built.
            final Map<String, Object> sorted = new TreeMap<>();
            for (final Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                // A null or non-String key is refused here, before TreeMap sees it, so no entry is
                // written with a missing or unquoted name.
                if (!(e.getKey() instanceof String)) throw new IllegalArgumentException("not canonical: key");
                sorted.put((String) e.getKey(), e.getValue());
            }
            out.append('{');
            // The flag puts a comma before every entry but the first, so two entries give
            // {"a":1,"b":2} and an empty map gives {}.
            boolean first = true;
            for (final Map.Entry<String, Object> e : sorted.entrySet()) {
                if (!first) out.append(',');
                first = false;
                string(out, e.getKey());
                out.append(':');
                write(out, e.getValue());
            }
            out.append('}');
            return;
        }
        if (value instanceof List) {
            out.append('[');
            boolean first = true;
            for (final Object item : (List<?>) value) {
                if (!first) out.append(',');
                first = false;
                write(out, item);
            }
            out.append(']');
            return;
        }
        // Doubles, floats and anything else have no canonical form.
        throw new IllegalArgumentException("not canonical: " + value.getClass().getSimpleName());
    }

    private static void string(final StringBuilder out, final String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            // Only the seven characters with short JSON escapes get them; DEL and everything from
            // 0x7F upward pass through unchanged.
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
            }
        }
        out.append('"');
    }

    /** Parses strict JSON into the same plain values (objects as name-sorted maps, integers
     *  as Long); malformed text, fractions, exponents and repeated names throw
     *  IllegalArgumentException. */
    static Object parse(final String text) {
        if (text == null) throw new IllegalArgumentException("no text");
        final Reader r = new Reader(text);
        final Object value = r.value();
        r.space();
        // After one value and any trailing white space the cursor must sit at the end, so text
        // holding two values, such as 1 2, is refused.
        if (r.at < text.length()) throw new IllegalArgumentException("trailing text at " + r.at);
        return value;
    }

    /**
     * A one-pass recursive-descent reader; every method leaves at just past what it consumed,
     * which is how object and array find the next separator.
     */
    private static final class Reader {
        final String s;
        int at;

        Reader(final String s) { this.s = s; }

        void space() {
            while (at < s.length() && (s.charAt(at) == ' ' || s.charAt(at) == '\t'
                    || s.charAt(at) == '\n' || s.charAt(at) == '\r')) at++;
        }

        IllegalArgumentException bad(final String what) {
            return new IllegalArgumentException("malformed JSON: " + what + " at " + at);
        }

        char next() {
            if (at >= s.length()) throw bad("end of text");
            return s.charAt(at++);
        }

        /**
         * Matches a whole literal, so tru or nul fail here; text after it, as in trueX, is left
         * for the caller to reject.
         */
        void expect(final String word) {
            if (!s.startsWith(word, at)) throw bad("expected " + word);
            at += word.length();
        }

        Object value() {
            space();
            if (at >= s.length()) throw bad("end of text");
            final char c = s.charAt(at);
            switch (c) {
                case '{': return object();
                case '[': return array();
                case '"': return string();
                case 't': expect("true"); return Boolean.TRUE;
                case 'f': expect("false"); return Boolean.FALSE;
                case 'n': expect("null"); return null;
                default:
                    if (c == '-' || (c >= '0' && c <= '9')) return number();
                    throw bad("unexpected '" + c + "'");
            }
        }

        Map<String, Object> object() {
            at++;
            final Map<String, Object> out = new TreeMap<>();
            space();
            // The empty object is handled before the loop because the loop demands a name after
            // every comma; {"a":1,} therefore fails with expected a name.
            if (at < s.length() && s.charAt(at) == '}') { at++; return out; }
            while (true) {
                space();
                if (at >= s.length() || s.charAt(at) != '"') throw bad("expected a name");
                final String key = string();
                // Repeated names are refused, since TreeMap would otherwise silently keep only the
                // later value.
                if (out.containsKey(key)) throw bad("repeated name " + key);
                space();
                if (next() != ':') throw bad("expected ':'");
                out.put(key, value());
                space();
                final char c = next();
                if (c == '}') return out;
                if (c != ',') throw bad("expected ',' or '}'");
            }
        }

        List<Object> array() {
            at++;
            final List<Object> out = new ArrayList<>();
            space();
            // As with objects, the empty case is taken first; [1,] reaches value with ] and fails
            // as an unexpected character.
            if (at < s.length() && s.charAt(at) == ']') { at++; return out; }
            while (true) {
                out.add(value());
                space();
                final char c = next();
                if (c == ']') return out;
                if (c != ',') throw bad("expected ',' or ']'");
            }
        }

        String string() {
            at++;
            final StringBuilder out = new StringBuilder();
            while (true) {
                final char c = next();
                if (c == '"') return out.toString();
                if (c < 0x20) throw bad("control character in string");
                if (c != '\\') { out.append(c); continue; }
                final char e = next();
                switch (e) {
                    // An escaped slash is read back as a plain slash, matching write, which never
                    // escapes it.
                    case '"': case '\\': case '/': out.append(e); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'u':
                        // Exactly four characters after u are read as one UTF-16 unit, so a
                        // character outside the Basic Multilingual Plane arrives as two escapes
                        // and is rebuilt as its surrogate pair.
                        if (at + 4 > s.length()) throw bad("short \\u escape");
                        try { out.append((char) Integer.parseInt(s.substring(at, at + 4), 16)); }
                        catch (NumberFormatException x) { throw bad("bad \\u escape"); }
                        at += 4;
                        break;
                    default: throw bad("bad escape");
                }
            }
        }

        Long number() {
            final int start = at;
            if (s.charAt(at) == '-') at++;
            final int digits = at;
            while (at < s.length() && s.charAt(at) >= '0' && s.charAt(at) <= '9') at++;
            if (at == digits) throw bad("no digits");
            // A leading zero is refused only when more digits follow: 0 and -0 pass, while 01 and
            // -01 fail.
            if (at - digits > 1 && s.charAt(digits) == '0') throw bad("leading zero");
            // Whole numbers only: a fraction or exponent has no canonical form.
            if (at < s.length() && (s.charAt(at) == '.' || s.charAt(at) == 'e' || s.charAt(at) == 'E'))
                throw bad("not a whole number");
            // Parsing the whole span, sign included, lets Long.parseLong take -9223372036854775808
            // but refuse 9223372036854775808, which becomes number out of range.
            try { return Long.parseLong(s.substring(start, at)); }
            catch (NumberFormatException x) { throw bad("number out of range"); }
        }
    }
}
