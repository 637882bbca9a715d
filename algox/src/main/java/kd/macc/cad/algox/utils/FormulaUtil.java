/*
 * Turns cost-driver formulas into postfix token lists and evaluates them over driver values,
 * either per cost center or per cost object. analyticFormula converts an infix formula of numeric
 * driver ids into postfix form; getCompleteFormula first inlines the formulas of any complex
 * drivers so that only plain driver ids remain. The two doCalculate methods collect value rows for
 * each id token into one DataSet and pass it, with the postfix list, to an AlgoX job. The job
 * groups the rows and reduces each group with a calculate function. The cost-object path also
 * finds or creates an allocation report and saves it before the job starts, then hands the report
 * id to the function.
 */
package kd.macc.cad.algox.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.function.CostCenterCalculateFunction;
import kd.macc.cad.algox.function.CostObjectCalculateFunction;
import kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 公式分解算法
 */
public class FormulaUtil {
    private static final Log logger = LogFactory.getLog(FormulaUtil.class);
    /**
     * Any character in this string ends the current operand and is handled as an operator or
     * parenthesis; every other character becomes part of an operand token.
     */
    private static final String OPERATOR = "+-*/()";

    /**
     * 运算符优先级，下标越大优先级越高
     */
    private static final String[] PRIORITY = {"+-", "*/", "()"};
    /**
     * Values of a cost driver's allocclass field that select a branch in
     * getDiyCostDriverOnCostObject; any other value marks the driver as a material driver.
     */
    private static final String COSTCENTER = "COSTCENTER";
    private static final String COSTOBJECT = "COSTOBJECT";

    /**
     * Entity read for driver status, allocclass, complex flag and formula.
     */
    private static final String ENTITY_CAD_COSTDRIVER = "cad_costdriver";
    /**
     * Entity holding entered driver values, with per-cost-object entry rows.
     */
    private static final String ENTITY_DIYCOSTDRIVER = "sca_diycostdriver";
    /**
     * Ranks an operator by the last PRIORITY group that contains it and returns the difference of
     * the two ranks. For example, compare("*", "+") gives 1 - 0 = 1, so "*" binds tighter. An
     * operator not in any group ranks 0, the same as "+" and "-".
     */
    private static Comparator<String> comp = (c1, c2) -> {
        int i1 = 0;
        int i2 = 0;
        for (int i = 0; i < PRIORITY.length; i++) {
            if (PRIORITY[i].indexOf(c1) >= 0) {
                i1 = i;
            }
            if (PRIORITY[i].indexOf(c2) >= 0) {
                i2 = i;
            }
        }
        return i1 - i2;
    };

    /**
     * 将中缀公式转换为后缀表达式，公式非法时返回 null
     *
     * @param formula 参数为公式
     */
    public static List<String> analyticFormula(String formula) {

        // Returns null for empty input. Otherwise it runs the shunting-yard method: operands go
        // straight to the output, and operators wait on a stack until an operator of equal or
        // lower rank arrives. For example, "1+2*3" becomes [1, 2, 3, *, +] and "(1+2)*3" becomes
        // [1, 2, +, 3, *].
        if (StringUtils.isEmpty(formula)) {
            return null;
        }
        // 剔除空格
        formula = formula.replaceAll("\\s*", "");
        // Output in postfix order; operand tokens are whatever text lies between operators,
        // unchecked.
        List<String> suffixList = new ArrayList<>(10);
        Stack<String> opStack = new Stack<>();

        // Accumulates the characters of the current operand until an operator closes it.
        StringBuilder buf = new StringBuilder();
        char[] exprs = formula.toCharArray();
        for (char c : exprs) {
            if (OPERATOR.indexOf(c) >= 0) {
                // Flush the pending operand before the operator, so that operands keep their
                // original order in the output.
                if (buf.length() > 0) {
                    suffixList.add(buf.toString());
                    buf.delete(0, buf.length());
                }
                // 如果遇到左括号，入栈
                if (c == '(') {
                    opStack.push(String.valueOf(c));
                } else if (c == ')') {
                    // Starts as an empty string so that a ")" with nothing on the stack fails the
                    // "(" check below and the formula is rejected.
                    String last = "";
                    // 遇到右括号，出栈直到左括号
                    while (opStack.size() > 0) {
                        last = opStack.pop();
                        if (last.equals("(")) {
                            break;
                        }
                        suffixList.add(last);
                    }
                    // Reached when the stack ran out before a "(" was found, as in "1+2)". The
                    // method returns null instead of a partial list.
                    if (!"(".equals(last)) {
                        logger.error("illegal express. exp is :{}", formula);
                        return null;
                    }
                } else {
                    if (opStack.size() > 0) {
                        String currentOp = String.valueOf(c);
                        String last = opStack.peek();
                        // 栈顶为左括号时直接入栈
                        if (last.equals("(")) {
                            opStack.push(currentOp);
                        } else {
                            // 当前操作符优先级高于栈顶操作符时入栈
                            if (comp.compare(currentOp, last) > 0) {
                                opStack.push(currentOp);
                            } else {
                                // 优先级不低于当前操作符的栈顶操作符依次出栈，加入后缀集合
                                while (opStack.size() > 0 && !"(".equals(opStack.peek())
                                        && comp.compare(currentOp, opStack.peek()) <= 0) {
                                    suffixList.add(opStack.pop());
                                }
                                // 操作符入栈
                                opStack.push(currentOp);
                            }
                        }
                    } else {
                        // 栈为空时直接入栈
                        opStack.push(String.valueOf(c));
                    }

                }
            } else {
                buf.append(c);
            }
        }

        // The last operand has no operator after it, so it is flushed here.
        if (buf.length() > 0) {
            suffixList.add(buf.toString());
        }
        // 剩余操作符出栈
        while (opStack.size() > 0) {
            String last = opStack.pop();
            // 仍有括号说明括号不匹配
            if ("()".indexOf(last) >= 0) {
                logger.error("illegal express. exp is :{}", formula);
                return null;
            }
            suffixList.add(last);
        }
        return suffixList;
    }

