// Stand-in for the host platform: loads whole entity rows (header, entries, sub-entries,
// multi-basedata) as DynamicObjects; the field lists are not needed, everything is loaded. The
// "cache" variants read the database too.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.Orm;
import kd.bos.orm.query.QFilter;

/**
 * Matching ids come from Orm.ids, or primary keys are parsed as Long, and Orm.load then fetches
 * full rows; the single-row forms return the first row or null, and loadFromCache keys its map by
 * each loaded row's primary key.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return load(entityName, selectFields, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        return Orm.load(type, Orm.ids(entityName, filters, orderBy)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        List<DynamicObject> found = Orm.load(EntityMetadataCache.getDataEntityType(entityName),
                Collections.singletonList(Long.valueOf(pk.toString())));
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        DynamicObject[] found = load(entityName, selectFields, filters);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectFields) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, "id", filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadSingle(entityName, selectFields, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, MainEntityType type) {
        List<Long> ids = new ArrayList<>();
        for (Object pk : pks) {
            ids.add(Long.valueOf(pk.toString()));
        }
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (DynamicObject o : Orm.load(type, ids)) {
            byId.put(o.getPkValue(), o);
        }
        return byId;
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return DynamicObject.create(EntityMetadataCache.getDataEntityType(entityName));
    }
}
