// Stand-in for the host platform: a filter on entity properties (dotted paths allowed); and/or
// append to this filter and return it, so `a.and(b).or(c)` means ((a and b) or c).
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class QFilter {
    final String property;
    final String op;
    final Object value;
    final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String op, Object value) {
        this.property = property;
        this.op = op.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(String property, String op, Object value) {
        return and(new QFilter(property, op, value));
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[]{"and", other});
        return this;
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[]{"or", other});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    @Override
    public String toString() {
        Object v = value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : value;
        String s = property + " " + op + " " + (v instanceof String ? "'" + v + "'" : v);
        for (Object[] nest : nests) {
            s = "(" + s + ") " + nest[0] + " (" + nest[1] + ")";
        }
        return s;
    }
}
