/*
 * Import reducer that turns each cost-center group into one auxiliary production bill, with the
 * group total on the header and one expense entry per expense item.
 */
package kd.macc.cad.algox.mfgfee.function;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.macc.cad.algox.function.AllocBillImportFunction;

// Input columns: org, costaccount, manuorg, period, currency, costcenter, expenseitem, totalamount.
public class MfgFeeAuxProdImporterFunction extends AllocBillImportFunction {

    private static final long serialVersionUID = 1L;

    public MfgFeeAuxProdImporterFunction(RowMeta rowMeta, Map<String, Object> param) {
        super(rowMeta, param);
    }

    /**
     * One auxiliary production bill per cost center, with one expense entry per expense item.
     */
    @Override
    protected DynamicObject buildBill(List<RowX> rows, BigDecimal amount) {
        DynamicObject bill = newBill("cad_auxprodalloc", rows.get(0), "costcenter", amount);
        // LinkedHashMap keeps expense items in first-seen order, and merge adds up repeated items.
        // For example, rows (E1, 40), (E2, 10), (E1, 60) give entries E1 100 and then E2 10. The
        // entries sum to the header amount because both use getAmount.
        Map<Long, BigDecimal> itemAmounts = new LinkedHashMap<>();
        for (RowX row : rows) {
            itemAmounts.merge(getLong(row, "expenseitem"), getAmount(row), BigDecimal::add);
        }
        DynamicObjectCollection expenseEntry = bill.getDynamicObjectCollection("expenseentry");
        for (Map.Entry<Long, BigDecimal> itemAmount : itemAmounts.entrySet()) {
            DynamicObject entry = expenseEntry.addNew();
            entry.set("expenseitem", itemAmount.getKey());
            entry.set("amount", itemAmount.getValue());
        }
        return bill;
    }
}
