// Stand-in for the host platform: the ORM engine behind the service helpers. It turns select
// strings (dotted paths through references, entries, sub-entries and multi-basedata relations,
// aliases with or without `as`, literal constants) and QFilters into SQL with LEFT JOINs on the
// stand-in database, and loads, saves and deletes whole entity rows.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.MainEntityType.Field;
import kd.bos.id.ID;

public class Orm {
    private static final Pattern ITEM = Pattern.compile("(?i)^(.+?)\\s+(?:as\\s+)?([A-Za-z_]\\w*)$");
    private static final List<String> OPS = Arrays.asList("=", "!=", "<>", ">", ">=", "<", "<=", "in", "not in", "like");

    /** Selected columns: names (aliases), kinds (field types, or the literal's) and rows. */
    public static final class Result {
        public final List<String> names = new ArrayList<>();
        public final List<String> kinds = new ArrayList<>();
        public final List<Object[]> rows = new ArrayList<>();
    }

    private static final class Col {
        final String sql;
        final String kind;

        Col(String sql, String kind) {
            this.sql = sql;
            this.kind = kind;
        }
    }

    private static final class Node {
        final MainEntityType type;
        final String alias;

        Node(MainEntityType type, String alias) {
            this.type = type;
            this.alias = alias;
        }
    }

    /** One query on one entity: its joins (one per path prefix) and parameters. */
    private static final class Sql {
        final StringBuilder from;
        final Map<String, Node> joins = new HashMap<>();
        final List<Object> params = new ArrayList<>();

        Sql(MainEntityType root) {
            from = new StringBuilder(root.table).append(" t0");
            joins.put("", new Node(root, "t0"));
        }

        Node join(String path, MainEntityType type, String column, String on) {
            Node node = joins.get(path);
            if (node == null) {
                node = new Node(type, "t" + joins.size());
                from.append(" left join ").append(type.table).append(' ').append(node.alias).append(" on ")
                        .append(node.alias).append('.').append(column).append(" = ").append(on);
                joins.put(path, node);
            }
            return node;
        }

        Col resolve(String path) {
            String[] segs = path.trim().toLowerCase().split("\\.");
            Node cur = joins.get("");
            String prefix = "";
            for (int i = 0; i < segs.length; ) {
                String s = segs[i];
                boolean last = i == segs.length - 1;
                String at = cur.alias + ".";
                if (s.equals("id") && last) {
                    return new Col(at + cur.type.pkColumn(), "long");
                }
                Field f = cur.type.fields.get(s);
                MainEntityType child = cur.type.children.get(s);
                if (f == null && child == null) {
                    MainEntityType entry = entryWith(cur.type, s);
                    if (entry == null) {
                        throw new IllegalArgumentException("No property " + path + " on entity " + joins.get("").type.name);
                    }
                    prefix += entry.name + ".";
                    cur = join(prefix, entry, entry.parentColumn(), at + cur.type.pkColumn());
                    continue;
                }
                prefix += s + ".";
                if (f != null && !f.type.equals("ref")) {
                    if (!last) {
                        throw new IllegalArgumentException("Not a reference: " + s + " in " + path);
                    }
                    return new Col(at + f.column, f.type);
                }
                if (f != null) {
                    if (last || i == segs.length - 2 && segs[i + 1].equals("id")) {
                        return new Col(at + f.column, "ref");
                    }
                    cur = join(prefix, EntityMetadataCache.getDataEntityType(f.target), "fid", at + f.column);
                } else {
                    cur = join(prefix, child, child.parentColumn(), at + cur.type.pkColumn());
                    if (last) {
                        return child.level == MainEntityType.RELATION ? new Col(cur.alias + ".fbasedataid", "ref")
                                : new Col(cur.alias + "." + child.pkColumn(), "long");
                    }
                }
                i++;
            }
            throw new IllegalArgumentException("Bad property path: " + path);
        }

        String where(QFilter[] filters) {
            List<String> parts = new ArrayList<>();
            if (filters != null) {
                for (QFilter f : filters) {
                    if (f != null) {
                        parts.add(cond(f));
                    }
                }
            }
            return parts.isEmpty() ? "" : " where " + String.join(" and ", parts);
        }

