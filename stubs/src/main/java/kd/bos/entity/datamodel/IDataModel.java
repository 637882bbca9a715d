// Stand-in for the host platform: the data model of a form (its bill object).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    DynamicObject getDataEntity();

    DynamicObjectCollection getEntryEntity(String entryKey);

    void beginInit();

    void endInit();

    void setDataChanged(boolean dataChanged);
}
