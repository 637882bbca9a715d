// Stand-in for the host platform: translates DataSet expressions into H2 SQL.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

final class Expr {
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("and", "or", "not", "in", "is", "null",
        "like", "case", "when", "then", "else", "end", "as", "true", "false"));
    private static final String DECIMAL = "NUMERIC(60,20)";

    private final String text;
    private final List<String> tokens = new ArrayList<>();
    private final UnaryOperator<String> ref;
    private int pos;

    /** ref turns a lower-case field name into its SQL column reference. */
    Expr(String text, UnaryOperator<String> ref) {
        this.text = text;
        this.ref = ref;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int j = i + 1;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            } else if (Character.isLetter(c) || c == '_') {
                while (j < text.length() && (Character.isLetterOrDigit(text.charAt(j)) || "_.".indexOf(text.charAt(j)) >= 0)) {
                    j++;
                }
            } else if (Character.isDigit(c) || c == '.') {
                while (j < text.length() && (Character.isDigit(text.charAt(j)) || text.charAt(j) == '.')) {
                    j++;
                }
                if (j < text.length() && (text.charAt(j) == 'E' || text.charAt(j) == 'e')) {
                    j += j + 1 < text.length() && "+-".indexOf(text.charAt(j + 1)) >= 0 ? 2 : 1;
                    while (j < text.length() && Character.isDigit(text.charAt(j))) {
                        j++;
                    }
                }
                if (j < text.length() && (text.charAt(j) == 'L' || text.charAt(j) == 'l')) {
                    j++;
                }
            } else if (c == '\'') {
                while (j < text.length() && (text.charAt(j) != '\'' || j + 1 < text.length() && text.charAt(j + 1) == '\'')) {
                    j += text.charAt(j) == '\'' ? 2 : 1;
                }
                j++;
            } else if (j < text.length() && Arrays.asList("==", "!=", "<>", "<=", ">=").contains(text.substring(i, j + 1))) {
                j++;
            }
            tokens.add(text.substring(i, Math.min(j, text.length())));
            i = j;
        }
    }

    static String quote(String name) {
        return '"' + name.trim().toLowerCase(Locale.ROOT) + '"';
    }

    /** A whole expression, such as a filter condition. */
    String expression() {
        String sql = or();
        if (pos < tokens.size()) {
            throw error();
        }
        return sql;
    }

    /** A select list: each item is {sql, lower-case output name}. Stops before a trailing "group by". */
    List<String[]> items() {
        List<String[]> items = new ArrayList<>();
        do {
            int start = pos;
            String sql = or();
            String name = pos == start + 1 && isName(tokens.get(start)) ? tokens.get(start) : null;
            if (accept("as") || pos < tokens.size() && isName(peek()) && !isGroupBy()) {
                name = tokens.get(pos++);
            }
            items.add(new String[]{sql, (name == null ? String.join(" ", tokens.subList(start, pos)) : name).toLowerCase(Locale.ROOT)});
        } while (accept(","));
        if (pos < tokens.size() && !isGroupBy()) {
            throw error();
        }
        return items;
    }

    static String columns(List<String[]> items) {
        return items.stream().map(i -> i[0] + " AS " + quote(i[1])).collect(Collectors.joining(", "));
    }

    /** "select items [group by keys]" with no FROM, given the FROM clause to put in. */
    String statement(String from) {
        if (!accept("select")) {
            throw error();
        }
        StringBuilder sb = new StringBuilder("SELECT ").append(columns(items())).append(" FROM ").append(from);
        if (isGroupBy()) {
            pos += 2;
            sb.append(" GROUP BY ").append(or());
            while (accept(",")) {
                sb.append(", ").append(or());
            }
        }
        if (pos < tokens.size()) {
            throw error();
        }
        return sb.toString();
    }

    private boolean isGroupBy() {
        return pos + 1 < tokens.size() && peek().equalsIgnoreCase("group") && tokens.get(pos + 1).equalsIgnoreCase("by");
    }

    private static boolean isName(String token) {
        return (Character.isLetter(token.charAt(0)) || token.charAt(0) == '_') && !KEYWORDS.contains(token.toLowerCase(Locale.ROOT));
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private boolean accept(String token) {
        if (peek().equalsIgnoreCase(token)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String token) {
        if (!accept(token)) {
            throw error();
        }
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException("Cannot parse DataSet expression at '" + peek() + "': " + text);
    }

    private String or() {
        String sql = and();
        while (accept("or")) {
            sql += " OR " + and();
        }
        return sql;
    }

    private String and() {
        String sql = not();
        while (accept("and")) {
            sql += " AND " + not();
        }
        return sql;
    }

    private String not() {
        return accept("not") ? "NOT " + not() : comparison();
    }

    private String comparison() {
        String left = additive();
        String op = peek();
        if (accept("is")) {
            boolean not = accept("not");
            expect("null");
            return left + (not ? " IS NOT NULL" : " IS NULL");
        }
        if (Arrays.asList("=", "==", "!=", "<>", "<", ">", "<=", ">=").contains(op)) {
            pos++;
            boolean equal = op.startsWith("=");
            if ((equal || op.equals("!=") || op.equals("<>")) && accept("null")) {
                return left + (equal ? " IS NULL" : " IS NOT NULL");
            }
            return left + ' ' + (equal ? "=" : op.equals("!=") ? "<>" : op) + ' ' + additive();
        }
        boolean not = peek().equalsIgnoreCase("not") && pos + 1 < tokens.size()
            && Arrays.asList("in", "like").contains(tokens.get(pos + 1).toLowerCase(Locale.ROOT));
        if (not) {
            pos++;
        }
        if (accept("like")) {
            return left + (not ? " NOT LIKE " : " LIKE ") + additive();
        }
        if (accept("in")) {
            expect("(");
            StringBuilder sb = new StringBuilder(left).append(not ? " NOT IN (" : " IN (").append(or());
            while (accept(",")) {
                sb.append(", ").append(or());
            }
            expect(")");
            return sb.append(')').toString();
        }
        return left;
    }

    private String additive() {
        String sql = multiplicative();
        while (peek().equals("+") || peek().equals("-")) {
            sql += ' ' + tokens.get(pos++) + ' ' + multiplicative();
        }
        return sql;
    }

    private String multiplicative() {
        String sql = unary();
        while (peek().equals("*") || peek().equals("/") || peek().equals("%")) {
            String op = tokens.get(pos++);
            String right = unary();
            sql = op.equals("/") ? "CAST(CAST(" + sql + " AS " + DECIMAL + ") / NULLIF(CAST(" + right + " AS " + DECIMAL + "), 0) AS " + DECIMAL + ")"
                : sql + ' ' + op + ' ' + right;
        }
        return sql;
    }

    private String unary() {
        return accept("-") ? "(-" + unary() + ")" : primary();
    }

    private String primary() {
        String token = peek();
        if (token.isEmpty()) {
            throw error();
        }
        pos++;
        char c = token.charAt(0);
        if (token.equals("(")) {
            String sql = or();
            expect(")");
            return "(" + sql + ")";
        }
        if (c == '\'') {
            return token;
        }
        if (Character.isDigit(c) || c == '.') {
            if (token.endsWith("L") || token.endsWith("l")) {
                return "CAST(" + token.substring(0, token.length() - 1) + " AS BIGINT)";
            }
            if (token.contains("e") || token.contains("E")) {
                String plain = new BigDecimal(token).toPlainString();
                return plain.contains(".") ? plain : plain + ".0";
            }
            return token;
        }
        String word = token.toLowerCase(Locale.ROOT);
        switch (word) {
            case "true":
            case "false":
            case "null":
                return word.toUpperCase(Locale.ROOT);
            case "case":
                StringBuilder sb = new StringBuilder("CASE");
                while (accept("when")) {
                    sb.append(" WHEN ").append(or());
                    expect("then");
                    sb.append(" THEN ").append(or());
                }
                if (accept("else")) {
                    sb.append(" ELSE ").append(or());
                }
                expect("end");
                return sb.append(" END").toString();
            default:
                break;
        }
        if (!isName(token)) {
            pos--;
            throw error();
        }
        if (!accept("(")) {
            return ref.apply(word);
        }
        if (word.equals("cast")) {
            String sql = or();
            expect("as");
            String type = tokens.get(pos++).toLowerCase(Locale.ROOT);
            expect(")");
            return "CAST(" + sql + " AS " + castType(type) + ")";
        }
        StringBuilder sb = new StringBuilder(word.toUpperCase(Locale.ROOT)).append('(');
        if (!accept(")")) {
            sb.append(or());
            while (accept(",")) {
                sb.append(", ").append(or());
            }
            expect(")");
        }
        return sb.append(')').toString();
    }

    private static String castType(String type) {
        switch (type) {
            case "string":
                return "VARCHAR";
            case "long":
                return "BIGINT";
            case "int":
            case "integer":
                return "INTEGER";
            case "bigdecimal":
            case "decimal":
                return DECIMAL;
            default:
                return type.toUpperCase(Locale.ROOT);
        }
    }
}
