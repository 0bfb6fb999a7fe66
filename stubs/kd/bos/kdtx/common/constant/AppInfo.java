// Stand-in for the host platform (kd.bos distributed transactions): the app that serves the transaction services.
package kd.bos.kdtx.common.constant;

public enum AppInfo {
    APP_ID("cbs");

    private final String name;

    AppInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
