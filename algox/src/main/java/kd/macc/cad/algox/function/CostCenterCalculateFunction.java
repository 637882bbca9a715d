package kd.macc.cad.algox.function;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.utils.DatSetXUtils;

/**
 * Cost-center twin of CostObjectCalculateFunction: evaluates the postfix formula "exp" for one
 * sending cost center over its component drivers' values per beneficiary cost center, and per
 * manufacturing org when "enableMulFactory" is true. Emits rows in the input layout.
 */
public class CostCenterCalculateFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    private static final String OPERATOR = "+-*/";
    private static final String[] KEYS = {"org", "manuorg", "costcenter", "benefcostcenter"};
    /**
     * Values of a joined pair: an unmatched subtrahend keeps firstvalue, a null product gives 0
     * and a zero divisor gives 0.
     */
    private static final Map<String, String> JOIN_VALUE = Map.of(
            "-", "(case when (firstvalue - value) != null then (firstvalue - value) else firstvalue end) as value",
            "*", "(case when (firstvalue * value) != null then (firstvalue * value) else 0 end) as value",
            "/", "(case when value != 0 and (firstvalue / value) != null then (firstvalue / value) else 0 end) as value");

    private RowMeta rowMeta;
    private Map<String, Object> paramMap;

    public CostCenterCalculateFunction(RowMeta rowMeta, Map<String, Object> param) {
        this.rowMeta = rowMeta;
        this.paramMap = param;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        DataSet ds = DatSetXUtils.getDsFromAlgoxRows(rows, null, this.rowMeta);
        String operandFields = (boolean) this.paramMap.get("enableMulFactory")
                ? "org,manuorg,costcenter,benefcostcenter,value" : "org,0L as manuorg,costcenter,benefcostcenter,value";
        // Each operand is a DataSet of driver values, one row per key, or a BigDecimal constant. An
        // all-digit token naming a cost driver takes that driver's rows; any other token is a number.
        Stack<Object> operands = new Stack<>();
        for (String token : (List<String>) this.paramMap.get("exp")) {
            if (token.length() == 1 && OPERATOR.contains(token)) {
                Object second = operands.pop();
                operands.push(calculate(operands.pop(), token, second));
            } else if (token.chars().allMatch(Character::isDigit) && QueryServiceHelper.exists("cad_costdriver", Long.parseLong(token))) {
                operands.push(ds.copy().filter("costdriver = " + token).select(operandFields).groupBy(KEYS).sum("value").finish());
            } else {
                operands.push(new BigDecimal(token));
            }
        }
        if (!(operands.peek() instanceof DataSet)) {
            return;
        }
        for (Row row : (DataSet) operands.pop()) {
            RowX targetRow = new RowX(this.rowMeta.getFieldCount());
            for (String key : KEYS) {
                targetRow.set(this.rowMeta.getFieldIndex(key), row.get(key));
            }
            BigDecimal value = row.getBigDecimal("value");
            targetRow.set(this.rowMeta.getFieldIndex("value"), value == null ? BigDecimal.ZERO : value);
            collector.collect(targetRow);
        }
    }

    private Object calculate(Object first, String operator, Object second) {
        if (first instanceof BigDecimal && second instanceof BigDecimal) {
            BigDecimal left = (BigDecimal) first;
            BigDecimal right = (BigDecimal) second;
            switch (operator) {
                case "+":
                    return left.add(right);
                case "-":
                    return left.subtract(right);
                case "*":
                    return left.multiply(right);
                default:
                    return right.signum() == 0 ? BigDecimal.ZERO : left.divide(right, MathContext.DECIMAL128);
            }
        }
        // A constant applies to every row; dividing by a zero constant or a zero value gives 0.
        if (first instanceof BigDecimal || second instanceof BigDecimal) {
            boolean constantFirst = first instanceof BigDecimal;
            BigDecimal constant = (BigDecimal) (constantFirst ? first : second);
            String number = "(" + constant.toPlainString() + ")";
            String value = constantFirst ? number + operator + "value" : "value" + operator + number;
            if ("/".equals(operator)) {
                value = constantFirst ? "case when value != 0 then " + value + " else 0 end"
                        : constant.signum() == 0 ? "0" : value;
            }
            return ((DataSet) (constantFirst ? second : first)).select(String.join(",", KEYS) + "," + value + " as value");
        }
        DataSet firstDs = (DataSet) first;
        DataSet secondDs = (DataSet) second;
        // Addition keeps the keys of either side and adds values of keys found on both.
        if ("+".equals(operator)) {
            return firstDs.union(secondDs).groupBy(KEYS).sum("value").finish();
        }
        firstDs = firstDs.select(String.join(",", KEYS) + ",value as firstvalue");
        return ("-".equals(operator) ? firstDs.leftJoin(secondDs) : firstDs.join(secondDs, JoinType.INNER))
                .on("manuorg", "manuorg").on("costcenter", "costcenter").on("benefcostcenter", "benefcostcenter")
                .select(new String[]{"org", "manuorg", "costcenter", "benefcostcenter", JOIN_VALUE.get(operator)}, new String[0])
                .finish();
    }
}
