package kd.bd.gbs.core.flow.common.util;

import java.util.Map;

import kd.bd.gbs.core.imsc.consts.CommonConsts;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 业务流程卡片节点的权限校验
 *
 */
public class FlowPermissionUtil {

    private FlowPermissionUtil() {
    }

    /**
     * 校验用户是否有应用下表单的查看权限
     *
     * @param appNumber        应用编码
     * @param userId           用户id
     * @param formId           表单编码
     * @param appInfoMap       应用信息缓存, 以应用编码为key
     * @param appPermissionMap 权限结果缓存, 以应用id和表单编码为key
     * @return An unknown app gives false.
     */
    public static boolean checkAppPermission(String appNumber, long userId, String formId,
                                             Map<String, AppInfo> appInfoMap, Map<String, Boolean> appPermissionMap) {
        AppInfo appInfo = appInfoMap.computeIfAbsent(appNumber, AppMetadataCache::getAppInfo);
        if (appInfo == null) {
            return false;
        }
        return checkFormPermission(appInfo.getId(), userId, formId, appPermissionMap);
    }

    /**
     * 校验用户是否有应用菜单所打开表单的查看权限
     *
     * @param appId            应用id
     * @param menuId           菜单id
     * @param userId           用户id
     * @param appInfoMap       应用信息缓存, 以应用id为key
     * @param appPermissionMap 权限结果缓存, 以应用id和表单编码为key
     * @return An unknown app, a menu the app does not have, or a menu without a form gives false.
     */
    public static boolean checkAppMenuPermission(String appId, String menuId, long userId,
                                                 Map<String, AppInfo> appInfoMap, Map<String, Boolean> appPermissionMap) {
        AppInfo appInfo = appInfoMap.computeIfAbsent(appId, AppMetadataCache::getAppInfoById);
        if (appInfo == null) {
            return false;
        }
        for (AppMenuInfo menu : appInfo.getAppMenus()) {
            if (menuId.equals(menu.getId())) {
                return StringUtils.isNotBlank(menu.getFormId())
                        && checkFormPermission(appInfo.getId(), userId, menu.getFormId(), appPermissionMap);
            }
        }
        return false;
    }

    private static boolean checkFormPermission(String appId, long userId, String formId, Map<String, Boolean> appPermissionMap) {
        return appPermissionMap.computeIfAbsent(appId + "#" + formId,
                key -> PermissionServiceHelper.hasFunctionPermission(userId, appId, formId, CommonConsts.QUERY_PERM));
    }
}
