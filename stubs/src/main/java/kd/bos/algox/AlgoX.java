// Stand-in for the host platform: entry point of in-process AlgoX jobs.
package kd.bos.algox;

public class AlgoX {
    private AlgoX() {
    }

    public static JobSession createSession(String name) {
        return new JobSession();
    }
}
