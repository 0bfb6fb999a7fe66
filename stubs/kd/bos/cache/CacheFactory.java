// Stand-in for the host platform (kd.bos cache): hands out the caches; here only the temporary file cache, kept in memory.
package kd.bos.cache;

import kd.bos.cache.tempfile.MemoryTempFileCache;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final TempFileCache tempFileCache = new MemoryTempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
