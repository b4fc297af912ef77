// Stand-in for the YouTube player API (not served here): builds the Intent that opens the
// standalone player, with the call's arguments as extras.
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;

public final class YouTubeStandalonePlayer {
    public static final String ACTION_PLAY = "youtube.standalone.PLAY";

    /**
     * The activity argument is ignored in this stub, whereas the real player API uses it in
     * building the Intent.
     */
    public static Intent createVideoIntent(Activity activity, String developerKey, String videoId, int timeMillis, boolean autoplay, boolean lightboxMode) {
        return intent(developerKey, timeMillis, autoplay, lightboxMode).putExtra("video_id", videoId);
    }

    public static Intent createPlaylistIntent(Activity activity, String developerKey, String playlistId, int startIndex, int timeMillis, boolean autoplay, boolean lightboxMode) {
        return intent(developerKey, timeMillis, autoplay, lightboxMode)
                .putExtra("playlist_id", playlistId)
                .putExtra("start_index", startIndex);
    }

    private static Intent intent(String developerKey, int timeMillis, boolean autoplay, boolean lightboxMode) {
        return new Intent(ACTION_PLAY)
                .putExtra("developer_key", developerKey)
                .putExtra("start_time_millis", timeMillis)
                .putExtra("autoplay", autoplay)
                .putExtra("lightbox_mode", lightboxMode);
    }
}
