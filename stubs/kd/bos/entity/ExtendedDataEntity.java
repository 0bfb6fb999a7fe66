// Stand-in for the host platform: one bill (or one row of it) handed to a validator.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final int rowIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    /** The id of the bill this data entity belongs to (for an entry row, its bill's id). */
    public Object getBillPkId() {
        Object bill = dataEntity;
        while (bill instanceof DynamicObject && ((DynamicObject) bill).getParent() instanceof DynamicObject) {
            bill = ((DynamicObject) bill).getParent();
        }
        return ((DynamicObject) bill).getPkValue();
    }
}
