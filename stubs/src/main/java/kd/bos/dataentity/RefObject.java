// Stand-in for the host platform: a holder an out-value is written into.
package kd.bos.dataentity;

public class RefObject<T> {
    private T value;

    public void setValue(T value) {
        this.value = value;
    }
}
