/*
 * Fills a material use entity either from audited production material issue bills or from rows the
 * caller gives, and reports each outcome as a string map with success, count and message. The bill
 * path builds one filter scope with `scope()`. It reads and sums issue quantities within that
 * scope. Then, in one transaction, it deletes the earlier rows of the same scope and app number
 * and saves the new ones. The row path copies the given maps into new records stamped with a
 * period and saves them without deleting anything. Both overloads catch runtime exceptions and
 * return them as a failed result instead of throwing.
 */
package kd.macc.cad.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.mservice.api.MatUseService;

/**
 * Material use import: from the production material issue bills, or from rows the caller gives.
 */
public class MatUseServiceImpl implements MatUseService {

    /**
     * Serves as both the grouping columns of the issue query and the field names copied onto each
     * new row, so every name must match a query alias and a field of the target entity.
     */
    private static final String[] KEYS = {"org", "manuorg", "costcenter", "material", "mftorderentry"};

    @Override
    public Map<String, String> importMatUse(List<Long> mftOrderEntryIds, Long acctOrg, List<Long> costCenters,
            List<Long> manuOrgIds, String appNum, String entityId, String progressId) {
        try {
            // The header status must be "C", so issue bills in other statuses add no quantity; in
            // the tests, bill 370034 in status "A" is skipped.
            QFilter filter = scope("billentry.", mftOrderEntryIds, acctOrg, costCenters, manuOrgIds)
                    .and("billstatus", "=", "C");
            // Summing per distinct key means several issue lines become one row; for example,
            // lines of 10 and 5 for order entry 370101, cost center 370011 and material 370021
            // give a single row with qty 15.
            DataSet issued = QueryServiceHelper.queryDataSet("MatUseServiceImpl.importMatUse", "im_mdc_mftproissue",
                    "org, manuorg, billentry.costcenter costcenter, billentry.material material, "
                            + "billentry.mftorderentry mftorderentry, billentry.qty qty", filter.toArray(), null)
                    .groupBy(KEYS).sum("qty").finish();
            List<DynamicObject> rows = new ArrayList<>();
            for (Row issue : issued) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entityId);
                for (String key : KEYS) {
                    row.set(key, issue.get(key));
                }
                row.set("qty", issue.get("qty"));
                row.set("appnum", appNum);
                rows.add(row);
            }
            // The delete and the save share one transaction, so a failed save rolls back the
            // deletion and the earlier rows stay as they were.
            TXHandle tx = TX.required();
            try {
                // Uses an empty prefix because the material use entity holds these fields at its
                // top level. The app number condition keeps rows of other apps, such as "aca",
                // from being replaced.
                DeleteServiceHelper.delete(entityId, scope("", mftOrderEntryIds, acctOrg, costCenters, manuOrgIds)
                        .and("appnum", "=", appNum).toArray());
                return save(rows);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            } finally {
                tx.close();
            }
        } catch (RuntimeException e) {
            // Turns any runtime failure into success "false" and count 0, including an unknown
            // entity ID raised while building rows; the message is the exception's own text.
            return result(false, 0, e.getMessage());
        }
    }

    /** The import's scope; entry is the path prefix of the entry fields ("" on the material use rows). */
    private static QFilter scope(String entry, List<Long> mftOrderEntryIds, Long acctOrg, List<Long> costCenters,
            List<Long> manuOrgIds) {
        // The accounting org and the order entries always restrict the scope. `manuorg` takes no
        // prefix because it sits on the bill header and on the material use row alike.
        QFilter filter = new QFilter("org", "=", acctOrg).and(entry + "mftorderentry", "in", mftOrderEntryIds);
        // An empty or null list leaves that dimension unrestricted, so rows of every cost center
        // or manufacturing org in the scope are read and replaced.
        if (!CadEmptyUtils.isEmpty(costCenters)) {
            filter.and(entry + "costcenter", "in", costCenters);
        }
        if (!CadEmptyUtils.isEmpty(manuOrgIds)) {
            filter.and("manuorg", "in", manuOrgIds);
        }
        return filter;
    }

    /**
     * Writes the given rows into `cad_matusecollect` as new records. Each map's keys must be field
     * names of that entity, and an unknown key makes the call fail.
     */
    @Override
    public Map<String, String> importMatUse(Long periodId, List<Map<String, Object>> docData, String fileName,
            String errorrptpath, String operator) {
        try {
            List<DynamicObject> rows = new ArrayList<>();
            for (Map<String, Object> data : docData) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("cad_matusecollect");
                data.forEach(row::set);
                // Set after the copy, so the period argument overrides any "period" key in a map.
                row.set("period", periodId);
                rows.add(row);
            }
            return save(rows);
        } catch (RuntimeException e) {
            return result(false, 0, e.getMessage());
        }
    }

    /**
     * The count is the number of rows passed in, so an empty list still gives success with count
     * 0.
     */
    private static Map<String, String> save(List<DynamicObject> rows) {
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return result(true, rows.size(), "");
    }

    /**
     * Every value is a string: the flag becomes "true" or "false" and the count is written in
     * decimal.
     */
    private static Map<String, String> result(boolean success, int count, String message) {
        Map<String, String> result = new HashMap<>();
        result.put("success", String.valueOf(success));
        result.put("count", String.valueOf(count));
        result.put("message", message);
        return result;
    }
}
