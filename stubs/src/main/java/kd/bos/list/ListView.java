// Stand-in for the host platform: the host of a list. Each refresh sets up the filter container
// (the plug-in fills the columns' choices and defaults), turns the columns' values (the user's
// pick, else the defaults) into filters, fires setFilter and lists the matching bills' ids.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainerInitArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListView extends FormView {
    public final Map<String, CommonFilterColumn> columns = new LinkedHashMap<>();
    /** The sort the user chose (null for none). */
    public String orderBy;
    /** The event of the last refresh, as the plug-in left it. */
    public SetFilterEvent lastFilter;
    /** Ids of the bills listed by the last refresh, in order. */
    public final List<Object> rows = new ArrayList<>();

    public ListView(AbstractListPlugin plugin, FormShowParameter parameter, String... filterFields) {
        super(plugin, parameter);
        for (String field : filterFields) {
            columns.put(field, new CommonFilterColumn(field));
        }
    }

    /** The user picks values in a filter column (taken by the next refresh). */
    public void select(String field, Object... values) {
        columns.get(field).setValues(new ArrayList<>(Arrays.asList(values)));
    }

    @Override
    public void refresh() {
        AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
        listPlugin.filterContainerInit(new FilterContainerInitArgs(columns));
        List<QFilter> filters = new ArrayList<>();
        for (CommonFilterColumn column : columns.values()) {
            List<Object> values = new ArrayList<>(column.getValues().isEmpty() ? column.getDefaultValues() : column.getValues());
            values.removeIf(v -> v == null || v.toString().isEmpty());
            if (!values.isEmpty()) {
                filters.add(new QFilter(column.getFieldName(), "in", values));
            }
        }
        lastFilter = new SetFilterEvent(filters, orderBy);
        listPlugin.setFilter(lastFilter);
        rows.clear();
        for (DynamicObject bill : BusinessDataServiceHelper.load(listPlugin.getBillEntityId(), "id",
                filters.toArray(new QFilter[0]), lastFilter.getOrderBy())) {
            rows.add(bill.get("id"));
        }
    }

    /** The user opens the selection list of a filter field; returns the event with the plug-in's filters. */
    public BeforeFilterF7SelectEvent openF7(String fieldName) {
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(fieldName);
        ((AbstractListPlugin) plugin).filterContainerBeforeF7Select(event);
        return event;
    }
}
