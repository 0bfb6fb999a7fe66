// Stand-in for the host platform (kd.bos conversion rules): an expression context over a queried row; a
// variable is read through the row property it was mapped to.
package kd.bos.entity.botp.runtime;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.formula.OutValue;

public class CRExpressionContext implements ExpressionContext {

    private DynamicObject activeRow;

    private Map<String, DynamicProperty> fldProperties = new HashMap<>();

    /** The source and target types and the entry key of a conversion; a plain row context passes none. */
    public CRExpressionContext(MainEntityType srcMainType, MainEntityType tgtMainType, String entityKey) {
    }

    public void setActiveRow(DynamicObject activeRow) {
        this.activeRow = activeRow;
    }

    public void setFldProperties(Map<String, DynamicProperty> fldProperties) {
        this.fldProperties = fldProperties;
    }

    @Override
    public boolean tryGetValue(String var, OutValue<Object> value) {
        DynamicProperty property = fldProperties.get(var);
        if (activeRow == null || property == null) {
            return false;
        }
        value.set(activeRow.get(property.getName()));
        return true;
    }
}
