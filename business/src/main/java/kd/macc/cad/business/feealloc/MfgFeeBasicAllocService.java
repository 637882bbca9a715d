/*
 * Service entry for the basic production allocation: doAlloc runs BasicProdAlloc over the bill ids
 * and pairs its status string with a localized message, and isBillHasData tells whether any bill
 * of an entity exists for the param's org, cost account and period.
 */
package kd.macc.cad.business.feealloc;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.constants.AllocResultEnum;
import kd.macc.cad.algox.mfgfee.alloc.BasicProdAlloc;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.output.MfgAllocResult;

public class MfgFeeBasicAllocService {

    public MfgAllocResult doAlloc(List<Long> ids, String appId) {
        String result = new BasicProdAlloc().doBasicAlloc(ids, appId);
        // Any status other than the success code gets the second message.
        String message = AllocResultEnum.Success.getResult().equals(result)
                ? ResManager.loadKDString("分配成功。", "MfgFeeBasicAllocService_0", "macc-cad-business")
                : ResManager.loadKDString("分配失败，请查看分配报告。", "MfgFeeBasicAllocService_1", "macc-cad-business");
        return new MfgAllocResult(result, message);
    }

    /**
     * Same check without an allocation status condition.
     */
    public boolean isBillHasData(MfgFeeAllocImportParam param, String entity) {
        return isBillHasData(param, entity, null);
    }

    // Bills of the entity for the param's org, cost account and period (and its cost centers
    // when the factory is set), with the alloc status when given.
    public boolean isBillHasData(MfgFeeAllocImportParam param, String entity, String allocStatus) {
        QFilter filter = new QFilter("org", "=", param.getOrg());
        filter.and(new QFilter("costaccount", "=", param.getCostaccount()));
        filter.and(new QFilter("period", "=", param.getPeriod()));
        if (param.isEnableFactory()) {
            // Only cad_mfgfeeallocco keeps its center in benefcostcenter; every other entity is
            // filtered on costcenter.
            String centerField = "cad_mfgfeeallocco".equals(entity) ? "benefcostcenter" : "costcenter";
            filter.and(new QFilter(centerField, "in", param.getCostCenterIds()));
        }
        if (allocStatus != null) {
            filter.and(new QFilter("allocstatus", "=", allocStatus));
        }
        return QueryServiceHelper.exists(entity, filter.toArray());
    }
}
