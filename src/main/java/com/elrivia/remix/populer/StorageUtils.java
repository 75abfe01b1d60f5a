/*
 * Keeps the audio folder in a static field that stays null until assigned, which isAvailable
 * checks.
 */
package com.elrivia.remix.populer;

import java.io.File;

/**
 * Where downloaded audio is kept. AudioCacheService sets the folder when it is created, since the
 * cache maps that use it have no Context.
 */
public final class StorageUtils {

    /**
     * Package-private so classes in this package can assign it; null means it is not yet known.
     */
    static File cacheFolder;

    /** True once the cache folder is known. */
    public static boolean isAvailable() {
        return cacheFolder != null;
    }
}
