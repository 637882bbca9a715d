/*
 * Allocates each selected internal manufacturing-fee allocation bill's amount across cost objects,
 * in proportion to allocation-standard values. doInnerAlloc loads the ordinary standard values and
 * adds composite cost driver values, sums them per cost object, and joins them to the bills by
 * beneficiary cost center and cost driver (plus manufacturing org when multi-factory is on). It
 * then writes check entries to an allocation report, filters the rows and computes each row's
 * share. The rows of each bill go to dealCurList, which only appends SQL parameters to the
 * instance lists and idSet. The final block deletes old rows for those bills and runs the batches
 * in one transaction, and nothing in a call clears the lists.
 */
package kd.macc.cad.algox.mfgfee.alloc;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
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
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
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
import kd.macc.cad.common.utils.DataSetUtils;

import net.sf.json.JSONObject;

/**
 * 成本中心内分配
 */
public class InnerAlloc {

	private Log logger = LogFactory.getLog(InnerAlloc.class);

	/**
	 * Column order here matches the SqlParameter arrays built in dealCurList; one row is inserted
	 * per cost object share of a bill.
	 */
	private static final String insert_innerAllocEntry_sql = "INSERT INTO t_cad_mfgfeealloccoentry (FId,FEntryId,FSeq,fmaterialid,fcostobjectid,fallocamt,fallocvalue,fauxptyid,foutsourcetype) VALUES (?,?,?,?,?,?,?,?,?)";
	/**
	 * The header fid is the allocation bill id itself, so report rows share the bill's id.
	 */
	private static final String insert_allocCalReport_sql = "INSERT INTO t_cad_alloccalcreport (fid,forgid,fcostaccountid,fmanuorgid,fperiodid,fcostcenterid,fallocbillno,fcostdriverid,fbaseunitid,falloctime,fappnum) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
	/**
	 * fid is the allocation bill id (innerallocid), which ties each entry to the header inserted
	 * with the same id.
	 */
	private static final String insert_allocCalReportEntry_sql = "INSERT INTO t_cad_alloccreportentry (fid,FEntryId,FSeq,fcostobjectid,fbizbillid,fbilltypenum,fbillnumber,fallocvalue,fcalcresult) VALUES (?,?,?,?,?,?,?,?,?)";

	/**
	 * Marks a bill as allocated and records the driver quantity, the actual rate, the allocator
	 * and the time; the final placeholder is the bill id.
	 */
	private static final String update_InnerAllocBill_sql = "update t_cad_mfgfeeallocco set fcostdriverqty=?,factualrate=?,fallocstatus='1',falloctype='1',fallocorid=?,falloctime=? where fid = ?";

	/**
	 * Entry rows for t_cad_mfgfeealloccoentry, filled by dealCurList and run as one batch at the
	 * end of doInnerAlloc.
	 */
	private List<Object[]> entryParams = new ArrayList<Object[]>();
	/**
	 * One bill-update row per bill, added by dealCurList when it reaches the bill's last row.
	 */
	private List<Object[]> billParams = new ArrayList<Object[]>();
	/**
	 * Calc-report header rows, one per bill, added only when isDisableAllocCalcReport is true.
	 */
	private List<Object[]> reportBillParams = new ArrayList<Object[]>();
	/**
	 * Calc-report entry rows, built in doInnerAlloc after every bill has gone through dealCurList.
	 */
	private List<Object[]> reportEntryParams = new ArrayList<Object[]>();

	/**
	 * Ids of the bills handed to dealCurList; their existing entry rows (and report rows when the
	 * flag is set) are deleted before the new batches run.
	 */
	private Set<Long> idSet = new HashSet<>(128);

	/**
	 * Placeholder only; doInnerAlloc replaces it with the currency's amount precision before any amount
	 * is rounded.
	 */
	private int amtprecision = 10;
	/**
	 * Current user id, set in doInnerAlloc and written as the allocator and as the report
	 * executor.
	 */
	private Long allocUser = 0L;
	/**
	 * Set before buildReportParamStr is called, because that method reads it for the report start
	 * time.
	 */
	private Date allocDate;
	/**
	 * Master unit id to precision. computeIfAbsent keeps the precision of the first enabled row
	 * seen for each master id.
	 */
	private Map<Long, Integer> unitPrecision = new HashMap<Long, Integer>(128);

