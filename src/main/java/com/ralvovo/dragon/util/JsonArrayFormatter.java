/*
 * Pretty-prints a JSONArray by walking it recursively and appending tokens to one StringBuilder,
 * indenting by four spaces per nesting level. writeArray and writeObject emit brackets and
 * separators and hand each element to writeValue. writeValue recurses into nested containers and
 * writes scalars directly. writeToken chooses where line breaks go from the token text alone. As a
 * result the output starts with a line separator, since every opening bracket is preceded by one.
 */
package com.ralvovo.dragon.util;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonArrayFormatter {

    /** Returns an indented, human readable representation of {@code jsonArray}. */
    public static String format(JSONArray jsonArray) throws JSONException {
        // Each nesting level is indented by four ' ' characters.
        IndentedJsonWriter writer = new IndentedJsonWriter(4, ' ');
        writer.writeArray(jsonArray, jsonArray, 0);
        return writer.toString();
    }

    private static class IndentedJsonWriter {

        private final int indentWidth;
        private final char indentChar;
        private final StringBuilder builder;

        public IndentedJsonWriter(int indentWidth, char indentChar) {
            this.builder = new StringBuilder();
            this.indentWidth = indentWidth;
            this.indentChar = indentChar;
        }

        @Override
        public String toString() {
            return builder.toString();
        }

        private void writeArray(JSONArray parentJsonArray, JSONArray jsonArray, int indent)
                throws JSONException {
            // An empty array is written as the single token "[]", with no inner line breaks.
            int length = jsonArray.length();
            if (length == 0) {
                writeToken("[]", indent);
            } else {
                writeToken("[", indent);
                for (int i = 0; i < length; i++) {
                    Object value = jsonArray.get(i);
                    writeValue(jsonArray, value, indent + 1);

                    // A comma and a line break follow every element except the last.
                    if (i + 1 < length) writeToken(",", 0);
                }
                writeToken("]", indent);
            }
        }

        private void writeObject(JSONObject parentJsonObject, JSONObject jsonObject, int indent)
                throws JSONException {
            Iterator<String> keys = jsonObject.keys();
            if (!keys.hasNext()) {
                writeToken("{}", indent);
            } else {
                writeToken("{", indent);
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Keys are written unquoted, followed by " :". A scalar value is then written
                    // at indent 0 so it continues the same line, giving for example "    count
                    // :3".
                    writeToken(key + " :", indent + 1);

                    Object value = jsonObject.get(key);
                    writeValue(jsonObject, value, indent + 1);

                    // write trailing comma
                    if (keys.hasNext()) writeToken(",", 0);
                }
                writeToken("}", indent);
            }
        }

        /**
         * Scalars inside an array get the requested indent; scalars under an object get none,
         * since they follow the key on its line. Strings are wrapped in double quotes as they
         * stand.
         */
        private void writeValue(Object parentObject, Object value, int indent)
                throws JSONException {
            if (value instanceof JSONArray) {
                JSONArray valueArray = (JSONArray) value;
                writeArray(valueArray, valueArray, indent);

            } else if (value instanceof JSONObject) {
                JSONObject valueObject = (JSONObject) value;
                writeObject(valueObject, valueObject, indent);

            } else if (value instanceof String) {
                if (parentObject instanceof JSONArray)
                    writeToken("\"" + value + "\"", indent);
                else
                    writeToken("\"" + value + "\"", indent = 0);
            } else {
                if (parentObject instanceof JSONArray)
                    writeToken(String.valueOf(value), indent);
                else
                    writeToken(String.valueOf(value), indent = 0);
            }
        }

        /**
         * Layout by token: "," is followed by a line break. "[" and "{" get a break before and
         * after. "]" and "}" get a break before and are indented, and anything else is only
         * indented. Example: the array 1, "a" at depth 0 becomes a break, "[", a break, "    1,",
         * a break, "    \"a\"", a break, "]".
         */
        private void writeToken(String value, int indent) {
            if (value.equals(",")) {
                builder.append(value);
                builder.append(System.getProperty("line.separator"));
            } else if (!value.equals("{") && !value.equals("[")) {
                if (value.equals("}") || value.equals("]")) {
                    builder.append(System.getProperty("line.separator"));
                    builder.append(indent(indent));
                    builder.append(value);
                } else {
                    builder.append(indent(indent));
                    builder.append(value);
                }
            } else {
                builder.append(System.getProperty("line.separator"));
                builder.append(indent(indent));
                builder.append(value);
                builder.append(System.getProperty("line.separator"));
            }
        }

        /**
         * Formats indent times indentWidth zero digits with String.format, then swaps each zero
         * for indentChar. For example, indent 2 with width 4 formats "%08d", giving eight zeros
         * and then eight spaces. Zero or a negative indent yields "".
         */
        private String indent(int indent) {
            if (indent > 0)
                return String.format("%0" + (indent * indentWidth) + "d", 0).replace("0", indentChar + "");
            else return "";
        }
    }
}
