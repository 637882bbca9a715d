/*
 * Builds a query filter on cost account id from the system control rows of one accounting org.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class StartCostHelper {

    // id in the cost accounts enabled for the org in the system control.
    public static QFilter getEnabledCostAccountIdsFilter(long accountOrgId, String appNum) {
        QFilter filter = new QFilter("org", "=", accountOrgId);
        filter.and(new QFilter("entry.isenabled", "=", true));
        List<Long> costAccountIds = new ArrayList<>();
        // Each enabled entry row of the org adds one cost account id, so an account listed in two
        // rows is added twice.
        for (DynamicObject row : QueryServiceHelper.query("cal_sysctrlentity", "entry.costaccount costaccount",
                filter.toArray())) {
            costAccountIds.add(row.getLong("costaccount"));
        }
        // With no enabled entries the "in" filter is built over an empty list.
        return new QFilter("id", "in", costAccountIds);
    }
}
