/*
 * Passes a track-info lookup result to the activity for display, and on certain error outcomes
 * records the failing URL in the activity.
 */
package com.elrivia.remix.populer;

final class Audio552131ItemCallback implements ItemListener.ItemCallback {
    final Audio552131 activity;
    final AudioItem item;

    Audio552131ItemCallback(Audio552131 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int outcome) {
        // Only outcomes -3 and -1 store the stream's URL. All other outcomes are ignored.
        switch(outcome) {
            case -3:
            case -1:
                this.activity.lastBadHtml = url;
            // Case -3 falls through into -1, and both reach the empty default, so no break is
            // needed.
            default:
        }
    }
}
