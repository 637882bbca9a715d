/*
 * Allocates manufacturing fees for a set of basic-production allocation bills. Each bill's amount
 * is split across benefiting cost centers by allocation standard values; for source type B bills,
 * the amount of each com and parallel entry is split instead. doBasicAlloc builds and filters the
 * datasets and calls allocRecurrence to pass amounts along chains of cost centers. It then hands
 * the grouped result to the createBillList methods, whose dealType methods fill the instance lists
 * and id sets. A final transaction reads that shared state to delete old rows, batch-insert new
 * ones and mark the bills allocated. Every check writes an entry to a report created at the start.
 */
package kd.macc.cad.algox.mfgfee.alloc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.constants.AllocResultEnum;
import kd.macc.cad.algox.mfgfee.helper.CadDebugHelper;
import kd.macc.cad.algox.mfgfee.helper.DebugInfoMsgHandler;
import kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper;
import kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocReportHelper;
import kd.macc.cad.algox.utils.CadDataSetXLogUtil;
import kd.macc.cad.algox.utils.CadEmptyUtils;

import net.sf.json.JSONObject;

/**
 * Keeps per-call state in instance fields. Nothing in the class clears the lists or sets, so each
 * doBasicAlloc call on an instance adds to whatever earlier calls left there.
 */
public class BasicProdAlloc {
    private static final Log logger = LogFactory.getLog(BasicProdAlloc.class);
    /**
     * Decimal places for allocated amounts. It is 10 until doBasicAlloc replaces it with the
     * currency precision of the bill it reads.
     */
    private int amtprecision = 10;
    /**
     * startDate and allocUser are set in doBasicAlloc before buildReportParamStr reads them for
     * the report's start time and executor.
     */
    private Date startDate;
    private Long allocUser;
    /**
     * The %s is filled with the ids of every bill that received at least one allocated row. The
     * two ? take the allocating user and the time.
     */
    private static final String update_basic_bill_sql = "update t_cad_basicalloc set fallocstatus='1',falloctype='1',fallocorid=?,falloctime=? where fid in %s";
    /**
     * Parameter order of the rows built in dealTypeAList: bill id, sequence, new entry id,
     * benefiting cost center, expense item, cost driver, base unit, quantity (the traced weight)
     * and amount.
     */
    private static final String insert_basic_entry_sql = "insert into t_cad_basicallocentry(fid,fseq,fentryid,fentrycostcenterid,fentryexpenseitemid,fentrycostdriverid,fentrybaseunitid,fentryqty,fentryamount) values(?,?,?,?,?,?,?,?,?)";
    /**
     * Sub-rows of a com entry, built in dealTypeBList. fentryid is the com entry's id, so all
     * sub-rows of one entry share it and differ by fseq.
     */
    private static final String insert_basic_comsubentry_sql = "insert into t_cad_basicpcomsubentry(fentryid,fseq,fdetailid,fsubcostcenterid,fcomsubexpenseitemid,fcomsubcostdriverid,fsubbaseunitid,fsubqty,fsubamt) values(?,?,?,?,?,?,?,?,?)";
    /**
     * Writes the entry's total weight and its full amount back to the com entry once its last
     * sub-row is built.
     */
    private static final String update_basic_comentry_sql = "update t_cad_basicpcomentry set fcostdriverqty=?,fallocsum=? where fentryid=?";
    /**
     * Same layout as the com sub-rows, filled by dealTypeCList, except the expense item comes from
     * parEntryIdAndParExpen.
     */
    private static final String insert_basic_parsubentry_sql = "insert into t_cad_basicpparsubentry(fentryid,fseq,fdetailid,fparsubcostcenterid,fparsubexpenseitemid,fparsubcostdriverid,fparsubbaseunitid,fparsubqty,fparsubamt) values(?,?,?,?,?,?,?,?,?)";
    private static final String update_basic_parentry_sql = "update t_cad_basicpparentry set fparcostdriverqty=?,fparallocsum=? where fentryid=?";
    /**
     * Batched statement parameters, one Object[] per row, in the column order of the matching SQL
     * constant. They are sent only in the transaction at the end of doBasicAlloc, so nothing is
     * written while the allocation is being computed.
     */
    private List<Object[]> billentrys = new ArrayList(10);
    private List<Object[]> comsubentrys = new ArrayList(10);
    private List<Object[]> comentrys = new ArrayList(10);
    private List<Object[]> parsubentrys = new ArrayList(10);
    private List<Object[]> parentrys = new ArrayList(10);
    /**
     * Maps each parallel entry id to its parexpenseitem. It is read before that column is dropped
     * from the dataset, so dealTypeCList can still write it.
     */
    private Map<Long, Long> parEntryIdAndParExpen = new HashMap(256);
    /**
     * Maps a base-unit master id to its decimal precision, built from enabled units.
     * computeIfAbsent keeps the first precision seen for a repeated master id.
     */
    private Map<Long, Integer> unitPrecision = new HashMap(128);
    /**
     * Bill ids and entry ids that received rows. They drive the deletes of old rows and the header
     * status update, so a bill with no surviving rows is neither cleared nor marked allocated.
     */
    private Set<Long> idSet = new HashSet(128);
    private Set<Long> comEntryIdSet = new HashSet(128);
    private Set<Long> parEntryIdSet = new HashSet(128);

