package kd.macc.cad.algox.mfgfee.alloc;

import static kd.macc.cad.algox.DbRows.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class BasicAndNotProdAllocTest {

    private static final String ENTRIES = "select fid, fentrycostcenterid, fentryqty, fentryamount from t_cad_basicallocentry"
            + " where fid in (%s) order by fid, fseq";
    private static final String NONPROD = "select fid, fbenefcostcenterid, fallocamt, fallocvalue from t_cad_nonprodallocentry"
            + " where fid in (%s) order by fid, fseq";
    // Check items of the org's last report: seq, allocresult, number of detail rows.
    private static final String REPORT = "select r.fstatus, e.fseq, e.fallocresult, (select count(*) from t_cad_allocreportdetail d"
            + " where d.fentryid = e.fentryid) from t_cad_allocreportentry e join t_cad_allocreport r on r.fid = e.fid"
            + " where r.fid = (select max(fid) from t_cad_allocreport where forgid = %s) order by e.fseq";

    @BeforeEach
    void seed() throws Exception {
        DB.runScript(new InputStreamReader(getClass().getResourceAsStream("/alloc-basic-nonprod.sql"), "UTF-8"));
        RequestContext.get().setUserId("310999");
    }

    @Test
    void basicAllocSplitsTypeABillByDiyValues() {
        assertEquals("1", basic("sca", 311001L));
        assertEquals("311001,310102,30,300;311001,310103,70,700;", read(ENTRIES, 311001));
        assertEquals("1,310999;", read("select fallocstatus, fallocorid from t_cad_basicalloc where fid = %s", 311001));
        assertEquals("1,1,1,0;1,2,1,0;1,3,1,0;1,4,1,0;1,5,1,0;", read(REPORT, 310201));
    }

    @Test
    void nonProdAllocSplitsEachBillByDiyValuesAndUpdatesIt() {
        // N1 and N5 share center and expense item: each bill is split by its own total.
        assertEquals("1", new NotProdAlloc().doNotProdAlloc(Arrays.asList(311081L, 311085L), "sca"));
        assertEquals("311081,310102,300,30;311081,310103,700,70;311085,310102,15,30;311085,310103,35,70;",
                read(NONPROD, "311081,311085"));
        assertEquals("1,310021,310999;1,310021,310999;", read("select fallocstatus, fcostdriverid, fallocorid from t_cad_nonprodalloc"
                + " where fid in (%s) order by fid", "311081,311085"));
        assertEquals("1,1,1,0;1,2,1,0;1,3,1,0;", read(REPORT, 310208));
    }

    @ParameterizedTest
    @CsvSource({"aca, '50,500;50,500;', '25;75;'", "eca, '25,250;75,750;', '20;80;'"})
    void eachAppReadsItsOwnStandardsDiyAndPresetValues(String app, String diy, String preset) {
        // X1 and N0 use user-defined values, X3 planned quantities (aca) or resource hours (eca).
        assertEquals("1", basic(app, 311001L, 311003L));
        assertEquals(diy, read("select fentryqty, fentryamount from t_cad_basicallocentry where fid = %s order by fseq", 311001));
        assertEquals(preset, read("select fentryamount from t_cad_basicallocentry where fid = %s order by fseq", 311003));
        assertEquals("1", new NotProdAlloc().doNotProdAlloc(Arrays.asList(311080L), app));
        assertEquals(diy, read("select fallocvalue, fallocamt from t_cad_nonprodallocentry where fid = %s order by fseq", 311080));
    }

    @Test
    void typeBBillWritesComAndParallelSubEntriesAndEntryTotals() {
        assertEquals("1", basic("sca", 311002L));
        assertEquals("310102,310011,30,30;310103,310011,70,70;", read("select fsubcostcenterid, fcomsubexpenseitemid, fsubqty, fsubamt"
                + " from t_cad_basicpcomsubentry where fentryid = %s order by fseq", 311101));
        // Parallel sub-entries carry the entry's parallel expense item.
        assertEquals("310102,310013,30,15;310103,310013,70,35;", read("select fparsubcostcenterid, fparsubexpenseitemid, fparsubqty,"
                + " fparsubamt from t_cad_basicpparsubentry where fentryid = %s order by fseq", 311111));
        assertEquals("100,100;", read("select fcostdriverqty, fallocsum from t_cad_basicpcomentry where fentryid = %s", 311101));
        assertEquals("100,50;", read("select fparcostdriverqty, fparallocsum from t_cad_basicpparentry where fentryid = %s", 311111));
        assertEquals("1;", read("select fallocstatus from t_cad_basicalloc where fid = %s", 311002));
        // A rerun replaces the sub-entries.
        assertEquals("1", basic("sca", 311002L));
        assertEquals("2;", read("select count(*) from t_cad_basicpcomsubentry where fentryid = %s", 311101));
    }

    @Test
    void presetValuesPassOnThroughFurtherCentersWithRoundingAndFallbackValues() {
        // X11: A -> B 1 / C 2 (planned quantities); B passes its third on to D 1 / E 3 (values of B).
        // The last row of a bill takes the remainder: 1000 - 83.33 - 250 = 666.67.
        // X12: F has no value of its own and takes the values kept without a cost center (B 1 / C 1).
        assertEquals("1", basic("sca", 311011L, 311012L));
        assertEquals("311011,310104,0.25,83.33;311011,310105,0.75,250;311011,310103,2,666.67;"
                + "311012,310102,1,50;311012,310103,1,50;", read(ENTRIES, "311011,311012"));
    }

    @Test
    void twoChainsReachingOneCenterPassOnTheirOwnShares() {
        // X71: A -> B 1 / C 3; B and C both pass on to D, which splits E 1 / F 1: 250 + 750 reach D, half each to E and F.
        assertEquals("1", basic("sca", 311071L));
        assertEquals("311071,310105,2,500;311071,310106,2,500;", read(ENTRIES, 311071));
    }

    @Test
    void executionConditionsDropStandardsAndBeneficiaries() {
        // G (NO_WORK, no work hours) keeps its own standard but is no beneficiary of A; H (NO_COM) has a
        // completion, so its standard is dropped and its bill is reported without a standard.
        assertEquals("1", basic("sca", 311021L, 311022L, 311023L));
        assertEquals("311021,310102,30,1000;311023,310102,1,100;", read(ENTRIES, "311021,311022,311023"));
        assertEquals("0;", read("select fallocstatus from t_cad_basicalloc where fid = %s", 311022));
        assertEquals("1,1,1,0;1,2,1,1;1,3,1,0;1,4,1,0;1,5,1,0;", read(REPORT, 310203));
    }

    @ParameterizedTest
    @CsvSource({
        // several standards on center A (a center and a group standard): stops at the first check
        "310204, 311031, '3,1,2,1;'",
        // X42 has no standard, X41 only zero values: nothing is left to allocate
        "310205, '311041,311042', '3,1,1,0;3,2,1,1;3,3,1,2;'",
        // A -> B -> A is circular
        "310206, 311051, '3,1,1,0;3,2,1,0;3,3,1,0;3,4,1,0;3,5,2,1;'"})
    void basicFailuresEndWithFailureAndAReportEntry(long org, String ids, String report) {
        Long[] billIds = Arrays.stream(ids.split(",")).map(Long::valueOf).toArray(Long[]::new);
        assertEquals("3", basic("sca", billIds));
        assertEquals(report, read(REPORT, org));
        assertEquals("", read(ENTRIES, ids));
        assertEquals("0;".repeat(billIds.length), read("select fallocstatus from t_cad_basicalloc where fid in (%s)", ids));
    }

    @Test
    void nonProdPresetValuesRoundAndFailuresAreReported() {
        // Planned quantities B 1 / C 2 (with the factory matched); the last row takes the remainder.
        assertEquals("1", new NotProdAlloc().doNotProdAlloc(Arrays.asList(311082L), "sca"));
        assertEquals("311082,310102,33.33,1;311082,310103,66.67,2;", read(NONPROD, 311082));
        assertEquals("844089929922698240;", read("select fcostdriverid from t_cad_nonprodalloc where fid = %s", 311082));
        // N3 has only zero values, N4 no standard.
        assertEquals("3", new NotProdAlloc().doNotProdAlloc(Arrays.asList(311083L, 311084L), "sca"));
        assertEquals("3,1,1,1;3,2,1,0;3,3,1,2;", read(REPORT, 310208));
        assertEquals("", read(NONPROD, "311083,311084"));
        assertEquals("0;0;", read("select fallocstatus from t_cad_nonprodalloc where fid in (%s)", "311083,311084"));
    }

    @Test
    void debugKeywordLogsMatchingRowsIntoTheReportOnce() {
        DB.execute(DBRoute.of("cal"), "insert into t_cad_debugsetting (fid, fmod, fisenable, fkeyword) values"
                + " (310991, 'cad_basicalloc', '1', 'costcenter=310101'), (310992, 'cad_nonprodalloc', '1', 'benefcostcenter=310103')");
        basic("sca", 311001L);
        String log = read("select fremark_tag from t_cad_allocreport where forgid = %s", 310201);
        assertTrue(log.contains("311001,310201,310101,Center A,A,null,310011,Power,E1,1000,null,bill"), log);
        assertTrue(log.contains("310201,310101,,310011,310021,0,310103,70"), log);
        new NotProdAlloc().doNotProdAlloc(Arrays.asList(311080L), "sca");
        log = read("select fremark_tag from t_cad_allocreport where forgid = %s and ftaskname = '1'", 310201);
        assertTrue(log.contains("310021,310201,310201,310101,310103,70,0") && !log.contains("310102,30"), log);
        // The settings are used up: a second run logs nothing.
        basic("sca", 311001L);
        assertEquals(";", read("select fremark_tag from t_cad_allocreport where fid = (select max(fid) from t_cad_allocreport"
                + " where forgid = %s)", 310201));
        assertEquals("0;", read("select count(*) from t_cad_debugsetting where fid in (%s) and fisenable = '1'", "310991,310992"));
    }

    private static String basic(String app, Long... ids) {
        return new BasicProdAlloc().doBasicAlloc(Arrays.asList(ids), app);
    }

    private static String read(String sql, Object arg) {
        return rows(String.format(sql, arg));
    }
}
