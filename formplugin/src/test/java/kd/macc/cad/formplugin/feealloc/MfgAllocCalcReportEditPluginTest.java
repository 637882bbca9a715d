/*
 * Checks that opening a calc report bill fills each row's bill type name and that clicking a row's
 * link opens its source bill in a new tab for viewing. The seed script runs before every test, so
 * each test starts from the same rows.
 */
package kd.macc.cad.formplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;

class MfgAllocCalcReportEditPluginTest {

    /**
     * Also called by the other allocation plug-in tests, which reseed from the same forms.sql
     * resource.
     */
    static void seed() {
        DB.runScript(new InputStreamReader(MfgAllocCalcReportEditPluginTest.class.getResourceAsStream("/forms.sql"),
                StandardCharsets.UTF_8));
    }

    @BeforeEach
    void setUp() {
        seed();
    }

    @Test
    void rowsShowBillTypeNamesAndClicksOpenExistingSourceBills() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("cad_alloccalcreport");
        parameter.setPkId(360501L);
        parameter.setPageId("p");
        FormView view = new FormView(new MfgAllocCalcReportEditPlugin(), parameter).open();
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        // Seeded report 360501 has at least three rows; the third gets no bill type name.
        assertEquals("Completion report", rows.get(0).getString("billtype"));
        assertEquals("Resource use bill", rows.get(1).getString("billtype"));
        assertNull(rows.get(2).getString("billtype"));
        // After filling the rows the plug-in updates only the entry grid.
        assertEquals("[entryentity]", view.updatedKeys.toString());

        view.clickHyperLink("entryentity", 0);
        // Two clicks yield one shown form, so one of these rows opens nothing.
        view.clickHyperLink("entryentity", 1);
        assertEquals(1, view.shownForms.size());
        BillShowParameter shown = (BillShowParameter) view.shownForms.get(0);
        assertEquals("cad_factnedoutputbill", shown.getFormId());
        assertEquals(360601L, shown.getPkId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        // The new page id joins the parent page id "p" and the bill id 360601.
        assertEquals("p360601", shown.getPageId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
    }
}
