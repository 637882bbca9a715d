// Stand-in for the host platform: passed to a list plug-in when the filter container is set up;
// gives the common filter columns by field name.
package kd.bos.filter;

import java.util.Map;

public class FilterContainerInitArgs {
    private final Map<String, CommonFilterColumn> columns;

    public FilterContainerInitArgs(Map<String, CommonFilterColumn> columns) {
        this.columns = columns;
    }

    public CommonFilterColumn getFilterColumn(String fieldName) {
        return columns.get(fieldName);
    }
}
