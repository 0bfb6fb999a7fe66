/*
 * Describes one GCP call: a localized display name, the request path, whether to use the receiver
 * tenant's credentials, and an app id. Every shorter constructor chains to the four-argument one,
 * which defaults isRecTenant to false and appId to an empty string.
 */
package kd.bd.gbs.core.imsc.common.iprm.model;

import kd.bos.service.MultiLangEnumBridge;

/**
 * 调用gcp sdk传的参数
 */
public class GcpApiType {
    private MultiLangEnumBridge bridge;
    private String path;
    /**
     * 使用接受方的租户凭证发起请求
     */
    private boolean isRecTenant;
    private String appId;

    public GcpApiType(MultiLangEnumBridge bridge, String path) {
        this(bridge, path, "");
    }

    public GcpApiType(MultiLangEnumBridge bridge, String path, String appId){
        this(bridge, path, false, appId);
    }

    public GcpApiType(MultiLangEnumBridge bridge, String path, boolean isRecTenant) {
        this(bridge, path, isRecTenant, "");
    }

    public GcpApiType(MultiLangEnumBridge bridge, String path, boolean isRecTenant, String appId) {
        this.bridge = bridge;
        this.path = path;
        this.isRecTenant = isRecTenant;
        this.appId = appId;
    }
    /**
     * Loads the localized text on each call; GcpDigestManager uses it in error logs and error
     * descriptions.
     */
    public String getName() {
        return this.bridge.loadKDString();
    }

    public String getPath() {
        return path;
    }

    public boolean isRecTenant() {
        return isRecTenant;
    }

    public String getAppId() {
        return appId;
    }
}
