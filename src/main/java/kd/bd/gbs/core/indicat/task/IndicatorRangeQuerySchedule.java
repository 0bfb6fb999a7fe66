/*
 * Runs as a scheduled job that turns an encrypted job parameter into saved indicator periods and
 * then enables those indicators. execute decrypts the parameter into a ConnectAppConfig and
 * registers this installation's product with createApp. It fetches the business app id and its
 * encrypted secret through getApp, with retries, and decrypts that secret. With it, it requests
 * the subscribed indicator set and stores each new indicator/period pair in gbs_indicatorrange. It
 * then enables the returned codes. Every remote call goes through invokeProxy and toJson, and
 * responses pass through sanitizeJsonForLog before they are logged.
 */
package kd.bd.gbs.core.indicat.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.gbs.core.indicat.helper.IndicatQureyHelper;
import kd.bd.gbs.core.indicat.model.ConnectAppConfig;
import kd.bd.gbs.core.indicat.utils.IndicatorUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

import org.apache.commons.lang3.RandomUtils;

/**
 * 调度任务：获取已订阅指标的计算期间并保存到指标计算准则，随后启用相应指标。
 */
public class IndicatorRangeQuerySchedule extends AbstractTask implements Plugin {
    private static final Log logger = LogFactory.getLog(IndicatorRangeQuerySchedule.class);

    // ----------------------- 常量集中管理 -----------------------
    private static final class Constants {
        // dispatch
        static final String DISPATCH_DOMAIN = "isc";
        /**
         * These name the domain, app, service and method that invokeProxy reaches through
         * DispatchServiceHelper, and the proxy name is passed as that call's first argument.
         */
        static final String DISPATCH_APP = "iscb";
        static final String DISPATCH_SERVICE = "IscApicService";
        static final String DISPATCH_METHOD = "invokeScriptApi2";
        static final String DISPATCH_PROXY = "MCAPI_KD_PROXY";

        // prod
        static final String PROD_LINE = "cosmic";

        // 字段同步key
        static final String KEY_DATA = "data";
        /**
         * Response keys: data holds the payload, appInfo carries secret and appId, and each
         * indicatSet entry carries indicatCode and timeSet.
         */
        static final String KEY_APP_INFO = "appInfo";
        static final String KEY_SECRET = "secret";
        static final String KEY_APP_ID = "appId";
        static final String KEY_INDICAT_SET = "indicatSet";
        static final String KEY_INDICAT_CODE = "indicatCode";
        static final String KEY_TIME_SET = "timeSet";

        // url
        static final String CREATE_APP_URL = "createApp";
        /**
         * Relative URLs passed as "url" to the proxy. createApp and getApp are signed with the
         * seed credentials, and the business URL with the decrypted business credentials.
         */
        static final String GET_APP_URL = "getApp";
        static final String BUSINESS_URL = "getIndicatListBySn";

        // 重试
        static final int GET_APP_MAX_RETRIES = 5;
        /**
         * getAppInfo waits GET_APP_BASE_DELAY_MS times the attempt number after each failed
         * attempt except the last: 1000, 2000, 3000 and 4000 ms, so up to 10 seconds in all across
         * 5 attempts.
         */
        static final long GET_APP_BASE_DELAY_MS = 1000;
    }

    /**
     * Result of getApp. encryptedSecret is only usable after decryptSecret with the seed app
     * secret.
     */
    private static final class AppInfo {
        String appId;
        String encryptedSecret;
    }

    // ----------------------- 日志脱敏辅助 -----------------------
    private static final Set<String> SENSITIVE_KEYS = new HashSet<>(Arrays.asList(
            Constants.KEY_SECRET, Constants.KEY_APP_ID, "encryptedSecret"
    ));

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The job needs a "Ciphertext" parameter, and without it the job fails before any
        // decryption or remote call.
        Object ciphertextObj = map.get("Ciphertext");
        if (ciphertextObj == null) {
            String msg = ResManager.loadKDString("没有配置调度作业参数Ciphertext", "IndicatorRangeQuerySchedule_8",
                    "bd-gbs-core");
            logger.error(msg);
            throw new RuntimeException(msg);
        }
        // String.valueOf accepts a non-string parameter value by using its text form.
        String ciphertext = String.valueOf(ciphertextObj);

