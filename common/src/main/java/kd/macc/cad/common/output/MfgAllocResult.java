package kd.macc.cad.common.output;

// The outcome of an allocation run: its result code ("1" success) and a message.
public class MfgAllocResult {

    private final String result;
    private final String message;

    public MfgAllocResult(String result, String message) {
        this.result = result;
        this.message = message;
    }

    public String getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return "1".equals(result);
    }
}
