/*
 * Base class for the Gcp bridges. Subclasses send the POST request and pass the raw reply text to
 * parseHttpResp, which fills the BizOperationResult that they return. Parsing never throws on bad
 * text: an empty reply or one that is not an object becomes an unsuccessful result with a
 * description naming the url, and an object reply sets all four result fields from its keys.
 */
package kd.bd.gbs.core.imsc.business.iprm.gcpapi;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import kd.bd.gbs.core.imsc.common.iprm.model.BizOperationResult;
import kd.bd.gbs.core.imsc.common.iprm.model.GcpApiType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Gcp接口桥接基类：发起请求并解析Gcp返回结果
 */
public abstract class AbstractGcpBridgeManager {

    private static final Log logger = LogFactory.getLog(AbstractGcpBridgeManager.class);

    /**
     * 返回结果的字段
     */
    protected static final String RESP_SUCCESS = "success";
    protected static final String RESP_ERROR_CODE = "errorCode";
    protected static final String RESP_ERROR_DESC = "errorDesc";
    protected static final String RESP_DATA = "data";

    /**
     * 以JSON方式POST请求Gcp接口
     */
    public abstract BizOperationResult baseGcpRequestByPostJson(Map<String, Object> params, GcpApiType gcpApiType);

    /**
     * Copies the success flag, error code, error description and data of a JSON reply into the
     * result. An empty reply, or one that is not a JSON object, leaves the result unsuccessful with
     * a description naming the url.
     */
    protected void parseHttpResp(String resp, BizOperationResult result, String url) {
        if (null == resp || resp.trim().isEmpty()) {
            result.setSuccess(false);
            result.setErrorDesc(String.format(ResManager.loadKDString("请求%s无返回结果。",
                    "AbstractGcpBridgeManager_0", "bd-gbs-core"), url));
            return;
        }
        Object reply;
        try {
            // A syntax error sets reply to null, so it takes the same not-JSON branch as a reply
            // like "[1]" that parses to an array.
            reply = JSON.parse(resp);
        } catch (JSONException ex) {
            reply = null;
        }
        if (!(reply instanceof JSONObject)) {
            logger.error("Gcp reply is not JSON|Url：{}|{}", url, resp);
            result.setSuccess(false);
            result.setErrorDesc(String.format(ResManager.loadKDString("请求%s的返回结果不是JSON格式。",
                    "AbstractGcpBridgeManager_1", "bd-gbs-core"), url));
            return;
        }
        JSONObject json = (JSONObject) reply;
        // Missing keys read as false, 0 and null, so a reply of "{}" gives an unsuccessful result
        // with error code 0 and no description.
        result.setSuccess(json.getBooleanValue(RESP_SUCCESS));
        result.setErrorCode(json.getIntValue(RESP_ERROR_CODE));
        result.setErrorDesc(json.getString(RESP_ERROR_DESC));
        // data is stored as whatever fastjson parsed, which may be a JSONObject, a JSONArray or a
        // scalar, so subclasses must check its type themselves.
        result.setData(json.get(RESP_DATA));
    }
}
