// Stand-in for the host platform: the column layout of a DataSet.
package kd.bos.algo;

public class RowMeta {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public Field getField(int index) {
        return fields[index];
    }

    public int getFieldCount() {
        return fields.length;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public int getFieldIndex(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name.trim())) {
                return i;
            }
        }
        return -1;
    }
}
