/*
 * Saves one registered cache map in the background. It looks up the map AudioCacheService holds
 * under FILENAME, writes it to the app-private file of that name, and sends a local broadcast
 * whose action ends in SAVED or ERROR, with FILENAME attached. The service puts itself in the
 * foreground from onCreate, before any intent is handled.
 */
package com.pelmevo.littlemix.full.song;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService holds under FILENAME to that cache file, and answers
 * SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * AudioCacheUpdater also posts its foreground notification under this id through
	 * startForeground.
	 */
	private static final int NOTIFICATION_ID = 1;

	public AudioCacheSaver() {
		super(AudioCacheSaver.class.getSimpleName());
	}

	/**
	 * A service started with startForegroundService goes to the foreground at once.
	 */
	static void startForeground(final Service service) {
		service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.ic_menu_save)
				.build());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(this);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String filename = intent.getStringExtra("com.example.littlemix.full.song.extra.FILENAME");
		final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// When no map is registered under the name, the answer is ERROR and no file is written.
		String result = "ERROR";
		if (map != null) {
			try {
				map.write(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				// Answered as ERROR
			}
		}
		final Intent resultIntent = new Intent("com.example.littlemix.full.song.AudioCacheSaver.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.example.littlemix.full.song.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
