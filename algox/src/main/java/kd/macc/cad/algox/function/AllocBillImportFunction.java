/*
 * Base reducer for fee import. reduce buffers a group's rows and totals their totalamount, then
 * passes them to the subclass's buildBill, which normally starts from newBill. Each bill is saved
 * in its own call and is followed by a single marker row, so summing the row column counts the
 * saved bills. Columns are looked up by name in the input rowMeta given at construction, so
 * subclasses use only column names and never indexes. paramMap supplies the appnum stamped on
 * every new bill.
 */
package kd.macc.cad.algox.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.ScaAllocEnum;

/**
 * Fee import into allocation bills: each group of input rows becomes one unallocated bill, saved,
 * for which one row holding 1 is emitted. A group whose totalamount sums to zero gives no bill.
 */
public abstract class AllocBillImportFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Output layout shared by every subclass: one integer column holding 1 per saved bill.
     */
    public static RowMeta targetRowMeta = new RowMeta(new Field[]{new Field("row", DataType.IntegerType)});

    private RowMeta rowMeta;
    private Map<String, Object> paramMap;

    protected AllocBillImportFunction(RowMeta rowMeta, Map<String, Object> param) {
        this.rowMeta = rowMeta;
        this.paramMap = param;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return targetRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // The rows are buffered because buildBill needs the whole group after the total is known.
        List<RowX> groupRows = new ArrayList<>();
        BigDecimal amount = BigDecimal.ZERO;
        for (RowX row : rows) {
            groupRows.add(row);
            amount = amount.add(getAmount(row));
        }
        // Rows whose amounts cancel also skip the group. For example, 100 and -100 sum to 0, so no
        // bill is saved and nothing is emitted.
        if (amount.signum() == 0) {
            return;
        }
        // The save comes before the marker row is collected, so a group is counted only after its
        // bill has been saved.
        SaveServiceHelper.save(new DynamicObject[]{buildBill(groupRows, amount)});
        RowX colRow = new RowX(1);
        colRow.set(0, 1);
        collector.collect(colRow);
    }

    /**
     * Builds the bill of one group; amount is the group's total.
     */
    protected abstract DynamicObject buildBill(List<RowX> rows, BigDecimal amount);

    protected Long getLong(RowX row, String field) {
        // The index is resolved by name on each call, so subclasses do not depend on column order.
        return row.getLong(this.rowMeta.getFieldIndex(field));
    }

    protected BigDecimal getAmount(RowX row) {
        BigDecimal amount = row.getBigDecimal(this.rowMeta.getFieldIndex("totalamount"));
        // A null totalamount counts as 0, both in the group total and in entry amounts.
        return amount == null ? BigDecimal.ZERO : amount;
    }

    /**
     * A new unallocated bill with the header of the group's first row; costCenterField names the
     * input column that gives the bill's cost center.
     */
    protected DynamicObject newBill(String entity, RowX row, String costCenterField, BigDecimal amount) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        Long orgId = getLong(row, "org");
        // One number is requested from the entity's coding rule for the org. When nothing comes
        // back, a generated string id is used as billno.
        String[] batchNumber = CodeRuleServiceHelper.getBatchNumber(entity, bill, orgId.toString(), 1);
        bill.set("billno", batchNumber != null && batchNumber.length > 0 ? batchNumber[0] : ID.genStringId());
        // Header fields come from the row passed in, which is the group's first row. All rows of a
        // group are taken to share them.
        for (String field : new String[]{"org", "costaccount", "manuorg", "period", "currency"}) {
            bill.set(field, getLong(row, field));
        }
        bill.set("costcenter", getLong(row, costCenterField));
        bill.set("amount", amount);
        bill.set("billstatus", "A");
        bill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue());
        bill.set("createtime", TimeServiceHelper.now());
        // The creator is the current request's user, whose id must parse as a long.
        bill.set("creator_id", Long.parseLong(RequestContext.get().getUserId()));
        bill.set("appnum", this.paramMap.get("appnum"));
        return bill;
    }
}