    /**
     * Takes every all-digit token of the postfix list as a driver id, including repeats. It
     * returns null when no entered values exist for them. Otherwise it merges entered and
     * non-entered values, groups them by costcenter in an AlgoX job, and returns the reduced rows,
     * which keep totalDs's row layout.
     */
    public static DataSet doCalculateOnCostCenter(List<String> postfixExp, Long orgId, Long costAccountId,
        Long periodId, String appId, boolean enableMulFactory) {
        List<Long> costDriverIds = new ArrayList<>();
        for (String token : postfixExp) {
            if (OPERATOR.indexOf(token) < 0 && isInteger(token)) {
                costDriverIds.add(Long.valueOf(token));
            }
        }

        // 从自定义动因取值表中获得动因值
        DataSet diyCostDriverDs = getDiyDsOnCostCenter(costDriverIds, orgId, costAccountId, periodId, appId);
        // 按维度汇总动因值
        diyCostDriverDs = diyCostDriverDs.executeSql(
                "select costdriver,org,manuorg,costcenter,benefcostcenter,sum(value) value group by costdriver,org,manuorg,costcenter,benefcostcenter");
        // The emptiness test runs on a copy, so diyCostDriverDs itself can still be read by the
        // join or the job input below.
        if (diyCostDriverDs == null || diyCostDriverDs.copy().isEmpty()) {
            return null;
        }

        // 获取非自定义来源的动因值
        MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();
        DataSet notDiyDs = mfgfeeAllocHelper.getStdValueNotDiyByIds(costDriverIds, orgId, periodId, appId);
        // 按维度汇总动因值
        notDiyDs = notDiyDs.executeSql(
                "select costdriver,org,manuorg,costcenter,benefcostcenter,sum(value) value group by costdriver,org,manuorg,costcenter,benefcostcenter");

        DataSet totalDs;
        if (notDiyDs == null || notDiyDs.copy().isEmpty()) {
            // 没有非自定义来源的动因值时，仅用自定义动因值计算
            totalDs = diyCostDriverDs;
        } else {
            // costcenter is left out of the non-entered rows, so the merged rows take cost center
            // only from the entered side.
            notDiyDs = notDiyDs.select("costdriver,org,manuorg,benefcostcenter,value");
            totalDs = getTotalDsOnCostCenter(diyCostDriverDs, notDiyDs, enableMulFactory);
            //过滤掉无成本中心的数据
            totalDs = totalDs.filter("costcenter is not null and costcenter != 0");
        }

        // 按成本中心分组计算公式
        JobSession session = AlgoX.createSession("FormulaUtil.doCalculateOnCostCenter");
        Input processingAllocInput = new DataSetInput(totalDs);
        DataSetX dataSetX = session.fromInput(processingAllocInput);

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("exp", postfixExp);
        paramMap.put("enableMulFactory", enableMulFactory);
        CostCenterCalculateFunction function =
            new CostCenterCalculateFunction(totalDs.getRowMeta(), paramMap);
        // Each cost center's rows reach the calculate function as one group, together with the
        // postfix expression and the multi-factory flag from paramMap.
        DataSetX mainDataSet = dataSetX.groupBy(new String[] {"costcenter"}).reduceGroup(function);

        // The output uses totalDs's row meta, so the function must emit rows in that same layout.
        // The output id is captured now, before commit, because it is needed to read the result
        // back afterwards.
        DataSetOutput dataSetOutput = new DataSetOutput(totalDs.getRowMeta());
        String resultId = dataSetOutput.getId();
        mainDataSet.output(dataSetOutput);
        try {
            // Runs the job and blocks for up to 60 minutes; a commit or running timeout propagates
            // to the caller.
            session.commit(60, TimeUnit.MINUTES);
        } catch (CommitTimeoutException | RunningTimeoutException e) {
            throw e;
        }

        return session.readDataSet(resultId);
    }

