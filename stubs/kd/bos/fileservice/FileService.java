// Stand-in for the host platform (kd.bos file service): file storage kept in memory, by path.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileService {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Stores the item's content under its path and answers the path. */
    public String upload(FileItem item) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try (InputStream in = item.getInStream()) {
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        files.put(item.getPath(), out.toByteArray());
        return item.getPath();
    }

    /** The content stored under the path, or null. */
    public InputStream getInputStream(String path) {
        byte[] data = files.get(path);
        return data == null ? null : new ByteArrayInputStream(data);
    }
}
