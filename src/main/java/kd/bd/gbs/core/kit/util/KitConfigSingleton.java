/*
 * Reads three settings from a classpath properties file into one lazily created instance. Each
 * getter first calls the synchronized checkAndInit, which reloads the file as long as xhsecret or
 * kitsecret is still the empty string, so the file is read on first use and read again on later
 * calls until both are set.
 */
package kd.bd.gbs.core.kit.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KitConfigSingleton {
    private static final Logger log = LoggerFactory.getLogger(KitConfigSingleton.class);

    private String xhsecret = "";
    private String kitsecret = "";
    private String indicatorKeyPart1 = "";

    /**
     * The JVM creates the instance the first time getInstance touches Inner, so no explicit
     * locking is needed for creation.
     */
    private static class Inner {
        private static final KitConfigSingleton instance = new KitConfigSingleton();
    }

    public static KitConfigSingleton getInstance() {
        return Inner.instance;
    }

    private void initKitConfig() {
        Properties prop = new Properties();
        InputStream in = null;
        try {
            String filename = "/Huaweikit/KitConfig.properties";
            String fieldpath = String.valueOf(KitConfigSingleton.class.getResource(""));
            log.info("Kit fieldpath" + fieldpath);
            in = KitConfigSingleton.class.getResourceAsStream(filename);
            prop.load(in);
            xhsecret = prop.getProperty("xhsecret");
            kitsecret = prop.getProperty("kitsecret");
            // Defaults to empty when the key is absent; IndicatorUtils then sees a blank value and
            // raises its own configuration error.
            indicatorKeyPart1 = prop.getProperty("indicator.key.part1", "");
        } catch (Exception e) {
            // A missing resource or a load failure is only logged; the fields keep whatever values
            // they had before.
            log.error(e.getMessage(), e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    log.error("Failed to close kitConfig stream", e);
                }
            }
            prop.clear();
        }
    }

    public String getXhsecret() {
        checkAndInit();
        return xhsecret;
    }

    public String getKitsecret() {
        checkAndInit();
        return kitsecret;
    }

    private synchronized void checkAndInit() {
        if ("".equals(xhsecret) || "".equals(kitsecret)) {
            initKitConfig();
        }
    }

    public String getIndicatorKeyPart1() {
        checkAndInit();
        return indicatorKeyPart1;
    }

}
