package kd.macc.cad.common.utils;

import kd.bos.algo.DataSet;

public class DataSetUtils {

    // Union by column name: b is reselected to a's columns, so the result keeps a's layout.
    public static DataSet union(DataSet a, DataSet b) {
        return a.union(b.select(a.getRowMeta().getFieldNames()));
    }
}
