// Stand-in for the host platform: bill numbers, <entity number without its app prefix, upper
// case>-<running number of 6 digits>, the last number per entity kept in t_bos_coderule.
package kd.bos.servicehelper.coderule;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

public class CodeRuleServiceHelper {
    public static String[] getBatchNumber(String entityName, DynamicObject data, String orgId, int count) {
        String sql = "select flastno from t_bos_coderule where fnumber = ?";
        long last;
        boolean found;
        try (PreparedStatement ps = DB.connection().prepareStatement(sql)) {
            ps.setString(1, entityName);
            try (ResultSet rs = ps.executeQuery()) {
                found = rs.next();
                last = found ? rs.getLong(1) : 0L;
            }
        } catch (SQLException e) {
            throw DB.failure(sql, e);
        }
        if (found) {
            DB.execute(DBRoute.of("cal"), "update t_bos_coderule set flastno = ? where fnumber = ?",
                    new Object[]{last + count, entityName});
        } else {
            DB.execute(DBRoute.of("cal"), "insert into t_bos_coderule (fid, fnumber, flastno) values (?, ?, ?)",
                    new Object[]{ID.genLongId(), entityName, last + count});
        }
        String prefix = entityName.substring(entityName.indexOf('_') + 1).toUpperCase() + "-";
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = prefix + String.format("%06d", last + i + 1);
        }
        return numbers;
    }
}
