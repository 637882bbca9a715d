/*
 * Returns the keyword of the first enabled cad_debugsetting for a module and disables that
 * setting, so each enabled keyword is handed out once.
 */
package kd.macc.cad.algox.mfgfee.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class CadDebugHelper {
    public CadDebugHelper() {
    }
    /**
     * Returns null when no enabled setting exists or its keyword is blank. A setting with a blank
     * keyword stays enabled.
     */
    public static String getDebugKeyword(String mod) {
        QFilter filter = new QFilter("mod", "=", mod);
        filter.and("isenable", "=", Boolean.TRUE);
        DynamicObject[] dyoColl = BusinessDataServiceHelper.load("cad_debugsetting", "id,mod,isenable,keyword", filter.toArray());
        if (dyoColl != null && dyoColl.length != 0) {
            DynamicObject dyo = dyoColl[0];
            String result = dyo.getString("keyword");
            if (result != null && !StringUtils.isEmpty(result.trim())) {
                dyo.set("isenable", Boolean.FALSE);
                SaveServiceHelper.update(new DynamicObject[]{dyo});
                return result;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
}
