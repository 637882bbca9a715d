/*
 * Exercises the basic allocation bill plug-in through a form view: allocation when an unallocated
 * bill is opened, the allocation operation, confirm and unconfirm guarded by downstream bills, and
 * which fields are shown or enabled for the bill's source type and multi-factory setting. Each
 * test reseeds the tables and runs as user 360099. Some tests change rows with direct SQL between
 * operations to steer the plug-in's checks.
 */
package kd.macc.cad.formplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.db.DB;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;

class MfgBasicAllocEditPluginTest {

    @BeforeEach
    void setUp() {
        MfgAllocCalcReportEditPluginTest.seed();
        // All operations in these tests run under this user id.
        RequestContext.get().setUserId("360099");
    }

    /**
     * Opens a basic allocation bill by id under the given app and status; a null id with ADDNEW
     * opens a new bill.
     */
    private static FormView open(Long billId, String appId, OperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("cad_basicalloc");
        parameter.setPkId(billId);
        parameter.setAppId(appId);
        parameter.setStatus(status);
        return new FormView(new MfgBasicAllocEditPlugin(), parameter).open();
    }

    private static void sql(String sql) {
        DB.runScript(new StringReader(sql));
    }

    @Test
    void unallocatedBillIsAllocatedOnceWhenOpened() {
        // Bill 360051 is seeded unallocated, so opening it allocates it once, writes two entry
        // rows and sets allocstatus to "1".
        FormView view = open(360051L, "sca", OperationStatus.EDIT);
        assertEquals(1, view.notifications.size());
        assertTrue(view.notifications.get(0).startsWith("success: "), view.notifications.toString());
        assertEquals("1", view.getModel().getDataEntity().getString("allocstatus"));
        assertEquals(2, DB.queryForPrint("select fentryid from t_cad_basicallocentry where fid = 360051").size());
        assertEquals("{tabap=false, advconap2=true, expenseitem=true, costdriver=true, productgroup=false, manuorg=false}",
                view.visible.toString());
    }

    @Test
    void newBillSkipsBindingAndTheAllocationOperationAllocatesAndRefreshes() {
        // A new bill records no operations and only hides productgroup.
        FormView created = open(null, "sca", OperationStatus.ADDNEW);
        assertEquals("{productgroup=false}", created.visible.toString());
        assertEquals("[]", created.operations.toString());

        // Under app "aca", bill 360053 is not allocated on open; the explicit operation ends in an
        // error notification, refreshes twice and still writes an allocation report for org
        // 360200.
        FormView view = open(360053L, "aca", OperationStatus.EDIT);
        assertEquals("[]", view.notifications.toString());
        view.invokeOperation("allocation", OperateOption.create());
        assertEquals(1, view.notifications.size());
        assertTrue(view.notifications.get(0).startsWith("error: "), view.notifications.toString());
        assertEquals("[allocation, refresh, refresh]", view.operations.toString());
        assertFalse(DB.queryForPrint("select fid from t_cad_allocreport where forgid = 360200").isEmpty());
    }

    @Test
    void unconfirmIsRefusedAskedOrDoneByTheDownstreamBills() {
        FormView view = open(360052L, "sca", OperationStatus.EDIT);
        // The first attempt is refused with one notification, and no operation runs.
        view.invokeOperation("op_unconfirm", OperateOption.create());
        assertEquals(1, view.notifications.size());
        assertEquals("[]", view.operations.toString());

        // With downstream bill 360061 marked allocated, unconfirm asks for confirmation and runs
        // only after yes, followed by a refresh.
        sql("update t_cad_mfgfeeallocco set fallocstatus = '1' where fid = 360061");
        view.invokeOperation("op_unconfirm", OperateOption.create());
        assertEquals(1, view.confirmations.size());
        assertEquals("[]", view.operations.toString());
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("[op_unconfirm, refresh]", view.operations.toString());

        // Once that bill is deleted, unconfirm and confirm run directly, each followed by a
        // refresh, and no further confirmation is raised.
        sql("delete from t_cad_mfgfeeallocco where fid = 360061");
        view.invokeOperation("op_unconfirm", OperateOption.create());
        view.invokeOperation("op_confirm", OperateOption.create());
        assertEquals(1, view.confirmations.size());
        assertEquals("[op_unconfirm, refresh, op_unconfirm, refresh, op_confirm, refresh]", view.operations.toString());
    }

    @Test
    void sourceTypeBAndMultiFactoryAccountShowManuorgAndLimitUnconfirmToItsCenters() {
        FormView view = open(360053L, "aca", OperationStatus.EDIT);
        // Source type B with a multi-factory account shows manuorg and tabap and hides advconap2,
        // expenseitem and costdriver.
        assertEquals("{tabap=true, advconap2=false, expenseitem=false, costdriver=false, manuorg=true}", view.visible.toString());
        assertEquals("{expenseitem=true, costdriver=true}", view.enabled.toString());
        // Here unconfirm asks for confirmation and gives no notification.
        view.invokeOperation("op_unconfirm", OperateOption.create());
        assertEquals("[]", view.notifications.toString());
        assertEquals(1, view.confirmations.size());
    }
}
