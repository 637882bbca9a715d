/*
 * Rebuilds the system-collected fee bills of a calculation org. For each cost account a
 * CollConifgParam is built from param and passed to collect, which reads the three source entities
 * within the period's dates and folds their entry rows into one new bill per key. With operation
 * check the bills are handed back in param; otherwise one transaction deletes the earlier bills of
 * the same scope and source types and saves the new ones. scopeFilter serves both steps, once
 * against source entries and once against fee bills.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.business.config.engine.CollConifgParam;

/**
 * The system fee collection: sums the audited source bills of the period into cad_mfgfeebill rows
 * per org, cost account, period, manufacturing org, cost center, expense item and source type.
 */
public class MfgfeeBillImportHelper {

    /**
     * Parallel arrays: SRC_BILL_TYPES[i] is the srcbilltype written for rows of SRC_ENTITIES[i],
     * and the same three types bound the delete, so bills of other source types are not deleted.
     */
    private static final String[] SRC_BILL_TYPES = {"AP_BUS", "AP_FI", "VOUCHER"};
    private static final String[] SRC_ENTITIES = {"ap_busbill", "ap_finapbill", "gl_voucher"};

    // The period of each cost account is under String.valueOf(costAccountId). With operation
    // "check" the rows are put under "checkResult" unsaved, otherwise they replace the earlier ones.
    public static void importMfgFeeBillBySys(Long orgId, Set<Long> costAccountIds, List<Object> costCenterIds, Map<String, Object> param) {
        Long manuOrgId = (Long) param.get("manuorg");
        List<CollConifgParam> configs = new ArrayList<>();
        List<DynamicObject> bills = new ArrayList<>();
        for (Long costAccountId : costAccountIds) {
            CollConifgParam config = new CollConifgParam();
            config.setCalOrgId(orgId);
            config.setCostAccountId(costAccountId);
            config.setCurPeriodId((Long) param.get(String.valueOf(costAccountId)));
            config.setAppnum((String) param.get("appnum"));
            // A missing or 0 manufacturing org leaves manuOrgIds null, so no manufacturing org
            // filter applies; an empty center list likewise adds no center filter.
            if (manuOrgId != null && manuOrgId != 0L) {
                config.setManuOrgIds(new Long[]{manuOrgId});
            }
            if (!costCenterIds.isEmpty()) {
                config.setCostCenterIds(costCenterIds.toArray(new Long[0]));
            }
            configs.add(config);
            // All cost accounts are collected before anything is deleted, so a failing query
            // leaves the stored bills as they were.
            bills.addAll(collect(config));
        }
        if ("check".equals(param.get("operation"))) {
            param.put("checkResult", bills);
            return;
        }
        // Deletes and save share one required transaction; a runtime failure marks it for rollback
        // and is rethrown, so the deletes do not persist without the save.
        TXHandle tx = TX.required();
        try {
            for (CollConifgParam config : configs) {
                // An empty prefix filters the fee bill's own costcenter field, while collect
                // filters the source entries' entry.costcenter.
                QFilter filter = scopeFilter(config, "");
                filter.and(new QFilter("costaccount", "=", config.getCostAccountId()));
                filter.and(new QFilter("period", "=", config.getCurPeriodId()));
                filter.and(new QFilter("srcbilltype", "in", SRC_BILL_TYPES));
                filter.and(new QFilter("appnum", "=", config.getAppnum()));
                DeleteServiceHelper.delete("cad_mfgfeebill", filter.toArray());
            }
            SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        } catch (RuntimeException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
    }

    private static List<DynamicObject> collect(CollConifgParam config) {
        // The period's begin and end dates bound bizdate inclusively at both ends.
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate",
                new QFilter("id", "=", config.getCurPeriodId()).toArray());
        QFilter filter = scopeFilter(config, "entry.");
        filter.and(new QFilter("billstatus", "=", "C"));
        filter.and(new QFilter("bizdate", ">=", period.getDate("begindate")));
        filter.and(new QFilter("bizdate", "<=", period.getDate("enddate")));
        // LinkedHashMap keeps the bills in the order their keys first appear, source type by
        // source type.
        Map<String, DynamicObject> bills = new LinkedHashMap<>();
        for (int i = 0; i < SRC_ENTITIES.length; i++) {
            String srcBillType = SRC_BILL_TYPES[i];
            for (DynamicObject row : QueryServiceHelper.query(SRC_ENTITIES[i], "manuorg,currency,entry.costcenter costcenter,entry.expenseitem expenseitem,entry.amount amount", filter.toArray())) {
                // Currency is not in the key: AP_BUS@10@20@30 gathers every AP_BUS row of
                // manufacturing org 10, center 20 and item 30, and the bill takes the currency of
                // the first such row.
                String key = srcBillType + "@" + row.getLong("manuorg") + "@" + row.getLong("costcenter") + "@" + row.getLong("expenseitem");
                DynamicObject bill = bills.computeIfAbsent(key, k -> newBill(config, srcBillType, row));
                // Each row's amount is added to the running total of its bill.
                bill.set("totalamount", bill.getBigDecimal("totalamount").add(row.getBigDecimal("amount")));
            }
        }
        return new ArrayList<>(bills.values());
    }

    private static QFilter scopeFilter(CollConifgParam config, String entryPrefix) {
        QFilter filter = new QFilter("org", "=", config.getCalOrgId());
        if (config.getManuOrgIds() != null) {
            filter.and(new QFilter("manuorg", "in", config.getManuOrgIds()));
        }
        if (config.getCostCenterIds() != null) {
            filter.and(new QFilter(entryPrefix + "costcenter", "in", config.getCostCenterIds()));
        }
        return filter;
    }

    private static DynamicObject newBill(CollConifgParam config, String srcBillType, DynamicObject row) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cad_mfgfeebill");
        bill.set("org", config.getCalOrgId());
        bill.set("costaccount", config.getCostAccountId());
        bill.set("period", config.getCurPeriodId());
        bill.set("manuorg", row.getLong("manuorg"));
        bill.set("currency", row.getLong("currency"));
        bill.set("costcenter", row.getLong("costcenter"));
        bill.set("expenseitem", row.getLong("expenseitem"));
        bill.set("srcbilltype", srcBillType);
        bill.set("appnum", config.getAppnum());
        return bill;
    }
}
