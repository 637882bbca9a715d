/*
 * Runs the manufacturing-fee collection again in check mode and compares its totals with the
 * stored manufacturing-fee bills that came from the AP_BUS, AP_FI and VOUCHER source types for the
 * same context and app number. Both sides are summed into maps under the same dimension key.
 * Mismatches in either direction become one detail entry per cost-center and expense-item number
 * pair. If any details exist, the single-check context gets a failure message and is marked as not
 * passed. The nested holder carries display data for the stored bills.
 */
package kd.macc.cad.business.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.helper.MfgfeeBillImportHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class MfgFeeCollectAndSourceDiffCheckAction extends AbstractSingleCalcCheckAction {
    private static final Log logger = LogFactory.getLog(MfgfeeBillImportHelper.class);

    @Override
    protected void doCheck() {
        CalcCheckContext context = this.getContext();
        // 公共过滤条件
        QFilter commonFilter = this.getCommonFilter(context);
        // 应用filter
        QFilter appnumFilter = new QFilter("appnum", "=", context.getAppNum());

        // 到收集引擎重新收集一遍，看是否跟希望的一致
        QFilter srcFilter = new QFilter("srcbilltype", "in", new String[] {
            "AP_BUS",
            "AP_FI",
            "VOUCHER"
        });

        // 重新收集
        List<Object> costCenterIdList = new ArrayList<>();
        Map<String, Object> paramMap = new HashMap<>(16);
        // The cost account id, as a string, is the key for the period id, next to fixed keys for
        // the manufacturing org, app number and the "check" operation.
        paramMap.put(String.valueOf(context.getCostAccountId()), context.getPeriodId());
        paramMap.put("manuorg", context.getManuOrgId());
        paramMap.put("appnum", context.getAppNum());
        paramMap.put("operation", "check");
        MfgfeeBillImportHelper.importMfgFeeBillBySys(context.getOrgId(),
                Collections.singleton(context.getCostAccountId()), costCenterIdList, paramMap);
        // The helper is expected to leave its freshly collected rows in the same map under
        // "checkResult". This is the engine side of the comparison.
        List<DynamicObject> checkResultList = (List<DynamicObject>) paramMap.get("checkResult");

        // 找出制费归集数据
        DynamicObjectCollection mfgFeeBills = QueryServiceHelper.query("cad_mfgfeebill",
                "org,costaccount,period,manuorg,costcenter,costcenter.number costcenternumber,costcenter.name costcentername,expenseitem,expenseitem.number expenseitemnumber,expenseitem.name expenseitemname,totalamount,currency,srcbilltype",
                new QFilter[] {
                    commonFilter,srcFilter,appnumFilter
                });

        if (!CadEmptyUtils.isEmpty(mfgFeeBills)) {
            mfgFeeBills.forEach(s-> {
                costCenterIdList.add(s.getLong("costcenter"));
            });
        }
        // 找出引擎逻辑实时计算的数据，如果两个都没数据，说明没问题
        if (CadEmptyUtils.isEmpty(checkResultList) && CadEmptyUtils.isEmpty(mfgFeeBills)) {
            // With nothing on either side there is nothing to compare, so the context keeps its
            // default pass state and gets no details.
            return;
        }

        // 引擎数据按照维度拼接
        Map<String, BigDecimal> resMap = new HashMap<>(16);
        Set<Long> costCenterIds = new HashSet<>(10);
        Set<Long> expenseItemIds = new HashSet<>(10);
        // 缓存引擎结果
        if (!CadEmptyUtils.isEmpty(checkResultList)) {
            checkResultList.forEach(mfgFeeBill -> {
                // Key layout is org@costaccount@period@costcenter@expenseitem with the source bill
                // type appended directly. For example, ids 1, 2, 3, 4, 5 and AP_FI give
                // "1@2@3@4@5AP_FI". The stored-bill key is built the same way, so matching rows
                // meet on equal strings.
                String key = mfgFeeBill.getString("org.id") + "@" +
                        mfgFeeBill.getString("costaccount.id") + "@" +
                        mfgFeeBill.getString("period") + "@" +
                        mfgFeeBill.getString("costcenter") + "@" +
                        mfgFeeBill.getString("expenseitem") + mfgFeeBill.getString("srcbilltype");
                // 重复数据按照累加处理
                resMap.merge(key, mfgFeeBill.getBigDecimal("totalamount"), BigDecimal::add);
                // 缓存相关基础数据
                costCenterIds.add(mfgFeeBill.getLong("costcenter"));
                // These id sets feed the number and name lookups used later for engine rows that
                // have no stored bill.
                expenseItemIds.add(mfgFeeBill.getLong("expenseitem"));
            });
        }

        Map<String, BigDecimal> mfgMap = new HashMap<>(16);
        // Holds display data per dimension key. All rows sharing a key share the cost center and
        // expense item, so overwriting by a later row changes nothing shown.
        Map<String, MfgDyo> mfgDyoMap = new HashMap<>(16);

        for (DynamicObject mfgFeeBill : mfgFeeBills) {
            // Stored bills expose org and cost account directly, while engine rows use "org.id"
            // and "costaccount.id". Both yield the id string, so the keys line up.
            String key = mfgFeeBill.getString("org") + "@" +
                    mfgFeeBill.getString("costaccount") + "@" +
                    mfgFeeBill.getString("period") + "@" +
                    mfgFeeBill.getString("costcenter") + "@" +
                    mfgFeeBill.getString("expenseitem") + mfgFeeBill.getString("srcbilltype");
            // 重复数据按照累加处理
            mfgMap.merge(key, mfgFeeBill.getBigDecimal("totalamount"), BigDecimal::add);

            MfgDyo mfgDyo = new MfgDyo();
            mfgDyo.setCcId(mfgFeeBill.getLong("costcenter"));
            mfgDyo.setCcNumber(mfgFeeBill.getString("costcenternumber"));
            mfgDyo.setCcName(mfgFeeBill.getString("costcentername"));
            mfgDyo.setExpNumber(mfgFeeBill.getString("expenseitemnumber"));
            mfgDyo.setExpName(mfgFeeBill.getString("expenseitemname"));
            // 缓存基础数据
            mfgDyoMap.put(key, mfgDyo);
        }

        Set<String> tipSet = new HashSet<>(16);
        for (Map.Entry<String, BigDecimal> mfg : mfgMap.entrySet()) {
            // 比对结果
            String mfgKey = mfg.getKey();
            BigDecimal mfgValue = mfg.getValue();
            // A null value means the engine produced nothing for a dimension that has stored
            // bills, which also counts as a difference.
            BigDecimal resValue = resMap.get(mfgKey);
            // 两方金额一致说明归集无误
            if (resValue != null && mfgValue.compareTo(resValue) == 0) {
                // 一切安好
                continue;
            }
            // Present for every key of mfgMap, because both maps were filled in the same loop over
            // the stored bills.
            MfgDyo mfgDyo = mfgDyoMap.get(mfgKey);
            String detailDesc = ResManager.loadKDString("成本中心【编码：%1$s，名称：%2$s】下，费用项目【编码：%3$s，名称：%4$s】归集的费用与源单数据存在差异。", "MfgFeeCollectAndSourceDiffCheckAction_2", "macc-cad-business", new Object[0]);
            // 一个成本中心 - 费用项目对应一条校验明细
            String costCenterNumber = mfgDyo.getCcNumber();
            String costCenterName = mfgDyo.getCcName();
            String expenseItemNumber = mfgDyo.getExpNumber();
            String expenseItemName = mfgDyo.getExpName();
            // Deduplicates on the number pair rather than the full key. Differences under several
            // source bill types or periods for one cost center and expense item therefore give a
            // single detail.
            String tipKey = costCenterNumber + "@" + expenseItemNumber;
            // 说明已收集过
            if (tipSet.contains(tipKey)) {
                continue;
            }
            tipSet.add(tipKey);
            CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
            info.setCostCenter(mfgDyo.getCcId());
            info.setCheckDetailResult(String.format(detailDesc, costCenterNumber,
                    costCenterName, expenseItemNumber, expenseItemName));
            getSingleCheckContext().getCheckDetailResult().add(info);
        }
        // 引擎有收集结果但没有对应归集数据时，按引擎结果逐条提示
        if (!CadEmptyUtils.isEmpty(checkResultList)) {
            // Names and numbers are fetched only here, because engine rows carry ids alone, and
            // only when there are engine rows to report.
            Map<Long, DynamicObject> costCenterInfoMap = getCostCenterInfoMap(costCenterIds);
            Map<Long, DynamicObject> expenseItemInfoMap = getExpenseItemInfoMap(expenseItemIds);
            checkResultList.forEach(mfgFeeBill -> {
                String key  = mfgFeeBill.getString("org.id") + "@" +
                        mfgFeeBill.getString("costaccount.id") + "@" +
                        mfgFeeBill.getString("period") + "@" +
                        mfgFeeBill.getString("costcenter") + "@" +
                        mfgFeeBill.getString("expenseitem") + mfgFeeBill.getString("srcbilltype");

                // Keys already in mfgMap were handled by the first comparison loop, whether they
                // matched or not. This pass only reports engine rows missing from the stored
                // bills.
                if (mfgMap.containsKey(key)) {
                    return;
                }
                DynamicObject costCenter = costCenterInfoMap.get(mfgFeeBill.getLong("costcenter"));
                DynamicObject expenseItem = expenseItemInfoMap.get(mfgFeeBill.getLong("expenseitem"));
                String detailDesc = ResManager.loadKDString("成本中心【编码：%1$s，名称：%2$s】下，费用项目【编码：%3$s，名称：%4$s】归集的费用与源单数据存在差异。", "MfgFeeCollectAndSourceDiffCheckAction_2", "macc-cad-business", new Object[0]);
                // 写入明细
                String costCenterNumber = costCenter == null ? "" : costCenter.getString("number");
                String costCenterName = costCenter == null ? "" : costCenter.getString("name");
                String expenseItemNumber = expenseItem == null ? "" : expenseItem.getString("number");
                // A missing lookup row leaves the text fields blank instead of failing. All
                // unresolved rows then share the tip key "@" and produce one detail.
                String expenseItemName = expenseItem == null ? "" : expenseItem.getString("name");
                // 说明已收集过
                if (!tipSet.add(costCenterNumber + "@" + expenseItemNumber)) {
                    // Set.add returns false when the pair is already present, so a pair reported
                    // by the first loop is not reported twice.
                    return;
                }
                CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                // Zero stands in when the cost center could not be resolved.
                info.setCostCenter(costCenter == null ? 0L : costCenter.getLong("id"));
                info.setCheckDetailResult(String.format(detailDesc, costCenterNumber,
                        costCenterName, expenseItemNumber, expenseItemName));
                getSingleCheckContext().getCheckDetailResult().add(info);
            });
        }

        // 如果明细为空说明没问题
        if (CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult())) {
            // An empty detail list means every dimension matched, so the overall result is left
            // untouched.
            return;
        }
        // 校验不通过
        String checkDesc = ResManager.loadKDString("归集的费用与源单数据存在差异",
                "MfgFeeCollectAndSourceDiffCheckAction_1", "macc-cad-business", new Object[0]);
        getSingleCheckContext().setCheckResult(checkDesc);
        // Only reached when at least one detail was added by either loop.
        getSingleCheckContext().setPass(false);
    }

    /**
     * Maps each expense-item id to a row with its number and name, taken from the sub-element
     * expense entity. If several rows reference the same expense item, the last one queried wins.
     */
    private Map<Long, DynamicObject> getExpenseItemInfoMap(Set<Long> expenseItemIds) {
        QFilter qFilter = new QFilter("expenseitem", "in", expenseItemIds);
        DynamicObjectCollection collect = QueryServiceHelper.query("cad_subelementexpense",
                "expenseitem, expenseitem.number number, expenseitem.name name",
                qFilter.toArray());
        Map<Long, DynamicObject> expenseItemMap = new HashMap<>(16);
        collect.forEach(p -> expenseItemMap.put(p.getLong("expenseitem"), p));
        return expenseItemMap;
    }

    /**
     * Maps each cost-center id to its row with number and name, queried from the cost-center base
     * data by id.
     */
    private Map<Long, DynamicObject> getCostCenterInfoMap(Set<Long> costCenterIds) {
        QFilter qFilter = new QFilter("id", "in", costCenterIds);
        DynamicObjectCollection collect = QueryServiceHelper.query("bos_costcenter",
                "id, number, name", qFilter.toArray());
        Map<Long, DynamicObject> costCenterMap = new HashMap<>(16);
        collect.forEach(p -> costCenterMap.put(p.getLong("id"), p));
        return costCenterMap;
    }

    /**
     * Display data for a stored bill's cost center and expense item. It is filled per bill and
     * read back when a stored dimension differs from the engine result.
     */
    public static class MfgDyo {
        private Long ccId;
        private String ccNumber;
        private String ccName;
        private String expNumber;
        private String expName;

        public Long getCcId() {
            return ccId;
        }

        public void setCcId(Long ccId) {
            this.ccId = ccId;
        }

        public String getCcNumber() {
            return ccNumber;
        }

        public void setCcNumber(String ccNumber) {
            this.ccNumber = ccNumber;
        }

        public String getCcName() {
            return ccName;
        }

        public void setCcName(String ccName) {
            this.ccName = ccName;
        }

        public String getExpNumber() {
            return expNumber;
        }

        public void setExpNumber(String expNumber) {
            this.expNumber = expNumber;
        }

        public String getExpName() {
            return expName;
        }

        public void setExpName(String expName) {
            this.expName = expName;
        }
    }


}
