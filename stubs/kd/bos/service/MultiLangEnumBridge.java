// Stand-in for the host platform: a localized text of an enum value; gives back the text it is handed.
package kd.bos.service;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {

    private final String text;
    private final String resourceId;
    private final String projectId;

    public MultiLangEnumBridge(String text, String resourceId, String projectId) {
        this.text = text;
        this.resourceId = resourceId;
        this.projectId = projectId;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, resourceId, projectId);
    }
}
