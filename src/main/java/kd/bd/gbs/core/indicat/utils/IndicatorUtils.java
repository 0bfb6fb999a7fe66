/*
 * Turns an AES-GCM ciphertext, kept in the params JSON of a scheduled-job record, into a
 * connection config, and builds HMAC-SHA256-signed request headers. getAppConfig reads the
 * "Ciphertext" value through getSecretKeyFromDb and passes it to decrypt. decrypt splits off a
 * 16-byte IV and takes its key from toKey, which Base64-decodes the text built by getSKey. getSKey
 * joins a part read from KitConfigSingleton with a part held in a constant and caches the result
 * in a volatile field under double-checked locking, so configuration is read at most once after a
 * success. decryptSecret does the same decryption with a key supplied by the caller, and
 * buildMcApiKdHeads signs timestamp plus nonce through generateSign.
 */
package kd.bd.gbs.core.indicat.utils;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bd.gbs.core.indicat.model.ConnectAppConfig;
import kd.bd.gbs.core.kit.util.KitConfigSingleton;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 指标架构域 工具类
 */
public class IndicatorUtils {

    public static final  String serviceId = "YOUR_SERVICE_ID";
    //缓存AES密钥
    private static volatile String sKeyCache = null;
    private static final Log logger = LogFactory.getLog(IndicatorUtils.class);
    private static final String KEY_ALGORITHM = "AES";
    /**
     * Second half of the key text, stored Base64-encoded; getSKey decodes it and appends it after
     * the configured first half.
     */
    private static final String S_KEY_PART2_B64 = "NGFYNU1EeEVTeVFGUUFKMWpYVzVJPQ==";
    public static final String  GCM_CIPHER_ALGORITHM = "AES/GCM/NoPadding";
    /**
     * GCM tag length in bits: the ciphertext must end with a 16-byte tag, and doFinal throws if it
     * does not match.
     */
    private static final int TAG_LENGTH_BIT = 128;
    /**
     * Number of the sch_job record whose params JSON carries the Ciphertext field; it is also
     * quoted in the error messages of getAppConfig.
     */
    public static final String SCH_JOB_NUMBER = "gbs_queryindicatorrange_SKDJ_S";

    /**
     * The first check avoids locking once the key is cached, and the second check inside the lock
     * stops a second thread from reading configuration again. The result is part1 followed by
     * part2 as decoded text, and that text is itself Base64, which toKey decodes into raw key
     * bytes.
     */
    private static String getSKey() {
        if (sKeyCache != null) {
            return sKeyCache;
        }

        synchronized (IndicatorUtils.class) {
            if (sKeyCache != null) {
                return sKeyCache;
            }

            KitConfigSingleton config = KitConfigSingleton.getInstance();
            String keyPart1Encoded = config.getIndicatorKeyPart1();
            // A missing or blank first part fails here with a localized message, before any
            // decoding is tried.
            if (keyPart1Encoded == null || keyPart1Encoded.trim().isEmpty()) {
                throw new RuntimeException(ResManager.loadKDString("配置文件中未找到 indicator.key.part1 配置", "IndicatorUtils_2", "bd-gbs-core"));
            }
            String part1 = decodeBase64(keyPart1Encoded.trim(), "indicator.key.part1");

            String part2 = decodeBase64(S_KEY_PART2_B64, "S_KEY_PART2_B64");
            // Assigned only after both parts decode, so any exception above leaves the cache null
            // and the next call tries again.
            sKeyCache = part1 + part2;
            return sKeyCache;
        }
    }

