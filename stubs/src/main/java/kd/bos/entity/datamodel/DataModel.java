// Stand-in for the host platform: a form's data model over one bill object. It tracks no edits, so
// init mode and the changed flag change nothing.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataModel implements IDataModel {
    private final DynamicObject dataEntity;

    public DataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
    }
}