    /**
     * 合并计算需要的动因数据
     *
     * @param diyCostDriverDs  自定义动因值
     * @param notDiyDs         非自定义动因值
     * @param enableMulFactory 是否启用多工厂
     * @return 汇总后的动因值
     */
    private static DataSet getTotalDsOnCostCenter(DataSet diyCostDriverDs, DataSet notDiyDs, boolean enableMulFactory) {
        // Joins in both directions and unions the results with distinct, so rows from either side
        // survive even when the other side has no match on the keys. A final group-by sums value
        // over the five dimensions.
        DataSet totalDs;
        // 启用时需要额外关联manuorg维度
        if (enableMulFactory) {
            DataSet rightDs;
            // With multiple factories on, rows match only when both manuorg and benefcostcenter
            // agree.
            DataSet leftDs = diyCostDriverDs.leftJoin(notDiyDs).on("manuorg", "manuorg")
                .on("benefcostcenter", "benefcostcenter")
                .select(new String[] {"costdriver", "org", "manuorg", "costcenter", "benefcostcenter", "value"})
                .finish();
            rightDs = notDiyDs.leftJoin(diyCostDriverDs).on("manuorg", "manuorg")
                .on("benefcostcenter", "benefcostcenter")
                .select(new String[] {"costdriver", "org", "manuorg", "costcenter", "benefcostcenter", "value"})
                .finish();
            totalDs = leftDs.union(rightDs).distinct();
        } else {
            DataSet rightDs;
            DataSet leftDs = diyCostDriverDs.leftJoin(notDiyDs).on("benefcostcenter", "benefcostcenter")
                .select(new String[] {"costdriver", "org", "costcenter", "benefcostcenter", "value"}).finish();
            rightDs = notDiyDs.leftJoin(diyCostDriverDs).on("benefcostcenter", "benefcostcenter")
                .select(new String[] {"costdriver", "org", "costcenter", "benefcostcenter", "value"}).finish();
            totalDs = leftDs.union(rightDs).distinct();
            // Without multiple factories, manuorg is not a join key and is set to constant 0. This
            // keeps the six-column layout the same as in the multi-factory branch for the shared
            // group-by below.
            totalDs = totalDs.select(new String[] {"costdriver", "org", "0 as manuorg", "costcenter",
                "benefcostcenter", "value"});
        }
        totalDs = totalDs.executeSql(
                "select costdriver,org,manuorg,costcenter,benefcostcenter,sum(value) value group by costdriver,org,manuorg,costcenter,benefcostcenter");
        return totalDs;
    }

    /**
     * Fetches entered values for the given driver ids from the helper and sums value over the
     * eight identifying columns. It then reorders the columns so that value comes before
     * billtypenum, the layout the callers union against.
     */
    public static DataSet getDiyDsOnCostCenter(List<Long> costDriverIds, Long orgId, Long costAccountId, Long periodId,
        String appId) {
        QFilter baseFilter = new QFilter("billstatus", "=", "C");
        baseFilter.and("appnum", "=", appId);

        MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();
        DataSet diyCostDriverDs =
            mfgfeeAllocHelper.getStdValueDiy(orgId, costAccountId, periodId, appId, costDriverIds);
        diyCostDriverDs = diyCostDriverDs.executeSql(
                "select costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,billtypenum,sum(value) value group by costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,billtypenum");
        return diyCostDriverDs.select("costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,value,billtypenum");
    }

