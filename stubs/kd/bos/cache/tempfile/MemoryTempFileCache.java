// Stand-in for the host platform (kd.bos cache): the temporary file cache in memory; its URLs point at this machine
// (the base address of UrlService).
package kd.bos.cache.tempfile;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.url.UrlService;

public class MemoryTempFileCache implements TempFileCacheDownloadable {

    private static final String CONFIG_KEY = "tempfile";

    private final Map<String, Object[]> files = new ConcurrentHashMap<>();

    @Override
    public String saveAsUrl(String fileName, byte[] data) {
        String id = "tempfile-" + UUID.randomUUID();
        files.put(id, new Object[]{fileName, data.clone()});
        return UrlService.getDomainContextUrl() + "/tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + id;
    }

    @Override
    public Content get(String configKey, String id) {
        Object[] file = CONFIG_KEY.equals(configKey) ? files.get(id) : null;
        return file == null ? null : new Content((String) file[0], new ByteArrayInputStream((byte[]) file[1]));
    }
}
