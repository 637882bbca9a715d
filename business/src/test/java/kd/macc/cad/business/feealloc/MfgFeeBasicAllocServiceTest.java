/*
 * Tests `MfgFeeBasicAllocService`. One case checks that `doAlloc` writes allocation entries for a
 * seeded bill; the other checks how `isBillHasData` matches rows by org, cost account, period,
 * allocation status and, when the factory option is on, cost center.
 */
package kd.macc.cad.business.feealloc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.output.MfgAllocResult;

class MfgFeeBasicAllocServiceTest {

    @Test
    void doAllocSplitsTheBillByTheDriver() throws Exception {
        // Only this test loads the allocation script; the second test deletes and inserts its own
        // rows instead.
        DB.runScript(new InputStreamReader(getClass().getResourceAsStream("/business-alloc.sql"), "UTF-8"));
        // The allocation runs as user 350099 taken from the request context, so the user ID is set
        // before the call.
        RequestContext.get().setUserId("350099");
        MfgAllocResult result = new MfgFeeBasicAllocService().doAlloc(Collections.singletonList(350051L), "sca");
        assertTrue(result.isSuccess(), result.getMessage());
        List<Map<String, Object>> rows = DB.queryForPrint("select fentrycostcenterid, fentryamount from t_cad_basicallocentry"
                + " where fid = 350051 order by fentrycostcenterid");
        assertEquals(2, rows.size());
        assertEquals(352002L, rows.get(0).get("fentrycostcenterid"));
        // Comparing with `compareTo` ignores scale, so a stored 300.00 still equals 300. The bill
        // is split into 300 for cost center 352002 and 700 for the other center.
        assertEquals(0, new BigDecimal("300").compareTo((BigDecimal) rows.get(0).get("fentryamount")));
        assertEquals(0, new BigDecimal("700").compareTo((BigDecimal) rows.get(1).get("fentryamount")));
        // After a successful allocation, the bill's allocation status becomes "1".
        assertEquals("1", DB.queryForPrint("select fallocstatus from t_cad_basicalloc where fid = 350051").get(0).get("fallocstatus"));
    }

    @Test
    void isBillHasDataMatchesPeriodStatusAndCenterField() {
        // Both rows share org 350100, cost account 350003 and period 350004. The `allocco` row has
        // beneficiary center 352002 and status "2"; the basic allocation row has center 351001 and
        // status "0".
        DB.runScript(new StringReader("delete from t_cad_mfgfeeallocco where fid = 350061; delete from t_cad_basicalloc where fid = 350062;"
                + "insert into t_cad_mfgfeeallocco (fid, forgid, fcostaccountid, fperiodid, fbenefcostcenterid, fallocstatus)"
                + " values (350061, 350100, 350003, 350004, 352002, '2');"
                + "insert into t_cad_basicalloc (fid, forgid, fcostaccountid, fperiodid, fcostcenterid, fallocstatus)"
                + " values (350062, 350100, 350003, 350004, 351001, '0');"));
        MfgFeeBasicAllocService service = new MfgFeeBasicAllocService();
        MfgFeeAllocImportParam param = new MfgFeeAllocImportParam();
        param.setOrg(350100L);
        param.setCostaccount(350003L);
        param.setPeriod(350004L);
        // Without a status argument, a row of any status matches; with one, the status must be
        // equal, so "0" finds nothing here.
        assertTrue(service.isBillHasData(param, "cad_mfgfeeallocco"));
        assertTrue(service.isBillHasData(param, "cad_mfgfeeallocco", "2"));
        assertFalse(service.isBillHasData(param, "cad_mfgfeeallocco", "0"));
        // With the factory option on, the centers apply. The `allocco` bill is matched on its
        // beneficiary center and the basic allocation on its own center, which is why 351001 finds
        // only the latter.
        param.setEnableFactory(true);
        param.setCostCenterIds(Collections.singletonList(351001L));
        assertFalse(service.isBillHasData(param, "cad_mfgfeeallocco"));
        assertTrue(service.isBillHasData(param, "cad_basicalloc", "0"));
        param.setCostCenterIds(Collections.singletonList(352002L));
        assertTrue(service.isBillHasData(param, "cad_mfgfeeallocco"));
        assertFalse(service.isBillHasData(param, "cad_basicalloc"));
        // A different period excludes every row even when the center matches.
        param.setPeriod(350001L);
        assertFalse(service.isBillHasData(param, "cad_mfgfeeallocco"));
    }
}
