package kd.macc.cad.algox.mfgfee.helper;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.constants.AllocResultEnum;

import net.sf.json.JSONObject;

/**
 * Writes the allocation run report cad_allocreport: the header from the report JSON, one entry
 * per check item and one detail row per row of the DataSet given to an entry writer.
 */
public class MfgfeeAllocReportHelper {

    private static final String ENTITY = "cad_allocreport";
    private static final String[] HEADER_FIELDS = {"taskname", "org", "manuorg", "costaccount", "period", "currency", "status", "executor"};
    /**
     * Detail fields taken from the row column of the same name; id goes to srcbillid and
     * allocamount to amount.
     */
    private static final List<String> DETAIL_FIELDS = Arrays.asList("srcbillid", "manuorg", "costcenter", "benefcostcenter",
            "expenseitem", "costdriver", "costobject", "material", "amount", "value");

    public static Long initAllocReport(String reportParamJson, String appNum) {
        JSONObject param = JSONObject.fromObject(reportParamJson);
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        for (String field : HEADER_FIELDS) {
            report.set(field, param.get(field));
        }
        report.set("starttime", new Date(param.getLong("starttime")));
        report.set("detailinfo", param.optString("detailInfo"));
        report.set("appnum", appNum);
        SaveServiceHelper.save(new DynamicObject[]{report});
        return report.getLong("id");
    }

    /**
     * Writes the final status ("1" success, "3" failure) and the end time, and returns the
     * matching allocation result.
     */
    public static String writeReport(Long reportId, String reportParamJson, String status) {
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, ENTITY);
        report.set("status", status);
        report.set("endtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{report});
        return (AllocResultEnum.Success.getResult().equals(status) ? AllocResultEnum.Success : AllocResultEnum.Failure).getResult();
    }

    public static void writeReportEntry(Long reportId, String entryJson, DataSet rows) {
        writeEntry(reportId, entryJson, rows, null);
    }

    /**
     * Records the circular allocation check as failed, with the circular paths as details.
     */
    public static void writeReportEntry_BasicALloc(Long reportId, String entryJson, DataSet rows) {
        writeEntry(reportId, entryJson, rows, "2");
    }

    public static void writeInnerAllocReportEntry(Long reportId, String entryJson, DataSet rows) {
        writeEntry(reportId, entryJson, rows, null);
    }

    public static void writeReportEntryForMulStand(Long reportId, String entryJson, DataSet rows) {
        writeEntry(reportId, entryJson, rows, null);
    }

    /**
     * Appends one check item entry from the entry JSON; allocResult, when given, replaces its
     * allocresult. Each row of a copy of rows becomes a detail with the whole row in rowtext.
     */
    private static void writeEntry(Long reportId, String entryJson, DataSet rows, String allocResult) {
        JSONObject param = JSONObject.fromObject(entryJson);
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, ENTITY);
        DynamicObject entry = report.getDynamicObjectCollection("entryentity").addNew();
        entry.set("seq", param.optInt("seq"));
        entry.set("checkitem", param.optString("checkitem"));
        entry.set("checkdetail", param.optString("checkdetail"));
        entry.set("allocresult", allocResult == null ? param.optString("allocresult") : allocResult);
        entry.set("detailinfo", param.optString("detailInfo"));
        if (rows != null) {
            DynamicObjectCollection details = entry.getDynamicObjectCollection("detailentity");
            String[] names = rows.getRowMeta().getFieldNames();
            for (Row row : rows.copy()) {
                DynamicObject detail = details.addNew();
                StringBuilder rowText = new StringBuilder();
                for (String name : names) {
                    Object value = row.get(name);
                    rowText.append(rowText.length() == 0 ? "" : ",").append(name).append('=').append(value);
                    String field = "id".equalsIgnoreCase(name) ? "srcbillid" : "allocamount".equalsIgnoreCase(name) ? "amount" : name.toLowerCase();
                    if (value != null && DETAIL_FIELDS.contains(field)) {
                        detail.set(field, value);
                    }
                }
                detail.set("rowtext", rowText.toString());
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{report});
    }
}
