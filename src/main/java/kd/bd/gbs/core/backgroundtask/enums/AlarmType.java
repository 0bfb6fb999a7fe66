/*
 * Each constant carries a fixed int value from 1 to 4, read through getValue.
 */
package kd.bd.gbs.core.backgroundtask.enums;

public enum AlarmType {
    IGNORE(4), SIDEBAR(3), POPUP(2), BANNER(1);

    private final int value;

    AlarmType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
