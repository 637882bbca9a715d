package kd.macc.cad.algox.mfgfee.helper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class WipCostCheckService {

    /**
     * Period-end work in process per cost object, read from the work in process check of the org,
     * cost account and period. manuOrgId 0 means every manufacturing org, null costCenterIds every
     * cost center.
     */
    public DataSet loadWipCostCheckDataSet(Long orgId, long manuOrgId, Long costAccountId, List<Long> costCenterIds, Long periodId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        filter.and("period", "=", periodId);
        if (manuOrgId != 0L) {
            filter.and("manuorg", "=", manuOrgId);
        }
        if (costCenterIds != null) {
            filter.and("entryentity.costcenter", "in", costCenterIds);
        }
        return QueryServiceHelper.queryDataSet("kd.macc.cad.algox.mfgfee.helper.WipCostCheckService", "aca_wipcostcheck",
                "org,manuorg,entryentity.costcenter costcenter,entryentity.costobject costobject,entryentity.material material,entryentity.endproducting endproducting",
                filter.toArray(), null);
    }
}
