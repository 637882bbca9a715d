/*
 * Drives the three allocation form plug-ins through form and list views and turns what each view
 * recorded into printable text for the command runner. calcReportForm clicks each row link of a
 * calc report, calcReportList opens the report list and resolves its F7 choices to names, and
 * basicAllocForm opens a basic allocation bill and optionally runs one operation. Every form here
 * is opened under app id "sca".
 */
package kd.macc.cad.example;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.formplugin.feealloc.MfgAllocCalcReportEditPlugin;
import kd.macc.cad.formplugin.feealloc.MfgAllocCalcReportListPlugin;
import kd.macc.cad.formplugin.feealloc.MfgBasicAllocEditPlugin;

/** Opens the allocation forms on the stand-in form host and tells what the view showed. */
class Forms {

    /**
     * Builds the show parameter for an existing bill of the given form, always under app "sca".
     */
    private static BillShowParameter bill(String formId, long id) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(id);
        parameter.setAppId("sca");
        return parameter;
    }

    /** Each row's bill type name, and what clicking the row opens; a row without a bill number has no link to click. */
    static String calcReportForm(long reportId) {
        FormView view = new FormView(new MfgAllocCalcReportEditPlugin(), bill("cad_alloccalcreport", reportId)).open();
        StringBuilder out = new StringBuilder();
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < rows.size(); i++) {
            // Counting shown forms before the click lets the loop tell whether this row's click
            // opened a new one; forms opened for earlier rows stay in the list.
            int shownBefore = view.shownForms.size();
            String number = rows.get(i).getString("billnumber");
            // Rows with a null or blank number are not clicked, so they report "nothing".
            if (number != null && !number.isBlank()) {
                view.clickHyperLink("entryentity", i);
            }
            // Only the first form opened by this row's click is reported, read as a bill show
            // parameter.
            BillShowParameter shown = view.shownForms.size() > shownBefore ? (BillShowParameter) view.shownForms.get(shownBefore) : null;
            // A row numbered B1 whose click opened form F with pk 7 prints as "B1: <bill type>,
            // click opens F 7 in <show type>".
            out.append("\n  ").append(number).append(": ").append(rows.get(i).getString("billtype"))
                    .append(", click opens ").append(shown == null ? "nothing" : shown.getFormId() + " " + shown.getPkId()
                    + " in " + shown.getOpenStyle().getShowType());
        }
        return out.toString();
    }

    /** The filter defaults, sort and listed reports on entry, then the choices F7 offers. */
    static String calcReportList(String appnum, String org, String costAccount) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cad_alloccalcreport");
        parameter.setAppId("sca");
        parameter.setCustomParam("appnum", appnum);
        parameter.setCustomParam("org", org);
        parameter.setCustomParam("costAccount", costAccount);
        // The list view is given the org and costaccount filter columns, which the plug-in fills
        // in when it opens.
        ListView view = new ListView(new MfgAllocCalcReportListPlugin(), parameter, "org", "costaccount");
        view.open();
        List<String> reports = new ArrayList<>();
        // view.rows holds the listed report ids; each is loaded so its allocbillno is printed
        // instead.
        for (Object id : view.rows) {
            reports.add(BusinessDataServiceHelper.loadSingle(id, "cad_alloccalcreport").getString("allocbillno"));
        }
        // Default values are read after open, so they show what the plug-in set; openF7 gives the
        // filters each lookup applies, which names turns into readable rows.
        return "\n  org " + view.columns.get("org").getDefaultValues() + ", cost account "
                + view.columns.get("costaccount").getDefaultValues() + ", sort " + view.lastFilter.getOrderBy()
                + "\n  reports " + reports
                + "\n  F7 org " + names("bos_org", view.openF7("org").getQfilters())
                + "\n  F7 cost account " + names("bd_costaccount", view.openF7("costaccount").getQfilters());
    }

    private static List<String> names(String entity, List<QFilter> filters) {
        List<String> names = new ArrayList<>();
        // Rows are sorted by number, so the printed name list has a fixed order.
        for (DynamicObject row : BusinessDataServiceHelper.load(entity, "name", filters.toArray(new QFilter[0]), "number")) {
            names.add(row.getString("name"));
        }
        return names;
    }

    /** Opens the bill, runs the operation if given (answering yes to a confirmation) and tells what the view showed. */
    static String basicAllocForm(long billId, String operation) {
        // The view is opened before any operation, so what it records includes whatever the
        // plug-in did on open.
        FormView view = new FormView(new MfgBasicAllocEditPlugin(), bill("cad_basicalloc", billId)).open();
        if (operation != null) {
            view.invokeOperation(operation, OperateOption.create());
            // A pending confirmation is answered yes so the confirmed path of the operation runs
            // as well; without an operation nothing is answered.
            if (!view.confirmations.isEmpty()) {
                view.answerConfirm(MessageBoxResult.Yes);
            }
        }
        // The recorded lists and maps are printed as they stand, in their own toString form.
        return "\n  notifications " + view.notifications + "\n  confirmations (answered yes) " + view.confirmations
                + "\n  operations " + view.operations + "\n  visible " + view.visible + "\n  enabled " + view.enabled;
    }
}
