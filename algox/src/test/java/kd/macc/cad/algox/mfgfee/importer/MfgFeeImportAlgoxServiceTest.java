/*
 * Checks the five import routes of MfgFeeImportAlgoxService, each fed a DataSet queried from
 * seeded fee bills or auxiliary-production bills, against the bills they save. Each test passes
 * the data set and a parameter map with app number sca and a merge flag, asserts the returned bill
 * count, then reads the created entity back through read. read filters by org and turns the rows
 * into sorted text, so the assertions depend neither on row order nor on decimal scale. Orgs
 * 340100, 340110 and 340120 keep the cases apart inside one seeded script.
 */
package kd.macc.cad.algox.mfgfee.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class MfgFeeImportAlgoxServiceTest {

    /**
     * Fee-bill columns shared by the plain imports; INNER appends the type label and the zero
     * constants the inner import reads, and AUX takes the parallel expense item as its
     * String.format argument.
     */
    private static final String FEE = "org,costaccount,manuorg,period,currency,costcenter,expenseitem,totalamount";
    private static final String INNER = "'feebill' as type,id," + FEE + ",0L as productgroup,0L as costdriver,0L as element,"
            + "0L as subelement,0L as costobject,0L as material,'' as outsourcetype";
    private static final String AUX = "org,costaccount,manuorg,period,currency,entryentity.benefcostcenter benefcostcenter,"
            + "entryentity.expenseitem expenseitem,costdriver,%s parexpenseitem,entryentity.allocamt totalamount";
    /**
     * Org, cost account, manufacturing org, period and currency that each created bill of org
     * 340100 carries, in the form read returns them.
     */
    private static final String HEADER = "340100,340200,340100,202601,340500;";

    private final MfgFeeImportAlgoxService service = new MfgFeeImportAlgoxService();

    @BeforeEach
    void seed() throws Exception {
        // Reseeding before each test, and once more inside the merge test, brings the tables back
        // to the script's rows.
        DB.runScript(new InputStreamReader(getClass().getResourceAsStream("/mfgfee-import.sql"), "UTF-8"));
        RequestContext.get().setUserId("340900");
    }

    @Test
    void nonProdImportMakesABillPerCenterAndItem() {
        // Three fee groups (center 340301 with items 340401 and 340402, center 340302 with 340401)
        // give three bills; the creator is the user set in seed.
        assertEquals(3, service.nonProdImportCalc(fees(340100L, FEE), params(false)));
        assertEquals("340301,340401,120,0,A,sca,340900;340301,340402,50,0,A,sca,340900;340302,340401,30,0,A,sca,340900;",
                read("cad_nonprodalloc", "costcenter,expenseitem,amount,allocstatus,billstatus,appnum,creator", 340100L));
        // Bill numbers are only checked for shape: three of them, each the prefix followed by six
        // digits.
        assertTrue(read("cad_nonprodalloc", "billno", 340100L).matches("(NONPRODALLOC-\\d{6};){3}"));
        assertEquals(HEADER.repeat(3), read("cad_nonprodalloc", "org,costaccount,manuorg,period,currency", 340100L));
    }

    @Test
    void auxProdImportMakesABillPerCenterWithItsItems() {
        // The same fees give two bills, one per cost center: 340301 totals 120 + 50 = 170 and
        // lists both items in its expense entries.
        assertEquals(2, service.auxProdImportCalc(fees(340100L, FEE), params(false)));
        assertEquals("340301,170,0,sca,340401,120;340301,170,0,sca,340402,50;340302,30,0,sca,340401,30;", read("cad_auxprodalloc",
                "costcenter,amount,allocstatus,appnum,expenseentry.expenseitem,expenseentry.amount", 340100L));
    }

    @Test
    void basicImportFromNonProdMakesTypeABillsPerCenterAndItem() {
        // The basic import reads a costdriver column too, so a zero constant is appended to the
        // fee fields.
        assertEquals(3, service.basProdFroNonProAndPooImp(fees(340100L, FEE + ",0L as costdriver"), params(false)));
        assertEquals(HEADER.repeat(3), read("cad_basicalloc", "org,costaccount,manuorg,period,currency", 340100L));
        assertEquals("340301,A,120,340401,0,0,sca;340301,A,50,340402,0,0,sca;340302,A,30,340401,0,0,sca;", read("cad_basicalloc",
                "costcenter,srcbilltype,amount,expenseitem,costdriver,allocstatus,appnum", 340100L));
    }

    @Test
    void basicImportFromAuxProdMakesTypeBBillsPerBeneficiary() {
        // The common part reads entries of item 340401 with parallel item 0 and the parallel part
        // reads entries of item 340402 with parallel item 340403; their union is imported as one
        // data set.
        DataSet com = aux("0L", new QFilter("entryentity.expenseitem", "=", 340401L));
        DataSet par = aux("340403L", new QFilter("entryentity.expenseitem", "=", 340402L));
        assertEquals(2, service.basicProFroAuxProImp(com.union(par), params(false)));
        // Bills are made per beneficiary center: 340302 gets 60 common plus 10 parallel = 70, and
        // 340303 gets 40.
        assertEquals("340302,B,70,0,sca;340303,B,40,0,sca;", read("cad_basicalloc", "costcenter,srcbilltype,amount,allocstatus,appnum", 340120L));
        assertEquals("340302,340401,60;340303,340401,40;", read("cad_basicalloc",
                "costcenter,comentity.comexpenseitem,comentity.allocamount", 340120L));
        // The parallel entries are filtered to non-zero amounts, leaving only the 10 on 340302.
        assertEquals("340302,340402,340403,10;", read("cad_basicalloc", "costcenter,parallelentity.comparexpitem,"
                + "parallelentity.parexpenseitem,parallelentity.parallocamount", 340120L, new QFilter("parallelentity.parallocamount", "!=", 0)));
    }

    @Test
    void innerImportMakesAnUnallocatedBillPerCenterWithItsSources() {
        // With merging on, the fee rows give two bills, one per beneficiary center, with expense
        // item 0 and the center total as amount.
        assertEquals(2, service.innerCostCenterBillImport(fees(340100L, INNER), params(true)));
        assertEquals("340301,170,D,0,A,0,340500,sca;340302,30,D,0,A,0,340500,sca;", read("cad_mfgfeeallocco",
                "benefcostcenter,amount,allocmold,allocstatus,billstatus,allocexpenseitem,currency,appnum", 340100L));
        assertEquals("340301,340401,120,A;340301,340402,50,A;340302,340401,30,A;", read("cad_mfgfeeallocco",
                "benefcostcenter,comexpentry.srcexpenseitem,comexpentry.srcamt,comexpentry.colsrctype", 340100L));
        // The source entries list fee bills 340001 to 340004 with their own amounts, summing to
        // the same 170 and 30.
        assertEquals("340301,340001,100,A;340301,340002,50,A;340301,340003,20,A;340302,340004,30,A;", read("cad_mfgfeeallocco",
                "benefcostcenter,srcexpentry.expbillid,srcexpentry.colamt,srcexpentry.srctype", 340100L));
    }

    @Test
    void innerImportMergesPerCenterOnlyWhenAskedAndMarksTheFeeBillsOfZeroGroupsReferenced() throws Exception {
        // Without merging, org 340110 gives one bill per center, item and fee bill, four in all,
        // including -40 and 40 for center 340302 and item 340401.
        assertEquals(4, service.innerCostCenterBillImport(fees(340110L, INNER), params(false)));
        assertEquals("340301,340401,100,340011;340301,340402,50,340012;340302,340401,-40,340014;340302,340401,40,340013;",
                read("cad_mfgfeeallocco", "benefcostcenter,allocexpenseitem,amount,srcexpentry.expbillid", 340110L));
        // seed is rerun so the second import starts again from fee bills that were never imported.
        seed();
        // With merging, only center 340301 yields a bill: 150 from fee bills 340011, 340012 and
        // 340015.
        assertEquals(1, service.innerCostCenterBillImport(fees(340110L, INNER), params(true)));
        assertEquals("340301,0,150,340011;340301,0,150,340012;340301,0,150,340015;",
                read("cad_mfgfeeallocco", "benefcostcenter,allocexpenseitem,amount,srcexpentry.expbillid", 340110L));
        // Only FB13 and FB14 come back with the referenced flag set.
        assertEquals("FB11,false;FB12,false;FB13,true;FB14,true;FB15,false;", read("cad_mfgfeebill", "billno,referidentity", 340110L));
    }

    @Test
    void groupsThatSumToZeroMakeNoBill() {
        // For org 340110 the nonproduction import makes two bills; center 340302 with item 340401,
        // where -40 and 40 net to zero, gets none.
        assertEquals(2, service.nonProdImportCalc(fees(340110L, FEE), params(false)));
        assertEquals("340301,340401;340301,340402;", read("cad_nonprodalloc", "costcenter,expenseitem", 340110L));
    }

    /**
     * Queries the fee bills of one org with the given select fields, unsorted, as the DataSet the
     * service consumes.
     */
    private static DataSet fees(long org, String fields) {
        return QueryServiceHelper.queryDataSet("import", "cad_mfgfeebill", fields, new QFilter("org", "=", org).toArray(), null);
    }

    /**
     * Fills AUX's parallel-expense-item slot with a literal and restricts the query to org 340120
     * plus the extra filter.
     */
    private static DataSet aux(String parExpenseItem, QFilter filter) {
        return QueryServiceHelper.queryDataSet("import", "cad_auxprodalloc", String.format(AUX, parExpenseItem),
                new QFilter[]{new QFilter("org", "=", 340120L), filter}, null);
    }

    /**
     * Builds the map the service reads: app number sca and isMergeBill as given.
     */
    private static Map<String, Object> params(boolean merge) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("appnum", "sca");
        paramMap.put("isMergeBill", merge);
        return paramMap;
    }

    /** The rows of a select, ordered by all of its columns, as "a,b;" text; a column named id is left out. */
    private static String read(String entity, String fields, long org, QFilter... more) {
        QFilter filter = new QFilter("org", "=", org);
        for (QFilter f : more) {
            // The result of and is assigned back, so each extra filter joins the org condition.
            filter = filter.and(f);
        }
        DataSet ds = QueryServiceHelper.queryDataSet("read", entity, fields, filter.toArray(), null);
        List<String> rows = new ArrayList<>();
        for (Row row : ds) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < ds.getRowMeta().getFieldCount(); i++) {
                // Skipping the id column keeps generated keys out of the text.
                if (!ds.getRowMeta().getField(i).getName().equals("id")) {
                    Object v = row.get(i);
                    // BigDecimals lose trailing zeros and print plainly, so 120.0000 reads as 120;
                    // other values use their string form.
                    sb.append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v).append(',');
                }
            }
            rows.add(sb.substring(0, sb.length() - 1) + ";");
        }
        // The row strings are sorted as text, which makes the result independent of query order.
        rows.sort(null);
        return String.join("", rows);
    }
}