    /**
     * 按成本对象计算复合动因公式
     *
     * @param complexDriverId 复合动因
     * @param postfixExp      公式的后缀表达式
     * @param orgId           组织
     * @param costAccountId   成本核算体系
     * @param periodId        期间
     * @return 计算后的动因值
     */
    public static DataSet doCalculateOnCostObject(Long complexDriverId, List<String> postfixExp, Long orgId, Long costAccountId,
                                                  Long periodId, String appId, boolean enableMulFactory) {

        // Accumulates value rows for all id tokens in the postfix list. For each token, a sca or
        // aca id with a case below is read through its fixed helper; any other id goes through
        // getDiyCostDriverOnCostObject. It returns null if no rows were collected; otherwise it
        // prepares the report and runs the cost-object job.
        DataSet totalDriverDs = null;
        // Filled by getDiyCostDriverOnCostObject with the ids of drivers whose allocclass is
        // neither cost center nor cost object. These ids get no rows of their own.
        List<Long> materials = new ArrayList<>();

        // 基础过滤条件
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter accountFilter = new QFilter("accountorg", "=", orgId);
        QFilter dateFilter = getDatefilter(periodId);
        QFilter baseFilter = new QFilter("billstatus", "=", "C");

        baseFilter.and("appnum", "=", appId);

        // Declared outside the loop, so it keeps the last system fetch. isSys stops that stale set
        // from being unioned again when a later token takes the default branch.
        DataSet diyCostDriverDs = null;

        MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();
        QFilter bookDateFilter = mfgfeeAllocHelper.getBookDateFilter(periodId);

        for (String number : postfixExp) {
            if (OPERATOR.indexOf(number) < 0 && isInteger(number)) {
                // Set to false by every path that does not fill diyCostDriverDs for this token, so
                // only a fresh system fetch is appended below.
                boolean isSys = true;
                if ("sca".equals(appId)) {
                    switch (number) {
                        case "844089614712364032":
                            // 完工数
                            diyCostDriverDs = mfgfeeAllocHelper.getFinishInputOnCostObject(orgFilter, bookDateFilter,
                                baseFilter, appId);
                            break;
                        case "844089614712364033":
                            // 委外完工数
                            diyCostDriverDs = mfgfeeAllocHelper.getOutFinishInputOnCostObject(orgFilter, bookDateFilter,
                                baseFilter, appId);
                            break;
                        case "844089929922698240":
                            // 计划产量
                            diyCostDriverDs = mfgfeeAllocHelper.getPlannedOutputOnCostObject(accountFilter, dateFilter,
                                baseFilter, appId);
                            break;
                        case "844090213742861312":
                            diyCostDriverDs = mfgfeeAllocHelper.getOnProductOnCostObject(accountFilter, dateFilter,
                                baseFilter, appId);
                            break;
                        case "1028144987130497024":
                            // 机器小时
                            DataSet humanAndMachineHour =
                                mfgfeeAllocHelper.getAllHourOnCostObject(orgFilter, bookDateFilter, baseFilter);
                            diyCostDriverDs =
                                mfgfeeAllocHelper.getMachineHourOnCostObject(humanAndMachineHour, appId);
                            break;
                        case "1028146107680647168":
                            // 人工小时
                            DataSet humanAndMachineHour2 =
                                mfgfeeAllocHelper.getAllHourOnCostObject(orgFilter, bookDateFilter, baseFilter);
                            diyCostDriverDs =
                                mfgfeeAllocHelper.getHumanHourOnCostObject(humanAndMachineHour2, appId);
                            break;
                        case "1028146107680647169":
                            // 委外人工小时
                            DataSet humanAndMachineHour3 =
                                mfgfeeAllocHelper.getAllHourOnCostObject(orgFilter, bookDateFilter, baseFilter);
                            diyCostDriverDs =
                                mfgfeeAllocHelper.getOutHumanHourOnCostObject(humanAndMachineHour3, appId);
                            break;
                        case "1028146107680647170":
                            // 工时
                            DataSet humanAndMachineHour4 =
                                mfgfeeAllocHelper.getAllHourOnCostObject(orgFilter, bookDateFilter, baseFilter);
                            diyCostDriverDs = mfgfeeAllocHelper.getActualHourOnCostObject(humanAndMachineHour4, appId);
                            break;
                        case "1028146107680647171":
                            // 委外工时
                            DataSet humanAndMachineHour5 =
                                mfgfeeAllocHelper.getAllHourOnCostObject(orgFilter, bookDateFilter, baseFilter);
                            diyCostDriverDs =
                                mfgfeeAllocHelper.getOutActualHourOnCostObject(humanAndMachineHour5, appId);
                            break;
                        default:
                            isSys = false;
                            totalDriverDs = getDiyCostDriverOnCostObject(Long.valueOf(number), orgId, costAccountId,
                                periodId, appId, totalDriverDs, materials, enableMulFactory);
                            break;
                    }
                } else if ("aca".equals(appId)) {
                    switch (number) {
                        case "844089614712364043":
                            // 完工数
                            diyCostDriverDs = mfgfeeAllocHelper.getFinishInputOnCostObject(orgFilter, bookDateFilter,
                                baseFilter, appId);
                            break;
                        case "844089614712364044":
                            // 委外完工数
                            diyCostDriverDs = mfgfeeAllocHelper.getOutFinishInputOnCostObject(orgFilter, bookDateFilter,
                                baseFilter, appId);
                            break;
                        case "844089929922698251":
                            // 计划产量
                            diyCostDriverDs = mfgfeeAllocHelper.getPlannedOutputOnCostObject(accountFilter, dateFilter,
                                baseFilter, appId);
                            break;
                        case "844090213742861323":
                            diyCostDriverDs = mfgfeeAllocHelper.getOnProductOnCostObject(accountFilter, dateFilter,
                                baseFilter, appId);
                            break;
                        case "844090490004888577":
                            // 机器小时
                            DataSet humanAndMachineHour =
                                mfgfeeAllocHelper.getAllHourOnCostObject(orgFilter, bookDateFilter, baseFilter);
                            diyCostDriverDs =
                                mfgfeeAllocHelper.getMachineHourOnCostObject(humanAndMachineHour, appId);
                            break;
                        case "844090490004888578":
                            // 人工小时
                            DataSet humanAndMachineHour2 =
                                mfgfeeAllocHelper.getAllHourOnCostObject(orgFilter, bookDateFilter, baseFilter);
                            diyCostDriverDs =
                                mfgfeeAllocHelper.getHumanHourOnCostObject(humanAndMachineHour2, appId);
                            break;
                        case "844090490004888579":
                            // 委外人工小时
                            DataSet humanAndMachineHour3 =
                                mfgfeeAllocHelper.getAllHourOnCostObject(orgFilter, bookDateFilter, baseFilter);
                            diyCostDriverDs =
                                mfgfeeAllocHelper.getOutHumanHourOnCostObject(humanAndMachineHour3, appId);
                            break;
                        case "844090490004888580":
                            // 工时
                            DataSet humanAndMachineHour4 =
                                mfgfeeAllocHelper.getAllHourOnCostObject(orgFilter, bookDateFilter, baseFilter);
                            diyCostDriverDs = mfgfeeAllocHelper.getActualHourOnCostObject(humanAndMachineHour4, appId);
                            break;
                        case "844090490004888581":
                            // 委外工时
                            DataSet humanAndMachineHour5 =
                                mfgfeeAllocHelper.getAllHourOnCostObject(orgFilter, bookDateFilter, baseFilter);
                            diyCostDriverDs =
                                mfgfeeAllocHelper.getOutActualHourOnCostObject(humanAndMachineHour5, appId);
                            break;

                        case "844090490004888582":
                            // 返工完工数
                            diyCostDriverDs = mfgfeeAllocHelper.getIsreworkFinishInputOnCostObject(orgFilter,
                                bookDateFilter, baseFilter);
                            break;
                        case "844090490004888583":
                            diyCostDriverDs = mfgfeeAllocHelper.getAssistFinishInputOnCostObject(orgFilter,
                                bookDateFilter, baseFilter, appId);
                            break;
                        case "844090490004888584":
                            diyCostDriverDs = mfgfeeAllocHelper.getOutAssistFinishInputOnCostObject(orgFilter,
                                bookDateFilter, baseFilter, appId);
                            break;
                        case "844090490004888585":
                            diyCostDriverDs = mfgfeeAllocHelper.getReWorkAssistFinishInputOnCostObject(orgFilter,
                                bookDateFilter, baseFilter, appId);
                            break;
                        case "844090490004888586":
                            // 期末在产品数量
                            diyCostDriverDs = mfgfeeAllocHelper.getEndInProduceQtyOnCostObject(orgId, costAccountId,
                                periodId);
                            break;
                        case "844090490004888587":
                            // 在产品约当数量
                            diyCostDriverDs =
                                mfgfeeAllocHelper.getEquivalentOnCostObject(orgId, costAccountId, periodId);
                            break;
                        default:
                            isSys = false;
                            totalDriverDs = getDiyCostDriverOnCostObject(Long.valueOf(number), orgId, costAccountId,
                                periodId, appId, totalDriverDs, materials, enableMulFactory);
                            break;
                    }
                } else {
                    isSys = false;
                    totalDriverDs = getDiyCostDriverOnCostObject(Long.valueOf(number), orgId, costAccountId, periodId,
                        appId, totalDriverDs, materials, enableMulFactory);
                }
                // Renames the system rows to the shared eleven-column layout: benefcostcenter is
                // copied from costcenter so that they union cleanly with the entered rows. An id
                // that occurs twice in the formula is fetched and appended twice.
                if (diyCostDriverDs != null && isSys) {
                    diyCostDriverDs = diyCostDriverDs.executeSql(
                            "select costdriver,id,billno,org,manuorg,costcenter,costcenter as benefcostcenter,costobject,material,value,billtypenum");
                    totalDriverDs = union(totalDriverDs, diyCostDriverDs);
                }

            }
        }

        // No rows for any token means there is nothing to calculate; the report below is then
        // neither created nor cleared.
        if (totalDriverDs == null || totalDriverDs.isEmpty()) {
            return null;
        }

        // Everything the cost-object function receives besides the rows: the postfix expression,
        // the material driver ids, the org, account, period and app keys, and the multi-factory
        // flag.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("exp", postfixExp);
        paramMap.put("material", materials);
        paramMap.put("orgId", orgId);
        paramMap.put("costAccountId", costAccountId);
        paramMap.put("periodId", periodId);
        paramMap.put("appId", appId);
        paramMap.put("enableMulFactory", enableMulFactory);

        // 增加分摊报告存储
        QFilter reportQFilter = new QFilter("org", "=", orgId);
        reportQFilter.and("costaccount", "=", costAccountId);
        reportQFilter.and("period", "=", periodId);
        reportQFilter.and("costdriver", "=", complexDriverId);
        reportQFilter.and("iscalcdata", "=", true);
        reportQFilter.and("appnum", "=", appId);

        // 查找或新建分摊计算报告，已存在时清空分录
        DynamicObject allocCalcReportDy =
            BusinessDataServiceHelper.loadSingleFromCache("cad_alloccalcreport", reportQFilter.toArray());
        long allocCalcReportId;
        // A new report gets a freshly generated id. An existing one keeps its id but has all its
        // entry rows cleared, so no old entries remain from an earlier run.
        if (allocCalcReportDy == null) {
            allocCalcReportDy = BusinessDataServiceHelper.newDynamicObject("cad_alloccalcreport");
            allocCalcReportId = MfgfeeAllocHelper.getId();
            allocCalcReportDy.set("id", allocCalcReportId);
            allocCalcReportDy.set("org", orgId);
            allocCalcReportDy.set("costaccount", costAccountId);
            allocCalcReportDy.set("period", periodId);
            allocCalcReportDy.set("costdriver", complexDriverId);
            allocCalcReportDy.set("iscalcdata", true);
            allocCalcReportDy.set("appnum", appId);
        } else {
            allocCalcReportId = allocCalcReportDy.getLong("id");
            DynamicObjectCollection entryEntity = allocCalcReportDy.getDynamicObjectCollection("entryentity");
            entryEntity.clear();
        }
        // Saved before the job starts, so the allocCalcReportId put into paramMap refers to a
        // stored report.
        SaveServiceHelper.save(new DynamicObject[] {allocCalcReportDy});
        paramMap.put("isDisableAllocCalcReport", mfgfeeAllocHelper.isDisableAllocCalcReport());
        paramMap.put("allocCalcReportId", allocCalcReportId);

        // 辅助属性分类判断
        boolean isConSiAux = false;
        // Only checked when material drivers exist. It is true if any entered value for those
        // drivers in this org, account and app has a non-zero material auxiliary property on an
        // entry row.
        if (!CadEmptyUtils.isEmpty(materials)) {
            QFilter qFilter = new QFilter("org", "=", orgId);
            qFilter.and(new QFilter("costaccount", "=", costAccountId));
            qFilter.and(new QFilter("appnum", "=", appId));
            qFilter.and(new QFilter("costdriver", "in", materials));
            qFilter.and(new QFilter("entryentity.matauxpty", "!=", 0L));
            isConSiAux = QueryServiceHelper.exists(ENTITY_DIYCOSTDRIVER, qFilter.toArray());
        }

        return startCostObjectCalculate(paramMap, totalDriverDs, isConSiAux);
    }

