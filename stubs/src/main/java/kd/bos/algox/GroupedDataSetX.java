// Stand-in for the host platform: an AlgoX data set grouped by key fields.
package kd.bos.algox;

public class GroupedDataSetX {
    private final DataSetX source;
    private final String[] keys;

    GroupedDataSetX(DataSetX source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    public DataSetX reduceGroup(GroupReduceFunction function) {
        return source.reduceGroup(keys, function);
    }
}
