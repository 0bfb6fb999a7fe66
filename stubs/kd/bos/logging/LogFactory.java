// Stand-in for the host platform: hands out loggers that write through slf4j.
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        Logger logger = LoggerFactory.getLogger(clazz);
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                logger.info(message, args);
            }

            @Override
            public void warn(String message, Object... args) {
                logger.warn(message, args);
            }

            @Override
            public void error(String message, Object... args) {
                logger.error(message, args);
            }

            @Override
            public void error(String message, Throwable throwable) {
                logger.error(message, throwable);
            }

            @Override
            public void error(Throwable throwable) {
                logger.error(throwable.getMessage(), throwable);
            }
        };
    }
}
