// Stand-in for the host platform (kd.bos formula engine): a parsed formula. It holds the expression the
// served expression library (JEXL) compiled and the names of the functions the formula calls.
package kd.bos.formula.excel;

import java.util.List;

import org.apache.commons.jexl3.JexlScript;

public class Expr {

    /** Visits the parts of a formula; only function calls are reported. */
    public interface Visitor {
        void visitFunction(String funcName);
    }

    private final JexlScript script;

    private final List<String> funcNames;

    public Expr(JexlScript script, List<String> funcNames) {
        this.script = script;
        this.funcNames = funcNames;
    }

    public JexlScript getScript() {
        return script;
    }

    public void accept(Visitor visitor) {
        for (String funcName : funcNames) {
            visitor.visitFunction(funcName);
        }
    }
}