    /**
     * Returns the report result string. That is the Failure result when a check stops the run or
     * an exception occurs before the transaction; otherwise it is whatever writeReport returns for
     * the final write. Org, cost account, period and amount precision are read from one bill
     * matched by the ids and used for all of them.
     */
    public String doBasicAlloc(List<Long> ids, String appNum) {
        String algoKey = "kd.macc.cad.algox.mfgfee.alloc.AssitProdAlloc doBasicAlloc()";
        String debugString = CadDebugHelper.getDebugKeyword("cad_basicalloc");
        String debugColName = "";
        String debugColVal = "";

        // The debug keyword is expected as column=value and selects which rows the dataset logging
        // records. Without '=', the ss[1] access throws and is logged, leaving debugColName set
        // and debugColVal still empty.
        try {
            String[] ss;
            if (StringUtils.isNotEmpty(debugString)) {
                ss = debugString.split("=");
                debugColName = ss[0];
                debugColVal = ss[1];
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }

        long start = System.currentTimeMillis();
        QFilter idfilter = new QFilter("id", "in", ids);
        DynamicObject onebill = QueryServiceHelper.queryOne("cad_basicalloc", "org,costaccount,period,currency.amtprecision amtprecision", idfilter.toArray());
        long orgId = onebill.getLong("org");
        long costAccountId = onebill.getLong("costaccount");
        long periodId = onebill.getLong("period");
        boolean enableMulFactory = MfgfeeAllocHelper.isEnableMulFactory(orgId);
        this.amtprecision = onebill.getInt("amtprecision");
        // startDate and allocUser must be set here, before buildReportParamStr reads them.
        this.allocUser = Long.parseLong(RequestContext.get().getUserId());
        this.startDate = new Date();
        int reportSeq = 0;
        // Loaded once per call into unitPrecision, so every dealType method can round quantities
        // without another query.
        DataSet unitData = QueryServiceHelper.queryDataSet("unit", "bd_measureunits", "masterid,precision", (new QFilter("enable", "=", "1")).toArray(), null);
        Iterator<Row> unitIterator = unitData.iterator();

        while(unitIterator.hasNext()) {
            Row unitDatum = unitIterator.next();
            this.unitPrecision.computeIfAbsent(unitDatum.getLong("masterid"), (s) -> {
                return unitDatum.getInteger("precision");
            });
        }

        logger.info(String.format("【基本生产分配-构造单位精度Map】耗时:%s", System.currentTimeMillis() - start));
        // The report is created before any check, so every later entry, including those on the
        // failure exits, has a reportId to write to.
        String reportParamStr = this.buildReportParamStr(ids);
        JSONObject reportParamJs = JSONObject.fromObject(reportParamStr);
        Long reportId = MfgfeeAllocReportHelper.initAllocReport(reportParamStr, appNum);
        DebugInfoMsgHandler msgHandler = new DebugInfoMsgHandler(reportId);

        try {
            List<QFilter> basicBillFilters = new ArrayList();
            basicBillFilters.add(idfilter);
            basicBillFilters.add(new QFilter("srcbilltype", "=", "A"));
            // Source type A allocates the whole bill amount. Null entryid and baseunit columns are
            // added so the three sources share one column layout, and the type tag 'bill' routes
            // these rows at the end.
            DataSet basicProdBill = QueryServiceHelper.queryDataSet(algoKey, "cad_basicalloc", "id,manuorg,costcenter,costcenter.name as costcentername,srcbilltype,amount,expenseitem,expenseitem.name expenseitemname,expenseitem.number expenseitemnumber,costdriver,costdriver.name costdrivername", basicBillFilters.toArray(new QFilter[0]), null);
            basicProdBill = basicProdBill.addNullField("entryid").addNullField("baseunit").select("id,manuorg,costcenter,costcentername,srcbilltype,entryid,expenseitem,expenseitemname,expenseitemnumber,amount allocamount,baseunit,'bill' as type");
            // The filter list is reused, so both the com query and the par query below read bills
            // of source type B.
            basicBillFilters.clear();
            basicBillFilters.add(idfilter);
            basicBillFilters.add(new QFilter("srcbilltype", "=", "B"));
            // One row per com entry, carrying that entry's own expense item, driver, amount and
            // base unit, tagged 'com'.
            DataSet basicProdBillSrcAssitCom = QueryServiceHelper.queryDataSet(algoKey, "cad_basicalloc", "id,manuorg,costcenter,costcenter.name as costcentername,srcbilltype,comentity.id entryid,comentity.comexpenseitem as expenseitem,comentity.comexpenseitem.name as expenseitemname,comentity.comexpenseitem.number as expenseitemnumber,comentity.comcostdriver costdriver,comentity.comcostdriver.name costdrivername,comentity.allocamount allocamount,comentity.baseunit baseunit", basicBillFilters.toArray(new QFilter[0]), null);
            basicProdBillSrcAssitCom = basicProdBillSrcAssitCom.select("id,manuorg,costcenter,costcentername,srcbilltype,entryid,expenseitem,expenseitemname,expenseitemnumber,allocamount,baseunit,'com' as type");
            // One row per parallel entry. Its expense item comes from comparexpitem, while
            // parexpenseitem is kept only in the map filled next.
            DataSet basicProdBillSrcAssitPar = QueryServiceHelper.queryDataSet(algoKey, "cad_basicalloc", "id,manuorg,costcenter,costcenter.name as costcentername,srcbilltype,parallelentity.id entryid,parallelentity.comparexpitem as expenseitem,parallelentity.parexpenseitem as parexpenseitem,parallelentity.comparexpitem.name as expenseitemname,parallelentity.comparexpitem.number as expenseitemnumber,parallelentity.parallocamount allocamount,parallelentity.parbaseunit baseunit", basicBillFilters.toArray(new QFilter[0]), null);

            Row parRow;
            // Iterates a copy so the dataset can still be selected from afterwards. The map put
            // runs as the loop update after each row is read.
            for(Iterator<Row> parIterator = basicProdBillSrcAssitPar.copy().iterator(); parIterator.hasNext(); this.parEntryIdAndParExpen.put(parRow.getLong("entryid"), parRow.getLong("parexpenseitem"))) {
                parRow = parIterator.next();
            }

            basicProdBillSrcAssitPar = basicProdBillSrcAssitPar.select("id,manuorg,costcenter,costcentername,srcbilltype,entryid,expenseitem,expenseitemname,expenseitemnumber,allocamount,baseunit,'par' as type");
            // All source rows now share one layout and are told apart only by type.
            DataSet basicProdBillSrcAssit = basicProdBill.union(new DataSet[]{basicProdBillSrcAssitCom, basicProdBillSrcAssitPar});
            CadDataSetXLogUtil.logDataSet(basicProdBillSrcAssit, debugColName, debugColVal, ResManager.loadKDString("基本生产分配单", "BasicProdAlloc_12", "macc-cad-algox", new Object[0]), msgHandler);
            basicProdBillSrcAssitCom.close();
            MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();
            DataSet mulStandOnCostCenter = mfgfeeAllocHelper.getMulStandOnCostCenter(orgId);
            String checkItem = ResManager.loadKDString("同一成本中心下维护了多个分配标准。", "BasicProdAlloc_0", "macc-cad-algox", new Object[0]);
            ++reportSeq;
            reportParamJs.put("seq", reportSeq);
            reportParamJs.put("checkitem", checkItem);
            reportParamJs.put("checkdetail", ResManager.loadKDString("查看详情", "BasicProdAlloc_1", "macc-cad-algox", new Object[0]));
            // Any cost center with more than one allocation standard stops the run before any
            // allocation. The conflicting rows become report detail and Failure is returned.
            if (!mulStandOnCostCenter.isEmpty()) {
                reportParamJs.put("allocresult", "2");
                MfgfeeAllocReportHelper.writeReportEntryForMulStand(reportId, reportParamJs.toString(), mulStandOnCostCenter);
                MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, AllocResultEnum.Failure.getResult());
                return AllocResultEnum.Failure.getResult();
            }

            reportParamJs.put("allocresult", "1");
            // Records the passed check with no detail rows.
            MfgfeeAllocReportHelper.writeReportEntryForMulStand(reportId, reportParamJs.toString(), null);
            DataSet baseProdStd = mfgfeeAllocHelper.getBaseProdStd(orgId, appNum);
            CadDataSetXLogUtil.logDataSet(baseProdStd, debugColName, debugColVal, ResManager.loadKDString("基本生产分配标准", "BasicProdAlloc_13", "macc-cad-algox", new Object[0]), msgHandler);
            DataSet stdValueNotDiy = mfgfeeAllocHelper.getStdValueNotDiy(orgId, costAccountId, periodId, appNum);
            CadDataSetXLogUtil.logDataSet(stdValueNotDiy, debugColName, debugColVal, ResManager.loadKDString("预置成本动因", "BasicProdAlloc_14", "macc-cad-algox", new Object[0]), msgHandler);
            DataSet stdValueDiy = mfgfeeAllocHelper.getStdValueDiy(orgId, costAccountId, periodId, appNum, null);
            // Custom driver values are summed per driver, org, manufacturing org, source cost
            // center, benefiting cost center and unit, so duplicate inputs add up to one weight.
            stdValueDiy = stdValueDiy.executeSql("select costdriver,org,manuorg,costcenter,benefcostcenter,unit,sum(value) value group by costdriver,org,manuorg,costcenter,benefcostcenter,unit");
            stdValueDiy = stdValueDiy.select("costdriver,org,manuorg,costcenter,benefcostcenter,value,unit");
            CadDataSetXLogUtil.logDataSet(stdValueDiy, debugColName, debugColVal, ResManager.loadKDString("自定义成本动因", "BasicProdAlloc_15", "macc-cad-algox", new Object[0]), msgHandler);
            // Driver ids of the standards, passed on to limit which complex drivers are evaluated.
            List<Long> costDriverIds = new ArrayList();
            Iterator<Row> stdIterator = baseProdStd.copy().iterator();

            while(stdIterator.hasNext()) {
                Row row = stdIterator.next();
                costDriverIds.add(row.getLong("costdriver"));
            }

            String complexDiyNestTips = "";

            // A failure while evaluating complex drivers does not stop the run. The message is
            // kept in complexDiyNestTips and reported later with allocresult 2, and allocation
            // continues with the non-complex values only.
            try {
                DataSet complexDs = mfgfeeAllocHelper.getComplexValueDiy(orgId, costAccountId, periodId, appNum, costDriverIds, "COSTCENTER", enableMulFactory);
                if (complexDs != null) {
                    CadDataSetXLogUtil.logDataSet(complexDs, debugColName, debugColVal, ResManager.loadKDString("成本中心级复合成本动因", "BasicProdAlloc_16", "macc-cad-algox", new Object[0]), msgHandler);
                    // Complex values carry no unit, so a constant '0' unit column is added to line
                    // up the layouts before the union.
                    complexDs = complexDs.addField("0", "unit");
                    stdValueDiy = stdValueDiy.union(complexDs);
                }

                DataSet complexNotDiyDs = mfgfeeAllocHelper.getComplexValueNotDiy(orgId, costAccountId, periodId, appNum, costDriverIds, enableMulFactory);
                if (complexNotDiyDs != null) {
                    CadDataSetXLogUtil.logDataSet(complexNotDiyDs, debugColName, debugColVal, ResManager.loadKDString("成本核算对象级复合成本动因", "BasicProdAlloc_17", "macc-cad-algox", new Object[0]), msgHandler);
                    complexNotDiyDs = complexNotDiyDs.addField("0", "unit");
                    stdValueNotDiy = stdValueNotDiy.union(complexNotDiyDs);
                }
            } catch (Exception e) {
                logger.error("复合成本动因无法获取分配标准值", e);
                complexDiyNestTips = e.getMessage();
            }

            // Preset values are matched on driver and on the standard's benefiting cost center
            // against the value's cost center. Custom values below are also matched on the source
            // cost center. Both are LEFT joins, so a standard without a value survives with a null
            // value.
            stdValueNotDiy = baseProdStd.join(stdValueNotDiy, JoinType.LEFT).on("costdriver", "costdriver").on("benefcostcenter", "costcenter").select(new String[]{"manuorg", "costcenter", "execondition", "expenseitem", "costdriver", "unit"}, new String[]{"costcenter as benefcostcenter", "value"}).finish();
            DataSet diyResult = baseProdStd.join(stdValueDiy.copy(), JoinType.LEFT).on("costdriver", "costdriver").on("costcenter", "costcenter").on("benefcostcenter", "benefcostcenter").select(new String[]{"manuorg", "costcenter", "execondition", "expenseitem", "costdriver", "unit"}, new String[]{"benefcostcenter", "value"}).finish();
            DataSet stdAndValue = stdValueNotDiy.union(diyResult);
            // Custom values entered without a source cost center (null or 0) serve as a fallback
            // for standards that found no value.
            DataSet stdValueDiy_costcenter_is_null = stdValueDiy.filter("costcenter is null or costcenter = 0");
            // Valueless standards are grouped to remove duplicates produced by the two joins, and
            // are given a unit of 0.
            DataSet value_is_null = stdAndValue.filter("value is null").groupBy(new String[]{"manuorg", "costcenter", "execondition", "expenseitem", "costdriver", "benefcostcenter", "value"}).finish();
            value_is_null = value_is_null.addField("0L", "unit");
            DataSet value_is_not_null = stdAndValue.filter("value is not null");
            // Source cost centers with at least one valued standard. Only centers outside this set
            // use the fallback, so a center with any direct value never mixes in fallback values.
            Set<Long> allocCostcenters = new HashSet(16);
            Iterator<Row> notNullIterator = value_is_not_null.copy().iterator();

            while(notNullIterator.hasNext()) {
                Row row = notNullIterator.next();
                allocCostcenters.add(row.getLong("costcenter"));
            }

            value_is_null = value_is_null.filter("costcenter not in " + MfgfeeAllocHelper.setToSql(allocCostcenters));
            // Fills the fallback by driver and manufacturing org, taking benefiting center and
            // value from the custom rows. The final select aligns the columns with
            // value_is_not_null for the union.
            value_is_null = value_is_null.leftJoin(stdValueDiy_costcenter_is_null).on("costdriver", "costdriver").on("manuorg", "manuorg").select(new String[]{"manuorg", "costcenter", "execondition", "expenseitem", "costdriver", "unit"}, new String[]{"benefcostcenter", "value"}).finish().select(value_is_not_null.getRowMeta().getFieldNames());
            stdAndValue = value_is_not_null.union(value_is_null);
            // Standards still without a value after the fallback take no part in the allocation.
            stdAndValue = stdAndValue.filter("value is not null");
            stdValueDiy.close();
            stdValueNotDiy.close();
            Set<Long> hasInputCostCenterSet = new HashSet(128);
            // Cost centers with input this period. This set decides NO_WORK standards and which
            // 'choose no input' centers are excluded below.
            DataSet hasIputCostCenter = mfgfeeAllocHelper.getHasInputCostenter(orgId, periodId, appNum);
            Iterator<Row> inputIterator = hasIputCostCenter.iterator();

            while(inputIterator.hasNext()) {
                Row row = inputIterator.next();
                hasInputCostCenterSet.add(row.getLong("costcenter"));
            }

            Set<Long> hasWipCompleteCenterSet = new HashSet(128);
            // Cost centers returned by getHasWipCompleteCenter for the period. This set decides
            // NO_COM standards and the matching exclusion below.
            DataSet hasWipCompleteCenter = mfgfeeAllocHelper.getHasWipCompleteCenter(orgId, periodId, appNum);
            Iterator<Row> wipIterator = hasWipCompleteCenter.iterator();

            while(wipIterator.hasNext()) {
                Row row = wipIterator.next();
                hasWipCompleteCenterSet.add(row.getLong("costcenter"));
            }

            Set<Long> chooseNoInputCostCenterSet = new HashSet(16);
            DataSet chooseNoInputCostenter = mfgfeeAllocHelper.getChooseNoInputCostenter(orgId);
            Iterator<Row> noInputIterator = chooseNoInputCostenter.iterator();

            while(noInputIterator.hasNext()) {
                Row row = noInputIterator.next();
                chooseNoInputCostCenterSet.add(row.getLong("costcenter"));
            }

            Set<Long> chooseNoComCostCenterSet = new HashSet(16);
            DataSet chooseNoComCostCenter = mfgfeeAllocHelper.chooseNoComCostCenterSet(orgId);
            Iterator<Row> noComIterator = chooseNoComCostCenter.iterator();

            while(noComIterator.hasNext()) {
                Row row = noComIterator.next();
                chooseNoComCostCenterSet.add(row.getLong("costcenter"));
            }

            DataSet noExeConditionDs = stdAndValue.filter("execondition == '' or execondition is null");
            // A standard with no execution condition always applies. NO_WORK applies only when its
            // source cost center is not in the input set, and NO_COM only when it is not in the
            // WIP/completion set. Any other condition value is dropped.
            DataSet hasExeConditionDs = stdAndValue.filter("(execondition =='NO_WORK' and costcenter not in" + MfgfeeAllocHelper.setToSql(hasInputCostCenterSet) + ")or (execondition =='NO_COM' and costcenter not in" + MfgfeeAllocHelper.setToSql(hasWipCompleteCenterSet) + ")");
            stdAndValue = noExeConditionDs.union(hasExeConditionDs);
            // After the removal, the set holds only flagged centers that had no input; these are
            // removed as beneficiaries. The no-com flag is handled the same way two lines below.
            chooseNoInputCostCenterSet.removeAll(hasInputCostCenterSet);
            stdAndValue = stdAndValue.filter("benefcostcenter not in" + MfgfeeAllocHelper.setToSql(chooseNoInputCostCenterSet));
            chooseNoComCostCenterSet.removeAll(hasWipCompleteCenterSet);
            stdAndValue = stdAndValue.filter("benefcostcenter not in" + MfgfeeAllocHelper.setToSql(chooseNoComCostCenterSet));
            CadDataSetXLogUtil.logDataSet(stdAndValue, debugColName, debugColVal, ResManager.loadKDString("参与分配数据", "BasicProdAlloc_18", "macc-cad-algox", new Object[0]), msgHandler);
            // LEFT join on source cost center, expense item and manufacturing org. Each source row
            // fans out into one row per benefiting cost center; a row with no standard keeps a
            // null benefcostcenter.
            basicProdBillSrcAssit = basicProdBillSrcAssit.join(stdAndValue.copy(), JoinType.LEFT).on("costcenter", "costcenter").on("expenseitem", "expenseitem").on("manuorg", "manuorg").select(basicProdBillSrcAssit.getRowMeta().getFieldNames(), new String[]{"unit", "costdriver", "benefcostcenter", "value"}).finish();
            DataSet benefcostcenter_is_null = basicProdBillSrcAssit.copy().filter("benefcostcenter is null");
            String fcheckitem = ResManager.loadKDString("成本中心没有符合的分配标准/分配标准值。", "BasicProdAlloc_2", "macc-cad-algox", new Object[0]);
            String fcheckdetail = ResManager.loadKDString("查看详情", "BasicProdAlloc_1", "macc-cad-algox", new Object[0]);
            ++reportSeq;
            reportParamJs.put("seq", reportSeq);
            reportParamJs.put("checkitem", fcheckitem);
            reportParamJs.put("checkdetail", fcheckdetail);
            reportParamJs.put("allocresult", "1");
            reportParamJs.put("detailInfo", ResManager.loadKDString("没有符合的分配标准/分配标准值。", "BasicProdAlloc_3", "macc-cad-algox", new Object[0]));
            // Source rows with no matching standard are reported here and then removed by the
            // value filter that follows, so they are never allocated.
            MfgfeeAllocReportHelper.writeReportEntry(reportId, reportParamJs.toString(), benefcostcenter_is_null);
            basicProdBillSrcAssit = basicProdBillSrcAssit.filter("value is not null");
            // Sum of the weights for each source row, keyed by bill id and entry id, used as the
            // divisor of the share.
            DataSet basicBillTotal = basicProdBillSrcAssit.executeSql("select id,entryid,sum(value) totalvalue group by id,entryid");
            basicProdBillSrcAssit = basicProdBillSrcAssit.join(basicBillTotal, JoinType.INNER).on("id", "id").on("entryid", "entryid").select(basicProdBillSrcAssit.getRowMeta().getFieldNames(), new String[]{"totalvalue"}).finish();
            // A zero total would divide by zero in the share expression, so those rows are
            // reported and removed first.
            DataSet totalValueEuqalsZero = basicProdBillSrcAssit.copy().filter("totalvalue=0");
            fcheckitem = ResManager.loadKDString("成本中心分配标准值合计为0", "BasicProdAlloc_4", "macc-cad-algox", new Object[0]);
            ++reportSeq;
            reportParamJs.put("seq", reportSeq);
            reportParamJs.put("checkitem", fcheckitem);
            reportParamJs.put("checkdetail", fcheckdetail);
            reportParamJs.put("allocresult", "1");
            reportParamJs.put("detailInfo", ResManager.loadKDString("分配标准值合计为0。如修改分配标准，需重新引入数据。", "BasicProdAlloc_5", "macc-cad-algox", new Object[0]));
            MfgfeeAllocReportHelper.writeReportEntry(reportId, reportParamJs.toString(), totalValueEuqalsZero);
            basicProdBillSrcAssit = basicProdBillSrcAssit.filter("totalvalue!=0");
            // allocamt is the source amount times this row's share of the weights; for example,
            // 1000 with weights 30 and 70 gives 300 and 700. path starts as 'source@beneficiary'
            // and grows in allocRecurrence to detect cycles. The standard's unit replaces baseunit
            // here.
            basicProdBillSrcAssit = basicProdBillSrcAssit.select("id,manuorg,costcenter,costcentername,srcbilltype,type,entryid,expenseitem,expenseitemname,expenseitemnumber,costdriver,allocamount,unit baseunit,benefcostcenter,value,totalvalue,allocamount*value/totalvalue as allocamt,concat('',cast(costcenter as String),'@',cast(benefcostcenter as String)) as path");
            // No allocatable row is left after the checks, so the run fails.
            if (basicProdBillSrcAssit.isEmpty()) {
                MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, AllocResultEnum.Failure.getResult());
                return AllocResultEnum.Failure.getResult();
            }

            List<DataSet> result = new ArrayList();
            // Rows whose beneficiary is the source center itself stay there and are final. Only
            // rows pointing elsewhere go on into allocRecurrence.
            DataSet firstCollect = basicProdBillSrcAssit.copy().filter("costcenter=benefcostcenter");
            basicProdBillSrcAssit = basicProdBillSrcAssit.filter("costcenter!=benefcostcenter");
            firstCollect = firstCollect.select("id,manuorg,costcenter,costcentername,srcbilltype,type,entryid,expenseitem,expenseitemname,expenseitemnumber,costdriver,allocamount,baseunit,benefcostcenter,value,totalvalue,allocamt");
            if (!firstCollect.isEmpty()) {
                result.add(firstCollect);
            }

            fcheckitem = ResManager.loadKDString("复合成本动因无法获取分配标准值", "BasicProdAlloc_6", "macc-cad-algox", new Object[0]);
            ++reportSeq;
            reportParamJs.put("seq", reportSeq);
            reportParamJs.put("checkitem", fcheckitem);
            reportParamJs.put("checkdetail", complexDiyNestTips);
            // The complex-driver check is always written. It is marked 2 only when a message was
            // caught above.
            if (StringUtils.isNotEmpty(complexDiyNestTips)) {
                reportParamJs.put("allocresult", "2");
            } else {
                reportParamJs.put("allocresult", "1");
            }

            MfgfeeAllocReportHelper.writeReportEntry(reportId, reportParamJs.toString(), null);
            fcheckitem = ResManager.loadKDString("基本生产存在循环分配。", "BasicProdAlloc_7", "macc-cad-algox", new Object[0]);
            // Zero weights are removed before recursion. A beneficiary whose standards are all
            // zero then finds no match and becomes an end point, instead of dividing by a zero
            // total.
            stdAndValue = stdAndValue.filter("value!=0");
            ++reportSeq;
            reportParamJs.put("seq", reportSeq);
            reportParamJs.put("checkitem", fcheckitem);
            reportParamJs.put("checkdetail", fcheckdetail);
            reportParamJs.put("allocresult", "1");
            reportParamJs.put("detailInfo", ResManager.loadKDString("存在循环分配。", "BasicProdAlloc_8", "macc-cad-algox", new Object[0]));
            // allocRecurrence starts at level 1 and appends its final rows to result. false means
            // a cycle was found and already reported. The depth guard throws instead, and that
            // exception ends in the catch below.
            if (!this.allocRecurrence(basicProdBillSrcAssit, stdAndValue, result, 1, reportId, reportParamJs.toString())) {
                MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, AllocResultEnum.Failure.getResult());
                return AllocResultEnum.Failure.getResult();
            }