	/**
	 * Returns the AllocResultEnum text for failure, or the result of writeReport. An empty id list
	 * fails at once. queryOne reads a single selected bill, and its org, cost account, period and
	 * currency precision are used for all ids.
	 */
	public String doInnerAlloc(List<Long> ids, String appNum) {
		String algokey = "kd.macc.cad.algox.mfgfee.alloc.NotProdAlloc doInnerAlloc()";
		// 参数校验
		if (CadEmptyUtils.isEmpty(ids)) {
			// 未选中数据
			return AllocResultEnum.Failure.getResult();
		}
		// 成本中心内分配调试
		String debugString = CadDebugHelper.getDebugKeyword("cad_mfgfeeallocco");
		// Both stay empty unless the debug keyword is set; they are passed to every logDataSet
		// call to pick the rows to log.
		String debugColName = "";
		String debugColVal = "";
		try {
			if (StringUtils.isNotEmpty(debugString)) {
				// The keyword is read as "column=value". Without an '=', reading ss[1] throws; the
				// error is logged, the name keeps ss[0] and the value stays empty.
				String[] ss = debugString.split("=");
				debugColName = ss[0];
				debugColVal = ss[1];
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		long start = System.currentTimeMillis();

		// This filter is reused for the bill query, the product group query and the header lookup.
		QFilter idfilter = new QFilter("id", "in", ids);
		DynamicObject onebill = QueryServiceHelper.queryOne("cad_mfgfeeallocco",
				"org,costaccount,period,currency.amtprecision amtprecision", idfilter.toArray());
		long orgId = onebill.getLong("org");
		long costAccountId = onebill.getLong("costaccount");
		long periodId = onebill.getLong("period");
		// Decides whether manuorg is part of the grouping keys and of the joins between bills,
		// standards and calc-report rows.
		boolean enableMulFactory = MfgfeeAllocHelper.isEnableMulFactory(orgId);
		amtprecision = onebill.getInt("amtprecision");
		allocDate = new Date();
		allocUser = Long.parseLong(RequestContext.get().getUserId());

		DataSet unitData = QueryServiceHelper.queryDataSet("unit", "bd_measureunits", "masterid,precision",
				new QFilter("enable", "=", "1").toArray(), null);
		for (Row unitDatum : unitData) {
			unitPrecision.computeIfAbsent(unitDatum.getLong("masterid"), s -> unitDatum.getInteger("precision"));
		}
		logger.info(String.format("【成本中心内分配-构造单位精度Map】耗时:%s", System.currentTimeMillis() - start));

		// Must run after allocDate and allocUser are set above, since the report JSON reads both.
		String reportParamStr = buildReportParamStr(ids);
		JSONObject reportParamJs = JSONObject.fromObject(reportParamStr);
		// The report id is shared by every check entry, the debug handler and the final
		// writeReport calls.
		Long reportId = MfgfeeAllocReportHelper.initAllocReport(reportParamStr, appNum);
		// 调试报告
		DebugInfoMsgHandler msgHandler = new DebugInfoMsgHandler(reportId);

		MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();

		// When true, calc-report headers and entries are rebuilt: the old rows are deleted and new
		// ones inserted in the final transaction.
		Boolean isDisableAllocCalcReport = mfgfeeAllocHelper.isDisableAllocCalcReport();
		try {
			// 真正用来分配的数据，合并值动因和普通分配标准
			DataSet stdAndValue = mfgfeeAllocHelper.getCostObjectStdData(orgId, costAccountId, periodId, appNum);
			CadDataSetXLogUtil.logDataSet(stdAndValue, debugColName, debugColVal, ResManager.loadKDString("成本动因", "InnerAlloc_8", "macc-cad-algox", new Object[0]), msgHandler);
			// 分配标准
			DataSet innnerStd = mfgfeeAllocHelper.getCostObjectStd(orgId);
			CadDataSetXLogUtil.logDataSet(innnerStd, debugColName, debugColVal, ResManager.loadKDString("成本中心内费用分配标准", "InnerAlloc_9", "macc-cad-algox", new Object[0]), msgHandler);
			// The driver ids from the internal standards restrict which composite driver values
			// are fetched.
			List<Long> costDriverIds = new ArrayList<>();
			for (Row row : innnerStd.copy()) {
				costDriverIds.add(row.getLong("costdriver"));
			}

			// 复合成本动因分配标准取数
			String complexDiyNestTips = "";
			try {
				// The select reshapes composite values into the standard row layout so union can
				// add them. It sets id 0, billno '', billtypenum '' and unit 0. Rows with id 0 are
				// later read as composite rows when the calc report is built.
				DataSet complexDs = mfgfeeAllocHelper.getComplexValueDiy(orgId, costAccountId, periodId, appNum, costDriverIds, "COSTOBJECT", enableMulFactory);
				if (complexDs != null) {
					complexDs = complexDs
							.select("costdriver,0L as id,'' as billno,org,manuorg,costcenter,costobject,material,value,'' as billtypenum,0 as unit");
					CadDataSetXLogUtil.logDataSet(complexDs, debugColName, debugColVal, ResManager.loadKDString("复合成本动因费用分配标准", "InnerAlloc_10", "macc-cad-algox", new Object[0]), msgHandler);
					stdAndValue = stdAndValue.union(complexDs);
				}
			} catch (Exception e) {
				logger.error("复合成本动因无法获取分配标准值", e);
				complexDiyNestTips = e.getMessage();
			}

			// 需要分配的数据
			DataSet innerAllocBill = QueryServiceHelper.queryDataSet(algokey, "cad_mfgfeeallocco",
					"id,billno,manuorg,benefcostcenter,benefcostcenter.name as benefcostcentername,productgroup,productgroup.grouptype grouptype,costdriver,costdriver.name as costdrivername,amount,baseunit",
					idfilter.toArray(), null);
			CadDataSetXLogUtil.logDataSet(innerAllocBill, debugColName, debugColVal, ResManager.loadKDString("成本中心内分配单", "InnerAlloc_11", "macc-cad-algox", new Object[0]), msgHandler);

			// 分组后的数据
			DataSet sourceStdAndValue = stdAndValue.copy()
					.select("costdriver,id,billno,org,manuorg,costcenter,costobject,billtypenum,value");
			// Sums value per key. For example, two source rows for the same driver, cost center
			// and cost object with values 3 and 5 become one row with value 8.
			if (enableMulFactory) {
				stdAndValue = stdAndValue
						.groupBy(
								new String[] { "costdriver", "org", "manuorg", "costcenter", "costobject", "material", "unit" })
						.sum("value").finish();
			} else {
				stdAndValue = stdAndValue
						.groupBy(new String[] { "costdriver", "org", "costcenter", "costobject", "material", "unit" }).sum("value").finish();
			}

			CadDataSetXLogUtil.logDataSet(stdAndValue, debugColName, debugColVal, ResManager.loadKDString("分组后的分配标准", "InnerAlloc_12", "macc-cad-algox", new Object[0]), msgHandler);

			DataSet pgDs = null;
			// Collects the product groups of the selected bills, skipping bills with no group (0).
			DynamicObjectCollection productGroups = QueryServiceHelper.query("cad_mfgfeeallocco", "productgroup",
					new QFilter[] { idfilter, new QFilter("productgroup", "!=", 0) });
			if (productGroups != null && !productGroups.isEmpty()) {
				Set<Long> pgIds = new HashSet<>(productGroups.size());
				for (DynamicObject productGroup : productGroups) {
					pgIds.add(productGroup.getLong("productgroup"));
				}
				if (!pgIds.isEmpty()) {
					QFilter pgIdQf = new QFilter("id", "in", pgIds);
					// Only type '3' groups are loaded; each of their entries gives a material and
					// auxpty pair tagged with hint '1'.
					QFilter groupTypeQf = new QFilter("grouptype", "=", "3");
					pgDs = QueryServiceHelper.queryDataSet("doInnerAlloc.queryPg", "cad_productintogroup",
							"id productgroup,entryentity.material material,entryentity.auxpty auxpty,'1' hint",
							new QFilter[] { pgIdQf, groupTypeQf }, "id desc");
				}
			}

			/*
			 * 计算思路
			 * 1 分配标准分组
			 * 2 分配数据 + 分配标准
			 * 3 左联 产品
			 */
			if (enableMulFactory) {
				// A left join keeps bills with no matching standard as one row with a null
				// costobject, which is reported as a check entry further down.
				innerAllocBill = innerAllocBill.join(stdAndValue.copy(), JoinType.LEFT) //
						.on("benefcostcenter", "costcenter") //
						.on("costdriver", "costdriver") //
						.on("manuorg", "manuorg") //
						.select(innerAllocBill.getRowMeta().getFieldNames(),
								new String[] { "unit", "costobject", "material", "value" }) //
						.finish();
			} else {
				innerAllocBill = innerAllocBill.join(stdAndValue.copy(), JoinType.LEFT) //
						.on("benefcostcenter", "costcenter") //
						.on("costdriver", "costdriver") //
						.select(innerAllocBill.getRowMeta().getFieldNames(),
								new String[] { "unit", "costobject", "material", "value" }) //
						.finish();
			}

			// Only cost objects present in the grouped standards are looked up for product type,
			// outsourcing flag, material and auxpty.
			Set<Long> costObjectIds = new HashSet<>(256);
			for (Row row : stdAndValue) {
				costObjectIds.add(row.getLong("costobject"));
			}
			QFilter qfCostObjectId = new QFilter("id", "in", costObjectIds);
			DataSet costObjectData = QueryServiceHelper.queryDataSet("macc-innerAlloc", "cad_costobject",
					"id,producttype,isoutsource,material,auxpty", qfCostObjectId.toArray(), null);

			innerAllocBill = innerAllocBill.leftJoin(costObjectData).on("costobject", "id")
					.select(innerAllocBill.getRowMeta().getFieldNames(), new String[] { "producttype", "isoutsource", "auxpty" }).finish();
			CadDataSetXLogUtil.logDataSet(innerAllocBill, debugColName, debugColVal, ResManager.loadKDString("参与分配数据", "InnerAlloc_13", "macc-cad-algox", new Object[0]), msgHandler);

			// Numbers the check entries in the order they are written to the report.
			int reportSeq = 0;
			// 成本对象为空的
			DataSet noncostobject = innerAllocBill.copy().filter("costobject is null");
			// 成本中心没有符合的分配标准/分配标准值
			String fcheckitem = ResManager.loadKDString("成本中心没有符合的分配标准/分配标准值。", "InnerAlloc_0", "macc-cad-algox", new Object[0]);
			String fcheckdetail = ResManager.loadKDString("查看详情", "InnerAlloc_1", "macc-cad-algox", new Object[0]);
			// The first check entry lists the bill rows that found no standard, even when that set
			// is empty.
			reportSeq++;
			reportParamJs.put("seq", reportSeq);
			reportParamJs.put("checkitem", fcheckitem);
			reportParamJs.put("checkdetail", fcheckdetail);
			reportParamJs.put("allocresult", "1");
			reportParamJs.put("detailInfo", ResManager.loadKDString("没有符合的分配标准/分配标准值。", "InnerAlloc_2", "macc-cad-algox", new Object[0]));
			MfgfeeAllocReportHelper.writeInnerAllocReportEntry(reportId, reportParamJs.toString(), noncostobject);

			// Only rows with a cost object of product type 'C' remain; if none are left, the
			// report is closed as a failure.
			innerAllocBill = innerAllocBill.filter("costobject is not null and producttype = 'C'");
			if (innerAllocBill.isEmpty()) {
				// 没有需要分配的数据
				MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, AllocResultEnum.Failure.getResult());
				return AllocResultEnum.Failure.getResult();
			}

			// ------- 费用分配 ------- //

			// 关联产品组
			if (pgDs != null && !pgDs.isEmpty()) {

				// hint becomes '1' only when the cost object's material and auxpty appear in the
				// bill's product group.
				innerAllocBill = innerAllocBill.leftJoin(pgDs) //
						.on("productgroup", "productgroup") //
						.on("material", "material") //
						.on("auxpty", "auxpty") //
						.select(innerAllocBill.getRowMeta().getFieldNames(), new String[] { "hint" }) //
						.finish();

				// "and" binds tighter than "or". A row stays if its type '3' group matched, if the
				// bill has no group, or if the group is another type. For example, a type '3'
				// group whose entries lack the cost object's material leaves hint null, so the row
				// is dropped.
				innerAllocBill = innerAllocBill.filter(
						"hint='1' and productgroup!=0L and grouptype=='3' or productgroup=0L or productgroup!=0L and grouptype!='3'");
				CadDataSetXLogUtil.logDataSet(innerAllocBill, debugColName, debugColVal, ResManager.loadKDString("关联产品组后最终分配数据", "InnerAlloc_14", "macc-cad-algox", new Object[0]), msgHandler);

			}

			// 计算每一张单的总value
			// 需要分配的金额 / 总的value
			DataSet billTotalValue = innerAllocBill.copy().executeSql(
					"select id,benefcostcenter,costdriver,sum(value) totalvalue group by id,benefcostcenter,costdriver");
			innerAllocBill = innerAllocBill.join(billTotalValue, JoinType.INNER).on("id", "id")
					.select(innerAllocBill.getRowMeta().getFieldNames(), new String[] { "totalvalue" }).finish();
			// totalvalue 为0的
			DataSet totalValueEuqalsZero = innerAllocBill.copy().filter("totalvalue=0");
			fcheckitem = ResManager.loadKDString("分配标准值合计为0", "InnerAlloc_3", "macc-cad-algox", new Object[0]);
			reportSeq++;
			reportParamJs.put("seq", reportSeq);
			reportParamJs.put("checkitem", fcheckitem);
			reportParamJs.put("checkdetail", fcheckdetail);
			reportParamJs.put("allocresult", "1");
			reportParamJs.put("detailInfo", ResManager.loadKDString("分配标准值合计为0。如修改分配标准，需重新引入数据。", "InnerAlloc_4", "macc-cad-algox", new Object[0]));
			MfgfeeAllocReportHelper.writeInnerAllocReportEntry(reportId, reportParamJs.toString(), totalValueEuqalsZero);

			// This entry is always written with no rows; its result is "2" only when the composite
			// lookup failed.
			fcheckitem = ResManager.loadKDString("复合成本动因无法获取分配标准值", "InnerAlloc_5", "macc-cad-algox", new Object[0]);
			reportSeq++;
			reportParamJs.put("seq", reportSeq);
			reportParamJs.put("checkitem", fcheckitem);
			reportParamJs.put("checkdetail", complexDiyNestTips);
			if (StringUtils.isNotEmpty(complexDiyNestTips)) {
				reportParamJs.put("allocresult", "2");
			} else {
				reportParamJs.put("allocresult", "1");
			}
			MfgfeeAllocReportHelper.writeInnerAllocReportEntry(reportId, reportParamJs.toString(), null);

			// For example, amount 100 and values 1, 1 and 1 give a totalvalue of 3 and an
			// allocamount of 33.333… for each row.
			innerAllocBill = innerAllocBill.filter("totalvalue!=0 and value!=0");
			innerAllocBill = innerAllocBill.addField("amount*value/totalvalue", "allocamount");

			if(innerAllocBill.isEmpty()){
				MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, AllocResultEnum.Failure.getResult());
				return AllocResultEnum.Failure.getResult();
			}
			// Ordering by id keeps each bill's rows together for the grouping loop. Within a bill,
			// ascending value puts the largest-value row last, and that row takes the rounding
			// remainder in dealCurList.
			innerAllocBill = innerAllocBill.orderBy(new String[] { "id", "benefcostcenter", "costdriver", "value" });

			// 构造sql
			List<Row> curList = new ArrayList<>(10);
			// -1 marks "no bill seen yet". The final group is flushed after the loop, and it is
			// never empty because the isEmpty check above already returned on an empty set.
			long flagId = -1L;
			// Each change of id closes one bill's group and passes it to dealCurList.
			for (Row row : innerAllocBill.copy()) {
				if (flagId == -1L) {
					flagId = row.getLong("id");
					curList.add(row);
				} else {
					if (row.getLong("id").equals(flagId)) {
						curList.add(row);
					} else {
						this.dealCurList(curList, orgId, costAccountId, periodId, appNum, isDisableAllocCalcReport);
						curList.clear();
						curList.add(row);
						flagId = row.getLong("id");
					}
				}
			}
			this.dealCurList(curList, orgId, costAccountId, periodId, appNum, isDisableAllocCalcReport);

			// Rebuilds the calc report from the source standard rows that took part in the
			// allocation.
			if(isDisableAllocCalcReport){
				DataSet innerReportDs;
				if (enableMulFactory) {
					// Maps every ungrouped source row to the bill it was allocated under. Rows
					// with no allocated match get a null innerallocid and are filtered out next.
					innerReportDs = sourceStdAndValue.join(innerAllocBill, JoinType.LEFT) //
						.on("manuorg", "manuorg") //
						.on("costcenter", "benefcostcenter") //
						.on("costdriver", "costdriver") //
						.on("costobject", "costobject") //
						.select(sourceStdAndValue.getRowMeta().getFieldNames(), new String[] { "id as innerallocid" }) //
						.finish();
				} else {
					innerReportDs = sourceStdAndValue.join(innerAllocBill, JoinType.LEFT) //
						.on("costcenter", "benefcostcenter") //
						.on("costdriver", "costdriver") //
						.on("costobject", "costobject") //
						.select(sourceStdAndValue.getRowMeta().getFieldNames(), new String[] { "id as innerallocid" }) //
						.finish();
				}
				// 仅过滤出有innerallocid的数据，此innerallocid即为分配分录单据id。一个分配分录单据中有多条分录
				innerReportDs = innerReportDs.filter("innerallocid is not null and innerallocid != 0");
				// Rows from ordinary standards carry their own source bill id and bill number, so
				// their calculation result is left blank.
				DataSet simpleDs = innerReportDs.copy().filter("id is not null and id != 0").addField("''", "calcresult");

				// Composite-driver rows (id 0 from the composite select). Their detail is taken from the
				// existing calc-data rows of cad_alloccalcreport.
				DataSet formulaDs = innerReportDs.filter("id is null or id == 0");

				// Reads the stored calc-data rows for the same org, cost account, period and app
				// number; these hold the details of composite driver values.
				QFilter queryQFilter = new QFilter("org", "=", orgId);
				queryQFilter.and("costaccount", "=", costAccountId);
				queryQFilter.and("period", "=", periodId);
				queryQFilter.and("appnum", "=", appNum);
				queryQFilter.and("iscalcdata", "=", true);
				DataSet allocCalcReportRow = QueryServiceHelper.queryDataSet("queryalloccalcreport", "cad_alloccalcreport",
						"costaccount,manuorg,entryentity.benefcostcenter as costcenter,costdriver,entryentity.costobject costobject," +
								"entryentity.bizbillid bizbillid,entryentity.seq seq,entryentity.billtypenum billtypenum," +
								"entryentity.billnumber billnumber,entryentity.allocvalue allocvalue,entryentity.calcresult calcresult",
						queryQFilter.toArray(), null);

				if (enableMulFactory) {
					// Each composite row is replaced by the stored detail rows of its cost object.
					// The second select array renames their fields into the layout of simpleDs,
					// and distinct drops duplicate rows.
					formulaDs = formulaDs.join(allocCalcReportRow, JoinType.INNER) //
							.on("manuorg", "manuorg") //
							.on("costcenter", "costcenter") //
							.on("costdriver", "costdriver") //
							.on("costobject", "costobject") //
							.select(new String[] { "manuorg", "costcenter", "innerallocid" },
									new String[] { "costobject", "bizbillid as id", "billtypenum", "billnumber as billno", "allocvalue as value", "calcresult", "seq"}) //
							.finish().distinct();
				} else {
						formulaDs = formulaDs.join(allocCalcReportRow, JoinType.INNER) //
						.on("costcenter", "costcenter") //
						.on("costdriver", "costdriver") //
						.on("costobject", "costobject") //
						.select(new String[] { "manuorg", "costcenter", "innerallocid" },
								new String[] { "costobject", "bizbillid as id", "billtypenum", "billnumber as billno", "allocvalue as value", "calcresult", "seq" }) //
						.finish().distinct();
				}

				// 将保存数据详细日志的取数结果按innerallocid分组，然后计算分录序号，然后写入日志信息
				DataSet totalDealReportDs = DataSetUtils.union(formulaDs, simpleDs.addNullField("seq"))
						.orderBy(new String[]{"innerallocid", "manuorg", "costcenter", "costobject", "seq"});
				// The entry sequence restarts at 0 for each bill. For example, innerallocids A, A,
				// B give sequences 0, 1 and 0.
				int reportEntrySeq = 0;
				long flagInnerAllocId = -1L;
				Row row;
				while (totalDealReportDs.hasNext()) {
					row = totalDealReportDs.next();
					long innerAllocId = row.getLong("innerallocid");
					if (flagInnerAllocId == innerAllocId) {
						reportEntrySeq += 1;
					} else {
						reportEntrySeq = 0;
						flagInnerAllocId = innerAllocId;
					}
					// Null fields become 0, a single space or BigDecimal.ZERO, so every parameter
					// has a value.
					long costObjectId = row.get("costobject") == null ? 0 : row.getLong("costobject");
					long bizBillId = row.get("id") == null ? 0 : row.getLong("id");
					reportEntryParams.add(new SqlParameter[] {
							new SqlParameter("fid", java.sql.Types.BIGINT, innerAllocId),
							new SqlParameter("FEntryId", java.sql.Types.BIGINT, MfgfeeAllocHelper.getId()),
							new SqlParameter("FSeq", java.sql.Types.BIGINT, reportEntrySeq),
							new SqlParameter("fcostobjectid", java.sql.Types.BIGINT, costObjectId),
							new SqlParameter("fbizbillid", java.sql.Types.BIGINT, bizBillId),
							new SqlParameter("fbilltypenum", java.sql.Types.VARCHAR, row.get("billtypenum") == null ? " ": row.getString("billtypenum")),
							new SqlParameter("fbillnumber", java.sql.Types.VARCHAR, row.get("billno") == null ? " " : row.getString("billno")),
							new SqlParameter("fallocvalue", java.sql.Types.DECIMAL, row.getBigDecimal("value") == null ? BigDecimal.ZERO: row.getBigDecimal("value")),
							new SqlParameter("fcalcresult", java.sql.Types.VARCHAR, row.get("calcresult") == null ? " " : row.getString("calcresult"))
					});
				}
			}
		} catch (Exception e) {
			// 错误统一处理
			logger.error("成本中心内分配失败：", e);
			// Nothing has been written to the entry or bill tables yet, because all SQL runs after
			// this block. The error entry uses seq 99, and the message is cut to its first 255
			// characters.
			reportParamJs.put("seq", 99);
			reportParamJs.put("checkitem", ResManager.loadKDString("分配出现错误", "InnerAlloc_6", "macc-cad-algox", new Object[0]));
			String errorMessage = e.getMessage() == null ? ResManager.loadKDString("异常信息为空，请查日志分析。", "InnerAlloc_7", "macc-cad-algox", new Object[0])
					: e.getMessage();
			reportParamJs.put("checkdetail", errorMessage.length() > 255 ? errorMessage.substring(0, 255) : errorMessage);
			reportParamJs.put("allocresult", "2");
			MfgfeeAllocReportHelper.writeInnerAllocReportEntry(reportId, reportParamJs.toString(), null);
			MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, AllocResultEnum.Failure.getResult());
			return AllocResultEnum.Failure.getResult();
		}