    /**
     * configName appears only in the log line and in the wrapped exception, so a failure shows
     * which input could not be decoded.
     */
    private static String decodeBase64(String encoded, String configName) {
        try {
            byte[] decodedBytes = Base64.getDecoder().decode(encoded);
            return new String(decodedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            logger.error("解码" + configName + "失败：" + e.getMessage(), e);
            throw new RuntimeException("Failed to decode " + configName, e);
        }
    }

    //从调度作业中获取Ciphertext
    private static String getSecretKeyFromDb() {
        QFilter filter = new QFilter("number", "=", SCH_JOB_NUMBER);
        // Loads from cache only the params field of the single sch_job whose number matches.
        DynamicObject schJob = BusinessDataServiceHelper.loadSingleFromCache("sch_job", "params", filter.toArray());
        // Each null step (no record, no params, JSON that parses to null) returns null, which
        // getAppConfig reports as a missing job parameter.
        if (schJob == null) return null;
        String params = (String) schJob.get("params");
        if (params == null) return null;
        JSONObject jsonObject = JSONObject.parseObject(params);
        if (jsonObject == null) return null;
        return jsonObject.getString("Ciphertext");
    }

    //获取连接应用配置
    public static ConnectAppConfig getAppConfig() throws Exception {
        String secretKey = IndicatorUtils.getSecretKeyFromDb();
        // A null here stands for every lookup failure in getSecretKeyFromDb; it becomes a
        // RuntimeException asking for the Ciphertext parameter to be maintained.
        if (secretKey == null) {
            logger.error("需要对调度作业" + SCH_JOB_NUMBER + "，进行参数Ciphertext维护。");
            throw new RuntimeException(ResManager.loadKDString("需要对调度作业" + SCH_JOB_NUMBER + "，进行参数Ciphertext维护", "IndicatorUtils_0", "bd-gbs-core"));
        }
        JSONObject jsonObject = null;
        try {
            // A wrong key, changed bytes (tag mismatch) or text that is not JSON all land in the
            // catch below; the exception thrown there carries the cause's message but not the
            // cause.
            jsonObject = JSONObject.parseObject(decrypt(secretKey));
        } catch (Exception e) {
            String errorMsg = String.format(ResManager.loadKDString("调度作业" + SCH_JOB_NUMBER + "，参数Ciphertext解密失败： %s", "IndicatorUtils_1", "bd-gbs-core"), e.getMessage());
            logger.error(errorMsg, e);
            throw new RuntimeException(errorMsg);
        }
        return ConnectAppConfig.fromJSONObject(jsonObject);
    }

    /**
     * 解密
     *
     * @param data 待解密数据
     * @return 解密后数据
     * @throws Exception 密钥不存在/密钥无效/密钥空等
     */
    public static String decrypt(String data) throws Exception {
        // Expected layout after decoding is a 16-byte IV, then the ciphertext, then the 16-byte
        // tag; for example 40 decoded bytes give 16 IV bytes and 24 content bytes, which decrypt
        // to 8 plaintext bytes.
        byte[] encryptedBytes = Base64.getDecoder().decode(data);
        // Input shorter than 16 bytes is rejected before the key is built; exactly 16 bytes leaves
        // empty content, which GCM then rejects because no tag is present.
        if (encryptedBytes == null || encryptedBytes.length < 16) {
            throw new RuntimeException("Ciphertext is empty or invalid");
        }
        // Built on every call, but getSKey reads configuration only on its first successful call.
        Key key = toKey();
        byte[] iv = Arrays.copyOfRange(encryptedBytes, 0, 16);
        byte[] content = Arrays.copyOfRange(encryptedBytes, 16, encryptedBytes.length);
        Cipher cipher = Cipher.getInstance(GCM_CIPHER_ALGORITHM);
        GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(TAG_LENGTH_BIT, iv);
        cipher.init(Cipher.DECRYPT_MODE, key, gcmParameterSpec);
        byte[] decryptedBytes = cipher.doFinal(content);
        return new String(decryptedBytes, StandardCharsets.UTF_8);
    }

    /**
     * 转换密钥<br>
     *
     * @return 密钥
     * @throws Exception
     */
    private static Key toKey() throws Exception {
        String fullKey = getSKey();
        // The joined key text is decoded from Base64, and the decoded length must be 16, 24 or 32
        // bytes for AES, or cipher.init throws.
        return new SecretKeySpec(org.apache.commons.codec.binary.Base64.decodeBase64(fullKey), KEY_ALGORITHM);
    }

    /**
     * 构建参数
     *
     * @param appId
     * @param decryptedSecret
     * @param timestamp
     * @param nonce
     * @return
     */
    public static Map<String, String> buildMcApiKdHeads(String appId, String decryptedSecret, String timestamp, String nonce) {
        // Timestamp and nonce are joined with no separator, so "123" and "xyz" are signed as
        // "123xyz".
        String timestampNonce = timestamp + nonce;
        String sign = null;
        try {
            // The checked exception is wrapped unchecked; a null timestamp or nonce still gives
            // the text "null" here, but a null secret surfaces as a RuntimeException around
            // IllegalArgumentException.
            sign = IndicatorUtils.generateSign(timestampNonce, decryptedSecret);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // 使用Map构建请求头
        Map<String, String> businessHeaders = new HashMap<>();
        // The sign header is only meaningful together with the timestamp and nonce headers set
        // here, since those exact values are what was signed.
        businessHeaders.put("x-acgw-timestamp", timestamp);
        businessHeaders.put("x-acgw-nonce", nonce);
        businessHeaders.put("x-acgw-sign", sign);
        businessHeaders.put("x-acgw-appid", appId);
        return businessHeaders;
    }


    /**
     * The key's UTF-8 bytes are the HMAC secret and data's UTF-8 bytes are the message; the
     * 32-byte MAC comes back as standard Base64, 44 characters ending in one '='.
     */
    public static String generateSign(String data, String key) throws Exception {
        if (data == null || key == null) {
            throw new IllegalArgumentException("Data or key cannot be null");
        }

        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
            mac.init(secretKeySpec);

            byte[] signBytes = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signBytes);

        } catch (Exception e) {
            logger.error("Failed to generate signature: " + e.getMessage(), e);
            // The same exception is rethrown unchanged after logging.
            throw e;
        }
    }

    /**
     * 解密secret
     *
     * @param key        用于解密的密钥，使用AES-GCM算法，密钥字节长度不符合AES要求会导致解密失败。
     * @param ciphertext ciphertext是secret的密文字符串，该密文由Base64编码，前16字节为IV
     * @return 解密后的Secret，明文
     * @throws Exception
     */
    public static String decryptSecret(String key, String ciphertext) throws Exception {
        // Decoded input shorter than 16 bytes makes the second copyOfRange throw
        // IllegalArgumentException, because its start index passes its end.
        byte[] encryptedBytes = Base64.getDecoder().decode(ciphertext);
        byte[] iv = Arrays.copyOfRange(encryptedBytes, 0, 16);
        byte[] content = Arrays.copyOfRange(encryptedBytes, 16, encryptedBytes.length);
        // The key string's UTF-8 bytes are used as the AES key directly, not Base64-decoded as in
        // toKey; a 16-character ASCII key gives AES-128 and a 32-character one AES-256.
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        SecretKeySpec secretKey = new SecretKeySpec(keyBytes, KEY_ALGORITHM);
        Cipher cipher = Cipher.getInstance(GCM_CIPHER_ALGORITHM);
        GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(TAG_LENGTH_BIT, iv);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmParameterSpec);
        byte[] decryptedBytes = cipher.doFinal(content);

        return new String(decryptedBytes, StandardCharsets.UTF_8);
    }

}
