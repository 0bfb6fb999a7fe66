// Stand-in for the host platform (kd.bos urls): addresses under the host's base address, the system property
// "host.domain.url" (this machine by default).
package kd.bos.url;

public class UrlService {

    private UrlService() {
    }

    public static String getDomainContextUrl() {
        return System.getProperty("host.domain.url", "http://localhost:8080/host");
    }

    /** The download URL of a file stored by the attachment file service under this path. */
    public static String getAttachmentDownloadUrl(String path) {
        return getDomainContextUrl() + "/attachment/download.do?path=" + path;
    }
}
