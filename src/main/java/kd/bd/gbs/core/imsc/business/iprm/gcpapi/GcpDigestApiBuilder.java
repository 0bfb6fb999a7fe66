/*
 * Builds what a Gcp digest call needs. getGcpDigestApiBuilder loads one digest config row (url,
 * appid, public key, user phone) for the API type. getFullUrl joins the configured url with the
 * type's path, and doPostDigest signs the JSON body and returns the headers to send. The builder
 * keeps only final fields, so one instance can sign several requests, and each call to
 * doPostDigest makes a fresh timestamp and nonce. The digest covers the text
 * OpenJsonUtil.toJson(params), so the request must carry that same text as its body for the
 * signature to match.
 */
package kd.bd.gbs.core.imsc.business.iprm.gcpapi;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.bd.gbs.core.imsc.common.iprm.constant.GcpApiConstant;
import kd.bd.gbs.core.imsc.common.iprm.constant.GcpApiConstant.GCP_DIGEST_PARAM;
import kd.bd.gbs.core.imsc.common.iprm.model.GcpApiType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.openapi.common.util.OpenJsonUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Gcp digest请求构建：读取gcp digest配置，拼接请求地址并生成摘要请求头
 */
public class GcpDigestApiBuilder {

    /**
     * 摘要请求头
     */
    public static final String HEADER_APPID = "appid";
    public static final String HEADER_USERPHONE = "userphone";
    public static final String HEADER_TIMESTAMP = "timestamp";
    public static final String HEADER_NONCE = "nonce";
    public static final String HEADER_DIGEST = "digest";

    private static final String HMAC_SHA256 = "HmacSHA256";

    private final String url;
    private final String appId;
    private final String publicKey;
    private final String userPhone;

    private GcpDigestApiBuilder(DynamicObject config) {
        this.url = config.getString(GCP_DIGEST_PARAM.GCP_URL);
        this.appId = config.getString(GCP_DIGEST_PARAM.GCP_APPID);
        this.publicKey = config.getString(GCP_DIGEST_PARAM.GCP_PUBLIC_KEY);
        this.userPhone = config.getString(GCP_DIGEST_PARAM.GCP_USERPHONE);
    }

    /**
     * Reads the gcp digest config whose appid is the type's appId, or the only config when the
     * type has no appId. Throws KDBizException when there is none.
     */
    public static GcpDigestApiBuilder getGcpDigestApiBuilder(GcpApiType gcpApiType) {
        String typeAppId = gcpApiType.getAppId();
        // Without an appId no filter is applied, so every digest config is loaded; with an appId,
        // only rows whose appid matches are loaded.
        QFilter[] filters = StringUtils.isEmpty(typeAppId) ? new QFilter[0]
                : new QFilter(GCP_DIGEST_PARAM.GCP_APPID, "=", typeAppId).toArray();
        String fields = String.join(",", GCP_DIGEST_PARAM.GCP_URL, GCP_DIGEST_PARAM.GCP_APPID,
                GCP_DIGEST_PARAM.GCP_PUBLIC_KEY, GCP_DIGEST_PARAM.GCP_USERPHONE);
        DynamicObject[] configs = BusinessDataServiceHelper.load(GcpApiConstant.GCP_DIGEST_CONFIG, fields, filters);
        if (configs == null || configs.length == 0) {
            // When no appId was given, the message shows the empty or null typeAppId.
            throw new KDBizException(String.format(ResManager.loadKDString("未找到appid为“%s”的gcp digest配置。",
                    "GcpDigestApiBuilder_0", "bd-gbs-core"), typeAppId));
        }
        // Only the first loaded row is used when several configs match.
        return new GcpDigestApiBuilder(configs[0]);
    }

    /**
     * 配置的地址 + 接口路径
     */
    public String getFullUrl(GcpApiType gcpApiType) {
        // Plain concatenation with no slash added or removed, so exactly one of the configured url
        // and the path should carry the joining slash.
        return url + gcpApiType.getPath();
    }

    /**
     * Headers the gcp side checks: appid, userphone, timestamp, nonce and the Base64 HmacSHA256
     * digest of timestamp + nonce + the JSON body, keyed with the deployment's config part followed
     * by the config's public key.
     */
    public Map<String, String> doPostDigest(Map<String, Object> params) throws GeneralSecurityException {
        String timestamp = String.valueOf(System.currentTimeMillis());
        // A random UUID with its four hyphens removed, so the nonce is always 32 hex characters.
        String nonce = UUID.randomUUID().toString().replace("-", "");
        String body = OpenJsonUtil.toJson(params);
        // Objects.toString turns a missing public key into an empty suffix instead of the text
        // "null".
        String key = GcpKeyConfigSingleton.getInstance().getGcpConfigPart1() + Objects.toString(publicKey, "");
        Mac mac = Mac.getInstance(HMAC_SHA256);
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), HMAC_SHA256));
        // The signed text is the timestamp, the nonce and the body joined with no separator, in
        // that order; changing the order or adding separators changes every digest.
        byte[] digest = mac.doFinal((timestamp + nonce + body).getBytes(StandardCharsets.UTF_8));
        // A capacity of 8 with the default load factor of 0.75 holds up to 6 entries, so the five
        // headers never cause a resize.
        Map<String, String> header = new HashMap<>(8);
        header.put(HEADER_APPID, appId);
        header.put(HEADER_USERPHONE, userPhone);
        header.put(HEADER_TIMESTAMP, timestamp);
        header.put(HEADER_NONCE, nonce);
        header.put(HEADER_DIGEST, Base64.getEncoder().encodeToString(digest));
        return header;
    }
}
