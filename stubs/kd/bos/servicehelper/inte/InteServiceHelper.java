// Stand-in for the host platform (kd.bos servicehelper): internationalization settings from the data store.
package kd.bos.servicehelper.inte;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class InteServiceHelper {

    /**
     * The time zone record (inte_timezone) set for the user in inte_usertimezone, or null.
     */
    public static DynamicObject getUserTimezone(long userId) {
        DynamicObject row = QueryServiceHelper.queryOne("inte_usertimezone", "timezone",
                new QFilter("user", "=", userId).toArray());
        if (row == null || row.get("timezone") == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(row.get("timezone"), "inte_timezone");
    }
}