        String cond(QFilter f) {
            if (!OPS.contains(f.op)) {
                throw new IllegalArgumentException("Unsupported filter operator: " + f.op);
            }
            Col c = resolve(f.property);
            String s;
            if (f.op.endsWith("in")) {
                List<Object> values = flatten(f.value);
                s = values.isEmpty() ? (f.op.equals("in") ? "1=0" : "1=1")
                        : c.sql + " " + f.op + " (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
                for (Object v : values) {
                    params.add(param(c.kind, v));
                }
            } else if (f.value == null) {
                s = c.sql + (f.op.equals("=") ? " is null" : " is not null");
            } else {
                s = c.sql + " " + (f.op.equals("!=") ? "<>" : f.op) + " ?";
                params.add(param(c.kind, f.value));
            }
            for (Object[] nest : f.nests) {
                s = "(" + s + ") " + nest[0] + " " + cond((QFilter) nest[1]);
            }
            return "(" + s + ")";
        }

        String orderBy(String orderBy) {
            if (orderBy == null || orderBy.trim().isEmpty()) {
                return "";
            }
            List<String> parts = new ArrayList<>();
            for (String item : orderBy.split(",")) {
                String[] t = item.trim().split("\\s+");
                parts.add(resolve(t[0]).sql + (t.length > 1 && t[1].equalsIgnoreCase("desc") ? " desc" : ""));
            }
            return " order by " + String.join(", ", parts);
        }
    }

    private static MainEntityType entryWith(MainEntityType type, String property) {
        for (MainEntityType c : type.children.values()) {
            if (c.level != MainEntityType.RELATION && c.fields.containsKey(property)) {
                return c;
            }
        }
        return null;
    }

    public static Result query(String entity, String fields, QFilter[] filters, String orderBy) {
        Sql q = new Sql(EntityMetadataCache.getDataEntityType(entity));
        Result r = new Result();
        List<String> cols = new ArrayList<>();
        List<Object> plan = new ArrayList<>();
        for (String raw : fields.split(",")) {
            String item = raw.trim();
            if (item.isEmpty()) {
                continue;
            }
            Matcher m = ITEM.matcher(item);
            String expr = m.matches() ? m.group(1).trim() : item;
            r.names.add(m.matches() ? m.group(2) : item);
            Object literal = literal(expr);
            if (literal != null) {
                plan.add(new Object[]{literal});
                r.kinds.add(literal instanceof String ? "text" : literal instanceof Integer ? "int"
                        : literal instanceof Long ? "long" : "decimal");
            } else {
                Col c = q.resolve(expr);
                plan.add(cols.size());
                cols.add(c.sql);
                r.kinds.add(c.kind);
            }
        }
        String where = q.where(filters);
        String order = q.orderBy(orderBy);
        String sql = "select " + (cols.isEmpty() ? "1" : String.join(", ", cols)) + " from " + q.from + where + order;
        try (PreparedStatement ps = DB.connection().prepareStatement(sql)) {
            DB.bind(ps, q.params.toArray());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Object[] row = new Object[plan.size()];
                    for (int i = 0; i < row.length; i++) {
                        Object p = plan.get(i);
                        row[i] = p instanceof Object[] ? ((Object[]) p)[0] : read(r.kinds.get(i), rs.getObject((Integer) p + 1));
                    }
                    r.rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw DB.failure(sql, e);
        }
        return r;
    }

    /** Ids of the entity's rows that match, without repeats, in the given order. */
    public static List<Long> ids(String entity, QFilter[] filters, String orderBy) {
        LinkedHashSet<Long> ids = new LinkedHashSet<>();
        for (Object[] row : query(entity, "id", filters, orderBy).rows) {
            ids.add((Long) row[0]);
        }
        return new ArrayList<>(ids);
    }

    public static boolean exists(String entity, Object pk) {
        return !query(entity, "id", new QFilter("id", "=", toLong(pk)).toArray(), null).rows.isEmpty();
    }

