// Stand-in for the host platform: queries of entity data as DataSets or flat rows (by alias).
package kd.bos.servicehelper;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.Orm;
import kd.bos.orm.query.QFilter;

/**
 * Both query forms run Orm.query once; queryDataSet builds its row meta by mapping each column
 * kind to a DataType, with unknown kinds becoming strings, while query copies each value row into
 * a DynamicObject without a type, keyed by column name.
 */
public class QueryServiceHelper {
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        Orm.Result r = Orm.query(entityName, selectFields, filters, orderBy);
        Field[] fields = new Field[r.names.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(r.names.get(i), dataType(r.kinds.get(i)));
        }
        return Algo.create(algoKey).createDataSet(r.rows.iterator(), new RowMeta(fields));
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        Orm.Result r = Orm.query(entityName, selectFields, filters, null);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Object[] values : r.rows) {
            DynamicObject row = new DynamicObject(null);
            for (int i = 0; i < values.length; i++) {
                row.set(r.names.get(i), values[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Orm.ids(entityName, filters, null).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return Orm.exists(entityName, pk);
    }

    private static DataType dataType(String kind) {
        switch (kind) {
            case "int": return DataType.IntegerType;
            case "long":
            case "ref": return DataType.LongType;
            case "decimal": return DataType.BigDecimalType;
            case "bool": return DataType.BooleanType;
            case "date": return DataType.TimestampType;
            default: return DataType.StringType;
        }
    }
}
