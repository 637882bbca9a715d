/*
 * Maps an import kind argument onto one of the fee import service's entry points, building each
 * entry's input data set from bills filtered by the app number. The parameter map carries the app
 * number and a merge flag, and every kind passes the same map. Kinds that read more than the
 * shared fee columns pad the data set with constant columns so its layout has the fields that
 * entry reads.
 */
package kd.macc.cad.example;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.mfgfee.importer.MfgFeeImportAlgoxService;
import kd.macc.cad.common.enums.ScaAllocEnum;

/**
 * import kind appnum [merge]: reads the fee bills of the app (the allocated auxiliary production
 * bills for basic-from-auxprod) into the columns the import reads and returns the bills it created.
 */
class ImportCommand {
    /**
     * Columns shared by the fee-bill based kinds; other kinds append constant columns to this
     * list.
     */
    private static final String FEE = "org,costaccount,manuorg,period,currency,costcenter,expenseitem,totalamount";

    static int run(List<String> args) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("appnum", args.get(1));
        // Merge is on only when a third argument is exactly "merge"; "import nonprod sca" gives
        // false.
        paramMap.put("isMergeBill", args.size() > 2 && "merge".equals(args.get(2)));
        QFilter appFilter = new QFilter("appnum", "=", args.get(1));
        MfgFeeImportAlgoxService service = new MfgFeeImportAlgoxService();
        switch (args.get(0)) {
            case "nonprod":
                return service.nonProdImportCalc(fees(FEE, appFilter), paramMap);
            case "auxprod":
                return service.auxProdImportCalc(fees(FEE, appFilter), paramMap);
            case "basic-from-nonprod":
                return service.basProdFroNonProAndPooImp(fees(FEE + ",0L as costdriver", appFilter), paramMap);
            case "basic-from-auxprod":
                // This kind reads auxiliary production allocation bills instead, keeping only
                // those in allocated status ("1") and using each entry's benefiting cost center
                // and allocated amount as the fee columns.
                return service.basicProFroAuxProImp(QueryServiceHelper.queryDataSet("import", "cad_auxprodalloc",
                        "org,costaccount,manuorg,period,currency,entryentity.benefcostcenter benefcostcenter,"
                        + "entryentity.expenseitem expenseitem,costdriver,0L parexpenseitem,entryentity.allocamt totalamount",
                        new QFilter[]{appFilter, new QFilter("allocstatus", "=", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue())}, null), paramMap);
            case "inner":
                return service.innerCostCenterBillImport(fees("'feebill' as type,id," + FEE + ",0L as productgroup,"
                        + "0L as costdriver,0L as element,0L as subelement,0L as costobject,0L as material,'' as outsourcetype", appFilter), paramMap);
            default:
                // An unknown kind fails before any query runs, since fees is only called inside
                // the matching cases.
                throw new IllegalArgumentException("unknown import kind: " + args.get(0));
        }
    }

    /**
     * Queries fee bills into a data set named "import" with no sort.
     */
    private static DataSet fees(String fields, QFilter filter) {
        return QueryServiceHelper.queryDataSet("import", "cad_mfgfeebill", fields, filter.toArray(), null);
    }
}
