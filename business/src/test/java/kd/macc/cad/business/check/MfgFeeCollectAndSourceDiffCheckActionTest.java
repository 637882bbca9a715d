/*
 * Tests `MfgFeeCollectAndSourceDiffCheckAction` against data loaded from `business-check.sql`.
 * Each case runs the action through `check()`, then asserts on the returned item's pass flag and
 * details and on the rows the action writes. The cases cover differences between stored fee bills
 * and their sources, a passing run, a run without bills, an error run, and the report tables used
 * for each task type. The tests change the seeded tables, so the script is reloaded before each
 * test and once inside one test.
 */
package kd.macc.cad.business.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.db.DB;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.check.SingleCalcCheckContext;

class MfgFeeCollectAndSourceDiffCheckActionTest {

    @BeforeEach
    void seed() {
        // Reloading before every test means deletions and updates made by one test do not affect
        // the next.
        DB.runScript(new InputStreamReader(getClass().getResourceAsStream("/business-check.sql"), StandardCharsets.UTF_8));
    }

    /**
     * Builds a context for org 350400, cost account 350403 and app "sca" with check item 358100 at
     * level "2", runs the action once, and returns the item. That item carries the pass flag and
     * the detail findings the action added.
     */
    private static SingleCalcCheckContext check(String taskType, long taskId, long checkResultId, long periodId) {
        CalcCheckContext context = new CalcCheckContext();
        context.setTaskType(taskType);
        context.setTaskId(taskId);
        context.setCheckResultId(checkResultId);
        context.setOrgId(350400L);
        context.setCostAccountId(350403L);
        context.setPeriodId(periodId);
        context.setAppNum("sca");
        SingleCalcCheckContext item = new SingleCalcCheckContext();
        item.setItemId(358100L);
        item.setItemName("Collection against sources");
        item.setCheckLevel("2");
        item.setUnitProcess(100);
        MfgFeeCollectAndSourceDiffCheckAction action = new MfgFeeCollectAndSourceDiffCheckAction();
        action.setContext(context);
        action.setSingleCheckContext(item);
        action.execute();
        return item;
    }

    /**
     * Returns the first column of the first row. An empty result makes `get(0)` throw, so each
     * query used here must match a row.
     */
    private static Object one(String sql) {
        return DB.queryForPrint(sql).get(0).values().iterator().next();
    }

    @Test
    void checkReportsEachDifferingOrMissingCenterAndItem() {
        SingleCalcCheckContext item = check("sca_finishcalwizards", 358001L, 358003L, 350001L);
        assertFalse(item.isPass());
        List<CalcCheckDetailResultInfo> details = item.getCheckDetailResult();
        // With the seeded data, both findings belong to cost center 356001; the text checks below
        // tell them apart by expense items E350011 and E350012.
        assertEquals(2, details.size());
        assertEquals(356001L, details.get(0).getCostCenter());
        // The texts are sorted so the assertions do not depend on the order in which the action
        // inserted them.
        List<String> texts = DB.queryForPrint("select d.fcheckdetail from t_sca_checkdetailentry d join t_sca_checkdetail h on h.fid = d.fid"
                + " where h.forgid = 350400").stream().map(r -> (String) r.get("fcheckdetail")).sorted().collect(Collectors.toList());
        assertTrue(texts.get(0).contains("CC356001") && texts.get(0).contains("E350011"), texts.get(0));
        assertTrue(texts.get(1).contains("CC356001") && texts.get(1).contains("E350012"), texts.get(1));
        // A failing check on a wizard task records status "6" on report entry 358003.
        assertEquals("6", one("select fdtstatus from t_sca_calcreportentry where fid = 358003"));
    }

    @Test
    void passFailAndErrorResults() {
        // Setting bill 357901 to 800 and removing bill 357903 makes the stored bills agree with
        // their sources, so this run passes.
        DB.runScript(new StringReader("update t_cad_mfgfeebill set ftotalamount = 800 where fid = 357901; delete from t_cad_mfgfeebill where fid = 357903;"));
        assertTrue(check("sca_finishcalwizards", 358001L, 358003L, 350001L).isPass());
        // With no stored bills left for the org, each of the two source differences is still
        // reported.
        DB.runScript(new StringReader("delete from t_cad_mfgfeebill where forgid = 350400;"));
        SingleCalcCheckContext noBills = check("sca_finishcalwizards", 358001L, 358003L, 350001L);
        assertEquals(2, noBills.getCheckDetailResult().size());
        // Period 350999 has no seeded data, and the action's NullPointerException is recorded
        // rather than thrown. The three runs leave entries ordered by `fseq` with statuses 5
        // (pass), 6 (fail) and 3 (error), and the error's text goes into `ftip`.
        check("sca_finishcalwizards", 358001L, 358003L, 350999L);
        List<Map<String, Object>> entries = DB.queryForPrint("select fdtstatus, ftip from t_sca_calcreportentry where fid = 358003 order by fseq");
        assertEquals(List.of("5", "6", "3"), entries.stream().map(r -> r.get("fdtstatus")).collect(Collectors.toList()));
        assertTrue(((String) entries.get(2).get("ftip")).startsWith("java.lang.NullPointerException"));
    }

