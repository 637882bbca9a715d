/*
 * Tests formula-based cost drivers, whose formulas combine other drivers' values with + - * / and
 * brackets. analyticFormula turns the text into a postfix list; doCalculateOnCostCenter and
 * doCalculateOnCostObject evaluate that list into DataSets with a value column per cost center or
 * cost object; the allocation runs then split amounts by those values. Each test starts from
 * formula.sql, and the values helper prints each row's key by its last two digits. Further cases
 * cover missing values, division by zero, nested and self-referencing formulas, and a disabled
 * driver inside an allocation.
 */
package kd.macc.cad.algox.utils;

import static kd.macc.cad.algox.DbRows.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.EmptyStackException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.macc.cad.algox.mfgfee.alloc.InnerAlloc;
import kd.macc.cad.algox.mfgfee.alloc.NotProdAlloc;
import kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper;

class FormulaUtilTest {

    /**
     * Org, cost account and period that every direct formula evaluation below runs for.
     */
    private static final Long ORG = 330100L;
    private static final Long ACCOUNT = 330011L;
    private static final Long PERIOD = 330001L;

    @BeforeEach
    void seed() throws Exception {
        DB.runScript(new InputStreamReader(getClass().getResourceAsStream("/formula.sql"), "UTF-8"));
        RequestContext.get().setUserId("330900");
    }

    @Test
    void nonProdAllocSplitsByACompoundDriverPerBeneficiary() {
        // 330081*2+330082 gives 7, 6 and 4 (no 330082 value on 330024).
        assertEquals("1", new NotProdAlloc().doNotProdAlloc(Collections.singletonList(330601L), "sca"));
        // Values 7 + 6 + 4 = 17 units share 1700 at 100 per unit; the header records compound
        // driver 330085 and status 1.
        assertEquals("330022,7,700;330023,6,600;330024,4,400;", rows("select fbenefcostcenterid,fallocvalue,fallocamt "
                + "from t_cad_nonprodallocentry where fid = 330601 order by fbenefcostcenterid"));
        assertEquals("1,330085;", rows("select fallocstatus,fcostdriverid from t_cad_nonprodalloc where fid = 330601"));
    }

    @Test
    void innerAllocSplitsByACompoundDriverPerCostObjectAndWritesTheSteps() {
        // 330083*330087: hours times the weight of each cost object's material, 2*30 and 4*10.
        assertEquals("1", new InnerAlloc().doInnerAlloc(Collections.singletonList(330701L), "sca"));
        // Cost object 330041 gets 2 * 30 = 60 and 330042 gets 4 * 10 = 40, so the bill splits 600
        // and 400.
        assertEquals("330041,330031,60,600;330042,330032,40,400;", rows("select fcostobjectid,fmaterialid,fallocvalue,"
                + "fallocamt from t_cad_mfgfeealloccoentry where fid = 330701 order by fcostobjectid"));
        // For each cost object the report lists one line per operand with its source bill number
        // and value, then a line without a bill holding the result and the calculation text.
        String steps = "330041,DIY73,2,;330041,DIY77,30,;330041,,60,2 * 30 = 60;330042,DIY73,4,;330042,DIY77,10,;330042,,40,4 * 10 = 40;";
        // The same steps are checked twice: under the report of compound driver 330088 flagged as
        // calculation data, and under allocation bill 330701 itself.
        assertEquals(steps, rows("select e.fcostobjectid,e.fbillnumber,e.fallocvalue,e.fcalcresult from t_cad_alloccreportentry e "
                + "join t_cad_alloccalcreport r on r.fid = e.fid where r.forgid = 330100 and r.fcostdriverid = 330088 "
                + "and r.fiscalcdata = '1' order by e.fcostobjectid,e.fseq"));
        assertEquals(steps, rows("select fcostobjectid,fbillnumber,fallocvalue,fcalcresult from t_cad_alloccreportentry "
                + "where fid = 330701 order by fcostobjectid,fseq"));
    }

    @Test
    void costCenterOperatorsConstantsMissingValuesAndDivisionByZero() {
        // A missing value counts 0 in a sum, keeps the left value in a difference and drops the center in * and /;
        // 339999 names no driver and is a number; 330094 is read from resource use.
        String[][] cases = {{"330081+330082", "22=6;23=3;24=2;"}, {"330081-330082", "22=-4;23=3;24=2;"},
            {"330081*330082", "22=5;23=0;"}, {"330081/330082", "22=0.2;23=0;"}, {"2*330081-1", "22=1;23=5;24=3;"},
            {"12/330081", "22=12;23=4;24=6;"}, {"330081/0", "22=0;23=0;24=0;"},
            {"330081+339999", "22=340000;23=340002;24=340001;"}, {"330081+330094", "22=11;23=3;24=2;"}};
        // Each case is asserted with its formula as message. Center 22 has 330081 = 1 and 330082 =
        // 5, so 2*330081-1 gives 1 and 12/330081 gives 12; on 23 330082 is 0, so the product is 0
        // and the quotient 3/0 comes out as 0.
        for (String[] c : cases) {
            assertEquals(c[1], values(FormulaUtil.doCalculateOnCostCenter(FormulaUtil.analyticFormula(c[0]), ORG, ACCOUNT,
                    PERIOD, "sca", false), "benefcostcenter"), c[0]);
        }
    }

