package com.elrivia.remix.populer;

import android.os.AsyncTask;

/**
 * A track-info lookup run off the main thread; each kind hands its result to its own callback.
 */
public abstract class BackgroundTask<P, R> extends AsyncTask<P, Void, R> {
}
