// Stand-in for the host platform: a named, typed SQL parameter (java.sql.Types code).
package kd.bos.db;

public class SqlParameter {
    final int type;
    final Object value;

    public SqlParameter(String name, int type, Object value) {
        this.type = type;
        this.value = value;
    }
}
