/*
 * Lazily reads the properties gcp.config.part1 and gcp.decrypt.key.part1 from
 * /keyConfig/GcpKeyConfig.properties on the classpath and hands them out through one shared
 * instance. Each getter first runs checkAndInit, which reloads the file whenever either value is
 * still empty. A missing file or key is therefore retried on every later getter call rather than
 * kept as empty.
 */
package kd.bd.gbs.core.imsc.business.iprm.gcpapi;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GcpKeyConfigSingleton {

    private final static Logger log = LoggerFactory.getLogger(GcpKeyConfigSingleton.class);

    /**
     * 部署环境的签名配置码
     */
    private String gcpConfigPart1 = "";
    /**
     * 部署环境的解密key
     */
    private String gcpDecryptKeyPart1 = "";


    /**
     * Holder class: INSTANCE is created when getInstance first touches Inner, and JVM class
     * initialization makes that happen once.
     */
    private static class Inner {
        private static final GcpKeyConfigSingleton INSTANCE = new GcpKeyConfigSingleton();
    }

    public static GcpKeyConfigSingleton getInstance() {
        return Inner.INSTANCE;
    }

    private void initGcpKeyConfig() {
        Properties prop = new Properties();

        InputStream gcpKeyConfig = null;
        try {
            String filename = "/keyConfig/GcpKeyConfig.properties";
            String fieldpath = String.valueOf(GcpKeyConfigSingleton.class.getResource(""));
            log.info("GcpKeyConfig fieldpath" + fieldpath);
            gcpKeyConfig = GcpKeyConfigSingleton.class.getResourceAsStream(filename);

            // If the resource is absent, the stream is null and Properties.load throws; the catch
            // logs the error and both fields keep their previous values.
            prop.load(gcpKeyConfig);
            this.gcpConfigPart1 = prop.getProperty("gcp.config.part1", "");
            this.gcpDecryptKeyPart1 = prop.getProperty("gcp.decrypt.key.part1", "");

        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            if (gcpKeyConfig != null) {
                try {
                    gcpKeyConfig.close();
                } catch (IOException e) {
                    log.error("Failed to close gcpKeyConfig stream", e);
                }
            }
            prop.clear();
        }
    }


    private synchronized void checkAndInit(){
        if("".equals(this.gcpConfigPart1) ||"".equals(this.gcpDecryptKeyPart1) ){
            initGcpKeyConfig();
        }
    }

    public String getGcpConfigPart1() {
        checkAndInit();
        return gcpConfigPart1;
    }

    public String getGcpDecryptKeyPart1() {
        checkAndInit();
        return gcpDecryptKeyPart1;
    }
}