    /**
     * Adds a materialauxpty column to every row, then groups by benefcostcenter and reduces each
     * group with the cost-object function in an AlgoX job. It waits up to 60 minutes for the job
     * and returns the rows written to the output, in the widened row layout.
     */
    public static DataSet startCostObjectCalculate(Map<String, Object> paramMap, DataSet totalDriverDs,
                                                   boolean isConSiAux) {
        if (isConSiAux) {
            Set<Long> costObjectIds = new HashSet<>(16);
            // 从成本对象上取辅助属性
            DataSet costObjectDs = totalDriverDs.copy().select("costobject").distinct();
            for (Row row : costObjectDs) {
                costObjectIds.add(row.getLong("costobject"));
            }
            QFilter qFilter = new QFilter("id", "in", costObjectIds);
            DataSet costObjectDataSet = QueryServiceHelper.queryDataSet("FormulaUtil.getCostObjectInfo",
                "cad_costobject", "id,auxpty as materialauxpty",
                qFilter.toArray(), null);

            // The inner join keeps all original columns and adds the cost object's auxpty as
            // materialauxpty. Rows whose costobject matches no cad_costobject id are dropped.
            totalDriverDs = totalDriverDs.join(costObjectDataSet, JoinType.INNER).on("costobject", "id")
                .select(totalDriverDs.getRowMeta().getFieldNames(), new String[] {"materialauxpty"}).finish();
        } else {
            // 默认无辅助属性关系
            totalDriverDs = totalDriverDs.addField("0L", "materialauxpty");
        }

        JobSession session = AlgoX.createSession("FormulaUtil.doCalculateOnCostObject");
        Input processingAllocInput = new DataSetInput(totalDriverDs);
        DataSetX dataSetX = session.fromInput(processingAllocInput);

        CostObjectCalculateFunction function =
            new CostObjectCalculateFunction(totalDriverDs.getRowMeta(), paramMap);
        // Grouping is by benefcostcenter, not costcenter. For cost-object and system rows the two
        // hold the same value, because benefcostcenter was copied from costcenter.
        DataSetX mainDataSet = dataSetX.groupBy(new String[] {"benefcostcenter"}).reduceGroup(function);

        DataSetOutput dataSetOutput = new DataSetOutput(totalDriverDs.getRowMeta());
        String resultId = dataSetOutput.getId();
        mainDataSet.output(dataSetOutput);
        try {
            session.commit(60, TimeUnit.MINUTES);
        } catch (CommitTimeoutException | RunningTimeoutException e) {
            throw e;
        }

        return session.readDataSet(resultId);
    }

