/*
 * Downloads one URL per request in the background and reports through local broadcasts whose
 * actions end in DOWNLOADING, PROGRESS, DOWNLOADED or ERROR. Every broadcast is built by result,
 * so each carries the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME and can be matched to
 * it. A status other than 200, an unacceptable MIME type or an I/O failure ends in ERROR with a
 * message. DOWNLOADED also carries AUTOPLAY and, if one was given, AUTOPLAY_INTENT.
 */
package com.pelmevo.littlemix.full.song;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, and tells of it with local broadcasts: DOWNLOADING,
 * PROGRESS, then DOWNLOADED or ERROR.
 */
public class FileDownloader extends IntentService {
	private static final String BROADCAST = "com.example.littlemix.full.song.FileDownloader.broadcast.";
	private static final String FROM_URI = "com.example.littlemix.full.song.extra.FROM_URI";
	private static final String TO_PATH = "com.example.littlemix.full.song.extra.TO_PATH";
	private static final String AUDIO_CACHE_FILENAME = "com.example.littlemix.full.song.extra.AUDIO_CACHE_FILENAME";
	private static final String AUTOPLAY = "com.example.littlemix.full.song.extra.AUTOPLAY";
	private static final String AUTOPLAY_INTENT = "com.example.littlemix.full.song.extra.AUTOPLAY_INTENT";
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	public FileDownloader() {
		super(FileDownloader.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final File file = new File(intent.getStringExtra(TO_PATH));
		final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.littlemix.full.song.extra.UNACCEPTABLE_MIME_TYPES");
		// DOWNLOADING goes out before the connection is opened, so it is sent even for requests
		// that then fail.
		send(result("DOWNLOADING", intent));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(intent.getStringExtra(FROM_URI)).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.example.littlemix.full.song.extra.ACCEPT_HEADER"));
			final int code = connection.getResponseCode();
			// Only 200 counts as success. Any other code, 206 included, becomes an ERROR whose
			// detail reads like "HTTP 404", and no output file is opened.
			if (code != HttpURLConnection.HTTP_OK) {
				sendError(intent, "HTTP " + code);
				return;
			}
			final String type = connection.getContentType();
			// Parameters are dropped and the case is folded before the comparison with
			// UNACCEPTABLE_MIME_TYPES. For example, "Text/HTML; charset=utf-8" becomes
			// "text/html". A missing Content-Type gives the empty string.
			final String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
			if (unacceptable != null && unacceptable.contains(mimeType)) {
				sendError(intent, mimeType);
				return;
			}
			// getContentLength gives -1 when the length is unknown or larger than an int, and that
			// -1 is passed on as TOTAL_BYTES.
			final long total = connection.getContentLength();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				final byte[] buffer = new byte[8192];
				long done = 0;
				// Starting at 0 makes the first chunk always report progress, because the current
				// time is far past 0. After that, reports are at least 500 ms apart: after a
				// report at time t, chunks at t+200 and t+600 report only at t+600. No final
				// report is forced at the end.
				long lastProgress = 0;
				for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
					out.write(buffer, 0, count);
					done += count;
					final long now = System.currentTimeMillis();
					if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
						lastProgress = now;
						send(result("PROGRESS", intent).putExtra("com.example.littlemix.full.song.extra.PROGRESS_BYTES", done).putExtra("com.example.littlemix.full.song.extra.TOTAL_BYTES", total));
					}
				}
			}
			final Intent downloaded = result("DOWNLOADED", intent).putExtra(AUTOPLAY, intent.getBooleanExtra(AUTOPLAY, false));
			if (intent.hasExtra(AUTOPLAY_INTENT)) {
				downloaded.putExtra(AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(AUTOPLAY_INTENT));
			}
			send(downloaded);
		} catch (IOException e) {
			// Any partly written file is removed so a failed download leaves nothing at TO_PATH.
			// If the failure came before the file was opened, delete simply returns false.
			file.delete();
			sendError(intent, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static Intent result(final String action, final Intent request) {
		final Intent intent = new Intent(BROADCAST + action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FROM_URI, request.getStringExtra(FROM_URI));
		intent.putExtra(TO_PATH, request.getStringExtra(TO_PATH));
		intent.putExtra(AUDIO_CACHE_FILENAME, request.getStringExtra(AUDIO_CACHE_FILENAME));
		return intent;
	}

	private void sendError(final Intent request, final String detail) {
		send(result("ERROR", request).putExtra("com.example.littlemix.full.song.extra.ERROR_MESSAGE", getString(R.string.download_failed, request.getStringExtra(FROM_URI), detail)));
	}

	private void send(final Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
