/*
 * Lets Unity code open the YouTube standalone player on Android for a video or a playlist: each
 * method builds a player intent for the current Unity activity and starts it from that activity.
 */
package com.elravo.plugins.youtube;

import android.app.Activity;
import android.content.Intent;

import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.unity3d.player.UnityPlayer;

public final class External {

	public static void standalonePlayerVideo(String apiKey, String videoId, boolean autoplay) {
		
		Activity activity = UnityPlayer.currentActivity;
		// Starts playback at 0 ms, and false turns lightbox mode off, so the player is not shown
		// as an overlay.
		Intent intent = YouTubeStandalonePlayer.createVideoIntent(activity, apiKey, videoId, 0, autoplay, false);
		activity.startActivity(intent);
		
	}
	
	public static void standalonePlayerPlaylist(String apiKey, String playlistId, boolean autoplay) {
		
		Activity activity = UnityPlayer.currentActivity;
		// Begins at playlist index 0, time 0 ms, also with lightbox mode off.
		Intent intent = YouTubeStandalonePlayer.createPlaylistIntent(activity, apiKey, playlistId, 0, 0, autoplay, false);
		activity.startActivity(intent);
		
	}

}