        // 1) 解密Ciphertext密文参数获取appConfig
        ConnectAppConfig appConfig;
        // A KDException from decryption or parsing is rethrown with a localized message, and any
        // other exception is wrapped unchanged.
        try {
            ciphertext = IndicatorUtils.decrypt(ciphertext);
            JSONObject jsonObject = JSONObject.parseObject(ciphertext);
            appConfig = ConnectAppConfig.fromJSONObject(jsonObject);
        } catch (KDException e) {
            String msg = String.format(ResManager.loadKDString("解密调度作业密文参数失败: %s",
                    "IndicatorRangeQuerySchedule_9", "bd-gbs-core"), e.getMessage());
            logger.error(msg);
            throw new RuntimeException(msg);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // 2.根据支持域类实例执行createApp，并返回uniqueId
        Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();
        // The id that createApp returns is the key getApp uses to look up the business app.
        String uniqueId = createApp(productInfo, appConfig);

        // 3.根据支持域类实例获取业务系统的appId和业务系统的secret
        AppInfo appInfo = getAppInfo(uniqueId, appConfig);

        // 4. 解密业务secret
        String secret;
        try {
            // The seed app secret is the key that decrypts the business secret returned by getApp.
            secret = IndicatorUtils.decryptSecret(appConfig.getSeedAppSecret(), appInfo.encryptedSecret);
        } catch (Exception e) {
            String msg = String.format(ResManager.loadKDString("解密业务secret密文失败: %s",
                    "IndicatorRangeQuerySchedule_6", "bd-gbs-core"), e.getMessage());
            logger.error(msg, e);
            throw new RuntimeException(msg);
        }

        // 5. 根据secret，业务系统的appId，以及产品信息中的productNo拿到indicatSet
        JSONArray indicatorSet = getIndicatorSet(appInfo.appId, secret, productInfo, appConfig);

        // 6.1 逐条解析indicatorSet信息保存到【指标计算准则】表gbs_indicatorrange
        persistIndicatorPeriods(indicatorSet);

        // 6.2 启用所有返回的指标
        Set<String> indicatorCodes = indicatorSet.stream().map(e -> ((JSONObject) e).getString(Constants.KEY_INDICAT_CODE)).collect(Collectors.toSet());
        boolean enable;
        try {
            // The codes come from every indicatSet entry, so a missing indicatCode contributes
            // null to the set. The enable result is only logged, so false does not fail the job.
            // Periods are already saved by this point and stay saved if enabling throws.
            enable = IndicatQureyHelper.enableSchedule(indicatorCodes);
            logger.info("启用指标结果: {}", enable);
        } catch (Exception e) {
            String msg = String.format(ResManager.loadKDString("启用指标结果异常: %s",
                    "IndicatorRangeQuerySchedule_7", "bd-gbs-core"), e.getMessage());
            logger.error(msg, e);
            throw new RuntimeException(msg);
        }
    }

    // ----------------------- 工具方法 -----------------------

    // --- JSON 校验辅助（集中抛错） ---
    private void ensureJsonField(JSONObject obj, String key, String context, String raw) {
        // Fails when the object is null, lacks the key, or maps it to null. Callers pass sanitized
        // text as raw, so the error message carries no secrets.
        if (obj == null || !obj.containsKey(key) || obj.get(key) == null) {
            String msg = String.format(ResManager.loadKDString("JSON缺少字段: field='%1$s', context='%2$s', raw='%3$s'",
                    "IndicatorRangeQuerySchedule_0", "bd-gbs-core"), key, context, raw);
            logger.error(msg);
            throw new RuntimeException(msg);
        }
    }

    private void ensureArrayNotEmpty(JSONArray arr, String context, String raw) {
        // An empty array is treated exactly like a missing one.
        if (arr == null || arr.isEmpty()) {
            String msg = String.format(ResManager.loadKDString("JSON数组为空或不存在: context='%1$s', raw='%2$s'",
                    "IndicatorRangeQuerySchedule_1", "bd-gbs-core"), context, raw);
            logger.error(msg);
            throw new RuntimeException(msg);
        }
    }

    private Map<String, String> buildHeaders(String appId, String secret) {
        // A new millisecond timestamp and a random non-negative nonce are made on every call, so
        // each retry in getAppInfo sends fresh headers.
        String timestamp = String.valueOf(System.currentTimeMillis());
        String nonce = String.valueOf(RandomUtils.nextInt(0, Integer.MAX_VALUE));
        return IndicatorUtils.buildMcApiKdHeads(appId, secret, timestamp, nonce);
    }

