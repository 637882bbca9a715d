/*
 * Runs one validity check item inside a calculation task and stores its outcome. doExecute marks
 * the item as running on the task record (except for standard cost tasks), calls the subclass's
 * doCheck unless skipCheck returns true, and turns any exception into a stack-trace text. It then
 * writes a result row to the report entity that matches the task type, adds detail documents when
 * the item did not pass and has details, and finally advances the task's progress. Item data (id,
 * name, level, pass flag, messages) comes from the SingleCalcCheckContext set before execution,
 * while the shared CalcCheckContext collects remind and fail counts across items. The remaining
 * protected helpers build the QFilters and queries that subclasses use inside doCheck.
 */
package kd.macc.cad.common.check;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.LogUtils;
import kd.macc.cad.common.utils.TimeUtils;

/**
 * 单个检查项分析
 * 
 */
@SuppressWarnings({"unchecked","rawtypes"})
public abstract class AbstractSingleCalcCheckAction extends AbstractCalcCheckAction {

	private final Log logger = LogFactory.getLog(AbstractSingleCalcCheckAction.class); 
	// Must be set through setSingleCheckContext before doExecute runs, because every step reads
	// the item id, name and result from it.
	private SingleCalcCheckContext singleCheckContext;
	
	// Stored in the result's log or description field when doCheck threw; the exception text
	// itself goes into the tip or big-text field next to it.
	private final String CHECK_EXP_ERRORMESSAGE = ResManager.loadKDString("检查项的插件使用有误，请检查。", "AbstractSingleCalcCheckAction_2", "macc-cad-common", new Object[0]);

	@Override
	protected void doExecute() {
		
		// The same start time feeds both the logged duration and the cnsmtime written by the deal
		// methods.
		Date startTime = TimeServiceHelper.now();
		// Status "2" also stamps substarttime on the matching task entry, and the later status "4"
		// call measures elapsed time from that stamp.
		if (!"cad_stdcalcnew".equals(this.getContext().getTaskType())) {
			// 检查项状态置为计算中
			upateTaskRecordDetail(this.getContext().getTaskId(), getSingleCheckContext().getItemId(), "2");
		}
		
		// 执行合法性检查
		String errorInfo = null;
		// Catching here means a failing item still records a result and still advances progress. A
		// non-null errorInfo sends each deal method down its exception branch.
		try {
			if (!skipCheck())
				doCheck();
		} catch (Exception exp) {
			StringBuilder sb = new StringBuilder();
			sb.append(exp);
			int count = 0;
			// Keeps the exception text plus at most 31 frames: the counter rises after each
			// append, so the 31st frame is appended, the count reaches 31 and the loop breaks.
			for (StackTraceElement stackTraceElement : exp.getStackTrace()) {
				sb.append("\n").append(stackTraceElement.toString());
				if (++count > 30)
					break;
			}
			errorInfo = sb.toString();
			logger.error("合法性检查异常。",exp);
		}
		
		// 输出执行时间
		LogUtils.logInfo(getSingleCheckContext().getItemName(),logger, String.format(ResManager.loadKDString("合法性检查：%1$s,耗时:%2$s", "AbstractSingleCalcCheckAction_1", "macc-cad-common", new Object[0]), getSingleCheckContext().getItemId(),TimeUtils.getSecond(startTime, TimeServiceHelper.now())));

		// Read after doCheck, so it reflects whatever the check set. The exception branch of each
		// deal method returns before using it, but dealCheckResult still uses it to decide whether
		// to write details.
		boolean isPass = getSingleCheckContext().isPass();
		// 处理检查结果
		dealCheckResult(getContext(), getSingleCheckContext(), errorInfo, isPass, startTime);
		
		// Standard cost tasks keep progress on cad_calctaskrecord. All other types add this item's
		// share to sca_taskrecord and then close the item entry.
		if("cad_stdcalcnew".equals(this.getContext().getTaskType())) {
			// 更新标准成本计算进度
			this.updateStandCalcProgress(getContext().getTaskId(), getSingleCheckContext().getUnitProcess());
		} else {
			// The item's share of progress is added here even when skipCheck bypassed doCheck.
			this.upateTaskRecord(getContext().getTaskId(), getSingleCheckContext().getUnitProcess(), "2");
			// skipCheck is called here and before doCheck, so an override must return the same answer
			// on both calls or the recorded status will not match what ran.
			if(skipCheck()) {
				upateTaskRecordDetail(this.getContext().getTaskId(), getSingleCheckContext().getItemId(), "1");
			}else {
				// Status "4" makes upateTaskRecordDetail add the time since substarttime to the
				// entry's accumulated subtime.
				upateTaskRecordDetail(this.getContext().getTaskId(), getSingleCheckContext().getItemId(), "4");
			}
		}
	}

	
	
