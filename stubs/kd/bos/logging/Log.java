// Stand-in for the host platform: the platform's logger.
package kd.bos.logging;

public interface Log {

    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);

    void error(String message, Throwable throwable);

    void error(Throwable throwable);
}