            // Reached only when no cycle was found, so the loop check is recorded as passed.
            MfgfeeAllocReportHelper.writeReportEntry(reportId, reportParamJs.toString(), null);
            if (CadEmptyUtils.isEmpty(result)) {
                MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, AllocResultEnum.Failure.getResult());
                return AllocResultEnum.Failure.getResult();
            }

            DataSet resultData;
            // union takes the first set plus the others, so the first one is removed from the list
            // before the rest are passed.
            if (result.size() == 1) {
                resultData = result.get(0);
            } else {
                resultData = result.get(0);
                result.remove(0);
                resultData = resultData.union(result.toArray(new DataSet[0]));
            }

            resultData = resultData.filter("value!=0");
            // Amounts that reached the same beneficiary by different paths merge into one row per
            // source row and beneficiary, with weight and amount summed.
            resultData = resultData.groupBy(new String[]{"id", "manuorg", "costcenter", "costcentername", "srcbilltype", "type", "entryid", "expenseitem", "expenseitemname", "expenseitemnumber", "costdriver", "allocamount", "baseunit", "benefcostcenter"}).sum("value").sum("allocamt").finish();
            // Totals are recomputed after merging, because the weights are now traced shares
            // rather than the original standard values. dealTypeBList and dealTypeCList write this
            // total back.
            DataSet resultDataTotal = resultData.executeSql("select id,entryid,sum(value) totalvalue group by id,entryid");
            resultData = resultData.join(resultDataTotal, JoinType.INNER).on("id", "id").on("entryid", "entryid").select(resultData.getRowMeta().getFieldNames(), new String[]{"totalvalue"}).finish();
            // Sorting by id and entryid keeps each group's rows adjacent, which the createBillList
            // methods rely on. Ascending value puts the largest weight last, so that row takes the
            // rounding remainder.
            resultData = resultData.orderBy(new String[]{"id", "entryid", "value"});
            DataSet srcbilltype_A = resultData.filter("type='bill'");
            DataSet srcbilltype_B = resultData.filter("type='com'");
            DataSet srcbilltype_C = resultData.filter("type='par'");
            // These calls only fill the instance lists and sets; nothing is written until the
            // transaction below.
            this.createBillListTypeA(srcbilltype_A);
            this.createBillListTypeB(srcbilltype_B);
            this.createBillListtypeC(srcbilltype_C);
        } catch (Exception e) {
            logger.error("基本生产分配失败", e);
            reportParamJs.put("seq", 99);
            reportParamJs.put("checkitem", ResManager.loadKDString("分配出现错误", "BasicProdAlloc_9", "macc-cad-algox", new Object[0]));
            String errorMessage = e.getMessage() == null ? ResManager.loadKDString("异常信息为空，请查日志分析。", "BasicProdAlloc_10", "macc-cad-algox", new Object[0]) : e.getMessage();
            reportParamJs.put("checkdetail", errorMessage.length() > 255 ? errorMessage.substring(0, 255) : errorMessage);
            reportParamJs.put("allocresult", "2");
            MfgfeeAllocReportHelper.writeReportEntry(reportId, reportParamJs.toString(), null);
            MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, AllocResultEnum.Failure.getResult());
            return AllocResultEnum.Failure.getResult();
        }

        logger.info(String.format("【基本生产分配-分配并构造sql生成】耗时:%s", System.currentTimeMillis() - start));
        // All deletes, inserts and updates run in one transaction, which is marked for rollback if
        // any statement throws.
        TXHandle tx = TX.required();

        String result;
        try {
            logger.info("基本生产分配:开始执行日志插入");
            // The header gets the user and a time taken now, not the start time kept in startDate.
            Object[] allocorAndTime = new Object[]{Long.parseLong(RequestContext.get().getUserId()), new Date()};
            // Old rows of the touched bills and entries are deleted first, so re-running the
            // allocation replaces earlier results instead of adding to them.
            DB.execute(DBRoute.of("cal"), "delete from t_cad_basicallocentry where fid in " + MfgfeeAllocHelper.setToSql(this.idSet));
            DB.execute(DBRoute.of("cal"), "delete from t_cad_basicpcomsubentry where fentryId in " + MfgfeeAllocHelper.setToSql(this.comEntryIdSet));
            DB.execute(DBRoute.of("cal"), "delete from t_cad_basicpparsubentry where fentryId in " + MfgfeeAllocHelper.setToSql(this.parEntryIdSet));
            // Each batch runs only when its list has rows. The entry updates run after the sub-row
            // inserts for the same entries.
            if (this.billentrys.size() > 0) {
                DB.executeBatch(DBRoute.of("cal"), insert_basic_entry_sql, this.billentrys);
            }

            if (this.comsubentrys.size() > 0) {
                DB.executeBatch(DBRoute.of("cal"), insert_basic_comsubentry_sql, this.comsubentrys);
            }

            if (this.comentrys.size() > 0) {
                DB.executeBatch(DBRoute.of("cal"), update_basic_comentry_sql, this.comentrys);
            }

            if (this.parsubentrys.size() > 0) {
                DB.executeBatch(DBRoute.of("cal"), insert_basic_parsubentry_sql, this.parsubentrys);
            }

            if (this.parentrys.size() > 0) {
                DB.executeBatch(DBRoute.of("cal"), update_basic_parentry_sql, this.parentrys);
            }

            // The header update runs last and only for bills in idSet.
            DB.execute(DBRoute.of("cal"), String.format(update_basic_bill_sql, MfgfeeAllocHelper.setToSql(this.idSet)), allocorAndTime);
            result = MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, AllocResultEnum.Success.getResult());
            logger.info("基本生产分配:结束日志插入");
        } catch (Exception e) {
            // The transaction is marked for rollback and then ended by commit. The error is
            // reported as in the first catch, and the result becomes the Failure report result.
            tx.markRollback();
            tx.commit();
            logger.error("基本生产分配失败", e);
            reportParamJs.put("seq", 99);
            reportParamJs.put("checkitem", ResManager.loadKDString("分配出现错误", "BasicProdAlloc_9", "macc-cad-algox", new Object[0]));
            String errorMessage = e.getMessage() == null ? ResManager.loadKDString("异常信息为空，请查日志分析。", "BasicProdAlloc_10", "macc-cad-algox", new Object[0]) : e.getMessage();
            reportParamJs.put("checkdetail", errorMessage.length() > 255 ? errorMessage.substring(0, 255) : errorMessage);
            reportParamJs.put("allocresult", "2");
            MfgfeeAllocReportHelper.writeReportEntry(reportId, reportParamJs.toString(), null);
            result = MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, AllocResultEnum.Failure.getResult());
        } finally {
            tx.close();
        }

        logger.info(String.format("【基本生产分配-执行sql】耗时:%s", System.currentTimeMillis() - start));
        return result;
    }

    /**
     * Cuts the sorted par rows into runs of equal entryid and hands each run to dealTypeCList; -1
     * marks that no run has started yet. A run ends when the entryid changes, and the last run is
     * handled after the loop. For an empty dataset that final call gets an empty list and adds
     * nothing.
     */
    private void createBillListtypeC(DataSet srcbilltype_C) {
        List<Row> curList = new ArrayList(10);
        long flagEntryId = -1L;
        Iterator<Row> rowIterator = srcbilltype_C.iterator();

        while(rowIterator.hasNext()) {
            Row row = rowIterator.next();
            if (flagEntryId == -1L) {
                flagEntryId = row.getLong("entryid");
                curList.add(row);
            } else if (row.getLong("entryid").equals(flagEntryId)) {
                curList.add(row);
            } else {
                this.dealTypeCList(curList);
                curList.clear();
                curList.add(row);
                flagEntryId = row.getLong("entryid");
            }
        }

        this.dealTypeCList(curList);
    }

    /**
     * Same grouping by entryid as createBillListtypeC, for the com rows.
     */
    private void createBillListTypeB(DataSet srcbilltype_B) {
        List<Row> curList = new ArrayList(10);
        long flagEntryId = -1L;
        Iterator<Row> rowIterator = srcbilltype_B.iterator();

        while(rowIterator.hasNext()) {
            Row row = rowIterator.next();
            if (flagEntryId == -1L) {
                flagEntryId = row.getLong("entryid");
                curList.add(row);
            } else if (row.getLong("entryid").equals(flagEntryId)) {
                curList.add(row);
            } else {
                this.dealTypeBList(curList);
                curList.clear();
                curList.add(row);
                flagEntryId = row.getLong("entryid");
            }
        }

        this.dealTypeBList(curList);
    }

    /**
     * Groups by bill id instead of entryid, because type A rows carry no entry id and a bill's
     * amount is split as a whole.
     */
    private void createBillListTypeA(DataSet srcbilltype_A) {
        List<Row> curList = new ArrayList(10);
        long flagId = -1L;
        Iterator<Row> rowIterator = srcbilltype_A.iterator();

        while(rowIterator.hasNext()) {
            Row row = rowIterator.next();
            if (flagId == -1L) {
                flagId = row.getLong("id");
                curList.add(row);
            } else if (row.getLong("id").equals(flagId)) {
                curList.add(row);
            } else {
                this.dealTypeAList(curList);
                curList.clear();
                curList.add(row);
                flagId = row.getLong("id");
            }
        }

        this.dealTypeAList(curList);
    }

    /**
     * Builds the JSON that every report entry starts from, reading org, manufacturing org, period,
     * cost account and currency from one bill of the ids. taskname and status are fixed codes
     * passed to the report unchanged. startDate and allocUser must already be set.
     */
    private String buildReportParamStr(List<Long> ids) {
        QFilter idfilter = new QFilter("id", "in", ids);
        DynamicObject onebill = QueryServiceHelper.queryOne("cad_basicalloc", "org,costaccount,manuorg,period,currency,currency.amtprecision amtprecision", idfilter.toArray());
        long orgId = onebill.getLong("org");
        long manuorgId = onebill.getLong("manuorg");
        long periodId = onebill.getLong("period");
        long costAccountId = onebill.getLong("costaccount");
        long currencyId = onebill.getLong("currency");
        JSONObject reportParamJs = new JSONObject();
        reportParamJs.put("taskname", "3");
        reportParamJs.put("org", orgId);
        reportParamJs.put("manuorg", manuorgId);
        reportParamJs.put("costaccount", costAccountId);
        reportParamJs.put("period", periodId);
        reportParamJs.put("currency", currencyId);
        reportParamJs.put("starttime", this.startDate.getTime());
        reportParamJs.put("status", "4");
        reportParamJs.put("executor", this.allocUser);
        reportParamJs.put("detailInfo", "");
        return reportParamJs.toString();
    }

    // Passes the allocated amounts on to the next benefiting cost centers until nothing is left to pass on;
    // a cost center already on the path means circular allocation.
    private Boolean allocRecurrence(DataSet lastResult, DataSet stdAndValue, List<DataSet> result, int size, Long reportId, String reportParamStr) {
        // Each call handles one more level of the chain. Beyond 20 levels the run stops with an
        // exception, which doBasicAlloc reports as a failure.
        if (size > 20) {
            throw new KDBizException(ResManager.loadKDString("分配次数>20，请检查是否循环分配", "BasicProdAlloc_11", "macc-cad-algox", new Object[0]));
        } else {
            // Treats each row's beneficiary as the next source. It joins that beneficiary to a
            // standard's cost center with the same expense item, bringing in the next
            // beneficiaries and weights as curbenefcostcenter and curvalue.
            lastResult = lastResult.join(stdAndValue.copy(), JoinType.LEFT).on("benefcostcenter", "costcenter").on("expenseitem", "expenseitem").select(lastResult.getRowMeta().getFieldNames(), new String[]{"unit", "benefcostcenter curbenefcostcenter", "value curvalue"}).finish();
            // A null unit means the beneficiary matched no standard, so the amount stops there and
            // the row is final.
            DataSet toCollect = lastResult.filter("unit is null").select("id,manuorg,costcenter,costcentername,srcbilltype,type,entryid,expenseitem,expenseitemname,expenseitemnumber,costdriver,allocamount,baseunit,benefcostcenter,value,totalvalue,allocamt");
            DataSet toAlloc = lastResult.filter("unit is not null");
            // Total next-level weight for each incoming row, grouped by all of its fields
            // including path, so rows reached by different paths are split separately.
            DataSet toAllocValueTotal = toAlloc.copy().executeSql("select id,manuorg,costcenter,entryid,expenseitem,costdriver,allocamount,baseunit,benefcostcenter,value,totalvalue,allocamt,path,sum(curvalue) curtotalvalue group by id,manuorg,costcenter,entryid,expenseitem,costdriver,allocamount,baseunit,benefcostcenter,value,totalvalue,allocamt,path");
            toAlloc = toAlloc.join(toAllocValueTotal, JoinType.INNER).on("id", "id").on("entryid", "entryid").on("expenseitem", "expenseitem").on("costdriver", "costdriver").on("benefcostcenter", "benefcostcenter").on("path", "path").select(toAlloc.getRowMeta().getFieldNames(), new String[]{"curtotalvalue"}).finish();
            // The traced weight and the amount are both split by the next share. For example, a
            // row with value 30 and allocamt 300 reaching a center whose standards give weights 1
            // and 3 yields 7.5 and 75 for the first beneficiary and 22.5 and 225 for the second.
            toAlloc = toAlloc.select("id,manuorg,costcenter,costcentername,srcbilltype,type,entryid,expenseitem,expenseitemname,expenseitemnumber,costdriver,allocamount,baseunit,benefcostcenter,value,totalvalue,allocamt,unit,curbenefcostcenter,value*curvalue/curtotalvalue as curvalue,curtotalvalue,allocamt*curvalue/curtotalvalue curallocamt,path");
            // A center that lists itself as a beneficiary keeps that share, and those rows are
            // final.
            DataSet allocSelf = toAlloc.filter("benefcostcenter=curbenefcostcenter").select("id,manuorg,costcenter,costcentername,srcbilltype,type,entryid,expenseitem,expenseitemname,expenseitemnumber,costdriver,allocamount,baseunit,curbenefcostcenter benefcostcenter,curvalue value,curtotalvalue totalvalue,curallocamt allocamt");
            toAlloc = toAlloc.filter("benefcostcenter!=curbenefcostcenter");
            // If the next beneficiary's id already appears in path, the amount would return to a
            // center it has passed through. path is matched as text.
            DataSet judge = toAlloc.copy().filter("path like concat('%',cast(curbenefcostcenter as String),'%')");
            // The cycle rows are reported and false is returned; nothing from this level is added
            // to result.
            if (!judge.isEmpty()) {
                MfgfeeAllocReportHelper.writeReportEntry_BasicALloc(reportId, reportParamStr, judge);
                return false;
            } else {
                lastResult.close();
                // When no row moves further, this level's final rows are added and the recursion
                // ends.
                if (toAlloc.isEmpty()) {
                    result.add(toCollect);
                    result.add(allocSelf);
                    return true;
                } else {
                    // Extends path with the new beneficiary, then renames the cur columns to the
                    // base names, so the next call sees the same layout as its first input.
                    toAlloc = toAlloc.select("id,manuorg,costcenter,costcentername,srcbilltype,type,entryid,expenseitem,expenseitemname,expenseitemnumber,costdriver,allocamount,baseunit,benefcostcenter,value,totalvalue,allocamt,unit,curbenefcostcenter,curvalue,curtotalvalue,curallocamt,concat(path,'@',cast(curbenefcostcenter as String)) path");
                    toAlloc = toAlloc.select("id,manuorg,costcenter,costcentername,srcbilltype,type,entryid,expenseitem,expenseitemname,expenseitemnumber,costdriver,allocamount,baseunit,curbenefcostcenter benefcostcenter,curvalue value,curtotalvalue totalvalue,curallocamt allocamt,path");
                    result.add(toCollect);
                    result.add(allocSelf);
                    ++size;
                    return this.allocRecurrence(toAlloc, stdAndValue, result, size, reportId, reportParamStr);
                }
            }
        }
    }

    /**
     * Builds one entry row per beneficiary of a bill. Every row but the last is rounded to
     * amtprecision and summed; the last takes the bill amount minus that sum, so the entries add
     * up exactly to the source amount. For example, 100.00 split three equal ways gives 33.33,
     * 33.33 and 33.34.
     */
    private void dealTypeAList(List<Row> curList) {
        int seq = 0;
        BigDecimal allocSum = BigDecimal.ZERO;
        Iterator<Row> rowIterator = curList.iterator();

        while(true) {
            while(rowIterator.hasNext()) {
                Row row = rowIterator.next();
                // Units missing from the enabled-unit map, or with no precision, fall back to 10
                // decimal places.
                Integer unitpricison = this.unitPrecision.get(row.getLong("baseunit")) == null ? 10 : this.unitPrecision.get(row.getLong("baseunit"));
                // The quantity is the traced weight, rounded half up to the unit's precision.
                BigDecimal value = row.getBigDecimal("value").setScale(unitpricison, BigDecimal.ROUND_HALF_UP);
                BigDecimal allocamt;
                Object[] entry;
                if (seq == curList.size() - 1) {
                    // The last row's amount comes from allocamount minus the rounded sum, not from
                    // its own allocamt.
                    BigDecimal allocTotal = row.getBigDecimal("allocamount");
                    allocamt = allocTotal.subtract(allocSum);
                    // A new id from MfgfeeAllocHelper.getId becomes the entry id; fseq counts from
                    // 0 within the bill.
                    entry = new Object[]{row.getLong("id"), seq++, MfgfeeAllocHelper.getId(), row.getLong("benefcostcenter"), row.getLong("expenseitem"), row.getLong("costdriver"), row.getLong("baseunit"), value, allocamt};
                    this.idSet.add(row.getLong("id"));
                    this.billentrys.add(entry);
                } else {
                    allocamt = row.getBigDecimal("allocamt").setScale(this.amtprecision, BigDecimal.ROUND_HALF_UP);
                    allocSum = allocSum.add(allocamt);
                    entry = new Object[]{row.getLong("id"), seq++, MfgfeeAllocHelper.getId(), row.getLong("benefcostcenter"), row.getLong("expenseitem"), row.getLong("costdriver"), row.getLong("baseunit"), value, allocamt};
                    this.idSet.add(row.getLong("id"));
                    this.billentrys.add(entry);
                }
            }

            return;
        }
    }

    /**
     * Same rounding scheme for the sub-rows of one com entry. The last row also queues the update
     * that writes the entry's total weight and full amount.
     */
    private void dealTypeBList(List<Row> curList) {
        int seq = 0;
        BigDecimal allocSum = BigDecimal.ZERO;
        Iterator<Row> rowIterator = curList.iterator();

        while(true) {
            while(rowIterator.hasNext()) {
                Row row = rowIterator.next();
                Integer unitpricison = this.unitPrecision.get(row.getLong("baseunit")) == null ? 10 : this.unitPrecision.get(row.getLong("baseunit"));
                BigDecimal value = row.getBigDecimal("value").setScale(unitpricison, BigDecimal.ROUND_HALF_UP);
                BigDecimal allocamt;
                BigDecimal totalvalue;
                Object[] comsubentry;
                if (seq == curList.size() - 1) {
                    BigDecimal allocTotal = row.getBigDecimal("allocamount");
                    allocamt = allocTotal.subtract(allocSum);
                    // The total weight written back is rounded to the last row's unit precision.
                    totalvalue = row.getBigDecimal("totalvalue").setScale(unitpricison, BigDecimal.ROUND_HALF_UP);
                    comsubentry = new Object[]{row.getLong("entryid"), seq++, MfgfeeAllocHelper.getId(), row.getLong("benefcostcenter"), row.getLong("expenseitem"), row.getLong("costdriver"), row.getLong("baseunit"), value, allocamt};
                    this.idSet.add(row.getLong("id"));
                    this.comEntryIdSet.add(row.getLong("entryid"));
                    this.comsubentrys.add(comsubentry);
                    // Order matches update_basic_comentry_sql: quantity, amount, then the entry id
                    // for the where clause.
                    Object[] comentry = new Object[]{totalvalue, allocTotal, row.getLong("entryid")};
                    this.comentrys.add(comentry);
                } else {
                    allocamt = row.getBigDecimal("allocamt").setScale(this.amtprecision, BigDecimal.ROUND_HALF_UP);
                    allocSum = allocSum.add(allocamt);
                    comsubentry = new Object[]{row.getLong("entryid"), seq++, MfgfeeAllocHelper.getId(), row.getLong("benefcostcenter"), row.getLong("expenseitem"), row.getLong("costdriver"), row.getLong("baseunit"), value, allocamt};
                    this.idSet.add(row.getLong("id"));
                    this.comEntryIdSet.add(row.getLong("entryid"));
                    this.comsubentrys.add(comsubentry);
                }
            }

            return;
        }
    }

    /**
     * Same scheme for the sub-rows of one parallel entry. The expense item written is the entry's
     * parexpenseitem from the map, or 0 when the map has none.
     */
    private void dealTypeCList(List<Row> curList) {
        int seq = 0;
        BigDecimal allocSum = BigDecimal.ZERO;
        Iterator<Row> rowIterator = curList.iterator();

        while(true) {
            while(rowIterator.hasNext()) {
                Row row = rowIterator.next();
                Integer unitpricison = this.unitPrecision.get(row.getLong("baseunit")) == null ? 10 : this.unitPrecision.get(row.getLong("baseunit"));
                BigDecimal value = row.getBigDecimal("value").setScale(unitpricison, BigDecimal.ROUND_HALF_UP);
                BigDecimal allocamt;
                Object[] parsubentry;
                BigDecimal totalvalue;
                Object[] parentry;
                if (seq == curList.size() - 1) {
                    BigDecimal allocTotal = row.getBigDecimal("allocamount");
                    allocamt = allocTotal.subtract(allocSum);
                    Long expenseitem = this.parEntryIdAndParExpen.get(row.getLong("entryid"));
                    parsubentry = new Object[]{row.getLong("entryid"), seq++, MfgfeeAllocHelper.getId(), row.getLong("benefcostcenter"), expenseitem == null ? 0L : expenseitem, row.getLong("costdriver"), row.getLong("baseunit"), value, allocamt};
                    this.idSet.add(row.getLong("id"));
                    this.parEntryIdSet.add(row.getLong("entryid"));
                    this.parsubentrys.add(parsubentry);
                    // Unlike the com path, the total weight is written back without rounding.
                    totalvalue = row.getBigDecimal("totalvalue");
                    parentry = new Object[]{totalvalue, allocTotal, row.getLong("entryid")};
                    this.parentrys.add(parentry);
                } else {
                    allocamt = row.getBigDecimal("allocamt").setScale(this.amtprecision, BigDecimal.ROUND_HALF_UP);
                    allocSum = allocSum.add(allocamt);
                    Long expenseitem = this.parEntryIdAndParExpen.get(row.getLong("entryid"));
                    parsubentry = new Object[]{row.getLong("entryid"), seq++, MfgfeeAllocHelper.getId(), row.getLong("benefcostcenter"), expenseitem == null ? 0L : expenseitem, row.getLong("costdriver"), row.getLong("baseunit"), value, allocamt};
                    this.idSet.add(row.getLong("id"));
                    this.parEntryIdSet.add(row.getLong("entryid"));
                    this.parsubentrys.add(parsubentry);
                }
            }

            return;
        }
    }
}
