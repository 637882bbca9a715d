/*
 * Runs the internal cost-center allocation end to end against a database reseeded from
 * inner-alloc.sql before each test. Each test calls doInnerAlloc through run with bill ids and an
 * app number, checks the returned status string, then reads the written tables back as text with
 * rows and compares it. The cases cover the basic split and its report rows, where driver values
 * come from under each app number, product groups and multi-factory bills, the background switch
 * that turns the calculation report off, and the failure paths with their report entries.
 */
package kd.macc.cad.algox.mfgfee.alloc;

import static kd.macc.cad.algox.DbRows.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class InnerAllocTest {

    /**
     * Query prefixes that each test completes with an id list and an ordering: ENTRIES reads the
     * per-cost-object allocation lines, CALC the calculation-report lines that record where each
     * driver value came from.
     */
    private static final String ENTRIES = "select fid,fcostobjectid,fallocamt,foutsourcetype from t_cad_mfgfeealloccoentry where fid in ";
    private static final String CALC = "select fid,fcostobjectid,fbizbillid,fbilltypenum,fbillnumber,fallocvalue from t_cad_alloccreportentry where fid in ";

    @BeforeEach
    void seed() throws Exception {
        // The script is read as UTF-8 and runs before every test, so each test starts from the
        // same seeded rows; the user id set next is what the bill header shows as allocator
        // (fallocorid 320900).
        DB.runScript(new InputStreamReader(getClass().getResourceAsStream("/inner-alloc.sql"), "UTF-8"));
        RequestContext.get().setUserId("320900");
    }

    @Test
    void splitsABillOverTheCostObjectsByCompletionAndWritesEntriesBillAndCalcReport() {
        assertEquals("1", run("sca", 320701L));
        // 1:2 of 100 at precision 2; the last (largest) row takes the remainder. 320044 is no product.
        assertEquals("0,320041,320031,33.33,1,;1,320042,320032,66.67,2,;", rows("select fseq,fcostobjectid,fmaterialid,"
                + "fallocamt,fallocvalue,foutsourcetype from t_cad_mfgfeealloccoentry where fid = 320701 order by fseq"));
        // The header keeps the driver total and the rate: 1 + 2 = 3 driver units and 100 / 3 =
        // 33.33333333 per unit, kept to eight places while the amounts keep two.
        assertEquals("1,1,3,33.33333333,320900;", rows("select fallocstatus,falloctype,fcostdriverqty,factualrate,fallocorid "
                + "from t_cad_mfgfeeallocco where fid = 320701"));
        assertEquals("320100,320011,0,320001,320021,IA701,844089614712364032,sca,0;", rows("select forgid,fcostaccountid,"
                + "fmanuorgid,fperiodid,fcostcenterid,fallocbillno,fcostdriverid,fappnum,fiscalcdata from t_cad_alloccalcreport where fid = 320701"));
        assertEquals("0,320041,320051,cad_factnedoutputbill,FO51,1,;1,320042,320052,cad_factnedoutputbill,FO52,2,;", rows("select fseq,"
                + "fcostobjectid,fbizbillid,fbilltypenum,fbillnumber,fallocvalue,fcalcresult from t_cad_alloccreportentry where fid = 320701 order by fseq"));
        // The run also writes one allocation report for org 320100, and the next assertion checks
        // its three entries in sequence, each with result 1.
        assertEquals("4,1,sca;", rows("select ftaskname,fstatus,fappnum from t_cad_allocreport where forgid = 320100"));
        assertEquals("1,1;2,1;3,1;", rows("select e.fseq,e.fallocresult from t_cad_allocreportentry e join t_cad_allocreport r "
                + "on r.fid = e.fid where r.forgid = 320100 order by e.fseq"));
    }

    @Test
    void scaDriverSourcesGiveTheValues() {
        assertEquals("1", run("sca", 320702L, 320703L, 320704L, 320705L, 320706L));
        // Planned 3:1; work in process 1:0 (zero values get no entry); machine hours 120 (2 x 60):60;
        // user-defined 1:4; outsourced completion marks the entry 'C'.
        assertEquals("320702,320042,25,;320702,320041,75,;320703,320041,100,;320704,320042,33.33,;320704,320041,66.67,;"
                + "320705,320041,20,;320705,320042,80,;320706,320043,100,C;", rows(ENTRIES + "(320702,320703,320704,320705,320706) order by fid,fseq"));
        // Only the user-defined bill 320705 is read back from the calculation report: both lines
        // point at driver bill DIY72 and hold its raw values 1 and 4, which gave the 20 and 80
        // above.
        assertEquals("320705,320041,320072,sca_diycostdriver,DIY72,1;320705,320042,320072,sca_diycostdriver,DIY72,4;",
                rows(CALC + "(320705) order by fseq"));
    }

    @Test
    void acaAndEcaDriverSourcesGiveTheValues() {
        assertEquals("1", run("aca", 320721L, 320722L));
        assertEquals("320721,320041,25,;320721,320042,75,;320722,320042,40,;320722,320041,60,;", rows(ENTRIES + "(320721,320722) order by fid,fseq"));
        // Bill 320721 splits 1:3 into 25 and 75 by equivalent-output bill EQ63; bill 320722 splits
        // 3:2 into 60 and 40 by work-in-process check lines, which carry -2 as source bill id and
        // no bill number.
        assertEquals("320721,320041,320063,aca_equivalent,EQ63,1;320721,320042,320063,aca_equivalent,EQ63,3;"
                + "320722,320041,-2,aca_wipcostcheck,,3;320722,320042,-2,aca_wipcostcheck,,2;", rows(CALC + "(320721,320722) order by fid,fseq"));
        assertEquals("1", run("eca", 320731L, 320732L));
        // User-defined 2:3; resource use (factuse) 1:3.
        assertEquals("320731,320041,40,;320731,320042,60,;320732,320041,25,;320732,320042,75,;", rows(ENTRIES + "(320731,320732) order by fid,fseq"));
        assertEquals("320732,320041,320074,sca_resourceuse,RU74,1;320732,320042,320074,sca_resourceuse,RU74,3;", rows(CALC + "(320732) order by fseq"));
    }

    @Test
    void productGroupOfType3KeepsItsMaterialsAndMultiFactoryKeepsTheBillsFactory() {
        // 320708 puts all 100 on cost object 320041 and 320709 splits 1:2; the multi-factory bill
        // 320741 then writes manufacturing org 320401 to its calculation report.
        assertEquals("1", run("sca", 320708L, 320709L));
        assertEquals("320708,320041,100,;320709,320041,33.33,;320709,320042,66.67,;", rows(ENTRIES + "(320708,320709) order by fid,fseq"));
        assertEquals("1", run("sca", 320741L));
        assertEquals("320741,320041,100,;", rows(ENTRIES + "(320741)"));
        assertEquals("320401;", rows("select fmanuorgid from t_cad_alloccalcreport where fid = 320741"));
    }

    @Test
    void calcReportDisabledByBgParamIsNotWritten() {
        // The bgparam row is inserted before the run and deleted in finally, so it is removed even
        // when the run's assertion fails; the entries are still written while the two counts show
        // that neither calculation-report table got a row.
        DB.execute(DBRoute.of("cal"), "insert into t_cad_bgparam (fid, fkey, fvalue) values (320099, 'disableAllocCalcReport', '0')");
        try {
            assertEquals("1", run("sca", 320701L));
        } finally {
            DB.execute(DBRoute.of("cal"), "delete from t_cad_bgparam where fid = 320099");
        }
        assertEquals("320701,320041,33.33,;320701,320042,66.67,;", rows(ENTRIES + "(320701) order by fseq"));
        assertEquals("0;0;", rows("select count(*) from t_cad_alloccalcreport where fid = 320701 union all "
                + "select count(*) from t_cad_alloccreportentry where fid = 320701"));
    }

    @Test
    void failuresEndWithFailureAndAReportEntry() {
        // An empty id list also returns status 3, the same code the failing bills return below.
        assertEquals("3", new InnerAlloc().doInnerAlloc(Collections.emptyList(), "sca"));
        // 320710 has no values on its center, 320711 values totalling zero.
        assertEquals("3", run("sca", 320710L, 320711L));
        // Each failing bill gets its own numbered entry with result 1 and its source bill id in
        // the detail table, a third entry has no detail row, and the report status is 3.
        assertEquals("1,1,320710,3;2,1,320711,3;3,1,null,3;", rows("select e.fseq,e.fallocresult,d.fsrcbillid,r.fstatus from "
                + "t_cad_allocreportentry e join t_cad_allocreport r on r.fid = e.fid left join t_cad_allocreportdetail d "
                + "on d.fentryid = e.fentryid where r.forgid = 320100 order by e.fseq"));
        // Failed bills stay at allocation status 0 and keep no entry lines.
        assertEquals("0,0;0,0;", rows("select fallocstatus,(select count(*) from t_cad_mfgfeealloccoentry e where e.fid = b.fid) "
                + "from t_cad_mfgfeeallocco b where fid in (320710,320711)"));
        // 320712's period does not exist: the error is reported as item 99.
        DB.execute(DBRoute.of("cal"), "delete from t_cad_allocreport where forgid = 320100");
        // The earlier reports are deleted first so the query below sees only this run's report,
        // whose single entry is numbered 99 with result 2.
        assertEquals("3", run("sca", 320712L));
        assertEquals("99,2,3;", rows("select e.fseq,e.fallocresult,r.fstatus from t_cad_allocreportentry e join t_cad_allocreport r "
                + "on r.fid = e.fid where r.forgid = 320100"));
    }

    /**
     * Wraps the varargs ids in a list for doInnerAlloc and returns its status string unchanged.
     */
    private static String run(String appNum, Long... ids) {
        return new InnerAlloc().doInnerAlloc(Arrays.asList(ids), appNum);
    }
}
