// Stand-in for the host platform (kd.bos cache): a temporary file cache whose files can be read back by configKey and id.
package kd.bos.cache.tempfile;

import java.io.InputStream;

import kd.bos.cache.TempFileCache;

public interface TempFileCacheDownloadable extends TempFileCache {

    /** The cached file, or null when nothing is cached under the key and id. */
    Content get(String configKey, String id);

    class Content {

        private final String filename;

        private final InputStream inputStream;

        public Content(String filename, InputStream inputStream) {
            this.filename = filename;
            this.inputStream = inputStream;
        }

        public String getFilename() {
            return filename;
        }

        public InputStream getInputStream() {
            return inputStream;
        }
    }
}
