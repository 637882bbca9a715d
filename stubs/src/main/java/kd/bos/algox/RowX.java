// Stand-in for the host platform: a mutable row of an AlgoX job, addressed by index.
package kd.bos.algox;

import kd.bos.algo.Row;

public class RowX extends Row {
    public RowX(int size) {
        this(new Object[size]);
    }

    RowX(Object[] values) {
        super(null, values);
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    Object[] values() {
        return values.clone();
    }
}
