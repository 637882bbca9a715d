// Stand-in for the host platform: a form's data model over one bill object. It tracks no edits, so
// init mode and the changed flag change nothing.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataModel {
    private final DynamicObject dataEntity;

    public DataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    public void beginInit() {
    }

    public void endInit() {
    }

    public void setDataChanged(boolean dataChanged) {
    }
}