    /** Whole rows (header, entries, sub-entries, multi-basedata) in the order of the ids given. */
    public static List<DynamicObject> load(MainEntityType type, Collection<Long> ids) {
        Map<Long, DynamicObject> byId = rows(type, "fid", ids, null);
        List<DynamicObject> list = new ArrayList<>();
        for (Long id : ids) {
            if (byId.containsKey(id)) {
                list.add(byId.get(id));
            }
        }
        return list;
    }

    /** Loads the fields of a reference that holds only its id. */
    public static void fill(DynamicObject ref) {
        Long id = toLong(ref.getPkValue());
        List<DynamicObject> found = load(ref.getDataEntityType(), Collections.singletonList(id));
        if (!found.isEmpty()) {
            ref.values().putAll(found.get(0).values());
        }
    }

    /** Rows of a node whose keyColumn is in keys, each added to its parent's collection if given. */
    private static Map<Long, DynamicObject> rows(MainEntityType node, String keyColumn, Collection<Long> keys,
            Map<Long, DynamicObject> parents) {
        Map<Long, DynamicObject> byId = new LinkedHashMap<>();
        if (keys.isEmpty()) {
            return byId;
        }
        StringBuilder sql = new StringBuilder("select ").append(node.pkColumn()).append(", ")
                .append(parents == null ? "0" : node.parentColumn());
        for (Field f : node.fields.values()) {
            sql.append(", ").append(f.column);
        }
        sql.append(" from ").append(node.table).append(" where ").append(keyColumn).append(" in (")
                .append(String.join(",", Collections.nCopies(keys.size(), "?"))).append(") order by ")
                .append(node.fields.containsKey("seq") ? "fseq, " : "").append(node.pkColumn());
        try (PreparedStatement ps = DB.connection().prepareStatement(sql.toString())) {
            DB.bind(ps, keys.toArray());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DynamicObject o = new DynamicObject(node);
                    Map<String, Object> v = o.values();
                    v.put("id", rs.getLong(1));
                    int i = 3;
                    for (Field f : node.fields.values()) {
                        v.put(f.name, DynamicObject.convert(f, rs.getObject(i++)));
                    }
                    byId.put(rs.getLong(1), o);
                    if (parents != null) {
                        ((DynamicObjectCollection) parents.get(rs.getLong(2)).values().get(node.name)).add(o);
                    }
                }
            }
        } catch (SQLException e) {
            throw DB.failure(sql.toString(), e);
        }
        for (MainEntityType child : node.children.values()) {
            for (DynamicObject o : byId.values()) {
                o.values().put(child.name, new DynamicObjectCollection(child));
            }
            rows(child, child.parentColumn(), byId.keySet(), byId);
        }
        return byId;
    }

    /** Inserts or updates the row (new ids from ID.genLongId()) and rewrites its child rows. */
    public static void save(DynamicObject o) {
        MainEntityType type = o.getDataEntityType();
        Map<String, Object> v = o.values();
        long id = toLong(v.get("id"));
        if (id == 0) {
            id = ID.genLongId();
            v.put("id", id);
        }
        if (exists(type.name, id)) {
            List<Object> params = new ArrayList<>();
            List<String> sets = new ArrayList<>();
            for (Field f : type.fields.values()) {
                sets.add(f.column + " = ?");
                params.add(dbValue(f, v.get(f.name)));
            }
            params.add(id);
            execute("update " + type.table + " set " + String.join(", ", sets) + " where fid = ?", params.toArray());
        } else {
            insert(type, v, id, null);
        }
        writeChildren(type, o, id);
    }

    private static void insert(MainEntityType node, Map<String, Object> v, long id, Long parent) {
        List<String> cols = new ArrayList<>(Collections.singletonList(node.pkColumn()));
        List<Object> params = new ArrayList<>(Collections.singletonList(id));
        if (parent != null) {
            cols.add(node.parentColumn());
            params.add(parent);
        }
        for (Field f : node.fields.values()) {
            cols.add(f.column);
            params.add(dbValue(f, v.get(f.name)));
        }
        execute("insert into " + node.table + " (" + String.join(", ", cols) + ") values ("
                + String.join(",", Collections.nCopies(cols.size(), "?")) + ")", params.toArray());
    }

    private static void writeChildren(MainEntityType node, DynamicObject o, long id) {
        for (MainEntityType child : node.children.values()) {
            deleteRows(child, child.parentColumn() + " = ?", new Object[]{id});
            Object rows = o.values().get(child.name);
            if (rows == null) {
                continue;
            }
            for (DynamicObject row : (DynamicObjectCollection) rows) {
                Map<String, Object> v = row.values();
                long rowId = toLong(v.get("id"));
                if (rowId == 0) {
                    rowId = ID.genLongId();
                    v.put("id", rowId);
                }
                insert(child, v, rowId, id);
                writeChildren(child, row, rowId);
            }
        }
    }

    /** Deletes the matching headers with their entries, sub-entries and relation rows. */
    public static int delete(String entity, QFilter[] filters) {
        List<Long> ids = ids(entity, filters, null);
        if (!ids.isEmpty()) {
            deleteRows(EntityMetadataCache.getDataEntityType(entity),
                    "fid in (" + String.join(",", Collections.nCopies(ids.size(), "?")) + ")", ids.toArray());
        }
        return ids.size();
    }

    private static void deleteRows(MainEntityType node, String cond, Object[] params) {
        for (MainEntityType c : node.children.values()) {
            deleteRows(c, c.parentColumn() + " in (select " + node.pkColumn() + " from " + node.table + " where " + cond + ")", params);
        }
        execute("delete from " + node.table + " where " + cond, params);
    }

    private static void execute(String sql, Object[] params) {
        try (PreparedStatement ps = DB.connection().prepareStatement(sql)) {
            DB.bind(ps, params);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw DB.failure(sql, e);
        }
    }

    private static Object literal(String expr) {
        if (expr.startsWith("'") && expr.endsWith("'") && expr.length() > 1) {
            return expr.substring(1, expr.length() - 1).replace("''", "'");
        }
        if (expr.matches("-?\\d+[lL]")) {
            return Long.valueOf(expr.substring(0, expr.length() - 1));
        }
        if (expr.matches("-?\\d+")) {
            long v = Long.parseLong(expr);
            return v == (int) v ? (Object) (int) v : (Object) v;
        }
        return expr.matches("-?\\d*\\.\\d+") ? new BigDecimal(expr) : null;
    }

    private static List<Object> flatten(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        List<Object> list = new ArrayList<>();
        if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    /** A filter value in the column's form: bool and Boolean as '1'/'0', numbers for refs, etc. */
    private static Object param(String kind, Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return null;
        }
        switch (kind) {
            case "bool":
            case "text":
                if (v instanceof Boolean || kind.equals("bool") && "true,false".contains(v.toString().toLowerCase())) {
                    return Boolean.parseBoolean(v.toString()) ? "1" : "0";
                }
                return v.toString();
            case "int":
            case "long":
            case "ref":
                if (v instanceof Boolean) {
                    return (Boolean) v ? 1L : 0L;
                }
                return v instanceof Number ? (Object) ((Number) v).longValue()
                        : v.toString().trim().matches("-?\\d+") ? (Object) Long.valueOf(v.toString().trim()) : v.toString();
            case "decimal":
                return v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
            default:
                return DB.jdbcValue(v);
        }
    }

    private static Object read(String kind, Object v) {
        if (v == null) {
            return null;
        }
        switch (kind) {
            case "bool": return "1".equals(v.toString().trim());
            case "int": return ((Number) v).intValue();
            case "long":
            case "ref": return ((Number) v).longValue();
            case "text": return v.toString();
            default: return v;
        }
    }

    private static Object dbValue(Field f, Object v) {
        if (f.type.equals("ref")) {
            return v == null ? 0L : toLong(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        if (f.type.equals("bool")) {
            return Boolean.TRUE.equals(v) ? "1" : "0";
        }
        return DB.jdbcValue(v);
    }

    private static long toLong(Object v) {
        return v instanceof Number ? ((Number) v).longValue() : v == null ? 0L : Long.parseLong(v.toString().trim());
    }
}
