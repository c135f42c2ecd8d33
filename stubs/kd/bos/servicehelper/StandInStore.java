// Stand-in for the host platform's database: the in-memory store behind the query, load, save and
// parameter helpers of this stand-in; not the real platform. It keeps copies: what it hands out is a
// copy, so a change counts only once saved.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class StandInStore {
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();
    private static final Map<String, Object> PARAMETERS = new HashMap<>();
    private static long nextId = 1_000_000L;

    private StandInStore() {
    }

    /** Empties the store and its parameters, for a new run. */
    public static void clear() {
        TABLES.clear();
        PARAMETERS.clear();
        nextId = 1_000_000L;
    }

    public static Map<String, Object> parameters() {
        return PARAMETERS;
    }

    public static long newId() {
        return nextId++;
    }

    /** Saves copies; an object or entry line without an id gets a new one, set on the given object too. */
    public static void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            assignIds(object);
            TABLES.computeIfAbsent(object.getDataEntityType().getName(), name -> new LinkedHashMap<>())
                    .put(object.getLong("id"), object.copy());
        }
    }

    private static void assignIds(DynamicObject object) {
        if (object.getLong("id") == 0) {
            object.set("id", newId());
        } else {
            nextId = Math.max(nextId, object.getLong("id") + 1);
        }
        for (Object value : object.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject line : (DynamicObjectCollection) value) {
                    assignIds(line);
                }
            }
        }
    }

    /** A copy of the stored object, or null. */
    public static DynamicObject get(String entityName, Object pk) {
        DynamicObject object = table(entityName).get(Long.parseLong(pk.toString()));
        return object == null ? null : object.copy();
    }

    /** Copies of the objects that have a row matching every filter (a null filter is skipped). */
    public static List<DynamicObject> load(String entityName, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject object : table(entityName).values()) {
            if (!rows(object, Collections.emptyList(), filters).isEmpty()) {
                result.add(object.copy());
            }
        }
        return result;
    }

    /**
     * Flat rows keyed by each field's path as written, or its alias ("path alias"). A path whose
     * first part names an entry gives one row per entry line, and one row of nulls for an object
     * with no lines; a path that ends on a reference gives the reference's id.
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        List<String[]> fields = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] pathAndAlias = field.trim().split("\\s+");
            fields.add(pathAndAlias);
            paths.add(pathAndAlias[0]);
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject object : table(entityName).values()) {
            for (Map<String, Object> row : rows(object, paths, filters)) {
                DynamicObject flat = new DynamicObject();
                for (String[] field : fields) {
                    flat.set(field[field.length - 1], row.get(field[0]));
                }
                result.add(flat.copy());
            }
        }
        return result;
    }

    private static Map<Long, DynamicObject> table(String entityName) {
        return TABLES.getOrDefault(entityName, Collections.emptyMap());
    }

    private static List<Map<String, Object>> rows(DynamicObject object, Collection<String> paths, QFilter[] filters) {
        List<String> allPaths = new ArrayList<>(paths);
        filters = filters == null ? new QFilter[0] : filters;
        for (QFilter filter : filters) {
            if (filter != null) {
                allPaths.addAll(filter.getProperties());
            }
        }
        String entry = null;
        for (String path : allPaths) {
            String first = path.split("\\.")[0];
            if (object.getValues().get(first) instanceof DynamicObjectCollection) {
                entry = first;
                break;
            }
        }
        List<DynamicObject> lines = entry == null ? Collections.singletonList(null) : object.getDynamicObjectCollection(entry);
        if (lines.isEmpty()) {
            lines = Collections.singletonList(null);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject line : lines) {
            Map<String, Object> row = new HashMap<>();
            for (String path : allPaths) {
                row.put(path, value(object, entry, line, path));
            }
            boolean matches = true;
            for (QFilter filter : filters) {
                matches = matches && (filter == null || filter.test(row::get));
            }
            if (matches) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static Object value(DynamicObject object, String entry, DynamicObject line, String path) {
        Object value;
        if (entry != null && path.startsWith(entry + ".")) {
            value = line == null ? null : line.get(path.substring(entry.length() + 1));
        } else {
            value = object.get(path);
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
