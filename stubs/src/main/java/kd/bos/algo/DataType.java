// Stand-in for the host platform: column types of a DataSet.
package kd.bos.algo;

public enum DataType {
    IntegerType("INTEGER"), LongType("BIGINT"), BigDecimalType("DECFLOAT"), StringType("VARCHAR"),
    BooleanType("BOOLEAN"), DateType("TIMESTAMP"), TimestampType("TIMESTAMP");

    final String sqlType;

    DataType(String sqlType) {
        this.sqlType = sqlType;
    }
}
