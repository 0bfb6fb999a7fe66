// Stand-in for the host platform (kd.bos entity filters): one row of a filter condition. compareType is a
// QFilter operator; logic ("and" by default, or "or") joins the row to the rows before it.
package kd.bos.entity.filter;

public class SimpleFilterRow {

    private String fieldName;

    private String compareType;

    private Object value;

    private String logic;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}
