// Stand-in for the host platform: JSON text of strings, numbers, booleans, null and lists of them.
package kd.bos.dataentity.serialization;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SerializationUtils {
    public static String toJsonString(Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        if (value instanceof Collection) {
            List<String> items = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                items.add(toJsonString(item));
            }
            return "[" + String.join(",", items) + "]";
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : value.toString().toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < ' ') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        int[] pos = {0};
        return type.cast(read(json, pos));
    }

    private static Object read(String s, int[] pos) {
        while (Character.isWhitespace(s.charAt(pos[0]))) {
            pos[0]++;
        }
        char c = s.charAt(pos[0]);
        if (c == '[') {
            List<Object> list = new ArrayList<>();
            pos[0]++;
            while (true) {
                while (Character.isWhitespace(s.charAt(pos[0]))) {
                    pos[0]++;
                }
                if (s.charAt(pos[0]) == ']') {
                    pos[0]++;
                    return list;
                }
                if (s.charAt(pos[0]) == ',') {
                    pos[0]++;
                }
                list.add(read(s, pos));
            }
        }
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            for (pos[0]++; s.charAt(pos[0]) != '"'; pos[0]++) {
                char ch = s.charAt(pos[0]);
                if (ch == '\\') {
                    ch = s.charAt(++pos[0]);
                    if (ch == 'u') {
                        ch = (char) Integer.parseInt(s.substring(pos[0] + 1, pos[0] + 5), 16);
                        pos[0] += 4;
                    } else {
                        ch = ch == 'n' ? '\n' : ch == 't' ? '\t' : ch == 'r' ? '\r' : ch;
                    }
                }
                sb.append(ch);
            }
            pos[0]++;
            return sb.toString();
        }
        int start = pos[0];
        while (pos[0] < s.length() && ",]} \t\r\n".indexOf(s.charAt(pos[0])) < 0) {
            pos[0]++;
        }
        String token = s.substring(start, pos[0]);
        if (token.equals("null")) {
            return null;
        }
        if (token.equals("true") || token.equals("false")) {
            return Boolean.valueOf(token);
        }
        BigDecimal number = new BigDecimal(token);
        return number.scale() <= 0 ? (Object) number.longValueExact() : number;
    }
}
