package core.shared;

import java.io.File;

/**
 * The document cache: fetched documents under the static directory.
 */
public class CacheManager {
    /**
     * Whether the fetched document at localFile is in the cache.
     */
    public static boolean isCached(String localFile) {
        return new File(localFile).isFile();
    }
}
