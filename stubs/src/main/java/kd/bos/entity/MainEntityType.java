// Stand-in for the host platform: metadata of an entity, an entry, a sub-entry or a multi-basedata
// relation table, read from the entities.meta resources by EntityMetadataCache.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType implements IDataEntityProperty {
    public static final int HEADER = 0, ENTRY = 1, SUBENTRY = 2, RELATION = 3;
    private static final String[] PK = {"fid", "fentryid", "fdetailid", "fpkid"};
    private static final String[] PARENT = {null, "fid", "fentryid", "fid"};

    public final String name;
    public final String table;
    public final int level;
    public final String displayName;
    /** Scalar and reference fields by name (entries and sub-entries include seq). */
    public final Map<String, Field> fields = new LinkedHashMap<>();
    /** Entries, sub-entries and multi-basedata relations by property name. */
    public final Map<String, MainEntityType> children = new LinkedHashMap<>();

    MainEntityType(String name, String table, int level, String displayName) {
        this.name = name;
        this.table = table;
        this.level = level;
        this.displayName = displayName;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getAlias() {
        return table;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(displayName);
    }

    public IDataEntityProperty findProperty(String property) {
        String key = property.toLowerCase();
        return fields.containsKey(key) ? fields.get(key) : children.get(key);
    }

    public String pkColumn() {
        return PK[level];
    }

    public String parentColumn() {
        return PARENT[level];
    }

    /** A field: type is text, int, long, decimal, bool, date or ref (target names the entity). */
    public static class Field implements IDataEntityProperty {
        public final String name;
        public final String type;
        public final String target;
        public final String column;

        Field(String name, String type, String target, String column) {
            this.name = name;
            this.type = type;
            this.target = target;
            this.column = column;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
