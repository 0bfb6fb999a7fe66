/*
 * Returns the current request user's time zone number, falling back to "Asia/Shanghai" when no
 * time zone is found.
 */
package kd.bd.gbs.core.xhportal.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.inte.InteServiceHelper;

public class DateUtils {

    public static String getCurrentUserTimeZone() {
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObject userTimezone = InteServiceHelper.getUserTimezone(currUserId);
        if (userTimezone == null) {
            return "Asia/Shanghai";
        }
        return userTimezone.getString("number");
    }
}