    /**
     * 通过dispatch代理服务调用外部接口。
     */
    private Object invokeProxy(String url, Map<String, String> headers, Map<String, Object> body) {
        // Packs url, headers and body into one map, which becomes the second dispatch argument
        // after the proxy name, with null as the third. The raw result is returned and parsed by
        // toJson.
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("url", url);
        dataMap.put("headers", headers);
        dataMap.put("body", body);
        return DispatchServiceHelper.invokeBizService(
                Constants.DISPATCH_DOMAIN,
                Constants.DISPATCH_APP,
                Constants.DISPATCH_SERVICE,
                Constants.DISPATCH_METHOD,
                new Object[]{Constants.DISPATCH_PROXY, dataMap, null}
        );
    }

    private JSONObject toJson(Object dataObj) {
        if (dataObj == null) {
            logger.error("响应对象为空");
            throw new RuntimeException("Response object is null");
        }
        // 允许响应被括号包裹的形式，例如: (...)
        String raw = dataObj.toString().replaceAll("^\\(|\\)$", "");
        JSONObject res;
        try {
            res = JSONObject.parseObject(raw);
        } catch (Exception e) {
            logger.error("响应解析失败: {}", e.getMessage(), e);
            throw new RuntimeException("Failed to parse response JSON", e);
        }
        // A parse that yields null instead of throwing is rejected here, so callers always get a
        // non-null object.
        if (res == null) {
            logger.error("响应解析结果为空: raw='{}'", raw);
            throw new RuntimeException("Parsed JSON is null");
        }
        return res;
    }

    private String createApp(Map<String, String> productInfo, ConnectAppConfig appConfig) {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("prodLine", Constants.PROD_LINE);

        List<Map<String, Object>> prodList = new ArrayList<>();
        Map<String, Object> pl1 = new HashMap<>();
        // The prodInfo map built below carries the license software code and product instance
        // code.
        pl1.put("serviceId", "19a2a24150201de43900");

        Map<String, Object> prodInfo = new HashMap<>();
        prodInfo.put("swCode", productInfo.get("softwareCode"));
        prodInfo.put("instanceCode", productInfo.get("prodInstCode"));
        // In the "TEMP" scene type the productNo is sent as licenseNum, and in any other scene
        // type, including a missing one, as sn.
        if ("TEMP".equals(productInfo.get("sceneType"))) {
            prodInfo.put("licenseNum", productInfo.get("productNo"));
        } else {
            prodInfo.put("sn", productInfo.get("productNo"));
        }
        pl1.put("prodInfo", prodInfo);
        prodList.add(pl1);
        dataMap.put("prodList", prodList);
        Map<String, String> headers = buildHeaders(appConfig.getSeedAppId(),
                appConfig.getSeedAppSecret());
        Object dataObj = invokeProxy(Constants.CREATE_APP_URL, headers, dataMap);

        JSONObject resJson = toJson(dataObj);
        // 日志输出（脱敏）
        logger.info("createApp 响应(脱敏): {}", sanitizeJsonForLog(resJson));

        // The response must have an object under data with a non-null id, which is returned as
        // text.
        JSONObject dataNode = resJson.getJSONObject(Constants.KEY_DATA);
        if (dataNode == null) {
            String msg = String.format(ResManager.loadKDString("createApp 响应缺少 'data'(脱敏): %s",
                    "IndicatorRangeQuerySchedule_2", "bd-gbs-core"), sanitizeJsonForLog(resJson));
            logger.error(msg);
            throw new RuntimeException(msg);
        }
        ensureJsonField(dataNode, "id", "createApp", sanitizeJsonForLog(resJson));
        return dataNode.getString("id");
    }

