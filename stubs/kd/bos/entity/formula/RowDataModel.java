// Stand-in for the host platform (kd.bos expressions): the data row an expression is evaluated on. A
// variable is read from the row, or else from the rows it belongs to (an entry row's bill).
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class RowDataModel {

    private DynamicObject row;

    /** The key of the (entry) entity whose rows are evaluated, of the bill type mainType. */
    public RowDataModel(String entityKey, MainEntityType mainType) {
    }

    public void setRowContext(DynamicObject row, int rowIndex) {
        this.row = row;
    }

    /** Puts the field's value (a dotted path reads through a reference); false when no row has the field. */
    public boolean tryGetValue(String var, OutValue<Object> value) {
        String head = var.split("\\.")[0];
        Object current = row;
        while (current instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) current;
            if (obj.containsProperty(head)) {
                value.set(obj.get(var));
                return true;
            }
            current = obj.getParent();
        }
        return false;
    }
}
