// Stand-in for the host platform: application parameters, read from the stand-in entity
// bos_appparameter; "true"/"false" give a Boolean, other values their text, a missing one null.
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {
    public static Object getAppParameter(String appId, String viewType, Long orgId, long acctBook, String key) {
        QFilter filter = new QFilter("appid", "=", appId).and("viewtype", "=", viewType).and("org", "=", orgId)
                .and("acctbook", "=", acctBook).and("key", "=", key);
        DynamicObject row = QueryServiceHelper.queryOne("bos_appparameter", "value", filter.toArray());
        String value = row == null ? null : row.getString("value");
        return "true".equals(value) || "false".equals(value) ? (Object) Boolean.valueOf(value) : value;
    }
}
