// Stand-in for the host platform (kd.bos app metadata): a business app with its menus, read from a stored bos_bizapp record.
package kd.bos.entity;

import java.util.List;

public class AppInfo {

    private final String id;

    private final String number;

    private final List<AppMenuInfo> appMenus;

    public AppInfo(String id, String number, List<AppMenuInfo> appMenus) {
        this.id = id;
        this.number = number;
        this.appMenus = appMenus;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public List<AppMenuInfo> getAppMenus() {
        return appMenus;
    }
}