	// Chooses the writer by task type. Each branch first writes the main result, then writes
	// details only when the item did not pass and its detail list is non-empty. Except for
	// standard cost, the returned entry id becomes the id of the detail document, which links the
	// two records. Unknown task types write nothing.
	private void dealCheckResult(CalcCheckContext context, SingleCalcCheckContext singleCheckContext, String errorInfo,
			Boolean isPass, Date startTime) {
		String taskType = getContext().getTaskType();
		switch (taskType) {
		case "cad_stdcalcnew": // 标准成本
			dealStandCalcCheckResult(context, singleCheckContext, errorInfo, startTime, isPass);
			if (!isPass) {
				List<CalcCheckDetailResultInfo> detailDesc = singleCheckContext.getCheckDetailResult();
				if (!CadEmptyUtils.isEmpty(detailDesc))
					dealStandCalcCheckResultDetail(context, singleCheckContext, detailDesc);
			}
			break;
		case "sca_finishcalwizards": // 完工计算
			// Finish and WIP calculation share the same report entity (sca_calcreport) and detail
			// entity (sca_checkdetail).
			Long entryId = dealFinishAndWipCalcCheckResult(context, singleCheckContext, errorInfo, startTime, isPass);
			if (!isPass){
				List<CalcCheckDetailResultInfo> detailDesc = singleCheckContext.getCheckDetailResult();
				if (!CadEmptyUtils.isEmpty(detailDesc))
					setFinishAndWipCalcCheckResultDetail(entryId, context, detailDesc);
			}
			break;
		case "sca_wipcalwizards": // 在产计算
			entryId = dealFinishAndWipCalcCheckResult(context, singleCheckContext, errorInfo, startTime, isPass);
			if (!isPass){
				List<CalcCheckDetailResultInfo> detailDesc = singleCheckContext.getCheckDetailResult();
				if (!CadEmptyUtils.isEmpty(detailDesc))
					setFinishAndWipCalcCheckResultDetail(entryId, context, detailDesc);

			}
			break;
		case "sca_differencecalcwizards":// 差异计算
			entryId = dealDiffCalcCheckResult(context, singleCheckContext, errorInfo, startTime, isPass);
			if (!isPass){
				List<CalcCheckDetailResultInfo> detailDesc = singleCheckContext.getCheckDetailResult();
				if (!CadEmptyUtils.isEmpty(detailDesc))
					setDiffCalcCheckResultDetail(entryId, context, detailDesc);

			}
			break;
		case "sca_factcostreduction":// 实际成本还原
			entryId = dealReductCalcCheckResult(context, singleCheckContext, errorInfo, startTime, isPass);
			if (!isPass){
				List<CalcCheckDetailResultInfo> detailDesc = singleCheckContext.getCheckDetailResult();
				if (!CadEmptyUtils.isEmpty(detailDesc))
					setReductCalcCheckResultDetail(entryId, context, detailDesc);
			}
			break;
		case "aca_terminalcalwizards":// 期末计算
			entryId = dealTerminalCalcCheckResult(context, singleCheckContext, errorInfo, startTime, isPass);
			if (!isPass){
				List<CalcCheckDetailResultInfo> detailDesc = singleCheckContext.getCheckDetailResult();
				if (!CadEmptyUtils.isEmpty(detailDesc))
					setTerminalCalcCheckResultDetail(entryId, context, detailDesc);
			}
			break;
		default:break;	
		}
	}

	/**
	 * 处理标准成本检查项检查结果
	 * 
	 * @param context            合法性检查上下文
	 * @param singleCheckContext 单个检查项上下文
	 * @param errorInfo          检查异常信息
	 * @param startTime          开始时间
	 * @param isPass             false不通过
	 */
	protected void dealStandCalcCheckResult(CalcCheckContext context, SingleCalcCheckContext singleCheckContext,
			String errorInfo, Date startTime, boolean isPass) {

		// 判断是否已经存在相同记录,如果有先删除
		QFilter checkItmeFilter = new QFilter("checkitem", "=", singleCheckContext.getItemId());
		// For standard cost, the check result id is the id of the cad_calctaskrecord, so the same
		// value filters results here and loads the task's start time below.
		QFilter taskFilter = new QFilter("calctaskrecord", "=", context.getCheckResultId());
		// Looks for an earlier result for the same item and task and deletes it, so a rerun
		// replaces the row instead of adding a second one.
		DynamicObject checkResult = QueryServiceHelper.queryOne("cad_calccheckresult", "id",
				new QFilter[] { checkItmeFilter, taskFilter });
		if (checkResult != null)
			DeleteServiceHelper.delete("cad_calccheckresult", new QFilter[] { checkItmeFilter, taskFilter });

		checkResult = BusinessDataServiceHelper.newDynamicObject("cad_calccheckresult");
		checkResult.set("createtime", new Date());
		checkResult.set("costtype", context.getCostTypeId());
		checkResult.set("calctaskrecord", context.getCheckResultId());
		checkResult.set("checkitem", singleCheckContext.getItemId());

		// 错误检查
		if (errorInfo != null && !CadEmptyUtils.isEmpty(errorInfo)) {
			checkResult.set("checkresult", "2");
			checkResult.set("checkresultdesc", errorInfo.length() > 255 ? errorInfo.substring(0, 255) : errorInfo);
			SaveServiceHelper.save(new DynamicObject[] { checkResult });
			return;
		}

		// A passing item stores "0"; otherwise the level string is stored as-is, and only the
		// levels "1" and "2" raise the remind and fail counters.
		checkResult.set("checkresult", isPass ? "0" : singleCheckContext.getCheckLevel());
		if (isPass)
			checkResult.set("checkresultdesc", "");
		else {
			checkResult.set("checkresultdesc", singleCheckContext.getCheckResult());
			if ("1".equals(singleCheckContext.getCheckLevel())) // 关注是1
				context.setRemindCount(context.getRemindCount() + 1);
			if ("2".equals(singleCheckContext.getCheckLevel())) // 失败是2
				context.setFailCount(context.getFailCount() + 1);
		}

		// calctime copies the task record's start time, or stays null when no record matches the
		// id.
		DynamicObject taskRecord = BusinessDataServiceHelper.loadSingleFromCache("cad_calctaskrecord", "starttime",
				new QFilter[] { new QFilter("id", "=", context.getCheckResultId()) });
		checkResult.set("calctime", taskRecord == null ? null : taskRecord.getDate("starttime"));
		long time = TimeUtils.getMilliSecond(startTime, TimeServiceHelper.now());
		// An elapsed time of 0 ms is stored as 1, so this field never holds 0.
		checkResult.set("cnsmtime", time == 0 ? 1 : time);

		SaveServiceHelper.save(new DynamicObject[] { checkResult });
	}

