// Stand-in for the host platform (kd.bos plug-in support): reflection helpers.
package kd.bos.entity.plugin.support.util;

import java.lang.reflect.Field;

public class ReflectionUtils {

    private ReflectionUtils() {
    }

    public static void makeAccessible(Field field) {
        field.setAccessible(true);
    }
}
