// Stand-in for the host platform: the entity metadata, parsed from every `entities.meta` resource
// on the class path (format at the top of the stand-in's entities.meta), and the DDL of their tables.
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EntityMetadataCache {
    private static final List<String> TYPES = Arrays.asList("text", "int", "long", "decimal", "bool", "date", "ref", "mulref");
    private static Map<String, MainEntityType> types;

    public static MainEntityType getDataEntityType(String name) {
        MainEntityType type = all().get(name.toLowerCase());
        if (type == null) {
            throw new IllegalArgumentException("Unknown entity: " + name);
        }
        return type;
    }

    public static MainEntityType getSubDataEntityType(String name, List<String> properties) {
        // The property list is ignored, so the whole entity type comes back, whereas the platform
        // builds a type holding only the listed properties.
        return getDataEntityType(name);
    }

    private static synchronized Map<String, MainEntityType> all() {
        if (types == null) {
            Map<String, MainEntityType> read = new LinkedHashMap<>();
            try {
                Set<String> seen = new LinkedHashSet<>();
                Enumeration<URL> urls = EntityMetadataCache.class.getClassLoader().getResources("entities.meta");
                while (urls.hasMoreElements()) {
                    URL url = urls.nextElement();
                    if (seen.add(url.toString())) {
                        parse(url, read);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            for (MainEntityType type : read.values()) {
                checkTargets(type, read);
            }
            types = read;
        }
        return types;
    }

    private static void parse(URL url, Map<String, MainEntityType> read) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
            MainEntityType[] open = new MainEntityType[3];
            String line;
            int no = 0;
            while ((line = in.readLine()) != null) {
                no++;
                String text = line.trim();
                if (text.isEmpty() || text.startsWith("#")) {
                    continue;
                }
                int depth = (line.length() - line.stripLeading().length()) / 2;
                String[] t = text.split("\\s+");
                String where = url + ":" + no + ": ";
                if (depth == 0 && t[0].equals("entity") && t.length >= 3) {
                    String display = t.length > 3 ? text.split("\\s+", 4)[3] : t[1];
                    open = new MainEntityType[3];
                    open[0] = new MainEntityType(t[1].toLowerCase(), t[2].toLowerCase(), MainEntityType.HEADER, display);
                    if (read.put(open[0].name, open[0]) != null) {
                        throw new IllegalStateException(where + "entity declared twice: " + t[1]);
                    }
                    continue;
                }
                MainEntityType owner = depth >= 1 && depth <= 3 ? open[depth - 1] : null;
                boolean child = t.length == 3 && !TYPES.contains(t[1])
                        && (depth == 1 && t[0].equals("entry") || depth == 2 && t[0].equals("subentry"));
                if (owner == null || !child && t.length < 2) {
                    throw new IllegalStateException(where + "misplaced line: " + text);
                }
                if (child) {
                    MainEntityType node = new MainEntityType(t[1].toLowerCase(), t[2].toLowerCase(), depth, t[1]);
                    node.fields.put("seq", new MainEntityType.Field("seq", "int", null, "fseq"));
                    owner.children.put(node.name, node);
                    open[depth] = node;
                    if (depth == 1) {
                        open[2] = null;
                    }
                    continue;
                }
                addField(owner, t, where);
            }
        }
    }

    private static void addField(MainEntityType owner, String[] t, String where) {
        String name = t[0].toLowerCase();
        String type = t[1];
        List<String> args = new ArrayList<>();
        String column = null;
        for (int i = 2; i < t.length; i++) {
            if (t[i].startsWith("col=")) {
                column = t[i].substring(4).toLowerCase();
            } else {
                args.add(t[i].toLowerCase());
            }
        }
        int wanted = type.equals("ref") ? 1 : type.equals("mulref") ? 2 : 0;
        if (!TYPES.contains(type) || args.size() != wanted) {
            throw new IllegalStateException(where + "bad field: " + String.join(" ", t));
        }
        if (type.equals("mulref")) {
            MainEntityType relation = new MainEntityType(name, args.get(1), MainEntityType.RELATION, name);
            relation.fields.put("fbasedataid", new MainEntityType.Field("fbasedataid", "ref", args.get(0), "fbasedataid"));
            owner.children.put(name, relation);
        } else {
            String col = column != null ? column : "f" + name + (type.equals("ref") ? "id" : "");
            owner.fields.put(name, new MainEntityType.Field(name, type, wanted == 1 ? args.get(0) : null, col));
        }
    }

    private static void checkTargets(MainEntityType type, Map<String, MainEntityType> read) {
        for (MainEntityType.Field f : type.fields.values()) {
            if (f.target != null && !read.containsKey(f.target)) {
                throw new IllegalStateException("entities.meta: " + type.name + "." + f.name + " refers to undeclared entity " + f.target);
            }
        }
        for (MainEntityType c : type.children.values()) {
            checkTargets(c, read);
        }
    }

    /** CREATE TABLE statements for every entity, entry, sub-entry and relation table. */
    public static List<String> ddl() {
        List<String> sql = new ArrayList<>();
        for (MainEntityType type : all().values()) {
            ddl(type, sql);
        }
        return sql;
    }

    private static void ddl(MainEntityType node, List<String> sql) {
        StringBuilder s = new StringBuilder("create table if not exists ").append(node.table).append(" (")
                .append(node.pkColumn()).append(" bigint primary key");
        if (node.parentColumn() != null) {
            s.append(", ").append(node.parentColumn()).append(" bigint not null default 0");
        }
        for (MainEntityType.Field f : node.fields.values()) {
            s.append(", ").append(f.column).append(' ').append(columnType(f.type));
        }
        sql.add(s.append(')').toString());
        for (MainEntityType c : node.children.values()) {
            ddl(c, sql);
        }
    }

    private static String columnType(String type) {
        switch (type) {
            case "text": return "varchar default ''";
            case "int": return "int default 0";
            case "long": return "bigint default 0";
            case "decimal": return "decimal(38,10) default 0";
            case "bool": return "char(1) default '0'";
            case "date": return "timestamp";
            default: return "bigint not null default 0";
        }
    }
}
