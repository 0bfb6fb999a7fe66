/*
 * Checks that IndicatorUtils.getAppConfig turns the Ciphertext parameter of a stored job record
 * into a ConnectAppConfig, and that it fails with distinct messages when the job is missing or
 * when the text was sealed with another key. setUp empties the in-memory DataStore and sets a
 * process-wide RequestContext. saveJob then stores the job, whose params carry what encrypt made
 * of the credentials JSON. A further test checks that KitConfigSingleton reads the same key part
 * when it is loaded from a jar without directory entries.
 */
package kd.bd.gbs.core.indicat.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;

import kd.bd.gbs.core.indicat.model.ConnectAppConfig;
import kd.bd.gbs.core.kit.util.KitConfigSingleton;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class IndicatorUtilsTest {

    /** The sample AES key that KitConfig.properties and S_KEY_PART2_B64 form together. */
    public static final String SAMPLE_KEY = "MbXdgF7vBDOOeIZTwA/UlD4aX5MDxESyQFQAJ1jXW5I=";

    /** Encrypts the way the Ciphertext parameter is made: AES-GCM, Base64 of IV (16 bytes) + data. */
    public static String encrypt(String plain, String base64Key) throws Exception {
        // A random IV on each call makes two encryptions of the same text differ, so the reader
        // has to take the IV from the first 16 decoded bytes rather than derive it.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(base64Key), "AES"),
                new GCMParameterSpec(128, iv));
        // In GCM, doFinal returns the encrypted bytes followed by the 128-bit tag. A 100-byte
        // plaintext therefore gives 116 bytes here, 132 with the IV, and 176 Base64 characters.
        byte[] content = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] all = new byte[iv.length + content.length];
        System.arraycopy(iv, 0, all, 0, iv.length);
        System.arraycopy(content, 0, all, iv.length, content.length);
        return Base64.getEncoder().encodeToString(all);
    }

    public static String credentials() {
        return new JSONObject().fluentPut("seedAppId", "seed01").fluentPut("seedAppSecret", "0123456789abcdef0123456789abcdef")
                .fluentPut("md5Salt", "body-key").toJSONString();
    }

    @Before
    public void setUp() {
        DataStore.clear();
        RequestContext ctx = new RequestContext();
        ctx.setCurrUserId(1L);
        ctx.setTenantId("t1");
        ctx.setAccountId("a1");
        RequestContext.set(ctx);
    }

    private void saveJob(String ciphertext) {
        DynamicObject job = BusinessDataServiceHelper.newDynamicObject("sch_job");
        job.set("number", IndicatorUtils.SCH_JOB_NUMBER);
        job.set("params", new JSONObject().fluentPut("Ciphertext", ciphertext).toJSONString());
        SaveServiceHelper.save(new DynamicObject[]{job});
    }

    @Test
    public void getAppConfigReturnsCredentialsOfJobParams() throws Exception {
        saveJob(encrypt(credentials(), SAMPLE_KEY));
        ConnectAppConfig config = IndicatorUtils.getAppConfig();
        assertEquals("seed01", config.getSeedAppId());
        assertEquals("0123456789abcdef0123456789abcdef", config.getSeedAppSecret());
        // The md5Salt of the credentials JSON is expected back as the HMAC secret key.
        assertEquals("body-key", config.getHmacSecretKey());
    }

    @Test
    public void keyPartLoadsFromAnArchiveWithoutDirectoryEntries() throws Exception {
        File jar = File.createTempFile("kit", ".jar");
        jar.deleteOnExit();
        // JarOutputStream writes only the entries put into it, so the jar holds the three files
        // and no directory entries.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            for (String name : new String[]{"kd/bd/gbs/core/kit/util/KitConfigSingleton.class",
                    "kd/bd/gbs/core/kit/util/KitConfigSingleton$Inner.class", "Huaweikit/KitConfig.properties"}) {
                out.putNextEntry(new JarEntry(name));
                try (InputStream in = getClass().getClassLoader().getResourceAsStream(name)) {
                    // read returns -1 at the end of the resource. A resource missing from the test
                    // class path leaves in null and fails the test with an exception.
                    for (int b; (b = in.read()) >= 0; ) {
                        out.write(b);
                    }
                }
            }
        }
        URL logging = Logger.class.getProtectionDomain().getCodeSource().getLocation();
        // A null parent leaves only the bootstrap loader above, so KitConfigSingleton comes from
        // the jar and not from the test class path. The slf4j jar is added so that Logger still
        // resolves.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL(), logging}, null)) {
            Class<?> kit = loader.loadClass(KitConfigSingleton.class.getName());
            // The class from the new loader is a different type from KitConfigSingleton and can't
            // be cast to it, so its methods are called by reflection.
            Object config = kit.getMethod("getInstance").invoke(null);
            assertEquals(KitConfigSingleton.getInstance().getIndicatorKeyPart1(), kit.getMethod("getIndicatorKeyPart1").invoke(config));
        }
    }

    @Test
    public void getAppConfigFailsWithoutOrWithUnreadableCiphertext() throws Exception {
        try {
            IndicatorUtils.getAppConfig();
            // fail() throws an AssertionError, which is an Error, so the RuntimeException catch
            // doesn't swallow it.
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("进行参数Ciphertext维护"));
        }
        // A random 32-byte key gives valid AES-256 text that the code under test can't
        // authenticate, so decryption must fail with the second message.
        byte[] otherKey = new byte[32];
        new SecureRandom().nextBytes(otherKey);
        saveJob(encrypt(credentials(), Base64.getEncoder().encodeToString(otherKey)));
        try {
            IndicatorUtils.getAppConfig();
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("参数Ciphertext解密失败"));
        }
    }
}
