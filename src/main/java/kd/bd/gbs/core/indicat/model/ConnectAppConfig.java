/*
 * Holds the credentials that the scheduled indicator task reads after it decrypts its job
 * parameter. The seed app id and secret sign the createApp and getApp calls, and the HMAC key
 * signs the indicator request body. The old-gateway id and secret and the deprecated md5Salt
 * property are plain stored values. fromJSONObject builds an instance, and callers then read it
 * through the getters.
 */
package kd.bd.gbs.core.indicat.model;

import com.alibaba.fastjson.JSONObject;

public class ConnectAppConfig {
    /**
     * 种子密钥
     */
    private String seedAppSecret;
    /**
     * 种子AppID
     */
    private String seedAppId;
    /**
     * 旧网关的AppID
     */
    private String oldGatewayAppId;
    /**
     * 老网关的AppSecret
     */
    private String oldGatewayAppSecret;
    /**
     * HMAC签名密钥
     */
    private String hmacSecretKey;

    /**
     * md5盐值
     * @deprecated 该字段已废弃。请使用 {@link #hmacSecretKey} 替代
     */
    @Deprecated
    private String md5Salt;


    /**
     * Copies each value by its JSON key with getString, so a missing key leaves that field null
     * instead of failing. The HMAC key is read from the "md5Salt" key, and the md5Salt field
     * itself is not set here.
     */
    public static ConnectAppConfig fromJSONObject(JSONObject jsonObject) {
        ConnectAppConfig connectAppConfig = new ConnectAppConfig();
        connectAppConfig.setSeedAppSecret(jsonObject.getString("seedAppSecret"));
        connectAppConfig.setSeedAppId(jsonObject.getString("seedAppId"));
        connectAppConfig.setOldGatewayAppId(jsonObject.getString("oldGatewayAppId"));
        connectAppConfig.setOldGatewayAppSecret(jsonObject.getString("oldGatewayAppSecret"));
        connectAppConfig.setHmacSecretKey(jsonObject.getString("md5Salt"));
        return connectAppConfig;
    }

    public String getSeedAppSecret() {
        return seedAppSecret;
    }

    public void setSeedAppSecret(String seedAppSecret) {
        this.seedAppSecret = seedAppSecret;
    }

    public String getSeedAppId() {
        return seedAppId;
    }

    public void setSeedAppId(String seedAppId) {
        this.seedAppId = seedAppId;
    }

    public String getOldGatewayAppId() {
        return oldGatewayAppId;
    }

    public void setOldGatewayAppId(String oldGatewayAppId) {
        this.oldGatewayAppId = oldGatewayAppId;
    }

    public String getOldGatewayAppSecret() {
        return oldGatewayAppSecret;
    }

    public void setOldGatewayAppSecret(String oldGatewayAppSecret) {
        this.oldGatewayAppSecret = oldGatewayAppSecret;
    }

    public String getHmacSecretKey() {
        return hmacSecretKey;
    }

    public void setHmacSecretKey(String hmacSecretKey) {
        this.hmacSecretKey = hmacSecretKey;
    }

    /**
     * 获取md5盐值
     * @return md5盐值
     * @deprecated 该字段已废弃。请使用 {@link #getHmacSecretKey()} 替代
     */
    @Deprecated
    public String getMd5Salt() {
        return md5Salt;
    }

    /**
     * 设置md5盐值
     * @param md5Salt md5盐值
     * @deprecated 该字段已废弃。请使用 {@link #setHmacSecretKey(String)} 替代
     */
    @Deprecated
    public void setMd5Salt(String md5Salt) {
        this.md5Salt = md5Salt;
    }
}