	// Reloads the row that dealStandCalcCheckResult has just saved, using the same item and task
	// filters, so it must run after that save. Row seq starts at 1, and every row gets the same
	// item-level suggestion.
	protected void dealStandCalcCheckResultDetail(CalcCheckContext context, SingleCalcCheckContext singleCheckContext,
			List<CalcCheckDetailResultInfo> detailDesc) {
		QFilter checkItmeFilter = new QFilter("checkitem", "=", singleCheckContext.getItemId());
		QFilter taskFilter = new QFilter("calctaskrecord", "=", context.getCheckResultId());
		DynamicObject checkResult = BusinessDataServiceHelper.loadSingle("cad_calccheckresult",
				"entryentity.seq,entryentity.errordesc,entryentity.suggest",
				new QFilter[] { checkItmeFilter, taskFilter });
		DynamicObjectCollection checkRsDetails = checkResult.getDynamicObjectCollection("entryentity");
		int index = 0;
		for (CalcCheckDetailResultInfo calcCheckDetailResultInfo : detailDesc) {
			DynamicObject detailInfo = checkRsDetails.addNew();
			detailInfo.set("seq", ++index);
			detailInfo.set("errordesc", calcCheckDetailResultInfo.getCheckDetailResult());
			detailInfo.set("suggest", singleCheckContext.getItemOpSuggest());
		}
		SaveServiceHelper.save(new DynamicObject[] { checkResult });
	}

	/**
	 * 处理完工和在产检查项检查结果
	 * 
	 * @param context            合法性检查上下文
	 * @param singleCheckContext 单个检查项上下文
	 * @param errorInfo          检查异常信息
	 * @param startTime          开始时间
	 * @param isPass             是否通过
	 * 
	 * @return 生成的分录id
	 */
	protected Long dealFinishAndWipCalcCheckResult(CalcCheckContext context, SingleCalcCheckContext singleCheckContext,
			String errorInfo, Date startTime, boolean isPass) {
		// Loads the whole finish/WIP report by the check result id and appends one entry for this
		// item. A rerun therefore adds another entry rather than replacing the old one.
		DynamicObject checkResult = BusinessDataServiceHelper.loadSingle(context.getCheckResultId(), "sca_calcreport");
		String checkItemLevel = singleCheckContext.getCheckLevel();
		DynamicObjectCollection entrys = checkResult.getDynamicObjectCollection("entryentity");//所有检查项结果
		DynamicObject entry = entrys.addNew();//逐个添加entryEntity
		// The id is created up front so it can be returned and reused as the primary key of the
		// sca_checkdetail document.
		Long entryId = DBServiceHelper.genGlobalLongId();

		entry.set("id", entryId);// "分录id"
		// seq is the collection size after addNew: the first entry gets 1, and with three entries
		// already present the new one gets 4.
		entry.set("seq", entrys.size());// "序号"
		entry.set("detailstep", singleCheckContext.getItemName());// "检查项描述",

		// 错误检查
		if (errorInfo != null && !CadEmptyUtils.isEmpty(errorInfo)) {
			entry.set("dtstatus", "3");
			entry.set("errlog", CHECK_EXP_ERRORMESSAGE);
			entry.set("tip", errorInfo.length() > 500 ? errorInfo.substring(0, 500) : errorInfo);

			SaveServiceHelper.save(new DynamicObject[] { checkResult });
			return entryId;
		}

		// Stays null when the level is neither "1" nor "2", and that null is then written to
		// dtstatus.
		String noPassStatus = null;
		if (isPass)
			entry.set("dtstatus", "5");
		else {
			if ("1".equals(checkItemLevel)) { // 关注是1
				noPassStatus = "7";
				context.setRemindCount(context.getRemindCount() + 1);
			}
			if ("2".equals(checkItemLevel)) { // 失败是2
				noPassStatus = "6";
				context.setFailCount(context.getFailCount() + 1);
			}

			entry.set("dtstatus", noPassStatus);
			entry.set("errlog", singleCheckContext.getCheckResult());// "记录"
			entry.set("tip", singleCheckContext.getItemOpSuggest());// "建议"
		}
		// Elapsed milliseconds since doExecute began; 0 is again stored as 1.
		long time = TimeUtils.getMilliSecond(startTime, TimeServiceHelper.now());
		entry.set("cnsmtime", time == 0 ? 1 : time);// "耗时"

		SaveServiceHelper.save(new DynamicObject[] { checkResult });
		return entryId;
	}