    @Test
    void storedBillsWithoutSourcesAndSourcesWithoutStoredBillsAreReported() {
        // Removing stored bill 357902 adds a finding for cost center 356002 next to the two for
        // 356001.
        DB.runScript(new StringReader("delete from t_cad_mfgfeebill where fid = 357902;"));
        List<Long> centers = check("sca_finishcalwizards", 358001L, 358003L, 350001L).getCheckDetailResult().stream()
                .map(CalcCheckDetailResultInfo::getCostCenter).sorted().collect(Collectors.toList());
        assertEquals(List.of(356001L, 356001L, 356002L), centers);
        // Reloads the seed data within this test to undo the deletion before the second scenario.
        seed();
        // Removes source bills 357101 and 357201 together with their entry rows, which raises the
        // finding count to three.
        DB.runScript(new StringReader("delete from t_ap_busbillentry where fid = 357101; delete from t_ap_busbill where fid = 357101;"
                + " delete from t_ap_finapbillentry where fid = 357201; delete from t_ap_finapbill where fid = 357201;"));
        SingleCalcCheckContext noSources = check("sca_finishcalwizards", 358001L, 358003L, 350001L);
        assertFalse(noSources.isPass());
        assertEquals(3, noSources.getCheckDetailResult().size());
    }

    /**
     * Each row gives a task type, the report header ID, a query for the recorded status, the
     * expected status, and the `from` part of a query that counts detail rows.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "cad_stdcalcnew | 358002 | select fcheckresult from t_cad_calccheckresult where fcalctaskrecordid = 358002 | 2 | t_cad_calccheckresultentry d join t_cad_calccheckresult h on h.fid = d.fid where h.fcalctaskrecordid = 358002",
        "sca_wipcalwizards | 358003 | select fdtstatus from t_sca_calcreportentry where fid = 358003 | 6 | t_sca_checkdetailentry d join t_sca_checkdetail h on h.fid = d.fid where h.forgid = 350400",
        "sca_differencecalcwizards | 358004 | select fresult from t_sca_restore_calcreportentry where fid = 358004 | 6 | t_sca_checkreportdetailentry d join t_sca_checkreportdetail h on h.fid = d.fid where h.forgid = 350400",
        "sca_factcostreduction | 358005 | select fresult from t_sca_reductreportentry where fid = 358005 | 6 | t_sca_reductcheckdetailentry d join t_sca_reductcheckdetail h on h.fid = d.fid where h.forgid = 350400",
        "aca_terminalcalwizards | 358006 | select fresult from t_aca_calcreportentry where fid = 358006 | 6 | t_aca_calcreportdetailentry d join t_aca_calcreportdetail h on h.fid = d.fid where h.forgid = 350400"
    })
    void resultIsRecordedForEachTaskType(String taskType, long reportId, String statusSql, String status, String details) {
        // The standard cost task type uses task record 358002; every other type uses 358001.
        boolean standard = "cad_stdcalcnew".equals(taskType);
        check(taskType, standard ? 358002L : 358001L, reportId, 350001L);
        assertEquals(status, one(statusSql));
        // Every task type is expected to write exactly two detail rows into its own detail table.
        assertEquals(2L, ((Number) one("select count(*) from " + details)).longValue());
        if ("sca_factcostreduction".equals(taskType)) {
            // Only the cost reduction check is expected to store currency 350002 on its detail
            // header.
            assertEquals(350002L, one("select fcurrencyid from t_sca_reductcheckdetail where forgid = 350400"));
        }
        if (standard) {
            // The standard task record ends at progress 100 and status 3. The other task types end
            // at progress 100 with status 2 and entry substatus 4, checked as one concatenated
            // string.
            assertEquals("100 3", one("select fprogress || ' ' || fstatus from t_cad_calctaskrecord where fid = 358002"));
        } else {
            assertEquals("100 2 4", one("select r.fprogress || ' ' || r.fstatus || ' ' || e.fsubstatus from t_sca_taskrecord r"
                    + " join t_sca_taskrecordentry e on e.fid = r.fid where r.fid = 358001"));
        }
    }
}
