/*
 * Mutable holder for one check run's parameters, shared between the caller and the action it is
 * set on. It has plain getters and setters with no validation. Object fields stay null until set
 * and the two counters start at 0.
 */
package kd.macc.cad.common.check;

import java.util.Date;
import java.util.List;

public class CalcCheckContext {

    /**
     * In the tests, this chooses which report tables receive the result, for example
     * "cad_stdcalcnew" or "sca_finishcalwizards".
     */
    private String taskType;
    /**
     * In the tests, this is the task record whose progress and status the check updates.
     */
    private Long taskId;
    /**
     * In the tests, this is the report header ID under which the check's result entry is recorded.
     */
    private Long checkResultId;
    private Long costTypeId;
    private Long orgId;
    private Long costAccountId;
    private Long periodId;
    private Long currencyId;
    private Date periodStartDate;
    private Date periodEndDate;
    /**
     * The list is kept as given, so later changes to the caller's list show through the getter.
     */
    private List<Long> costCenterIds;
    private List<Long> manuOrgIds;
    /**
     * Kept apart from the list above; neither setter updates the other field.
     */
    private Long manuOrgId;
    private String appNum;
    /**
     * Plain counters that start at 0; the setters overwrite the value, and nothing here increments
     * it.
     */
    private int remindCount;
    private int failCount;

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getCheckResultId() {
        return checkResultId;
    }

    public void setCheckResultId(Long checkResultId) {
        this.checkResultId = checkResultId;
    }

    public Long getCostTypeId() {
        return costTypeId;
    }

    public void setCostTypeId(Long costTypeId) {
        this.costTypeId = costTypeId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Date getPeriodStartDate() {
        return periodStartDate;
    }

    public void setPeriodStartDate(Date periodStartDate) {
        this.periodStartDate = periodStartDate;
    }

    public Date getPeriodEndDate() {
        return periodEndDate;
    }

    public void setPeriodEndDate(Date periodEndDate) {
        this.periodEndDate = periodEndDate;
    }

    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(List<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    public List<Long> getManuOrgIds() {
        return manuOrgIds;
    }

    public void setManuOrgIds(List<Long> manuOrgIds) {
        this.manuOrgIds = manuOrgIds;
    }

    public Long getManuOrgId() {
        return manuOrgId;
    }

    public void setManuOrgId(Long manuOrgId) {
        this.manuOrgId = manuOrgId;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public int getRemindCount() {
        return remindCount;
    }

    public void setRemindCount(int remindCount) {
        this.remindCount = remindCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }
}
