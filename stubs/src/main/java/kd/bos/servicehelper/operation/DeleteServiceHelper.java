// Stand-in for the host platform: deletes the matching entity rows with all their child rows.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.Orm;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        return Orm.delete(entityName, filters);
    }
}
