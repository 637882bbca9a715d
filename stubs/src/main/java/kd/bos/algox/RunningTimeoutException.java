// Stand-in for the host platform: an AlgoX job ran past its time limit.
package kd.bos.algox;

public class RunningTimeoutException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RunningTimeoutException(String message) {
        super(message);
    }
}
