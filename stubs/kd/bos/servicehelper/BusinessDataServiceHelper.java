// Stand-in for the host platform's business data service, over StandInStore; not the real platform.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /** Whole objects that have a row matching the filters; the stand-in loads every property. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return StandInStore.load(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objects = load(entityName, selectProperties, filters);
        return objects.length == 0 ? null : objects[0];
    }

    /** The objects held under these keys; keys the store doesn't hold are left out. */
    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object pk : pkArray) {
            DynamicObject object = StandInStore.get(type.getName(), pk);
            if (object != null) {
                objects.add(object);
            }
        }
        return objects.toArray(new DynamicObject[0]);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(new DynamicObjectType(entityName));
    }

    /** References stay as they were saved: the stand-in has no metadata to resolve them by. */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
    }
}
