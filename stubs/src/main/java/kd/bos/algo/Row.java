// Stand-in for the host platform: one row of a DataSet, a snapshot of its values.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class Row {
    protected final RowMeta rowMeta;
    protected final Object[] values;

    protected Row(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    private int index(String field) {
        int i = rowMeta.getFieldIndex(field);
        if (i < 0) {
            throw new IllegalArgumentException("Field not found: " + field);
        }
        return i;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        return get(index(field));
    }

    public Long getLong(int index) {
        Object v = values[index];
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    public Long getLong(String field) {
        return getLong(index(field));
    }

    public Integer getInteger(int index) {
        Object v = values[index];
        if (v == null || v instanceof Integer) {
            return (Integer) v;
        }
        return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
    }

    public Integer getInteger(String field) {
        return getInteger(index(field));
    }

    public BigDecimal getBigDecimal(int index) {
        Object v = values[index];
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        return v instanceof Number ? BigDecimal.valueOf(((Number) v).longValue()) : new BigDecimal(v.toString().trim());
    }

    public BigDecimal getBigDecimal(String field) {
        return getBigDecimal(index(field));
    }

    public String getString(int index) {
        Object v = values[index];
        return v == null ? null : v.toString();
    }

    public String getString(String field) {
        return getString(index(field));
    }

    public Boolean getBoolean(int index) {
        Object v = values[index];
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public Boolean getBoolean(String field) {
        return getBoolean(index(field));
    }

    public Date getDate(String field) {
        return (Date) get(field);
    }
}
