// Stand-in for the host platform: a join being built between two DataSets.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final boolean leftJoin;
    private final List<String> on = new ArrayList<>();
    private final List<String[]> items = new ArrayList<>();

    JoinDataSet(DataSet left, DataSet right, boolean leftJoin) {
        this.left = left;
        this.right = right;
        this.leftJoin = leftJoin;
    }

    /** Null keys match each other (type A basic bills join on a null entryid). */
    public JoinDataSet on(String leftField, String rightField) {
        on.add("L." + Expr.quote(leftField) + " IS NOT DISTINCT FROM R." + Expr.quote(rightField));
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        add(leftFields, true);
        add(rightFields, false);
        return this;
    }

    public JoinDataSet select(String[] fields) {
        add(fields, true);
        return this;
    }

    /** Names resolve on the array's own side first, then on the other side. */
    private void add(String[] fields, boolean ownLeft) {
        RowMeta own = (ownLeft ? left : right).getRowMeta();
        RowMeta other = (ownLeft ? right : left).getRowMeta();
        for (String field : fields) {
            items.addAll(new Expr(field, name -> ((own.getFieldIndex(name) >= 0 || other.getFieldIndex(name) < 0) == ownLeft
                ? "L." : "R.") + Expr.quote(name)).items());
        }
    }

    public DataSet finish() {
        return DataSet.query("SELECT " + Expr.columns(items) + " FROM " + left.table + " L " + (leftJoin ? "LEFT " : "")
            + "JOIN " + right.table + " R ON " + String.join(" AND ", on));
    }
}
