// Stand-in for the host platform: user code called once per group of an AlgoX job.
package kd.bos.algox;

import java.io.Serializable;
import kd.bos.algo.RowMeta;

public abstract class GroupReduceFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The layout of the input rows; the session sets it before the first reduce. */
    protected transient RowMeta sourceRowMeta;

    public abstract RowMeta getResultRowMeta();

    public abstract void reduce(Iterable<RowX> rows, Collector collector);
}
