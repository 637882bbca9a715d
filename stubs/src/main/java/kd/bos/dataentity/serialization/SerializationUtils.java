// Stand-in for the host platform: JSON text of strings and lists of them (values are written as
// their string form).
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SerializationUtils {
    public static String toJsonString(Object value) {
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
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.append('"').toString();
    }

    /**
     * Only quoted strings and arrays of them are read back, as String and ArrayList values,
     * whereas the platform parses full JSON into the requested class.
     */
    public static <T> T fromJsonString(String json, Class<T> type) {
        return type.cast(read(json, new int[]{0}));
    }

    private static Object read(String s, int[] pos) {
        if (s.charAt(pos[0]) == '[') {
            List<Object> list = new ArrayList<>();
            while (s.charAt(pos[0]) != ']') {
                pos[0]++;
                if (s.charAt(pos[0]) != ']') {
                    list.add(read(s, pos));
                }
            }
            pos[0]++;
            return list;
        }
        StringBuilder sb = new StringBuilder();
        for (pos[0]++; s.charAt(pos[0]) != '"'; pos[0]++) {
            if (s.charAt(pos[0]) == '\\') {
                pos[0]++;
            }
            sb.append(s.charAt(pos[0]));
        }
        pos[0]++;
        return sb.toString();
    }
}
