// Stand-in for the host platform (kd.bos app metadata): app infos answered from the stored bos_bizapp records (an app's id
// is its record id, a menu's id its menu line id).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AppMetadataCache {

    private AppMetadataCache() {
    }

    /** The app with this number, or null. */
    public static AppInfo getAppInfo(String appNumber) {
        return toAppInfo(BusinessDataServiceHelper.loadSingle("bos_bizapp", new QFilter("number", "=", appNumber).toArray()));
    }

    /** The app with this id, or null. */
    public static AppInfo getAppInfoById(String appId) {
        return toAppInfo(BusinessDataServiceHelper.loadSingle("bos_bizapp", new QFilter("id", "=", appId).toArray()));
    }

    private static AppInfo toAppInfo(DynamicObject app) {
        if (app == null) {
            return null;
        }
        List<AppMenuInfo> menus = new ArrayList<>();
        for (DynamicObject menu : app.getDynamicObjectCollection("menus")) {
            menus.add(new AppMenuInfo(String.valueOf(menu.getPkValue()), menu.getString("form")));
        }
        return new AppInfo(String.valueOf(app.getPkValue()), app.getString("number"), menus);
    }
}
