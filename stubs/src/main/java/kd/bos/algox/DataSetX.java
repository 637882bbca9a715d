// Stand-in for the host platform: a distributed data set, here evaluated in-process.
package kd.bos.algox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;

public class DataSetX {
    private final JobSession session;
    private final DataSet source;
    private final DataSetX parent;
    private final String[] keys;
    private final GroupReduceFunction function;

    DataSetX(JobSession session, DataSet source, DataSetX parent, String[] keys, GroupReduceFunction function) {
        this.session = session;
        this.source = source;
        this.parent = parent;
        this.keys = keys;
        this.function = function;
    }

    public GroupedDataSetX groupBy(String[] keys) {
        return new GroupedDataSetX(this, keys);
    }

    DataSetX reduceGroup(String[] keys, GroupReduceFunction function) {
        return new DataSetX(session, null, this, keys, function);
    }

    public void output(DataSetOutput output) {
        session.output(this, output);
    }

    RowMeta rowMeta() {
        return source != null ? source.getRowMeta() : function.getResultRowMeta();
    }

    /** Rows of this set; a reduced set calls the function once per group, groups in key order. */
    List<Object[]> rows(long deadline) {
        List<Object[]> out = new ArrayList<>();
        if (source != null) {
            for (Row row : source) {
                Object[] values = new Object[source.getRowMeta().getFieldCount()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = row.get(i);
                }
                out.add(values);
            }
            return out;
        }
        RowMeta meta = parent.rowMeta();
        int[] keyIndexes = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            keyIndexes[i] = meta.getFieldIndex(keys[i]);
        }
        List<Object[]> sorted = parent.rows(deadline);
        sorted.sort((a, b) -> compareKeys(a, b, keyIndexes));
        function.sourceRowMeta = meta;
        Collector collector = row -> out.add(row.values());
        List<RowX> group = new ArrayList<>();
        for (int i = 0; i < sorted.size(); i++) {
            RowX row = new RowX(sorted.get(i));
            group.add(row);
            if (i + 1 == sorted.size() || compareKeys(sorted.get(i), sorted.get(i + 1), keyIndexes) != 0) {
                function.reduce(group, collector);
                group = new ArrayList<>();
                if (System.nanoTime() > deadline) {
                    throw new RunningTimeoutException("AlgoX job ran past its time limit");
                }
            }
        }
        return out;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareKeys(Object[] a, Object[] b, int[] keyIndexes) {
        for (int i : keyIndexes) {
            Object x = a[i] instanceof Number ? new BigDecimal(a[i].toString()) : a[i];
            Object y = b[i] instanceof Number ? new BigDecimal(b[i].toString()) : b[i];
            int c = x == null || y == null ? Boolean.compare(x != null, y != null) : ((Comparable) x).compareTo(y);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
