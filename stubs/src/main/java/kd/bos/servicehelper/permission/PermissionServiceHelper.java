// Stand-in for the host platform's class of this name: function permissions are rows of perm_userpermission
// (user, org, entitynum, permitem); a row with org 0 grants the item in every org (the app is not checked).
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
    /** 1 when the user holds the permission item on the entity in the org, else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId);
        filter.and("org", "in", new Long[]{orgId, 0L});
        filter.and("entitynum", "=", entityNum);
        filter.and("permitem", "=", permItemId);
        return QueryServiceHelper.exists("perm_userpermission", filter.toArray()) ? 1 : 0;
    }
}
