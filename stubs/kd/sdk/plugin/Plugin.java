// Stand-in for the host platform (kd.sdk): marker the host puts on the plug-ins it loads.
package kd.sdk.plugin;

public interface Plugin {
}
