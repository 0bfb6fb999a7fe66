/*
 * Holds string constants for upgrade notifications: entity names, user-config and status field
 * values, a cache key, relative API paths and a product tag.
 */
package kd.bd.gbs.core.xhportal.constant;

import java.util.Arrays;
import java.util.List;

public class UpgradeNotificationConstants {


	/**
	 * 系统升级通知相关常量
	 */
	//系统升级通知xh_gbs_upnotification
	public static final String ENTITY_NAME_UPNOTIFICATION = "xh_gbs_upnotification";
	//通知接收人xh_notific_user
	public static final String ENTITY_NAME_NOTIFIC_USER = "xh_notific_user";
	public static final String USERCONFIG_RECEIVEMESSAGE = "receivemessage";

	/**
	 * Same value as the "operation" msgType described on NotificationDto, meaning an operations
	 * message as opposed to a patch message.
	 */
	public static final String MSG_TYPE_OPERATIONS = "operation";

	//"读"状态
	public static final String FIELD_STATUS_VIEWED = "viewed";
	//"关闭"状态
	public static final String FIELD_STATUS_CLOSED = "closed";
	//"确认"状态
	public static final String FIELD_STATUS_CONFIRMED = "confirmed";
	//"查看详情"状态
	public static final String FIELD_STATUS_DETAILSVIEWED = "detailsviewed";
	//业务状态列表
	public static final List<String> FIELD_STATUS_LIST = Arrays.asList(
			FIELD_STATUS_VIEWED,        // "读"状态
			FIELD_STATUS_CLOSED,        // "关闭"状态
			FIELD_STATUS_CONFIRMED,     // "确认"状态
			FIELD_STATUS_DETAILSVIEWED  // "查看详情"状态
	);
	public static final String XH_BASE_NOTIFI_CENTER ="xh_base_notifi_center";


	/**
	 * mc相关接口拼接参数常量
	 */
	//缓存的key
	public static final String CACHE_KEY_GCP_TENANT_INFO = "gcpTenantInfo" ;
	//注册/更新租户信息接口
	public static final String API_SAVE_TENANT_INFO = "/kapi/v2/tmc/tmc_patchinfo/saveTenantInfo";
	//检查租户ID对应的租户信息是否存在/是否完整
	public static final String API_CHECK_TENANT_INFO = "/kapi/v2/tmc/tmc_patchinfo/checkTenantInfo";
	//产品标识
	public static final String PRODUCT_XH = "XH";


	/**
	 * mc相关固定参数
	 */
	public static final String API_SAVE_MSG_RESULT = "/kapi/v2/tmc/tmc_patchinfo/saveMsgResult";



}
