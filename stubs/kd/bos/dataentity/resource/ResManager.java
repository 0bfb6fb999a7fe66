// Stand-in for the host platform: localized texts; gives back the text it is handed (formatted with the arguments).
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String projectId, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
