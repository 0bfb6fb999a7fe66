// Stand-in for the host platform (kd.bos data sets): the names and value types of a data set's columns.
package kd.bos.algo;

public class RowMeta {

    private final String[] fieldNames;

    private final Class<?>[] fieldTypes;

    public RowMeta(String[] fieldNames, Class<?>[] fieldTypes) {
        this.fieldNames = fieldNames;
        this.fieldTypes = fieldTypes;
    }

    public int getFieldCount() {
        return fieldNames.length;
    }

    public String getFieldName(int index) {
        return fieldNames[index];
    }

    public Class<?> getFieldType(int index) {
        return fieldTypes[index];
    }
}
