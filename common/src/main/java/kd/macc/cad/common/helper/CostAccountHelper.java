/*
 * Tells whether a cost account's org has multi-factory accounting switched on, by looking up the
 * account's org and asking OrgHelper.
 */
package kd.macc.cad.common.helper;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CostAccountHelper {

    // A cost account follows the multi-factory switch of its org.
    public static boolean isEnableMulFactory(Long costAccountId) {
        DynamicObject costAccount = QueryServiceHelper.queryOne("bd_costaccount", "org",
                new QFilter("id", "=", costAccountId).toArray());
        // An unknown account id gives no row and so false; otherwise the account is enabled only
        // when OrgHelper returns its org.
        return costAccount != null
                && !OrgHelper.getOrgEnableMultiFactory(Collections.singletonList(costAccount.getLong("org"))).isEmpty();
    }
}
