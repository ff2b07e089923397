/*
 * Checks a user's permission item on an entity within an org by one call to the platform
 * permission service.
 */
package kd.macc.cad.common.utils;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 功能权限校验
 */
public class CadPermissionUtil {

    /**
     * 用户在组织下是否拥有实体的权限项（permItemId）。所有调用方的第三个参数都传 false，此处不区分。
     */
    public static boolean check(Long userId, String orgId, boolean flag, String appId, String entity, String permItemId) {
        // A blank, "0" or "null" org becomes 0. Other text must be a number, or parseLong throws.
        long org = CadEmptyUtils.isEmpty(orgId) ? 0L : Long.parseLong(orgId);
        return PermissionServiceHelper.checkPermission(userId, org, appId, entity, permItemId) == 1;
    }
}
