// Stand-in for the host platform: a database route (all routes reach the one stand-in database).
package kd.bos.db;

public class DBRoute {
    private final String name;

    public DBRoute(String name) {
        this.name = name;
    }

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