    @Test
    void costObjectOperatorsConstantsMissingValuesAndDivisionByZero() {
        // A sum with a missing value is null and comes out as 0; a number (339999 names no driver) cannot be added.
        String[][] cases = {{"330083+330084", "41=10;42=0;"}, {"330083-330084", "41=-6;42=4;"}, {"330083*330084", "41=16;"},
            {"330083/330084", "41=0.25;"}, {"3*330083", "41=6;42=12;"}, {"330083/0", "41=0;42=0;"}, {"330083+339999", ""},
            {"2*3*330083", "41=12;42=24;"}, {"12/330083", "41=6;42=3;"}};
        // Cost object 41 has 330083 = 2 and 330084 = 8, giving 10, -6, 16 and 0.25; 42 has only
        // 330083 = 4, so its sum shows 0, its difference 4, and it drops out of * and /. Adding
        // the constant yields an empty result.
        for (String[] c : cases) {
            assertEquals(c[1], values(FormulaUtil.doCalculateOnCostObject(330099L, FormulaUtil.analyticFormula(c[0]), ORG,
                    ACCOUNT, PERIOD, "sca", false), "costobject"), c[0]);
        }
        // Cost-center-level allocations read the cost-object values summed per cost center.
        assertEquals("21=100;", values(new MfgfeeAllocHelper().getComplexValueNotDiy(ORG, ACCOUNT, PERIOD, "sca",
                Collections.singletonList(330088L), false), "costcenter"));
    }

    @Test
    void materialDriversAddPerMaterialAndAuxiliaryProperty() {
        // Material 330031 under auxiliary properties 330301 (30 + 5, cost object 41) and 330302 (20 + 7, cost object 42).
        DB.runScript(new StringReader("insert into t_cad_costdriver (fid, fnumber, fstatus, fenable, fappnum, fallocclass) values"
                + " (330096, 'D96', 'C', '1', 'sca', 'MATERIAL');"
                + " insert into t_sca_diycostdriver (fid, fbillno, forgid, fcostaccountid, fcostcenterid, fcostdriverid, fappnum,"
                + " feffectperiodid, feffectdate, fexpdate) values (330078, 'DIY78', 330100, 330011, 330021, 330096, 'sca', 330001,"
                + " '2026-01-01 00:00:00', '2027-01-01 00:00:00');"
                + " update t_sca_diycostdriverentry set fmatauxptyid = 330301 where fentryid = 330771;"
                + " insert into t_sca_diycostdriverentry (fentryid, fid, fseq, fbenefcostcenterid, fcostobjectid, fmatnumid, fmatauxptyid,"
                + " fentryqty) values (330773, 330077, 3, 0, 0, 330031, 330302, 20), (330781, 330078, 1, 0, 0, 330031, 330301, 5),"
                + " (330782, 330078, 2, 0, 0, 330031, 330302, 7);"
                + " update t_cad_costobject set fauxptyid = 330301 where fid = 330041;"
                + " update t_cad_costobject set fmaterialid = 330031, fauxptyid = 330302 where fid = 330042;"));
        // With 330083 at 2 and 4: (30 + 5) * 2 = 70 for 41 and (20 + 7) * 4 = 108 for 42.
        assertEquals("41=70;42=108;", values(FormulaUtil.doCalculateOnCostObject(330099L,
                FormulaUtil.analyticFormula("(330087+330096)*330083"), ORG, ACCOUNT, PERIOD, "sca", false), "costobject"));
    }

    @Test
    void formulasThatCannotBeParsedNestOrNameADisabledDriver() {
        // Operands keep their order and each operator follows its operands, so the bracketed sum
        // comes before the multiplication.
        assertEquals(Arrays.asList("330081", "2", "330082", "+", "*"), FormulaUtil.analyticFormula("330081 * (2+330082)"));
        assertNull(FormulaUtil.analyticFormula("330081+330082)"));
        // An unmatched bracket gives no postfix list, so the driver gets no values.
        assertNull(new MfgfeeAllocHelper().getComplexValueDiy(ORG, ACCOUNT, PERIOD, "sca", Collections.singletonList(330095L),
                "COSTCENTER", false));
        // A trailing operator still parses, but evaluation fails with EmptyStackException,
        // java.util's error for popping an empty stack.
        assertThrows(EmptyStackException.class, () -> FormulaUtil.doCalculateOnCostCenter(FormulaUtil.analyticFormula("330081+"),
                ORG, ACCOUNT, PERIOD, "sca", false));
        // getCompleteFormula puts driver 330085's own formula in brackets in its place, so
        // 330085*3 becomes (330081*2+330082)*3.
        assertEquals("(330081*2+330082)*3", FormulaUtil.getCompleteFormula("330085*3", "K86", "Nested", 330086L));
        // A formula naming its own driver 330089 throws a KDBizException whose message starts with
        // the number and name in braces.
        assertTrue(assertThrows(KDBizException.class, () -> FormulaUtil.getCompleteFormula("330089+1", "K89", "Self", 330089L))
                .getMessage().startsWith("{K89/Self}"));
        // Inner allocation goes on without compound values and reports the disabled driver of 330090 as item 3.
        assertEquals("1", new InnerAlloc().doInnerAlloc(Collections.singletonList(330702L), "sca"));
        // Entry 3 has result 2 and its check detail starts with the driver's number and name in
        // braces.
        assertTrue(rows("select e.fallocresult,e.fcheckdetail from t_cad_allocreportentry e join t_cad_allocreport r "
                + "on r.fid = e.fid where r.forgid = 330200 and e.fseq = 3").startsWith("2,{K90/Disabled}"));
    }

    private static String values(DataSet ds, String key) {
        StringBuilder sb = new StringBuilder();
        // Rows come sorted by key, each key printed modulo 100 (330022 as 22), and values without
        // trailing zeros, so 0.2000 prints as 0.2.
        for (Row row : ds.orderBy(new String[] {key})) {
            sb.append(row.getLong(key) % 100).append('=').append(row.getBigDecimal("value").stripTrailingZeros().toPlainString()).append(';');
        }
        return sb.toString();
    }
}
