package kd.macc.cad.algox.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

public class DatSetXUtils {

    /**
     * Materialises the rows of one reduce group as a DataSet laid out as rowMeta. algoKey names
     * the DataSet; null uses this class's name.
     */
    public static DataSet getDsFromAlgoxRows(Iterable<RowX> rows, String algoKey, RowMeta rowMeta) {
        List<Object[]> values = new ArrayList<>(16);
        int count = rowMeta.getFieldCount();
        for (RowX row : rows) {
            Object[] value = new Object[count];
            for (int i = 0; i < count; i++) {
                value[i] = row.get(i);
            }
            values.add(value);
        }
        return Algo.create(algoKey == null ? DatSetXUtils.class.getName() : algoKey).createDataSet(values.iterator(), rowMeta);
    }
}
