/*
 * Builds the Algo data sets that manufacturing-overhead allocation works from: per-cost-driver
 * quantities such as completed, planned and in-process output, work hours, resource use, custom
 * and compound drivers, plus the allocation rules that say which sender cost center passes which
 * expense item to which beneficiary. Quantity sets come at two grains: keyed by org, manuorg and
 * costcenter, or additionally by bill id, billno, costobject and material. Each per-app entry
 * point (aca, sca, otherwise eca) unions the per-driver helpers into one set whose column order
 * every part must match. The rule methods expand cost-center groups into member cost centers
 * through left joins, map sub-elements to expense items, and copy rules without a beneficiary once
 * per cost center of the accounting org.
 */
package kd.macc.cad.algox.mfgfee.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.macc.cad.algox.constants.CommonConstant;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.algox.utils.FormulaUtil;
import kd.macc.cad.common.utils.DataSetUtils;

/**
 * Holds no state apart from the static logger. Every method builds its filters and runs its
 * queries afresh, so one instance serves any org, app or period, and getComplexValueNotDiy simply
 * creates a second instance to call getCOResourceUse.
 */
public class MfgfeeAllocHelper {

    private static final Log logger = LogFactory.getLog(MfgfeeAllocHelper.class);

    /**
     * Dispatches on appId: exactly "aca" or "sca" get their full cost-center driver sets, and any
     * other value, null included, gets the eca set, which holds resource-use drivers only.
     * costaccountId reaches the aca and sca builders only. Every branch returns the same six
     * columns: costdriver, org, manuorg, costcenter, value and unit.
     */
    public DataSet getStdValueNotDiy(Long orgId, Long costaccountId, Long periodId, String appId) {
        if ("aca".equals(appId)) {
            return getAcaStdValueTypeOne(orgId, costaccountId, periodId);
        } else if ("sca".equals(appId)) {
            return getScaStdValueTypeOne(orgId, costaccountId, periodId);
        } else {
            return getEcaStdValueTypeOne(orgId, periodId);
        }
    }

    /**
     * Eca cost-center values come from resource-use bills alone. The select trims the
     * getResourceUse output to the shared six-column layout, dropping id, billno and billtypenum
     * and setting unit to 0. No regrouping is done, so there is still one row per driver,
     * resource-use bill and cost center.
     */
    private DataSet getEcaStdValueTypeOne(Long orgId, Long periodId) {
        String appId = "eca";
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter bookDateFilter = getBookDateFilter(periodId);
        // Only bills whose billstatus is C and whose appnum is this app are read; the same filter
        // object is passed to every query below, so it must not be changed after this point.
        QFilter baseFilter = new QFilter("billstatus", "=", "C");
        baseFilter.and("appnum", "=", appId);
        DataSet resource = getResourceUse(appId, orgFilter, bookDateFilter, baseFilter, null);
        resource = resource.select("costdriver,org,manuorg,costcenter,value,0 as unit");
        return resource;
    }

    /**
     * Collects every cost-center driver for the sca app into one stacked set. Completion
     * quantities come from actual output bills bounded by book date, planned and in-process
     * quantities from planned output bills bounded by business date, and hours from resource-use
     * bills. Each helper sums value per org, manuorg and costcenter and tags its rows with its own
     * costdriver id, so the rows of one cost center stay apart by driver rather than being added
     * together.
     */
    private DataSet getScaStdValueTypeOne(Long orgId, Long costaccountId, Long periodId) {
        String appId = "sca";
        QFilter orgfilter = new QFilter("org", "=", orgId);
        // Planned output bills hold the org in accountorg rather than org, so their two queries
        // receive this filter instead of orgfilter.
        QFilter accorgfilter = new QFilter("accountorg", "=", orgId);
        // Two different period windows: datefilter bounds bizdate and is used for planned output
        // bills, while bookDateFilter bounds bookdate and is used for actual output and
        // resource-use bills. Both include the period's begin and end dates.
        QFilter datefilter = getDatefilter(periodId);
        QFilter bookDateFilter = getBookDateFilter(periodId);
        QFilter basefilter = new QFilter("billstatus", "=", "C");
        basefilter.and("appnum", "=", appId);

        // 完工入库数量
        DataSet finishInput = getFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
        // 委外完工入库数量
        DataSet outFinishInput = getOutFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
        // 辅助生产完工数量
        DataSet assistFinishInput = getAssistFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
        // 返工辅助生产完工数量
        DataSet reWoAssistFinishInput =
            getReWoAssistFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
        // 委外辅助生产完工数量
        DataSet outAssistFinishInput = getOutAssistFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
        // 并集 补充完工汇报中关于返工和辅助生产的产量
        finishInput = finishInput.union(outFinishInput);
        // All five completion sets share the columns costdriver, org, manuorg, costcenter, value
        // in this order, so a plain union stacks them. Because each carries its own driver id, a
        // cost center with both in-house and outsourced completions gets two separate rows, not
        // one summed row.
        finishInput = finishInput.union(assistFinishInput);
        finishInput = finishInput.union(reWoAssistFinishInput);
        finishInput = finishInput.union(outAssistFinishInput);

        // 计划数量
        DataSet plannedOutput = getPlannedOutputOnCostCenter(accorgfilter, datefilter, basefilter, appId);
        // 在产品数量
        DataSet onProduct = getOnProductOnCostCenter(accorgfilter, datefilter, basefilter, appId);

        // 工时（按人、机分别统计）和实际工时（按是否委外分别统计）
        DataSet allHour = getAllHourOnCostCenter(orgfilter, bookDateFilter, basefilter);
        // allHour is read once and split several ways. The machine split filters on resource type
        // only, while the human and actual-hour splits also check the outsourcing flag, so one
        // resource-use entry can count under a machine or human driver and under an actual-hour
        // driver at the same time.
        DataSet machineHour = getMachineHourOnCostCenter(allHour, appId);
        DataSet humanHour = getHumanHourOnCostCenter(allHour, appId);
        DataSet outHumanHour = getOutHumanHourOnCostCenter(allHour, appId);
        // Outsourced human hours are appended as separate rows under their own driver id; they are
        // not added into the in-house human-hour total.
        humanHour = humanHour.union(outHumanHour);
        DataSet actualHour = getActualHourOnCostCenter(allHour, appId);
        DataSet outActualHour = getOutActualHourOnCostCenter(allHour, appId);
        actualHour = actualHour.union(outActualHour);
        // 资源使用(固定动因)
        DataSet resource = getResourceUse(appId, orgfilter, bookDateFilter, basefilter, null);

        // Planned, in-process and hour sets have the same five columns in the same order as the
        // completion sets, so they can be stacked onto finishInput with plain union.
        finishInput = finishInput.union(plannedOutput);
        finishInput = finishInput.union(onProduct);
        finishInput = finishInput.union(machineHour);
        finishInput = finishInput.union(humanHour);
        finishInput = finishInput.union(actualHour);
        // unit is added as a constant 0 only after all five-column parts are stacked. The local
        // union helper then projects the resource set onto these six names, dropping its id,
        // billno and billtypenum, which is why the resource rows must be added last.
        finishInput = finishInput.addField("0", "unit");
        finishInput = union(finishInput, resource);

        return finishInput;
    }

    // 实际工时(按成本中心)
    private DataSet getActualHourOnCostCenter(DataSet allHour, String appId) {
        // Keeps in-house rows (isoutsource false) of every resource type, sums their converted
        // hours per cost center and tags the total with a fixed driver id: one literal for sca,
        // another for every other app. Resource type is not checked, so machine and human hours
        // both count here.
        DataSet actualHour = allHour.filter("isoutsource = false");
        actualHour = actualHour.groupBy(new String[] {"org", "manuorg", "costcenter"}).sum("value").finish();
        if (isSCA(appId)) {
            actualHour = actualHour.select("1028146107680647170L as costdriver,org,manuorg,costcenter,value");
        } else {
            actualHour = actualHour.select("844090490004888580L as costdriver,org,manuorg,costcenter,value");
        }
        return actualHour;
    }

    /**
     * Outsourced counterpart of getActualHourOnCostCenter: same grouping, a different pair of
     * driver id literals, and rows with isoutsource true only.
     */
    private DataSet getOutActualHourOnCostCenter(DataSet allHour, String appId) {
        DataSet outActualHour = allHour.filter("isoutsource = true");
        outActualHour = outActualHour.groupBy(new String[] {"org", "manuorg", "costcenter"}).sum("value").finish();
        if (isSCA(appId)) {
            outActualHour = outActualHour.select("1028146107680647171L as costdriver,org,manuorg,costcenter,value");
        } else {
            outActualHour = outActualHour.select("844090490004888581L as costdriver,org,manuorg,costcenter,value");
        }
        return outActualHour;
    }

    /**
     * Reads every resource-use entry of the period, converts its fact hours by the entry's
     * workhour code and attaches the resource's item class type as resType, which the machine and
     * human splits filter on. The result still has one row per entry; grouping is left to the
     * callers.
     */
    private DataSet getAllHourOnCostCenter(QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter) {
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper.getAllHourOnCostCenter";
        filters.add(orgfilter);
        filters.add(bookDateFilter);
        filters.add(basefilter);
        DataSet allHour = QueryServiceHelper.queryDataSet(algoKey, "sca_resourceuse",
            "resource,org,manuorg,costcenter,entryentity.workhour as workhour,entryentity.costobject.isoutsource isoutsource, entryentity.facthour as value",
            filters.toArray(new QFilter[0]), null);
        // Code 10 multiplies by 60, code 8 divides by 60, and any other code keeps the value as it
        // is. For example 1.5 under code 10 becomes 90, and 90 under code 8 becomes 1.5, so all
        // rows are converted before any sum is taken.
        allHour = allHour.select(
            "resource,org,manuorg,costcenter,workhour,isoutsource,case when workhour=10 then value*60 when workhour=8 then value/60 else value end value");
        // The type is read only from resource entries with seq 1 of resources whose status is C.
        // The inner join below drops every resource-use row whose resource has no such entry, so
        // those hours count under no hour driver at all.
        QFilter status = new QFilter("status", "=", "C");
        QFilter seq = new QFilter("resourcesentryentity.seq", "=", 1);
        DataSet resourceDataSet = QueryServiceHelper.queryDataSet(algoKey, "mpdm_resources",
            "id,resourcesentryentity.itemclasstype AS resType", new QFilter[] {status, seq}, null);
        allHour = allHour.join(resourceDataSet, JoinType.INNER).on("resource", "id")
            .select(allHour.getRowMeta().getFieldNames(), new String[] {"resType"}).finish();
        return allHour;
    }

    // 机器工时
    private DataSet getMachineHourOnCostCenter(DataSet allHour, String appId) {
        // Four item class types count as machine hours. The outsourcing flag is not checked, so
        // outsourced machine time lands in this same total.
        DataSet machineHour =
            allHour.filter("resType in ('mpdm_equipment','mpdm_toolsresource','mpdm_toolequip','mpdm_mould')");
        machineHour = machineHour.groupBy(new String[] {"org", "manuorg", "costcenter"}).sum("value").finish();
        if (isSCA(appId)) {
            machineHour = machineHour.select("1028144987130497024L as costdriver,org,manuorg,costcenter,value");
        } else {
            machineHour = machineHour.select("844090490004888577L as costdriver,org,manuorg,costcenter,value");
        }
        return machineHour;
    }

    // 人工工时
    private DataSet getHumanHourOnCostCenter(DataSet allHour, String appId) {
        // In-house human hours: rows of type mpdm_manuperson whose cost object is not outsourced,
        // summed per cost center under the human-hour driver id for the app.
        DataSet humanHour = allHour.filter("resType = 'mpdm_manuperson' and isoutsource = false");
        humanHour = humanHour.groupBy(new String[] {"org", "manuorg", "costcenter"}).sum("value").finish();
        if (isSCA(appId)) {
            humanHour = humanHour.select("1028146107680647168L as costdriver,org,manuorg,costcenter,value");
        } else {
            humanHour = humanHour.select("844090490004888578L as costdriver,org,manuorg,costcenter,value");
        }
        return humanHour;
    }

    private DataSet getOutHumanHourOnCostCenter(DataSet allHour, String appId) {
        // Outsourced human hours: same type filter with isoutsource true, kept under a separate
        // driver id so callers can allocate them apart from in-house hours.
        DataSet outHumanHour = allHour.filter("resType = 'mpdm_manuperson' and isoutsource = true");
        outHumanHour = outHumanHour.groupBy(new String[] {"org", "manuorg", "costcenter"}).sum("value").finish();
        if (isSCA(appId)) {
            outHumanHour = outHumanHour.select("1028146107680647169L as costdriver,org,manuorg,costcenter,value");
        } else {
            outHumanHour = outHumanHour.select("844090490004888579L as costdriver,org,manuorg,costcenter,value");
        }
        return outHumanHour;
    }

    // 在产品数量
    private DataSet getOnProductOnCostCenter(QFilter accorgfilter, QFilter datefilter, QFilter basefilter,
        String appId) {
        // Sums wipqty of planned output bills per cost center. accountorg is aliased to org so the
        // set lines up with the sets read from actual output and resource-use bills, which filter
        // on org.
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper.getOnProductOnCostCenter";
        filters.add(accorgfilter);
        filters.add(datefilter);
        filters.add(basefilter);
        logger.info("+++++在产品数量" + filters.toString());
        DataSet onProduct = QueryServiceHelper.queryDataSet(algoKey, "cad_plannedoutputbill",
            "accountorg as org,manuorg,costcenter,wipqty as value", filters.toArray(new QFilter[0]), null);
        onProduct = onProduct.groupBy(new String[] {"org", "manuorg", "costcenter"}).sum("value").finish();
        // Sca and every other app use different driver id literals for the same quantity, so the
        // same data shows up under a different costdriver depending on the app.
        if (isSCA(appId)) {
            onProduct = onProduct.select("844090213742861312L costdriver,org,manuorg,costcenter,value");
        } else {
            // 新动因id
            onProduct = onProduct.select("844090213742861323L costdriver,org,manuorg,costcenter,value");
        }
        return onProduct;
    }

    // 计划数量
    private DataSet getPlannedOutputOnCostCenter(QFilter accorgfilter, QFilter datefilter, QFilter basefilter,
        String appId) {
        // Same bills as getOnProductOnCostCenter but summing qty, so planned and in-process
        // quantities come from one source and differ only in the column read and the driver id.
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper.getPlannedOutputOnCostCenter";
        filters.add(accorgfilter);
        filters.add(datefilter);
        filters.add(basefilter);
        logger.info("+++++计划生产数量" + filters.toString());
        DataSet plannedOutput = QueryServiceHelper.queryDataSet(algoKey, "cad_plannedoutputbill",
            "accountorg as org,manuorg,costcenter,qty as value", filters.toArray(new QFilter[0]), null);
        plannedOutput = plannedOutput.groupBy(new String[] {"org", "manuorg", "costcenter"}).sum("value").finish();
        if (isSCA(appId)) {
            plannedOutput = plannedOutput.select("844089929922698240L as costdriver,org,manuorg,costcenter,value");
        } else {
            plannedOutput = plannedOutput.select("844089929922698251L as costdriver,org,manuorg,costcenter,value");
        }
        return plannedOutput;
    }

