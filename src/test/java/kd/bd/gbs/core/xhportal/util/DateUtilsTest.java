/*
 * Checks that DateUtils.getCurrentUserTimeZone answers the number of the timezone linked to the
 * logged-in user, and Asia/Shanghai for a user without a link.
 */
package kd.bd.gbs.core.xhportal.util;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DateUtilsTest {

    @Before
    public void setUp() {
        DataStore.clear();
    }

    /**
     * Replaces the process-wide context, so the second login switches the user the method sees.
     */
    private static void login(long userId) {
        RequestContext context = new RequestContext();
        context.setCurrUserId(userId);
        RequestContext.set(context);
    }

    @Test
    public void currentUserTimeZoneFromRecordOrShanghai() {
        DynamicObject zone = BusinessDataServiceHelper.newDynamicObject("inte_timezone");
        zone.set("number", "Europe/Berlin");
        // The store assigns the id on save, and the user link refers to the timezone by that id.
        Object zoneId = ((DynamicObject) SaveServiceHelper.save(new DynamicObject[]{zone})[0]).getPkValue();
        DynamicObject userZone = BusinessDataServiceHelper.newDynamicObject("inte_usertimezone");
        userZone.set("user", 7L);
        userZone.set("timezone", zoneId);
        SaveServiceHelper.save(new DynamicObject[]{userZone});

        login(7L);
        assertEquals("Europe/Berlin", DateUtils.getCurrentUserTimeZone());
        login(8L);
        assertEquals("Asia/Shanghai", DateUtils.getCurrentUserTimeZone());
    }
}
