// Stand-in for the host platform: an AlgoX job run in-process, on the caller's thread, at commit.
package kd.bos.algox;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;

public class JobSession {
    private final Map<DataSetOutput, DataSetX> outputs = new LinkedHashMap<>();
    private final Map<String, DataSet> results = new HashMap<>();

    JobSession() {
    }

    public DataSetX fromInput(Input input) {
        return new DataSetX(this, ((DataSetInput) input).getDataSet(), null, null, null);
    }

    void output(DataSetX dataSet, DataSetOutput output) {
        outputs.put(output, dataSet);
    }

    public void commit(long timeout, TimeUnit unit) {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        for (Map.Entry<DataSetOutput, DataSetX> e : outputs.entrySet()) {
            DataSetX dataSet = e.getValue();
            RowMeta rowMeta = e.getKey().getRowMeta() != null ? e.getKey().getRowMeta() : dataSet.rowMeta();
            results.put(e.getKey().getId(), Algo.create("output").createDataSet(dataSet.rows(deadline).iterator(), rowMeta));
        }
        outputs.clear();
    }

    public DataSet readDataSet(String outputId) {
        return results.get(outputId);
    }
}
