// Stand-in for the host platform (kd.bos cache): the cache that holds uploaded files until a form saves them.
package kd.bos.cache;

public interface TempFileCache {

    /** Keeps an uploaded file and answers the URL it is downloaded from (with its configKey and id). */
    String saveAsUrl(String fileName, byte[] data);
}
