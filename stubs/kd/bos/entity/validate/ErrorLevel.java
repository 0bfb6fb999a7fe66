// Stand-in for the host platform: the level of a validation message; the codes are those of the business-rule levels.
package kd.bos.entity.validate;

public enum ErrorLevel {
    FatalError(0), Warning(1), Error(2), Information(3);

    private final int value;

    ErrorLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static ErrorLevel valueOf(int value) {
        for (ErrorLevel level : values()) {
            if (level.value == value) {
                return level;
            }
        }
        throw new IllegalArgumentException("No error level " + value);
    }
}
