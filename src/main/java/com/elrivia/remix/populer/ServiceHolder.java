/*
 * Declares only a nested listener that receives a track URI with its new cache state.
 */
package com.elrivia.remix.populer;

/**
 * A service that screens hold while bound; its listener hears of cache status changes.
 */
public interface ServiceHolder {

    interface Listener {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }
}
