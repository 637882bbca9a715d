// Stand-in for the host platform: saves entity rows (insert or update the header; entries,
// sub-entries and multi-basedata rows are rewritten; new rows get ids).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.Orm;

public class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            Orm.save(o);
        }
        return objects;
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }

    public static void update(DynamicObject object) {
        Orm.save(object);
    }
}