    /**
     * True only for a non-blank string of ASCII digits. For example, "123" is true, while "-1",
     * "1.5" and " " are false. A digit run too long for a long still passes here; the callers'
     * Long.valueOf would then throw NumberFormatException.
     */
    public static boolean isInteger(String str) {
        if (StringUtils.isBlank(str)) {
            return false;
        }
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**
     * 合并两个动因集合返回，任意一个为空则直接返回另一个
     */
    private static DataSet union(DataSet dataSet1, DataSet dataSet2) {
        // Either input may be null; the non-null one is returned unchanged. When both are present,
        // they must share a column layout for DataSet.union.
        if (dataSet1 == null && dataSet2 == null) {
            return null;
        } else if (dataSet1 == null) {
            return dataSet2;
        } else if (dataSet2 == null) {
            return dataSet1;
        } else {
            return dataSet1.union(dataSet2);
        }
    }

    /**
     * 按动因的分摊类型取动因值并合并到总动因集合
     *
     * @param costDriverId  动因ID
     * @param totalDriverDs 已有的动因集合
     * @param materials     物料表达式动因ID
     * @return 合并后的动因集合
     */
    private static DataSet getDiyCostDriverOnCostObject(Long costDriverId, Long orgId, Long costAccountId, Long periodId,
                                                        String appId, DataSet totalDriverDs, List<Long> materials, boolean enableMulFactory) {
        // Only a driver with status C in this app is used; if none is found, totalDriverDs is
        // returned unchanged and the id adds no rows.
        QFilter qFilter = new QFilter("status", "=", "C");

        qFilter.and("appnum", "=", appId).and("id", "=", costDriverId);
        DynamicObject costDriver =
            QueryServiceHelper.queryOne(ENTITY_CAD_COSTDRIVER, "id,allocclass", qFilter.toArray());
        if (costDriver != null) {
            // 成本中心类型合并自定义与非自定义动因值，成本对象类型从自定义动因取值表和资源耗用中获取，其余作为物料动因保留
            String algoKey = "kd.macc.cad.algox.utils.FormulaUtil#getDiyCostDriverOnCostObject";
            String allocClass = costDriver.getString("allocclass");
            // Cost-center drivers merge entered and non-entered values, sum them per eight
            // columns, and pad costobject and material with 0 to fit the eleven-column layout.
            if (COSTCENTER.equals(allocClass)) {
                List<Long> costDriverIds = new ArrayList<>();
                costDriverIds.add(costDriverId);
                DataSet diyCostDriverDs = getDiyDsOnCostCenter(costDriverIds, orgId, costAccountId, periodId, appId);

                MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();
                DataSet notDiyDs = mfgfeeAllocHelper.getStdValueNotDiyByIds(costDriverIds, orgId, periodId, appId);
                DataSet totalDs = diyCostDriverDs.union(notDiyDs);

                totalDs = totalDs.executeSql(
                        "select costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,billtypenum,sum(value) value group by costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,billtypenum");
                // 补齐成本对象和物料字段
                totalDs = totalDs.executeSql(
                        "select costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,0 as costobject,0 as material,value,billtypenum");
                totalDriverDs = union(totalDriverDs, totalDs);
            } else if (COSTOBJECT.equals(allocClass)) {
                List<QFilter> filters = new ArrayList<>(10);
                QFilter orgFilter = new QFilter("org", "=", orgId);
                QFilter baseFilter = new QFilter("billstatus", "=", "C");
                baseFilter.and("appnum", "=", appId);

                filters.add(orgFilter);
                filters.add(new QFilter("appnum", "=", appId));
                filters.add(new QFilter("costdriver.id", "=", costDriverId));
                filters.add(new QFilter("costdriver.islinkresource", "=", false));
                // 排除未设置生效期间的数据
                filters.add(new QFilter("effectperiod", "!=", 0L));

                filters.add(new QFilter("costaccount", "=", costAccountId));
                filters.add(getEffectDateFilter(periodId));
                DataSet diyCostDriverDs = QueryServiceHelper.queryDataSet(algoKey, ENTITY_DIYCOSTDRIVER,
                    "costdriver,id,billno,org,manuorg,costcenter," + "entryentity.costobject as costobject,"
                        + "entryentity.costobject.material as material," + "entryentity.entryqty "
                        + "value,'sca_diycostdriver' as billtypenum",
                    filters.toArray(new QFilter[] {}), null);

                MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();
                QFilter bookDateFilter = mfgfeeAllocHelper.getBookDateFilter(periodId);
                Set<Long> costDriverIds = new HashSet<>();
                costDriverIds.add(costDriverId);
                DataSet costObjectResourceUse =
                    mfgfeeAllocHelper.getCOResourceUse(appId, orgFilter, bookDateFilter, baseFilter, costDriverIds);
                // 组装数据
                costObjectResourceUse =
                    costObjectResourceUse.select("costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,billtypenum");

                diyCostDriverDs = diyCostDriverDs.union(costObjectResourceUse);
                diyCostDriverDs = diyCostDriverDs.executeSql(
                        "select costdriver,id,billno,org,manuorg,costcenter,costobject,material,billtypenum,sum(value) value group by costdriver,id,billno,org,manuorg,costcenter,costobject,material,billtypenum");
                // 受益成本中心取成本中心
                diyCostDriverDs = diyCostDriverDs.executeSql(
                        "select costdriver,id,billno,org,manuorg,costcenter,costcenter as benefcostcenter,costobject,material,value,billtypenum");
                totalDriverDs = union(totalDriverDs, diyCostDriverDs);

            } else {
                // 物料动因不取值，只记录其ID
                materials.add(costDriverId);
            }
        }

        return totalDriverDs;
    }

    // 日期有效期计算
    public static QFilter getEffectDateFilter(Long periodId) {
        // A row is valid when effectdate <= period end < expdate. expdate is exclusive, so a row
        // that expires on the period's end date is left out.
        Date date = getEndDateByPeriod(periodId);
        QFilter dateFilter = new QFilter("effectdate", "<=", date);
        dateFilter.and("expdate", ">", date);
        return dateFilter;
    }

    // 取期间结束日期，期间不存在时取当前日期
    private static Date getEndDateByPeriod(Long periodId) {
        // When no period row matches the id, the current date is used as the reference date
        // instead.
        QFilter qFilter = new QFilter("id", "=", periodId);
        DynamicObject period =
            QueryServiceHelper.queryOne("bd_period", "id,enddate", qFilter.toArray());
        if (period == null) {
            return new Date();

        }
        return period.getDate("enddate");
    }

    /**
     * 业务日期在期间起止日期内的过滤条件（开始日期 <= 业务日期 <= 结束日期）
     *
     * @param periodId 期间
     * @return 过滤条件
     */
    private static QFilter getDatefilter(Long periodId) {
        // Both bounds are inclusive: bizdate on either the first or the last day of the period
        // passes.
        QFilter idfilter = new QFilter("id", "=", periodId);
        DynamicObject period =
            QueryServiceHelper.queryOne("bd_period", "begindate,enddate", idfilter.toArray());
        QFilter datefilter = new QFilter("bizdate", ">=", period.getDate("begindate"));

        datefilter.and("bizdate", "<=", period.getDate("enddate"));
        return datefilter;
    }

    /**
     * 获取完整的计算公式 主要是替换因子的公式
     *
     * @param formula           基本公式
     * @param currentNumber     当前因子编码
     * @param currentName       当前因子名称
     * @param costDriverId      当前因子id
     * @return 替换后的公式
     * @throws KDBizException 公式中存在非已审核或禁用的动因，或存在嵌套时
     */
    public static String getCompleteFormula(String formula, String currentNumber, String currentName, long costDriverId)
            throws KDBizException {

        // Returns the formula unchanged when it is empty. First it rejects any referenced driver
        // that is not audited or is disabled. Then it replaces each complex driver id with its own
        // formula in parentheses and recurses until the formula references no complex driver. For
        // example, "101*2", where 101 has formula "5+6", becomes "(5+6)*2".
        if (StringUtils.isNotEmpty(formula)) {

            // Every digit run counts as an id, including numeric constants.
            List<Long> costDriverIds = getCostDriverIds(formula);

            QFilter qFilter = new QFilter("id", "in", costDriverIds);
            // 公式中的成本动因须为已审核且启用状态
            QFilter statusFilter = new QFilter("status", "!=", "C");
            statusFilter.or(new QFilter("enable", "=", "0"));
            boolean isExists = QueryServiceHelper.exists(ENTITY_CAD_COSTDRIVER, new QFilter[] {qFilter, statusFilter});
            if (isExists) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("{%1$s/%2$s}，公式中存在非已审核或禁用状态的成本动因，请修改。", "FormulaUtil_2",
                                "macc-cad-algox", new Object[0]),
                        currentNumber, currentName));
            }