		logger.info(String.format("【成本中心内分配-分配并构造sql生成】耗时:%s", System.currentTimeMillis() - start));
		// The deletes and all batch statements share this transaction, so a failure rolls back
		// every one of them together.
		TXHandle tx = TX.required();
		String result;
		try {
			logger.info("中心内分配:开始执行日志插入，共 {} 条", billParams.size());
			String idSqlSet = MfgfeeAllocHelper.setToSql(idSet);
			// idSet is never empty here, because the empty-set checks returned earlier and
			// dealCurList ran at least once. Deleting first lets a rerun replace the entries
			// instead of adding to them.
			DB.execute(DBRoute.of("cal"), "delete from t_cad_mfgfeealloccoentry where fid in " + idSqlSet);
			// Old calc-report headers and entries are removed only when new ones are being
			// written.
			if (isDisableAllocCalcReport){
				DB.execute(DBRoute.of("cal"), "delete from t_cad_alloccalcreport where fid in " + idSqlSet);
				DB.execute(DBRoute.of("cal"), "delete from t_cad_alloccreportentry where fid in " + idSqlSet);
			}
			if (entryParams.size() > 0) {
				DB.executeBatch(DBRoute.of("cal"), insert_innerAllocEntry_sql, entryParams);

			}
			if (billParams.size() > 0) {
				DB.executeBatch(DBRoute.of("cal"), update_InnerAllocBill_sql, billParams);
			}
			if (reportBillParams.size() > 0) {
				DB.executeBatch(DBRoute.of("cal"), insert_allocCalReport_sql, reportBillParams);
			}
			if (reportEntryParams.size() > 0) {
				DB.executeBatch(DBRoute.of("cal"), insert_allocCalReportEntry_sql, reportEntryParams);
			}
			logger.info("中心内分配:结束日志插入");
			// On success, the report is closed with the success result, which is also returned.
			result = MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, AllocResultEnum.Success.getResult());
		} catch (Exception e) {
			// Rolls back the deletes and inserts, then writes an error entry and closes the report
			// as a failure.
			tx.markRollback();
			tx.commit();
			logger.error("成本中心内分配失败", e);
			reportParamJs.put("seq", 99);
			reportParamJs.put("checkitem", ResManager.loadKDString("分配出现错误", "InnerAlloc_6", "macc-cad-algox", new Object[0]));
			String errorMessage = e.getMessage() == null ? ResManager.loadKDString("异常信息为空，请查日志分析。", "InnerAlloc_7", "macc-cad-algox", new Object[0])
					: e.getMessage();
			reportParamJs.put("checkdetail", errorMessage.length() > 255 ? errorMessage.substring(0, 255) : errorMessage);
			reportParamJs.put("allocresult", "2");
			MfgfeeAllocReportHelper.writeInnerAllocReportEntry(reportId, reportParamJs.toString(), null);
			result = MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, AllocResultEnum.Failure.getResult());
		} finally {
			tx.close();
		}

		logger.info(String.format("【成本中心内分配-执行sql】耗时:%s", System.currentTimeMillis() - start));

		return result;
	}

	/**
	 * Receives the rows of one bill, sorted by ascending value. Every row but the last is rounded
	 * at amtprecision and added to allocSum, and the last row gets amount minus allocSum, so the
	 * entries add up exactly to the bill amount. For example, amount 100 with three equal values
	 * at precision 2 gives 33.33, 33.33 and 33.34.
	 */
	private void dealCurList(List<Row> curList, long orgId, long costAccountId, long periodId,
			String appNum, Boolean isDisableAllocCalcReport) {
		Long id = curList.get(0).getLong("id");
		idSet.add(id);
		int seq = 0;
		BigDecimal allocSum = BigDecimal.ZERO;
		for (Row row : curList) {
			// Values are stored at a fixed 10 decimals, whatever the unit precision.
			BigDecimal value = row.getBigDecimal("value").setScale(10, RoundingMode.HALF_UP);
			BigDecimal totalvalue = row.getBigDecimal("totalvalue").setScale(10, RoundingMode.HALF_UP);
			String outsourcetype = "";
			// An outsourced cost object is stored as type "C"; any other is stored as an empty
			// string.
			if (row.getBoolean("isoutsource")) {
				outsourcetype = "C";
			}
			// seq grows by one in both branches, so it equals the row index and this test picks
			// out only the last row.
			if (seq == curList.size() - 1) {
				BigDecimal allocAmt = row.getBigDecimal("amount").subtract(allocSum);
				entryParams.add(new SqlParameter[] {
						new SqlParameter("fid", java.sql.Types.BIGINT, id),
						new SqlParameter("FEntryId", java.sql.Types.BIGINT, MfgfeeAllocHelper.getId()),
						new SqlParameter("FSeq", java.sql.Types.BIGINT, seq++),
						new SqlParameter("fmaterialid", java.sql.Types.BIGINT, row.getLong("material")), // 物料
						new SqlParameter("fcostobjectid", java.sql.Types.BIGINT, row.getLong("costobject")),
						// 成本对象
						new SqlParameter("fallocamt", java.sql.Types.DECIMAL, allocAmt),
						new SqlParameter("fallocvalue", java.sql.Types.DECIMAL, value),
						new SqlParameter("fauxptyid", java.sql.Types.BIGINT, row.getLong("auxpty")), // 辅助属性
						new SqlParameter("foutsourcetype", java.sql.Types.NVARCHAR, outsourcetype) });
				// MathContext(10) means 10 significant digits, not 10 decimals. Example: 100 / 3
				// gives 33.33333333. totalvalue is never 0 here because of the totalvalue!=0 filter.
				BigDecimal ratio = row.getBigDecimal("amount").divide(totalvalue, new MathContext(10, RoundingMode.HALF_UP));
				// totalvalue and amount are the same on every row of a bill, so taking them from
				// the last row gives the bill-level driver quantity and rate.
				billParams.add(new SqlParameter[] {
						new SqlParameter("fcostdriverqty", java.sql.Types.DECIMAL, totalvalue),
						new SqlParameter("factualrate", java.sql.Types.DECIMAL, ratio),
						new SqlParameter("fallocorid", java.sql.Types.BIGINT, allocUser),
						new SqlParameter("falloctime", java.sql.Types.DATE, allocDate),
						new SqlParameter("fid", java.sql.Types.BIGINT, id) });
				if (isDisableAllocCalcReport) {
					// The header reuses the bill id as its fid, which is the key the report
					// entries carry as innerallocid.
					reportBillParams.add(new SqlParameter[] {
							new SqlParameter("fid", java.sql.Types.BIGINT, id),
							new SqlParameter("forgid", java.sql.Types.BIGINT, orgId),
							new SqlParameter("fcostaccountid", java.sql.Types.BIGINT, costAccountId),
							new SqlParameter("fmanuorgid", java.sql.Types.BIGINT, row.getLong("manuorg")),
							new SqlParameter("fperiodid", java.sql.Types.BIGINT, periodId),
							new SqlParameter("fcostcenterid", java.sql.Types.BIGINT, row.getLong("benefcostcenter")),
							new SqlParameter("fallocbillno", java.sql.Types.VARCHAR, row.getString("billno")),
							new SqlParameter("fcostdriverid", java.sql.Types.BIGINT, row.getLong("costdriver")),
							new SqlParameter("fbaseunitid", java.sql.Types.BIGINT, row.getLong("baseunit")),
							new SqlParameter("falloctime", java.sql.Types.DATE, allocDate),
							new SqlParameter("fappnum", java.sql.Types.VARCHAR, appNum) });
				}
			} else {
				// Rounded half up at the currency's amount precision. The rounded value is what
				// goes into allocSum.
				BigDecimal allocAmt = row.getBigDecimal("allocamount").setScale(amtprecision, RoundingMode.HALF_UP);
				allocSum = allocSum.add(allocAmt);
				entryParams.add(new SqlParameter[] {
						new SqlParameter("fid", java.sql.Types.BIGINT, id),
						new SqlParameter("FEntryId", java.sql.Types.BIGINT, MfgfeeAllocHelper.getId()),
						new SqlParameter("FSeq", java.sql.Types.BIGINT, seq++),
						new SqlParameter("fmaterialid", java.sql.Types.BIGINT, row.getLong("material")), // 物料
						new SqlParameter("fcostobjectid", java.sql.Types.BIGINT, row.getLong("costobject")),
						// 成本对象
						new SqlParameter("fallocamt", java.sql.Types.DECIMAL, allocAmt),
						new SqlParameter("fallocvalue", java.sql.Types.DECIMAL, value),
						new SqlParameter("fauxptyid", java.sql.Types.BIGINT, row.getLong("auxpty")), // 辅助属性
						new SqlParameter("foutsourcetype", java.sql.Types.NVARCHAR, outsourcetype) });
			}
		}
	}

	/**
	 * Builds the JSON that starts the allocation report; taskname and status are both "4". It
	 * reads allocDate and allocUser, so it must be called after doInnerAlloc sets them, and the
	 * header values come from one of the selected bills.
	 */
	private String buildReportParamStr(List<Long> ids) {
		QFilter idfilter = new QFilter("id", "in", ids);
		DynamicObject onebill = QueryServiceHelper.queryOne("cad_mfgfeeallocco",
				"org,costaccount,manuorg,period,currency,currency.amtprecision amtprecision", idfilter.toArray());
		long orgId = onebill.getLong("org");
		long manuorgId = onebill.getLong("manuorg");
		long periodId = onebill.getLong("period");
		long costAccountId = onebill.getLong("costaccount");
		long currencyId = onebill.getLong("currency");
		JSONObject reportParamJs = new JSONObject();
		reportParamJs.put("taskname", "4");
		reportParamJs.put("org", orgId);
		reportParamJs.put("manuorg", manuorgId);
		reportParamJs.put("costaccount", costAccountId);
		reportParamJs.put("period", periodId);
		reportParamJs.put("currency", currencyId);
		reportParamJs.put("starttime", allocDate.getTime());
		reportParamJs.put("status", "4");
		reportParamJs.put("executor", allocUser);
		reportParamJs.put("detailInfo", "");
		return reportParamJs.toString();
	}
}
