/* Stand-in for the treasury data-service helper: the one in-memory record store, shared with QueryServiceHelper. */
package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;

public class TmcDataServiceHelper {
    private static final Map<String, Map<Object, DynamicObject>> STORE = new HashMap<>();

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }

    /** Stores the records by entity and id; a record without an id gets a new one. */
    public static synchronized void save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            if (record.get("id") == null) {
                record.set("id", DBServiceHelper.genGlobalLongId());
            }
            STORE.computeIfAbsent(record.getEntityName(), name -> new LinkedHashMap<>())
                    .put(record.get("id"), record);
        }
    }

    /** Id to record of the entity's records that meet every filter, in the order saved; all fields are kept. */
    public static synchronized Map<Object, DynamicObject> loadFromCache(String entityName, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        STORE.getOrDefault(entityName, new LinkedHashMap<>()).forEach((id, record) -> {
            if (Arrays.stream(filters).allMatch(filter -> filter.test(record))) {
                result.put(id, record);
            }
        });
        return result;
    }
}
