/*
 * Sends a JSON POST to the endpoint described by a GcpApiType and reports the outcome as a
 * BizOperationResult instead of throwing. The path-only overload wraps the path in a GcpApiType
 * with a fixed localized name and delegates to the main method. That method gets a
 * GcpDigestApiBuilder for the type and takes the full URL and the digest headers from it. It then
 * posts the params serialized by OpenJsonUtil and passes the reply text to parseHttpResp to fill
 * in the result.
 */
package kd.bd.gbs.core.imsc.business.iprm.gcpapi;

import java.util.HashMap;
import java.util.Map;

import kd.bd.gbs.core.imsc.common.iprm.model.BizOperationResult;
import kd.bd.gbs.core.imsc.common.iprm.model.GcpApiType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.OpenJsonUtil;
import kd.bos.service.MultiLangEnumBridge;
import kd.bos.util.HttpClientUtils;

/**
 * Gcp接口管理类
 */
public class GcpDigestManager extends AbstractGcpBridgeManager {

    private static final Log logger = LogFactory.getLog(GcpDigestManager.class);

    /**
     * Error code set both for a null API type and for any exception raised during the request.
     */
    public static final int ERROR_CODE = 99;

    public BizOperationResult baseGcpRequestByPostJson(Map<String, Object> params, String path){
        return baseGcpRequestByPostJson(params,
                new GcpApiType(new MultiLangEnumBridge("POST请求", "GcpDigestManager_2", "bd-gbs-core"), path));
    }

    @Override
    public BizOperationResult baseGcpRequestByPostJson(Map<String, Object> params, GcpApiType gcpApiType){
        long startTime = System.currentTimeMillis();
        // Stays 0 when an exception occurs before the HTTP call returns, so the timing log then
        // reports 0 ms for the request.
        long gcpTime = 0;
        BizOperationResult result = new BizOperationResult(false);
        // A null params map is replaced with an empty one, so the digest headers and the JSON body
        // are built from an empty map rather than from null.
        if(null == params){
            params = new HashMap<>(10);
        }
        // This check runs before the try block, so the catch handler's gcpApiType.getName() always
        // has a non-null type.
        if(null == gcpApiType){
            result.setErrorCode(ERROR_CODE);
            result.setErrorDesc(ResManager.loadKDString("“请求API类型”不能为空。","GcpDigestManager_0", "bd-gbs-core"));
            return result;
        }
        try {
            GcpDigestApiBuilder gcpDigestApiBuilder = GcpDigestApiBuilder.getGcpDigestApiBuilder(gcpApiType);
            String url = gcpDigestApiBuilder.getFullUrl(gcpApiType);
            Map<String, String> header = gcpDigestApiBuilder.doPostDigest(params);
            logger.info("Http Post|Url：{}", url);
            long gcpStartTime = System.currentTimeMillis();
            String resultPost = HttpClientUtils.postjson(url, header, OpenJsonUtil.toJson(params));
            gcpTime = System.currentTimeMillis() - gcpStartTime;
            parseHttpResp(resultPost, result, url);
        } catch (Exception ex) {
            logger.error(gcpApiType.getName(), ex);
            result.setErrorCode(ERROR_CODE);
            // The description is the API name and the exception message joined by a comma, in the
            // form "name,message".
            result.setErrorDesc(String.format("%1$s,%2$s", gcpApiType.getName(), ex.getMessage()));
        }
        logger.info("{}|gcp功能请求耗时：{}ms|总耗时：{}ms", gcpApiType.getPath(), gcpTime, (System.currentTimeMillis() - startTime));
        logger.info("Gcp request finish");
        return result;
    }
}
