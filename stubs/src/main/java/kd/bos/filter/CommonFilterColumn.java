// Stand-in for the host platform: a common filter column of a list: its choices, its default
// values and the values the user picked.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn {
    private final String fieldName;
    private List<ComboItem> comboItems = new ArrayList<>();
    private List<Object> defaultValues = new ArrayList<>();
    private List<Object> values = new ArrayList<>();

    public CommonFilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<Object> defaultValues) {
        this.defaultValues = defaultValues;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValues = Collections.singletonList(defaultValue);
    }

    public List<Object> getValues() {
        return values;
    }

    public void setValues(List<Object> values) {
        this.values = values;
    }
}
