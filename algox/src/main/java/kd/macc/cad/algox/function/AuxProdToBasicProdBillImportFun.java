package kd.macc.cad.algox.function;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;

// Input columns: org, costaccount, manuorg, period, currency, benefcostcenter, expenseitem, costdriver, parexpenseitem (0 = none), totalamount.
public class AuxProdToBasicProdBillImportFun extends AllocBillImportFunction {

    private static final long serialVersionUID = 1L;

    public AuxProdToBasicProdBillImportFun(RowMeta rowMeta, Map<String, Object> param) {
        super(rowMeta, param);
    }

    /**
     * A basic production bill of source type B for the receiving cost center. A row with a
     * parallel expense item becomes a parallelentity row, any other a comentity row.
     */
    @Override
    protected DynamicObject buildBill(List<RowX> rows, BigDecimal amount) {
        DynamicObject bill = newBill("cad_basicalloc", rows.get(0), "benefcostcenter", amount);
        bill.set("srcbilltype", "B");
        for (RowX row : rows) {
            Long parExpenseItem = getLong(row, "parexpenseitem");
            if (parExpenseItem != null && parExpenseItem != 0L) {
                DynamicObject entry = bill.getDynamicObjectCollection("parallelentity").addNew();
                entry.set("comparexpitem", getLong(row, "expenseitem"));
                entry.set("parexpenseitem", parExpenseItem);
                entry.set("parallocamount", getAmount(row));
            } else {
                DynamicObject entry = bill.getDynamicObjectCollection("comentity").addNew();
                entry.set("comexpenseitem", getLong(row, "expenseitem"));
                entry.set("comcostdriver", getLong(row, "costdriver"));
                entry.set("allocamount", getAmount(row));
            }
        }
        return bill;
    }
}