    private AppInfo getAppInfo(String uniqueId, ConnectAppConfig appConfig) {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("id", uniqueId);

        // The whole request, header building and validation sit inside the try, so a missing data,
        // appInfo, secret or appId is retried just like a transport failure. last keeps the latest
        // failure as the final cause.
        Exception last = null;
        for (int i = 1; i <= Constants.GET_APP_MAX_RETRIES; i++) {
            try {
                Map<String, String> headers = buildHeaders(appConfig.getSeedAppId(),
                        appConfig.getSeedAppSecret());
                Object dataObj = invokeProxy(Constants.GET_APP_URL, headers, dataMap);
                JSONObject resJson = toJson(dataObj);
                ensureJsonField(resJson, Constants.KEY_DATA, "getApp", sanitizeJsonForLog(resJson));
                // 日志输出（脱敏）
                String safe = sanitizeJsonForLog(resJson);
                JSONArray dataArr = resJson.getJSONArray(Constants.KEY_DATA);
                ensureArrayNotEmpty(dataArr, "getApp.data", safe);
                // Only the first element of the data array is used, and any further apps are
                // ignored.
                JSONObject dataNode = dataArr.getJSONObject(0);
                if (dataNode == null || dataNode.getJSONObject(Constants.KEY_APP_INFO) == null) {
                    String msg = String.format(ResManager.loadKDString("getApp 响应缺少 'appInfo'(脱敏): %s",
                            "IndicatorRangeQuerySchedule_3", "bd-gbs-core"), safe);
                    logger.error(msg);
                    throw new RuntimeException(msg);
                }
                JSONObject appInfoNode = dataNode.getJSONObject(Constants.KEY_APP_INFO);
                ensureJsonField(appInfoNode, Constants.KEY_SECRET, "getApp.appInfo", safe);
                ensureJsonField(appInfoNode, Constants.KEY_APP_ID, "getApp.appInfo", safe);
                AppInfo info = new AppInfo();
                // String.valueOf turns a numeric appId or secret into its text form.
                info.encryptedSecret = String.valueOf(appInfoNode.get(Constants.KEY_SECRET));
                info.appId = String.valueOf(appInfoNode.get(Constants.KEY_APP_ID));
                return info;
            } catch (Exception e) {
                last = e;
                logger.warn("getApp attempt {}/{} failed: {}", i, Constants.GET_APP_MAX_RETRIES, e.getMessage(), e);
                if (i < Constants.GET_APP_MAX_RETRIES) {
                    try {
                        Thread.sleep(Constants.GET_APP_BASE_DELAY_MS * i);
                    } catch (InterruptedException ie) {
                        // An interrupt during the wait restores the thread's interrupt flag and
                        // stops retrying, so the method throws at once with the last failure.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        throw new RuntimeException("Failed to obtain appInfo after " + Constants.GET_APP_MAX_RETRIES + " attempts", last);
    }

    private JSONArray getIndicatorSet(String appId, String secret, Map<String, String> productInfo, ConnectAppConfig appConfig) {
        Map<String, Object> body = new HashMap<>();
        // The product number is both the productSn in the body and the text signed with the HMAC
        // key, so a null productNo goes into both.
        body.put("productSn", productInfo.get("productNo"));
        String hmacSecretKey = appConfig.getHmacSecretKey();
        String signSource = productInfo.get("productNo");
        try {
            // The key comes from getHmacSecretKey, which fromJSONObject fills from the "md5Salt"
            // JSON key.
            String sign = IndicatorUtils.generateSign(signSource, hmacSecretKey);
            body.put("bodySign", sign);
        } catch (Exception e) {
            logger.error(e);
            throw new RuntimeException("generate HmacSHA256 error", e);
        }
        // Unlike createApp and getApp, this call is signed with the business app id and decrypted
        // secret.
        Map<String, String> headers = buildHeaders(appId, secret);
        Object dataObj = invokeProxy(Constants.BUSINESS_URL, headers, body);
        JSONObject resJson = toJson(dataObj);
        logger.info("getIndicatListBySn 响应(脱敏): {}", sanitizeJsonForLog(resJson));
        JSONObject dataNode = resJson.getJSONObject(Constants.KEY_DATA);
        // A missing data node or an empty indicatSet stops the job here, so later steps always get
        // at least one entry.
        if (dataNode == null) {
            String msg = String.format(ResManager.loadKDString("业务接口响应缺少 'data': %s，请检查是否已经订阅指标",
                    "IndicatorRangeQuerySchedule_4", "bd-gbs-core"), sanitizeJsonForLog(resJson));
            logger.error(msg);
            throw new RuntimeException(msg);
        }
        JSONArray indicatorSet = dataNode.getJSONArray(Constants.KEY_INDICAT_SET);
        ensureArrayNotEmpty(indicatorSet, "getIndicatListBySn.indicatSet", sanitizeJsonForLog(resJson));
        return indicatorSet;
    }

    /**
     * 将indicatorSet中每个指标的期间保存到gbs_indicatorrange，已存在的期间跳过。
     */
    private void persistIndicatorPeriods(JSONArray indicatorSet) {
        // 获取指标编码集合
        List<String> indicatorCodes = indicatorSet.stream()
                .map(obj -> getFieldAsString(obj, Constants.KEY_INDICAT_CODE))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        // 按指标编码从数据库查询指标计算准则
        QFilter filter = new QFilter("indicatornum", "in", indicatorCodes);

        // Only rows whose indicatornum matches a returned code are loaded. An entry whose
        // indicatCode is an array arrives as a comma-joined code.
        DynamicObject[] indicatorPeriodsDb = BusinessDataServiceHelper.load("gbs_indicatorrange",
                "id,indicatornum,period", filter.toArray());

        // 指标编码-->去重后的时间集合，包含数据库原有数据
        Map<String, Set<String>> existingPairs = new HashMap<>();

        // existingPairs maps each code to its stored periods. A stored period of "2023Q1, 2023Q2"
        // is split and trimmed into {2023Q1, 2023Q2}, so combined values also count as existing.
        if (indicatorPeriodsDb != null) {
            // 解析数据库中原有的数据（indicatornum-period 应唯一，这里防御性去重）
            for (DynamicObject objDb : indicatorPeriodsDb) {
                String num = String.valueOf(objDb.get("indicatornum"));
                String per = String.valueOf(objDb.get("period"));
                // 获取该指标编码已有的期间集合
                Set<String> set = existingPairs.computeIfAbsent(num, k -> new HashSet<>());
                // 将per字段按逗号拆分后迭代添加到set
                if (per != null) {
                    String[] parts = per.split(",");
                    for (String p : parts) {
                        if (p != null) {
                            String t = p.trim();
                            if (!t.isEmpty()) {
                                set.add(t);
                            }
                        }
                    }
                }
            }
        }

        // 开始处理结构集 indicatorSet
        List<DynamicObject> toSave = new ArrayList<>();
        // Each entry's periods are added to its code's set as they are saved, so repeats within
        // the response are skipped too. With stored A:{2023} and a timeSet for A of [2023, 2024,
        // 2024], only one row, A/2024, is created.
        indicatorSet.forEach(obj -> {
            String number = getFieldAsString(obj, Constants.KEY_INDICAT_CODE);
            List<String> periods = getFieldAsList(obj, Constants.KEY_TIME_SET);

            // An entry without a code is logged and skipped, and the remaining entries still go
            // through.
            if (number == null) {
                logger.error("指标准目缺少 'indicatCode': raw='{}'", indicatorSet.toJSONString());
                return;
            }
            // An empty or non-array timeSet is only logged, and such an entry creates no rows.
            if (periods.isEmpty()) {
                logger.error("指标准目缺少 'timeSet': raw='{}'", indicatorSet.toJSONString());
            }
            // computeIfAbsent shares one set among all entries with the same code.
            Set<String> exist = existingPairs.computeIfAbsent(number, k -> new HashSet<>());
            for (String period : periods) {
                if (period == null)
                    continue;
                String p = period.trim();
                if (p.isEmpty())
                    continue;

                // Set.add 返回 true 表示是新元素，false 表示已存在
                if (!exist.add(p))
                    continue; // 已存在则跳过

                // Each new row holds a single period even where stored rows hold comma-joined
                // ones.
                DynamicObject indicatorPeriod = BusinessDataServiceHelper.newDynamicObject("gbs_indicatorrange");
                indicatorPeriod.set("indicatornum", number);
                indicatorPeriod.set("period", p);
                toSave.add(indicatorPeriod);
            }
        });

        if (!toSave.isEmpty()) {
            // All new rows are saved in one batch at the end, so a failure earlier in the loop
            // writes nothing.
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        } else {
            logger.info("No indicator periods to save; input set empty or unchanged.");
        }
    }

    /**
     * 读取指标条目中key对应的时间段(indicatSet.timeSet)列表（List<String>）。
     * 转换规则：
     * - JSONArray：逐元素转字符串并修剪，忽略null和空串
     * - 其他值：返回空列表
     *
     * @param item indicatSet中的指标条目，须为JSONObject
     * @param key 字段名
     * @return 期间字符串列表
     */
    private List<String> getFieldAsList(Object item, String key) {
        // A non-JSONObject entry throws, so persistIndicatorPeriods stops on the first malformed
        // entry.
        if (!(item instanceof JSONObject)) {
            String msg = String.format(ResManager.loadKDString("未知的指标准目类型: %s",
                    "IndicatorRangeQuerySchedule_10", "bd-gbs-core"), item);
            throw new RuntimeException(msg);
        }
        Object v = ((JSONObject) item).get(key);
        // A timeSet given as a single string, for example "2024", is not wrapped, and the method
        // returns an empty list for it.
        if (!(v instanceof JSONArray)) {
            return Collections.emptyList();
        }
        JSONArray arr = (JSONArray) v;
        List<String> parts = new ArrayList<>(arr.size());
        for (int i = 0; i < arr.size(); i++) {
            Object el = arr.get(i);
            if (el == null)
                continue;
            String s = String.valueOf(el).trim();
            if (!s.isEmpty())
                parts.add(s);
        }
        return parts;
    }

    private String getFieldAsString(Object item, String key) {
        // JSONObject is tested first, and since it also implements Map, the Map branch only sees
        // other Map types. Array values are joined with commas, skipping nulls, so ["A",null,"B"]
        // gives "A,B".
        if (item instanceof JSONObject) {
            Object v = ((JSONObject) item).get(key);
            // A missing or null value gives null, which callers use to filter or skip the entry.
            if (v == null) {
                return null;
            }
            if (v instanceof JSONArray) {
                JSONArray arr = (JSONArray) v;
                List<String> parts = new ArrayList<>(arr.size());
                for (Object el : arr) {
                    if (el != null)
                        parts.add(String.valueOf(el));
                }
                return String.join(",", parts);
            }
            return String.valueOf(v);
        }
        if (item instanceof Map) {
            Object v = ((Map<?, ?>) item).get(key);
            if (v == null) {
                return null;
            }
            if (v instanceof Collection) {
                Collection<?> col = (Collection<?>) v;
                return col.stream()
                        .filter(Objects::nonNull)
                        .map(String::valueOf)
                        .collect(Collectors.joining(","));
            }
            // Plain Java arrays, including primitive arrays, are read through reflection because
            // they cannot be cast to Object[].
            if (v.getClass().isArray()) {
                int len = Array.getLength(v);
                List<String> parts = new ArrayList<>(len);
                for (int i = 0; i < len; i++) {
                    Object el = Array.get(v, i);
                    if (el != null)
                        parts.add(String.valueOf(el));
                }
                return String.join(",", parts);
            }
            return String.valueOf(v);
        }
        // Any other item type throws, which aborts the stream in persistIndicatorPeriods.
        String msg = String.format(ResManager.loadKDString("未知的指标准目类型: %s",
                "IndicatorRangeQuerySchedule_5", "bd-gbs-core"), item);
        throw new RuntimeException(msg);
    }

    /**
     * 安全打印（敏感信息脱敏）
     */
    private String sanitizeJsonForLog(JSONObject json) {
        if (json == null)
            return "null";
        // Serializing and reparsing makes a deep copy, so masking never changes the response
        // object that callers read afterwards.
        JSONObject clone = JSONObject.parseObject(json.toJSONString());
        maskNode(clone);
        return clone.toJSONString();
    }

    private void maskNode(Object node) {
        if (node instanceof JSONObject) {
            JSONObject obj = (JSONObject) node;
            for (Map.Entry<String, Object> entry : obj.entrySet()) {
                String k = entry.getKey();
                Object v = entry.getValue();
                // Keys are matched at any depth, and a sensitive value is masked through its
                // string form even when it is a nested object or array. Other values are searched
                // recursively.
                if (SENSITIVE_KEYS.contains(k)) {
                    entry.setValue(maskValue(String.valueOf(v)));
                } else {
                    maskNode(v);
                }
            }
        } else if (node instanceof JSONArray) {
            JSONArray arr = (JSONArray) node;
            for (Object el : arr) {
                maskNode(el);
            }
        }
    }

    private String maskValue(String v) {
        if (v == null)
            return null;
        int len = v.length();
        // Values of 8 characters or fewer are fully hidden, and a null value arrives as "null" and
        // becomes "****". A 12-character "abcdefghijkl" becomes "abcd****ijkl".
        if (len <= 8)
            return "****";
        return v.substring(0, 4) + "****" + v.substring(len - 4);
    }
}
