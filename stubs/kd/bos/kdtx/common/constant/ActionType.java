// Stand-in for the host platform (kd.bos distributed transactions): the action kinds a transaction log records.
package kd.bos.kdtx.common.constant;

/**
 * Action of one transaction log row, stored as its code in t_cbs_dtx_logs.faction_type. Names hold
 * no '-', since task names are built as "scene-action" and split on it.
 */
public enum ActionType {
    TRY(0, "Try"), CONFIRM(1, "Confirm"), CANCEL(2, "Cancel"), COMPENSATE(3, "Compensate");

    private final int code;
    private final String name;

    ActionType(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public static ActionType get(int code) {
        for (ActionType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        throw new IllegalArgumentException("unknown action type " + code);
    }
}
