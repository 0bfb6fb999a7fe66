/*
 * Task status codes, each pairing a multilingual display name with a string code from "1" to "3".
 */
package kd.bd.gbs.core.backgroundtask.enums;

import kd.bos.service.MultiLangEnumBridge;

public enum StatusEnum {
    RUNNING(new MultiLangEnumBridge("执行中", "StatusEnum_1", "bd-gbs-core"), "1"),
    SUCCESS(new MultiLangEnumBridge("成功", "StatusEnum_2", "bd-gbs-core"), "2"),
    FAILED(new MultiLangEnumBridge("失败", "StatusEnum_3", "bd-gbs-core"), "3");


    private MultiLangEnumBridge bridge;
    private String value;

    private StatusEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    /**
     * Loads the localized text through the bridge on each call.
     */
    public String getName() {
        return this.bridge.loadKDString();
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Compares each constant's code with equals, so a null or unknown code returns null; for
     * example "2" returns the loaded name of SUCCESS.
     */
    public static String getName(String value) {
        String name = null;

        for(StatusEnum type : values()) {
            if (type.getValue().equals(value)) {
                name = type.getName();
                break;
            }
        }

        return name;
    }
}
