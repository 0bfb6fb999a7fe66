// Stand-in for the host platform (kd.bos function library): the function types the host registered.
package kd.bos.entity.function;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FunctionTypes {

    private static final FunctionTypes INSTANCE = new FunctionTypes();

    private final List<BOSUDFunction> functions = new CopyOnWriteArrayList<>();

    public static FunctionTypes get() {
        return INSTANCE;
    }

    /** The host registers a function of its library. */
    public void add(BOSUDFunction function) {
        functions.add(function);
    }

    public List<BOSUDFunction> getFunctions() {
        return functions;
    }
}
