/*
 * Builds DynamicObjects for tests. obj sets name/value pairs on a new object, save also stores
 * that object through SaveServiceHelper, and lines gathers rows into an entry collection that can
 * be set as a field.
 */
package kd.scm.srm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Builds test data for the stand-in store. */
public final class Fixture {
    private Fixture() {
    }

    /** An object of the entity (null for an entry line or a reference) with name/value pairs. */
    public static DynamicObject obj(String entity, Object... nameValues) {
        DynamicObject object = entity == null ? new DynamicObject() : new DynamicObject(new DynamicObjectType(entity));
        // Reads the arguments two at a time, name then value. With an odd count the last name
        // indexes past the end and throws, and a non-String name fails the cast.
        for (int i = 0; i < nameValues.length; i += 2) {
            object.set((String) nameValues[i], nameValues[i + 1]);
        }
        return object;
    }

    /** Saves obj(entity, nameValues) into the store and returns it, with its id. */
    public static DynamicObject save(String entity, Object... nameValues) {
        DynamicObject object = obj(entity, nameValues);
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    public static DynamicObjectCollection lines(DynamicObject... lines) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        for (DynamicObject line : lines) {
            collection.add(line);
        }
        return collection;
    }
}
