/*
 * Runs non-production cost allocation for a set of cad_nonprodalloc bills and saves the result.
 * doNotProdAlloc loads the bills, caches measure-unit precisions and starts an allocation report.
 * allocMethod then builds the allocation rows with DataSet joins and hands them to createCurList
 * and dealCurList, which fill the entrys, bills and idSet fields. In one transaction,
 * doNotProdAlloc then replaces each bill's entries, sets its cost driver and unit, and marks it
 * allocated. startDate and allocUser must be set before buildReportParamStr runs, because it reads
 * both of them.
 */
package kd.macc.cad.algox.mfgfee.alloc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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

public class NotProdAlloc {

  private Log logger = LogFactory.getLog(NotProdAlloc.class);
  /**
   * The six parameters are bill id, new entry id, sequence, beneficiary cost center, allocated
   * amount and allocated standard value, in the same order as the arrays built in dealCurList.
   */
  private static final String insert_notprdentry_sql =
      "INSERT INTO t_cad_nonprodallocentry (FId,FEntryId,FSeq,fbenefcostcenterid,fallocamt,fallocvalue) VALUES (?,?,?,?,?,?)";
  /**
   * One parameter row per allocation row, added by dealCurList and batch-inserted in
   * doNotProdAlloc.
   */
  private List<Object[]> entrys = new ArrayList<>();
  /**
   * One row per allocated bill holding cost driver, unit and bill id, taken from that bill's last
   * allocation row.
   */
  private List<Object[]> bills = new ArrayList<>();
  /**
   * Holds only the bills that received allocation rows, so the delete and status update leave
   * bills without a usable standard untouched.
   */
  private Set<Long> idSet = new HashSet<>(128);
  /**
   * Maps a unit master id to its decimal precision; computeIfAbsent keeps the first precision read
   * for each id.
   */
  private Map<Long, Integer> unitPrecision = new HashMap<Long, Integer>(128);
  /**
   * Starts at 10 and is replaced by the first bill's currency amount precision before any amount
   * is rounded.
   */
  private int amtprecision = 10;
  private Date startDate;// 本次分配时间
  private Long allocUser;