    // 完工入库数量
    public DataSet getFinishInputOnCostCenter(QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter,
        String appId) {
        // Sums completeqty of actual output bills whose cost object is not outsourced, per cost
        // center, for the period's book dates. Outsourced cost objects are read by
        // getOutFinishInputOnCostCenter under their own driver id.
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper.getFinishInputOnCostCenter";
        filters.add(orgfilter);
        filters.add(bookDateFilter);
        filters.add(basefilter);
        filters.add(new QFilter("entryentity.costobject.isoutsource", "=", Boolean.FALSE));
        logger.info("+++++完工入库数量" + filters.toString());
        DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill",
            "org,manuorg,costcenter,completeqty value", filters.toArray(new QFilter[0]), null);
        finishInput = finishInput.groupBy(new String[] {"org", "manuorg", "costcenter"}).sum("value").finish();
        if (isSCA(appId)) {
            finishInput = finishInput.select("844089614712364032L as costdriver,org,manuorg,costcenter,value");
        } else {
            finishInput = finishInput.select("844089614712364043L as costdriver,org,manuorg,costcenter,value");
        }
        return finishInput;
    }

    // 返工完工入库数量(按成本中心)
    public DataSet getIsreworkFinishInputOnCostCenter(QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter) {
        // Reads rework completions regardless of outsourcing and tags them with
        // CommonConstant.ISREWORK_FINISH_VALUE for every app; only the aca set includes this
        // driver. The in-house and outsourced completion queries do not exclude rework, so a
        // rework entry can also appear under those driver ids.
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper.getIsreworkFinishInputOnCostCenter";
        filters.add(orgfilter);
        filters.add(bookDateFilter);
        filters.add(basefilter);
        filters.add(new QFilter("entryentity.costobject.isrework", "=", Boolean.TRUE));
        logger.info("返工完工入库数量（成本中心）查询条件：" + filters.toString());
        DataSet isreworkFinishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill",
            "org,manuorg,costcenter,completeqty value", filters.toArray(new QFilter[0]), null);
        isreworkFinishInput =
            isreworkFinishInput.groupBy(new String[] {"org", "manuorg", "costcenter"}).sum("value").finish();
        isreworkFinishInput = isreworkFinishInput.select(
            CommonConstant.ISREWORK_FINISH_VALUE + " as costdriver,org,manuorg,costcenter,value");
        return isreworkFinishInput;
    }

    // 委外完工入库数量
    public DataSet getOutFinishInputOnCostCenter(QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter,
        String appId) {
        // Outsourced counterpart of getFinishInputOnCostCenter. The filters are logged before the
        // outsourcing condition is added, so the log line shows only the org, date and base
        // filters.
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper.getOutFinishInputOnCostCenter";
        filters.add(orgfilter);
        filters.add(bookDateFilter);
        filters.add(basefilter);
        logger.info("+++++委外完工入库数量" + filters.toString());
        filters.add(new QFilter("entryentity.costobject.isoutsource", "=", Boolean.TRUE));
        DataSet outFinishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill",
            "org,manuorg,costcenter,completeqty value", filters.toArray(new QFilter[0]), null);
        outFinishInput = outFinishInput.groupBy(new String[] {"org", "manuorg", "costcenter"}).sum("value").finish();
        if (isSCA(appId)) {
            outFinishInput = outFinishInput.select("844089614712364033L as costdriver,org,manuorg,costcenter,value");
        } else {
            outFinishInput = outFinishInput.select("844089614712364044L as costdriver,org,manuorg,costcenter,value");
        }
        return outFinishInput;
    }

    // 委外辅助生产完工汇报数量(成本中心)
    public DataSet getOutAssistFinishInputOnCostCenter(QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter,
        String appId) {
        // Takes outsourced entries of actual output bills but counts the quantity of their source
        // bill: each entry's sourcebillentry is matched against entry ids of im_mdc_omcmplinbill,
        // and that bill's qtyunit2nd replaces completeqty. Entries whose source entry is not found
        // there are dropped by the inner join.
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper.getReWorkAssFinInputOnCostCenter";
        filters.add(orgfilter);
        filters.add(bookDateFilter);
        filters.add(basefilter);
        filters.add(new QFilter("entryentity.costobject.isoutsource", "=", Boolean.TRUE));
        logger.info("+++++完工入库数量" + filters.toString());
        DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill",
            "org,manuorg,costcenter,completeqty,sourcebillentry", filters.toArray(new QFilter[0]), null);
        Set<Long> finishBillEntryIds = new HashSet<>(16);
        // Iterating a copy collects the source entry ids while leaving finishInput itself
        // available for the join below.
        for (Row row : finishInput.copy()) {
            finishBillEntryIds.add(row.getLong("sourcebillentry"));
        }
        DataSet finiBillData = QueryServiceHelper.queryDataSet(algoKey, "im_mdc_omcmplinbill",
            "billentry.id entryId,billentry.qtyunit2nd value",
            new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
        // The join keeps finishInput's columns and takes value from the source bill, so
        // completeqty travels along but is never summed; only the source quantity counts.
        DataSet joinData = finishInput.join(finiBillData, JoinType.INNER).on("sourcebillentry", "entryId")
            .select(finishInput.getRowMeta().getFieldNames(), new String[] {"value"}).finish();
        joinData = joinData.groupBy(new String[] {"org", "manuorg", "costcenter"}).sum("value").finish();
        joinData = joinData.select("844090490004888584L as costdriver,org,manuorg,costcenter,value");
        return joinData;
    }

    // 返工辅助生产完工汇报数量(成本中心)
    public DataSet getReWoAssistFinishInputOnCostCenter(QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter,
        String appId) {
        // Rework entries, with quantities looked up in three kinds of source bill:
        // im_mdc_mftmanuinbill, im_productinbill and im_mdc_omcmplinbill. Each lookup uses the
        // same id set, and the three results are stacked before one join, so an entry is found
        // whichever of the three bills it came from.
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper.getReWoAssistFinishInputOnCostCenter";
        filters.add(orgfilter);
        filters.add(bookDateFilter);
        filters.add(basefilter);
        filters.add(new QFilter("entryentity.costobject.isrework", "=", Boolean.TRUE));
        logger.info("+++++完工入库数量" + filters.toString());
        DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill",
            "org,manuorg,costcenter,completeqty,sourcebillentry", filters.toArray(new QFilter[0]), null);
        Set<Long> finishBillEntryIds = new HashSet<>(16);
        for (Row row : finishInput.copy()) {
            finishBillEntryIds.add(row.getLong("sourcebillentry"));
        }
        // 完工入库单数量
        DataSet finiBillData = QueryServiceHelper.queryDataSet(algoKey, "im_mdc_mftmanuinbill",
            "billentry.id entryId,billentry.qtyunit2nd value",
            new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
        // 产品入库单数量
        DataSet prodBillData = QueryServiceHelper.queryDataSet(algoKey, "im_productinbill",
            "billentry.id entryId,billentry.qtyunit2nd value",
            new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
        // 委外完工入库数量
        DataSet outBillData = QueryServiceHelper.queryDataSet(algoKey, "im_mdc_omcmplinbill",
            "billentry.id entryId,billentry.qtyunit2nd value",
            new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
        // All three lookups select the same two columns, entryId and value, so they can be stacked
        // with plain union.
        DataSet srcBillData = finiBillData.union(prodBillData).union(outBillData);
        DataSet joinData = finishInput.join(srcBillData, JoinType.INNER).on("sourcebillentry", "entryId")
            .select(finishInput.getRowMeta().getFieldNames(), new String[] {"value"}).finish();
        joinData = joinData.groupBy(new String[] {"org", "manuorg", "costcenter"}).sum("value").finish();
        joinData = joinData.select("844090490004888585L as costdriver,org,manuorg,costcenter,value");
        return joinData;
    }

    // 辅助生产完工汇报数量(成本中心)
    public DataSet getAssistFinishInputOnCostCenter(QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter,
        String appId) {
        // Non-outsourced entries, looked up in im_mdc_mftmanuinbill and im_productinbill only;
        // outsourced sources are handled by getOutAssistFinishInputOnCostCenter.
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper.getAssistFinishInputOnCostCenter";
        filters.add(orgfilter);
        filters.add(bookDateFilter);
        filters.add(basefilter);
        filters.add(new QFilter("entryentity.costobject.isoutsource", "=", Boolean.FALSE));
        logger.info("+++++完工入库数量" + filters.toString());
        DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill",
            "org,manuorg,costcenter,completeqty,sourcebillentry", filters.toArray(new QFilter[0]), null);
        Set<Long> finishBillEntryIds = new HashSet<>(16);
        for (Row row : finishInput.copy()) {
            finishBillEntryIds.add(row.getLong("sourcebillentry"));
        }
        DataSet finiBillData = QueryServiceHelper.queryDataSet(algoKey, "im_mdc_mftmanuinbill",
            "billentry.id entryId,billentry.qtyunit2nd value",
            new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
        // 产品入库单数量
        DataSet prodBillData = QueryServiceHelper.queryDataSet(algoKey, "im_productinbill",
            "billentry.id entryId,billentry.qtyunit2nd value",
            new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
        // The two lookups have identical columns, so they stack with plain union before the inner
        // join on sourcebillentry.
        DataSet srcBillData = finiBillData.union(prodBillData);
        DataSet joinData = finishInput.join(srcBillData, JoinType.INNER).on("sourcebillentry", "entryId")
            .select(finishInput.getRowMeta().getFieldNames(), new String[] {"value"}).finish();
        joinData = joinData.groupBy(new String[] {"org", "manuorg", "costcenter"}).sum("value").finish();
        joinData = joinData.select("844090490004888583L as costdriver,org,manuorg,costcenter,value");
        return joinData;
    }

    // 期末在产品数量（成本中心）
    public DataSet getEndInProduceQtyOnCostCenter(Long orgId, Long costaccountId, Long periodId) {
        // Loads the WIP cost check data for the org, cost account and period through
        // WipCostCheckService and sums endproducting per cost center, renaming the sum to value
        // under the end-WIP driver id.
        WipCostCheckService wipCostCheckService = new WipCostCheckService();
        DataSet endOnProduct =
            wipCostCheckService.loadWipCostCheckDataSet(orgId, 0L, costaccountId, null, periodId);
        endOnProduct = endOnProduct.groupBy(new String[] {"org", "manuorg", "costcenter"}).sum("endproducting").finish();
        endOnProduct = endOnProduct.select("844090490004888586L as costdriver,org,manuorg,costcenter,endproducting value");
        return endOnProduct;
    }

    // 约当产量计算结果记录表(成本中心)
    public DataSet getEquivalentOnCostCenter(Long orgId, Long costaccountId, Long periodId) {
        // Reads equivalent-output result bills for exactly this org, cost account and period and
        // sums their entry totalvalen per cost center. Unlike the bill-date queries there is no
        // status or app filter here.
        QFilter orgQF = new QFilter("org", "=", orgId);
        QFilter costaccountQF = new QFilter("costaccount", "=", costaccountId);
        QFilter periodQF = new QFilter("period", "=", periodId);
        DataSet equivalentData =
            QueryServiceHelper.queryDataSet("", "aca_equivalent",
                "org,manuorg,costaccount,entryentity.costcenter costcenter,entryentity.costobject costobject,entryentity.material material,entryentity.totalvalen value",
                new QFilter[] {orgQF, costaccountQF, periodQF}, null);
        equivalentData = equivalentData.groupBy(new String[] {"org", "manuorg", "costcenter"}).sum("value").finish();
        equivalentData = equivalentData.select("844090490004888587L as costdriver,org,manuorg,costcenter,value");
        return equivalentData;
    }

    /**
     * Exact, case-sensitive match that tolerates null: only "sca" is true, so "SCA" or null select
     * the non-sca driver ids in every helper.
     */
    public static boolean isSCA(String appId) {
        return "sca".equals(appId);
    }

    /**
     * Same pipeline as the sca set plus three aca-only drivers: rework completions, period-end WIP
     * quantities and equivalent output. The last two are chosen by cost account and period rather
     * than by bill dates. isSCA is false for "aca", so every helper tags its rows with the non-sca
     * driver ids.
     */
    private DataSet getAcaStdValueTypeOne(Long orgId, Long costaccountId, Long periodId) {
        String appId = "aca";
        QFilter orgfilter = new QFilter("org", "=", orgId);
        QFilter accorgfilter = new QFilter("accountorg", "=", orgId);
        QFilter datefilter = getDatefilter(periodId);
        QFilter bookDateFilter = getBookDateFilter(periodId);
        QFilter basefilter = new QFilter("billstatus", "=", "C");
        basefilter.and("appnum", "=", appId);
        // 完工入库数量
        DataSet finishInput = getFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
        // 委外完工入库数量
        DataSet outFinishInput = getOutFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);

        // 辅助生产完工数量
        DataSet assistFinishInput = getAssistFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
        // 返工辅助生产完工数量
        DataSet reWoAssistFinishInput =
            getReWoAssistFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
        // 委外辅助生产完工数量
        DataSet outAssistFinishInput = getOutAssistFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);

        // 并集 补充完工汇报中关于返工和辅助生产的产量
        finishInput = finishInput.union(outFinishInput);
        finishInput = finishInput.union(assistFinishInput);
        finishInput = finishInput.union(reWoAssistFinishInput);
        finishInput = finishInput.union(outAssistFinishInput);

        // 计划数量
        DataSet plannedOutput = getPlannedOutputOnCostCenter(accorgfilter, datefilter, basefilter, appId);
        // 在产品数量
        DataSet onProduct = getOnProductOnCostCenter(accorgfilter, datefilter, basefilter, appId);
        // 工时（按人、机分别统计）和实际工时（按是否委外分别统计）
        DataSet allHour = getAllHourOnCostCenter(orgfilter, bookDateFilter, basefilter);
        DataSet machineHour = getMachineHourOnCostCenter(allHour, appId);
        DataSet humanHour = getHumanHourOnCostCenter(allHour, appId);
        DataSet outHumanHour = getOutHumanHourOnCostCenter(allHour, appId);
        humanHour = humanHour.union(outHumanHour);
        DataSet actualHour = getActualHourOnCostCenter(allHour, appId);
        DataSet outActualHour = getOutActualHourOnCostCenter(allHour, appId);
        actualHour = actualHour.union(outActualHour);
        // 返工完工入库数量
        DataSet isreworkFinishInput = getIsreworkFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter);
        // 期末在产数量
        DataSet endOnProduct = getEndInProduceQtyOnCostCenter(orgId, costaccountId, periodId);
        // 约当产量(成本中心)
        DataSet equivalent = getEquivalentOnCostCenter(orgId, costaccountId, periodId);
        // 资源使用(固定动因)
        DataSet resource = getResourceUse(appId, orgfilter, bookDateFilter, basefilter, null);

        // Every extra set still has the five columns costdriver, org, manuorg, costcenter, value
        // in that order, which the plain unions rely on.
        finishInput = finishInput.union(isreworkFinishInput);
        finishInput = finishInput.union(plannedOutput);
        finishInput = finishInput.union(onProduct);
        finishInput = finishInput.union(machineHour);
        finishInput = finishInput.union(humanHour);
        finishInput = finishInput.union(actualHour);
        finishInput = finishInput.union(endOnProduct);
        finishInput = finishInput.union(equivalent);
        // As in the sca set, unit is added only after stacking, and the resource-use rows are
        // projected onto these six columns last.
        finishInput = finishInput.addField("0", "unit");
        finishInput = union(finishInput, resource);

        return finishInput;
    }

    // 在产品数量
    public DataSet getOnProductOnCostObject(QFilter accorgfilter, QFilter datefilter, QFilter basefilter,
        String appId) {
        // Cost-object grain of getOnProductOnCostCenter: rows are grouped per bill id, billno,
        // cost center, cost object and material, so there is one row per planned output bill and
        // cost object, and each row records its source in billtypenum. auxpty is queried but falls
        // away in the groupBy.
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper#getOnProduct";
        filters.add(accorgfilter);
        filters.add(datefilter);
        filters.add(basefilter);
        logger.info("+++++在产品数量" + filters.toString());
        DataSet onProduct = QueryServiceHelper.queryDataSet(algoKey, "cad_plannedoutputbill",
            "id,billno,accountorg org,manuorg,costcenter,costobject,wipqty value,costobject.material material,costobject.auxpty auxpty",
            filters.toArray(new QFilter[0]), null);// 在产品件数
        // id and billno are grouping keys, so quantities of different bills for the same cost
        // object are never merged here.
        onProduct = onProduct.groupBy(new String[] {"id", "billno", "org", "manuorg", "costcenter", "costobject",
            "material"}).sum("value").finish();
        if (isSCA(appId)) {
            onProduct = onProduct.select(
                "844090213742861312L costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_plannedoutputbill' as billtypenum");
        } else {
            // 新动因id
            onProduct = onProduct.select(
                "844090213742861323L costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_plannedoutputbill' as billtypenum");
        }
        return onProduct;
    }

    // 计划数量（成本核算对象）
    public DataSet getPlannedOutputOnCostObject(QFilter accorgfilter, QFilter datefilter, QFilter basefilter,
        String appId) {
        // Same planned output bills as getOnProductOnCostObject but summing qty, in the same
        // ten-column layout and order.
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper#getPlannedOutputDs";
        filters.add(accorgfilter);
        filters.add(datefilter);
        filters.add(basefilter);
        logger.info("+++++计划生产数量" + filters.toString());
        DataSet plannedOutput = QueryServiceHelper.queryDataSet(algoKey, "cad_plannedoutputbill",
            "id,billno,accountorg org,manuorg,costcenter,costobject,qty value,costobject.material material,costobject.auxpty auxpty",
            filters.toArray(new QFilter[0]), null);
        plannedOutput = plannedOutput.groupBy(new String[] {"id", "billno", "org", "manuorg", "costcenter",
            "costobject", "material"}).sum("value").finish();
        if (isSCA(appId)) {
            plannedOutput = plannedOutput.select(
                "844089929922698240L costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_plannedoutputbill' as billtypenum");
        } else {
            plannedOutput = plannedOutput.select(
                "844089929922698251L costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_plannedoutputbill' as billtypenum");
        }
        return plannedOutput;
    }

    // 完工入库数量（成本核算对象）
    public DataSet getFinishInputOnCostObject(QFilter orgFilter, QFilter bookDateFilter, QFilter baseFilter,
        String appId) {
        // Non-outsourced completions per actual output bill, cost object and material, using the
        // same driver ids as the cost-center version.
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper#getFinishInputDs";
        filters.add(orgFilter);
        filters.add(bookDateFilter);
        filters.add(baseFilter);
        filters.add(new QFilter("entryentity.costobject.isoutsource", "=", Boolean.FALSE));
        logger.info("+++++完工入库数量" + filters.toString());
        DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill",
            "id,billno,org,manuorg,costcenter,completeqty value,entryentity.costobject costobject,entryentity.costobject.material material,entryentity.costobject.auxpty auxpty",
            filters.toArray(new QFilter[0]), null);
        finishInput = finishInput.groupBy(new String[] {"id", "billno", "org", "manuorg", "costcenter", "costobject",
            "material"}).sum("value").finish();
        if (isSCA(appId)) {
            finishInput = finishInput.select(
                "844089614712364032L costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_factnedoutputbill' as billtypenum");
        } else {
            finishInput = finishInput.select(
                "844089614712364043L costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_factnedoutputbill' as billtypenum");
        }
        return finishInput;
    }

    // 委外完工入库数量(成本核算对象)
    public DataSet getOutFinishInputOnCostObject(QFilter orgFilter, QFilter bookDateFilter, QFilter baseFilter,
        String appId) {
        // Outsourced completions at cost-object grain; only the outsourcing condition and the
        // driver id differ from getFinishInputOnCostObject.
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper#getOutFinishInputOnCostObject";
        filters.add(orgFilter);
        filters.add(bookDateFilter);
        filters.add(baseFilter);
        filters.add(new QFilter("entryentity.costobject.isoutsource", "=", Boolean.TRUE));
        logger.info("+++++委外完工入库数量" + filters.toString());
        DataSet outFinishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill",
            "id,billno,org,manuorg,costcenter,completeqty value,entryentity.costobject costobject,entryentity.costobject.material material,entryentity.costobject.auxpty auxpty",
            filters.toArray(new QFilter[0]), null);
        outFinishInput = outFinishInput.groupBy(new String[] {"id", "billno", "org", "manuorg", "costcenter",
            "costobject", "material"}).sum("value").finish();
        if (isSCA(appId)) {
            outFinishInput = outFinishInput.select(
                "844089614712364033L costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_factnedoutputbill' as billtypenum");
        } else {
            outFinishInput = outFinishInput.select(
                "844089614712364044L costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_factnedoutputbill' as billtypenum");
        }
        return outFinishInput;
    }

    // 返工完工入库数量(成本核算对象)
    public DataSet getIsreworkFinishInputOnCostObject(QFilter orgFilter, QFilter bookDateFilter, QFilter baseFilter) {
        // Rework completions at cost-object grain, tagged with
        // CommonConstant.ISREWORK_FINISH_VALUE for every app; only the aca cost-object set uses
        // it.
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper.#getIsreworkFinishInputOnCostObject";
        filters.add(orgFilter);
        filters.add(bookDateFilter);
        filters.add(baseFilter);
        filters.add(new QFilter("entryentity.costobject.isrework", "=", Boolean.TRUE));
        logger.info("返工完工入库数量（成本核算对象）查询条件：" + filters.toString());
        DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill",
            "id,billno,org,manuorg,costcenter,completeqty value,entryentity.costobject costobject,entryentity.costobject.material material,entryentity.costobject.auxpty auxpty",
            filters.toArray(new QFilter[0]), null);
        finishInput = finishInput.groupBy(new String[] {"id", "billno", "org", "manuorg", "costcenter", "costobject",
            "material"}).sum("value").finish();
        finishInput = finishInput.select(
            CommonConstant.ISREWORK_FINISH_VALUE + " costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_factnedoutputbill' as billtypenum");
        return finishInput;
    }

    // 委外辅助生产完工汇报数量(成本核算对象)
    public DataSet getOutAssistFinishInputOnCostObject(QFilter orgFilter, QFilter bookDateFilter, QFilter baseFilter,
        String appId) {
        // Same source-bill lookup as getOutAssistFinishInputOnCostCenter, but grouped per bill,
        // cost object and material. The id and billno are those of the actual output bill, not of
        // the source bill whose quantity is used.
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper#getOutFinishInputOnCostObject";
        filters.add(orgFilter);
        filters.add(bookDateFilter);
        filters.add(baseFilter);
        filters.add(new QFilter("entryentity.costobject.isoutsource", "=", Boolean.TRUE));
        DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill",
            "id,billno,org,manuorg,costcenter,completeqty,entryentity.costobject costobject,entryentity.costobject.material material,entryentity.costobject.auxpty auxpty,sourcebillentry",
            filters.toArray(new QFilter[0]), null);
        Set<Long> finishBillEntryIds = new HashSet<>(16);
        for (Row row : finishInput.copy()) {
            finishBillEntryIds.add(row.getLong("sourcebillentry"));
        }
        DataSet finiBillData = QueryServiceHelper.queryDataSet(algoKey, "im_mdc_omcmplinbill",
            "billentry.id entryId,billentry.qtyunit2nd value",
            new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
        // Inner join: an entry whose source entry has no im_mdc_omcmplinbill match contributes
        // nothing.
        DataSet joinData = finishInput.join(finiBillData, JoinType.INNER).on("sourcebillentry", "entryId")
            .select(finishInput.getRowMeta().getFieldNames(), new String[] {"value"}).finish();
        joinData = joinData.groupBy(new String[] {"id", "billno", "org", "manuorg", "costcenter", "costobject",
            "material"}).sum("value").finish();
        joinData = joinData.select(
            "844090490004888584L costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_factnedoutputbill' as billtypenum");
        return joinData;
    }

    // 辅助生产完工汇报数量(成本核算对象)
    public DataSet getAssistFinishInputOnCostObject(QFilter orgFilter, QFilter bookDateFilter, QFilter baseFilter,
        String appId) {
        // Non-outsourced entries with quantities from im_mdc_mftmanuinbill or im_productinbill,
        // grouped per actual output bill, cost object and material.
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper#getOutFinishInputOnCostObject";
        filters.add(orgFilter);
        filters.add(bookDateFilter);
        filters.add(baseFilter);
        filters.add(new QFilter("entryentity.costobject.isoutsource", "=", Boolean.FALSE));
        DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill",
            "id,billno,org,manuorg,costcenter,completeqty,entryentity.costobject costobject,entryentity.costobject.material material,entryentity.costobject.auxpty auxpty,sourcebillentry",
            filters.toArray(new QFilter[0]), null);
        Set<Long> finishBillEntryIds = new HashSet<>(16);
        for (Row row : finishInput.copy()) {
            finishBillEntryIds.add(row.getLong("sourcebillentry"));
        }
        DataSet finiBillData = QueryServiceHelper.queryDataSet(algoKey, "im_mdc_mftmanuinbill",
            "billentry.id entryId,billentry.qtyunit2nd value",
            new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
        // 产品入库单数量
        DataSet prodBillData = QueryServiceHelper.queryDataSet(algoKey, "im_productinbill",
            "billentry.id entryId,billentry.qtyunit2nd value",
            new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
        DataSet srcBillData = finiBillData.union(prodBillData);
        DataSet joinData = finishInput.join(srcBillData, JoinType.INNER).on("sourcebillentry", "entryId")
            .select(finishInput.getRowMeta().getFieldNames(), new String[] {"value"}).finish();
        joinData = joinData.groupBy(new String[] {"id", "billno", "org", "manuorg", "costcenter", "costobject",
            "material"}).sum("value").finish();
        joinData = joinData.select(
            "844090490004888583L costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_factnedoutputbill' as billtypenum");
        return joinData;
    }

    // 返工辅助生产完工汇报数量(成本核算对象)
    public DataSet getReWorkAssistFinishInputOnCostObject(QFilter orgFilter, QFilter bookDateFilter, QFilter baseFilter,
        String appId) {
        // Rework entries with quantities from the same three source bill kinds as
        // getReWoAssistFinishInputOnCostCenter, grouped at cost-object grain.
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper#getOutFinishInputOnCostObject";
        filters.add(orgFilter);
        filters.add(bookDateFilter);
        filters.add(baseFilter);
        filters.add(new QFilter("entryentity.costobject.isrework", "=", Boolean.TRUE));
        DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill",
            "id,billno,org,manuorg,costcenter,completeqty,entryentity.costobject costobject,entryentity.costobject.material material,entryentity.costobject.auxpty auxpty,sourcebillentry",
            filters.toArray(new QFilter[0]), null);
        Set<Long> finishBillEntryIds = new HashSet<>(16);
        for (Row row : finishInput.copy()) {
            finishBillEntryIds.add(row.getLong("sourcebillentry"));
        }
        DataSet finiBillData = QueryServiceHelper.queryDataSet(algoKey, "im_mdc_mftmanuinbill",
            "billentry.id entryId,billentry.qtyunit2nd value",
            new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
        // 产品入库单数量
        DataSet prodBillData = QueryServiceHelper.queryDataSet(algoKey, "im_productinbill",
            "billentry.id entryId,billentry.qtyunit2nd value",
            new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
        // 委外完工入库数量
        DataSet outBillData = QueryServiceHelper.queryDataSet(algoKey, "im_mdc_omcmplinbill",
            "billentry.id entryId,billentry.qtyunit2nd value",
            new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
        // The three lookups have identical columns, so they stack before the single inner join.
        DataSet srcBillData = finiBillData.union(prodBillData).union(outBillData);
        DataSet joinData = finishInput.join(srcBillData, JoinType.INNER).on("sourcebillentry", "entryId")
            .select(finishInput.getRowMeta().getFieldNames(), new String[] {"value"}).finish();
        joinData = joinData.groupBy(new String[] {"id", "billno", "org", "manuorg", "costcenter", "costobject",
            "material"}).sum("value").finish();
        joinData = joinData.select(
            "844090490004888585L costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_factnedoutputbill' as billtypenum");
        return joinData;
    }

    // 期末在产品数量（成本核算对象）
    public DataSet getEndInProduceQtyOnCostObject(Long orgId, Long costaccountId, Long periodId) {
        // Cost-object grain of the end-WIP quantity, grouped per cost center, cost object and
        // material.
        WipCostCheckService wipCostCheckService = new WipCostCheckService();
        DataSet endOnProduct =
            wipCostCheckService.loadWipCostCheckDataSet(orgId, 0L, costaccountId, null, periodId);
        endOnProduct = endOnProduct.groupBy(new String[] {"org", "manuorg", "costcenter", "costobject", "material"})
            .sum("endproducting").finish();
        // WIP check rows have no bill behind them, so id is the constant -2 and billno is empty;
        // that gives the rows the same ten columns as the bill-based sets they are stacked with.
        endOnProduct = endOnProduct.select(
            "844090490004888586L as costdriver,-2L as id,'' as billno,org,manuorg,costcenter,costobject,material,endproducting value,'aca_wipcostcheck' as billtypenum");
        return endOnProduct;
    }

    // 约当产量计算结果记录表(成本核算对象)
    public DataSet getEquivalentOnCostObject(Long orgId, Long costaccountId, Long periodId) {
        // Equivalent output per result bill, cost center, cost object and material for exactly
        // this org, cost account and period.
        QFilter orgQF = new QFilter("org", "=", orgId);
        QFilter costaccountQF = new QFilter("costaccount", "=", costaccountId);
        QFilter periodQF = new QFilter("period", "=", periodId);
        DataSet equivalentData =
            QueryServiceHelper.queryDataSet("", "aca_equivalent",
                "id,billno,org,manuorg,costaccount,entryentity.costcenter costcenter,entryentity.costobject costobject,entryentity.material material,entryentity.totalvalen value",
                new QFilter[] {orgQF, costaccountQF, periodQF}, null);
        equivalentData = equivalentData.groupBy(new String[] {"id", "billno", "org", "manuorg", "costcenter",
            "costobject", "material"}).sum("value").finish();
        equivalentData = equivalentData.select(
            "844090490004888587L as costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'aca_equivalent' as billtypenum");
        return equivalentData;
    }

    /**
     * 自定义动因
     * 
     * @param orgId
     * @param costAccountId
     * @param periodId
     * @param appId
     * @param costDriverId
     */
    public DataSet getStdValueDiy(Long orgId, Long costAccountId, Long periodId, String appId,
        List<Long> costDriverId) {
        // Builds custom-driver values at cost-center grain from two sources: work-quantity
        // collection bills for drivers flagged isrelatedwork, bounded by bizdate within the
        // period, and custom driver bills for cost-center-class drivers that are neither
        // related-work nor resource-linked, chosen by being in effect on the period's end date.
        // Both keep benefcostcenter, so each quantity ties a sender to a beneficiary. When
        // costDriverId is empty no id filter is added and all matching drivers are read.
        QFilter orgfilter = new QFilter("org", "=", orgId);
        QFilter datefilter = getDatefilter(periodId);
        QFilter basefilter = new QFilter("billstatus", "=", "C");
        basefilter.and("appnum", "=", appId);

        // One filter list is cleared and refilled for each query, so every condition must be added
        // after the clear that precedes its query.
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper stdValueDiy()";
        // 相关工作量
        filters.clear();
        filters.add(orgfilter);
        filters.add(datefilter);
        filters.add(basefilter);
        // Compound drivers are excluded here; they are evaluated by getComplexValueDiy.
        filters.add(new QFilter("costdriver.isrelatedwork", "=", Boolean.TRUE));
        filters.add(new QFilter("costdriver.iscomplexcd", "=", Boolean.FALSE));
        if (!CadEmptyUtils.isEmpty(costDriverId)) {
            filters.add(new QFilter("costdriver.id", "in", costDriverId));
        }
        DataSet workQtyDs =
            QueryServiceHelper.queryDataSet(algoKey + '2', "sca_workqtycollec",
                "costdriver,id, billno,org,manuorg,costcenter,entryentity.benefcostcenter as benefcostcenter,baseunit as unit,entryentity.entryqty as value",
                filters.toArray(new QFilter[0]), null);
        // The executeSql text has no FROM clause; the data set itself is the source. It sums
        // entryqty per driver, bill, sender and beneficiary and unit, so two entries of one bill
        // with the same beneficiary become one row.
        workQtyDs = workQtyDs.executeSql(
            "select costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit,sum(value) as value group by costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit");
        // Records the source bill type on every row so later steps can trace a value back to its
        // bill.
        workQtyDs = workQtyDs.addField("'sca_workqtycollec'", "billtypenum");

        // 自定义动因（按成本中心)
        filters.clear();
        filters.add(orgfilter);
        filters.add(new QFilter("appnum", "=", appId));
        filters.add(new QFilter("costdriver.allocclass", "=", "COSTCENTER"));
        filters.add(new QFilter("costdriver.isrelatedwork", "=", Boolean.FALSE));
        filters.add(new QFilter("costdriver.islinkresource", "=", Boolean.FALSE));
        filters.add(new QFilter("costdriver.iscomplexcd", "=", Boolean.FALSE));
        filters.add(new QFilter("effectperiod", "!=", 0L));
        filters.add(new QFilter("costaccount", "=", costAccountId));
        // Custom driver bills are chosen by validity on the period's end date, not by bill date.
        filters.add(getEffectDateFilter(periodId));
        if (!CadEmptyUtils.isEmpty(costDriverId)) {
            filters.add(new QFilter("costdriver.id", "in", costDriverId));
        }
        // Custom driver bills have no unit column, so unit is the constant 0 for these rows, while
        // work-quantity rows carry the bill's baseunit.
        DataSet diyCostDriverDs = QueryServiceHelper.queryDataSet(algoKey, "sca_diycostdriver",
            "costdriver,id,billno,org,manuorg,costcenter,entryentity.benefcostcenter as benefcostcenter,0 as unit,entryentity.entryqty as value",
            filters.toArray(new QFilter[0]), null);
        diyCostDriverDs = diyCostDriverDs.executeSql(
            "select costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit,sum(value) value group by costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit");
        diyCostDriverDs = diyCostDriverDs.addField("'sca_diycostdriver'", "billtypenum");
        // 并集
        workQtyDs = workQtyDs.union(diyCostDriverDs);
        // Final projection fixes the column order for callers: costdriver, id, billno, org,
        // manuorg, costcenter, benefcostcenter, value, billtypenum, unit.
        workQtyDs = workQtyDs.select("costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,value,billtypenum,unit");
        return workQtyDs;
    }

    // 并集
    private DataSet union(DataSet ds1, DataSet ds2) {
        // Projects ds2 onto ds1's field names in ds1's order before the union, so ds2 may hold
        // extra columns or a different order but must contain every field of ds1. For example ds1
        // (org, costcenter, value) and ds2 (value, org, costcenter, billno) union as three columns
        // in ds1's order, and billno is dropped.
        ds2 = ds2.select(ds1.getRowMeta().getFieldNames());
        return ds1.union(ds2);
    }

    /**
     * 查询定额法数据集
     * 
     * @param orgId
     * @param appNum
     */
    public DataSet getNotProdStd(Long orgId, String appNum) {
        // Returns expanded non-production (allocmold A) allocation rules, one row per org,
        // manuorg, sender costcenter, allocmold, expenseitem, costdriver, unit and beneficiary
        // costcenter. Rules are split by the issender, isexpense and isbeneficiary flags into
        // eight shapes. Sender or beneficiary groups are replaced by their member cost centers,
        // sub-element rules take the expense item mapped to their sub-element, rows without an
        // expense item are dropped, and rows without a beneficiary are copied once per cost center
        // of the accounting org.
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper getNotProdStd()";
        QFilter orgfilter = new QFilter("org", "=", orgId);
        orgfilter.and("allocmold", "=", "A");
        orgfilter.and("billstatus", "=", "C");
        orgfilter.and("appnum", "=", appNum);
        String selectFields = "org,manuorg,costcenter,allocmold,expenseitem,costdriver,unit,benefcostcenter";
        // Each rule comes back once per sub-entry, so a rule with three beneficiary lines yields
        // three rows before any expansion.
        DataSet notprodstd = QueryServiceHelper.queryDataSet(algoKey, "sca_mfgfeeallocstdnew",
            "org,manuorg,costcenter,costcentergroup,issender,isexpense,isbeneficiary,allocmold,entryentity.expenseitem as expenseitem,entryentity.subelement subelement,entryentity.costdriver as costdriver,entryentity.costdriver.unit as unit,entryentity.subentryentity.benefcostcenter as benefcostcenter,entryentity.subentryentity.centergroup as centergroup",
            orgfilter.toArray(), null);
        // 发送方成本中心，费用项目，受益方成本中心
        DataSet costCenterExpense =
            notprodstd.filter("issender = true and isexpense = true and isbeneficiary = true").select(selectFields);
        // 发送方成本中心，费用项目，受益方成本中心组
        DataSet costCenterExpenseBenGroup = notprodstd
            .filter("issender = true and isexpense = true and isbeneficiary = false")
            .select("org,manuorg,costcenter,allocmold,expenseitem,costdriver,unit,centergroup");
        // Separate org filter for the sub-element mapping query further down; it carries no status
        // or app conditions.
        QFilter orgFilter = new QFilter("org", "=", orgId);
        // 成本中心组和成本中心关系表
        DataSet costCenterGroup = getCostCenterGroupDs(orgId);
        // 受益方成本中心组展开为成本中心
        costCenterExpenseBenGroup = costCenterExpenseBenGroup.leftJoin(costCenterGroup).on("centergroup", "id")
            .select(costCenterExpenseBenGroup.getRowMeta().getFieldNames(), new String[] {"costcenter as benefcostcenter"})
            .finish();
        // Beneficiary groups are left-joined to their current members: a group of three cost
        // centers turns one rule into three rows, and a group with no current member keeps the
        // rule with a null benefcostcenter, which later sends it down the no-beneficiary path.
        costCenterExpense = union(costCenterExpense, costCenterExpenseBenGroup);
        // 发送方成本中心组，费用项目，受益方成本中心
        DataSet costCenterGroupExpense =
            notprodstd.filter("issender = false and isexpense = true and isbeneficiary = true")
                .select("org,manuorg,costcentergroup,allocmold,expenseitem,costdriver,unit,benefcostcenter");
        // Sender groups expand the same way, each member becoming the sender cost center; the
        // union helper then drops costcentergroup because the target layout has costcenter
        // instead.
        costCenterGroupExpense = costCenterGroupExpense.leftJoin(costCenterGroup).on("costcentergroup", "id")
            .select(costCenterGroupExpense.getRowMeta().getFieldNames(), new String[] {"costcenter"}).finish();
        costCenterExpense = union(costCenterExpense, costCenterGroupExpense);
        // 发送方成本中心组，费用项目，受益方成本中心组
        DataSet costCenterGroupExpenseBenGroup =
            notprodstd.filter("issender = false and isexpense = true and isbeneficiary = false")
                .select("org,manuorg,costcentergroup,allocmold,expenseitem,costdriver,unit,centergroup");
        costCenterGroupExpenseBenGroup = costCenterGroupExpenseBenGroup.leftJoin(costCenterGroup).on("costcentergroup", "id")
            .select(costCenterGroupExpenseBenGroup.getRowMeta().getFieldNames(), new String[] {"costcenter"}).finish();
        // Sender expansion runs first and beneficiary expansion works on its result, so the two
        // multiply: a sender group of 2 and a beneficiary group of 3 give 6 rows.
        costCenterGroupExpenseBenGroup = costCenterGroupExpenseBenGroup.leftJoin(costCenterGroup).on("centergroup", "id")
            .select(costCenterGroupExpenseBenGroup.getRowMeta().getFieldNames(), new String[] {"costcenter"
                + " as benefcostcenter"})
            .finish();
        // These rows now have the same named columns as the direct rules, so the helper can stack
        // them.
        costCenterExpense = union(costCenterExpense, costCenterGroupExpenseBenGroup);

        // 发送方成本中心，非费用项，受益方成本中心
        DataSet costCenterSubElement =
            notprodstd.filter("issender = true and isexpense = false and isbeneficiary = true")
                .select("org,manuorg,costcenter,allocmold,subelement,costdriver,unit,benefcostcenter");
        // 发送方成本中心，非费用项，受益方成本中心组
        DataSet costCenterSubElementBenGroup =
            notprodstd.filter("issender = true and isexpense = false and isbeneficiary = false")
                .select("org,manuorg,costcenter,allocmold,subelement,costdriver,unit,centergroup");
        // Sub-element rules with a beneficiary group expand exactly like their expense-item
        // counterparts.
        costCenterSubElementBenGroup = costCenterSubElementBenGroup.leftJoin(costCenterGroup).on("centergroup", "id")
            .select(costCenterSubElementBenGroup.getRowMeta().getFieldNames(), new String[] {"costcenter "
                + "as benefcostcenter"})
            .finish();
        // 把上面得到的两张表合并
        costCenterSubElement = union(costCenterSubElement, costCenterSubElementBenGroup);
        // 发送方成本中心组，非费用项，受益方成本中心
        DataSet costCenterGroupSubElement =
            notprodstd.filter("issender = false and isexpense = false and isbeneficiary = true")
                .select("org,manuorg,costcentergroup,allocmold,subelement,costdriver,unit,benefcostcenter");
        // Sender group members become sender cost centers for sub-element rules with a single
        // beneficiary.
        costCenterGroupSubElement = costCenterGroupSubElement.leftJoin(costCenterGroup).on("costcentergroup", "id")
            .select(costCenterGroupSubElement.getRowMeta().getFieldNames(), new String[] {"costcenter"})
            .finish();
        costCenterSubElement = union(costCenterSubElement, costCenterGroupSubElement);

        DataSet costCenterGroupSubElementBenGroup =
            notprodstd.filter("issender = false and isexpense = false and isbeneficiary = false")
                .select("org,manuorg,costcentergroup,allocmold,subelement,costdriver,unit,centergroup");
        // Both-group sub-element rules: sender members first, then beneficiary members, giving
        // every sender-beneficiary pair.
        costCenterGroupSubElementBenGroup =
            costCenterGroupSubElementBenGroup.leftJoin(costCenterGroup).on("costcentergroup", "id").select(
                costCenterGroupSubElementBenGroup.getRowMeta().getFieldNames(), new String[] {"costcenter"}).finish();
        costCenterGroupSubElementBenGroup =
            costCenterGroupSubElementBenGroup.leftJoin(costCenterGroup).on("centergroup", "id").select(
                costCenterGroupSubElementBenGroup.getRowMeta().getFieldNames(), new String[] {"costcenter"
                    + " as benefcostcenter"}).finish();
        // All sub-element shapes now share the layout with subelement in place of expenseitem.
        costCenterSubElement = union(costCenterSubElement, costCenterGroupSubElementBenGroup);
        // 获取费用项目和非费用项对应数据集并把前非费用项有关联上数据
        DataSet subElementDs = QueryServiceHelper.queryDataSet(algoKey + "#getFeeAndSubElementDs",
            "cad_subelementexpense", "element,subelement,expenseitem", orgFilter.toArray(), null);
        // Maps each sub-element to its expense item through cad_subelementexpense for this org. A
        // sub-element mapped to two expense items yields two rows, and an unmapped one gets a null
        // expense item and is removed by the filter that follows.
        costCenterSubElement = costCenterSubElement.leftJoin(subElementDs).on("subelement", "subelement").select(
            costCenterSubElement.getRowMeta().getFieldNames(), new String[] {"expenseitem"}).finish();
        // 求所有表关联后的并集
        costCenterExpense = union(costCenterExpense, costCenterSubElement).filter("expenseitem is not null " + "and expenseitem != 0");
        // 受益成本中心为空时，取核算组织下的成本中心作为受益成本中心
        QFilter accorgfilter = new QFilter("accountorg", "=", orgId);
        // Every cost center whose accountorg is this org, with its id exposed as benefcostcenter
        // so it can fill rules that name no beneficiary.
        DataSet costcenter =
            QueryServiceHelper.queryDataSet(algoKey, "bos_costcenter", "id as benefcostcenter,accountorg,orgduty",
                accorgfilter.toArray(), null);
        // Rules with a null or zero beneficiary are split off and lose that column so the join can
        // supply it; the rest keep their explicit beneficiary.
        DataSet noBenefStd = costCenterExpense.filter("benefcostcenter is null or benefcostcenter=0").removeFields("benefcostcenter");
        costCenterExpense = costCenterExpense.filter("benefcostcenter is not null and benefcostcenter!=0");
        // Inner join on org = accountorg: a rule in an org with 4 cost centers becomes 4 rows, one
        // per cost center, and a rule whose org has no cost centers disappears.
        noBenefStd =
            noBenefStd.join(costcenter, JoinType.INNER).on("org", "accountorg").select(noBenefStd.getRowMeta().getFieldNames(),
                new String[] {"benefcostcenter"}).finish();
        // Reorders the fanned-out rows to the main set's columns so the plain union below lines
        // up.
        noBenefStd = noBenefStd.select(costCenterExpense.getRowMeta().getFieldNames());
        costCenterExpense = costCenterExpense.union(noBenefStd);

        return costCenterExpense;
    }

    // 辅助生产标准
    public DataSet getAssitPrdStd(Long orgId, String appNum) {
        // Auxiliary-production (allocmold B) rules have no beneficiary side and no group
        // expansion: only rules whose sender is a single cost center are kept, sub-element rules
        // take their mapped expense item, and rows without an expense item are dropped.
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper getAssitPrdStd()";
        QFilter orgfilter = new QFilter("org", "=", orgId);
        orgfilter.and("allocmold", "=", "B");
        orgfilter.and("billstatus", "=", "C");
        orgfilter.and("appnum", "=", appNum);
        String selectFields = "org,manuorg,costcenter,allocmold,expenseitem,costdriver,unit";
        // 分配模式是辅助生产
        DataSet assistPrdStd = QueryServiceHelper.queryDataSet(algoKey, "sca_mfgfeeallocstdnew",
            "org,manuorg,costcenter,costcentergroup,issender,isexpense,allocmold,entryentity.expenseitem expenseitem,entryentity.subelement subelement,entryentity.costdriver costdriver,entryentity.costdriver.unit unit",
            orgfilter.toArray(), null);
        // 前费用项
        DataSet costCenterExpense =
            assistPrdStd.filter("issender = true and isexpense = true").select(selectFields);
        // Org-only filter for the sub-element to expense-item mapping, same as in getNotProdStd.
        QFilter orgFilter = new QFilter("org", "=", orgId);
        // 前非费用项
        DataSet costCenterSubElement =
            assistPrdStd.filter("issender = true and isexpense = false").select("org,manuorg,costcenter,allocmold,subelement,costdriver,unit");
        // 获取费用项目和非费用项对应数据集
        DataSet subElementDs = QueryServiceHelper.queryDataSet(algoKey + "#getFeeAndSubElementDs",
            "cad_subelementexpense", "element,subelement,expenseitem", orgFilter.toArray(), null);
        // 把关联上数据的前非费用项
        costCenterSubElement = costCenterSubElement.leftJoin(subElementDs).on("subelement", "subelement").select(
            costCenterSubElement.getRowMeta().getFieldNames(), new String[] {"expenseitem"}).finish();
        // The helper drops subelement from the sub-element rows, leaving one layout with
        // expenseitem for both kinds.
        costCenterExpense = union(costCenterExpense, costCenterSubElement);
        // 筛选过滤
        DataSet assitPrdStdDs = costCenterExpense.filter("expenseitem is not null " + "and expenseitem != 0");
        return assitPrdStdDs;
    }

    /**
     * 基准法
     * 
     * @param orgId
     */
    public DataSet getMulStandOnCostCenter(Long orgId) {
        // Finds cost centers covered by two benchmark (allocmold C) standards at once: one naming
        // the cost center directly and one naming a group that currently contains it, matched on
        // manuorg and costcenter. Each row carries both bill numbers; for example a center in
        // standard S1 and in group standard S2 gives one row with costCenterBill S1 and
        // costCenterGroupBill S2.
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper.getMulStandOnCostCenter";
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter filter = new QFilter("billstatus", "=", "C");
        filter.and("allocmold", "=", "C");
        DataSet allocStdDs = QueryServiceHelper.queryDataSet(algoKey, "sca_mfgfeeallocstdnew",
            "org,manuorg,costcenter,costcenter.number number,costcenter.name name,costcentergroup,issender,billno",
            new QFilter[] {orgFilter, filter}, null);
        // 发送方是成本中心的分配标准
        DataSet costCenterDs =
            allocStdDs.filter("issender = true").select("org,manuorg,costcenter,number,name,billno as costCenterBill");
        // 发送方是成本中心组的分配标准
        DataSet costCenterGroupDs =
            allocStdDs.filter("issender = false").select("org,manuorg,costcentergroup,billno as costCenterGroupBill");
        // 成本中心组和成本中心关系数据集
        DataSet costCenterGroup = getCostCenterGroupDs(orgId);
        // 成本中心组基础标准 处理发送方是成本中心组时有可能有多个成本中心
        costCenterGroupDs = costCenterGroupDs.leftJoin(costCenterGroup).on("costcentergroup", "id")
            .select(costCenterGroupDs.getRowMeta().getFieldNames(), new String[] {"costcenter"}).finish();
        // 找出同时在成本中心和成本中心组标准中的成本中心
        DataSet mulStandDs = costCenterDs.join(costCenterGroupDs, JoinType.INNER).on("manuorg", "manuorg")
            .on("costcenter", "costcenter")
            .select(costCenterDs.getRowMeta().getFieldNames(), new String[] {"costcentergroup", "costCenterGroupBill"})
            .finish()
            .filter("costcenter is not null and costcenter != 0");
        // Group standards whose group has no current member carry a null costcenter from the left
        // join; the filter removes those along with zero ids.
        return mulStandDs;
    }

    // 成本中心组和成本中心关系
    private DataSet getCostCenterGroupDs(Long orgId) {
        // Returns id and member costcenter for groups of the org that are in status C, enabled and
        // in effect now (effectdate on or before now, expdate after now). It uses the current
        // time, not the period, so membership is as of the moment of the call.
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper.getCostCenterGroupDs";
        Date date = new Date();
        QFilter dateFilter = new QFilter("effectdate", "<=", date);
        dateFilter.and("expdate", ">", date);
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter statusFilter = new QFilter("status", "=", "C");
        statusFilter.and("enable", "=", Boolean.TRUE);
        DataSet costCenterGroup =
            QueryServiceHelper.queryDataSet(algoKey, "cad_costcentergroup",
                "id,entryentity.costcenter costcenter", new QFilter[] {orgFilter, dateFilter, statusFilter}, null);
        return costCenterGroup;
    }

    // 基准生产标准
    public DataSet getBaseProdStd(Long orgId, String appnum) {
        // Benchmark (allocmold C) counterpart of getNotProdStd that also carries execondition and
        // an orgduty column. Sender groups expand only to members whose orgduty is 4, while
        // beneficiary groups expand to all current members. Rows with an explicit or group
        // beneficiary get orgduty 4, and rows spread over the accounting org's cost centers carry
        // each center's own orgduty.
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper getNotProdStd()";
        QFilter orgfilter = new QFilter("org", "=", orgId);
        orgfilter.and("allocmold", "=", "C");
        orgfilter.and("billstatus", "=", "C");
        orgfilter.and("appnum", "=", appnum);
        String selectFields = "org,manuorg,costcenter,allocmold,execondition,expenseitem,costdriver,unit,benefcostcenter";
        // 分配模式是基准法的数据
        DataSet baseprodstd = QueryServiceHelper.queryDataSet(algoKey, "sca_mfgfeeallocstdnew",
            "org,manuorg,costcenter,costcentergroup,issender,isexpense,isbeneficiary,allocmold,execondition,entryentity.expenseitem expenseitem,entryentity.subelement subelement,entryentity.costdriver costdriver,entryentity.costdriver.unit unit,entryentity.subentryentity.benefcostcenter benefcostcenter,entryentity.subentryentity.centergroup as centergroup",
            orgfilter.toArray(), null);
        // 发送方成本中心，费用项目，受益方成本中心
        DataSet costCenterExpense =
            baseprodstd.filter("issender = true and isexpense = true and isbeneficiary = true").select(selectFields);
        // 发送方成本中心，费用项目，受益方成本中心组
        DataSet costCenterExpenseBenGroup = baseprodstd
            .filter("issender = true and isexpense = true and isbeneficiary = false")
            .select("org,manuorg,costcenter,allocmold,execondition,expenseitem,costdriver,unit,centergroup");
        // Group membership here is read with each member's orgduty and as of the current time,
        // like getCostCenterGroupDs.
        Date date = new Date();
        QFilter dateFilter = new QFilter("effectdate", "<=", date);
        dateFilter.and("expdate", ">", date);
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter statusFilter = new QFilter("status", "=", "C");
        // 成本中心组所有成本中心数据集
        DataSet costCenterGroup = QueryServiceHelper.queryDataSet(algoKey, "cad_costcentergroup",
            "id,entryentity.costcenter costcenter,entryentity.costcenter.orgduty orgduty",
            new QFilter[] {orgFilter, dateFilter, statusFilter}, null);
        // Subset used only when a group is the sender, so a sender group contributes only members
        // whose orgduty is 4.
        DataSet basicCostCenterGroup = costCenterGroup.filter("orgduty = 4");
        // 处理受益方是成本中心组时的数据集
        costCenterExpenseBenGroup = costCenterExpenseBenGroup.leftJoin(costCenterGroup).on("centergroup", "id")
            .select(costCenterExpenseBenGroup.getRowMeta().getFieldNames(), new String[] {"costcenter as benefcostcenter"})
            .finish();
        // 把上面得到的两张表合并
        costCenterExpense = union(costCenterExpense, costCenterExpenseBenGroup);
        // 发送方成本中心组，费用项目，受益方成本中心
        DataSet costCenterGroupExpense =
            baseprodstd.filter("issender = false and isexpense = true and isbeneficiary = true").select(
                "org,manuorg,costcentergroup,allocmold,execondition,expenseitem,costdriver,unit,benefcostcenter");
        // Sender groups use the filtered member set; a group with no orgduty-4 member keeps its
        // rules with a null sender costcenter.
        costCenterGroupExpense = costCenterGroupExpense.leftJoin(basicCostCenterGroup).on("costcentergroup", "id")
            .select(costCenterGroupExpense.getRowMeta().getFieldNames(), new String[] {"costcenter"}).finish();
        costCenterExpense = union(costCenterExpense, costCenterGroupExpense);
        // 发送方成本中心组，费用项目，受益方成本中心组
        DataSet costCenterGroupExpenseBenGroup =
            baseprodstd.filter("issender = false and isexpense = true and isbeneficiary = false").select(
                "org,manuorg,costcentergroup,allocmold,execondition,expenseitem,costdriver,unit,centergroup");
        costCenterGroupExpenseBenGroup = costCenterGroupExpenseBenGroup.leftJoin(basicCostCenterGroup)
            .on("costcentergroup", "id").select(costCenterGroupExpenseBenGroup.getRowMeta().getFieldNames(),
                new String[] {"costcenter"})
            .finish();
        // Beneficiary groups use the full member set, unlike the sender side just before.
        costCenterGroupExpenseBenGroup = costCenterGroupExpenseBenGroup.leftJoin(costCenterGroup).on("centergroup", "id")
            .select(costCenterGroupExpenseBenGroup.getRowMeta().getFieldNames(),
                new String[] {"costcenter as benefcostcenter"})
            .finish();
        // Both-group expense rules are stacked after the single-group ones; the helper drops
        // costcentergroup and centergroup.
        costCenterExpense = union(costCenterExpense, costCenterGroupExpenseBenGroup);

        // 发送方成本中心，非费用项，受益方成本中心
        DataSet costCenterSubElement =
            baseprodstd.filter("issender = true and isexpense = false and isbeneficiary = true").select("org,"
                + "manuorg,costcenter,allocmold,execondition,subelement,costdriver,unit,benefcostcenter");
        // 发送方成本中心，非费用项，受益方成本中心组
        DataSet costCenterSubElementBenGroup =
            baseprodstd.filter("issender = true and isexpense = false and isbeneficiary = false").select("org,"
                + "manuorg,costcenter,allocmold,execondition,subelement,costdriver,unit,centergroup");
        // Sub-element rules with a beneficiary group expand over all members of that group.
        costCenterSubElementBenGroup = costCenterSubElementBenGroup.leftJoin(costCenterGroup).on("centergroup", "id")
            .select(costCenterSubElementBenGroup.getRowMeta().getFieldNames(),
                new String[] {"costcenter as " + "benefcostcenter"})
            .finish();
        // 把上面得到的两张表合并，非费用项目
        costCenterSubElement = union(costCenterSubElement, costCenterSubElementBenGroup);
        // 发送方成本中心组，非费用项，受益方成本中心
        DataSet costCenterGroupSubElement =
            baseprodstd.filter("issender = false and isexpense = false and isbeneficiary = true").select(
                "org,manuorg,costcentergroup,allocmold,execondition,subelement,costdriver,unit,benefcostcenter");
        // Sender group members must have orgduty 4 here as well.
        costCenterGroupSubElement = costCenterGroupSubElement.leftJoin(basicCostCenterGroup).on("costcentergroup", "id")
            .select(costCenterGroupSubElement.getRowMeta().getFieldNames(), new String[] {"costcenter"}).finish();
        costCenterSubElement = union(costCenterSubElement, costCenterGroupSubElement);
        // 发送方成本中心组，非费用项，受益方成本中心组
        DataSet costCenterGroupSubElementBenGroup =
            baseprodstd.filter("issender = false and isexpense = false and isbeneficiary = false").select("org,"
                + "manuorg,costcentergroup,allocmold,execondition,subelement,costdriver,unit,centergroup");
        // Sender side first through the filtered members, then beneficiary side through all
        // members, producing every pair.
        costCenterGroupSubElementBenGroup =
            costCenterGroupSubElementBenGroup.leftJoin(basicCostCenterGroup).on("costcentergroup", "id").select(
                costCenterGroupSubElementBenGroup.getRowMeta().getFieldNames(), new String[] {"costcenter"}).finish();
        costCenterGroupSubElementBenGroup =
            costCenterGroupSubElementBenGroup.leftJoin(costCenterGroup).on("centergroup", "id").select(
                costCenterGroupSubElementBenGroup.getRowMeta().getFieldNames(), new String[] {"costcenter"
                    + " as " + "benefcostcenter"}).finish();
        costCenterSubElement = union(costCenterSubElement, costCenterGroupSubElementBenGroup);
        // 获取费用项目和非费用项对应数据集
        DataSet subElementDs = QueryServiceHelper.queryDataSet(algoKey + "#getFeeAndSubElementDs",
            "cad_subelementexpense", "element,subelement,expenseitem", orgFilter.toArray(), null);
        // 把关联上数据的前非费用项
        costCenterSubElement = costCenterSubElement.leftJoin(subElementDs).on("subelement", "subelement").select(
            costCenterSubElement.getRowMeta().getFieldNames(), new String[] {"expenseitem"}).finish();
        // 求所有表关联后的并集
        costCenterExpense = union(costCenterExpense, costCenterSubElement).filter("expenseitem is not null " + "and expenseitem != 0");
        // 受益成本中心为空时，取核算组织下的成本中心作为受益成本中心
        QFilter accorgfilter = new QFilter("accountorg", "=", orgId);
        // Every cost center of the accounting org with its orgduty; the fanned-out rows keep that
        // orgduty rather than the constant used for the other rows.
        DataSet costcenter =
            QueryServiceHelper.queryDataSet(algoKey, "bos_costcenter", "id benefcostcenter,accountorg,orgduty",
                accorgfilter.toArray(), null);
        // Rows with a null or zero beneficiary are split off and their benefcostcenter column
        // removed before the fan-out join supplies one.
        DataSet noBenefStd = costCenterExpense.filter("benefcostcenter is null or benefcostcenter=0").removeFields("benefcostcenter");
        costCenterExpense = costCenterExpense.filter("benefcostcenter is not null and benefcostcenter!=0");
        noBenefStd = noBenefStd.join(costcenter, JoinType.INNER).on("org", "accountorg").select(
            noBenefStd.getRowMeta().getFieldNames(), new String[] {"benefcostcenter", "orgduty"}).finish();
        // Rows with an explicit or group beneficiary are given orgduty 4, and both parts are
        // selected with the same ten columns in the same order before the plain union.
        costCenterExpense =
            costCenterExpense.select("org,manuorg,costcenter,allocmold,execondition,expenseitem,costdriver,unit,benefcostcenter,4L as orgduty");
        noBenefStd = noBenefStd.select(
            "org,manuorg,costcenter,allocmold,execondition,expenseitem,costdriver,unit,benefcostcenter,orgduty");
        costCenterExpense = costCenterExpense.union(noBenefStd);
        return costCenterExpense;
    }

    // 查询直接分配到成本核算对象
    public DataSet getCostObjectStd(Long orgId) {
        // Reads direct-to-cost-object overhead rules with billstatus C for the org, one row per
        // entry with its expense item and cost driver; no app or period filter applies.
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper getCostObjectStd()";
        QFilter orgfilter = new QFilter("org", "=", orgId);
        orgfilter.and("billstatus", "=", "C");
        DataSet costObjectStd = QueryServiceHelper.queryDataSet(algoKey, "sca_overheadallotcost",
            "org,manuorg,costcenter,entryentity.expenseitem expenseitem,entryentity.costdriver costdriver",
            orgfilter.toArray(), null);
        return costObjectStd;
    }

    /**
     * Exactly "aca" or "sca" get their full cost-object sets; any other value, null included,
     * falls through to the eca set.
     */
    public DataSet getCostObjectStdData(Long orgId, Long costAccountId, Long periodId, String appNum) {
        if ("aca".equals(appNum)) {
            return getAcaCostObjectStdValue(orgId, costAccountId, periodId);
        } else if ("sca".equals(appNum)) {
            return getScaCostObjectStdValue(orgId, costAccountId, periodId);
        }
        return getEcaCostObjectStdValue(orgId, costAccountId, periodId);
    }

    /**
     * Eca cost-object values: custom cost-object-class drivers that are not resource-linked and
     * are in effect at the period's end for this cost account, summed per driver, cost center,
     * cost object and material, plus per-bill resource-use values from getCOResourceUse.
     */
    private DataSet getEcaCostObjectStdValue(Long orgId, Long costAccountId, Long periodId) {
        String appNum = "eca";
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter bookDateFilter = getBookDateFilter(periodId);
        QFilter baseFilter = new QFilter("billstatus", "=", "C");
        baseFilter.and("appnum", "=", appNum);
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper stdValueDiy()";
        // 自定义动因（按成本核算对象)
        filters.clear();
        filters.add(orgFilter);
        filters.add(new QFilter("appnum", "=", appNum));
        filters.add(new QFilter("costdriver.allocclass", "=", "COSTOBJECT"));
        filters.add(new QFilter("costdriver.iscomplexcd", "=", Boolean.FALSE));
        filters.add(new QFilter("effectperiod", "!=", 0L));
        filters.add(new QFilter("costaccount", "=", costAccountId));
        filters.add(getEffectDateFilter(periodId));
        filters.add(new QFilter("costdriver.islinkresource", "=", Boolean.FALSE));
        DataSet diyCostDriverDs =
            QueryServiceHelper.queryDataSet(algoKey, "sca_diycostdriver",
                "costdriver,id,billno,org,manuorg,costcenter,entryentity.costobject as costobject,entryentity.costobject.material as material,entryentity.entryqty value",
                filters.toArray(new QFilter[0]), null);
        // id and billno are not in this grouping, so entries of different custom driver bills for
        // the same cost object are added together here.
        diyCostDriverDs = diyCostDriverDs.executeSql(
            "select costdriver,org,manuorg,costcenter,costobject,material,sum(value) value group by costdriver,org,manuorg,costcenter,costobject,material");
        // unit and billtypenum are appended after the grouping so the rows gain the columns
        // carried by the resource-use set.
        diyCostDriverDs = diyCostDriverDs.addField("0", "unit");
        diyCostDriverDs = diyCostDriverDs.addField("'sca_diycostdriver'", "billtypenum");
        // 资源使用(固定动因)
        DataSet resource = getCOResourceUse(appNum, orgFilter, bookDateFilter, baseFilter, null);
        // Because the grouping removed id and billno, they are added as 0 and an empty string
        // before the two sets are combined through DataSetUtils.union.
        diyCostDriverDs = DataSetUtils.union(resource, diyCostDriverDs.addField("0L", "id").addField("''", "billno"));
        return diyCostDriverDs;
    }

    /**
     * Stacks the sca cost-object driver sets in the shared column order costdriver, id, billno,
     * org, manuorg, costcenter, costobject, material, value, billtypenum. Custom drivers are
     * stacked before unit is added, and resource use is combined last through DataSetUtils.union.
     */
    private DataSet getScaCostObjectStdValue(Long orgId, Long costAccountId, Long periodId) {
        String appNum = "sca";
        QFilter orgfilter = new QFilter("org", "=", orgId);
        QFilter accorgfilter = new QFilter("accountorg", "=", orgId);
        QFilter datefilter = getDatefilter(periodId);
        QFilter bookDateFilter = getBookDateFilter(periodId);
        QFilter basefilter = new QFilter("billstatus", "=", "C");
        basefilter.and("appnum", "=", appNum);

        // One filter list, cleared before it is filled for the custom driver query below.
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper stdValueDiy()";

        // 完工入库数量
        DataSet finishInput = getFinishInputOnCostObject(orgfilter, bookDateFilter, basefilter, appNum);
        // 委外完工入库数(成本核算对象）
        DataSet outFinishInput = getOutFinishInputOnCostObject(orgfilter, bookDateFilter, basefilter, appNum);
        // 辅助生产完工数量(成本核算对象)
        DataSet assistFinishInput = getAssistFinishInputOnCostObject(orgfilter, bookDateFilter, basefilter, appNum);
        // 委外辅助生产完工数量（成本核算对象）
        DataSet outAssistFinishInput = getOutAssistFinishInputOnCostObject(orgfilter, bookDateFilter, basefilter,
            appNum);
        // 返工辅助生产完工数量（成本核算对象）
        DataSet reWorkAssistFinishInput = getReWorkAssistFinishInputOnCostObject(orgfilter, bookDateFilter, basefilter,
            appNum);
        // 补充完工汇报中关于返工和辅助生产的产量
        finishInput = finishInput.union(outFinishInput);
        finishInput = finishInput.union(assistFinishInput);
        finishInput = finishInput.union(outAssistFinishInput);
        finishInput = finishInput.union(reWorkAssistFinishInput);

        // 计划生产数量（成本核算对象）
        DataSet plannedOutput = getPlannedOutputOnCostObject(accorgfilter, datefilter, basefilter, appNum);
        // 在产品数量(成本核算对象)
        DataSet onProduct = getOnProductOnCostObject(accorgfilter, datefilter, basefilter, appNum);
        // 工时（按人、机分别统计）和实际工时（按是否委外分别统计）(成本核算对象)
        DataSet humanAndMachineHour = getAllHourOnCostObject(orgfilter, bookDateFilter, basefilter);
        // humanAndMachineHour is read once and split like the cost-center hour set; a row can
        // count as machine or human hours and also as actual hours.
        DataSet machineHour = getMachineHourOnCostObject(humanAndMachineHour, appNum);
        DataSet humanHour = getHumanHourOnCostObject(humanAndMachineHour, appNum);
        DataSet outHumanHour = getOutHumanHourOnCostObject(humanAndMachineHour, appNum);
        humanHour = humanHour.union(outHumanHour);
        DataSet actualHour = getActualHourOnCostObject(humanAndMachineHour, appNum);
        DataSet outActualHour = getOutActualHourOnCostObject(humanAndMachineHour, appNum);
        actualHour = actualHour.union(outActualHour);

        // 自定义动因（按成本核算对象)
        filters.clear();
        filters.add(orgfilter);
        filters.add(new QFilter("appnum", "=", appNum));
        filters.add(new QFilter("costdriver.allocclass", "=", "COSTOBJECT"));
        filters.add(new QFilter("costdriver.iscomplexcd", "=", Boolean.FALSE));
        filters.add(new QFilter("effectperiod", "!=", 0L));
        filters.add(new QFilter("costaccount", "=", costAccountId));
        filters.add(getEffectDateFilter(periodId));
        filters.add(new QFilter("costdriver.islinkresource", "=", Boolean.FALSE));
        DataSet diyCostDriverDs =
            QueryServiceHelper.queryDataSet(algoKey, "sca_diycostdriver",
                "id,billno,costdriver,org,manuorg,costcenter,entryentity.costobject as costobject,entryentity.costobject.material as material,entryentity.entryqty value",
                filters.toArray(new QFilter[0]), null);
        // Unlike the eca set, id and billno stay grouping keys here, so each custom driver bill
        // keeps its own rows.
        diyCostDriverDs = diyCostDriverDs.executeSql(
            "select costdriver,id,billno,org,manuorg,costcenter,costobject,material,sum(value) value group by costdriver,id,billno,org,manuorg,costcenter,costobject,material");
        // billtypenum is appended last, which leaves these rows in the same column order as the
        // other cost-object sets.
        diyCostDriverDs = diyCostDriverDs.addField("'sca_diycostdriver'", "billtypenum");

        // Every stacked part has the same ten columns in the same order, which the plain unions
        // rely on.
        finishInput = finishInput.union(plannedOutput);
        finishInput = finishInput.union(onProduct);
        finishInput = finishInput.union(machineHour);
        finishInput = finishInput.union(humanHour);
        finishInput = finishInput.union(actualHour);
        finishInput = finishInput.union(diyCostDriverDs);
        // unit is the constant 0 for every stacked row; resource use brings its own unit column.
        finishInput = finishInput.addField("0", "unit");

        DataSet resource = getCOResourceUse(appNum, orgfilter, bookDateFilter, basefilter, null);
        finishInput = DataSetUtils.union(finishInput, resource);
        return finishInput;
    }

    /**
     * Takes the per-entry hour set from getAllHourOnCostObject, keeps in-house rows of every
     * resource type and groups per resource-use bill, cost center, cost object and material.
     * Columns such as resource, workhour and auxpty disappear in the groupBy.
     */
    public DataSet getActualHourOnCostObject(DataSet humanAndMachineHour, String appId) {
        // 实际工时( 成本核算对象)
        DataSet actualHour = humanAndMachineHour.filter("isoutsource = false");
        actualHour = actualHour.groupBy(new String[] {"id", "billno", "org", "manuorg", "costcenter", "costobject",
            "material"}).sum("value").finish();
        if (isSCA(appId)) {
            actualHour = actualHour.select(
                "1028146107680647170L costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'sca_resourceuse' as billtypenum");
        } else {
            actualHour = actualHour.select(
                "844090490004888580L costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'sca_resourceuse' as billtypenum");
        }
        return actualHour;
    }

    /**
     * Outsourced rows of every resource type, grouped like getActualHourOnCostObject under the
     * outsourced actual-hour driver id for the app.
     */
    public DataSet getOutActualHourOnCostObject(DataSet humanAndMachineHour, String appId) {
        // 委外实际工时( 成本核算对象)
        DataSet outActualHour = humanAndMachineHour.filter("isoutsource = true");
        outActualHour = outActualHour.groupBy(new String[] {"id", "billno", "org", "manuorg", "costcenter", "costobject",
            "material"}).sum("value").finish();
        if (isSCA(appId)) {
            outActualHour = outActualHour.select(
                "1028146107680647171L costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'sca_resourceuse' as billtypenum");
        } else {
            outActualHour = outActualHour.select(
                "844090490004888581L costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'sca_resourceuse' as billtypenum");
        }
        return outActualHour;
    }

    /**
     * In-house rows of type mpdm_manuperson, grouped per resource-use bill and cost object under
     * the human-hour driver id for the app.
     */
    public DataSet getHumanHourOnCostObject(DataSet humanAndMachineHour, String appId) {
        // 人工工时( 成本核算对象)
        DataSet humanHour = humanAndMachineHour.filter("resType = 'mpdm_manuperson' and isoutsource = false");
        humanHour = humanHour.groupBy(new String[] {"id", "billno", "org", "manuorg", "costcenter", "costobject",
            "material"}).sum("value").finish();
        if (isSCA(appId)) {
            humanHour = humanHour.select(
                "1028146107680647168L costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'sca_resourceuse' as billtypenum");
        } else {
            humanHour = humanHour.select(
                "844090490004888578L costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'sca_resourceuse' as billtypenum");
        }
        return humanHour;
    }

    /**
     * Outsourced rows of type mpdm_manuperson, kept under a separate driver id from in-house human
     * hours.
     */
    public DataSet getOutHumanHourOnCostObject(DataSet humanAndMachineHour, String appId) {
        // 委外人工工时( 成本核算对象)
        DataSet outHumanHour = humanAndMachineHour.filter("resType = 'mpdm_manuperson' and isoutsource = true");
        outHumanHour = outHumanHour.groupBy(new String[] {"id", "billno", "org", "manuorg", "costcenter", "costobject",
            "material"}).sum("value").finish();
        if (isSCA(appId)) {
            outHumanHour = outHumanHour.select(
                "1028146107680647169L costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'sca_resourceuse' as billtypenum");
        } else {
            outHumanHour = outHumanHour.select(
                "844090490004888579L costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'sca_resourceuse' as billtypenum");
        }
        return outHumanHour;
    }

    /**
     * Four machine-type item classes regardless of outsourcing, grouped per resource-use bill and
     * cost object.
     */
    public DataSet getMachineHourOnCostObject(DataSet humanAndMachineHour, String appId) {
        // 机器工时( 成本核算对象)
        DataSet machineHour =
            humanAndMachineHour.filter("resType in ('mpdm_equipment','mpdm_toolsresource','mpdm_toolequip',"
                + "'mpdm_mould')");
        machineHour = machineHour.groupBy(new String[] {"id", "billno", "org", "manuorg", "costcenter", "costobject",
            "material"}).sum("value").finish();
        if (isSCA(appId)) {
            machineHour = machineHour.select(
                "1028144987130497024L costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'sca_resourceuse' as billtypenum");
        } else {
            machineHour = machineHour.select(
                "844090490004888577L costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'sca_resourceuse' as billtypenum");
        }
        return machineHour;
    }

    /**
     * Cost-object grain of getAllHourOnCostCenter: the same hour conversion and resource-type
     * join, but keeping bill id, billno, cost object, material, the outsourcing flag and auxpty
     * for the split methods, and marking every row as coming from sca_resourceuse.
     */
    public DataSet getAllHourOnCostObject(QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter) {
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper.getAllHourOnCostObject";
        filters.add(orgfilter);
        filters.add(bookDateFilter);
        filters.add(basefilter);
        DataSet allHour = QueryServiceHelper.queryDataSet(algoKey, "sca_resourceuse",
            "id,billno,resource,org,manuorg,costcenter,entryentity.costobject costobject,entryentity.workhour workhour,entryentity.facthour value,entryentity.costobject.material material,entryentity.costobject.isoutsource isoutsource,entryentity.costobject.auxpty auxpty",
            filters.toArray(new QFilter[0]), null);
        // Same workhour rule as the cost-center version: code 10 multiplies by 60, code 8 divides
        // by 60, any other code keeps the value.
        allHour = allHour.select(
            "id,billno,resource,org,manuorg,costcenter,costobject,workhour,case when workhour=10 then value*60 when workhour=8 then value/60 else value end value,material,isoutsource,auxpty");
        // Only seq-1 entries of resources in status C supply resType; the inner join below drops
        // resource-use rows whose resource has none.
        QFilter status = new QFilter("status", "=", "C");
        QFilter seq = new QFilter("resourcesentryentity.seq", "=", 1);
        DataSet resourceDataSet = QueryServiceHelper.queryDataSet(algoKey, "mpdm_resources",
            "id,resourcesentryentity.itemclasstype AS resType", new QFilter[] {status, seq}, null);
        allHour = allHour.join(resourceDataSet, JoinType.INNER).on("resource", "id")
            .select(allHour.getRowMeta().getFieldNames(), new String[] {"resType"}).finish();
        allHour = allHour.addField("'sca_resourceuse'", "billtypenum");
        return allHour;
    }

    /**
     * Computes resource-linked driver values per resource-use bill, cost center, cost object and
     * material. Drivers come from cad_costdriver (this app, resource-linked, not compound,
     * optionally limited to costDriverIds) and match resources either one by one or through
     * resource types. Each match is joined to the period's resource-use entries, and matchreport
     * decides whether converted fact hours or fact use becomes the value.
     */
    public DataSet getCOResourceUse(String appNum, QFilter orgfilter,
        QFilter bookDateFilter, QFilter basefilter, Set<Long> costDriverIds) {
        List<QFilter> filters = new ArrayList<>();
        String algoKey = "macc.cad.MfgfeeAllocHelper.getCOResourceUse";
        filters.add(new QFilter("appnum", "=", appNum));
        filters.add(new QFilter("islinkresource", "=", Boolean.TRUE));
        filters.add(new QFilter("iscomplexcd", "=", Boolean.FALSE));
        if (!CadEmptyUtils.isEmpty(costDriverIds)) {
            filters.add(new QFilter("id", "in", costDriverIds));
        }
        DataSet resourceDriver = QueryServiceHelper.queryDataSet(algoKey, "cad_costdriver",
            "id,matchpattern,resource.fbasedataid resource,resourcetype,matchreport",
            filters.toArray(new QFilter[0]), null);
        // Drivers with matchpattern 'resource' name their resource directly; those with
        // 'resourcetype' hold a comma-separated list of type codes that is expanded below. Drivers
        // with any other pattern fall into neither set and produce nothing.
        DataSet resource = resourceDriver.filter("matchpattern = 'resource'").select("id,resource,matchreport");
        DataSet resourcetype =
            resourceDriver.filter("matchpattern = 'resourcetype'").select("id,resource,resourcetype,matchreport");
        // 资源类型多选值拆分为多行
        List<Object[]> datasetlist = new ArrayList<>(10);
        RowMeta rowMeta = resourcetype.getRowMeta();
        Field[] fields = rowMeta.getFields();
        // Each type-matched driver row is copied once per non-empty code, keeping every other
        // column; for example driver 7 with "A,,E" gives two rows, one with A and one with E.
        for (Row row : resourcetype) {
            String resourceTypeCodes = row.getString("resourcetype");
            String[] split = resourceTypeCodes.split(",");
            for (String str : split) {
                if (!CadEmptyUtils.isEmpty(str)) {
                    Object[] rowData = new Object[fields.length];
                    for (int i = 0; i < fields.length; i++) {
                        rowData[i] = row.get(i);
                    }
                    // Only the resourcetype cell is replaced; the copied cells come from the same
                    // row in field order, which is why the loop copies every index before
                    // overwriting.
                    rowData[rowMeta.getFieldIndex("resourcetype")] = str;
                    datasetlist.add(rowData);
                }
            }
        }
        // Letters A to E become the item class type names stored on resources; a code outside A to
        // E maps to null.
        resourcetype = Algo.create("resourcetype").createDataSet(datasetlist.iterator(), rowMeta)
            .select("id,resource,"
                + "case when resourcetype='A' then 'mpdm_equipment' " + "when resourcetype='B' then 'mpdm_toolsresource' "
                + "when resourcetype='C' then 'mpdm_toolequip' " + "when resourcetype='D' then 'mpdm_mould' "
                + "when resourcetype='E' then 'mpdm_manuperson' end resourcetype,matchreport");
        // 资源和资源类型
        DataSet resoureAndType = QueryServiceHelper.queryDataSet("mm", "mpdm_resources",
            "id as resourceid,resourcesentryentity.itemclasstype resourcetype", null, null);
        // All resources are read, with no status or org filter, so a type-matched driver matches
        // every resource of that item class type.
        resourcetype = resourcetype.join(resoureAndType, JoinType.INNER).on("resourcetype", "resourcetype")
            .select(resourcetype.getRowMeta().getFieldNames(), new String[] {"resourceid"}).finish();
        // groupBy without aggregates removes duplicate driver and resource pairs, e.g. a resource
        // found through two entries of the same type.
        resourcetype = resourcetype.groupBy(new String[] {"id", "resourceid", "matchreport"}).finish()
            .select("id,resourceid resource,matchreport");

        // 实际资源使用单
        filters.clear();
        filters.add(orgfilter);
        filters.add(bookDateFilter);
        filters.add(basefilter);
        // Resource-use entries of the period, one row per entry, carrying the bill id as
        // resourceid and the entry's cost object and material.
        DataSet resourceData = QueryServiceHelper.queryDataSet(algoKey, "sca_resourceuse",
            "id as resourceid,billno,org,manuorg,costcenter,resource,resource.resourcesentryentity.itemclasstype as resourcetype,entryentity.workhour as workhour,entryentity.facthour as facthour,entryentity.factuse as factuse,entryentity.costobject as costobject,entryentity.material as material",
            filters.toArray(new QFilter[0]), null);
        // 和 实际资源使用单 关联
        resource = resource.join(resourceData, JoinType.INNER).on("resource", "resource")
            .select(resource.getRowMeta().getFieldNames(),
                new String[] {"resourceid", "billno", "workhour", "org", "manuorg", "costcenter", "costobject", "material",
                    "facthour", "factuse"})
            .finish();
        // Both driver sets are joined on resource with the period's entries, so a resource used on
        // three bills gives the driver three rows, and a resource used nowhere gives none.
        resourcetype = resourcetype.join(resourceData, JoinType.INNER).on("resource", "resource")
            .select(resourcetype.getRowMeta().getFieldNames(),
                new String[] {"resourceid", "billno", "workhour", "org", "manuorg", "costcenter", "costobject", "material",
                    "facthour", "factuse"})
            .finish();
        // 并集
        resource = resource.union(resourcetype).select("id,resourceid,billno,resource,matchreport,org,manuorg,costcenter,costobject,material,workhour,"
            + "case when workhour=10 then facthour*60 when workhour=8 then facthour/60 else facthour end "
            + "facthour,factuse");
        // matchreport 'total' reports the converted fact hours; any other value, null included,
        // reports factuse. workhour is carried as unit here, but the final select replaces it with
        // 0.
        resource = resource.select("id as costdriver,resourceid,billno,org,manuorg,costcenter,costobject,material,workhour as unit,"
            + "case when matchreport='total' then facthour else factuse end value");
        // Sums value per driver, bill, cost center, cost object and material, so several entries
        // of one bill for the same cost object become one row.
        resource = resource.groupBy(
            new String[] {"costdriver", "resourceid", "billno", "org", "manuorg", "costcenter", "costobject", "material"})
            .sum("value").finish();
        // 结果数据集字段：costdriver、id、billno、org、manuorg、costcenter、costobject、material、value、billtypenum、
        // unit
        resource = resource.select(
            "costdriver,resourceid as id,billno,org,manuorg,costcenter,costobject,material,value,'sca_resourceuse' as billtypenum,0 as unit");
        return resource;
    }

    /**
     * Aca cost-object set: the sca pipeline plus rework completions, period-end WIP and equivalent
     * output at cost-object grain. End WIP rows carry id -2 and an empty billno, and equivalent
     * rows carry the result bill's id and billno; both use the shared column order.
     */
    private DataSet getAcaCostObjectStdValue(Long orgId, Long costAccountId, Long periodId) {
        String appNum = "aca";
        QFilter orgfilter = new QFilter("org", "=", orgId);
        QFilter accorgfilter = new QFilter("accountorg", "=", orgId);
        QFilter datefilter = getDatefilter(periodId);
        QFilter bookDateFilter = getBookDateFilter(periodId);
        QFilter basefilter = new QFilter("billstatus", "=", "C");
        basefilter.and("appnum", "=", appNum);

        // One filter list, cleared before it is filled for the custom driver query below.
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper stdValueDiy()";
        // 完工入库数量
        DataSet finishInput = getFinishInputOnCostObject(orgfilter, bookDateFilter, basefilter, appNum);
        // 委外完工入库数据(成本核算对象）
        DataSet outFinishInput = getOutFinishInputOnCostObject(orgfilter, bookDateFilter, basefilter, appNum);
        // 辅助生产完工数量(成本核算对象)
        DataSet assistFinishInput = getAssistFinishInputOnCostObject(orgfilter, bookDateFilter, basefilter, appNum);
        // 委外辅助生产完工数量（成本核算对象）
        DataSet outAssistFinishInput = getOutAssistFinishInputOnCostObject(orgfilter, bookDateFilter, basefilter,
            appNum);
        // 返工辅助生产完工数量（成本核算对象）
        DataSet reWorkAssistFinishInput = getReWorkAssistFinishInputOnCostObject(orgfilter, bookDateFilter, basefilter,
            appNum);
        // 补充完工汇报中关于返工和辅助生产的产量
        finishInput = finishInput.union(outFinishInput);
        finishInput = finishInput.union(assistFinishInput);
        finishInput = finishInput.union(outAssistFinishInput);
        finishInput = finishInput.union(reWorkAssistFinishInput);

        // 计划生产数量（成本核算对象）
        DataSet plannedOutput = getPlannedOutputOnCostObject(accorgfilter, datefilter, basefilter, appNum);
        // 在产品数量(成本核算对象)
        DataSet onProduct = getOnProductOnCostObject(accorgfilter, datefilter, basefilter, appNum);
        // 工时（按人、机分别统计）和实际工时（按是否委外分别统计）(成本核算对象)
        DataSet humanAndMachineHour = getAllHourOnCostObject(orgfilter, bookDateFilter, basefilter);
        DataSet machineHour = getMachineHourOnCostObject(humanAndMachineHour, appNum);
        DataSet humanHour = getHumanHourOnCostObject(humanAndMachineHour, appNum);
        DataSet outHumanHour = getOutHumanHourOnCostObject(humanAndMachineHour, appNum);
        humanHour = humanHour.union(outHumanHour);
        DataSet actualHour = getActualHourOnCostObject(humanAndMachineHour, appNum);
        DataSet outActualHour = getOutActualHourOnCostObject(humanAndMachineHour, appNum);
        actualHour = actualHour.union(outActualHour);
        // 返工完工入库数量(成本核算对象)
        DataSet isreworkFinishInput = getIsreworkFinishInputOnCostObject(orgfilter, bookDateFilter, basefilter);
        // 自定义动因（按成本核算对象)
        filters.clear();
        filters.add(orgfilter);
        filters.add(new QFilter("appnum", "=", appNum));
        filters.add(new QFilter("costdriver.allocclass", "=", "COSTOBJECT"));
        filters.add(new QFilter("costdriver.iscomplexcd", "=", Boolean.FALSE));
        filters.add(new QFilter("effectperiod", "!=", 0L));
        filters.add(new QFilter("costaccount", "=", costAccountId));
        filters.add(getEffectDateFilter(periodId));
        filters.add(new QFilter("costdriver.islinkresource", "=", Boolean.FALSE));
        DataSet diyCostDriverDs =
            QueryServiceHelper.queryDataSet(algoKey, "sca_diycostdriver",
                "id,billno,costdriver,org,manuorg,costcenter,entryentity.costobject as costobject,entryentity.costobject.material as material,entryentity.entryqty value",
                filters.toArray(new QFilter[0]), null);
        diyCostDriverDs = diyCostDriverDs.executeSql(
            "select costdriver,id,billno,org,manuorg,costcenter,costobject,material,sum(value) value group by costdriver,id,billno,org,manuorg,costcenter,costobject,material");
        diyCostDriverDs = diyCostDriverDs.addField("'sca_diycostdriver'", "billtypenum");
        // 资源使用(固定动因)
        DataSet resource = getCOResourceUse(appNum, orgfilter, bookDateFilter, basefilter, null);
        // 期末在产品数量(成本核算对象)
        DataSet endInProduceQtyOnCostObject = getEndInProduceQtyOnCostObject(orgId, costAccountId, periodId);
        // 约当产量计算结果记录表(成本核算对象)
        DataSet equivalentOnCostObject = getEquivalentOnCostObject(orgId, costAccountId, periodId);

        // 返工完工入库数量
        finishInput = finishInput.union(isreworkFinishInput);
        // 计划产量
        finishInput = finishInput.union(plannedOutput);
        // 在产品数量
        finishInput = finishInput.union(onProduct);
        // 机器工时
        finishInput = finishInput.union(machineHour);
        // 人工工时
        finishInput = finishInput.union(humanHour);
        // 实际工时
        finishInput = finishInput.union(actualHour);
        // 自定义动因
        finishInput = finishInput.union(diyCostDriverDs);
        // 期末在产品数量
        finishInput = finishInput.union(endInProduceQtyOnCostObject);
        // 约当产量计算结果记录表
        finishInput = finishInput.union(equivalentOnCostObject);
        // unit is the constant 0 for every stacked row; the resource-use rows supply their own
        // unit in the final combine.
        finishInput = finishInput.addField("0", "unit");

        // Resource use is combined last through DataSetUtils.union, as in the sca set.
        finishInput = DataSetUtils.union(finishInput, resource);
        return finishInput;
    }

    /**
     * 资源使用标准结果，基于标准结果
     * 
     * @param appId
     * @param orgfilter
     * @param bookDatefilter
     * @param basefilter
     * @param costDriverId
     */
    private DataSet getResourceUse(String appId, QFilter orgfilter, QFilter bookDatefilter,
        QFilter basefilter, List<Long> costDriverId) {
        // Cost-center grain of getCOResourceUse: the same driver selection, type splitting and
        // resource-use join, but without cost object and material, grouped per driver, org,
        // manuorg, cost center and resource-use bill. It is used by the cost-center sets and, with
        // a list of driver ids, by getStdValueNotDiyByIds.
        List<QFilter> filters = new ArrayList<>();
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper.getResourceUse";
        // 固定动因(按资源，资源类型维度)
        filters.add(new QFilter("appnum", "=", appId));
        // 关联资源
        filters.add(new QFilter("islinkresource", "=", Boolean.TRUE));
        // 不是复合动因
        filters.add(new QFilter("iscomplexcd", "=", Boolean.FALSE));
        // 如果不是全部成本动因再添加动因过滤
        if (!CadEmptyUtils.isEmpty(costDriverId)) {
            // Restricts the drivers only when ids are given; with an empty list every
            // resource-linked, non-compound driver of the app is read.
            filters.add(new QFilter("id", "in", costDriverId));
        }
        DataSet resourceDriver = QueryServiceHelper.queryDataSet(algoKey, "cad_costdriver",
            "id,matchpattern,resource.fbasedataid resource,resourcetype,matchreport",
            filters.toArray(new QFilter[0]), null);
        DataSet resource = resourceDriver.filter("matchpattern = 'resource'").select("id,resource,matchreport");
        // 原子化资源类型多选字段
        DataSet resourcetype =
            resourceDriver.filter("matchpattern = 'resourcetype'").select("id,resource,resourcetype,matchreport");
        List<Object[]> datasetlist = new ArrayList<>(10);
        RowMeta rowMeta = resourcetype.getRowMeta();
        Field[] fields = rowMeta.getFields();
        // Same expansion as in getCOResourceUse: each non-empty code of the comma-separated list
        // becomes its own row.
        for (Row row : resourcetype) {
            String resourceTypeCodes = row.getString("resourcetype");
            String[] split = resourceTypeCodes.split(",");
            for (String str : split) {
                if (!CadEmptyUtils.isEmpty(str)) {
                    Object[] rowData = new Object[fields.length];
                    for (int i = 0; i < fields.length; i++) {
                        rowData[i] = row.get(i);
                    }
                    rowData[rowMeta.getFieldIndex("resourcetype")] = str;
                    datasetlist.add(rowData);
                }
            }
        }
        // Codes A to E map to resource item class type names; any other code maps to null.
        resourcetype = Algo.create("resourcetype").createDataSet(datasetlist.iterator(), rowMeta)
            .select("id,resource,"
                + "case when resourcetype='A' then 'mpdm_equipment' " + "when resourcetype='B' then 'mpdm_toolsresource' "
                + "when resourcetype='C' then 'mpdm_toolequip' " + "when resourcetype='D' then 'mpdm_mould' "
                + "when resourcetype='E' then 'mpdm_manuperson' end resourcetype,matchreport");
        // 资源和资源类型
        DataSet resoureAndType = QueryServiceHelper.queryDataSet("mm", "mpdm_resources",
            "id as resourceid,resourcesentryentity.itemclasstype resourcetype", null, null);
        // Every resource with the mapped item class type is matched, with no status or org filter
        // on resources.
        resourcetype = resourcetype.join(resoureAndType, JoinType.INNER).on("resourcetype", "resourcetype")
            .select(resourcetype.getRowMeta().getFieldNames(), new String[] {"resourceid"}).finish();
        // Removes duplicate driver and resource pairs before the join with resource-use entries.
        resourcetype = resourcetype.groupBy(new String[] {"id", "resourceid", "matchreport"}).finish()
            .select("id,resourceid resource,matchreport");

        // 实际资源使用单
        filters.clear();
        filters.add(orgfilter);
        filters.add(bookDatefilter);
        filters.add(basefilter);
        DataSet resourceData = QueryServiceHelper.queryDataSet(algoKey, "sca_resourceuse",
            "org,id as resourceid,billno,manuorg,costcenter,resource,resource.resourcesentryentity.itemclasstype as resourcetype,entryentity.workhour as workhour,entryentity.facthour as facthour,entryentity.factuse as factuse,entryentity.costobject as costobject",
            filters.toArray(new QFilter[0]), null);
        resourceData = resourceData.select("org,resourceid,billno,manuorg,costcenter,resource,resourcetype,workhour,facthour,factuse,costobject");
        // 和 实际资源使用单 关联
        resource = resource.join(resourceData, JoinType.INNER).on("resource", "resource")
            .select(resource.getRowMeta().getFieldNames(),
                new String[] {"resourceid", "billno", "workhour", "org", "manuorg", "costcenter", "facthour", "factuse"})
            .finish();
        // Both joins keep the driver columns and add bill, cost center and hour columns from each
        // matching resource-use entry.
        resourcetype = resourcetype.join(resourceData, JoinType.INNER).on("resource", "resource")
            .select(resourcetype.getRowMeta().getFieldNames(),
                new String[] {"resourceid", "billno", "workhour", "org", "manuorg", "costcenter", "facthour", "factuse"})
            .finish();
        // 并集
        resource = resource.union(resourcetype).select("id,resourceid,billno,resource,matchreport,org,manuorg,costcenter,"
            + "workhour as unit,"
            + "case when workhour=10 then facthour*60 when workhour=8 then facthour/60 else facthour end "
            + "facthour,factuse");
        // matchreport 'total' selects converted fact hours, anything else selects factuse.
        resource = resource.select("id as costdriver,org,resourceid,billno,manuorg,costcenter,unit,"
            + "case when matchreport='total' then facthour else factuse end value");
        // unit is not a grouping key, so it falls away here; the final select sets it to 0 for
        // every row.
        resource = resource.groupBy(
            new String[] {"costdriver",  "org",  "manuorg", "costcenter", "resourceid", "billno"})
            .sum("value").finish();
        // 结果数据集字段：costdriver、id、billno、org、manuorg、costcenter、value、billtypenum、unit
        resource = resource.select(
            "costdriver,resourceid as id,billno,org,manuorg,costcenter,value,'sca_resourceuse' as billtypenum,0 as unit");
        return resource;
    }

    /**
     * 获取当期有发生工时的成本中心，重复并不union
     * 
     * @param orgId
     * @param periodId
     * @param appnum
     */
    public DataSet getHasInputCostenter(Long orgId, Long periodId, String appnum) {
        // Lists each org, manuorg and cost center with at least one resource-use entry of non-zero
        // fact hours in the period for this app. One qualifying entry is enough for the whole bill
        // to be listed.
        String algokey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper.getHasInputCostenter";
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter datefilter = getBookDateFilter(periodId);
        QFilter basefilter = new QFilter("billstatus", "=", "C");
        basefilter.and(new QFilter("appnum", "=", appnum));
        basefilter.and("entryentity.facthour", "!=", 0L);
        DataSet resourceCollect = QueryServiceHelper.queryDataSet(algokey, "sca_resourceuse",
            "org,manuorg,costcenter", new QFilter[] {orgFilter, datefilter, basefilter}, null);
        // 去重
        resourceCollect = resourceCollect.groupBy(new String[] {"org", "manuorg", "costcenter"}).finish();
        // groupBy without aggregates leaves each org, manuorg and cost center once, however many
        // bills it has.
        return resourceCollect;
    }

    /**
     * Sums completeqty per cost center over the period's actual output bills for this app and
     * keeps the centers whose total is not zero.
     */
    public DataSet getHasWipCompleteCenter(Long orgId, Long periodId, String appNum) {
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper.getHasWipCompleteCenter";
        QFilter filter = new QFilter("org", "=", orgId);
        QFilter dateFilter = getBookDateFilter(periodId);
        filter.and("billstatus", "=", "C");
        filter.and("appnum", "=", appNum);
        DataSet factDs = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill",
            "org,manuorg,costcenter,completeqty", new QFilter[] {filter, dateFilter}, null);
        factDs = factDs.groupBy(new String[] {"org", "manuorg", "costcenter"}).sum("completeqty").finish();
        // The filter applies to the totals, so +5 and -5 in the same cost center cancel and the
        // center is left out.
        factDs = factDs.filter("completeqty !=0");
        return factDs;
    }

    /**
     * 执行条件为 NO_WORK 的基准法标准中的成本中心
     * 
     * @param orgId
     */
    public DataSet getChooseNoInputCostenter(Long orgId) {
        // Returns one costcenter column: sender cost centers of benchmark standards whose
        // execondition is NO_WORK, followed by the members of NO_WORK sender groups. The same
        // center can appear more than once, and a group with no current member contributes a null
        // row.
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper.getChooseNoInputCostenter";
        QFilter orgfilter = new QFilter("org", "=", orgId);
        orgfilter.and("allocmold", "=", "C");
        orgfilter.and("billstatus", "=", "C");
        orgfilter.and("execondition", "=", "NO_WORK");
        // 发送方是成本中心的
        QFilter isSenderFilter = new QFilter("issender", "=", Boolean.TRUE);
        // Each query returns one column, so the two sets can be stacked with plain union once the
        // group side has been reduced to costcenter.
        DataSet noInputCostenter = QueryServiceHelper.queryDataSet(algoKey, "sca_mfgfeeallocstdnew",
            "costcenter", new QFilter[] {orgfilter, isSenderFilter}, null);
        QFilter isNotSenderFilter = new QFilter("issender", "=", Boolean.FALSE);
        // 发送方是成本中心组的
        DataSet noInputCostenterGroup = QueryServiceHelper.queryDataSet(algoKey, "sca_mfgfeeallocstdnew",
            "costcentergroup", new QFilter[] {orgfilter, isNotSenderFilter}, null);
        // Group membership is as of the current time, not the period.
        DataSet costCenterGroup = getCostCenterGroupDs(orgId);
        // 处理发送方是成本中心组时有可能有多个成本中心
        noInputCostenterGroup = noInputCostenterGroup.leftJoin(costCenterGroup).on("costcentergroup", "id")
            .select(new String[] {"costcenter"}).finish();
        noInputCostenter = noInputCostenter.union(noInputCostenterGroup);
        return noInputCostenter;
    }

    /**
     * Same as getChooseNoInputCostenter but for execondition NO_COM. It takes a primitive long, so
     * the org id cannot be null here.
     */
    public DataSet chooseNoComCostCenterSet(long orgId) {
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper.getChooseNoInputCostenter";
        QFilter orgfilter = new QFilter("org", "=", orgId);
        orgfilter.and("allocmold", "=", "C");
        orgfilter.and("billstatus", "=", "C");
        orgfilter.and("execondition", "=", "NO_COM");
        // 发送方是成本中心的
        QFilter isSenderFilter = new QFilter("issender", "=", Boolean.TRUE);
        DataSet noInputCostenter = QueryServiceHelper.queryDataSet(algoKey, "sca_mfgfeeallocstdnew",
            "costcenter", new QFilter[] {orgfilter, isSenderFilter}, null);
        QFilter isNotSenderFilter = new QFilter("issender", "=", Boolean.FALSE);
        // 发送方是成本中心组的
        DataSet noInputCostenterGroup = QueryServiceHelper.queryDataSet(algoKey, "sca_mfgfeeallocstdnew",
            "costcentergroup", new QFilter[] {orgfilter, isNotSenderFilter}, null);
        DataSet costCenterGroup = getCostCenterGroupDs(orgId);
        // 处理发送方是成本中心组时有可能有多个成本中心
        noInputCostenterGroup = noInputCostenterGroup.leftJoin(costCenterGroup).on("costcentergroup", "id")
            .select(new String[] {"costcenter"}).finish();
        noInputCostenter = noInputCostenter.union(noInputCostenterGroup);
        return noInputCostenter;
    }

    // 是否启用多工厂核算
    public static boolean isEnableMulFactory(Long calOrgId) {
        // Reads the app parameter multifactoryaccount for the accounting org. A null org id or a
        // missing parameter both mean false.
        if (calOrgId == null) {
            return false;
        }
        Boolean multiFactoryAccount = (Boolean)SystemParamServiceHelper.getAppParameter(
            "/KIUHEXROK3D", "10", calOrgId, 0L, "multifactoryaccount");
        if (multiFactoryAccount == null) {
            return false;
        }
        return multiFactoryAccount;
    }

    /**
     * Renders ids as a parenthesised, comma-separated list for an SQL IN clause; for example {3,
     * 7} gives "(3,7)" in the set's iteration order. An empty set gives "(-1)" so the clause stays
     * syntactically valid.
     */
    public static String setToSql(Set<Long> ids) {
        if (CadEmptyUtils.isEmpty(ids)) {
            return "(-1)";
        }
        StringBuilder sql = new StringBuilder();
        sql.append('(');
        for (Long id : ids) {
            sql.append(id).append(',');
        }
        // Removes the trailing comma left by the loop; the set is non-empty at this point, so
        // there is always one to remove.
        sql.deleteCharAt(sql.length() - 1);
        sql.append(')');
        return sql.toString();
    }

    /**
     * Bounds bizdate by the period's begindate and enddate, both inclusive. The period row is used
     * without a null check, so periodId must exist in bd_period.
     */
    private QFilter getDatefilter(Long periodId) {
        QFilter idfilter = new QFilter("id", "=", periodId);
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate", idfilter.toArray());
        QFilter datefilter = new QFilter("bizdate", ">=", period.getDate("begindate"));
        datefilter.and("bizdate", "<=", period.getDate("enddate"));
        return datefilter;
    }

    /**
     * Selects records in effect on the period's end date: effectdate on or before it and expdate
     * strictly after it, so a record expiring exactly on that end date is excluded.
     */
    private QFilter getEffectDateFilter(Long periodId) {
        Date date = getEndDateByPeriod(periodId);
        QFilter dateFilter = new QFilter("effectdate", "<=", date);
        dateFilter.and("expdate", ">", date);
        return dateFilter;
    }

    /**
     * Falls back to the current date when the period is not found, so unlike the two date-range
     * filters this lookup does not depend on the id existing.
     */
    private static Date getEndDateByPeriod(Long periodId) {
        QFilter qFilter = new QFilter("id", "=", periodId);
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id,enddate", qFilter.toArray());
        if (period == null) {
            return new Date();
        }
        return period.getDate("enddate");
    }

    /**
     * Book-date counterpart of getDatefilter: bookdate from begindate to enddate, both inclusive,
     * with the same need for periodId to exist in bd_period.
     */
    public QFilter getBookDateFilter(Long periodId) {
        QFilter idfilter = new QFilter("id", "=", periodId);
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate", idfilter.toArray());
        QFilter datefilter = new QFilter("bookdate", ">=", period.getDate("begindate"));
        datefilter.and("bookdate", "<=", period.getDate("enddate"));
        return datefilter;
    }

    /**
     * Returns a fresh id from the platform id generator on each call.
     */
    public static Long getId() {
        return ID.genLongId();
    }

    /**
     * 根据动因id 查询动因的分配标准
     * 
     * @param costDriverId
     * @param orgId
     * @param periodId
     * @param appId
     */
    public DataSet getStdValueNotDiyByIds(List<Long> costDriverId, Long orgId, Long periodId, String appId) {
        // Resource-use values for the given driver ids at cost-center grain. Each row is made its
        // own beneficiary by copying costcenter into benefcostcenter, which gives the set the
        // beneficiary column that the custom-driver sets carry; unit is dropped.
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter bookDateFilter = getBookDateFilter(periodId);
        QFilter baseFilter = new QFilter("billstatus", "=", "C");
        baseFilter.and("appnum", "=", appId);
        DataSet resource = getResourceUse(appId, orgFilter, bookDateFilter, baseFilter, costDriverId);
        resource = resource.select("costdriver,id,billno,org,manuorg,costcenter,"
            + "costcenter as benefcostcenter,value,billtypenum");
        return resource;
    }

    /**
     * 复合成本动因 按固定动因
     * 
     * @param orgId
     * @param costAccountId
     * @param periodId
     * @param appId
     * @param costDriverIds
     * @param enableMulFactory 是否启用多工厂核算
     * @throws KDBizException
     * @return 复合动因结果
     */
    public DataSet getComplexValueNotDiy(Long orgId, Long costAccountId, Long periodId, String appId,
        List<Long> costDriverIds, boolean enableMulFactory) throws KDBizException {
        // For each compound driver in costDriverIds with status C for this app, expands its
        // formula, turns it into a postfix token list and evaluates it to cost-center values
        // tagged with the compound driver's own id. A formula error is logged and rethrown, ending
        // the whole call. The drivers' results are unioned, drivers yielding nothing are skipped,
        // and if none yields data the method returns null.
        List<QFilter> filters = new ArrayList<>(10);
        QFilter idFilter = new QFilter("id", "in", costDriverIds);
        QFilter baseFilter = new QFilter("status", "=", 'C');
        baseFilter.and("appnum", "=", appId);
        filters.add(idFilter);
        filters.add(baseFilter);
        filters.add(new QFilter("iscomplexcd", "=", Boolean.TRUE));
        // 复合动因信息
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper#getComplexValueNotDiy";
        DataSet costCenterComplexDriverDs =
            QueryServiceHelper.queryDataSet(algoKey, "cad_costdriver", "id,formula,number,name",
                filters.toArray(new QFilter[0]), null);
        DataSet complexDriverDs = null;
        for (Row row : costCenterComplexDriverDs) {
            // 原始计算公式
            String formula = row.getString("formula");
            // 当前复合成本动因编码
            String currentNumber = row.getString("number");
            // 当前复合成本动因名称
            String currentName = row.getString("name");
            // 当前复合成本动因id
            long complexDriverId = row.getLong("id");
            try {
                // Completes the stored formula using the driver's number, name and id; a
                // KDBizException is logged with the raw formula before it propagates.
                formula = FormulaUtil.getCompleteFormula(formula, currentNumber, currentName, complexDriverId);
            } catch (KDBizException e) {
                logger.error("getCompleteFormula error, formula is:{}", formula);
                throw e;
            }
            logger.info("formula is:{}", formula);
            // 后缀表达式
            List<String> suffixList = FormulaUtil.analyticFormula(formula);
            DataSet opResultDs = null;
            if (!CadEmptyUtils.isEmpty(suffixList)) {
                logger.info("suffixList is:{}", suffixList.toString());
                long start = System.currentTimeMillis();
                // 提取复合动因中的非复合动因
                Set<Long> costDriverIdSet = new HashSet<>(16);
                // Every all-digit token of the postfix list is read as a component driver id; for
                // example tokens "101", "102", "+" give ids 101 and 102.
                for (String suffix : suffixList) {
                    if (isInteger(suffix)) {
                        costDriverIdSet.add(Long.parseLong(suffix));
                    }
                }
                QFilter driverFilter = new QFilter("id", "in", costDriverIdSet);
                QFilter qFilter = new QFilter("allocclass", "=", "COSTOBJECT");
                // If any component is a cost-object-class driver, the formula is evaluated on cost
                // objects by FormulaUtil. Otherwise it is evaluated here only when every component
                // is resource-linked; a mix with any non-resource component leaves opResultDs null
                // for this driver.
                boolean isExistCostObject = QueryServiceHelper.exists("cad_costdriver", new QFilter[] {driverFilter, qFilter});
                if (!isExistCostObject) {
                    DynamicObjectCollection drivers = QueryServiceHelper.query("cad_costdriver", "id, islinkresource", driverFilter.toArray());
                    // 若动因都是关联资源动因，按成本核算对象资源使用数据计算复合成本动因
                    boolean isAllLinkresource = true;
                    // An empty driver list leaves isAllLinkresource true, so the resource path is
                    // taken.
                    for (DynamicObject driverObject : drivers) {
                        if (!driverObject.getBoolean("islinkresource")) {
                            isAllLinkresource = false;
                            break;
                        }
                    }
                    if (isAllLinkresource) {
                        MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();
                        QFilter orgFilter = new QFilter("org", "=", orgId);
                        QFilter billFilter = new QFilter("billstatus", "=", "C");
                        billFilter.and("appnum", "=", appId);
                        QFilter bookDateFilter = getBookDateFilter(periodId);

                        // 查询对象的所有资源数据
                        DataSet costObjectResourceUse = mfgfeeAllocHelper.getCOResourceUse(appId, orgFilter, bookDateFilter, billFilter, costDriverIdSet);
                        // The first executeSql sums value per bill, cost center, cost object and
                        // material; the second, without grouping, adds benefcostcenter equal to
                        // costcenter and the sca_resourceuse bill type, giving the row layout
                        // handed to startCostObjectCalculate.
                        costObjectResourceUse = costObjectResourceUse.executeSql("select costdriver,id,billno,org,manuorg,costcenter," +
                                "costobject,material,sum(value) value group by costdriver,id,billno,org,manuorg,costcenter,costobject,material");
                        costObjectResourceUse = costObjectResourceUse.executeSql(
                            "select costdriver,id,billno,org,manuorg,costcenter,costcenter as benefcostcenter," +
                                    "costobject,material,value,'sca_resourceuse' as billtypenum");
                        // 适配计算资源参数
                        Map<String, Object> paramMap = new HashMap<>();
                        // The postfix list is passed as exp, together with the period context and
                        // the multi-factory flag; costObjectId receives the component driver id
                        // set.
                        paramMap.put("exp", suffixList);
                        paramMap.put("material", new ArrayList<>());
                        paramMap.put("orgId", orgId);
                        paramMap.put("costAccountId", costAccountId);
                        paramMap.put("periodId", periodId);
                        paramMap.put("appId", appId);
                        paramMap.put("enableMulFactory", enableMulFactory);
                        paramMap.put("costObjectId", costDriverIdSet);
                        paramMap.put("isDisableAllocCalcReport", false);

                        // With no resource-use rows the calculation is skipped and this driver
                        // contributes nothing.
                        if (costObjectResourceUse != null && !costObjectResourceUse.isEmpty()) {
                            opResultDs = FormulaUtil.startCostObjectCalculate(paramMap, costObjectResourceUse, false);
                            if (opResultDs != null) {
                                // 动因结果覆盖为复合动因
                                if (enableMulFactory) {
                                    // The compound driver's id is spliced into the SQL as a
                                    // literal, e.g. id 55 gives "select 55 as costdriver", and
                                    // values are summed per cost center. With multi-factory
                                    // accounting manuorg is kept; otherwise all manuorgs fold into
                                    // one row with manuorg 0.
                                    opResultDs = opResultDs.executeSql("select " + complexDriverId
                                        + " as costdriver,org,manuorg,costcenter,sum(value) as value group by "
                                        + "org,manuorg,costcenter");
                                } else {
                                    // "0 as manuorg" 组装的数据集shema保持一致性
                                    opResultDs = opResultDs.executeSql("select " + complexDriverId
                                        + " as costdriver,org,0 as manuorg,costcenter,sum(value) as value group by "
                                        + "org,costcenter");
                                }
                            }
                        }
                    }
                } else {
                    // Cost-object formulas are evaluated by FormulaUtil and then reduced to
                    // cost-center totals in the same way as the resource path.
                    opResultDs = FormulaUtil.doCalculateOnCostObject(complexDriverId, suffixList, orgId, costAccountId,
                        periodId, appId, enableMulFactory);
                    if (opResultDs != null) {
                        // 动因结果覆盖为复合动因
                        if (enableMulFactory) {
                            // Same reduction as above: group by manuorg only under multi-factory
                            // accounting, else manuorg is 0 for every row.
                            opResultDs = opResultDs.executeSql("select " + complexDriverId
                                + " as costdriver,org,manuorg,costcenter,sum(value) as value group by org,manuorg"
                                + ",costcenter");
                        } else {
                            // "0 as manuorg" 组装的数据集shema保持一致性
                            opResultDs = opResultDs.executeSql(
                                "select " + complexDriverId + " as costdriver,org,0 as manuorg,costcenter,sum"
                                    + "(value) as value group by org,costcenter");
                        }
                    }
                }
                // Logs the evaluation time per compound driver, measured from just after the
                // formula was parsed.
                logger.info(String.format("getComplexValueNotDiy复合成本动因:%s 计算耗时:%s 毫秒", complexDriverId,
                    (System.currentTimeMillis() - start)));
            }
            // While complexDriverDs is still null it is simply replaced, so a null result from an
            // early driver does not block later ones, and only non-null results are unioned after
            // that.
            if (complexDriverDs == null) {
                complexDriverDs = opResultDs;
            } else {
                if (complexDriverDs != null && opResultDs != null) {
                    complexDriverDs = complexDriverDs.union(opResultDs);
                }
            }
        }
        return complexDriverDs;
    }

    /**
     * 复合成本动因 按自定义动因
     * 
     * @param orgId
     * @param costAccountId
     * @param periodId
     * @param appId
     * @param costDriverIds
     * @param allocClass 动因分配类别：成本中心(COSTCENTER)、成本核算对象(COSTOBJECT)
     * @param enableMulFactory 是否启用多工厂核算
     * @throws KDBizException
     * @return 复合动因结果
     */
    public DataSet getComplexValueDiy(Long orgId, Long costAccountId, Long periodId, String appId,
        List<Long> costDriverIds, String allocClass, boolean enableMulFactory) throws KDBizException {
        // Like getComplexValueNotDiy but for custom drivers and split by allocClass. For
        // COSTCENTER the formula is evaluated on cost centers only when no component is a
        // cost-object driver, keeping benefcostcenter and per-row values; for COSTOBJECT it is
        // evaluated on cost objects, keeping costobject and material. allocClass must not be null,
        // and any other value yields no result for the driver.
        List<QFilter> filters = new ArrayList<>(10);
        QFilter idFilter = new QFilter("id", "in", costDriverIds);
        QFilter baseFilter = new QFilter("status", "=", 'C');
        baseFilter.and("appnum", "=", appId);
        filters.add(idFilter);
        filters.add(baseFilter);
        filters.add(new QFilter("iscomplexcd", "=", Boolean.TRUE));
        // 复合动因信息
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper#getComplexValueDiy";
        DataSet costCenterComplexDriverDs =
            QueryServiceHelper.queryDataSet(algoKey, "cad_costdriver", "id,formula,number,name",
                filters.toArray(new QFilter[0]), null);
        DataSet complexDriverDs = null;
        for (Row row : costCenterComplexDriverDs) {
            // 原始计算公式
            String formula = row.getString("formula");
            // 当前复合成本动因编码
            String currentNumber = row.getString("number");
            // 当前复合成本动因名称
            String currentName = row.getString("name");
            // 当前复合成本动因id
            long complexDriverId = row.getLong("id");
            try {
                formula = FormulaUtil.getCompleteFormula(formula, currentNumber, currentName, complexDriverId);
            } catch (KDBizException e) {
                logger.error("getCompleteFormula error, formula is:{}", formula);
                throw e;
            }
            logger.info("formula is:{}", formula);
            // 后缀表达式
            List<String> suffixList = FormulaUtil.analyticFormula(formula);
            DataSet opResultDs = null;
            if (!CadEmptyUtils.isEmpty(suffixList)) {
                logger.info("suffixList is:{}", suffixList.toString());
                long start = System.currentTimeMillis();
                // allocClass is compared on the literal's left side of equals, so a null
                // allocClass throws here.
                if (allocClass.equals("COSTCENTER")) {
                    // 提取复合动因中的非复合动因
                    Set<Long> costDriverIdSet = new HashSet<>(16);
                    for (String suffix : suffixList) {
                        if (isInteger(suffix)) {
                            costDriverIdSet.add(Long.parseLong(suffix));
                        }
                    }
                    // Component ids are the all-digit postfix tokens; a single cost-object-class
                    // component blocks the cost-center evaluation.
                    QFilter qFilter = new QFilter("id", "in", costDriverIdSet);
                    qFilter.and("allocclass", "=", "COSTOBJECT");
                    boolean isExistCostObject = QueryServiceHelper.exists("cad_costdriver", qFilter.toArray());
                    if (!isExistCostObject) {
                        opResultDs = FormulaUtil.doCalculateOnCostCenter(suffixList, orgId, costAccountId, periodId,
                            appId, enableMulFactory);
                        if (opResultDs != null) {
                            // 动因结果覆盖为复合动因
                            if (enableMulFactory) {
                                // No grouping here: rows pass through with the compound driver's
                                // id and their own benefcostcenter; without multi-factory
                                // accounting manuorg becomes 0.
                                opResultDs = opResultDs.executeSql("select " + complexDriverId
                                    + " as costdriver,org,manuorg,costcenter,benefcostcenter,value");
                            } else {
                                // "0 as manuorg" 组装的数据集shema保持一致性
                                opResultDs = opResultDs.executeSql("select " + complexDriverId
                                    + " as costdriver,org,0 as manuorg,costcenter,benefcostcenter,value");
                            }
                        }
                    }
                } else if (allocClass.equals("COSTOBJECT")) {
                    opResultDs = FormulaUtil.doCalculateOnCostObject(complexDriverId, suffixList, orgId, costAccountId,
                        periodId, appId, enableMulFactory);
                    if (opResultDs != null) {
                        // 动因结果覆盖为复合动因
                        if (enableMulFactory) {
                            // Cost-object rows keep costobject and material and are not summed;
                            // manuorg is kept only under multi-factory accounting.
                            opResultDs = opResultDs.executeSql("select " + complexDriverId
                                + " as costdriver,org,manuorg,costcenter,costobject,material,value");
                        } else {
                            // "0 as manuorg" 组装的数据集shema保持一致性
                            opResultDs = opResultDs.executeSql("select " + complexDriverId
                                + " as costdriver,org,0 as manuorg,costcenter,costobject,material,value");
                        }
                    }
                }
                logger.info(String.format("复合成本动因:%s 计算耗时:%s 毫秒", complexDriverId, (System.currentTimeMillis() - start)));
            }
            // Same accumulation as in getComplexValueNotDiy: the first non-null result seeds the
            // union and null results are skipped.
            if (complexDriverDs == null) {
                complexDriverDs = opResultDs;
            } else {
                if (complexDriverDs != null && opResultDs != null) {
                    complexDriverDs = complexDriverDs.union(opResultDs);
                }
            }
        }
        return complexDriverDs;
    }

    /**
     * True only for a non-blank string of ASCII digits: "123" is true, while "-5", "1.5" and " "
     * are false. A digit string too long for a long still passes, and Long.parseLong in the
     * callers then throws.
     */
    public static boolean isInteger(String str) {
        if (StringUtils.isBlank(str)) {
            return false;
        }
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**
     * Reads the disableAllocCalcReport entry of cad_bgparam through the cache. When no such entry
     * exists the report counts as disabled and TRUE is returned.
     */
    public Boolean isDisableAllocCalcReport() {
        QFilter filter = new QFilter("key", "=", "disableAllocCalcReport");
        DynamicObject param = BusinessDataServiceHelper.loadSingleFromCache("cad_bgparam", "value", new QFilter[] {filter});
        if (param == null) {
            return Boolean.TRUE;
        }
        return param.getBoolean("value");
    }
}
