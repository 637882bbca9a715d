// Stand-in for the host platform: the rows of an entry, sub-entry or multi-basedata field, or of a query.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.MainEntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final transient MainEntityType type;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(MainEntityType type) {
        this.type = type;
    }

    /** Appends a new row with default values; an entry row's seq is its position (from 1). */
    public DynamicObject addNew() {
        DynamicObject row = DynamicObject.create(type);
        add(row);
        if (type.fields.containsKey("seq")) {
            row.set("seq", size());
        }
        return row;
    }
}
