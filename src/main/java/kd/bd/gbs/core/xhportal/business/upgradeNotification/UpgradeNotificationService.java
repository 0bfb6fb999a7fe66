/*
 * Stores upgrade notices for the portal home page and works out who should get them.
 * addNotification checks the required values, loads or creates the record under the dto's id,
 * copies the scalar fields, and folds the per-language templates into multilingual fields before a
 * single save. getAllUserIds gives the enabled users, and getFilteredUserIds drops those who
 * turned message receiving off. The service keeps no state, and its single instance is built
 * lazily through the holder class.
 */
package kd.bd.gbs.core.xhportal.business.upgradeNotification;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bd.gbs.core.xhportal.constant.UpgradeNotificationConstants;
import kd.bd.gbs.core.xhportal.entity.NotificationDto;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 系统升级通知服务：保存首页通知，提供接收通知的用户
 */
public class UpgradeNotificationService {

    /**
     * Holder idiom: INSTANCE is built when Inner is first loaded, which happens on the first
     * getInstance call, and class initialisation makes that happen once.
     */
    private static class Inner {
        private static final UpgradeNotificationService INSTANCE = new UpgradeNotificationService();
    }

    public static UpgradeNotificationService getInstance() {
        return Inner.INSTANCE;
    }

    private UpgradeNotificationService() {
    }

    /**
     * Saves the notification under dto.id; a repeated id updates the stored one.
     *
     * @throws IllegalArgumentException when a value NotificationDto marks @NotNull is missing
     */
    public OperationResult addNotification(NotificationDto dto) {
        checkRequired(dto);
        DynamicObject notification = BusinessDataServiceHelper.loadSingle(dto.getId(),
                UpgradeNotificationConstants.ENTITY_NAME_UPNOTIFICATION);
        if (notification == null) {
            // A new record is given the dto's id, so the stored id always equals the caller's id.
            notification = BusinessDataServiceHelper.newDynamicObject(UpgradeNotificationConstants.ENTITY_NAME_UPNOTIFICATION);
            notification.set("id", dto.getId());
        }
        notification.set("msgtype", dto.getMsgType());
        notification.set("msgposition", dto.getMsgPosition());
        notification.set("msgrole", dto.getMsgRole());
        // msgStart and msgEnd are epoch milliseconds that checkRequired has already tested for
        // null, so unboxing them here cannot fail; the update-time bounds may be null and go
        // through toDate.
        notification.set("msgstart", new Date(dto.getMsgStart()));
        notification.set("msgend", new Date(dto.getMsgEnd()));
        notification.set("version", dto.getVersion());
        notification.set("patchtype", dto.getPatchType());
        notification.set("changecount", dto.getChangeCount());
        notification.set("updatetime", dto.getUpdateTime());
        notification.set("updatetimestart", toDate(dto.getUpdateTimeStart()));
        notification.set("updatetimeend", toDate(dto.getUpdateTimeEnd()));
        notification.set("advancenotice", dto.getAdvanceNotice());
        // 每种语言一个模板：标题、内容、详情链接按语言存入多语言字段
        Map<String, String> titles = new HashMap<>();
        Map<String, String> contents = new HashMap<>();
        Map<String, String> detailLinks = new HashMap<>();
        // Templates with the same lang overwrite each other in list order, so the last one for a
        // language wins, and a null title is stored under its language as null.
        for (NotificationDto.MsgTemp msgTemp : dto.getMsgTemps()) {
            titles.put(msgTemp.getLang(), msgTemp.getTitle());
            contents.put(msgTemp.getLang(), msgTemp.getContent());
            detailLinks.put(msgTemp.getLang(), msgTemp.getDetailLink());
        }
        notification.set("title", LocaleString.fromMap(titles));
        notification.set("content", LocaleString.fromMap(contents));
        notification.set("detaillink", LocaleString.fromMap(detailLinks));
        // Arguments are stored as JSON text, and null stays null rather than becoming the text
        // "null".
        notification.set("msgtempargs", dto.getMsgTempArgs() == null ? null : JSON.toJSONString(dto.getMsgTempArgs()));
        SaveServiceHelper.save(new DynamicObject[]{notification});
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }

    private static void checkRequired(NotificationDto dto) {
        // dto is tested first in the chain, so a null dto raises IllegalArgumentException with a
        // message ending in "null" rather than a NullPointerException.
        if (dto == null || dto.getId() == null || dto.getMsgStart() == null || dto.getMsgEnd() == null
                || dto.getMsgType() == null || dto.getMsgPosition() == null || dto.getMsgRole() == null
                || dto.getMsgTemps() == null) {
            throw new IllegalArgumentException("Missing required notification values: " + dto);
        }
        for (NotificationDto.MsgTemp msgTemp : dto.getMsgTemps()) {
            // lang is the key of the multilingual maps, so every template must have one; a
            // template with a lang but no title or content is accepted.
            if (msgTemp == null || msgTemp.getLang() == null) {
                throw new IllegalArgumentException("Message template without lang: " + dto);
            }
        }
    }

    private static Date toDate(Long millis) {
        // Returns null for null input; otherwise the value is read as milliseconds since the
        // epoch.
        return millis == null ? null : new Date(millis);
    }

    /**
     * 平台所有启用的用户
     */
    public List<Long> getAllUserIds() {
        // Only the id column is queried, and the list keeps the order in which the query returns
        // the rows.
        DynamicObjectCollection users = QueryServiceHelper.query("bos_user", "id",
                new QFilter("enable", "=", Boolean.TRUE).toArray());
        return users.stream().map(user -> user.getLong("id")).collect(Collectors.toList());
    }

    /**
     * The given users that receive messages: one whose notification-center settings turn
     * receivemessage off is left out; a user without settings receives them.
     */
    public Set<Long> getFilteredUserIds(Collection<Long> userIds) {
        // LinkedHashSet keeps the caller's order and drops duplicate ids, so [3, 1, 3] becomes [3,
        // 1] before filtering.
        Set<Long> result = new LinkedHashSet<>();
        // A null or empty input returns an empty set without running a query.
        if (CollectionUtils.isEmpty(userIds)) {
            return result;
        }
        result.addAll(userIds);
        // Only refusing rows are fetched and removed from the copy, so a user with several
        // refusing rows is simply removed once.
        QFilter filter = new QFilter("user", "in", userIds)
                .and(UpgradeNotificationConstants.USERCONFIG_RECEIVEMESSAGE, "=", Boolean.FALSE);
        DynamicObjectCollection refused = QueryServiceHelper.query(UpgradeNotificationConstants.XH_BASE_NOTIFI_CENTER,
                "user", filter.toArray());
        for (DynamicObject row : refused) {
            result.remove(row.getLong("user"));
        }
        return result;
    }
}
