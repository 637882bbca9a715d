// Stand-in for the host platform: entry point that makes DataSets from rows.
package kd.bos.algo;

import java.util.Iterator;

public class Algo {
    private Algo() {
    }

    public static Algo create(String name) {
        return new Algo();
    }

    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
        return DataSet.create(rows, rowMeta);
    }
}