	/**
	 * 设置检查明细
	 * 
	 * @param entryId    分录id
	 * @param context    合法性检查上下文
	 * @param detailDesc 检查结果描述
	 */
	protected void setFinishAndWipCalcCheckResultDetail(Long entryId, CalcCheckContext context,
			List<CalcCheckDetailResultInfo> detailDesc) {
		// Reloads the report to copy its header fields into a new detail document that carries the
		// entry id of the report row.
		DynamicObject checkResult = BusinessDataServiceHelper.loadSingle(context.getCheckResultId(),
				"sca_calcreport");
		DynamicObject checkDetail = BusinessDataServiceHelper.newDynamicObject("sca_checkdetail");
		checkDetail.set("id", entryId);//id
		checkDetail.set("org", checkResult.get("accountorg"));//核算组织
		checkDetail.set("costaccount", checkResult.get("costaccount"));//成本账户
		checkDetail.set("period", checkResult.get("period"));//会计期间
		checkDetail.set("currency", checkResult.get("currency"));//本位币
		//成本中心
		DynamicObjectCollection costCenter = checkResult.getDynamicObjectCollection("costcenter");
		if(costCenter.size() > 0) {
			DynamicObjectCollection needCenter = checkDetail.getDynamicObjectCollection("costcenter");
			for (DynamicObject center : costCenter) {
				DynamicObject newEntry = needCenter.addNew();
				newEntry.set("fbasedataid", center.getDynamicObject("fbasedataid"));
				newEntry.set("fbasedataid_id", center.getLong("fbasedataid_id"));
			}
		}
		// The calculation date comes from the report's starttime field.
		checkDetail.set("calcdate", checkResult.get("starttime"));//计算日期
		checkDetail.set("checkitemdesc", getSingleCheckContext().getItemName());//检查项描述
		//分录
		DynamicObjectCollection detailentry = checkDetail.getDynamicObjectCollection("entryentity");
		for (CalcCheckDetailResultInfo resultInfo : detailDesc) {
			DynamicObject newEntry = detailentry.addNew();
			newEntry.set("entrycostcenter", resultInfo.getCostCenter()); //成本中心：合法性检查结果明细中带出
			newEntry.set("checkdetail", resultInfo.getCheckDetailResult()); //检查明细：合法性检查结果明细中带出
		}
		// One row is added per item of detailDesc, so a save happens whenever the list is
		// non-empty, which dealCheckResult already checks.
		if (detailentry.size() > 0)
			SaveServiceHelper.save(new DynamicObject[] { checkDetail });
	}

	
	/**
	 * 处理差异计算检查项检查结果
	 */
	protected Long dealDiffCalcCheckResult(CalcCheckContext context, SingleCalcCheckContext singleCheckContext,
			String errorInfo, Date startTime, boolean ispass) {
		// Same flow as the finish/WIP writer, but on sca_restore_calcreport with the fields
		// result, checkdesc and bigtext_tag.
		DynamicObject checkResult = BusinessDataServiceHelper.loadSingle(context.getCheckResultId(),"sca_restore_calcreport");
		String checkItemLevel = singleCheckContext.getCheckLevel();
		DynamicObjectCollection entrys = checkResult.getDynamicObjectCollection("entryentity");//所有检查项结果
		Long entryId = DBServiceHelper.genGlobalLongId();
		DynamicObject entry = entrys.addNew();//逐个添加entryEntity
		
		entry.set("id", entryId);// "分录id"
		entry.set("seq", entrys.size());// "序号"
		entry.set("item", singleCheckContext.getItemName());// "检查项描述"
		
		// 错误检查
		if (errorInfo != null && !CadEmptyUtils.isEmpty(errorInfo)) {
			// Unlike the finish/WIP writer, the exception text is stored in bigtext_tag without
			// truncation.
			entry.set("result", "3");
			entry.set("checkdesc", CHECK_EXP_ERRORMESSAGE);
			entry.set("bigtext_tag", errorInfo);
			
			SaveServiceHelper.save(new DynamicObject[] { checkResult });
			return entryId;
		}
		
		String noPassStatus = null;
		if (ispass)
			entry.set("result", "5");
		else {
			if ("1".equals(checkItemLevel)) { // 关注是1
				noPassStatus = "7";
				context.setRemindCount(context.getRemindCount() + 1);
			}
			if ("2".equals(checkItemLevel)) { // 失败是2
				noPassStatus = "6";
				context.setFailCount(context.getFailCount() + 1);
			}
			
			entry.set("result", noPassStatus);
			entry.set("checkdesc", singleCheckContext.getCheckResult());// "记录"
			// When the result text is longer than 1000 characters, bigtext_tag holds the full text
			// in place of the suggestion. For example, 1200 characters of text go to both
			// checkdesc and bigtext_tag.
			if(singleCheckContext.getCheckResult().length() > 1000)
				entry.set("bigtext_tag", singleCheckContext.getCheckResult());// "记录"
			else
				entry.set("bigtext_tag", singleCheckContext.getItemOpSuggest());// "建议"
		}
		long time = TimeUtils.getMilliSecond(startTime, TimeServiceHelper.now());
		entry.set("cnsmtime", time == 0 ? 1 : time);// "耗时"
		SaveServiceHelper.save(new DynamicObject[] { checkResult });
		return entryId;
	}

	/**
	 * 设置检查明细(差异计算)
	 */
	protected void setDiffCalcCheckResultDetail(Long entryId, CalcCheckContext context, List<CalcCheckDetailResultInfo> detailDesc) {
		// Header values come from the report's org and calcdate fields, not accountorg and
		// starttime as in the finish/WIP detail.
		DynamicObject checkResult = BusinessDataServiceHelper.loadSingle(context.getCheckResultId(),"sca_restore_calcreport");
		DynamicObject checkDetail = BusinessDataServiceHelper.newDynamicObject("sca_checkreportdetail");
		checkDetail.set("id", entryId);//id
		checkDetail.set("org", checkResult.get("org"));//核算组织
		checkDetail.set("costaccount", checkResult.get("costaccount"));//成本账户
		checkDetail.set("period", checkResult.get("period"));//会计期间
		checkDetail.set("currency", checkResult.get("currency"));//本位币
		checkDetail.set("calcdate", checkResult.get("calcdate"));//计算日期
		checkDetail.set("item", getSingleCheckContext().getItemName());//检查项
		//分录
		DynamicObjectCollection detailentry = checkDetail.getDynamicObjectCollection("entryentity");
		for (CalcCheckDetailResultInfo resultInfo : detailDesc) {
			DynamicObject newEntry = detailentry.addNew();
			newEntry.set("entrycostcenter", resultInfo.getCostCenter()); //成本中心：合法性检查结果明细中带出
			newEntry.set("checkdetail", resultInfo.getCheckDetailResult()); //检查明细：合法性检查结果明细中带出
		}
		if (detailentry.size() > 0)
			SaveServiceHelper.save(new DynamicObject[] { checkDetail });
	}
	
