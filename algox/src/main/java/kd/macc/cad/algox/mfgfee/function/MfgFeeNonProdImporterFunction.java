/*
 * Import reducer that turns each group into one non-production allocation bill, with the cost
 * center and the first row's expense item on its header.
 */
package kd.macc.cad.algox.mfgfee.function;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.algox.function.AllocBillImportFunction;

// Input columns: org, costaccount, manuorg, period, currency, costcenter, expenseitem, totalamount.
public class MfgFeeNonProdImporterFunction extends AllocBillImportFunction {

    private static final long serialVersionUID = 1L;

    public MfgFeeNonProdImporterFunction(RowMeta rowMeta, Map<String, Object> param) {
        super(rowMeta, param);
    }

    @Override
    protected DynamicObject buildBill(List<RowX> rows, BigDecimal amount) {
        DynamicObject bill = newBill("cad_nonprodalloc", rows.get(0), "costcenter", amount);
        // Only the first row's expense item is kept, while the header amount sums every row of the
        // group.
        bill.set("expenseitem", getLong(rows.get(0), "expenseitem"));
        return bill;
    }
}
