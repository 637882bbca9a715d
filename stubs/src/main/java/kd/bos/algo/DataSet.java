// Stand-in for the host platform: an immutable table of rows kept in the in-memory database.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.db.DB;

public class DataSet implements Iterable<Row>, Iterator<Row> {
    /** Its own connection: creating tables on DB's would commit DB's open transaction. */
    private static Connection connection;
    private static long tableSeq;

    final String table;
    private final RowMeta rowMeta;
    private List<Row> rows;
    private Iterator<Row> cursor;

    private DataSet(String table, RowMeta rowMeta) {
        this.table = table;
        this.rowMeta = rowMeta;
    }

    private static Statement statement() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection(DB.URL);
            connection.createStatement().execute("CREATE SCHEMA IF NOT EXISTS ALGO");
        }
        return connection.createStatement();
    }

    /** Stores the result of a query as a new table. */
    static synchronized DataSet query(String sql) {
        String table = "ALGO.T" + ++tableSeq;
        try (Statement st = statement()) {
            st.execute("CREATE TABLE " + table + " AS " + sql);
            return describe(st, table);
        } catch (SQLException e) {
            throw DB.failure(sql, e);
        }
    }

    private static DataSet describe(Statement st, String table) throws SQLException {
        try (ResultSet rs = st.executeQuery("SELECT * FROM " + table + " WHERE FALSE")) {
            ResultSetMetaData md = rs.getMetaData();
            Field[] fields = new Field[md.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(md.getColumnLabel(i + 1), typeOf(md.getColumnType(i + 1)));
            }
            return new DataSet(table, new RowMeta(fields));
        }
    }

    static synchronized DataSet create(Iterator<Object[]> values, RowMeta rowMeta) {
        String columns = Arrays.stream(rowMeta.getFields())
            .map(f -> Expr.quote(f.getName()) + ' ' + (f.getDataType() == null ? "VARCHAR" : f.getDataType().sqlType))
            .collect(Collectors.joining(", "));
        String table = "ALGO.T" + ++tableSeq;
        String sql = "CREATE TABLE " + table + " (" + columns + ")";
        try (Statement st = statement()) {
            st.execute(sql);
            sql = "INSERT INTO " + table + " VALUES (" + String.join(", ", Collections.nCopies(rowMeta.getFieldCount(), "?")) + ")";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                while (values.hasNext()) {
                    Object[] row = values.next();
                    for (int i = 0; i < rowMeta.getFieldCount(); i++) {
                        Object v = i < row.length ? row[i] : null;
                        ps.setObject(i + 1, v instanceof Boolean ? v : DB.jdbcValue(v));
                    }
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            return describe(st, table);
        } catch (SQLException e) {
            throw DB.failure(sql, e);
        }
    }

    private static DataType typeOf(int sqlType) {
        switch (sqlType) {
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.BIGINT:
                return DataType.LongType;
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.BigDecimalType;
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.BooleanType;
            case Types.DATE:
                return DataType.DateType;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.TimestampType;
            default:
                return DataType.StringType;
        }
    }

    private List<Row> rows() {
        synchronized (DataSet.class) {
            if (rows == null) {
                List<Row> list = new ArrayList<>();
                String sql = "SELECT * FROM " + table;
                try (Statement st = statement(); ResultSet rs = st.executeQuery(sql)) {
                    while (rs.next()) {
                        Object[] values = new Object[rowMeta.getFieldCount()];
                        for (int i = 0; i < values.length; i++) {
                            DataType type = rowMeta.getField(i).getDataType();
                            values[i] = type == DataType.DateType || type == DataType.TimestampType ? rs.getTimestamp(i + 1) : rs.getObject(i + 1);
                            if (type == DataType.BigDecimalType && values[i] != null) {
                                BigDecimal v = rs.getBigDecimal(i + 1).stripTrailingZeros();
                                values[i] = v.scale() < 0 ? v.setScale(0) : v;
                            }
                        }
                        list.add(new Row(rowMeta, values));
                    }
                } catch (SQLException e) {
                    throw DB.failure(sql, e);
                }
                rows = Collections.unmodifiableList(list);
            }
            return rows;
        }
    }

    private Expr expr(String text) {
        return new Expr(text, Expr::quote);
    }

    private DataSet project(List<String[]> items) {
        return query("SELECT " + Expr.columns(items) + " FROM " + table);
    }

    private static String names(String[] fields) {
        return Arrays.stream(fields).map(Expr::quote).collect(Collectors.joining(", "));
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public DataSet copy() {
        return new DataSet(table, rowMeta);
    }

    public DataSet select(String fields) {
        return project(expr(fields).items());
    }

    public DataSet select(String[] fields) {
        List<String[]> items = new ArrayList<>();
        for (String field : fields) {
            items.addAll(expr(field).items());
        }
        return project(items);
    }

    public DataSet filter(String expr) {
        return query("SELECT * FROM " + table + " WHERE " + expr(expr).expression());
    }

    public DataSet executeSql(String sql) {
        return query(expr(sql).statement(table));
    }

    public DataSet addField(String expr, String name) {
        return query("SELECT *, " + expr(expr).expression() + " AS " + Expr.quote(name) + " FROM " + table);
    }

    public DataSet addNullField(String name) {
        return addField("null", name);
    }

    public DataSet removeFields(String... names) {
        List<String> removed = Arrays.stream(names).map(Expr::quote).collect(Collectors.toList());
        return query("SELECT " + Arrays.stream(rowMeta.getFieldNames()).map(Expr::quote).filter(n -> !removed.contains(n))
            .collect(Collectors.joining(", ")) + " FROM " + table);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type == JoinType.LEFT);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return join(right, JoinType.LEFT);
    }

    public DataSet union(DataSet... others) {
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(table);
        for (DataSet other : others) {
            sql.append(" UNION ALL SELECT * FROM ").append(other.table);
        }
        return query(sql.toString());
    }

    public GroupbyDataSet groupBy(String[] keys) {
        return new GroupbyDataSet(this, names(keys));
    }

    public DataSet orderBy(String[] fields) {
        return query("SELECT * FROM " + table + " ORDER BY " + names(fields));
    }

    public DataSet distinct() {
        return query("SELECT DISTINCT * FROM " + table);
    }

    public boolean isEmpty() {
        return rows().isEmpty();
    }

    public int count(String field, boolean distinct) {
        String sql = "SELECT COUNT(" + (distinct ? "DISTINCT " : "") + Expr.quote(field) + ") FROM " + table;
        synchronized (DataSet.class) {
            try (Statement st = statement(); ResultSet rs = st.executeQuery(sql)) {
                rs.next();
                return rs.getInt(1);
            } catch (SQLException e) {
                throw DB.failure(sql, e);
            }
        }
    }

    /**
     * The platform's DataSet is used up as it is read, and copy() is needed to read it again. Here
     * the rows are loaded once and cached, so iterator() can be called any number of times, and
     * each call starts a fresh pass over the same cached list.
     */
    @Override
    public Iterator<Row> iterator() {
        return rows().iterator();
    }

    @Override
    public boolean hasNext() {
        if (cursor == null) {
            cursor = iterator();
        }
        return cursor.hasNext();
    }

    @Override
    public Row next() {
        hasNext();
        return cursor.next();
    }

    /**
     * Unlike the platform's DataSet, whose close() releases what the set holds, this stub's
     * close() does nothing, and the set's table stays in the in-memory database.
     */
    public void close() {
    }
}