	/**
	 * 处理成本还原检查项检查结果
	 */
	protected Long dealReductCalcCheckResult(CalcCheckContext context, SingleCalcCheckContext singleCheckContext,
			String errorInfo, Date startTime, boolean ispass) {
		// Same pattern on sca_reductreport; here bigtext_tag always holds the suggestion on a
		// non-pass.
		DynamicObject checkResult = BusinessDataServiceHelper.loadSingle(context.getCheckResultId(),"sca_reductreport");
		String checkItemLevel = singleCheckContext.getCheckLevel();
		DynamicObjectCollection entrys = checkResult.getDynamicObjectCollection("entryentity");//所有检查项结果
		Long entryId = DBServiceHelper.genGlobalLongId();
		DynamicObject entry = entrys.addNew();//逐个添加entryEntity
		
		entry.set("id", entryId);// "分录id"
		entry.set("seq", entrys.size());// "序号"
		entry.set("item", singleCheckContext.getItemName());// "检查项描述"
		
		// 错误检查
		if (errorInfo != null && !CadEmptyUtils.isEmpty(errorInfo)) {
			// The exception text goes into bigtext_tag untruncated, the generic message into
			// checkdesc.
			entry.set("result", "3");
			entry.set("checkdesc", CHECK_EXP_ERRORMESSAGE);
			entry.set("bigtext_tag", errorInfo);
			
			SaveServiceHelper.save(new DynamicObject[] { checkResult });
			return entryId;
		}
		
		String noPassStatus = null;
		if (ispass)
			entry.set("result", "5");
		else {
			if ("1".equals(checkItemLevel)) { // 关注是1
				noPassStatus = "7";
				context.setRemindCount(context.getRemindCount() + 1);
			}
			if ("2".equals(checkItemLevel)) { // 失败是2
				noPassStatus = "6";
				context.setFailCount(context.getFailCount() + 1);
			}
			
			entry.set("result", noPassStatus);
			entry.set("checkdesc", singleCheckContext.getCheckResult());// "记录"
			entry.set("bigtext_tag", singleCheckContext.getItemOpSuggest());// "建议"
		}
		long time = TimeUtils.getMilliSecond(startTime, TimeServiceHelper.now());
		entry.set("cnsmtime", time == 0 ? 1 : time);// "耗时"
		
		SaveServiceHelper.save(new DynamicObject[] { checkResult });
		return entryId;
	}
	
	/**
	 * 设置检查明细(成本还原)
	 */
	protected void setReductCalcCheckResultDetail(Long entryId, CalcCheckContext context, List<CalcCheckDetailResultInfo> detailDesc) {
		// Builds sca_reductcheckdetail, which also carries the production organization taken from
		// the report's prdorg field.
		DynamicObject checkResult = BusinessDataServiceHelper.loadSingle(context.getCheckResultId(),"sca_reductreport");
		DynamicObject checkDetail = BusinessDataServiceHelper.newDynamicObject("sca_reductcheckdetail");
		checkDetail.set("id", entryId);//id
		checkDetail.set("org", checkResult.get("org"));//核算组织
		checkDetail.set("costaccount", checkResult.get("costaccount"));//成本账户
		checkDetail.set("period", checkResult.get("period"));//会计期间
		checkDetail.set("prodorg", checkResult.get("prdorg"));//生产组织
		checkDetail.set("calcdate", checkResult.get("starttime"));//计算日期
		// The item field receives the item id here, while checkitemdesc gets the item name.
		checkDetail.set("item", getSingleCheckContext().getItemId());//检查项标识
		checkDetail.set("currency", checkResult.get("currency"));
		checkDetail.set("checkitemdesc", getSingleCheckContext().getItemName());//检查项描述
		//分录
		DynamicObjectCollection detailentry = checkDetail.getDynamicObjectCollection("entryentity");
		// Rows hold only the detail text; any cost center in the result info is not copied.
		for (CalcCheckDetailResultInfo resultInfo : detailDesc) {
			DynamicObject newEntry = detailentry.addNew();
			newEntry.set("checkdetail", resultInfo.getCheckDetailResult()); //检查明细：合法性检查结果明细中带出
		}
		if (detailentry.size() > 0)
			SaveServiceHelper.save(new DynamicObject[] { checkDetail });
	}
	
	/**
	 * 处理期末计算检查项检查结果
	 */
	protected Long dealTerminalCalcCheckResult(CalcCheckContext context, SingleCalcCheckContext singleCheckContext,
			String errorInfo, Date startTime, boolean isPass) {
		// Reads aca_calcreport through the cache loader and generates the entry id with
		// DB.genGlobalLongId, then appends and saves the same way as the other writers.
		DynamicObject checkResult = BusinessDataServiceHelper.loadSingleFromCache(this.getContext().getCheckResultId(),"aca_calcreport");
		DynamicObjectCollection entrys = checkResult.getDynamicObjectCollection("entryentity");  // 报告上的检查详情
		String checkLevel = singleCheckContext.getCheckLevel();  // 关注是1 失败是2
		long entryId = DB.genGlobalLongId();
		DynamicObject entry = entrys.addNew();
		entry.set("id", entryId);// "生成分录id"
		entry.set("seq", entrys.size()); // 序号
		// 检查项描述
		entry.set("item", singleCheckContext.getItemName());
		
		// 错误检查
		if (errorInfo != null && !CadEmptyUtils.isEmpty(errorInfo)) {
			// Exception path: result "3", generic message, full trace in bigtext_tag, then an
			// early return.
			entry.set("result", "3");
			entry.set("checkdesc", CHECK_EXP_ERRORMESSAGE);
			entry.set("bigtext_tag", errorInfo);
			SaveServiceHelper.save(new DynamicObject[] { checkResult });
			return entryId;
		}

		// On a non-pass this method also recomputes the report header type from the cumulative
		// counts: any failure gives "3", otherwise any remind gives "5", otherwise "4". For
		// example, 0 fails and 2 reminds give "5". A passing item leaves the header type
		// unchanged.
		String noPassStatus = null;
		if (isPass)
			entry.set("result", "5");
		else {
			if ("1".equals(checkLevel)) { // 关注是1
				noPassStatus = "7";
				context.setRemindCount(context.getRemindCount() + 1);
			}
			if ("2".equals(checkLevel)) { // 失败是2
				noPassStatus = "6";
				context.setFailCount(context.getFailCount() + 1);
			}

			entry.set("result", noPassStatus);
			entry.set("checkdesc", singleCheckContext.getCheckResult());// "记录"
			entry.set("bigtext_tag", singleCheckContext.getItemOpSuggest());// "建议"
			// 状态
			if (context.getFailCount() > 0)
				checkResult.set("type", "3");
			else if (context.getRemindCount() > 0)
				checkResult.set("type", "5");
			else
				checkResult.set("type", "4");
		}
		// 耗时
		long time = TimeUtils.getMilliSecond(startTime, TimeServiceHelper.now());
		// Zero elapsed milliseconds are stored as 1.
		entry.set("cnsmtime", time == 0 ? 1 : time);
		SaveServiceHelper.save(new DynamicObject[] { checkResult });
		return entryId;
	}

