/*
 * Builds one internal cost-center collection document per group of fee rows, for use as a
 * GroupReduceFunction. reduce sums the group's amounts. If the total is zero, it emits nothing and
 * only marks the group's feebill source bills as referenced through a batch SQL update. Otherwise
 * it emits one row holding 1 and saves a new cad_mfgfeeallocco document built by getDynObjFromRow
 * from the first row's header fields. That document gets one summary line per source-code and
 * expense-item pair and one detail line per input row. rowMeta supplies every field index, and
 * paramMap must carry isMergeBill and appnum.
 */
package kd.macc.cad.algox.mfgfee.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.ScaAllocEnum;

import org.apache.commons.lang.StringUtils;

/**
 * 成本归集-生成内部成本中心记录规则
 *
 */
public class MfgFeeInnerCostcenterImporterFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    private static final Log LOG = LogFactory.getLog(MfgFeeInnerCostcenterImporterFunction.class);

    /**
     * The %s is replaced by the entity's table alias at run time, and the two positional
     * parameters are the flag value and the bill id.
     */
    private static final String MFG_REFER_UPDATE_SQL = "update %s set freferidentity=? where fid = ?";

    /**
     * Layout of the incoming rows. Every field is looked up by name, so the input must contain
     * type, id, expenseitem, totalamount, org, costcenter, costobject, material and the other
     * header fields read below.
     */
    private RowMeta rowMeta = null;
    private Map<String, Object> paramMap = null;

    /**
     * Output layout of a single integer column. reduce emits the value 1 once per saved document,
     * so downstream steps can count the documents created.
     */
    public static RowMeta targetRowMeta = new RowMeta(new Field[]{new Field("row", DataType.IntegerType)});

    public MfgFeeInnerCostcenterImporterFunction(RowMeta rowMeta, Map<String, Object> param) {
        this.rowMeta = rowMeta;
        this.paramMap = param;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return targetRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {

        BigDecimal sum = BigDecimal.ZERO;
        // Ids of feebill rows only. They are used only when the group total is zero.
        Set<Long> colids = new HashSet<>(16);
        RowX firstRow = null;
        List<Object[]> expArrList = new ArrayList<>();
        // Sums amounts per "sourceCode@expenseitem" key. For example, two feebill rows for expense
        // item 7 with amounts 10 and 5 both map to "A@7", which holds 15.
        Map<String, BigDecimal> expAmtMap = new HashMap<>();
        DynamicObject dynObj = null;


        for (RowX row : rows) {
            if (firstRow == null) {
                firstRow = row;
            }
            Object[] expArr = new Object[4];
            String type = row.getString(this.rowMeta.getFieldIndex("type"));
            Long id = row.getLong(this.rowMeta.getFieldIndex("id"));
            Long expenseitem = row.getLong(this.rowMeta.getFieldIndex("expenseitem"));
            BigDecimal totalamount = row.getBigDecimal(this.rowMeta.getFieldIndex("totalamount"));
            String colSrcType = null;

            // Collection source code used in the summary key: feebill is A, nonprod is C, aux is
            // D, and any other type, including basic, is E.
            if ("feebill".equals(type)) {
                colSrcType = "A";
            } else if ("nonprod".equals(type)) {
                colSrcType = "C";
            } else if ("aux".equals(type)) {
                colSrcType = "D";
            } else {
                colSrcType = "E";
            }
            String key = String.format("%s@%s", new Object[]{colSrcType, expenseitem});
            if (expAmtMap.containsKey(key)) {
                expAmtMap.put(key, expAmtMap.get(key).add(totalamount));
            } else {
                expAmtMap.put(key, totalamount);
            }


            // Per-row source type stored on the detail line, which uses its own mapping: feebill
            // is A, nonprod is B, aux is C, basic is D, and any other type is E.
            switch (type) {
                case "feebill":
                    colids.add(id);
                    expArr[2] = "A";
                    break;
                case "nonprod":
                    expArr[2] = "B";
                    break;
                case "aux":
                    expArr[2] = "C";
                    break;
                default:
                    if (StringUtils.equals(type, "basic")) {
                        expArr[2] = "D";
                    } else {
                        expArr[2] = "E";
                    }
                    break;
            }

            // Slot order is expense item, amount, source type, source id. getDynObjFromRow reads
            // the slots back in this order.
            expArr[0] = expenseitem;
            expArr[1] = totalamount;
            expArr[3] = id;

            sum = sum.add(totalamount);
            expArrList.add(expArr);
        }

        // compareTo ignores scale, so 0.00 also counts as zero. An empty group, or amounts that
        // cancel out such as 10 and -10, creates no document and emits no row.
        if (BigDecimal.ZERO.compareTo(sum) == 0) {
            updateMfgFeeBillReferIndentity(colids, "cad_mfgfeebill");
            return;
        }
        // Each saved document adds exactly one row holding 1 to the result.
        RowX colRow = new RowX(1);
        colRow.set(0, 1);
        collector.collect(colRow);
        dynObj = getDynObjFromRow(firstRow, sum, expArrList, expAmtMap);
        // firstRow is set at this point, because a non-zero sum needs at least one row.
        if (firstRow != null) {
            LOG.info(String.format(ResManager.loadKDString("成本中心：%s,归集金额：%s", "MfgFeeInnerCostcenterImporterFunction_0", "macc-cad-algox", new Object[0]), //$NON-NLS-1$
                    firstRow.getLong(this.rowMeta.getFieldIndex("costcenter")), sum)); //$NON-NLS-1$
        }
        SaveServiceHelper.save(new DynamicObject[]{dynObj});
    }

    /**
     * Does nothing for null or empty ids. Otherwise it sets freferidentity to '1' for every id in
     * one batch on the cal route.
     */
    protected void updateMfgFeeBillReferIndentity(Set<Long> billIds, String entityType) {
        if (billIds == null || billIds.isEmpty()) {
            return;
        } else {
            // The table alias comes from the entity metadata, so the SQL targets the physical
            // table behind entityType.
            MainEntityType mt = EntityMetadataCache.getDataEntityType(entityType);
            List<Object[]> paramsList = new ArrayList<>(billIds.size());
            for (Long id : billIds) {
                SqlParameter[] params = new SqlParameter[2];
                params[0] = new SqlParameter("freferidentity", java.sql.Types.CHAR, '1');
                params[1] = new SqlParameter("fid", java.sql.Types.BIGINT, id);
                paramsList.add(params);
            }
            String sql = String.format(MFG_REFER_UPDATE_SQL, new Object[]{mt.getAlias()});
            DB.executeBatch(new DBRoute("cal"), sql, paramsList);
        }
    }


    /**
     * Fills a new cad_mfgfeeallocco document from the group's first row and the collected amounts
     * but does not save it. reduce saves it.
     */
    private DynamicObject getDynObjFromRow(RowX row, BigDecimal amount, List<Object[]> expArrList, Map<String, BigDecimal> expAmtMap) {
        Date date = TimeServiceHelper.now();
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        DynamicObject innerCSDyn = BusinessDataServiceHelper.newDynamicObject("cad_mfgfeeallocco");
        Long orgId = row.getLong(this.rowMeta.getFieldIndex("org"));
        // Asks the coding rule for one number scoped to the row's org. If no number comes back, a
        // generated string id becomes the bill number.
        String[] batchNumber = CodeRuleServiceHelper.getBatchNumber(
                "cad_mfgfeeallocco",
                innerCSDyn, orgId.toString(), 1);
        if (batchNumber != null && batchNumber.length > 0) {
            innerCSDyn.set("billno", batchNumber[0]);
        } else {
            innerCSDyn.set("billno", ID.genStringId());
        }

        innerCSDyn.set("org", orgId);
        innerCSDyn.set("costaccount", row.getLong(this.rowMeta.getFieldIndex("costaccount")));
        innerCSDyn.set("manuorg", row.getLong(this.rowMeta.getFieldIndex("manuorg")));
        innerCSDyn.set("period", row.getLong(this.rowMeta.getFieldIndex("period")));
        innerCSDyn.set("allocmold", "D");// 按内部收益中心归集
        innerCSDyn.set("productgroup", row.getLong(this.rowMeta.getFieldIndex("productgroup")));
        innerCSDyn.set("benefcostcenter", row.getLong(this.rowMeta.getFieldIndex("costcenter")));
        innerCSDyn.set("currency", row.getLong(this.rowMeta.getFieldIndex("currency")));
        innerCSDyn.set("costdriver", row.getLong(this.rowMeta.getFieldIndex("costdriver")));
        innerCSDyn.set("element", row.getLong(this.rowMeta.getFieldIndex("element")));
        innerCSDyn.set("subelement", row.getLong(this.rowMeta.getFieldIndex("subelement")));
        // isMergeBill must be present as a Boolean in paramMap. When it is false, the header
        // expense item is taken from the first row only.
        boolean isMergeBill = (Boolean) paramMap.get("isMergeBill");
        if (!isMergeBill) {
            innerCSDyn.set("allocexpenseitem", row.getLong(this.rowMeta.getFieldIndex("expenseitem")));// 费用项目
        }
        innerCSDyn.set("amount", amount);

        DynamicObjectCollection comexpentry;
        DynamicObject obj;
        String key;
        String[] vals;
        int i = 0;
        comexpentry = innerCSDyn.getDynamicObjectCollection("comexpentry");
        i = 0;
        // Each summary key becomes one line. Splitting on "@" recovers the source code and the
        // expense item. The seq numbers follow HashMap iteration order, not input order.
        for (Map.Entry<String, BigDecimal> entry : expAmtMap.entrySet()) {
            obj = comexpentry.addNew();
            key = entry.getKey();
            vals = key.split("@");
            obj.set("seq", ++i);
            obj.set("srcexpenseitem", Long.valueOf(vals[1]));
            obj.set("srcamt", entry.getValue());
            obj.set("colsrctype", vals[0]);
        }

        DynamicObjectCollection srcexpentry = innerCSDyn.getDynamicObjectCollection("srcexpentry");
        i = 0;
        // One detail line per input row, in the order the rows arrived, so seq 1 is the first row.
        for (Object[] expArr : expArrList) {
            DynamicObject dynObj = srcexpentry.addNew();
            dynObj.set("seq", ++i);
            dynObj.set("expenseitem", expArr[0]);
            dynObj.set("colamt", expArr[1]);
            dynObj.set("srctype", expArr[2]);
            dynObj.set("expbillid", expArr[3]);
        }

        Long costobjectId = row.getLong(this.rowMeta.getFieldIndex("costobject"));
        Long materialId = row.getLong(this.rowMeta.getFieldIndex("material"));
        // 直接核算处理
        if (costobjectId != null && costobjectId > 0) {
            DynamicObjectCollection entryentity = innerCSDyn.getDynamicObjectCollection("entryentity");
            obj = entryentity.addNew();
            obj.set("seq", 1);
            obj.set("material", materialId);
            obj.set("costobject", costobjectId);
            obj.set("allocamt", amount);
            String outSourceType = row.getString(this.rowMeta.getFieldIndex("outsourcetype"));
            // A non-blank outsourcetype on the row is copied as is. When it is blank, a true
            // isoutsource sets C, and otherwise the field is left unset.
            if (StringUtils.isBlank(outSourceType)) {
                Boolean isOutSource = row.getBoolean(this.rowMeta.getFieldIndex("isoutsource"));
                if (isOutSource) {
                    obj.set("outsourcetype", "C");
                }
            } else {
                obj.set("outsourcetype", outSourceType);
            }
            innerCSDyn.set("billstatus", "A");
            innerCSDyn.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());// 已核算
            innerCSDyn.set("createtime", date);
            innerCSDyn.set("creator_id", userId);
            innerCSDyn.set("alloctype", "1");// 直接核算
            innerCSDyn.set("allocor", userId);
            innerCSDyn.set("alloctime", date);
            innerCSDyn.set("auditor", userId);
            innerCSDyn.set("auditdate", date);
            innerCSDyn.set("directalloc", true);// 直接核算边框标识为true
            innerCSDyn.set("costdriver", 0L);
        } else {
            // Without a cost object, the document is saved unallocated with only the creation
            // fields filled, to be allocated later.
            innerCSDyn.set("billstatus", "A");
            innerCSDyn.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue());// 未核算
            innerCSDyn.set("createtime", date);
            innerCSDyn.set("creator_id", userId);
        }
        // appnum is copied from the caller's parameters onto every document.
        innerCSDyn.set("appnum", paramMap.get("appnum"));

        return innerCSDyn;
    }
}
