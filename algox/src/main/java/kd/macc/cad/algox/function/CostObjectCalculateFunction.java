/*
 * Evaluates a postfix cost-allocation formula over one group of cost-driver rows and emits one
 * output row for each key in the final result. reduce walks the tokens with two stacks that are
 * pushed and popped together. One stack holds each operand's data set. The other holds a one-entry
 * map naming the operand's kind (cost center, cost object, material or plain number) and, for
 * numbers, the number itself. Each operator pops two operands, picks a join or column expression
 * from the pair of kinds and the token, and pushes the result tagged with its new kind. Many of
 * the combining helpers also append lines to an allocation calculation report through
 * saveFormulaCalcReport before cutting their output down to a shared column layout.
 */
package kd.macc.cad.algox.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.algox.utils.DatSetXUtils;
import kd.macc.cad.algox.utils.FormulaUtil;
import kd.macc.cad.common.utils.DataSetUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 计算成本对象
 */
public class CostObjectCalculateFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    /**
     * Operator characters. reduce treats a token as an operator when indexOf finds it in this
     * string, so each of + - * / ( ) is an operator and every other token is an operand.
     */
    private static final String OPERATOR = "+-*/()";
    /**
     * Kind tags, each used as the single key of an operand's type map. Only COSTCENTER, COSTOBJECT
     * and MATERIAL get a value-column rename and join logic; their map value is always 0.0.
     */
    private static final String COSTCENTER = "COSTCENTER";
    private static final String COSTOBJECT = "COSTOBJECT";
    private static final String MATERIAL = "MATERIAL";
    /**
     * Tags a plain number. Its map value is the number itself, and its data set is only carried
     * along to keep the two stacks aligned.
     */
    private static final String DIGITAL = "DIGITAL";
    /**
     * Entity queried for tokens listed as material drivers. Its name is also written into the
     * billtypenum column of those rows.
     */
    private static final String ENTITY_DIYCOSTDRIVER = "sca_diycostdriver";

    /**
     * Product of the left value (firstvalue) and the right value (value) after an inner join. A
     * null product, such as when one side's value is null, becomes 0 rather than null.
     */
    private static final String FIRST_MUL_VALUE = "(case when (firstvalue * value) != null then (firstvalue * value) else 0 end) as value";
    /**
     * Left value over right value. A zero divisor or a null quotient gives 0; for example, 10 and
     * 4 give 2.5, while 10 and 0 give 0.
     */
    private static final String FIRST_DIV_VALUE = "(case when value != 0 and (firstvalue / value) != null then (firstvalue / value) else 0 end) as value";
    /**
     * Reciprocal of value, used to turn division into multiplication. For example, 4 gives 0.25
     * and 0 gives 0. The output column is still named value, so callers can pass the set on
     * unchanged.
     */
    private static final String DIV_VALUE = "(case when value != 0 and (1.0/value) != null then (1.0/value) else 0 end) as value";

    /**
     * Row layout of the incoming group rows. It is used to rebuild them as a DataSet and to size
     * and place the fields of each emitted RowX.
     */
    public RowMeta  rowMeta;
    /**
     * Shared run parameters read by reduce and saveFormulaCalcReport. The keys read as long or
     * boolean are unboxed by the casts, so they must be present and non-null or the cast throws.
     */
    public Map<String, Object> paramMap;

    public CostObjectCalculateFunction(RowMeta rowMeta, Map<String, Object> param) {
        this.rowMeta = rowMeta;
        this.paramMap = param;
    }

    /**
     * Returns the inherited sourceRowMeta. This is not the rowMeta field given to the constructor,
     * which is what reduce uses to size and index the rows it emits.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }

    /**
     * Converts the group's rows to a DataSet, evaluates the postfix tokens against it and emits
     * the result of the last operator. Operands are pushed from left to right, and an operator
     * pops the right operand first. For example, tokens [A, B, *] push A and then B, pop B as the
     * second operand and A as the first, and push A*B.
     */
    @Override
    public void reduce(java.lang.Iterable<RowX> rows, Collector collector) {
        // Operand sets built from group rows filter a copy of this set, so ds itself stays whole
        // for every later token.
        DataSet ds = DatSetXUtils.getDsFromAlgoxRows(rows, null, this.rowMeta);

        // Postfix token list. Each token that is not an operator is read below as a
        // material-driver id, a cost-driver id or a numeric literal.
        List<String> postfixExp = (List<String>) this.paramMap.get("exp");
        // Driver ids whose quantities come from the sca_diycostdriver entity instead of from the
        // group rows.
        List<Long> materials = (List<Long>) this.paramMap.get("material");
        // orgId, costAccountId, periodId and appId are used only to filter the material-driver
        // query. enableMulFactory adds manuorg to every join key and to the output.
        long orgId = (long) this.paramMap.get("orgId");
        long costAccountId = (long) this.paramMap.get("costAccountId");
        long periodId = (long) this.paramMap.get("periodId");
        String appId = (String) this.paramMap.get("appId");
        boolean enableMulFactory = (boolean) this.paramMap.get("enableMulFactory");
        // Driver ids whose operands are tagged COSTOBJECT regardless of the driver's allocclass.
        Set<Long> costObjectIdSet = (Set<Long>) this.paramMap.get("costObjectId");
        Stack<DataSet> opDsStack = new Stack<>(); // 对象栈
        // Kept in step with opDsStack: each push or pop on one stack has a matching push or pop on
        // the other. The kind map at each depth therefore describes the data set at the same
        // depth.
        Stack<Map<String, Double>> opTypeAndNumberStack = new Stack<>(); // 运算类型或运算数
        // Result of the most recent operator. After the loop this is what gets emitted, not
        // whatever remains on the stacks.
        DataSet opResult = null;
        Map<String, Double> opResultTypeMap;
        for (String token : postfixExp) {
            // Any single character among + - * / ( ) is handled as an operator here. Its two
            // operands must already be on the stacks.
            if (OPERATOR.indexOf(token) >= 0) {
                DataSet firstDs, secondDs;
                String firstType = "";
                String secondType = "";
                // The right operand is on top of the stack, so it is popped before the left one.
                secondDs = opDsStack.pop();
                Map<String, Double> secondTypeMap = opTypeAndNumberStack.pop();
                double secondValue = 0.0;
                // Each kind map holds at most one entry, so this loop only reads it. An empty map,
                // which comes from an unrecognized operand, leaves the type blank and the value
                // 0.0.
                for (Map.Entry<String,Double> entry : secondTypeMap.entrySet()) {
                    // 数字暂存其值
                    secondType = entry.getKey();
                    secondValue = entry.getValue();
                }

                firstDs = opDsStack.pop();
                Map<String, Double> firstTypeMap = opTypeAndNumberStack.pop();
                double firstvalue = 0.0;
                // For the left operand the value column is renamed to firstvalue, so that after a
                // join the two sides' values can be told apart. The right operand keeps value. A
                // DIGITAL left operand keeps its data set unchanged, and its number is held in
                // firstvalue.
                for (Map.Entry<String,Double> entry : firstTypeMap.entrySet()) {
                    firstType = entry.getKey();
                    firstvalue = entry.getValue();
                    switch (firstType) {
                        case COSTCENTER:
                            // Cost-center sets keep benefcostcenter. This is the key that
                            // cost-object operands later join against.
                            firstDs = firstDs.executeSql("select id,billno,org,manuorg,costcenter,benefcostcenter,value as firstvalue,billtypenum");
                            break;
                        case COSTOBJECT:
                            firstDs = firstDs.executeSql("select id,billno,org,manuorg,costcenter,costobject,material,materialauxpty,value as firstvalue,billtypenum");
                            break;
                        case MATERIAL:
                            firstDs = firstDs.executeSql("select id,billno,org,manuorg,material,materialauxpty,value as firstvalue,billtypenum");
                            break;
                        default:
                            break;
                    }
                }

                // Reset for each operator, so a branch that sets no type leaves an empty map and
                // no result, rather than the previous operator's.
                opResultTypeMap = new HashMap<>(16); // 运算结果类型
                opResult = null;
                // Two numbers give a number, e.g. 2 * 3 gives 6; a zero divisor gives 0.
                if (DIGITAL.equals(firstType) && DIGITAL.equals(secondType)) {
                    // The right operand's data set stands in as the result, so a data set is still
                    // pushed alongside the DIGITAL map.
                    opResult = secondDs;
                    // Any token other than + - or * falls through to the division branch. For
                    // example, 6 and 0 with / give 0, and 7 and 2 with - give 5.
                    opResultTypeMap.put(DIGITAL, "+".equals(token) ? firstvalue + secondValue : "-".equals(token) ? firstvalue - secondValue
                            : "*".equals(token) ? firstvalue * secondValue : secondValue == 0 ? 0 : firstvalue / secondValue);
                }
                // Dispatch on the operator. For + and - only two operands of the same driver kind
                // give a result; mixed kinds or numbers leave opResult as set above.
                switch (token) {
                    case "+":
                        // Same-kind addition keeps keys found on either side.
                        if (isSameType(firstType, secondType)) {
                            switch (firstType) {
                                case COSTCENTER:
                                    opResult = doAddOnCostCenter(firstDs, secondDs, enableMulFactory);
                                    opResultTypeMap = buildResultType(COSTCENTER);
                                    break;
                                case COSTOBJECT:
                                    opResult = doAddOnCostObject(firstDs, secondDs, enableMulFactory);
                                    opResultTypeMap = buildResultType(COSTOBJECT);
                                    break;
                                case MATERIAL:
                                    opResult = doAddOnMaterial(firstDs, secondDs, enableMulFactory);
                                    opResultTypeMap = buildResultType(MATERIAL);
                                    break;
                            }
                        }
                        break;
                    case "-":
                        // Same-kind subtraction keeps every left row and subtracts a matching
                        // right value when there is one.
                        if (isSameType(firstType, secondType)) {
                            switch (firstType) {
                                case COSTCENTER:
                                    opResult = doSubtractOnCostCenter(firstDs, secondDs, enableMulFactory);
                                    opResultTypeMap = buildResultType(COSTCENTER);
                                    break;
                                case COSTOBJECT:
                                    opResult = doSubtractOnCostObject(firstDs, secondDs, enableMulFactory);
                                    opResultTypeMap = buildResultType(COSTOBJECT);
                                    break;
                                case MATERIAL:
                                    opResult = doSubtractOnMaterial(firstDs, secondDs, enableMulFactory);
                                    opResultTypeMap = buildResultType(MATERIAL);
                                    break;
                            }
                        }
                        break;
                    case "*":
                        // Two operands of the same type are combined key by key. Two DIGITAL
                        // operands match no case here; they were combined above.
                        if (isSameType(firstType, secondType)) {
                            switch (firstType) {
                                case COSTCENTER:
                                    opResult = doMultiplyOnCostCenter(firstDs, secondDs, enableMulFactory);
                                    opResultTypeMap = buildResultType(COSTCENTER);
                                    break;
                                case COSTOBJECT:
                                    opResult = doMultiplyOnCostObject(firstDs, secondDs, enableMulFactory);
                                    opResultTypeMap = buildResultType(COSTOBJECT);
                                    break;
                                case MATERIAL:
                                    opResult = doMultiplyOnMaterial(firstDs, secondDs, enableMulFactory);
                                    opResultTypeMap = buildResultType(MATERIAL);
                                    break;
                            }
                            break;
                        }
                        // Mixed kinds. A cost object combined with a cost center or a material
                        // gives cost-object rows, and a number scales the driver's values. The
                        // reverse flag tells each helper which side holds firstvalue.
                        switch (firstType) {
                            case COSTCENTER:
                                if (COSTOBJECT.equals(secondType)) {
                                    // The cost object is the right operand here, so it is passed
                                    // first. isReverse true makes the helper swap the cost
                                    // object's value and the cost center's firstvalue into the
                                    // layout it joins on.
                                    opResult = doMulOnCostObjectToCenter(secondDs, firstDs, true, enableMulFactory);
                                    opResultTypeMap = buildResultType(COSTOBJECT);
                                }
                                if (DIGITAL.equals(secondType)) {
                                    // isReverse is true because the left cost-center set holds its
                                    // numbers in firstvalue. For example, firstvalue 5 and the
                                    // number 3 give 15.
                                    opResult = doMultiplyOnDigToCostCenter(firstDs, secondValue, true);
                                    opResultTypeMap = buildResultType(COSTCENTER);
                                }
                                break;
                            case COSTOBJECT:
                                if (COSTCENTER.equals(secondType)) {
                                    // The cost object is already on the left and holds firstvalue,
                                    // so no swap is needed.
                                    opResult = doMulOnCostObjectToCenter(firstDs, secondDs, false, enableMulFactory);
                                    opResultTypeMap = buildResultType(COSTOBJECT);
                                }
                                if (MATERIAL.equals(secondType)) {
                                    // The left cost object holds firstvalue and the right material
                                    // holds value, which is the layout the helper expects when no
                                    // reversal is requested.
                                    opResult = doMulOnCostObjectToMaterial(firstDs, secondDs, enableMulFactory, false);
                                    opResultTypeMap = buildResultType(COSTOBJECT);
                                }
                                if (DIGITAL.equals(secondType)) {
                                    opResult = doMultiplyOnDigToCostObject(firstDs, secondValue, true);
                                    opResultTypeMap = buildResultType(COSTOBJECT);
                                }
                                break;
                            case MATERIAL:
                                if (COSTOBJECT.equals(secondType)) {
                                    // The material is the left operand, so the cost object is
                                    // passed first and isReverse true swaps their value columns.
                                    opResult = doMulOnCostObjectToMaterial(secondDs, firstDs, enableMulFactory, true);
                                    opResultTypeMap = buildResultType(COSTOBJECT);
                                }
                                if (DIGITAL.equals(secondType)) {
                                    opResult = doMulOnDigToMaterial(firstDs, secondValue, true);
                                    opResultTypeMap = buildResultType(MATERIAL);
                                }
                                break;
                            // A number on the left leaves the driver on the right with its
                            // original value column, so isReverse is false.
                            case DIGITAL:
                                if (COSTCENTER.equals(secondType)) {
                                    opResult = doMultiplyOnDigToCostCenter(secondDs, firstvalue, false);
                                    opResultTypeMap = buildResultType(COSTCENTER);
                                }
                                if (COSTOBJECT.equals(secondType)) {
                                    opResult = doMultiplyOnDigToCostObject(secondDs, firstvalue, false);
                                    opResultTypeMap = buildResultType(COSTOBJECT);
                                }
                                if (MATERIAL.equals(secondType)) {
                                    opResult = doMulOnDigToMaterial(secondDs, firstvalue, false);
                                    opResultTypeMap = buildResultType(MATERIAL);
                                }
                                break;
                        }
                        break;
                    case "/":
                        // Same-kind division matches rows on their keys and divides left by right,
                        // giving 0 for a zero divisor.
                        if (isSameType(firstType, secondType)) {
                            switch (firstType) {
                                case COSTCENTER:
                                    opResult = doDivideOnCostCenter(firstDs, secondDs, enableMulFactory);
                                    opResultTypeMap = buildResultType(COSTCENTER);
                                    break;
                                case COSTOBJECT:
                                    opResult = doDivideOnCostObject(firstDs, secondDs, enableMulFactory);
                                    opResultTypeMap = buildResultType(COSTOBJECT);
                                    break;
                                case MATERIAL:
                                    opResult = doDivideOnMaterial(firstDs, secondDs, enableMulFactory);
                                    opResultTypeMap = buildResultType(MATERIAL);
                                    break;
                            }
                            break;
                        }
                        // A driver over a number divides its values directly. A driver over a
                        // driver of another kind multiplies by the reciprocals of the divisor's
                        // values.
                        switch (firstType) {
                            case COSTCENTER:
                                if (COSTOBJECT.equals(secondType)) {
                                    // Cost center over cost object: the cost object's values
                                    // become reciprocals, and the result is cost-object rows.
                                    opResult = doDivOnCostCenterToObject(firstDs, secondDs, enableMulFactory);
                                    opResultTypeMap = buildResultType(COSTOBJECT);
                                }
                                if (DIGITAL.equals(secondType)) {
                                    opResult = doDivideOnDigToCostCenter(firstDs, secondValue);
                                    opResultTypeMap = buildResultType(COSTCENTER);
                                }
                                break;
                            case COSTOBJECT:
                                if (COSTCENTER.equals(secondType)) {
                                    // Cost object over cost center: the cost center's values
                                    // become reciprocals, and the cost-object rows are kept.
                                    opResult = doDivOnCostObjectToCenter(firstDs, secondDs, enableMulFactory);
                                    opResultTypeMap = buildResultType(COSTOBJECT);
                                }
                                if (MATERIAL.equals(secondType)) {
                                    // isReverse is false because the material on the right is the
                                    // divisor, so its values become reciprocals.
                                    opResult = doDivOnCostObjectToMaterial(firstDs, secondDs, false, enableMulFactory);
                                    opResultTypeMap = buildResultType(COSTOBJECT);
                                }
                                if (DIGITAL.equals(secondType)) {
                                    opResult = doDivideOnDigToCostObject(firstDs, secondValue);
                                    opResultTypeMap = buildResultType(COSTOBJECT);
                                }
                                break;
                            case MATERIAL:
                                if (COSTOBJECT.equals(secondType)) {
                                    // Material over cost object: isReverse true turns the cost
                                    // object's values into reciprocals and swaps the value columns
                                    // before the join.
                                    opResult = doDivOnCostObjectToMaterial(secondDs, firstDs, true, enableMulFactory);
                                    opResultTypeMap = buildResultType(COSTOBJECT);
                                }
                                if (DIGITAL.equals(secondType)) {
                                    opResult = doDivideOnDigToMaterial(firstDs, secondValue);
                                    opResultTypeMap = buildResultType(MATERIAL);
                                }
                                break;
                            case DIGITAL:
                                // A number over a driver is the number times the driver's
                                // reciprocal, e.g. 12 / 4 gives 12 * 0.25 = 3; a zero value gives 0.
                                if (COSTCENTER.equals(secondType)) {
                                    secondDs = secondDs.executeSql("select id,billno,org,manuorg,costcenter,benefcostcenter," + DIV_VALUE + ",billtypenum");
                                    opResult = doMultiplyOnDigToCostCenter(secondDs, firstvalue, false);
                                    opResultTypeMap = buildResultType(COSTCENTER);
                                }
                                if (COSTOBJECT.equals(secondType)) {
                                    secondDs = secondDs.executeSql("select id,billno,org,manuorg,costcenter,costobject,material,materialauxpty," + DIV_VALUE + ",billtypenum");
                                    opResult = doMultiplyOnDigToCostObject(secondDs, firstvalue, false);
                                    opResultTypeMap = buildResultType(COSTOBJECT);
                                }
                                if (MATERIAL.equals(secondType)) {
                                    secondDs = secondDs.executeSql("select id,billno,org,manuorg,material,materialauxpty," + DIV_VALUE + ",billtypenum");
                                    opResult = doMulOnDigToMaterial(secondDs, firstvalue, false);
                                    opResultTypeMap = buildResultType(MATERIAL);
                                }
                                break;
                        }
                        break;
                }
                // When no branch produced a result, nothing is pushed, and the two popped operands
                // are gone from both stacks.
                if (Objects.nonNull(opResult)) {
                    opDsStack.push(opResult);
                    opTypeAndNumberStack.add(opResultTypeMap);
                }
            } else {
                DataSet diyCostDriverDs;
                Map<String, Double> typeMap = new HashMap<>(16);
                // All-digit tokens listed in materials are read from sca_diycostdriver rather than
                // from the group rows, and are always tagged MATERIAL.
                if (isInteger(token) && materials.contains(Long.valueOf(token))) {
                    String algoKey = "kd.macc.cad.algox.function.CostObjectCalculateFunction#reduce";
                    List<QFilter> filters = new ArrayList<>(10);
                    QFilter orgFilter = new QFilter("org", "=", orgId);
                    filters.add(orgFilter);
                    filters.add(new QFilter("appnum", "=", appId));
                    filters.add(new QFilter("costdriver.id","=",Long.parseLong(token)));
                    // Excludes rows whose effectperiod is 0. getEffectDateFilter adds a further
                    // condition built from periodId.
                    filters.add(new QFilter("effectperiod","!=",0L));
                    filters.add(new QFilter("costaccount", "=", costAccountId));
                    filters.add(FormulaUtil.getEffectDateFilter(periodId));
                    // Returns one row per entry line, with the entry quantity as value and the
                    // entry's material fields renamed to the shared column names.
                    diyCostDriverDs = QueryServiceHelper.queryDataSet(algoKey, ENTITY_DIYCOSTDRIVER,
                            "costdriver,id,billno,org,manuorg,entryentity.matnum as material,entryentity.matauxpty as materialauxpty,entryentity.entryqty as value",
                            filters.toArray(new QFilter[0]), null);
                    // Sums the quantities for each driver, bill, org, manuorg, material and
                    // materialauxpty. For example, two lines of 3 and 4 for the same material give
                    // 7. Each row is then tagged with the entity name as billtypenum.
                    diyCostDriverDs = diyCostDriverDs.executeSql("select costdriver,id,billno,org,manuorg,material,materialauxpty,sum(value) value" +
                            " group by costdriver,id,billno,org,manuorg,material,materialauxpty").addField("'" + ENTITY_DIYCOSTDRIVER + "'", "billtypenum");
                    typeMap = buildResultType(MATERIAL);
                } else {
                    // Other operands take this driver's rows from the group. Numeric literals get
                    // a set too, which usually matches nothing, so that a data set is pushed for
                    // every operand.
                    diyCostDriverDs = ds.copy().filter("costdriver = " + token);
                    boolean isExist = false;
                    // Only an all-digit token can be a driver id; any other token skips the
                    // existence check.
                    if (isInteger(token)) {
                        isExist = QueryServiceHelper.exists("cad_costdriver",Long.parseLong(token));
                    }
                    if (isExist) {
                        // Unless the driver is configured as a cost-object driver, its kind comes
                        // from allocclass. A value other than the three known kinds gives an empty
                        // map.
                        if (CadEmptyUtils.isEmpty(costObjectIdSet) || !costObjectIdSet.contains(Long.parseLong(token))) {
                            QFilter qFilter = new QFilter("id","=",Long.parseLong(token));
                            // Reads only allocclass. When no record is returned, the map stays
                            // empty and the operand matches no operator branch.
                            DynamicObject costDriverObject = QueryServiceHelper.queryOne("cad_costdriver", "allocclass",qFilter.toArray());
                            if (costDriverObject != null) {
                                String allocClass = costDriverObject.getString("allocclass");
                                typeMap = buildResultType(allocClass);
                            }
                        } else {
                            typeMap = buildResultType(COSTOBJECT);
                        }

                    } else {
                        // 如果不是成本动因（即是数字时），则赋值到Map(double类型精度会有损失)
                        if (isNumeric(token)) {
                            typeMap.put(DIGITAL, Double.parseDouble(token));
                        }
                    }
                }
                // The kind map and the data set are pushed together, keeping the stacks aligned.
                opTypeAndNumberStack.push(typeMap);
                opDsStack.push(diyCostDriverDs);
            }

        }

        // If exp holds no operator, or its last operator's operand types match no branch, opResult
        // is null and nothing is collected for the group.
        if (Objects.nonNull(opResult)) {
            // Each result row becomes one output row carrying org, costcenter, costobject,
            // material and value. manuorg is filled only in multi-factory mode; otherwise that
            // field is left unset.
            for (Row row : opResult) {
                RowX targetRow = new RowX(rowMeta.getFieldCount());
                targetRow.set(rowMeta.getFieldIndex("org"), row.get("org"));
                if (enableMulFactory) {
                    targetRow.set(rowMeta.getFieldIndex("manuorg"), row.get("manuorg"));
                }
                targetRow.set(rowMeta.getFieldIndex("costcenter"), row.get("costcenter"));
                targetRow.set(rowMeta.getFieldIndex("costobject"), row.get("costobject"));
                targetRow.set(rowMeta.getFieldIndex("material"), row.get("material"));
                // A null value is emitted as zero.
                targetRow.set(rowMeta.getFieldIndex("value"), row.getBigDecimal("value") == null ? BigDecimal.ZERO : row.getBigDecimal("value"));
                collector.collect(targetRow);
            }
        }
    }

    /**
     * 判断字符串是否是大于等于0的整数
     * @param str
     * @return
     */
    private boolean isInteger(String str) {
        // Blank input is rejected first because the pattern also matches an empty string.
        // Otherwise only strings of digits such as 0 or 123 pass; a sign or a decimal point fails.
        if (StringUtils.isBlank(str)) {
            return false;
        }
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**
     * 判断字符串是否是浮点型数字
     * @param str
     * @return
     */
    private boolean isNumeric(String str) {
        // For example, 12, -3 and 2.5 match. Blank input returns false before the pattern runs.
        if (StringUtils.isBlank(str)) {
            return false;
        }
        Pattern pattern = Pattern.compile("-?[0-9]+.?[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**
     * 判断两种成本对象类型是否一致
     * @param firstType
     * @param secondType
     * @return
     */
    private boolean isSameType(String firstType, String secondType) {
        // Blank kinds, which come from unrecognized operands, never match, not even each other.
        if (StringUtils.isAnyBlank(firstType, secondType)) {
            return false;
        }
        return StringUtils.equals(firstType, secondType);
    }

    /**
     * 返回运算结果类型
     * @param type
     * @return
     */
    private Map<String, Double> buildResultType(String type) {
        // Builds a one-entry map with value 0.0 for the three driver kinds. Any other string,
        // DIGITAL included, gives an empty map.
        Map<String, Double> resultType = new HashMap<>();
        switch (type) {
            case COSTCENTER:
                resultType.put(COSTCENTER, 0.0);
                break;
            case COSTOBJECT:
                resultType.put(COSTOBJECT, 0.0);
                break;
            case MATERIAL:
                resultType.put(MATERIAL, 0.0);
                break;
        }

        return resultType;
    }

    /**
     * 保存公式计算过程报告
     * @param opResult
     * @param operator 运算符
     * @param isNumeric
     */
    private void saveFormulaCalcReport (DataSet opResult, String operator, boolean isNumeric) {
        // Lines are written only when this flag is true; otherwise the method returns before
        // loading anything.
        boolean isDisableAllocCalcReport = (boolean) this.paramMap.get("isDisableAllocCalcReport");
        if (!isDisableAllocCalcReport) {
            return;
        }
        long allocCalcReportId = (long) this.paramMap.get("allocCalcReportId");
        // The report is loaded from the cache and new lines are appended to its entries, so each
        // call adds lines after the ones already there.
        DynamicObject reportEntity = BusinessDataServiceHelper.loadSingleFromCache(allocCalcReportId, "cad_alloccalcreport");
        DynamicObjectCollection entryEntity = reportEntity.getDynamicObjectCollection("entryentity");
        // Sequence numbers continue from the current line count. For example, with 5 existing
        // lines the next line gets seq 5.
        int seq = entryEntity.size();
        // Material results hold no cost object or cost center, and cost-center results no cost
        // object; their lines record 0 for these.
        DataSet reportDs = opResult.copy();
        for (String field : new String[] {"costobject", "costcenter"}) {
            if (!Arrays.asList(reportDs.getRowMeta().getFieldNames()).contains(field)) {
                reportDs = reportDs.addField("0L", field);
            }
        }
        // 去重
        for (Row row : reportDs.distinct()) {
            // Results of a number applied to a driver have no per-side columns. Each such row
            // gives one line with the row's own bill id, bill number, value and bill type.
            if (isNumeric) {
                DynamicObject entity = entryEntity.addNew();
                entity.set("costobject", row.getLong("costobject"));
                entity.set("benefcostcenter", row.getLong("costcenter"));
                entity.set("bizbillid", row.getLong("id"));
                entity.set("billnumber", row.getString("billno"));
                entity.set("allocvalue", row.getBigDecimal("value"));
                entity.set("billtypenum", row.getString("billtypenum"));
                entity.set("seq", seq++);
                continue;
            }
            // Join results carry both sides' ids. A null or 0 id is treated as no data on that
            // side, as for a left-join row without a match.
            Long firstId = row.getLong("firid");
            Long secondId = row.getLong("secid");
            boolean isFirstData = firstId != null && firstId != 0;
            boolean isSecondData = secondId != null && secondId != 0;
            boolean isInterSectData = isFirstData && isSecondData;
            // 两侧都有数据时，记录左侧数据、右侧数据及交集数据（拼接左右公式），其他情况只记录有数据侧的数据
            if (isFirstData && firstId != -1) {
                DynamicObject entity = entryEntity.addNew();
                entity.set("costobject", row.getLong("costobject"));
                entity.set("benefcostcenter", row.getLong("costcenter"));
                entity.set("bizbillid", firstId);
                entity.set("billnumber", row.getString("firbillno"));
                entity.set("allocvalue", row.getBigDecimal("firvalue"));
                entity.set("billtypenum", row.getString("firbilltypenum"));
                entity.set("seq", seq++);
            }
            if (isSecondData && secondId != -1) {
                DynamicObject entity = entryEntity.addNew();
                entity.set("costobject", row.getLong("costobject"));
                entity.set("benefcostcenter", row.getLong("costcenter"));
                entity.set("bizbillid", secondId);
                entity.set("billnumber", row.getString("secbillno"));
                entity.set("allocvalue", row.getBigDecimal("secvalue"));
                entity.set("billtypenum", row.getString("secbilltypenum"));
                entity.set("seq", seq++);
            }
            // When both sides have data, a line records the step as text of the form left value,
            // operator, right value, equals, result. dealScale formats each number.
            if (isInterSectData) {
                DynamicObject entity = entryEntity.addNew();
                entity.set("costobject", row.getLong("costobject"));
                entity.set("benefcostcenter", row.getLong("costcenter"));
                entity.set("allocvalue", row.getBigDecimal("value"));
                entity.set("calcresult", String.format("%s %s %s = %s",
                        dealScale(row.getBigDecimal("firvalue")), operator, dealScale(row.getBigDecimal("secvalue")),
                        dealScale(row.getBigDecimal("value"))));
                entity.set("seq", seq++);
            }
        }
        // The report entity is saved once per call, after all of its lines have been added.
        SaveServiceHelper.save(new DynamicObject[] {reportEntity});
    }

    /**
     * Formats report numbers. Null and any zero, such as 0.00, print as 0; other values print with
     * String.valueOf.
     */
    private String dealScale (BigDecimal value) {
        if (Objects.isNull(value) || BigDecimal.ZERO.compareTo(value) == 0) {
            return "0";
        } else {
            return String.valueOf(value);
        }
    }

    /**
     * Divides the left material set's firstvalue by a literal, which is concatenated into the SQL
     * as a double. A zero divisor sets every value to 0. For example, firstvalue 9 and 3.0 give 3.
     * No report lines are written.
     */
    private DataSet doDivideOnDigToMaterial (DataSet opDs, double opValue) {
        DataSet opResult;
        if (opValue != 0) {
            opResult = opDs.executeSql("select id,billno,org, manuorg, material,materialauxpty, firstvalue / " + opValue + " as value,billtypenum");
        } else {
            opResult = opDs.executeSql("select id,billno,org, manuorg, material,materialauxpty, 0 as value,billtypenum");
        }
        return opResult;
    }

    /**
     * The same division for cost-object rows. This variant also records each result row in the
     * calculation report as a numeric step.
     */
    private DataSet doDivideOnDigToCostObject (DataSet opDs, double opValue) {
        DataSet opResult;
        if (opValue != 0) {
            opResult = opDs.executeSql("select id,billno,org, manuorg, costcenter, costobject, material,materialauxpty, firstvalue / "
                    + opValue + " as value,billtypenum");
        } else {
            opResult = opDs.executeSql("select id,billno,org, manuorg, costcenter, costobject, material,materialauxpty, 0 as value,billtypenum");
        }
        saveFormulaCalcReport(opResult, "/", true);
        return opResult;
    }

    /**
     * Divides the left cost-center set's firstvalue by a literal, without report lines. A zero
     * divisor gives 0.
     */
    private DataSet doDivideOnDigToCostCenter (DataSet opDs, double opValue) {
        DataSet opResult;
        if (opValue != 0) {
            opResult = opDs.executeSql("select id,billno,org, manuorg, costcenter, benefcostcenter,firstvalue / " + opValue + " as value,billtypenum");
        } else {
            opResult = opDs.executeSql("select id,billno,org, manuorg, costcenter, benefcostcenter,0 as value,billtypenum");
        }
        return opResult;
    }

    /**
     * Scales cost-center rows by a literal. isReverse true means the set was the left operand,
     * whose value column was renamed to firstvalue. False means it was the right operand and still
     * holds value. For example, 2.0 and value 4 give 8.
     */
    private DataSet doMultiplyOnDigToCostCenter (DataSet opDs, double opValue, boolean isReverse) {
        String sql;
        if (isReverse) {
            sql = "select id,billno,org, manuorg, costcenter, benefcostcenter," + opValue + " * firstvalue as value,billtypenum";
        } else {
            sql = "select id,billno,org, manuorg, costcenter, benefcostcenter," + opValue + " * value as value,billtypenum";
        }
        return opDs.executeSql(sql);
    }

    /**
     * Cost-object variant. It also writes numeric report lines.
     */
    private DataSet doMultiplyOnDigToCostObject (DataSet opDs, double opValue, boolean isReverse) {
        String sql;
        if (isReverse) {
            sql = "select id,billno,org, manuorg, costcenter, costobject, material,materialauxpty," + opValue + " * firstvalue as value,billtypenum";
        } else {
            sql = "select id,billno,org, manuorg, costcenter, costobject, material,materialauxpty," + opValue + " * value as value,billtypenum";
        }
        DataSet opResult = opDs.executeSql(sql);
        saveFormulaCalcReport(opResult, "*", true);
        return opResult;
    }

    /**
     * Material variant. It writes no report lines.
     */
    private DataSet doMulOnDigToMaterial (DataSet opDs, double opValue, boolean isReverse) {
        String sql;
        if (isReverse) {
            sql = "select id,billno,org, manuorg, material,materialauxpty," + opValue + " * firstvalue as value,billtypenum";
        } else {
            sql = "select id,billno,org, manuorg, material,materialauxpty," + opValue + " * value as value,billtypenum";
        }
        return opDs.executeSql(sql);
    }

    /**
     * The inner join matches material and materialauxpty, plus manuorg in multi-factory mode, so
     * only keys present on both sides survive. Without multi-factory, manuorg is 0 in the output.
     */
    private DataSet doMultiplyOnMaterial (DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
        DataSet opResult;
        if (enableMulFactory) {
            opResult = firstDs.join(secondDs, JoinType.INNER)
                    .on("manuorg", "manuorg")
                    .on("material", "material")
                    .on("materialauxpty", "materialauxpty")
                    .select(new String[]{"org", "manuorg", "material", "materialauxpty", FIRST_MUL_VALUE,
                                    "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        } else {
            opResult = firstDs.join(secondDs, JoinType.INNER)
                    .on("material", "material")
                    .on("materialauxpty", "materialauxpty")
                    .select(new String[]{"org", "0L as manuorg", "material", "materialauxpty", FIRST_MUL_VALUE,
                                    "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        }
        // The report is written from the full join, while the per-side id, bill and value columns
        // still exist.
        saveFormulaCalcReport(opResult, "*", false);
        // Cuts the result down to the shared layout, with id -1 and empty bill fields marking it
        // as an intermediate result for later report calls. distinct removes duplicate rows.
        opResult = opResult.select("-1L as id,'' billno,org,manuorg,material,materialauxpty,value,'' billtypenum").distinct();
        return opResult;
    }

    /**
     * Cost objects match on costcenter and costObject, plus manuorg in multi-factory mode. Keys
     * found on only one side are dropped by the inner join.
     */
    private DataSet doMultiplyOnCostObject (DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
        DataSet opResult;
        if (enableMulFactory) {
            opResult = firstDs.join(secondDs, JoinType.INNER)
                    .on("manuorg", "manuorg")
                    .on("costcenter", "costcenter")
                    .on("costObject", "costObject")
                    .select(new String[]{"org", "manuorg", "costcenter", "costobject", "material", "materialauxpty", FIRST_MUL_VALUE,
                                    "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        } else {
            opResult = firstDs.join(secondDs, JoinType.INNER)
                    .on("costcenter", "costcenter")
                    .on("costObject", "costObject")
                    .select(new String[]{"org", "0L as manuorg", "costcenter", "costobject", "material", "materialauxpty", FIRST_MUL_VALUE,
                                    "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        }
        saveFormulaCalcReport(opResult, "*", false);
        opResult = opResult.select("-1L as id,'' billno,org,manuorg,costcenter,costobject,material,materialauxpty,value,'' billtypenum").distinct();
        return opResult;
    }

    /**
     * The left join keeps every left row. When the difference is null, as when no right row
     * matches, the left value is kept. For example, 10 with no match stays 10, and 10 minus 4
     * gives 6. Keys found only on the right are dropped.
     */
    private DataSet doSubtractOnMaterial (DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
        DataSet opResult;
        if (enableMulFactory) {
            opResult = firstDs.leftJoin(secondDs)
                    .on("manuorg", "manuorg")
                    .on("material", "material")
                    .on("materialauxpty", "materialauxpty")
                    .select(new String[]{"org", "manuorg", "material", "materialauxpty", "(case when (firstvalue - value) != null then (firstvalue - value) else firstvalue end) as value",
                                    "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        } else {
            opResult = firstDs.leftJoin(secondDs)
                    .on("material", "material")
                    .on("materialauxpty", "materialauxpty")
                    .select(new String[]{"org", "0L as manuorg", "material", "materialauxpty", "(case when (firstvalue - value) != null then (firstvalue - value) else firstvalue end) as value",
                                    "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        }
        saveFormulaCalcReport(opResult, "-", false);
        opResult = opResult.select("-1L as id,'' billno,org,manuorg,material,materialauxpty,value,'' billtypenum").distinct();
        return opResult;
    }

    /**
     * Cost-object subtraction keyed on costcenter and costObject, plus manuorg. Unmatched left
     * rows keep their own value.
     */
    private DataSet doSubtractOnCostObject (DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
        DataSet opResult;
        if (enableMulFactory) {
            opResult = firstDs.leftJoin(secondDs)
                    .on("manuorg", "manuorg")
                    .on("costcenter", "costcenter")
                    .on("costObject", "costObject")
                    .select(new String[]{"org", "manuorg", "costcenter", "costobject", "material", "materialauxpty", "(case when (firstvalue - value) != null then (firstvalue - value) else firstvalue end) as value",
                                    "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        } else {
            opResult = firstDs.leftJoin(secondDs)
                    .on("costcenter", "costcenter")
                    .on("costObject", "costObject")
                    .select(new String[]{"org", "0L as manuorg", "costcenter", "costobject", "material", "materialauxpty", "(case when (firstvalue - value) != null then (firstvalue - value) else firstvalue end) as value",
                                    "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        }
        saveFormulaCalcReport(opResult, "-", false);
        opResult = opResult.select("-1L as id,'' billno,org,manuorg,costcenter,costobject,material,materialauxpty,value,'' billtypenum").distinct();
        return opResult;
    }

    /**
     * Builds the sum from two left joins, right-to-left and left-to-right, and unions them so that
     * keys found on only one side are kept as well. Keys matched on both sides come out of each
     * join, and distinct removes rows that are exact duplicates.
     */
    private DataSet doAddOnMaterial (DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
        DataSet leftDs, rightDs;
        if (enableMulFactory) {
            // Here the right operand drives the join, so it supplies org and the keys for rows
            // that have no left match.
            leftDs = secondDs.leftJoin(firstDs)
                    .on("manuorg", "manuorg")
                    .on("material", "material")
                    .on("materialauxpty", "materialauxpty")
                    .select(new String[]{"org", "manuorg", "material", "materialauxpty", "firstvalue + value as value",
                                    "value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"},
                            new String[]{"firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"})
                    .finish();
            rightDs = firstDs.leftJoin(secondDs)
                    .on("manuorg", "manuorg")
                    .on("material", "material")
                    .on("materialauxpty", "materialauxpty")
                    .select(new String[]{"org", "manuorg", "material", "materialauxpty", "firstvalue + value as value",
                                    "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        } else {
            leftDs = secondDs.leftJoin(firstDs)
                    .on("material", "material")
                    .on("materialauxpty", "materialauxpty")
                    .select(new String[]{"org", "0L as manuorg", "material", "materialauxpty", "firstvalue + value as value",
                                    "value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"},
                            new String[]{"firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"})
                    .finish();
            rightDs = firstDs.leftJoin(secondDs)
                    .on("material", "material")
                    .on("materialauxpty", "materialauxpty")
                    .select(new String[]{"org", "0L as manuorg", "material", "materialauxpty", "firstvalue + value as value",
                                    "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        }
        // The report sees the union before it is cut down to the shared layout.
        DataSet opResult = DataSetUtils.union(leftDs, rightDs).distinct();
        saveFormulaCalcReport(opResult, "+", false);
        opResult = opResult.select("-1L as id,'' billno,org,manuorg,material,materialauxpty,value,'' billtypenum").distinct();
        return opResult;
    }

    /**
     * Cost-object addition with the same two-way left join and union, keyed on costcenter and
     * costObject, plus manuorg in multi-factory mode.
     */
    private DataSet doAddOnCostObject (DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
        DataSet leftDs, rightDs;
        if (enableMulFactory) {
            // 此处 firvalue 实际上是右侧的值，secvalue是左侧的值，be careful！！！
            leftDs = secondDs.leftJoin(firstDs)
                    .on("manuorg", "manuorg")
                    .on("costcenter", "costcenter")
                    .on("costObject", "costObject")
                    .select(new String[]{"org", "manuorg", "costcenter", "costobject", "material", "materialauxpty",
                                    "firstvalue + value as value", "value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"},
                            new String[]{"firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"})
                    .finish();
            rightDs = firstDs.leftJoin(secondDs)
                    .on("manuorg", "manuorg")
                    .on("costcenter", "costcenter")
                    .on("costObject", "costObject")
                    .select(new String[]{"org", "manuorg", "costcenter", "costobject", "material", "materialauxpty",
                                    "firstvalue + value as value", "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        } else {
            // 此处 firvalue 实际上是右侧的值，secvalue是左侧的值，be careful！！！
            leftDs = secondDs.leftJoin(firstDs)
                    .on("costcenter", "costcenter")
                    .on("costObject", "costObject")
                    .select(new String[]{"org", "0L as manuorg", "costcenter", "costobject", "material", "materialauxpty",
                                    "firstvalue + value as value", "value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"},
                            new String[]{"firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"})
                    .finish();
            rightDs = firstDs.leftJoin(secondDs)
                    .on("costcenter", "costcenter")
                    .on("costObject", "costObject")
                    .select(new String[]{"org", "0L as manuorg", "costcenter", "costobject", "material", "materialauxpty",
                                    "firstvalue + value as value", "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        }
        // Combined rows go to the report before being reduced to the shared cost-object layout
        // with id -1.
        DataSet opResult = DataSetUtils.union(leftDs, rightDs).distinct();
        saveFormulaCalcReport(opResult, "+", false);
        opResult = opResult.select("-1L as id,'' billno,org,manuorg,costcenter,costobject,material,materialauxpty,value,'' billtypenum").distinct();
        return opResult;
    }

    /**
     * Multiplies cost-object rows by material rows matched on material and materialauxpty, plus
     * manuorg. The cost object's costcenter and costobject are kept. The join expects the cost
     * object in firstvalue and the material in value; isReverse true swaps the two columns when
     * the material was the left operand.
     */
    private DataSet doMulOnCostObjectToMaterial (DataSet firstDs, DataSet secondDs, boolean enableMulFactory, boolean isReverse) {
        // A null product gives 0.
        String value = "(case when (value * firstvalue) != null then (value * firstvalue) else 0 end) as value";
        if (isReverse) {
            firstDs = firstDs.select("id,billno,org,manuorg,costcenter,costobject,material,materialauxpty,value as firstvalue,billtypenum");
            secondDs = secondDs.select("id,billno,org,manuorg,material,materialauxpty,firstvalue as value,billtypenum");
        }
        DataSet opResult;
        if (enableMulFactory) {
            opResult = firstDs.join(secondDs, JoinType.INNER)
                    .on("manuorg", "manuorg")
                    .on("material", "material")
                    .on("materialauxpty", "materialauxpty")
                    .select(new String[]{"org", "manuorg", "costcenter", "costobject", "material", "materialauxpty", value,
                                    "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        } else {
            opResult = firstDs.join(secondDs, JoinType.INNER)
                    .on("material", "material")
                    .on("materialauxpty", "materialauxpty")
                    .select(new String[]{"org", "0L as manuorg", "costcenter", "costobject", "material", "materialauxpty", value,
                                    "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        }
        saveFormulaCalcReport(opResult, "*", false);
        opResult = opResult.select("-1L as id,'' billno,org,manuorg,costcenter,costobject,material,materialauxpty,value,'' billtypenum").distinct();
        return opResult;
    }

    /**
     * Multiplies cost-object rows by cost-center rows where the cost object's costcenter equals
     * the cost-center row's benefcostcenter. For example, a cost object under center 7 with
     * firstvalue 3 and a center row with benefcostcenter 7 and value 2 give 6.
     */
    private DataSet doMulOnCostObjectToCenter (DataSet firstDs, DataSet secondDs, boolean isReverse, boolean enableMulFactory) {
        String value = "(case when (value * firstvalue) != null then (value * firstvalue) else 0 end) as value";
        // When the cost center was the left operand, the two sets swap which of them holds
        // firstvalue, so the cost object always supplies firstvalue.
        if (isReverse) {
            firstDs = firstDs.executeSql("select id,billno,org,manuorg,costcenter,costobject,material,materialauxpty,value as firstvalue,billtypenum");
            secondDs = secondDs.executeSql("select id,billno,org,manuorg,costcenter,benefcostcenter,firstvalue as value,billtypenum");
        }
        DataSet opResult;
        if (enableMulFactory) {
            opResult = firstDs.join(secondDs, JoinType.INNER)
                    .on("manuorg", "manuorg")
                    .on("costcenter", "benefcostcenter")
                    .select(new String[]{"org", "manuorg", "costcenter", "costobject", "material", "materialauxpty",
                                    "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno", value},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        } else {
            opResult = firstDs.join(secondDs, JoinType.INNER)
                    .on("costcenter", "benefcostcenter")
                    .select(new String[]{"org", "0L as manuorg", "costcenter", "costobject", "material", "materialauxpty",
                                    "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno", value},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        }
        saveFormulaCalcReport(opResult, "*", false);
        opResult = opResult.select("-1L as id,'' billno,org,manuorg,costcenter,costobject,material,materialauxpty,value,'' billtypenum").distinct();
        return opResult;
    }

    /**
     * Divides by multiplying with the divisor's reciprocals. With isReverse false (cost object
     * over material), the material values become 1/value. With isReverse true (material over cost
     * object), the cost object values become reciprocals and the multiplication helper then swaps
     * the value columns. For example, 12 over 4 gives 12 * 0.25 = 3.
     */
    private DataSet doDivOnCostObjectToMaterial (DataSet firstDs, DataSet secondDs, boolean isReverse, boolean enableMulFactory) {
        if (isReverse) {
            firstDs = firstDs.executeSql("select id,billno,org,manuorg,costcenter,costobject,material,materialauxpty," + DIV_VALUE + ",billtypenum");
        } else {
            secondDs = secondDs.executeSql("select id,billno,org,manuorg,material,materialauxpty," + DIV_VALUE + ",billtypenum");
        }
        return doMulOnCostObjectToMaterial(firstDs, secondDs, enableMulFactory, isReverse);
    }

    /**
     * Cost object over cost center: the cost center's values become reciprocals, and the product
     * is taken without a column swap.
     */
    private DataSet doDivOnCostObjectToCenter (DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
        secondDs = secondDs.executeSql("select id,billno,org,manuorg,costcenter,benefcostcenter," + DIV_VALUE + ",billtypenum");
        return doMulOnCostObjectToCenter(firstDs, secondDs, false, enableMulFactory);
    }

    /**
     * Cost center over cost object: the cost object's values become reciprocals. The product
     * helper then swaps columns, because the cost center holds firstvalue.
     */
    private DataSet doDivOnCostCenterToObject (DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
        secondDs = secondDs.executeSql("select id,billno,org,manuorg,costcenter,costobject,material,materialauxpty," + DIV_VALUE + ",billtypenum");
        return doMulOnCostObjectToCenter(secondDs, firstDs, true, enableMulFactory);
    }

    /**
     * The inner join matches material keys, and value is firstvalue / value, with 0 for a zero
     * divisor or a null quotient. Keys found on only one side are dropped.
     */
    private DataSet doDivideOnMaterial (DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
        DataSet opResult;
        if (enableMulFactory) {
            opResult = firstDs.join(secondDs, JoinType.INNER)
                    .on("manuorg", "manuorg")
                    .on("material", "material")
                    .on("materialauxpty", "materialauxpty")
                    .select(new String[]{"org", "manuorg", "material", "materialauxpty", FIRST_DIV_VALUE,
                                    "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        } else {
            opResult = firstDs.join(secondDs, JoinType.INNER)
                    .on("material", "material")
                    .on("materialauxpty", "materialauxpty")
                    .select(new String[]{"org", "0L as manuorg", "material", "materialauxpty", FIRST_DIV_VALUE,
                                    "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        }
        saveFormulaCalcReport(opResult, "/", false);
        opResult = opResult.select("-1L as id,'' billno,org,manuorg,material,materialauxpty,value,'' billtypenum").distinct();
        return opResult;
    }

    /**
     * Cost-object division keyed on costcenter and costObject, plus manuorg. A zero divisor gives
     * 0.
     */
    private DataSet doDivideOnCostObject (DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
        DataSet opResult;
        if (enableMulFactory) {
            opResult = firstDs.join(secondDs, JoinType.INNER)
                    .on("manuorg", "manuorg")
                    .on("costcenter", "costcenter")
                    .on("costObject", "costObject")
                    .select(new String[]{"org", "manuorg", "costcenter", "costobject", "material", "materialauxpty", FIRST_DIV_VALUE,
                                    "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        } else {
            opResult = firstDs.join(secondDs, JoinType.INNER)
                    .on("costcenter", "costcenter")
                    .on("costObject", "costObject")
                    .select(new String[]{"org", "0L as manuorg", "costcenter", "costobject", "material", "materialauxpty", FIRST_DIV_VALUE,
                                    "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        }
        saveFormulaCalcReport(opResult, "/", false);
        opResult = opResult.select("-1L as id,'' billno,org,manuorg,costcenter,costobject,material,materialauxpty,value,'' billtypenum").distinct();
        return opResult;
    }

    /**
     * Cost-center rows match on costcenter and benefcostcenter, plus manuorg. Unmatched left rows
     * keep their value.
     */
    private DataSet doSubtractOnCostCenter (DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
        DataSet opResult;
        if (enableMulFactory) {
            opResult = firstDs.leftJoin(secondDs)
                    .on("manuorg", "manuorg")
                    .on("costcenter", "costcenter")
                    .on("benefcostcenter", "benefcostcenter")
                    .select(new String[]{"org", "manuorg", "costcenter", "benefcostcenter", "(case when (firstvalue - value) != null then (firstvalue - value) else firstvalue end) as value",
                                    "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        } else {
            opResult = firstDs.leftJoin(secondDs)
                    .on("costcenter", "costcenter")
                    .on("benefcostcenter", "benefcostcenter")
                    .select(new String[]{"org", "0L as manuorg", "costcenter", "benefcostcenter", "(case when (firstvalue - value) != null then (firstvalue - value) else firstvalue end) as value",
                                    "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        }
        saveFormulaCalcReport(opResult, "-", false);
        // Cost-center results keep benefcostcenter rather than costobject, so a later cost-object
        // multiplication or division can still join on it.
        opResult = opResult.select("-1L as id,'' billno,org,manuorg,costcenter,benefcostcenter,value,'' billtypenum").distinct();
        return opResult;
    }

    /**
     * The same two-way left join and union as the other additions, keyed on costcenter and
     * benefcostcenter, plus manuorg in multi-factory mode.
     */
    private DataSet doAddOnCostCenter (DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
        DataSet leftDs, rightDs;
        if (enableMulFactory) {
            leftDs = secondDs.leftJoin(firstDs)
                    .on("manuorg", "manuorg")
                    .on("costcenter", "costcenter")
                    .on("benefcostcenter", "benefcostcenter")
                    .select(new String[]{"org", "manuorg", "costcenter", "benefcostcenter", "firstvalue + value  as value",
                                    "value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"},
                            new String[]{"firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"})
                    .finish();
            rightDs = firstDs.leftJoin(secondDs)
                    .on("manuorg", "manuorg")
                    .on("costcenter", "costcenter")
                    .on("benefcostcenter", "benefcostcenter")
                    .select(new String[]{"org", "manuorg", "costcenter", "benefcostcenter", "firstvalue + value as value",
                                    "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        } else {
            leftDs = secondDs.leftJoin(firstDs)
                    .on("costcenter", "costcenter")
                    .on("benefcostcenter", "benefcostcenter")
                    .select(new String[]{"org", "0L as manuorg", "costcenter", "benefcostcenter", "firstvalue + value  as value",
                                    "value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"},
                            new String[]{"firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"})
                    .finish();
            rightDs = firstDs.leftJoin(secondDs)
                    .on("costcenter", "costcenter")
                    .on("benefcostcenter", "benefcostcenter")
                    .select(new String[]{"org", "0L as manuorg", "costcenter", "benefcostcenter", "firstvalue + value as value",
                                    "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        }
        DataSet opResult = DataSetUtils.union(leftDs, rightDs).distinct();
        saveFormulaCalcReport(opResult, "+", false);
        opResult = opResult.select("-1L as id,'' billno,org,manuorg,costcenter,benefcostcenter,value,'' billtypenum").distinct();
        return opResult;
    }

    /**
     * The inner join keeps only cost-center keys present on both sides. A null product becomes 0.
     */
    private DataSet doMultiplyOnCostCenter (DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
        DataSet opResult;
        if (enableMulFactory) {
            opResult = firstDs.join(secondDs, JoinType.INNER)
                    .on("manuorg", "manuorg")
                    .on("costcenter", "costcenter")
                    .on("benefcostcenter", "benefcostcenter")
                    .select(new String[]{"org", "manuorg", "costcenter", "benefcostcenter", FIRST_MUL_VALUE,
                                    "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        } else {
            opResult = firstDs.join(secondDs, JoinType.INNER)
                    .on("costcenter", "costcenter")
                    .on("benefcostcenter", "benefcostcenter")
                    .select(new String[]{"org", "0L as manuorg", "costcenter", "benefcostcenter", FIRST_MUL_VALUE,
                                    "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        }
        saveFormulaCalcReport(opResult, "*", false);
        opResult = opResult.select("-1L as id,'' billno,org,manuorg,costcenter,benefcostcenter,value,'' billtypenum").distinct();
        return opResult;
    }

    /**
     * The inner join keeps only cost-center keys present on both sides. A zero divisor or a null
     * quotient gives 0.
     */
    private DataSet doDivideOnCostCenter (DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
        DataSet opResult;
        if (enableMulFactory) {
            opResult = firstDs.join(secondDs, JoinType.INNER)
                    .on("manuorg", "manuorg")
                    .on("costcenter", "costcenter")
                    .on("benefcostcenter", "benefcostcenter")
                    .select(new String[]{"org", "manuorg", "costcenter", "benefcostcenter", FIRST_DIV_VALUE,
                                    "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        } else {
            opResult = firstDs.join(secondDs, JoinType.INNER)
                    .on("costcenter", "costcenter")
                    .on("benefcostcenter", "benefcostcenter")
                    .select(new String[]{"org", "0L as manuorg", "costcenter", "benefcostcenter", FIRST_DIV_VALUE,
                                    "firstvalue as firvalue", "id as firid", "billtypenum as firbilltypenum", "billno as firbillno"},
                            new String[]{"value as secvalue", "id as secid", "billtypenum as secbilltypenum", "billno as secbillno"})
                    .finish();
        }
        saveFormulaCalcReport(opResult, "/", false);
        opResult = opResult.select("-1L as id,'' billno,org,manuorg,costcenter,benefcostcenter,value,'' billtypenum").distinct();
        return opResult;
    }
}