	protected void setTerminalCalcCheckResultDetail(Long entryId, CalcCheckContext context,
			List<CalcCheckDetailResultInfo> detailDesc) {
		// The report is loaded only for its calcdate. Org, cost account, period and currency are
		// taken from the shared context instead.
		DynamicObject checkResult = BusinessDataServiceHelper.loadSingleFromCache(this.getContext().getCheckResultId(),"aca_calcreport");
		DynamicObject checkDetail = BusinessDataServiceHelper.newDynamicObject("aca_calcreportdetail");
		checkDetail.set("id", entryId);// id
		checkDetail.set("org", context.getOrgId());// 核算组织
		checkDetail.set("costaccount", context.getCostAccountId());// 成本账户
		checkDetail.set("period", context.getPeriodId());// 会计期间
		checkDetail.set("currency", context.getCurrencyId());// 本位币
		checkDetail.set("calcdate", checkResult.get("calcdate"));// 计算日期
		checkDetail.set("checkitemdesc", getSingleCheckContext().getItemName());// 检查项描述
		// 分录
		DynamicObjectCollection detailentry = checkDetail.getDynamicObjectCollection("entryentity");
		for (CalcCheckDetailResultInfo resultInfo : detailDesc) {
			DynamicObject newEntry = detailentry.addNew();
			newEntry.set("entrycostcenter", resultInfo.getCostCenter()); // 成本中心
			newEntry.set("checkdetail", resultInfo.getCheckDetailResult()); // 检查明细：合法性检查结果明细中带出
		}
		// As with the other detail writers, an empty detail list saves nothing.
		if (detailentry.size() > 0)
			SaveServiceHelper.save(new DynamicObject[] { checkDetail });
	}

	// Implemented by each check item. doExecute afterwards reads the outcome from
	// getSingleCheckContext(): isPass, getCheckLevel, getCheckResult, getItemOpSuggest and
	// getCheckDetailResult; any exception thrown here is caught and recorded as an execution
	// error.
	protected abstract void doCheck();

	public SingleCalcCheckContext getSingleCheckContext() {
		return singleCheckContext;
	}

	// Call this before doExecute, because execution has no fallback when the context is null.
	public void setSingleCheckContext(SingleCalcCheckContext singleCheckContext) {
		this.singleCheckContext = singleCheckContext;
	}

	/*
	 * 更新任务记录的进度、运行时间和状态
	 * 
	 * @param taskId
	 * @param mProgess
	 * @param status
	 * 
	 */
	protected void upateTaskRecord(Long taskId, int mProgess, String status) {

		// Loads the task record with only the fields it updates. When no record matches the id,
		// nothing changes.
		QFilter filter = new QFilter("id", "=", taskId);
		DynamicObject record = BusinessDataServiceHelper.loadSingle("sca_taskrecord",
				"id,progress,time,starttime,status", new QFilter[] { filter });
		// 修改进度
		if (record == null)
			return;

		// The increment is added to the stored progress. Sums under 100 are stored as they are (40
		// + 30 gives 70). Larger sums become 99 (95 + 10 gives 99), unless the increment itself is
		// 100, which stores 100.
		long totalProgress = record.getLong("progress") + mProgess;
		logger.info("更新前进度：" + totalProgress);
		if (totalProgress < 100) {
			record.set("progress", totalProgress);
		} else if (mProgess == 100) {
			record.set("progress", 100);
			logger.info("单次更新进度100：计算结束" + totalProgress);
		} else {
			record.set("progress", 99); // 只有单次进度为100时才赋值100
		}

		// 计算运行时间
		record.set("time", TimeUtils.getSecond(record.getDate("starttime"), new Date()));
		// 计算状态
		record.set("status", status);
		SaveServiceHelper.update(record);
		logger.info("本次更新进度：" + mProgess);
	}

	/**
	 * 更新任务记录中对应检查项分录的状态和耗时
	 * 
	 * @param taskId       taskId
	 * @param taskDetailId 检查项id
	 * @param status       分录状态
	 */
	protected void upateTaskRecordDetail(Long taskId, Long taskDetailId, String status) {

		// Loads the task record with its entries. Only entries whose detailconfig equals the item
		// id are changed, and the record is saved once per matching entry.
		QFilter filter = new QFilter("id", "=", taskId);
		DynamicObject record = BusinessDataServiceHelper.loadSingle("sca_taskrecord",
				"id,progress,time,starttime,status,entryentity.detailconfig,entryentity.substatus,entryentity.substarttime,entryentity.subtime",
				new QFilter[] { filter });
		// 修改进度
		if (record == null)
			return;

		DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
		for (DynamicObject entry : entrys) {
			// 判断检查项是否一致
			if (taskDetailId.compareTo(entry.getLong("detailconfig")) != 0)
				continue;

			// 更新分录数据
			entry.set("substatus", status);
			// Running status resets substarttime, so each run measures time from its own start.
			if ("2".equals(status)) // 计算中
				entry.set("substarttime", TimeServiceHelper.now());

			// Completion adds this run to the earlier total: an old subtime of 1200 ms plus a 300
			// ms run gives 1500.
			if ("4".equals(status)) { // 完成
				// 累加方式
				long oldTime = entry.getLong("subtime");
				Long subTime = TimeUtils.getMilliSecond(entry.getDate("substarttime"), TimeServiceHelper.now());
				entry.set("subtime", subTime + oldTime);
			}
			SaveServiceHelper.update(record);
		}
	}

