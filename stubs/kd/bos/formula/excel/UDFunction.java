// Stand-in for the host platform (kd.bos formula engine): a function the caller hands to the engine by name.
package kd.bos.formula.excel;

public interface UDFunction {

    String getName();

    Object call(Object... params);
}
