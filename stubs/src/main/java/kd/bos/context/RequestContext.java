// Stand-in for the host platform: the request context of the JVM (the current user).
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private String userId;

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return userId;
    }

    /** Stand-in setter for the example and tests. */
    public void setUserId(String userId) {
        this.userId = userId;
    }
}