  /**
   * Returns the report result string. A false result from allocMethod or an exception there ends
   * the run before any database write.
   */
  public String doNotProdAlloc(List<Long> ids, String appNum) {
    QFilter idfilter = new QFilter("id", "in", ids);
    DynamicObjectCollection allocBills = QueryServiceHelper.query("cad_nonprodalloc",
        "id,org,costaccount,manuorg,period,currency.amtprecision amtprecision", idfilter.toArray());

    // An empty query result, for example from an empty or unmatched id list, stops the run with a
    // business exception.
    if (CadEmptyUtils.isEmpty(allocBills)) {
      throw new KDBizException(
          ResManager.loadKDString("没有可分配的单据。", "NotProdAlloc_0", "macc-cad-algox"));
    }
    long start = System.currentTimeMillis();
    startDate = new Date();
    allocUser = Long.parseLong(RequestContext.get().getUserId());
    // Precision, org and period come from the first returned bill only, and that precision is
    // applied to every bill's amounts.
    amtprecision = allocBills.get(0).getInt("amtprecision");
    long orgId = allocBills.get(0).getLong("org");
    long periodId = allocBills.get(0).getLong("period");
    logger.info("非生产分配 org:" + orgId + ",period:" + periodId);

    DataSet unitData = QueryServiceHelper.queryDataSet("unit", "bd_measureunits",
        "masterid,precision", new QFilter("enable", "=", "1").toArray(), null);
    // Only enabled units are loaded. Units not in this map fall back to precision 10 in
    // dealCurList.
    for (Row unitDatum : unitData) {
      unitPrecision.computeIfAbsent(unitDatum.getLong("masterid"),
          s -> unitDatum.getInteger("precision"));
    }
    logger.info(String.format("【非生产分配-构造单位精度Map】耗时:%s", System.currentTimeMillis() - start));

    // Must run after startDate and allocUser are set, since the report parameters include the
    // start time and executor.
    String reportParamStr = buildReportParamStr(ids);
    JSONObject reportParamJs = JSONObject.fromObject(reportParamStr);
    Long reportId = MfgfeeAllocReportHelper.initAllocReport(reportParamStr, appNum);
    try {
      // False means no bill row survived the standard and zero-total filters, so the report is
      // closed as a failure and no data is written.
      if (!allocMethod(reportParamStr, reportId, ids, appNum)) {
        return MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, AllocResultEnum.Failure.getResult());
      }
    } catch (Exception e) {
      logger.error("成本中心内分配失败：", e);
      reportParamJs.put("seq", 99);
      reportParamJs.put("checkitem",
          ResManager.loadKDString("分配出现错误", "NotProdAlloc_1", "macc-cad-algox"));
      String errorMessage =
          e.getMessage() == null ? ResManager.loadKDString("异常信息为空，请查日志分析。",
              "NotProdAlloc_2", "macc-cad-algox") : e.getMessage();
      reportParamJs.put("checkdetail",
          errorMessage.length() > 255 ? errorMessage.substring(0, 255) : errorMessage);
      reportParamJs.put("allocresult", "2");
      MfgfeeAllocReportHelper.writeReportEntry(reportId, reportParamJs.toString(), null);
      MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, AllocResultEnum.Failure.getResult());
      return AllocResultEnum.Failure.getResult();
    }
    logger.info(String.format("【非生产分配-分配并构造sql生成】耗时:%s", System.currentTimeMillis() - start));
    // The delete, insert and both updates share this transaction, so a failure in any of them
    // undoes them all.
    TXHandle tx = TX.required();
    String result;
    try {
      // 删除分配单据分录的数据
      DB.execute(DBRoute.of("cal"),
          "delete from t_cad_nonprodallocentry where fid in " + MfgfeeAllocHelper.setToSql(idSet));
      // Old entries of the allocated bills are removed just before this insert, so running the
      // allocation again replaces rows instead of duplicating them.
      if (entrys.size() > 0) {
        DB.executeBatch(DBRoute.of("cal"), insert_notprdentry_sql, entrys);// 批量进行新数据插入
      }

      // Each array is {costdriver, unit, id}, matching the three placeholders in order.
      if (bills.size() > 0) {
        DB.executeBatch(DBRoute.of("cal"),
            "update t_cad_nonprodalloc set fcostdriverid=?,fbaseunitid=? where fid =?", bills);
      }

      Object[] allocorAndTime = new Object[] {allocUser, startDate};// 分配人 当前时间
      DB.execute(DBRoute.of("cal"),
          "update t_cad_nonprodalloc set fallocstatus='1',falloctype='1',fallocorid=?,falloctime=? where fid in "
              + MfgfeeAllocHelper.setToSql(idSet),
          allocorAndTime);// 修改分配单的分配状态为已分配
      // The success report is written inside the try, so if writing it fails, the data changes are
      // rolled back as well.
      result = MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, AllocResultEnum.Success.getResult());
    } catch (Exception e) {
      // Marking rollback before commit discards every change made in this transaction; a failure
      // report is then written in place of the success one.
      tx.markRollback();
      tx.commit();
      logger.error("非生产分配失败：", e);
      reportParamJs.put("seq", 99);
      reportParamJs.put("checkitem",
          ResManager.loadKDString("分配出现错误", "NotProdAlloc_1", "macc-cad-algox"));
      String errorMessage =
          e.getMessage() == null ? ResManager.loadKDString("异常信息为空，请查日志分析。",
              "NotProdAlloc_2", "macc-cad-algox") : e.getMessage();
      reportParamJs.put("checkdetail",
          errorMessage.length() > 255 ? errorMessage.substring(0, 255) : errorMessage);
      reportParamJs.put("allocresult", "2");
      MfgfeeAllocReportHelper.writeReportEntry(reportId, reportParamJs.toString(), null);
      result = MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, AllocResultEnum.Failure.getResult());
    } finally {
      tx.close();
    }
    logger.info(String.format("【非生产分配-执行sql】耗时:%s", System.currentTimeMillis() - start));
    return result;
  }

  /**
   * 分配计算交给dataset处理
   */
  private boolean allocMethod(String reportParamStr, Long reportId, List<Long> ids,
      String appNum) {
    String algokey = "kd.macc.cad.algox.mfgfee.alloc.NotProdAlloc doNotProdAlloc()";
    JSONObject reportParamJs = JSONObject.fromObject(reportParamStr);
    long orgId = reportParamJs.getLong("org");
    long costAccountId = reportParamJs.getLong("costaccount");
    long periodId = reportParamJs.getLong("period");
    // With multiple factories enabled, every standard join below also matches on manuorg.
    boolean enableMulFactory = MfgfeeAllocHelper.isEnableMulFactory(orgId);// 是否启用多工厂
    DebugInfoMsgHandler msgHandler = new DebugInfoMsgHandler(reportId);// 调试参数
    String debugString = CadDebugHelper.getDebugKeyword("cad_nonprodalloc");
    String debugColName = "";
    String debugColVal = "";
    try {
      // The debug keyword has the form field=value. Text without '=' makes ss[1] throw; that is
      // caught and logged, and both debug strings stay empty.
      if (StringUtils.isNotEmpty(debugString)) {// debug字符串（字段名=字段值）
        String[] ss = debugString.split("=");
        debugColName = ss[0];
        debugColVal = ss[1];
      }
    } catch (Exception e) {
      logger.error(e.getMessage());
    }

    QFilter idfilter = new QFilter("id", "in", ids);
    MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();
    // 【1】预置成本动因分配标准
    DataSet stdValueNotDiy = mfgfeeAllocHelper.getStdValueNotDiy(orgId, costAccountId, periodId,
        appNum);
    CadDataSetXLogUtil.logDataSet(stdValueNotDiy, debugColName, debugColVal,
        ResManager.loadKDString("预置成本动因", "NotProdAlloc_10", "macc-cad-algox"), msgHandler);

    // 【2】自定义成本动因分配标准
    DataSet stdValueDiy = mfgfeeAllocHelper.getStdValueDiy(orgId, costAccountId, periodId, appNum,
        null);
    // Sums duplicate custom standard rows that share the same driver, org, factory, sender,
    // beneficiary and unit into one row.
    stdValueDiy = stdValueDiy.executeSql(
        "select costdriver,org,manuorg,costcenter,benefcostcenter,unit,sum(value) value group by costdriver,org,manuorg,costcenter,benefcostcenter,unit");// 排重汇总
    // Moves unit to the last column so that union with the composite data set, whose unit field is
    // appended at the end, lines up column by column.
    stdValueDiy = stdValueDiy
        .select("costdriver,org,manuorg,costcenter,benefcostcenter,value,unit");// 调整字段顺序
    CadDataSetXLogUtil.logDataSet(stdValueDiy, debugColName, debugColVal,
        ResManager.loadKDString("自定义成本动因", "NotProdAlloc_11", "macc-cad-algox"), msgHandler);

    // 非生产分配标准
    DataSet notProdStd = mfgfeeAllocHelper.getNotProdStd(orgId, appNum);
    CadDataSetXLogUtil.logDataSet(notProdStd, debugColName, debugColVal,
        ResManager.loadKDString("非生产分配标准", "NotProdAlloc_12", "macc-cad-algox"), msgHandler);
    // Reads a copy so that notProdStd itself can still be joined below.
    List<Long> costDriverIds = new ArrayList<>();
    for (Row row : notProdStd.copy()) {
      costDriverIds.add(row.getLong("costdriver"));
    }
    String complexDiyNestTips = "";
    // A failure reading composite drivers does not stop allocation. Only the simple standards are
    // used, and complexDiyNestTips marks the second report entry as an error.
    try {
      // 【3】成本中心级复合成本动因
      DataSet complexDs = mfgfeeAllocHelper.getComplexValueDiy(orgId, costAccountId, periodId,
          appNum, costDriverIds, "COSTCENTER", enableMulFactory);
      if (complexDs != null) {
        CadDataSetXLogUtil.logDataSet(complexDs, debugColName, debugColVal,
            ResManager.loadKDString("成本中心级复合成本动因", "NotProdAlloc_13", "macc-cad-algox"), msgHandler);
        // Adds a constant unit of 0 to match the other sets. That unit is usually missing from
        // unitPrecision, so its values get precision 10.
        complexDs = complexDs.addField("0", "unit");// 给表增加单位字段
        stdValueDiy = stdValueDiy.union(complexDs);// 【合并数据至自定义成本动因】
      }
      // 【4】成本核算对象级复合成本动因
      DataSet complexNotDiyDs = mfgfeeAllocHelper.getComplexValueNotDiy(orgId, costAccountId,
          periodId, appNum, costDriverIds, enableMulFactory);
      if (complexNotDiyDs != null) {
        CadDataSetXLogUtil.logDataSet(complexNotDiyDs, debugColName, debugColVal,
            ResManager.loadKDString("成本核算对象级复合成本动因", "NotProdAlloc_14", "macc-cad-algox"),
            msgHandler);
        complexNotDiyDs = complexNotDiyDs.addField("0", "unit");// 给表增加单位字段
        stdValueNotDiy = stdValueNotDiy.union(complexNotDiyDs);// 【合并数据至预置成本动因】
      }
    } catch (Exception e) {// 读取复合成本动因异常，分配继续
      logger.error("复合成本动因无法获取分配标准值", e);
      complexDiyNestTips = ResManager.loadKDString("获取复合成本动因分配标准值失败",
          "NotProdAlloc_9", "macc-cad-algox");
    }
    DataSet notprodbill = QueryServiceHelper.queryDataSet(algokey, "cad_nonprodalloc",
        "id,org,manuorg,costcenter,costcenter.name costcentername,expenseitem,expenseitem.name expenseitemname,expenseitem.number expenseitemnumber,amount",
        idfilter.toArray(), null);
    CadDataSetXLogUtil.logDataSet(notprodbill, debugColName, debugColVal,
        ResManager.loadKDString("非生产分配单", "NotProdAlloc_15", "macc-cad-algox"), msgHandler);

    DataSet diyResult;
    if (enableMulFactory) {
      // For preset drivers, the rule's beneficiary is matched against the standard's cost center,
      // so each beneficiary brings its own driver value. Custom drivers instead match both the
      // sending and the beneficiary cost center.
      stdValueNotDiy = notProdStd.join(stdValueNotDiy, JoinType.INNER).on("costdriver", "costdriver")
          .on("benefcostcenter", "costcenter").on("manuorg", "manuorg")
          .select(new String[] {"manuorg", "costcenter", "expenseitem", "costdriver", "benefcostcenter"},
              new String[] {"value", "unit"})
          .finish();
      diyResult = notProdStd.join(stdValueDiy, JoinType.INNER).on("costdriver", "costdriver")
          .on("costcenter", "costcenter")
          .on("benefcostcenter", "benefcostcenter").on("manuorg", "manuorg").select(
              new String[] {"manuorg", "costcenter", "expenseitem", "costdriver", "benefcostcenter"},
              new String[] {"value", "unit"})
          .finish();
    } else {
      stdValueNotDiy = notProdStd.join(stdValueNotDiy, JoinType.INNER).on("costdriver", "costdriver")
          .on("benefcostcenter", "costcenter")
          .select(
              new String[] {"manuorg", "costcenter", "expenseitem", "costdriver", "benefcostcenter"},
              new String[] {"value", "unit"})
          .finish();
      diyResult = notProdStd.join(stdValueDiy, JoinType.INNER).on("costdriver", "costdriver")
          .on("costcenter", "costcenter").on("benefcostcenter", "benefcostcenter")
          .select(
              new String[] {"manuorg", "costcenter", "expenseitem", "costdriver", "benefcostcenter"},
              new String[] {"value", "unit"})
          .finish();
    }

    DataSet stdAndValue = stdValueNotDiy.union(diyResult);
    // 自定义成本动因中成本中心为空的数据
    DataSet stdValueDiy_costcenter_is_null =
        stdValueDiy.filter("costcenter is null or costcenter = 0");
    // 结果集中分配标准值为空的数据。
    DataSet value_is_null = stdAndValue.filter("value is null").groupBy(stdAndValue.getRowMeta()
        .getFieldNames()).finish();

    DataSet value_is_not_null = stdAndValue.filter("value is not null");
    // Cost centers that already have at least one value. Their null rows are dropped next, so the
    // fallback join cannot add a second value for them.
    Set<Long> allocCostcenters = new HashSet<>(16);
    for (Row row : value_is_not_null.copy()) {
      allocCostcenters.add(row.getLong("costcenter"));
    }
    // 排除已取到分配标准值的成本中心，避免同一成本中心既有空值又有值时数据丢失
    value_is_null = value_is_null.filter("costcenter not in " + MfgfeeAllocHelper.setToSql(allocCostcenters));

    // Fills missing values from the sender-less custom standards, matched on driver, factory and
    // beneficiary. The final select restores value_is_not_null's column order so the union below
    // lines up.
    value_is_null = value_is_null
        .leftJoin(stdValueDiy_costcenter_is_null).on("costdriver", "costdriver").on("manuorg", "manuorg")
        .on("benefcostcenter", "benefcostcenter")
        .select(new String[] {"manuorg", "costcenter", "expenseitem", "costdriver", "unit",
            "benefcostcenter"},
            new String[] {"value"})
        .finish().select(value_is_not_null.getRowMeta().getFieldNames());

    // Rows that still have no value after the fallback are dropped.
    stdAndValue = value_is_not_null.union(value_is_null).filter("value is not null");
    // 将相同成本中心的数字合并求和
    stdAndValue = stdAndValue
        .groupBy(new String[] {"manuorg", "costcenter", "expenseitem", "costdriver", "unit",
            "benefcostcenter"})
        .sum("value").finish();

    // A left join keeps every bill. A bill fans out into one row per beneficiary found for its
    // cost center, expense item and factory; a bill with no match keeps one row with null
    // costdriver.
    notprodbill = notprodbill.join(stdAndValue, JoinType.LEFT).on("costcenter", "costcenter")
        .on("expenseitem", "expenseitem").on("manuorg", "manuorg").select(
            notprodbill.getRowMeta().getFieldNames(),
            new String[] {"costdriver", "unit", "benefcostcenter", "value"})
        .finish();
    // Bills with no standard, reported as the first check entry.
    DataSet withoutStandard = notprodbill.copy().filter("costdriver" + " is null");

    // 记录分配检查结果 1没有找到分配标准 2复合成本动因无法获取分配标准值 3分配标准值合计为0
    int reportSeq = 0;
    String fcheckitem =
        ResManager.loadKDString("成本中心没有符合的分配标准/分配标准值。", "NotProdAlloc_3", "macc-cad-algox");
    String fcheckdetail = ResManager.loadKDString("查看详情", "NotProdAlloc_4", "macc-cad-algox");
    reportSeq++;
    reportParamJs.put("seq", reportSeq);// 序号
    reportParamJs.put("checkitem", fcheckitem);// 检查项
    reportParamJs.put("checkdetail", fcheckdetail);// 检查结果
    reportParamJs.put("allocresult", "1");
    reportParamJs.put("detailInfo",
        ResManager.loadKDString("没有符合的分配标准/分配标准值。", "NotProdAlloc_5", "macc-cad-algox"));// 查看详情
    // This entry is always written with result 1; its detail rows are the bills without a
    // standard.
    MfgfeeAllocReportHelper.writeReportEntry(reportId, reportParamJs.toString(), withoutStandard);

    fcheckitem = ResManager.loadKDString("复合成本动因无法获取分配标准值", "NotProdAlloc_6", "macc-cad-algox");
    reportSeq++;
    reportParamJs.put("seq", reportSeq);
    reportParamJs.put("checkitem", fcheckitem);
    reportParamJs.put("checkdetail", complexDiyNestTips);
    // The composite-driver entry is always written, and gets result 2 only when reading composite
    // drivers failed.
    if (StringUtils.isNotEmpty(complexDiyNestTips)) {
      reportParamJs.put("allocresult", "2");
    } else {
      reportParamJs.put("allocresult", "1");
    }
    MfgfeeAllocReportHelper.writeReportEntry(reportId, reportParamJs.toString(), null);

    // Only bills that matched a standard go on to allocation; none left means the run fails.
    notprodbill = notprodbill.filter("costdriver" + " is not null");
    if (notprodbill.isEmpty()) {
      return false;
    }
    // Values are totalled per bill, factory, cost center and expense item. Each row's share is its
    // value divided by its own bill's total.
    DataSet totalnotprod = notprodbill.copy().executeSql(
        "select id,manuorg,costcenter,expenseitem,sum(value) totalvalue group by id,manuorg,costcenter,expenseitem");

    // Adds each row's bill-level total to it so that its share can be computed.
    notprodbill = notprodbill.join(totalnotprod, JoinType.INNER).on("id", "id").on("costcenter", "costcenter")
        .on("expenseitem", "expenseitem").on("manuorg", "manuorg")
        .select(notprodbill.getRowMeta().getFieldNames(), new String[] {"totalvalue"})
        .finish();

    // Bills whose beneficiary values add up to zero cannot be allocated and are reported as the
    // third check entry.
    DataSet totalValueEuqalsZero = notprodbill.copy().filter("totalvalue=0");

    fcheckitem =
        ResManager.loadKDString("成本中心分配标准值合计为0", "NotProdAlloc_7", "macc-cad-algox");
    reportSeq++;
    reportParamJs.put("seq", reportSeq);
    reportParamJs.put("checkitem", fcheckitem);
    reportParamJs.put("checkdetail", fcheckdetail);
    reportParamJs.put("allocresult", "1");
    reportParamJs.put("detailInfo",
        ResManager.loadKDString("分配标准值合计为0。如修改分配标准，需重新引入数据。", "NotProdAlloc_8",
            "macc-cad-algox"));
    MfgfeeAllocReportHelper.writeReportEntry(reportId, reportParamJs.toString(),
        totalValueEuqalsZero);

    // Dropping zero totals avoids division by zero below. Zero-value rows would only produce zero
    // amounts.
    notprodbill = notprodbill.filter("totalvalue!=0 and value!=0");
    if (notprodbill.isEmpty()) {
      return false;
    }
    // Example: amount 1000 with beneficiary values 30 and 70 (total 100) gives 1000*30/100 = 300
    // and 1000*70/100 = 700.
    notprodbill = notprodbill.addField("amount*value/totalvalue", "allocamount");
    // Sorting by id keeps each bill's rows together, which createCurList needs. Within a bill, the
    // row with the largest value comes last and absorbs the rounding remainder.
    notprodbill =
        notprodbill.orderBy(new String[] {"id", "costcenter", "expenseitem", "value"});// 排序，区分最后一条
    logger.info("非生产分配，分配数据dataset处理完成。");
    createCurList(notprodbill);

    return true;
  }

  /**
   * Splits the sorted rows into runs of the same bill id and hands each run to dealCurList. This
   * grouping depends on the orderBy in allocMethod.
   */
  private void createCurList(DataSet notprodbill) {
    List<Row> curList = new ArrayList<>(10);
    long flagId = -1l;
    for (Row row : notprodbill) {
      // -1 marks that no row has been read yet.
      if (flagId == -1l) {
        flagId = row.getLong("id");
        curList.add(row);
      } else {
        if (row.getLong("id").equals(flagId)) {// 如果遍历数据属于当前单据
          curList.add(row);
        } else {
          dealCurList(curList);// 处理当前单据的分配数据
          curList.clear();
          curList.add(row);
          flagId = row.getLong("id");
        }
      }
    }
    // The loop hands over a group only when the id changes, so the final group is processed here;
    // an empty input passes an empty list, which dealCurList ignores.
    dealCurList(curList);// 处理最后一组数据
  }

  /**
   * Reports use the org, factory, book, period and currency of a single bill chosen by queryOne,
   * so the report header describes one of the selected bills.
   */
  private String buildReportParamStr(List<Long> ids) {
    QFilter idfilter = new QFilter("id", "in", ids);
    DynamicObject onebill = QueryServiceHelper.queryOne("cad_nonprodalloc",
        "org,costaccount,manuorg,period,currency,currency.amtprecision amtprecision",
        idfilter.toArray());
    long orgId = onebill.getLong("org");
    long manuorgId = onebill.getLong("manuorg");
    long periodId = onebill.getLong("period");
    long costAccountId = onebill.getLong("costaccount");
    long currencyId = onebill.getLong("currency");
    JSONObject reportParamJs = new JSONObject();
    reportParamJs.put("taskname", "1");// 非生产分配
    reportParamJs.put("org", orgId);// 组织
    reportParamJs.put("manuorg", manuorgId);// 工厂
    reportParamJs.put("costaccount", costAccountId);// 成本账簿
    reportParamJs.put("period", periodId);// 会计期间
    reportParamJs.put("currency", currencyId);// 币别
    reportParamJs.put("starttime", startDate.getTime());// 开始时间
    reportParamJs.put("status", "4");// 执行状态
    reportParamJs.put("executor", allocUser);// 执行人
    reportParamJs.put("detailInfo", "");// 详细信息
    return reportParamJs.toString();
  }

  /**
   * 同组的数据，处理最后一条分配数据和成本动因的单位，id等分配无关数据
   */
  private void dealCurList(List<Row> curList) {
    // Each call receives every row of one bill.
    if (CadEmptyUtils.isEmpty(curList))
      return;
    // Serves as both the position check and the FSeq value, so entries are numbered from 0.
    int seq = 0;
    BigDecimal alloctotal = BigDecimal.ZERO;// 已分配的总金额
    for (Row row : curList) {
      // The last row receives the bill amount minus the rounded amounts already given, so the
      // entries add up exactly to the bill amount. Example: 100.00 split in thirds gives 33.33,
      // 33.33 and a last share of 100.00 - 66.66 = 33.34.
      if (seq == curList.size() - 1) {// 最后一条分录
        BigDecimal lastamount = row.getBigDecimal("amount").subtract(alloctotal).setScale(amtprecision,
            BigDecimal.ROUND_HALF_UP);// 待分配金额-已分配金额

        // A unit without a known precision, such as the 0 unit added for composite drivers, falls
        // back to 10 decimals.
        Integer unitpricison = unitPrecision.get(row.getLong("unit")) == null ? 10 : unitPrecision.get(row.getLong("unit"));
        BigDecimal value = row.getBigDecimal("value").setScale(unitpricison,
            BigDecimal.ROUND_HALF_UP);

        Object[] entry = {row.getLong("id"), MfgfeeAllocHelper.getId(), seq++, row.getLong("benefcostcenter"),
            lastamount, value};
        entrys.add(entry);
        // Added only for the last row, so each bill gets one header update and one id in idSet.
        Object[] bill = {row.getLong("costdriver"), row.getLong("unit"), row.getLong("id")};
        bills.add(bill);
        idSet.add(row.getLong("id"));
      } else {
        BigDecimal allocamount = row.getBigDecimal("allocamount").setScale(amtprecision,
            BigDecimal.ROUND_HALF_UP);// 直接保留金额精度
        Integer unitpricison = unitPrecision.get(row.getLong("unit")) == null ? 10 : unitPrecision.get(row.getLong("unit"));
        BigDecimal value = row.getBigDecimal("value").setScale(unitpricison,
            BigDecimal.ROUND_HALF_UP);
        // The running total adds the rounded amounts, so any rounding difference ends up in the
        // last row.
        alloctotal = alloctotal.add(allocamount);// 统计已分配的总金额
        Object[] entry = {row.getLong("id"), MfgfeeAllocHelper.getId(), seq++, row.getLong("benefcostcenter"),
            allocamount, value};
        entrys.add(entry);
      }
    }
  }

}
