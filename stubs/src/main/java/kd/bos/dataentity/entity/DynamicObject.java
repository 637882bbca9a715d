// Stand-in for the host platform: a row of an entity (typed; from the ORM or newDynamicObject) or of
// a query (untyped, addressed by alias). Keys are case-insensitive. A typed row holds references as
// DynamicObjects of the target entity; one that holds only an id loads its other fields on demand.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.Orm;

public class DynamicObject {
    private final MainEntityType type;
    private final Map<String, Object> values = new HashMap<>();
    private boolean lazy;

    public DynamicObject(MainEntityType type) {
        this.type = type;
    }

    /** A new row with default values: id 0, text '', numbers 0, bool false, empty references. */
    public static DynamicObject create(MainEntityType type) {
        DynamicObject o = new DynamicObject(type);
        o.values.put("id", 0L);
        for (MainEntityType.Field f : type.fields.values()) {
            o.values.put(f.name, defaultValue(f.type));
        }
        return o;
    }

    /** A reference to the row with this id, whose fields load when first read. */
    private static DynamicObject reference(MainEntityType type, Object id) {
        DynamicObject o = new DynamicObject(type);
        o.values.put("id", id);
        o.lazy = true;
        return o;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** Raw values by lower-case property name (stand-in internal, for the ORM). */
    public Map<String, Object> values() {
        if (lazy) {
            lazy = false;
            Orm.fill(this);
        }
        return values;
    }

    public Object get(String key) {
        String k = key.toLowerCase();
        if (type == null || values.containsKey(k) && (k.equals("id") || !lazy)) {
            return values.get(k);
        }
        int dot = k.indexOf('.');
        if (dot > 0) {
            Object head = get(k.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(k.substring(dot + 1)) : null;
        }
        MainEntityType.Field ref = idAlias(k);
        if (ref != null) {
            Object target = values().get(ref.name);
            return target == null ? 0L : ((DynamicObject) target).getPkValue();
        }
        MainEntityType child = type.children.get(k);
        if (child != null) {
            return values().computeIfAbsent(k, x -> new DynamicObjectCollection(child));
        }
        if (!type.fields.containsKey(k)) {
            throw new IllegalArgumentException("No property " + key + " on " + type.name);
        }
        return values().get(k);
    }

    public void set(String key, Object value) {
        String k = key.toLowerCase();
        if (type == null || k.equals("id")) {
            values.put(k, type == null || value == null ? value : toLong(value));
            return;
        }
        MainEntityType.Field f = idAlias(k);
        if (f == null) {
            f = type.fields.get(k);
        }
        if (f == null && type.children.containsKey(k) && value instanceof DynamicObjectCollection) {
            values().put(k, value);
            return;
        }
        if (f == null) {
            throw new IllegalArgumentException("No property " + key + " on " + type.name);
        }
        values().put(f.name, convert(f, value));
    }

    public long getLong(String key) {
        Object v = get(key);
        return v instanceof DynamicObject ? toLong(((DynamicObject) v).getPkValue()) : v == null ? 0L : toLong(v);
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public String getString(String key) {
        Object v = get(key);
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v instanceof Number ? ((Number) v).doubleValue() != 0 : v != null && ("1".equals(v) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = get(key);
        return v == null ? BigDecimal.ZERO : toDecimal(v);
    }

    public Date getDate(String key) {
        return (Date) get(key);
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) get(key);
    }

    @Override
    public String toString() {
        return (type == null ? "row" : type.name + "#" + values.get("id")) + (lazy ? "" : values);
    }

    private MainEntityType.Field idAlias(String k) {
        MainEntityType.Field f = k.endsWith("_id") ? type.fields.get(k.substring(0, k.length() - 3)) : null;
        return f != null && f.type.equals("ref") ? f : null;
    }

    /** Converts a value to the Java form of a field: ref -> DynamicObject (or null when empty). */
    public static Object convert(MainEntityType.Field f, Object v) {
        if (v == null) {
            return f.type.equals("bool") ? Boolean.FALSE : null;
        }
        switch (f.type) {
            case "ref":
                if (v instanceof DynamicObject) {
                    return v;
                }
                long id = toLong(v);
                return id == 0 ? null : reference(EntityMetadataCache.getDataEntityType(f.target), id);
            case "text":
                return v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v.toString();
            case "int":
                return (int) toLong(v);
            case "long":
                return toLong(v);
            case "decimal":
                return toDecimal(v);
            case "bool":
                return v instanceof Boolean ? v : v instanceof Number ? ((Number) v).doubleValue() != 0
                        : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
            default:
                return v;
        }
    }

    private static Object defaultValue(String type) {
        switch (type) {
            case "text": return "";
            case "int": return 0;
            case "long": return 0L;
            case "decimal": return BigDecimal.ZERO;
            case "bool": return Boolean.FALSE;
            default: return null;
        }
    }

    private static long toLong(Object v) {
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    private static BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        return new BigDecimal(v.toString().trim());
    }
}
