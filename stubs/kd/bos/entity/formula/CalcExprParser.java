// Stand-in for the host platform (kd.bos expressions): evaluates an expression with the values its context gives.
package kd.bos.entity.formula;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.FunctionManage;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.UDFunction;

public class CalcExprParser {

    public static Object getExpressionValue(BOSExpression expression, ExpressionContext context,
            FunctionManage funcLib) {
        if (expression.getExpr() == null) {
            return null;
        }
        Map<String, Object> values = new HashMap<>();
        for (String var : expression.getVars()) {
            OutValue<Object> value = new OutValue<>();
            context.tryGetValue(var, value);
            values.put(var, value.get());
        }
        List<UDFunction> functions = new ArrayList<>();
        if (funcLib != null) {
            for (Object function : funcLib.getFuncMap().values()) {
                functions.add(((BOSUDFunction) function).getInstance(context));
            }
        }
        return FormulaEngine.execExcelFormula(expression.getExpr(), values, functions.toArray(new UDFunction[0]));
    }
}
