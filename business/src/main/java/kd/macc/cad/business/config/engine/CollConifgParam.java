/*
 * Plain mutable holder for the parameters of a collection run: calculation org, cost account,
 * current period, the manufacturing orgs and cost centers under the org, an app number and a
 * target entity name. Each field is set and read through its own accessor pair.
 */
package kd.macc.cad.business.config.engine;

/**
 * 收集流程的参数缓存对象
 */
public class CollConifgParam {

    private Long calOrgId;// 当前单据的计算组织
    private Long costAccountId;// 当前单据的核算维度【成本账簿】
    private Long curPeriodId;// 当前的期间ID
    private Long[] manuOrgIds;// 当前计算组织下的所有生产组织
    private Long[] costCenterIds;// 当前计算组织下所有的成本中心
    private String appnum;
    //目标实体
    private String targetEntity;

    public Long getCalOrgId() {
        return calOrgId;
    }

    public void setCalOrgId(Long calOrgId) {
        this.calOrgId = calOrgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public void setCurPeriodId(Long curPeriodId) {
        this.curPeriodId = curPeriodId;
    }

    public Long getCurPeriodId() {
        return curPeriodId;
    }

    public Long[] getManuOrgIds() {
        return manuOrgIds;
    }

    /**
     * The array is stored by reference, so later changes made by the caller to the same array show
     * through the getter.
     */
    public void setManuOrgIds(Long[] manuOrgIds) {
        this.manuOrgIds = manuOrgIds;
    }

    public Long[] getCostCenterIds() {
        return costCenterIds;
    }

    /**
     * Stored by reference in the same way as the manufacturing org ids.
     */
    public void setCostCenterIds(Long[] costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    public String getAppnum() {
        return appnum;
    }

    public void setAppnum(String appnum) {
        this.appnum = appnum;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public void setTargetEntity(String targetEntity) {
        this.targetEntity = targetEntity;
    }
}
