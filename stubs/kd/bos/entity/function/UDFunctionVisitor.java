// Stand-in for the host platform (kd.bos function library): collects the names of the functions a formula calls.
package kd.bos.entity.function;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.formula.excel.Expr;

public class UDFunctionVisitor implements Expr.Visitor {

    private final Set<String> funcNames = new LinkedHashSet<>();

    @Override
    public void visitFunction(String funcName) {
        funcNames.add(funcName);
    }

    public Set<String> getFuncNames() {
        return funcNames;
    }
}
