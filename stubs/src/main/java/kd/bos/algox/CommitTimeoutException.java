// Stand-in for the host platform: an AlgoX job could not be committed in time.
package kd.bos.algox;

public class CommitTimeoutException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
