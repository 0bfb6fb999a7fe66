// Stand-in for the host platform (kd.bos function library): a user-defined formula function; an instance
// bound to an expression context reads its values from there.
package kd.bos.entity.function;

import kd.bos.entity.formula.ExpressionContext;
import kd.bos.formula.excel.UDFunction;

public abstract class BOSUDFunction implements UDFunction {

    /** This function bound to the context it is evaluated in. */
    public abstract BOSUDFunction getInstance(ExpressionContext expContext);
}
