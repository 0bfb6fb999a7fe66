// Stand-in for the host platform: one message a validator added for a data entity.
package kd.bos.entity.validate;

public class ValidationErrorInfo {

    private final Object pkValue;
    private final int dataEntityIndex;
    private final int rowIndex;
    private final String title;
    private final String message;
    private final ErrorLevel level;

    public ValidationErrorInfo(Object pkValue, int dataEntityIndex, int rowIndex, String title, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
        this.title = title;
        this.message = message;
        this.level = level;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public ErrorLevel getLevel() {
        return level;
    }
}
