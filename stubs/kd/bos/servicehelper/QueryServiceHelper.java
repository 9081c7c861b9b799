/* Stand-in for the platform's query helper: reads the in-memory record store of TmcDataServiceHelper. */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public class QueryServiceHelper {
    public static DynamicObject queryOne(String entityName, String fields, QFilter[] filters) {
        return TmcDataServiceHelper.loadFromCache(entityName, fields, filters).values().stream()
                .findFirst().orElse(null);
    }
}
