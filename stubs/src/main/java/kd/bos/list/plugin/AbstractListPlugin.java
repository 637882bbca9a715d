// Stand-in for the host platform: the base of a list plug-in; the list view fires the filter
// container initialisation, setFilter and the filter F7 event (all do nothing here).
package kd.bos.list.plugin;

import kd.bos.filter.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    /** The entity the list shows: the form id of its show parameter. */
    public String getBillEntityId() {
        return getView().getFormShowParameter().getFormId();
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }
}
