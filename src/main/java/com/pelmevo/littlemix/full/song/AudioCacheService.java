/*
 * Keeps one in-memory audio cache map for the current cache file and runs background helper
 * services that download media, load and save cache files, and record downloads that finished for
 * another cache file. Requests arrive either as start-command intents or as direct calls through
 * AudioCacheManager; each request starts a helper service, and four inner receivers then handle
 * that helper's local broadcasts by updating the map and sending cache-level broadcasts. Shared
 * state ties these paths together: currentFile, the set of in-flight URLs with the
 * pendingDownloads counter that keeps the service in the foreground, and the loadingFile and
 * savingFile guards that stop a duplicate loader or saver for the same name. A static table of
 * maps keyed by file name is where startSaver places a map before a save and where openCache and
 * the loader receiver look maps up. Comparing lastUsedTime with lastSavedTime decides whether an
 * automatic save is needed.
 */
package com.pelmevo.littlemix.full.song;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Item queries delegate to cacheMap and return an empty item, false or "" while the map is null,
 * which happens only after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
	/**
	 * Name of the cache file the active map belongs to, set by openCache. It is the fallback name
	 * for SAVE_CACHE and LOAD_CACHE commands, and downloader broadcasts tagged with this name are
	 * treated as active.
	 */
	String currentFile = "";
	/**
	 * Static, so it is shared by every instance and outlives the service. It is created lazily by
	 * putCacheMap. ConcurrentHashMap rejects null values, so a null map is handled as a removal.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * URLs with a download in flight, or null when there are none. Every removal path sets it back
	 * to null once it is empty, so every reader checks for null first.
	 */
	private Set<String> downloadingUrls;
	AudioCacheMap cacheMap;
	/**
	 * Name the last loader was started for. It stays null until onCreate sets it to "".
	 * startLoader refuses a second request for the same name until a loader broadcast clears it.
	 */
	private String loadingFile;
	/**
	 * A load to run once the current save ends. The saver receiver starts it after any save
	 * outcome, and startLoader clears it when a loader for that name starts.
	 */
	private String pendingLoadFile = "";
	/**
	 * Name of the save in progress. startSaver skips a second save of the same name, and only
	 * saver broadcasts for this name are handled.
	 */
	private String savingFile;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Downloads this instance counted in download(). Each terminal broadcast for a tracked URL
	 * decrements it, clamped at zero. Example: two downloads queued gives 2; the first DOWNLOADED
	 * leaves 1 and the service stays in the foreground; the second reaches 0, which triggers
	 * saveIfChanged and stopForeground(true).
	 */
	private int pendingDownloads;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Optional callback, invoked after the STATUS_CHANGE broadcast whenever it is non-null.
	 */
	private AudioCacheManager.StatusListener externalListener;
	/**
	 * Set on every status change and every load. Example: a change at 1500 ms after a save
	 * confirmed at 1200 ms makes isDirty true.
	 */
	private long lastUsedTime;
	/**
	 * Set only when the saver confirms the file named in savingFile.
	 */
	private long lastSavedTime;
	LocalBroadcastManager broadcastManager;
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		// Attached to every map this service creates or adopts. A failed delete becomes an ERROR
		// broadcast whose message includes the file path.
		@Override
		public void onDeleted(final String key, final String path, final boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastError(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	private AudioCacheManager.StatusListener statusListener = new AudioCacheManager.StatusListener() {
		// Stamping lastUsedTime first marks the cache dirty, so the next saveIfChanged writes the
		// change. The broadcast carries the status as its enum name, with the key under the FILE
		// extra.
		@Override
		public void onStatusChanged(final String file, final CacheItem.Status status) {
			lastUsedTime = System.currentTimeMillis();
			final Intent statusIntent = new Intent();
			statusIntent.setAction("com.example.littlemix.full.song.AudioCache.broadcast.STATUS_CHANGE");
			statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
			statusIntent.putExtra("com.example.littlemix.full.song.extra.STATUS", status.name());
			statusIntent.putExtra("com.example.littlemix.full.song.extra.FILE", file);
			broadcastManager.sendBroadcast(statusIntent);
			if (externalListener != null) {
				externalListener.onStatusChanged(file, status);
			}
		}
	};

	public AudioCacheService() {
		// The map exists before onCreate, so early queries see a real map. The status listener is
		// attached only in onCreate.
		this.cacheMap = new AudioCacheMap(this.mapListener);
	}

	public static void putCacheMap(final String key, final AudioCacheMap map) {
		// A null or empty key is ignored. A non-null map replaces any earlier entry, and a null
		// map removes the entry.
		if (key != null && key.length() > 0) {
			// Make sure map is initialized
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(key, map);
				} else {
					cacheMaps.remove(key);
				}
			}
		}
	}

	public static AudioCacheMap getCacheMap(final String key) {
		// Returns null for an empty key, before any putCacheMap call, or when nothing is stored
		// under that name.
		if (key != null && key.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(key);
		} else {
			return null;
		}
	}

	private static void markNotFound(final Context context, final String filename) {
		if (filename != null && filename.length() > 0) {
			// The preference key is "notfound_" followed by the file name, in the private
			// preferences file "AudioCacheService". isNotFound reads the same key.
			final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					// apply() commits to memory at once and writes to disk asynchronously.
					editor.apply();
				}
			}
		}
	}

	static boolean isNotFound(final Context context, final String filename) {
		boolean notFound = false;
		// The name must be non-null because length() is called on it. An empty name or a missing
		// key yields false.
		if (filename.length() > 0) {
			final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				notFound = prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return notFound;
	}

	private boolean isDirty() {
		// Example: used at 1000 ms and saved at 1200 ms gives false; used again at 1500 ms gives
		// true.
		return lastUsedTime > lastSavedTime;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Each bind gets a new LocalBinder wrapping this instance, so bound clients call its
		// methods directly.
		return new LocalBinder<AudioCacheService>(this);
	}

	private void saveIfChanged() {
		// startSaver ignores an empty currentFile, so nothing is saved before a cache has been
		// opened.
		if (isDirty()) {
			startSaver(currentFile, cacheMap);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. Their id must match the "audio_cache" id
		// used by getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			// Low importance, hidden on the lock screen, with no badge, lights or vibration, so
			// download progress stays quiet.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			this.notificationManager.createNotificationChannel(channel);
		}
		// Replacing the shared EMPTY_MAP instance ensures this service owns its own map before
		// listeners are attached to it.
		if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY_MAP) {
			this.cacheMap = new AudioCacheMap(this.mapListener);
		}
		// From here on, every status change on the map goes through statusListener and stamps
		// lastUsedTime.
		this.cacheMap.statusListener = this.statusListener;
		// Each receiver is registered once, through LocalBroadcastManager, so only broadcasts from
		// inside this process reach it.
		if (this.downloaderReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.example.littlemix.full.song.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.example.littlemix.full.song.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.example.littlemix.full.song.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.example.littlemix.full.song.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.example.littlemix.full.song.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null) {
				this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
			}
		}
		if (this.saverReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.example.littlemix.full.song.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.example.littlemix.full.song.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.example.littlemix.full.song.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null) {
				this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter);
				// The save guard is reset so the first startSaver call is not mistaken for a
				// duplicate.
				this.savingFile = "";
			}
		}
		if (this.loaderReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.example.littlemix.full.song.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.example.littlemix.full.song.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.example.littlemix.full.song.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.example.littlemix.full.song.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null) {
				this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
				// The load guard is reset for the same reason, for startLoader.
				this.loadingFile = "";
			}
		}
		if (this.updaterReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.example.littlemix.full.song.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.example.littlemix.full.song.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.example.littlemix.full.song.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if (this.updaterReceiver != null) {
				this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// The receivers are unregistered first, so no late helper broadcast reaches a service
		// whose map is about to be cleared.
		if (this.downloaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			// Clearing savingFile lets the final save below run even if a save of the same name
			// was still in flight.
			this.savingFile = "";
		}
		if (this.loaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFile = "";
		}
		if (this.updaterReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}
		// This must run before cacheMap is nulled, because startSaver skips a null map.
		saveIfChanged();
		// The map may live on in the static table after this service is gone, so its listeners
		// back into this instance are detached.
		if (this.cacheMap != null) {
			this.cacheMap.statusListener = null;
			this.cacheMap.deleteListener = null;
		}
		this.cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// The intent must carry an action, since equals is called on it.
		final String action = intent.getAction();

		if (action.equals("com.example.littlemix.full.song.AudioCache.action.SAVE_CACHE")) {
			String saveFile = intent.getStringExtra("com.example.littlemix.full.song.extra.FILENAME");
			if (saveFile == null || saveFile.length() == 0) {
				// When the FILENAME extra is missing, the save falls back to the current file. If
				// both are empty, startSaver does nothing.
				if (this.currentFile != null && this.currentFile.length() > 0) {
					saveFile = currentFile;
				}
			}
			// Example: with ONLY_IF_CHANGED set, lastUsedTime at 1500 ms and lastSavedTime at 1600
			// ms, the save is skipped.
			final boolean onlyIfChanged = intent.getBooleanExtra("com.example.littlemix.full.song.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || isDirty()) {
				saveCache(saveFile);
			}
		} else if (action.equals("com.example.littlemix.full.song.AudioCache.action.LOAD_CACHE")) {
			String loadFile = intent.getStringExtra("com.example.littlemix.full.song.extra.FILENAME");
			if (loadFile == null || loadFile.length() == 0) {
				if (this.currentFile != null && this.currentFile.length() > 0) {
					loadFile = currentFile;
				}
			}
			// startLoader ignores an empty name, and a name it is already loading.
			startLoader(loadFile);
		} else if (action.equals("com.example.littlemix.full.song.AudioCache.action.SET_ITEM")) {
			// not handled
		} else if (action.equals("com.example.littlemix.full.song.AudioCache.action.DOWNLOAD")) {
			// DOWNLOAD passes its extras straight to download(); a missing boolean extra defaults
			// to false and a missing PendingIntent to null.
			final String urlString = intent.getStringExtra("com.example.littlemix.full.song.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.example.littlemix.full.song.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.example.littlemix.full.song.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.littlemix.full.song.extra.AUTOPLAY_INTENT");
			download(urlString, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.example.littlemix.full.song.AudioCache.action.DELETE")) {
			final String urlString = intent.getStringExtra("com.example.littlemix.full.song.extra.FROM_URI");
			deleteCacheItem(urlString);
		}
		// START_NOT_STICKY: if the system kills the service, it does not restart it to redeliver a
		// null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(final Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		// Returning true makes the system call onRebind when a client binds again.
		return true;  // Allow rebind
	}

	/**
	 * When no map is registered for the file, a fresh map is registered under the name and a
	 * loader is started, and the previous map's entries are not carried over. When a map is found,
	 * it gets this service's listeners; with merge set, the current map's entries are merged into
	 * it, and then it becomes the current map. currentFile is updated in both cases.
	 */
	final void openCache(final String file, final boolean merge) {
		AudioCacheMap loaded = getCacheMap(file);
		if (loaded == null) {
			// Create new empty cache map to associate with the filename
			this.cacheMap = new AudioCacheMap(this.mapListener);
			this.cacheMap.statusListener = this.statusListener;
			putCacheMap(file, this.cacheMap);
			startLoader(file);
		} else {
			loaded.deleteListener = this.mapListener;
			loaded.statusListener = this.statusListener;
			// The identity check stops a map from merging into itself, for example when the loader
			// reports on the map openCache registered earlier.
			if (merge && this.cacheMap != null && loaded != this.cacheMap) {
				loaded.mergeFrom(this.cacheMap);
			}
			this.cacheMap = loaded;
		}
		this.currentFile = file;
	}

	final void saveCache(final String file) {
		// Unlike saveIfChanged, this saves whether or not the cache is dirty, subject to the
		// duplicate-name guard in startSaver.
		startSaver(file, this.cacheMap);
	}

	/**
	 * Get a CacheItem representing the provided media url.
	 *
	 * @param urlString - the absolute download link (URL) for the media to get info for.
	 * @return CacheItem or the Null pattern representing just emptiness...
	 */
	@Override
	public final CacheItem getItem(final String urlString) {
		// Returns CacheItem.empty() once onDestroy has cleared the map.
		if (this.cacheMap != null) {
			return this.cacheMap.getItem(urlString);
		} else {
			return CacheItem.empty();
		}
	}

	/**
	 * Returns false when there is no map; otherwise the answer comes from the map.
	 */
	@Override
	public final boolean hasItem(final String urlString) {
		if (this.cacheMap != null) {
			return this.cacheMap.hasItem(urlString);
		} else {
			return false;
		}
	}

	/**
	 * Returns true if the item is already in cache.
	 *
	 * @param urlString - the absolute download link (URL) for the media to test for cache existence.
	 * @return boolean
	 */
	@Override
	public final boolean isCached(final String urlString) {
		// Returns false when there is no map.
		if (this.cacheMap != null) {
			return this.cacheMap.isCached(urlString);
		} else {
			return false;
		}
	}

	/**
	 * Get the absolute cached path as a String for the media at urlString
	 *
	 * @param urlString - the absolute download link (URL) for the media to get the cache path for.
	 * @return String (absolute cache path)
	 */
	@Override
	public final String getFilePath(final String urlString) {
		// Returns "" when there is no map, never null from this branch.
		if (this.cacheMap != null) {
			return this.cacheMap.getFilePath(urlString);
		} else {
			return "";
		}
	}

	/**
	 * Each of the three setters does nothing when the map is null.
	 */
	@Override
	public final void setItemStatus(final String file, final CacheItem.Status status) {
		if (this.cacheMap != null) {
			this.cacheMap.setStatus(file, status);
		}
	}

	@Override
	public final void setItemFlag(final String file, final boolean isDownloaded) {
		if (this.cacheMap != null) {
			this.cacheMap.setFlag(file, isDownloaded);
		}
	}

	@Override
	public final void setItemProgress(final String file, final int percent) {
		if (this.cacheMap != null) {
			this.cacheMap.setProgress(file, percent);
		}
	}

	/**
	 * Download media files in the background from the provided URL, so that caching can occur.
	 *
	 * @param urlString - the absolute download link (URL) for the media to cache.
	 */
	@Override
	public final boolean queueDownload(final String urlString) {
		// Same as download() with no overwrite, no autoplay and no autoplay intent.
		return download(urlString, false, false, null);
	}

	/**
	 * Returns true when the URL is already queued, already cached with its file on disk, or newly
	 * queued. Returns false for a null or empty URL, a missing map, or no connection according to
	 * NetworkUtil.
	 */
	@Override
	public final boolean download(final String urlString, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
		// Checking this first stops a second download of the same URL and a second increment of
		// pendingDownloads.
		if (isPendingDownload(urlString)) // Already queued...
		{
			return true;
		} else {
			if (this.cacheMap != null && urlString != null && urlString.length() > 0) {
				// The cached entry is trusted only if its file still exists. If the file is gone,
				// the request falls through to a new download; with overwrite set, this check is
				// skipped.
				if (!overwrite && this.cacheMap.isCached(urlString)) {
					final String savePath = this.cacheMap.getFilePath(urlString);
					if (new File(savePath).exists()) {
						this.cacheMap.setStatus(urlString, CacheItem.Status.READY);
						final Intent existsIntent = new Intent();
						existsIntent.setAction("com.example.littlemix.full.song.AudioCache.broadcast.ALREADY_IN_CACHE");
						existsIntent.addCategory(Intent.CATEGORY_DEFAULT);
						existsIntent.putExtra("com.example.littlemix.full.song.extra.FROM_URI", urlString);
						existsIntent.putExtra("com.example.littlemix.full.song.extra.TO_PATH", savePath);
						this.broadcastManager.sendBroadcast(existsIntent);
						return true;
					}
				}
				if (NetworkUtil.isConnected()) {
					// The status is set only once the network check passes, so an offline request
					// leaves the item's status unchanged.
					this.cacheMap.setStatus(urlString, CacheItem.Status.QUEUED);

					// Every download shares one notification id, so PROGRESS broadcasts update the
					// same notification and stopForeground removes it. The counter is raised
					// before startForeground so the foreground state is always backed by a count.
					final Notification notification = getNotificationBuilder().setContentText("").build();

					// Prevent the service from stopping...
					this.pendingDownloads++;
					startForeground(R.id.audio_download_notification, notification);

					// Prepare the cache directory to contain the file.
					final File cacheDir = new File(this.cacheMap.getDirectory());
					// The mkdirs result is not checked; a directory that already exists is fine.
					cacheDir.mkdirs();

					// The path is generated and stored in the map before the intent is built, so
					// the TO_PATH extra is read back from the map.
					final String savePath = this.cacheMap.generatePath(urlString);
					this.cacheMap.setPath(urlString, savePath);

					// Build the intent
					final Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
					downloadIntent.putExtra("com.example.littlemix.full.song.extra.FROM_URI", urlString);
					downloadIntent.putExtra("com.example.littlemix.full.song.extra.TO_PATH", this.cacheMap.getFilePath(urlString));
					downloadIntent.putExtra("com.example.littlemix.full.song.extra.ACCEPT_HEADER", "audio/*");
					downloadIntent.putExtra("com.example.littlemix.full.song.extra.AUTOPLAY", autoplay);
					// The download is tagged with the cache file that is current when it is
					// queued. The receiver compares this tag with currentFile to decide between
					// updating the active map and routing the result through AudioCacheUpdater.
					downloadIntent.putExtra("com.example.littlemix.full.song.extra.AUDIO_CACHE_FILENAME", this.currentFile);
					downloadIntent.putExtra("com.example.littlemix.full.song.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null) {
						downloadIntent.putExtra("com.example.littlemix.full.song.extra.AUTOPLAY_INTENT", autoplayIntent);
					}
					downloadIntent.putExtra("com.example.littlemix.full.song.extra.OVERWRITE", false);
					{
						final ArrayList<String> unacceptable = new ArrayList<>();
						unacceptable.add("text/html");
						downloadIntent.putStringArrayListExtra("com.example.littlemix.full.song.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
					}
					startService(downloadIntent);

					// Remember the download as pending
					trackDownload(urlString);
					// The URL was added to downloadingUrls just before this return, after the
					// downloader was started, so the next call for it returns early.
					return true;
				}
			}
			return false;
		}
	}

	final void startLoader(final String file) {
		// Setting loadingFile before starting the service makes an immediate repeat call for the
		// same name a no-op.
		if (file != null && file.length() > 0 && !file.equals(this.loadingFile)) {
			final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.example.littlemix.full.song.extra.FILENAME", file);
			this.loadingFile = file;
			startService(loaderIntent);
			// A deferred load that has now started is removed from the queue.
			if (file.equals(this.pendingLoadFile)) {
				this.pendingLoadFile = "";
			}
		}
	}

	private void startSaver(final String file, final AudioCacheMap cacheMap) {
		// A null or empty name, a null map, or the name already being saved all cause the call to
		// be skipped.
		if (file != null && file.length() > 0 && cacheMap != null && !file.equals(this.savingFile)) {
			final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			// The saver intent carries only the name, so the map is first stored in the static
			// table under that name.
			putCacheMap(file, cacheMap);
			saverIntent.putExtra("com.example.littlemix.full.song.extra.FILENAME", file);
			this.savingFile = file;
			// ContextCompat uses startForegroundService on API 26 and later, and startService
			// below that.
			ContextCompat.startForegroundService(this, saverIntent);
		}
	}

	/**
	 * Removes a downloaded file from cache
	 *
	 * @param urlString - the absolute download link (URL) for the media to delete from cache
	 * @return true if the delete was queued successfully
	 */
	@Override
	public final boolean deleteCacheItem(final String urlString) {
		// Returns false unless a map exists, the URL is non-empty, NetworkUtil reports a
		// connection and the map has the URL cached.
		if (this.cacheMap != null && urlString != null && urlString.length() > 0 && NetworkUtil.isConnected() && this.cacheMap.isCached(urlString)) {
			final String filePath = this.cacheMap.getFilePath(urlString);
			// An empty path skips both branches but still returns true.
			if (filePath != null && filePath.length() > 0) {
				final File fileHandle = new File(filePath);
				// The file is deleted on a background task. The callback clears the downloaded
				// flag, resets the status to READY and broadcasts DELETED, or broadcasts an ERROR
				// naming the path.
				if (fileHandle.exists()) {
					// QUEUE DELETE TASK!
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onResult(final boolean success) {
							if (success) {
								cacheMap.setFlag(urlString, false);
								cacheMap.setStatus(urlString, CacheItem.Status.READY);
								broadcastDeleted(urlString, filePath);
							} else {
								broadcastError(urlString, getString(R.string.unable_to_delete_file, filePath));
							}
						}
					}).execute(filePath);
					// True here means the delete was queued, not that it has finished.
					return true;
				} else {
					// The file is already missing, so the map is reset at once and no DELETED
					// broadcast is sent.
					this.cacheMap.setFlag(urlString, false);
					this.cacheMap.setStatus(urlString, CacheItem.Status.READY);
				}
			}
			return true;
		} else {
			return false;
		}
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		if (this.notificationBuilder == null) {
			// Built once and reused. setOnlyAlertOnce keeps repeated progress updates from
			// alerting again, and setOngoing keeps the user from dismissing it during downloads.
			this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return this.notificationBuilder;
	}

	private void trackDownload(final String urlString) {
		if (this.downloadingUrls == null) {
			// The set is created lazily because every removal path resets it to null once it is
			// empty.
			this.downloadingUrls = new ArraySet<>();
		}
		// Set semantics make a repeat add harmless; for example, DOWNLOADING re-tracks a URL that
		// download() already added.
		this.downloadingUrls.add(urlString);
	}

	final boolean isPendingDownload(final String urlString) {
		// Null-safe for both the set and the URL, and false whenever nothing is in flight.
		return this.downloadingUrls != null && urlString != null && this.downloadingUrls.contains(urlString);
	}

	// BROADCAST HELPERS

	final void broadcastDownloaded(String url, String path) {
		// Each helper below sends an AudioCache.broadcast.* action with CATEGORY_DEFAULT on the
		// local broadcast manager, carrying URL and path or a file name as extras.
		final Intent downloadedIntent = new Intent();
		downloadedIntent.setAction("com.example.littlemix.full.song.AudioCache.broadcast.DOWNLOADED");
		downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		downloadedIntent.putExtra("com.example.littlemix.full.song.extra.FROM_URI", url);
		downloadedIntent.putExtra("com.example.littlemix.full.song.extra.TO_PATH", path);
		this.broadcastManager.sendBroadcast(downloadedIntent);
	}

	final void broadcastDeleted(String url, String path) {
		final Intent deletedIntent = new Intent();
		deletedIntent.setAction("com.example.littlemix.full.song.AudioCache.broadcast.DELETED");
		deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		deletedIntent.putExtra("com.example.littlemix.full.song.extra.FROM_URI", url);
		deletedIntent.putExtra("com.example.littlemix.full.song.extra.TO_PATH", path);
		this.broadcastManager.sendBroadcast(deletedIntent);
	}

	final void broadcastLoaded(String path) {
		final Intent loadedIntent = new Intent();
		loadedIntent.setAction("com.example.littlemix.full.song.AudioCache.broadcast.LOADED");
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra("com.example.littlemix.full.song.extra.FILENAME", path);
		this.broadcastManager.sendBroadcast(loadedIntent);
	}

	final void broadcastCancelled(String path) {
		final Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.example.littlemix.full.song.AudioCache.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelledIntent.putExtra("com.example.littlemix.full.song.extra.FILENAME", path);
		this.broadcastManager.sendBroadcast(cancelledIntent);
	}

	/**
	 * Used when no message text is available; the FILE extra is an empty string and no message
	 * extra is added.
	 */
	final void broadcastError() {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.example.littlemix.full.song.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.example.littlemix.full.song.extra.FILE", "");
		this.broadcastManager.sendBroadcast(errorIntent);
	}

	final void broadcastError(String url, String error) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.example.littlemix.full.song.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.example.littlemix.full.song.extra.ERROR_MESSAGE", error);
		errorIntent.putExtra("com.example.littlemix.full.song.extra.FILE", url);
		this.broadcastManager.sendBroadcast(errorIntent);
	}

	// BROADCAST RECEIVERS

	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Handles the five downloader actions in turn. Each requires a non-empty FROM_URI and acts
		 * when the download belongs to the current file or the current map already has the URL.
		 * cacheMap is non-null here because onDestroy unregisters this receiver before clearing
		 * the map.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String filename = intent.getStringExtra("com.example.littlemix.full.song.extra.AUDIO_CACHE_FILENAME");

			// A broadcast without the cache-file tag is never active.
			final boolean isActive = filename != null && filename.equals(currentFile);

			if ("com.example.littlemix.full.song.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String url = intent.getStringExtra("com.example.littlemix.full.song.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (isActive || cacheMap.hasItem(url)) {
						final String path = intent.getStringExtra("com.example.littlemix.full.song.extra.TO_PATH");
						cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);
						// Tracking here also records URLs whose download this instance did not
						// queue itself; repeats are ignored by the set.
						trackDownload(url);
						final Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.example.littlemix.full.song.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.example.littlemix.full.song.extra.FROM_URI", url);
						downloadingIntent.putExtra("com.example.littlemix.full.song.extra.TO_PATH", path);
						broadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}
			if ("com.example.littlemix.full.song.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String url = intent.getStringExtra("com.example.littlemix.full.song.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (isActive || cacheMap.hasItem(url)) {
						final String savePath = intent.getStringExtra("com.example.littlemix.full.song.extra.TO_PATH");
						// The downloaded flag and the status are both set, so isCached and status
						// listeners see the finished file.
						cacheMap.setFlag(url, true);
						cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.example.littlemix.full.song.extra.AUTOPLAY", false);
						// A cancelled PendingIntent is ignored; the download is still recorded.
						if (autoplay) {
							final PendingIntent playIntent = intent.getParcelableExtra("com.example.littlemix.full.song.extra.AUTOPLAY_INTENT");
							if (playIntent != null) {
								try {
									playIntent.send();
								} catch (PendingIntent.CanceledException exc) {
									// forget about
								}
							}
						}

						// This is read before the URL is removed, because afterwards
						// isPendingDownload would return false and the counter would never drop.
						// Example: with one tracked download and a count of 1, pending is true,
						// the URL is removed, and the count reaches 0, so the service saves and
						// leaves the foreground.
						boolean pending = isActive || isPendingDownload(url);
						if (downloadingUrls != null) {
							downloadingUrls.remove(url);
							if (downloadingUrls.isEmpty()) {
								downloadingUrls = null;
							}
						}
						broadcastDownloaded(url, savePath);
						if (pending) {
							pendingDownloads--;
							// The clamp at zero covers active downloads that this instance never
							// counted.
							if (pendingDownloads <= 0) {
								pendingDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}

					}

					// Process post-download saving in AudioCacheUpdater
					if (!isActive) {
						// This runs even when the block above did not, so a download tagged for
						// another file is always handed to AudioCacheUpdater if the tag and path
						// are non-empty.
						final String path = intent.getStringExtra("com.example.littlemix.full.song.extra.TO_PATH");
						if (filename != null && !filename.isEmpty() && path != null && !path.isEmpty()) {
							final Intent updaterIntent = new Intent("com.example.littlemix.full.song.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

							// The original extras, including AUTOPLAY and AUTOPLAY_INTENT, are
							// copied. KEY and PATH are added because AudioCacheUpdaterReceiver
							// reads those names back.
							updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra("com.example.littlemix.full.song.extra.AUDIO_CACHE_FILENAME", filename);
							updaterIntent.putExtra("com.example.littlemix.full.song.extra.KEY", url);
							updaterIntent.putExtra("com.example.littlemix.full.song.extra.PATH", path);

							// Record the download in the cache file it belongs to
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			if ("com.example.littlemix.full.song.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String url = intent.getStringExtra("com.example.littlemix.full.song.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (isActive || cacheMap.hasItem(url)) {
						final long progress = intent.getLongExtra("com.example.littlemix.full.song.extra.PROGRESS_BYTES", 0);
						final long max = intent.getLongExtra("com.example.littlemix.full.song.extra.TOTAL_BYTES", 0);
						String message = "";
						final String filePath = intent.getStringExtra("com.example.littlemix.full.song.extra.TO_PATH");
						if (filePath != null) {
							message = filePath;
							int offset;
							// The file name is shown without its directory, using the last '/' or,
							// failing that, the last '\'. Example: "/data/cache/abc.mp3" becomes
							// "abc.mp3"; a path with neither separator is shown whole.
							offset = filePath.lastIndexOf('/');
							if (offset < 0) {
								offset = filePath.lastIndexOf('\\');
							}
							if (offset >= 0) {
								message = message.substring(offset + 1);
							}
						}

						// The byte counts are cast to int for the progress bar. A missing
						// TOTAL_BYTES extra gives 0.
						final Notification notification = getNotificationBuilder().setContentText(message).setProgress((int) max, (int) progress, false).build();

						AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			if ("com.example.littlemix.full.song.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String url = intent.getStringExtra("com.example.littlemix.full.song.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (isActive || cacheMap.hasItem(url)) {
						cacheMap.setStatus(url, CacheItem.Status.CANCELLED);
						// Only counted downloads change the set and the counter; the status is set
						// to CANCELLED in either case.
						if (isActive || isPendingDownload(url)) {
							if (downloadingUrls != null) {
								downloadingUrls.remove(url);
								if (downloadingUrls.isEmpty()) {
									downloadingUrls = null;
								}
							}
							pendingDownloads--;
							if (pendingDownloads <= 0) {
								pendingDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

				}
			}
			if ("com.example.littlemix.full.song.FileDownloader.broadcast.ERROR".equals(action)) {
				final String url = intent.getStringExtra("com.example.littlemix.full.song.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (isActive || cacheMap.hasItem(url)) {
						cacheMap.setStatus(url, CacheItem.Status.ERROR);
						final String error = intent.getStringExtra("com.example.littlemix.full.song.extra.ERROR_MESSAGE");
						// The message is passed on when the downloader provided one; otherwise the
						// generic error with an empty FILE is sent.
						if (error != null && error.length() > 0) {
							broadcastError(url, error);
						} else {
							broadcastError();
						}
						if (isActive || isPendingDownload(url)) {
							if (downloadingUrls != null) {
								downloadingUrls.remove(url);
								if (downloadingUrls.isEmpty()) {
									downloadingUrls = null;
								}
							}
							pendingDownloads--;
							if (pendingDownloads <= 0) {
								pendingDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Receives the results of AudioCacheUpdater for downloads tagged with a cache file that was
	 * not current. Each result is matched by its KEY extra. A URL is still pending here only if
	 * the DOWNLOADED handler did not already remove it, which is the case when the current map
	 * lacked the URL.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.littlemix.full.song.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String url = intent.getStringExtra("com.example.littlemix.full.song.extra.KEY");
				if (url != null && url.length() > 0) {
					final String savePath = intent.getStringExtra("com.example.littlemix.full.song.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.example.littlemix.full.song.extra.AUTOPLAY", false);
					if (autoplay) {
						final PendingIntent playIntent = intent.getParcelableExtra("com.example.littlemix.full.song.extra.AUTOPLAY_INTENT");
						if (playIntent != null) {
							try {
								playIntent.send();
							} catch (PendingIntent.CanceledException exc) {
								// forget about
							}
						}
					}

					// Example: URL tagged for file B while A is current, and A's map lacks it.
					// DOWNLOADED left it tracked, so this branch removes it, broadcasts DOWNLOADED
					// and decrements the counter.
					if (isPendingDownload(url)) {
						if (downloadingUrls != null) {
							downloadingUrls.remove(url);
							if (downloadingUrls.isEmpty()) {
								downloadingUrls = null;
							}
						}
						broadcastDownloaded(url, savePath);
						pendingDownloads--;
						if (pendingDownloads <= 0) {
							pendingDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						// Not pending: the counter was already handled, so only the broadcast is
						// sent.
						broadcastDownloaded(url, savePath);
					}
				}
			} else if ("com.example.littlemix.full.song.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// On cancel or error, no broadcast is sent; only counted URLs release their
				// foreground slot.
				final String url = intent.getStringExtra("com.example.littlemix.full.song.extra.KEY");
				if (url != null && url.length() > 0) {
					if (isPendingDownload(url)) {
						if (downloadingUrls != null) {
							downloadingUrls.remove(url);
							if (downloadingUrls.isEmpty()) {
								downloadingUrls = null;
							}
						}
						pendingDownloads--;
						if (pendingDownloads <= 0) {
							pendingDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.example.littlemix.full.song.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String url = intent.getStringExtra("com.example.littlemix.full.song.extra.KEY");
				if (url != null && url.length() > 0) {
					if (isPendingDownload(url)) {
						if (downloadingUrls != null) {
							downloadingUrls.remove(url);
							if (downloadingUrls.isEmpty()) {
								downloadingUrls = null;
							}
						}
						pendingDownloads--;
						if (pendingDownloads <= 0) {
							pendingDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Only broadcasts naming savingFile are handled, so outcomes of saves that an earlier guard
	 * reset has superseded are ignored. Every handled outcome clears savingFile and then starts
	 * any deferred load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.example.littlemix.full.song.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.example.littlemix.full.song.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// After this stamp, isDirty stays false until the next status change or load.
					lastSavedTime = System.currentTimeMillis();
					final Intent savedIntent = new Intent();
					savedIntent.setAction("com.example.littlemix.full.song.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.example.littlemix.full.song.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(savedIntent);
					savingFile = "";
					// The deferred load starts only after savingFile is cleared.
					if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
						startLoader(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			} else if ("com.example.littlemix.full.song.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// Cancellation is reported with the file name; errors below go out through the
				// generic error broadcast.
				final String filename = intent.getStringExtra("com.example.littlemix.full.song.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
						startLoader(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			} else if ("com.example.littlemix.full.song.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.example.littlemix.full.song.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
						startLoader(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			}
		}
	}

	/**
	 * For LOADED without MERGE_AND_DELETE, only the current file is opened. With that flag,
	 * another file's map absorbs the current map's entries, becomes current under the current
	 * name, and the other file is deleted and marked not found. FILE_NOT_FOUND and ERROR are
	 * reported only for the file being loaded and only outside merge mode; a merge-mode
	 * FILE_NOT_FOUND just marks the name.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.example.littlemix.full.song.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.example.littlemix.full.song.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					// Merge mode keeps loadingFile unchanged; it is cleared only on the plain path
					// below.
					final boolean merge = intent.getBooleanExtra("com.example.littlemix.full.song.extra.MERGE_AND_DELETE", false);
					if (merge) {
						boolean notFound = true;

						// Merge current cache with loaded item
						if (!filename.equals(currentFile)) {
							// A merge needs the loaded map in the static table under the loaded
							// name; when it is absent, nothing changes and LOADED is not
							// broadcast.
							AudioCacheMap merged = getCacheMap(filename);
							if (merged != null) {
								merged.deleteListener = mapListener;
								merged.statusListener = statusListener;
								if (merged != cacheMap && cacheMap != null) {
									merged.mergeFrom(cacheMap);
								}
								cacheMap = merged;
								// The merged map is re-registered under the current name, and its
								// old name is dropped from the table below.
								putCacheMap(currentFile, cacheMap);
								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								final File saveFileHandle = getFileStreamPath(filename);
								final String saveFilePath = saveFileHandle.getAbsolutePath();
								if (saveFileHandle.exists()) {
									// Delete audiocache file...
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onResult(final boolean success) {
											// Our work here is done...
										}
									}).execute(saveFilePath);
								}
								// The name is marked as not found for isNotFound whether or not a
								// file existed on disk.
								markNotFound(AudioCacheService.this, filename);
								if (AudioCacheService.cacheMaps != null) {
									AudioCacheService.cacheMaps.remove(filename);
								}
								notFound = false;
							}
						}

						// LOADED is broadcast only when a merge actually happened, and the cache
						// is marked dirty so the merged result gets saved.
						if (!notFound) {
							lastUsedTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFile)) {
						// Open the loaded cache, merging the current one into it
						openCache(filename, true);
						// Loading the deferred file is done, so it leaves the queue.
						if (filename.equals(pendingLoadFile)) {
							pendingLoadFile = "";
						}
						lastUsedTime = System.currentTimeMillis();
						broadcastLoaded(filename);

						// UPDATE STATE
						loadingFile = "";
					}
				}
			} else if ("com.example.littlemix.full.song.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// A cancellation counts only if it names the file being loaded.
				final String filename = intent.getStringExtra("com.example.littlemix.full.song.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			} else if ("com.example.littlemix.full.song.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra("com.example.littlemix.full.song.extra.FILENAME");
				final boolean merge = intent.getBooleanExtra("com.example.littlemix.full.song.extra.MERGE_AND_DELETE", false);
				// In merge mode, a missing file is only recorded as not found; no error is
				// broadcast and loadingFile is kept.
				if (merge) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFile)) {
					broadcastError();
					// UPDATE STATE
					loadingFile = "";
				}
			} else if ("com.example.littlemix.full.song.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.example.littlemix.full.song.extra.FILENAME");
				final boolean merge = intent.getBooleanExtra("com.example.littlemix.full.song.extra.MERGE_AND_DELETE", false);
				// Errors from merge-mode loads are dropped without a broadcast.
				if (!merge && (filename != null && filename.equals(loadingFile))) {
					broadcastError();
					// UPDATE STATE
					loadingFile = "";
				}
			}
		}
	}
}
