/*
 * Holds the audio cache in memory as CacheItems keyed by URL, in insertion order, and persists
 * them in the binary form that read and write share. Every setter creates the entry on first use
 * through obtain, so setting anything on an unknown URL adds it. Accessors lock on the map, but
 * setStatus calls the status listener only after releasing the lock.
 */
package com.pelmevo.littlemix.full.song;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's items by URL. A cache file holds the item count, then each item's URL, path,
 * downloaded flag, status name and progress.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleted(String key, String path, boolean success);
	}

	/**
	 * One shared instance with no delete listener, so anything set on it is seen by every holder
	 * of EMPTY_MAP.
	 */
	public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

	AudioCacheManager.StatusListener statusListener;
	DeleteListener deleteListener;
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(final DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * An unknown URL yields the shared empty item rather than null, so isCached gives false and
	 * getFilePath gives the empty string for it.
	 */
	public synchronized CacheItem getItem(final String url) {
		final CacheItem item = this.items.get(url);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean hasItem(final String url) {
		return this.items.containsKey(url);
	}

	public synchronized boolean isCached(final String url) {
		return getItem(url).downloaded;
	}

	public synchronized String getFilePath(final String url) {
		return getItem(url).path;
	}

	public void setStatus(final String url, final CacheItem.Status status) {
		synchronized (this) {
			obtain(url).status = status;
		}
		// The field is read once into a local so it cannot change between the null check and the
		// call.
		final AudioCacheManager.StatusListener listener = this.statusListener;
		if (listener != null) {
			listener.onStatusChanged(url, status);
		}
	}

	public synchronized void setFlag(final String url, final boolean downloaded) {
		obtain(url).downloaded = downloaded;
	}

	public synchronized void setProgress(final String url, final int percent) {
		obtain(url).progress = percent;
	}

	public synchronized void setPath(final String url, final String path) {
		obtain(url).path = path;
	}

	/**
	 * Where downloads go: the app's own folder in external storage.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getAbsolutePath();
	}

	/**
	 * A file in getDirectory() named after the URL, distinct for distinct URLs.
	 */
	public String generatePath(final String url) {
		// nameUUIDFromBytes hashes the URL's bytes, in the platform charset, into a name-based
		// UUID, so the same URL always gives the same file name in every map.
		return new File(getDirectory(), UUID.nameUUIDFromBytes(url.getBytes()).toString()).getAbsolutePath();
	}

	/**
	 * The other map's entries join this one and replace its entries for the same URL.
	 */
	public void mergeFrom(final AudioCacheMap other) {
		// Both maps are locked so neither changes during the copy. putAll copies references, so
		// the CacheItem objects are then shared and a later change through either map shows in
		// both.
		synchronized (other) {
			synchronized (this) {
				this.items.putAll(other.items);
			}
		}
	}

	synchronized void read(final Context context, final String filename) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
			// Reads the count, then five fields per item in write's order. An entry already
			// present for a URL is updated in place, so reading into a non-empty map overlays it.
			// A status name not in Status makes valueOf throw IllegalArgumentException, which is
			// not an IOException.
			for (int count = in.readInt(); count > 0; count--) {
				final CacheItem item = obtain(in.readUTF());
				item.path = in.readUTF();
				item.downloaded = in.readBoolean();
				item.status = CacheItem.Status.valueOf(in.readUTF());
				item.progress = in.readInt();
			}
		}
	}

	synchronized void write(final Context context, final String filename) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
			// writeUTF takes at most 65535 encoded bytes per string, so a longer URL or path fails
			// with UTFDataFormatException.
			out.writeInt(this.items.size());
			for (final CacheItem item : this.items.values()) {
				out.writeUTF(item.url);
				out.writeUTF(item.path);
				out.writeBoolean(item.downloaded);
				out.writeUTF(item.status.name());
				out.writeInt(item.progress);
			}
		}
	}

	private CacheItem obtain(final String url) {
		CacheItem item = this.items.get(url);
		if (item == null) {
			item = new CacheItem(url);
			this.items.put(url, item);
		}
		return item;
	}
}
