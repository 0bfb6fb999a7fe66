// Stand-in for the host platform (kd.bos validation): the expression context of a validator; variables are read
// from the row the row data model is set to.
package kd.bos.entity.validate;

import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.formula.RowDataModel;

public class ValidateExpressionContext implements ExpressionContext {

    private final RowDataModel rowDataModel;

    public ValidateExpressionContext(RowDataModel rowDataModel, ValidateContext validateContext) {
        this.rowDataModel = rowDataModel;
    }

    public RowDataModel getRowDataModel() {
        return rowDataModel;
    }

    @Override
    public boolean tryGetValue(String var, OutValue<Object> value) {
        return rowDataModel.tryGetValue(var, value);
    }
}
