// Stand-in for the host platform (kd.bos.openapi): JSON helpers of the open API layer, written with fastjson.
package kd.bos.openapi.common.util;

import com.alibaba.fastjson.JSON;

public class OpenJsonUtil {

    public static String toJson(Object obj) {
        return JSON.toJSONString(obj);
    }
}
