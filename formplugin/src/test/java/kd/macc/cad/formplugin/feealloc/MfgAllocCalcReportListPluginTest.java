/*
 * Checks how the calc report list filters and sorts: the org and cost account passed as custom
 * parameters decide the first listing, later refreshes follow the filter columns' selection, and
 * the alloctime desc sort is added after any sort set on the view. It also checks which orgs and
 * cost accounts the F7 lookups offer.
 */
package kd.macc.cad.formplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class MfgAllocCalcReportListPluginTest {

    @BeforeEach
    void setUp() {
        MfgAllocCalcReportEditPluginTest.seed();
    }

    /**
     * Builds a list view over the org and costaccount filter columns, with the three values as
     * custom parameters; any of them may be null.
     */
    private static ListView list(String appnum, String org, String costAccount) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cad_alloccalcreport");
        parameter.setAppId("sca");
        parameter.setCustomParam("appnum", appnum);
        parameter.setCustomParam("org", org);
        parameter.setCustomParam("costAccount", costAccount);
        return new ListView(new MfgAllocCalcReportListPlugin(), parameter, "org", "costaccount");
    }

    /**
     * Resolves the F7 filters to the matching ids, sorted by id, so they can be compared as text.
     */
    private static List<Object> ids(String entity, List<QFilter> filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(entity, "id", filters.toArray(new QFilter[0]), "id")) {
            ids.add(row.get("id"));
        }
        return ids;
    }

    @Test
    void listsReportsOfThePassedInOrgAndAccountFirstAndOfTheSelectionAfterwards() {
        ListView view = list("sca", "360200", "360005");
        view.open();
        // On first open only report 360505 matches org 360200 and account 360005.
        assertEquals("[360505]", view.rows.toString());
        assertEquals("alloctime desc", view.lastFilter.getOrderBy());

        // After a refresh the passed-in values no longer apply: the org column defaults to 360100,
        // and that org's reports are listed newest alloctime first.
        view.refresh();
        assertEquals("[360100]", view.columns.get("org").getDefaultValues().toString());
        assertEquals("[360504, 360501]", view.rows.toString());

        // Selecting org 360200 rebuilds the cost account choices, and the column defaults to the
        // first of them, 360004.
        view.select("org", "360200");
        view.refresh();
        assertEquals("[360004]", view.columns.get("costaccount").getDefaultValues().toString());
        assertEquals("[360506]", view.rows.toString());
        assertEquals("[360200]", ids("bos_org", view.openF7("org").getQfilters()).toString());
        // The cost accounts enabled for 360200 are 360004 and 360005.
        assertEquals("[360004, 360005]", ids("bd_costaccount", view.openF7("costaccount").getQfilters()).toString());
    }

    @Test
    void withoutParametersEveryAppIsListedAndAllocTimeSortsLast() {
        ListView view = list(null, null, null);
        // A sort set on the view is kept ahead of the alloctime sort the plug-in adds.
        view.orderBy = "allocbillno asc";
        view.open();
        assertEquals("allocbillno asc,alloctime desc", view.lastFilter.getOrderBy());
        // With no app number, reports from every app are listed.
        assertEquals("[360504, 360501, 360503]", view.rows.toString());
    }
}
