package kd.macc.cad.algox.function;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;

// Input columns: org, costaccount, manuorg, period, currency, costcenter, expenseitem, costdriver, totalamount.
public class NonProAndPoolToBasImpFunction extends AllocBillImportFunction {

    private static final long serialVersionUID = 1L;

    public NonProAndPoolToBasImpFunction(RowMeta rowMeta, Map<String, Object> param) {
        super(rowMeta, param);
    }

    /**
     * A basic production bill of source type A: the group's amount on the header.
     */
    @Override
    protected DynamicObject buildBill(List<RowX> rows, BigDecimal amount) {
        DynamicObject bill = newBill("cad_basicalloc", rows.get(0), "costcenter", amount);
        bill.set("srcbilltype", "A");
        bill.set("expenseitem", getLong(rows.get(0), "expenseitem"));
        bill.set("costdriver", getLong(rows.get(0), "costdriver"));
        return bill;
    }
}
