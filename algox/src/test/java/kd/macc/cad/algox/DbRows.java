package kd.macc.cad.algox;

import java.math.BigDecimal;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.db.DB;

/** The tests' view of query results: columns joined by ",", each row ended by ";", numbers without trailing zeros. */
public final class DbRows {

    private DbRows() {
    }

    public static String rows(String sql) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> row : DB.queryForPrint(sql)) {
            sb.append(row.values().stream().map(v -> v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString()
                    : String.valueOf(v)).collect(Collectors.joining(","))).append(';');
        }
        return sb.toString();
    }
}
