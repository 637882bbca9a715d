// Stand-in for the host platform: a handle on the open transaction. The outermost handle commits
// on commit() or close(), or rolls back when any handle called markRollback().
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {
    private static int depth;
    private static boolean rollback;
    private boolean done;

    private TXHandle() {
    }

    static TXHandle begin() {
        if (depth++ == 0) {
            rollback = false;
            try {
                DB.connection().setAutoCommit(false);
            } catch (SQLException e) {
                throw DB.failure("begin", e);
            }
        }
        return new TXHandle();
    }

    public void markRollback() {
        rollback = true;
    }

    public void commit() {
        finish();
    }

    @Override
    public void close() {
        finish();
    }

    private void finish() {
        if (done) {
            return;
        }
        done = true;
        if (--depth > 0) {
            return;
        }
        Connection c = DB.connection();
        try {
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
            c.setAutoCommit(true);
        } catch (SQLException e) {
            throw DB.failure(rollback ? "rollback" : "commit", e);
        }
    }
}