	// 更新标准成本
	protected void updateStandCalcProgress(Long taskid, int progress) {
	    // Progress on a standard cost task record. Only the increment is compared with 100: an
	    // increment of 100 or more sets 100 and status 3, a negative one resets progress to 0, and
	    // anything else is added (60 + 25 gives 85).
	    QFilter idFilter = new QFilter("id", "=", taskid);
	    DynamicObject taskrecord = BusinessDataServiceHelper.loadSingle("cad_calctaskrecord", "id,progress,status,starttime,time", new QFilter[] { idFilter });
	    if (taskrecord == null) {
	      return;
	    }
	    if (progress >= 100) {
	      taskrecord.set("progress", 100);
	      taskrecord.set("status", Integer.valueOf(3));
	    } else if(progress<0){
	    	taskrecord.set("progress", 0);
	    }else {
	      taskrecord.set("progress", Integer.valueOf(taskrecord.getInt("progress") + progress));
	    } 
	    long time = TimeUtils.getSecond(taskrecord.getDate("starttime"), new Date());
	    // Elapsed seconds since starttime, stored as at least 1.
	    taskrecord.set("time", Long.valueOf((time <= 0L) ? 1L : time));
	    SaveServiceHelper.update(taskrecord);
	}

	  /**
	   * 获取未审核的单据
	   * 
	   */
	protected DynamicObject[] getUnAuditCollectBills(String entityName, CalcCheckContext context) {
		// By default the bills are filtered on bookdate, org and costcenter; cad_plannedoutputbill
		// uses bizdate and accountorg instead. Bill status "A" or "B" counts as not yet audited,
		// and both ends of the period range are inclusive.
		String bizDateFieldName = "bookdate", orgFieldName = "org", costCenterFieldName = "costcenter";
		String selectFields = "billno,costcenter,billstatus";
		switch (entityName) {
			case "cad_plannedoutputbill":
				orgFieldName = "accountorg";
				bizDateFieldName = "bizdate";
				break;
		}

		List<QFilter> filters = new ArrayList<>();
		// 未审核
		filters.add(new QFilter("billstatus", "in", new String[] { "A", "B" }));
		// 检查方案维度
		filters.add(new QFilter(bizDateFieldName, ">=", context.getPeriodStartDate()));
		filters.add(new QFilter(bizDateFieldName, "<=", context.getPeriodEndDate()));
		filters.add(new QFilter(orgFieldName, "=", context.getOrgId()));
		// Cost center and production organization filters are added only when the context lists
		// are non-empty, so empty lists mean no restriction.
		if (!CadEmptyUtils.isEmpty(context.getCostCenterIds()))
			filters.add(new QFilter(costCenterFieldName, "in", context.getCostCenterIds()));
		if (!CadEmptyUtils.isEmpty(context.getManuOrgIds()))
			filters.add(new QFilter("manuorg", "in", context.getManuOrgIds()));

		// The appnum and costaccount conditions are added only when the entity's metadata has
		// those properties. The cost account condition is always left out for
		// cad_factnedoutputbill.
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
		IDataEntityProperty appnum = entityType.findProperty("appnum");
		if (appnum != null)
			filters.add(new QFilter("appnum", "=", context.getAppNum()));
		IDataEntityProperty costAccount = entityType.findProperty("costaccount");
		if (costAccount != null && !"cad_factnedoutputbill".equals(entityName))
			filters.add(new QFilter("costaccount", "=", context.getCostAccountId()));
		return BusinessDataServiceHelper.load(entityName, selectFields, filters.toArray(new QFilter[0]), null);
	}
	

	/**
	 * 分摊中间表未确认记录查询 组织、成本账户、期间、成本中心、生产组织
	 * 
	 */
	protected DynamicObject[] getUnConfirmAllocBills(String entityName, CalcCheckContext context) {
		// Starts from the org, cost account, period and production organization filter. For
		// cad_mfgfeeallocco the cost center condition and the selected field use benefcostcenter;
		// every other entity uses costcenter. Any allocation status other than confirmed counts as
		// unconfirmed.
		QFilter commonFilter = getCommonOrgCostAccountFilter(context);
		String selectFields = "billno,costcenter";
		if ("cad_mfgfeeallocco".equals(entityName)) {
			// 取受益成本中心
			selectFields = "billno,benefcostcenter";
			if (!CadEmptyUtils.isEmpty(context.getCostCenterIds()))
				commonFilter.and(new QFilter("benefcostcenter", "in", context.getCostCenterIds()));
		} else if (!CadEmptyUtils.isEmpty(context.getCostCenterIds()))
			commonFilter.and(new QFilter("costcenter", "in", context.getCostCenterIds()));

		QFilter statusFilter = new QFilter("allocstatus", "!=", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
		return BusinessDataServiceHelper.load(entityName, selectFields, new QFilter[] { commonFilter, statusFilter });
	}

	// Loads only begindate and enddate through a reduced entity type from the cache. It returns
	// null when the period is not found, otherwise {begin, end}.
	protected Date[] getPeriodStartAndEndTime(Long periodId) {
		List<String> selectFields = new ArrayList<>(2);
		selectFields.add("begindate");
		selectFields.add("enddate");
		MainEntityType type = (MainEntityType) EntityMetadataCache.getSubDataEntityType("bd_period", selectFields);
		Map<Object, DynamicObject> periods = BusinessDataServiceHelper
				.loadFromCache(new Object[] { periodId }, type);
		if (CadEmptyUtils.isEmpty(periods))
			return null;
		DynamicObject period = periods.get(periodId);
		if (period == null)
			return null;
		Date[] dates =  { period.getDate("begindate"), period.getDate("enddate") }; 
		return dates;
	}
	
	/**
	 * 通过组织、成本账户取系统控制中维护的期间开始时间、结束时间
	 * @param orgId
	 * @param costAccount
	 * @param periodId
	 * @return
	 */
	protected Map<String, Date> getDateByCostAccount(Long orgId, Long costAccount, Long periodId) {
		
		// Returns an empty map, never null, when any step finds nothing. When filled, the map has
		// the keys "begindate" and "enddate".
		Map<String, Date> date = new HashMap<>();
		
		QFilter qfOrg = new QFilter("org", "=", orgId);
		QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccount);
		QFilter qfIsEnabled = new QFilter("entry.isenabled", "=", true);
		
		// The period type comes from the enabled system-control entry for this org and cost
		// account.
		DynamicObject sysCtrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.calpolicy.periodtype.id periodtypeid",
				new QFilter[] { qfOrg, qfCostAccount, qfIsEnabled });
		
