// Stand-in for the host platform: a grouping being built over a DataSet.
package kd.bos.algo;

public class GroupbyDataSet {
    private final DataSet source;
    private final String keys;
    private final StringBuilder sums = new StringBuilder();

    GroupbyDataSet(DataSet source, String keys) {
        this.source = source;
        this.keys = keys;
    }

    public GroupbyDataSet sum(String field) {
        sums.append(", SUM(").append(Expr.quote(field)).append(") AS ").append(Expr.quote(field));
        return this;
    }

    public DataSet finish() {
        return DataSet.query("SELECT " + keys + sums + " FROM " + source.table + " GROUP BY " + keys);
    }
}
