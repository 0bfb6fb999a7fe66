// Stand-in for the host platform (kd.bos function library): the functions of the registered types, by name.
package kd.bos.entity.function;

import java.util.LinkedHashMap;
import java.util.Map;

public class FunctionManage {

    private final Map<String, Object> funcMap = new LinkedHashMap<>();

    public static FunctionManage get(FunctionTypes types) {
        FunctionManage manage = new FunctionManage();
        for (BOSUDFunction function : types.getFunctions()) {
            manage.funcMap.put(function.getName(), function);
        }
        return manage;
    }

    public Map<String, Object> getFuncMap() {
        return funcMap;
    }
}
