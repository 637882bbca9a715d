/*
 * Allocation outcome codes: "1" for success and "3" for failure, matching report statuses.
 */
package kd.macc.cad.algox.constants;

public enum AllocResultEnum {
    Success("1"),
    Failure("3");

    private final String result;

    AllocResultEnum(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }
}
