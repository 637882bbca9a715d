/*
 * Selects which fee allocation bills `MfgFeeBasicAllocService.isBillHasData` looks for. In the
 * tests, org, cost account and period always restrict the match, while the cost centers restrict
 * it only when the factory option is on.
 */
package kd.macc.cad.common.dto;

import java.util.List;

public class MfgFeeAllocImportParam {

    private Long org;
    private Long costaccount;
    private Long period;
    private Long manuorg;
    /**
     * Defaults to false, and while it stays false the tests show that `costCenterIds` has no
     * effect.
     */
    private boolean enableFactory;
    private List<Long> costCenterIds;

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getCostaccount() {
        return costaccount;
    }

    public void setCostaccount(Long costaccount) {
        this.costaccount = costaccount;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public Long getManuorg() {
        return manuorg;
    }

    public void setManuorg(Long manuorg) {
        this.manuorg = manuorg;
    }

    public boolean isEnableFactory() {
        return enableFactory;
    }

    public void setEnableFactory(boolean enableFactory) {
        this.enableFactory = enableFactory;
    }

    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(List<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }
}
