package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class OrgHelper {

    // Cost centers of the accounting org that belong to the manufacturing org.
    public static List<Long> getCenterIdsByManuOrgIds(Long orgId, Long manuOrgId, String appnum) {
        QFilter filter = new QFilter("accountorg", "=", orgId);
        filter.and(new QFilter("manuorg", "=", manuOrgId));
        List<Long> ids = new ArrayList<>();
        for (DynamicObject center : QueryServiceHelper.query("bos_costcenter", "id", filter.toArray())) {
            ids.add(center.getLong("id"));
        }
        return ids;
    }

    // Accounting orgs: the orgs with an enabled cost account in the system control.
    public static List<Long> getCurrAccountOrg(String billEntityId, String appId) {
        Set<Long> orgIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_sysctrlentity", "org",
                new QFilter("entry.isenabled", "=", true).toArray())) {
            orgIds.add(row.getLong("org"));
        }
        return new ArrayList<>(orgIds);
    }

    // The orgs whose app parameter multifactoryaccount is on (unset reads as off).
    public static List<Long> getOrgEnableMultiFactory(List<Long> orgIds) {
        List<Long> enabled = new ArrayList<>();
        for (Long orgId : orgIds) {
            Object multiFactoryAccount = SystemParamServiceHelper.getAppParameter(
                    "/KIUHEXROK3D", "10", orgId, 0L, "multifactoryaccount");
            if (Boolean.TRUE.equals(multiFactoryAccount)) {
                enabled.add(orgId);
            }
        }
        return enabled;
    }
}
