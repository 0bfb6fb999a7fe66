package kd.bd.gbs.core.flow.common.Enum;

/**
 * 业务流程卡片节点的跳转类型,包含链接、应用菜单和表单
 *
 */
public enum FlowCardJumpTypeEnum {

    /**
     * LINK opens jumpText as a web address, APP opens the app menu jumpId of app appId, and FORM
     * opens the form whose number is jumpId. Compare by getJumpType, the value the designer stores.
     */
    LINK("link"),
    APP("app"),
    FORM("form");

    private String jumpType;

    FlowCardJumpTypeEnum(String jumpType) {
        this.jumpType = jumpType;
    }

    public String getJumpType() {
        return jumpType;
    }
}
