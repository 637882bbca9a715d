/*
 * One finding of a check: the cost center it concerns and its text. In the tests, the text names
 * the cost center and expense item codes.
 */
package kd.macc.cad.common.check;

public class CalcCheckDetailResultInfo {

    private Long costCenter;
    private String checkDetailResult;

    public Long getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(Long costCenter) {
        this.costCenter = costCenter;
    }

    public String getCheckDetailResult() {
        return checkDetailResult;
    }

    public void setCheckDetailResult(String checkDetailResult) {
        this.checkDetailResult = checkDetailResult;
    }
}
