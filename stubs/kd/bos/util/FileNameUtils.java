// Stand-in for the host platform (kd.bos utils): the storage path of an attachment.
package kd.bos.util;

public class FileNameUtils {

    private FileNameUtils() {
    }

    /** "/tenant/account/app/form/uuid/fileName". */
    public static String getAttachmentFileName(String tenantId, String accountId, String appId, String formId, String uuid,
                                               String fileName) {
        return String.join("/", "", tenantId, accountId, appId, formId, uuid, fileName);
    }
}
