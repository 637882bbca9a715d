package kd.macc.cad.algox.utils;

import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

import org.apache.commons.lang3.StringUtils;

public class CadDataSetXLogUtil {

    /**
     * Hands the rows of ds whose colName column equals colVal (every row when ds has no such
     * column) to the handler, under the title and a line of column names. Nothing is done without
     * a column name. A copy is read, so ds stays usable.
     */
    public static void logDataSet(DataSet ds, String colName, String colVal, String title, IInfoMsgHandler msgHandler) {
        if (StringUtils.isBlank(colName)) {
            return;
        }
        DataSet copy = ds.copy();
        int index = copy.getRowMeta().getFieldIndex(colName.trim());
        StringBuilder sb = new StringBuilder(title).append('\n').append(String.join(",", copy.getRowMeta().getFieldNames())).append('\n');
        for (Row row : copy) {
            if (index < 0 || StringUtils.equals(Objects.toString(row.get(index), null), StringUtils.trim(colVal))) {
                for (int i = 0; i < copy.getRowMeta().getFieldCount(); i++) {
                    sb.append(i == 0 ? "" : ",").append(row.get(i));
                }
                sb.append('\n');
            }
        }
        msgHandler.dealInfoMsg(sb.toString());
    }
}
