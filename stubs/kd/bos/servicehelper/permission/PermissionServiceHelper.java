// Stand-in for the host platform (kd.bos permissions): answers from the stored grants (perm_userfuncperm: a user holds a
// permission item on a form of an app) and records what it was asked.
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    /** Each question asked: userId, appId, formId, permItemId. */
    public static final List<Object[]> ASKED = new CopyOnWriteArrayList<>();

    private PermissionServiceHelper() {
    }

    /** Whether the user holds the permission item on the form of the app (app by id, form by number). */
    public static boolean hasFunctionPermission(long userId, String appId, String formId, String permItemId) {
        ASKED.add(new Object[]{userId, appId, formId, permItemId});
        QFilter filter = new QFilter("user", "=", userId).and("app", "=", appId).and("form", "=", formId)
                .and("permitem", "=", permItemId);
        return QueryServiceHelper.exists("perm_userfuncperm", filter.toArray());
    }
}
