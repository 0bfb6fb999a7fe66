/*
 * Serializable notification payload that carries @ApiParam metadata for the OpenAPI layer and Bean
 * Validation constraints. The @NotNull fields (id, msgStart, msgEnd, msgType, msgPosition,
 * msgRole, msgTemps) must be present when validation runs, and @Valid on msgTemps applies
 * MsgTemp's own rule, a non-null lang, to each template. All timestamps are epoch milliseconds.
 */
package kd.bd.gbs.core.xhportal.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class NotificationDto implements Serializable {

    /**
     * Fixed so that serialized forms keep matching after compatible changes; changing it breaks
     * deserialization of data written with the old value.
     */
    private static final long serialVersionUID = 1L;

    @NotNull
    @ApiParam(value = "消息唯一标识", required = true, example = "1234567890")
    private Long id;

    /**
     * Documented values are 1 and 2, but the field is a plain Integer and no range is enforced in
     * this class.
     */
    @ApiParam(value = "补丁/消息类型：1=产品升级通知，2=临时更新通知", required = false, example = "1")
    private Integer patchType;

    @ApiParam(value = "版本号", required = false, example = "\"V8.0 SP1\"")
    private String version;

    @ApiParam(value = "变更数量", required = false, example = "15")
    private Integer changeCount;

    @ApiParam(value = "通知标题", required = false, example = "\"产品升级预告\"")
    private String title;

    @ApiParam(value = "通知正文内容", required = false, example = "\"系统将于指定时间进行升级维护...\"")
    private String content;

    /**
     * msgStart and msgEnd bound the period the message is active, both in epoch milliseconds;
     * their order is not checked in this class.
     */
    @NotNull
    @ApiParam(value = "消息生效开始时间戳（毫秒）", required = true, example = "1744012800000")
    private Long msgStart;

    @NotNull
    @ApiParam(value = "消息生效结束时间戳（毫秒）", required = true, example = "1744617599000")
    private Long msgEnd;

    /**
     * Free text meant for display, while updateTimeStart and updateTimeEnd below carry the same
     * window as millisecond timestamps.
     */
    @ApiParam(value = "升级时间描述文本", required = false, example = "\"预计 2026-04-10 22:00 至 23:00 进行升级\"")
    private String updateTime;

    @ApiParam(value = "更新操作开始时间戳（毫秒）", required = false, example = "1744293600000")
    private Long updateTimeStart;

    @ApiParam(value = "更新操作结束时间戳（毫秒）", required = false, example = "1744297200000")
    private Long updateTimeEnd;

    /**
     * Measured in minutes, unlike the millisecond timestamp fields.
     */
    @ApiParam(value = "提前通知时间（分钟）", required = false, example = "30")
    private Integer advanceNotice;

    @ApiParam(value = "是否使用已有模板", required = false, example = "false")
    private Boolean patchTemplate;

    /**
     * Documented values are "patch" and "operation"; the field is a plain String, so other values
     * pass validation.
     */
    @NotNull
    @ApiParam(value = "消息类型：patch=补丁消息，operation=运营消息", required = true , example = "\"operation\"")
    private String msgType;

    @NotNull
    @ApiParam(value = "消息展示位置", required = true , example = "\"center\"")
    private String msgPosition;

    /**
     * Documented values are "ALL" and "ADMIN"; only presence is validated, not the value.
     */
    @NotNull
    @ApiParam(value = "消息接收角色：ALL=全员，ADMIN=仅管理员", required = true, example = "\"ALL\"")
    private String msgRole;

    /**
     * In the example, keys are positions given as strings, each mapping to an object with a
     * millisecond value and a date format pattern.
     */
    @ApiParam(value = "消息模板参数", required = false, example = "{\"0\": {\"value\": \"1774965600000\", \"format\": \"yyyy-MM-dd\"}, \"1\": {\"value\": \"1775224800000\", \"format\": \"yyyy-MM-dd HH:mm:ss\"}}")
    private Map<String, Object> msgTempArgs;

    @NotNull
    @Valid
    @ApiParam(value = "消息模板集合", required = true, example = "[]")
    private List<MsgTemp> msgTemps;

    // ========== 嵌套类 MsgTemp ==========

    @ApiModel
    public static class MsgTemp {

        /**
         * Each MsgTemp holds one language version of the notification text; lang is its only
         * required field.
         */
        @ApiParam(value = "模板ID", required = false)
        private String id;

        @NotNull
        @ApiParam(value = "语言标识", required = true, example = "\"zh_CN\"")
        private String lang;

        @ApiParam(value = "模板标题", required = false, example = "\"产品升级预告\"")
        private String title;

        /**
         * As the example shows, content may hold placeholders in braces such as {key}.
         */
        @ApiParam(value = "模板内容", required = false, example = "\"系统将于{key}进行升级维护...\"")
        private String content;

        @ApiParam(value = "详情链接", required = false, example = "\"https://example.com/detail\"")
        private String detailLink;

        /**
         * Public no-argument constructor lets binders create the object and then fill it through
         * the setters.
         */
        public MsgTemp() {
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getLang() {
            return lang;
        }

        public void setLang(String lang) {
            this.lang = lang;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getDetailLink() {
            return detailLink;
        }

        public void setDetailLink(String detailLink) {
            this.detailLink = detailLink;
        }
    }

    /**
     * Needed by deserializers, which create the object empty before calling the setters.
     */
    public NotificationDto() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getPatchType() {
        return patchType;
    }

    public void setPatchType(Integer patchType) {
        this.patchType = patchType;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Integer getChangeCount() {
        return changeCount;
    }

    public void setChangeCount(Integer changeCount) {
        this.changeCount = changeCount;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Long getMsgStart() {
        return msgStart;
    }

    public void setMsgStart(Long msgStart) {
        this.msgStart = msgStart;
    }

    public Long getMsgEnd() {
        return msgEnd;
    }

    public void setMsgEnd(Long msgEnd) {
        this.msgEnd = msgEnd;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public Long getUpdateTimeStart() {
        return updateTimeStart;
    }

    public void setUpdateTimeStart(Long updateTimeStart) {
        this.updateTimeStart = updateTimeStart;
    }

    public Long getUpdateTimeEnd() {
        return updateTimeEnd;
    }

    public void setUpdateTimeEnd(Long updateTimeEnd) {
        this.updateTimeEnd = updateTimeEnd;
    }

    public Integer getAdvanceNotice() {
        return advanceNotice;
    }

    public void setAdvanceNotice(Integer advanceNotice) {
        this.advanceNotice = advanceNotice;
    }

    public Boolean getPatchTemplate() {
        return patchTemplate;
    }

    public void setPatchTemplate(Boolean patchTemplate) {
        this.patchTemplate = patchTemplate;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getMsgPosition() {
        return msgPosition;
    }

    public void setMsgPosition(String msgPosition) {
        this.msgPosition = msgPosition;
    }

    public String getMsgRole() {
        return msgRole;
    }

    public void setMsgRole(String msgRole) {
        this.msgRole = msgRole;
    }

    public Map<String, Object> getMsgTempArgs() {
        return msgTempArgs;
    }

    public void setMsgTempArgs(Map<String, Object> msgTempArgs) {
        this.msgTempArgs = msgTempArgs;
    }

    public List<MsgTemp> getMsgTemps() {
        return msgTemps;
    }

    public void setMsgTemps(List<MsgTemp> msgTemps) {
        this.msgTemps = msgTemps;
    }

    @Override
    public String toString() {
        // Prints only identifying and scheduling fields and leaves out title, content, template
        // arguments and templates, so log lines stay short.
        return "NotificationDto{" +
                "id=" + id +
                ", patchType=" + patchType +
                ", version='" + version + '\'' +
                ", msgType='" + msgType + '\'' +
                ", msgPosition='" + msgPosition + '\'' +
                ", msgRole='" + msgRole + '\'' +
                ", msgStart=" + msgStart +
                ", msgEnd=" + msgEnd +
                '}';
    }
}
