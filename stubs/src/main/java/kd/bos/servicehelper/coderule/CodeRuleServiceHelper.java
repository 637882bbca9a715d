// Stand-in for the host platform: bill numbers, <entity number without its app prefix, upper
// case>-<running number of 6 digits>, the last number per entity kept in bos_coderule.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRuleServiceHelper {
    public static String[] getBatchNumber(String entityName, DynamicObject data, String orgId, int count) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bos_coderule", "lastno",
                new QFilter("number", "=", entityName).toArray());
        if (rule == null) {
            rule = BusinessDataServiceHelper.newDynamicObject("bos_coderule");
            rule.set("number", entityName);
        }
        long last = rule.getLong("lastno");
        rule.set("lastno", last + count);
        SaveServiceHelper.save(new DynamicObject[]{rule});
        String prefix = entityName.substring(entityName.indexOf('_') + 1).toUpperCase() + "-";
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = prefix + String.format("%06d", last + i + 1);
        }
        return numbers;
    }
}
