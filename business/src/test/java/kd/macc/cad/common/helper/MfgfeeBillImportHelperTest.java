/*
 * Tests `MfgfeeBillImportHelper.importMfgFeeBillBySys` for org 350200 and cost account 350203
 * against data loaded from `business-collect.sql`. Each collect either stores fee bills or, in
 * "check" mode, returns them in the parameter map without saving. The tests cover repeated
 * collecting and the manufacturing org and cost center limits.
 */
package kd.macc.cad.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

class MfgfeeBillImportHelperTest {

    /**
     * Lists the stored fee bills of org 350200 in a fixed order so runs can be compared row by
     * row.
     */
    private static final String STORED = "select fsrcbilltype, fcostcenterid, fexpenseitemid, ftotalamount from t_cad_mfgfeebill"
            + " where forgid = 350200 order by fsrcbilltype";

    @BeforeEach
    void seed() throws Exception {
        DB.runScript(new InputStreamReader(getClass().getResourceAsStream("/business-collect.sql"), "UTF-8"));
    }

    /**
     * The map key "350203" is the cost account ID and its value is the period, 350001, as the
     * result check below shows. The map is returned so callers can read the "checkResult" entry
     * the helper puts there.
     */
    private static Map<String, Object> collect(List<Object> costCenterIds, Long manuOrgId, String operation) {
        Map<String, Object> param = new HashMap<>();
        param.put("350203", 350001L);
        param.put("manuorg", manuOrgId);
        param.put("appnum", "sca");
        param.put("operation", operation);
        MfgfeeBillImportHelper.importMfgFeeBillBySys(350200L, Collections.singleton(350203L), costCenterIds, param);
        return param;
    }

    @Test
    void collectReplacesTheEarlierCollectedBills() {
        // Collecting twice still leaves four bills rather than eight, so the second run replaces
        // what the first stored.
        collect(new ArrayList<>(), null, null);
        collect(new ArrayList<>(), null, null);
        List<String> rows = DB.queryForPrint(STORED).stream().map(r -> r.get("fsrcbilltype") + " " + r.get("fcostcenterid") + " "
                + r.get("fexpenseitemid") + " " + ((BigDecimal) r.get("ftotalamount")).stripTrailingZeros().toPlainString())
                .collect(Collectors.toList());
        assertEquals(List.of("AP_BUS 354001 350011 800", "AP_FI 354002 350012 1200", "MANUAL 354001 350012 60",
                "VOUCHER 354002 350011 40"), rows);
    }

    @Test
    void checkModeSavesNothingAndHonoursManuOrgAndCostCenters() {
        List<Map<String, Object>> before = DB.queryForPrint(STORED);
        // Check mode is expected to return three bills and to leave the stored rows identical to
        // the snapshot taken before.
        List<DynamicObject> all = (List<DynamicObject>) collect(new ArrayList<>(), 0L, "check").get("checkResult");
        assertEquals(before, DB.queryForPrint(STORED));
        assertEquals(3, all.size());
        DynamicObject first = all.get(0);
        // The first result carries org 350200, cost account 350203, period 350001, center 354001,
        // expense item 350011 and source type AP_BUS, with amount 800.
        assertEquals("350200@350203@350001@354001@350011AP_BUS", first.getString("org.id") + "@" + first.getString("costaccount.id")
                + "@" + first.getString("period") + "@" + first.getString("costcenter") + "@" + first.getString("expenseitem")
                + first.getString("srcbilltype"));
        assertEquals(0, new BigDecimal("800").compareTo(first.getBigDecimal("totalamount")));
        // Limiting to manufacturing org 350300 keeps only the AP_FI bill.
        List<DynamicObject> factory = (List<DynamicObject>) collect(new ArrayList<>(), 350300L, "check").get("checkResult");
        assertEquals("AP_FI", factory.get(0).getString("srcbilltype"));
        assertEquals(1, factory.size());
        // Limiting to cost center 354002 keeps the AP_FI and VOUCHER bills, in that order.
        List<DynamicObject> center = (List<DynamicObject>) collect(new ArrayList<>(List.of(354002L)), null, "check").get("checkResult");
        assertEquals(List.of("AP_FI", "VOUCHER"), center.stream().map(b -> b.getString("srcbilltype")).collect(Collectors.toList()));
    }
}