            // 用复合动因的公式替换其ID
            qFilter.and(new QFilter("iscomplexcd", "=", true));
            DynamicObjectCollection costDrivers =
                    QueryServiceHelper.query(ENTITY_CAD_COSTDRIVER, "id,formula,name", qFilter.toArray());
            for (DynamicObject costDriver : costDrivers) {
                String subFormula = costDriver.getString("formula");
                String id = costDriver.getString("id");
                // 是否出现嵌套的复合动因
                List<Long> costDriverIdList = getCostDriverIds(subFormula);
                // A complex driver whose formula refers back to the driver being edited is
                // rejected, because inlining it would never end.
                if (costDriverIdList.contains(costDriverId)) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("{%1$s/%2$s}，公式中存在嵌套，请修改。", "FormulaUtil_3",
                                    "macc-cad-algox", new Object[0]),
                            currentNumber, currentName));
                }

                // Parentheses keep the inlined sub-formula together as one unit. Without them,
                // "(5+6)*2" would be read as "5+6*2". A blank sub-formula is inserted as-is,
                // without parentheses.
                if (StringUtils.isNotBlank(subFormula)) {
                    subFormula = "(" + subFormula + ")";
                }

                formula = formula.replaceAll(id, subFormula);
                // 递归调用
                formula = getCompleteFormula(formula, currentNumber, currentName, costDriverId);
            }
        }

        return formula;
    }

    // 从公式中提取动因ID
    private static List<Long> getCostDriverIds(String formula) {
        // Whitespace is removed first; the string is then split on every non-digit character. For
        // example, "12+(34*5)" splits into "12", "", "34", "5"; the blank piece is skipped, giving
        // [12, 34, 5].
        String formulaString = formula.replaceAll("\\s*", "");
        List<Long> costDriverIds = new ArrayList<>();
        if (StringUtils.isNotEmpty(formulaString)) {
            String[] formulaArr = formulaString.split("\\D");
            if (formulaArr != null) {
                for (String id : formulaArr) {
                    if (StringUtils.isNotBlank(id)) {
                        costDriverIds.add(Long.valueOf(id));
                    }
                }
            }
        }
        return costDriverIds;
    }

}
