// Stand-in for the host platform: raw SQL on the one in-memory H2 database of the JVM. Opening it
// creates the tables of all entities declared in the entities.meta resources.
package kd.bos.db;

import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.h2.tools.RunScript;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;

public class DB {
    public static final String URL = "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1";
    private static Connection connection;

    /** The main connection shared by the ORM and raw SQL (stand-in internal). */
    public static synchronized Connection connection() {
        if (connection == null) {
            try {
                Connection c = DriverManager.getConnection(URL);
                try (Statement st = c.createStatement()) {
                    for (String ddl : EntityMetadataCache.ddl()) {
                        st.execute(ddl);
                    }
                }
                connection = c;
            } catch (SQLException e) {
                throw new IllegalStateException("Cannot open the stand-in database", e);
            }
        }
        return connection;
    }

    public static void execute(DBRoute route, String sql) {
        execute(route, sql, new Object[0]);
    }

    public static void execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            ps.execute();
        } catch (SQLException e) {
            throw failure(sql, e);
        }
    }

    /** Each row is either plain positional values or a SqlParameter[] (bound by their values). */
    public static void executeBatch(DBRoute route, String sql, List<Object[]> rows) {
        if (rows.isEmpty()) {
            return;
        }
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (Object[] row : rows) {
                bind(ps, row);
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (SQLException e) {
            throw failure(sql, e);
        }
    }

    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    /** Stand-in helper for the example and tests: runs a SQL script (e.g. seed data). */
    public static void runScript(Reader script) {
        try {
            RunScript.execute(connection(), script);
        } catch (SQLException e) {
            throw failure("script", e);
        }
    }

    /** Stand-in helper for the example and tests: the rows of a query, columns in select order. */
    public static List<Map<String, Object>> queryForPrint(String sql) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Statement st = connection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw failure(sql, e);
        }
        return rows;
    }

    /** Binds values, turning java.util.Date into Timestamp, Character into text, Boolean into '1'/'0'. */
    public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            Object v = params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).value : params[i];
            if (v == null && params[i] instanceof SqlParameter) {
                ps.setNull(i + 1, ((SqlParameter) params[i]).type);
            } else {
                ps.setObject(i + 1, jdbcValue(v));
            }
        }
    }

    public static Object jdbcValue(Object v) {
        if (v instanceof java.util.Date && !(v instanceof Timestamp)) {
            return new Timestamp(((java.util.Date) v).getTime());
        }
        if (v instanceof Character) {
            return v.toString();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v;
    }

    public static RuntimeException failure(String sql, SQLException e) {
        return new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
    }
}
