// Stand-in for the host platform (kd.bos bills): the status a bill form opens in.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW(0),
    EDIT(1),
    VIEW(2);

    private final int value;

    OperationStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The status with this value; an unknown value fails. */
    public static OperationStatus forValue(int value) {
        for (OperationStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        throw new IllegalArgumentException("Unknown operation status " + value);
    }
}
