/*
 * Per-item state of one check: its settings, and the outcome an action fills in. The outcome is a
 * pass flag and a list of findings that starts empty.
 */
package kd.macc.cad.common.check;

import java.util.ArrayList;
import java.util.List;

public class SingleCalcCheckContext {

    private Long itemId;
    private String itemName;
    private String checkLevel;
    private String checkResult;
    private String itemOpSuggest;
    /**
     * Final and without a setter, so actions add findings to the list the getter returns; that
     * same list is what callers read afterwards.
     */
    private final List<CalcCheckDetailResultInfo> checkDetailResult = new ArrayList<>();
    /**
     * Starts true, so an item stays passed unless an action sets it to false.
     */
    private boolean pass = true;
    private int unitProcess;

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getCheckLevel() {
        return checkLevel;
    }

    public void setCheckLevel(String checkLevel) {
        this.checkLevel = checkLevel;
    }

    public String getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(String checkResult) {
        this.checkResult = checkResult;
    }

    public String getItemOpSuggest() {
        return itemOpSuggest;
    }

    public void setItemOpSuggest(String itemOpSuggest) {
        this.itemOpSuggest = itemOpSuggest;
    }

    public List<CalcCheckDetailResultInfo> getCheckDetailResult() {
        return checkDetailResult;
    }

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public int getUnitProcess() {
        return unitProcess;
    }

    public void setUnitProcess(int unitProcess) {
        this.unitProcess = unitProcess;
    }
}
