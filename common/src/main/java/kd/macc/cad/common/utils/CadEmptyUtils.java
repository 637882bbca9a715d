/*
 * Emptiness checks for collections, maps and strings, where null counts as empty.
 */
package kd.macc.cad.common.utils;

import java.util.Collection;
import java.util.Map;

public class CadEmptyUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * Whitespace-only text counts as empty because it is trimmed before the check.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }
}