		if(sysCtrlEntity == null  || sysCtrlEntity.get("periodtypeid") == null) {
			return date;
		}
		
		QFilter qfId = new QFilter("id", "=", periodId);
		QFilter qfPeriodType = new QFilter("periodtype", "=", sysCtrlEntity.getLong("periodtypeid"));
		
		// The period must both match the id and belong to that period type; otherwise the empty
		// map is returned.
		DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate", new QFilter[] {qfId, qfPeriodType});
		if(period == null || period.get("begindate") == null || period.get("enddate") == null) {
			return date;
		}
		
		date.put("begindate", period.getDate("begindate"));
		date.put("enddate", period.getDate("enddate"));
		
		return date;
	}
	  
	  /**
	   * 组织、成本账户、期间、上下文成本中心和生产组织过滤
	   * 
	   */
	 protected QFilter getCommonFilter(CalcCheckContext context) {
		// Always filters on org, cost account and period. Cost center and production organization
		// conditions are added only for non-null, non-empty lists.
		QFilter filter = new QFilter("org", "=", context.getOrgId());
		filter.and(new QFilter("costaccount", "=", context.getCostAccountId()));
	    filter.and(new QFilter("period", "=", context.getPeriodId()));
	    if(context.getCostCenterIds() != null && context.getCostCenterIds().size() > 0) {
	    	filter.and(new QFilter("costcenter", "in", context.getCostCenterIds()));
	    }
	    if(context.getManuOrgIds() != null && context.getManuOrgIds().size() > 0) {
	    	filter.and(new QFilter("manuorg", "in", context.getManuOrgIds()));
	    }
	    return filter;
	 }
	 
	 /**
	  * 组织、成本账户、期间和上下文生产组织过滤
	  * 
	  */
	 protected QFilter getCommonOrgCostAccountFilter(CalcCheckContext context) {
		 // Same as getCommonFilter without the cost center condition, so callers such as
		 // getUnConfirmAllocBills can add their own cost center field.
		 QFilter filter = new QFilter("org", "=", context.getOrgId());
		 filter.and(new QFilter("costaccount", "=", context.getCostAccountId()));
		 filter.and(new QFilter("period", "=", context.getPeriodId()));
		 if(context.getManuOrgIds() != null && context.getManuOrgIds().size() > 0) {
			 filter.and(new QFilter("manuorg", "in", context.getManuOrgIds()));
		 }
		 return filter;
	 }

	protected QFilter getSpecialOrgCostCenterFilter(Long orgId, List<Long> costCenterIds, List<Long> manuOrgIds) {
		// For entities whose organization field is accountorg; empty lists add no condition.
		QFilter filter = new QFilter("accountorg", "=", orgId);
		if (!CadEmptyUtils.isEmpty(costCenterIds))
			filter.and(new QFilter("costcenter", "in", costCenterIds));
		if (!CadEmptyUtils.isEmpty(manuOrgIds))
			filter.and(new QFilter("manuorg", "in", manuOrgIds));
		return filter;
	}

	/**
	 * 使用组织＋成本中心过滤
	 * 
	 */
	protected QFilter getOrgCostCenterFilter(Long orgId, List<Long> costCenters,List<Long> manuOrgs) {
		// Org plus optional cost center and production organization conditions, each skipped when
		// its list is empty.
		QFilter filter = new QFilter("org", "=", orgId);
		if (!CadEmptyUtils.isEmpty(costCenters))
			filter.and(new QFilter("costcenter", "in", costCenters));
		if (!CadEmptyUtils.isEmpty(manuOrgs))
			filter.and(new QFilter("manuorg", "in", manuOrgs));
		return filter;
	}
	 /**
	  * 使用组织＋成本账户过滤
	  * 
	  */
	 protected QFilter getOrgCostAccountFilter(CalcCheckContext context) {
		 // Org and the context's cost account, plus production organizations when any are set.
		 QFilter filter = new QFilter("org", "=", context.getOrgId());
		 filter.and(new QFilter("costaccount", "in", context.getCostAccountId()));
		 if (!CadEmptyUtils.isEmpty(context.getManuOrgIds()))
				filter.and(new QFilter("manuorg", "in", context.getManuOrgIds()));
		 return filter;
	 }
	 
	 /**
	  * 使用组织＋生产组织过滤
	  * 
	  */
	 protected QFilter getOrgAndManuOrgFilter(CalcCheckContext context) {
		 // Org plus the context's production organizations when that list is non-empty.
		 QFilter filter = new QFilter("org", "=", context.getOrgId());
		 if (!CadEmptyUtils.isEmpty(context.getManuOrgIds()))
				filter.and(new QFilter("manuorg", "in", context.getManuOrgIds()));
		 return filter;
	 }
	 
	 /**
	  * 是否跳过当前检查项
	  * 
	  */
	 protected boolean skipCheck() {
		 // Returning true bypasses doCheck, but doExecute still writes a result using the
		 // context's pass flag and marks the item entry "1" instead of "4" on non-standard tasks.
		 return false;
	 }
}
