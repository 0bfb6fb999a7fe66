// Stand-in for the host platform (kd.bos expressions): where an expression reads its variables' values.
package kd.bos.entity.formula;

public interface ExpressionContext {

    /** Puts the variable's value into value; false when the context does not know the variable. */
    boolean tryGetValue(String var, OutValue<Object> value);
}
