/*
 * Tests both `importMatUse` overloads of `MatUseServiceImpl` against seeded issue bills and
 * existing material use rows. Each test starts from rows whose IDs lie between 370000 and 379999.
 * It compares the material use table as a sorted list of slash-joined strings from `rows()`. The
 * tests cover aggregation, replacement limited by app number, cost center and manufacturing org,
 * writing given rows, and failures that change nothing.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.macc.cad.servicehelper.MatUseServiceHelper;

class MatUseServiceImplTest {
    /**
     * The three manufacturing order entries that the seeded issue bills refer to.
     */
    private static final List<Long> ALL = Arrays.asList(370101L, 370102L, 370103L);
    private final MatUseServiceImpl service = new MatUseServiceImpl();

    // Bills of org 370001 (manuorg 370002 or 370003); 370034 is unaudited, 370035 of another org.
    @BeforeEach
    void seed() {
        // Existing rows 370051 (qty 99, "sca") and 370053 (qty 98, "aca") share order entry
        // 370101, so the app number decides which one is replaced. Row 370052 uses order entry
        // 370109, which lies outside every scope used here.
        DB.runScript(new StringReader("delete from t_im_mdc_mftproissueentry where fid between 370000 and 379999;"
                + "delete from t_im_mdc_mftproissue where fid between 370000 and 379999;"
                + "delete from t_cad_matusecollect where fmftorderentry between 370000 and 379999;"
                + "insert into t_im_mdc_mftproissue (fid, fbillno, forgid, fmanuorgid, fbillstatus) values"
                + " (370031, 'I1', 370001, 370002, 'C'), (370032, 'I2', 370001, 370002, 'C'),"
                + " (370033, 'I3', 370001, 370003, 'C'), (370034, 'I4', 370001, 370002, 'A'),"
                + " (370035, 'I5', 370004, 370002, 'C');"
                + "insert into t_im_mdc_mftproissueentry (fentryid, fid, fseq, fcostcenterid, fmaterialid, fqty,"
                + " fmftorderentry) values (370041, 370031, 1, 370011, 370021, 10, 370101),"
                + " (370042, 370031, 2, 370012, 370022, 40, 370102), (370043, 370032, 1, 370011, 370021, 5, 370101),"
                + " (370044, 370033, 1, 370012, 370021, 8, 370103), (370045, 370034, 1, 370011, 370021, 7, 370101),"
                + " (370046, 370035, 1, 370011, 370021, 3, 370101);"
                + "insert into t_cad_matusecollect (fid, forgid, fmanuorgid, fcostcenterid, fmaterialid, fqty,"
                + " fmftorderentry, fappnum) values (370051, 370001, 370002, 370011, 370021, 99, 370101, 'sca'),"
                + " (370052, 370001, 370002, 370011, 370021, 1, 370109, 'sca'),"
                + " (370053, 370001, 370002, 370011, 370021, 98, 370101, 'aca');"));
    }

    /**
     * Each row becomes `orderentry/org/manuorg/center/material/qty/appnum/period`, with qty shown
     * to one decimal place. Unset IDs appear as 0 and an unset app number appears as an empty
     * part. Sorting the strings gives a fixed order.
     */
    private static List<Object> rows() {
        return DB.queryForPrint("select concat_ws('/', fmftorderentry, forgid, fmanuorgid, fcostcenterid, fmaterialid,"
                + " cast(fqty as decimal(9, 1)), fappnum, fperiodid) r from t_cad_matusecollect"
                + " where fmftorderentry between 370000 and 379999 order by r").stream()
                .map(r -> r.get("r")).collect(Collectors.toList());
    }

    @Test
    void importsIssuedMaterialThroughHelperReplacingOnlyRowsOfItsApp() {
        // Order entry 370101 sums 10 + 5 = 15, leaving out the unaudited 7 and the 3 of another
        // org, and 370102 gives 40, so the count is 2. The old "sca" row with 99 is replaced,
        // while the "aca" row and the 370109 row stay.
        Map<String, String> result = MatUseServiceHelper.importMatUse(Arrays.asList(370101L, 370102L), 370001L,
                null, null, "sca", "cad_matusecollect", "p1");
        assertEquals("true", result.get("success"));
        assertEquals("2", result.get("count"));
        assertEquals(Arrays.asList("370101/370001/370002/370011/370021/15.0/sca/0",
                "370101/370001/370002/370011/370021/98.0/aca/0", "370102/370001/370002/370012/370022/40.0/sca/0",
                "370109/370001/370002/370011/370021/1.0/sca/0"), rows());
    }

    @Test
    void limitsReadAndReplaceToCostCentersAndManufacturingOrgs() {
        // Cost center 370012 limits the read to the issue lines of 40 and 8, so two rows are
        // saved. The row with 99 belongs to center 370011 and is neither deleted nor replaced.
        assertEquals("2", service.importMatUse(ALL, 370001L, Collections.singletonList(370012L), null, "sca",
                "cad_matusecollect", null).get("count"));
        // The earlier rows of cost center 370011 stay.
        List<Object> afterCenter = Arrays.asList("370101/370001/370002/370011/370021/98.0/aca/0",
                "370101/370001/370002/370011/370021/99.0/sca/0", "370102/370001/370002/370012/370022/40.0/sca/0",
                "370103/370001/370003/370012/370021/8.0/sca/0", "370109/370001/370002/370011/370021/1.0/sca/0");
        assertEquals(afterCenter, rows());
        // Only the row of manufacturing org 370003 is replaced; those of 370002 stay.
        assertEquals("1", service.importMatUse(ALL, 370001L, null, Collections.singletonList(370003L), "sca",
                "cad_matusecollect", null).get("count"));
        // Re-importing manufacturing org 370003 writes the same 8 for order entry 370103 that was
        // deleted, so the table looks unchanged.
        assertEquals(afterCenter, rows());
    }

    @Test
    void writesGivenRowsOfThePeriod() {
        // Fields left out of the map keep their defaults, and no app number is set, so the row
        // shows 0 for manufacturing org and cost center and an empty app number.
        Map<String, String> result = service.importMatUse(370201L, Collections.singletonList(Map.of("org", 370001L,
                "material", 370021L, "qty", new BigDecimal("2.5"), "mftorderentry", 370105L)), null, null, null);
        assertEquals("1", result.get("count"));
        assertTrue(rows().contains("370105/370001/0/0/370021/2.5//370201"));
    }

    @Test
    void failuresReportTheMessageAndWriteNothing() {
        List<Object> before = rows();
        // An unknown entity makes the bill path fail with count 0 and a message that names the
        // entity.
        Map<String, String> result = service.importMatUse(ALL, 370001L, null, null, "sca", "cad_nosuch", null);
        assertEquals(Arrays.asList("false", "0"), Arrays.asList(result.get("success"), result.get("count")));
        assertTrue(result.get("message").contains("cad_nosuch"));
        // An unknown field in a given row makes the row path fail as well.
        result = service.importMatUse(370201L, Collections.singletonList(Map.of("nosuchfield", 1)), null, null, null);
        assertEquals("false", result.get("success"));
        assertTrue(result.get("message").contains("nosuchfield"));
        // After both failures, the table still holds exactly the rows it had before.
        assertEquals(before, rows());
    }
}
