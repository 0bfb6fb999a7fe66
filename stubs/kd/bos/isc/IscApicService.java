// Stand-in for the host platform (kd.bos isc): the indicator gateway that DispatchServiceHelper reaches
// as IscApicService.invokeScriptApi2(proxy, {url, headers, body}, null). It checks the x-acgw-* headers
// (sign = HMAC-SHA256 of timestamp + nonce with the calling app's secret) and the bodySign, records every
// call and answers from the seed apps and subscriptions the host's part (a test) hands in.
package kd.bos.isc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class IscApicService {

    private static final SecureRandom RANDOM = new SecureRandom();
    /** seed appId -> {secret, bodySign key} */
    private static final Map<String, String[]> SEED_APPS = new HashMap<>();
    /** uniqueId from createApp -> {seed appId, productNo} */
    private static final Map<String, String[]> INSTANCES = new HashMap<>();
    /** business appId -> {secret, seed appId, productNo} */
    private static final Map<String, String[]> BIZ_APPS = new HashMap<>();
    /** productNo -> subscribed indicators [{indicatCode, timeSet:[...]}] */
    private static final Map<String, JSONArray> SUBSCRIPTIONS = new HashMap<>();
    /** url -> number of next calls answered with an error */
    private static final Map<String, Integer> FAILURES = new HashMap<>();
    private static final List<JSONObject> CALLS = new ArrayList<>();

    private IscApicService() {
    }

    /** Host's part: forgets every app, subscription, planned failure and recorded call. */
    public static synchronized void reset() {
        SEED_APPS.clear();
        INSTANCES.clear();
        BIZ_APPS.clear();
        SUBSCRIPTIONS.clear();
        FAILURES.clear();
        CALLS.clear();
    }

    /** Host's part: a seed app the installation was given, with the key its body signs use. */
    public static synchronized void addSeedApp(String appId, String secret, String bodySignKey) {
        SEED_APPS.put(appId, new String[]{secret, bodySignKey});
    }

    /** Host's part: the indicators (items {indicatCode, timeSet}) subscribed for a product number. */
    public static synchronized void subscribe(String productNo, List<?> indicatSet) {
        SUBSCRIPTIONS.put(productNo, (JSONArray) JSON.toJSON(indicatSet));
    }

    /** Host's part: the next {@code times} calls of {@code url} get an error reply. */
    public static synchronized void failNext(String url, int times) {
        FAILURES.put(url, times);
    }

    /** The requests received so far ({proxy, url, headers, body}), oldest first. */
    public static synchronized List<JSONObject> calls() {
        return new ArrayList<>(CALLS);
    }

    public static synchronized Object invoke(String methodName, Object[] params) {
        if (!"invokeScriptApi2".equals(methodName)) {
            throw new IllegalArgumentException("IscApicService has no method " + methodName);
        }
        JSONObject request = (JSONObject) JSON.toJSON(params[1]);
        JSONObject call = (JSONObject) request.clone();
        call.put("proxy", params[0]);
        CALLS.add(call);
        String url = request.getString("url");
        Integer failures = FAILURES.get(url);
        if (failures != null && failures > 0) {
            FAILURES.put(url, failures - 1);
            return error("503", "service unavailable");
        }
        JSONObject headers = request.getJSONObject("headers");
        JSONObject body = request.getJSONObject("body");
        String appId = headers == null ? null : headers.getString("x-acgw-appid");
        String[] seed = appId == null ? null : SEED_APPS.get(appId);
        String[] biz = appId == null ? null : BIZ_APPS.get(appId);
        String secret = seed != null ? seed[0] : biz != null ? biz[0] : null;
        if (secret == null || body == null
                || !hmac(headers.getString("x-acgw-timestamp") + headers.getString("x-acgw-nonce"), secret)
                .equals(headers.getString("x-acgw-sign"))) {
            return error("401", "invalid x-acgw-sign");
        }
        if ("createApp".equals(url) && seed != null) {
            return createApp(appId, body);
        }
        if ("getApp".equals(url) && seed != null) {
            return getApp(body, seed[0]);
        }
        if ("getIndicatListBySn".equals(url) && biz != null) {
            return indicatList(body, biz);
        }
        return error("403", "api " + url + " not allowed for app " + appId);
    }

    private static String createApp(String seedAppId, JSONObject body) {
        JSONArray prodList = body.getJSONArray("prodList");
        JSONObject prodInfo = prodList == null || prodList.isEmpty() ? null
                : prodList.getJSONObject(0).getJSONObject("prodInfo");
        String productNo = prodInfo == null ? null
                : prodInfo.containsKey("sn") ? prodInfo.getString("sn") : prodInfo.getString("licenseNum");
        if (productNo == null) {
            return error("400", "prodInfo without sn or licenseNum");
        }
        for (Map.Entry<String, String[]> e : INSTANCES.entrySet()) {
            if (e.getValue()[0].equals(seedAppId) && e.getValue()[1].equals(productNo)) {
                return ok(new JSONObject().fluentPut("id", e.getKey()));
            }
        }
        String id = UUID.randomUUID().toString();
        INSTANCES.put(id, new String[]{seedAppId, productNo});
        return ok(new JSONObject().fluentPut("id", id));
    }

    /** The business app of an instance, its secret sent AES-GCM encrypted with the seed secret (IV first). */
    private static String getApp(JSONObject body, String seedSecret) {
        String[] instance = INSTANCES.get(body.getString("id"));
        if (instance == null) {
            return error("404", "no app for id " + body.getString("id"));
        }
        String appId = null;
        for (Map.Entry<String, String[]> e : BIZ_APPS.entrySet()) {
            if (e.getValue()[1].equals(instance[0]) && e.getValue()[2].equals(instance[1])) {
                appId = e.getKey();
            }
        }
        if (appId == null) {
            appId = "biz" + Long.toHexString(RANDOM.nextLong());
            BIZ_APPS.put(appId, new String[]{UUID.randomUUID().toString().replace("-", ""), instance[0], instance[1]});
        }
        String encrypted;
        try {
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(seedSecret.getBytes(StandardCharsets.UTF_8), "AES"),
                    new GCMParameterSpec(128, iv));
            byte[] content = cipher.doFinal(BIZ_APPS.get(appId)[0].getBytes(StandardCharsets.UTF_8));
            byte[] all = new byte[iv.length + content.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(content, 0, all, iv.length, content.length);
            encrypted = Base64.getEncoder().encodeToString(all);
        } catch (Exception e) {
            return error("500", "cannot encrypt the app secret: " + e.getMessage());
        }
        JSONObject appInfo = new JSONObject().fluentPut("appId", appId).fluentPut("secret", encrypted);
        return ok(new JSONArray().fluentAdd(new JSONObject().fluentPut("appInfo", appInfo)));
    }

    private static String indicatList(JSONObject body, String[] biz) {
        String productSn = body.getString("productSn");
        if (!biz[2].equals(productSn)) {
            return error("403", "app does not belong to product " + productSn);
        }
        if (!hmac(productSn, SEED_APPS.get(biz[1])[1]).equals(body.getString("bodySign"))) {
            return error("401", "invalid bodySign");
        }
        JSONArray set = SUBSCRIPTIONS.getOrDefault(productSn, new JSONArray());
        return ok(new JSONObject().fluentPut("indicatSet", set.clone()));
    }

    private static String hmac(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    private static String ok(Object data) {
        return new JSONObject().fluentPut("code", "0").fluentPut("msg", "success").fluentPut("data", data)
                .toJSONString();
    }

    private static String error(String code, String msg) {
        return new JSONObject().fluentPut("code", code).fluentPut("msg", msg).toJSONString();
    }
}
