// Stand-in for the host platform (kd.bos forms): what a view is asked to show. Plain fields; the host's
// part reads them back.
package kd.bos.form;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.list.ListShowParameter;

public class FormShowParameter {

    private String formId;

    private String caption;

    private String appId;

    private String pageId;

    private String rootPageId;

    private OperationStatus status;

    private boolean showTitle = true;

    private Map<String, Object> customParams = new HashMap<>();

    private final OpenStyle openStyle = new OpenStyle();

    /** A list parameter for a map with type "list", else a form parameter; the map's values are not applied. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> parameter) {
        return "list".equals(parameter.get("type")) ? new ListShowParameter() : new FormShowParameter();
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    /** Adds the entries to the custom parameters. */
    public void setCustomParams(Map<String, Object> params) {
        if (customParams == null) {
            customParams = new HashMap<>();
        }
        customParams.putAll(params);
    }

    public void setCustomParam(String key, Object value) {
        setCustomParams(Collections.singletonMap(key, value));
    }

    public Object getCustomParam(String key) {
        return customParams == null ? null : customParams.get(key);
    }
}
