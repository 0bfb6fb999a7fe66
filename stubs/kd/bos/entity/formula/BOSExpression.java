// Stand-in for the host platform (kd.bos expressions): an expression parsed by the formula engine; a
// syntax error is kept (isError, getErrMessage) instead of thrown.
package kd.bos.entity.formula;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;

public class BOSExpression {

    private Expr expr;

    private Set<String> vars = Collections.emptySet();

    private String errMessage;

    public BOSExpression(String expression) {
        if (expression == null || expression.trim().isEmpty()) {
            return;
        }
        try {
            expr = FormulaEngine.parseFormula(expression);
            vars = new LinkedHashSet<>(Arrays.asList(FormulaEngine.extractVariables(expression)));
        } catch (RuntimeException e) {
            errMessage = e.getMessage();
        }
    }

    Expr getExpr() {
        return expr;
    }

    public boolean isError() {
        return errMessage != null;
    }

    public String getErrMessage() {
        return errMessage;
    }

    public Set<String> getVars() {
        return vars;
    }
}
