/*
 * Exercises the audio cache end to end under Robolectric, using a real AudioCacheService and a
 * local HTTP server that serves a fake MP3 or an HTML page. runServices starts each requested
 * service in turn, so FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater all
 * run synchronously on the test thread. One receiver records the AudioCache broadcasts, and
 * results reduces them to short names so each test can assert the exact sequence of outcomes.
 */
package com.pelmevo.littlemix.full.song;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String PREFIX = "com.example.littlemix.full.song.";
	/**
	 * Served with type audio/mpeg for every path not ending in .html; the downloaded files are
	 * compared against it byte for byte.
	 */
	private static final byte[] SONG = "ID3 not really a song".getBytes();

	private Application app;
	private HttpServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	/**
	 * Filled by receiver on the main looper in delivery order, and emptied by results.
	 */
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// FileDeleteTask's work runs at once; its result still comes through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the system choose a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Paths ending in .html get an HTML page whose type carries a charset parameter, used
			// to check that such a response is refused.
			final boolean html = exchange.getRequestURI().getPath().endsWith(".html");
			final byte[] body = html ? "<html></html>".getBytes() : SONG;
			exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
			// The length is sent, so FileDownloader reports TOTAL_BYTES equal to SONG.length.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		final IntentFilter filter = new IntentFilter();
		// Only AudioCache broadcasts are registered here; the test that needs FileDownloader's
		// PROGRESS registers it separately.
		for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR"}) {
			filter.addAction(PREFIX + "AudioCache.broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		startCacheService();
	}

	@After
	public void tearDown() {
		// The broadcast manager outlives the test: leave no receiver behind.
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop(0);
	}

	private void startCacheService() {
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
	}

	private static Intent cacheAction(String name, String extra, String value) {
		return new Intent(PREFIX + "AudioCache.action." + name, null, RuntimeEnvironment.getApplication(), AudioCacheService.class).putExtra(PREFIX + "extra." + extra, value);
	}

	/**
	 * Plays Android's part: each started service is resolved from the manifest and handed its
	 * intent, the running cache service as a command, the others as new IntentServices; broadcasts
	 * are delivered between them.
	 */
	private void runServices() throws Exception {
		deliver();
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
			final ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
			assertNotNull(intent.toString(), info);
			final Class<?> type = Class.forName(info.serviceInfo.name);
			if (type == AudioCacheService.class) {
				// The running instance takes each command directly, so any state it holds carries
				// over between requests; startId is always 1.
				service.onStartCommand(intent, 0, 1);
			} else {
				// Every other service gets a new instance that is created, runs one intent and is
				// destroyed, so onCreate's foreground start runs each time.
				Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
			}
			// Broadcasts from each service are delivered before the next service starts, so a
			// receiver can queue further services and this loop then runs them.
			deliver();
		}
	}

	/**
	 * Delivers the pending broadcasts, then lets time move on: the cache tells a change from a
	 * save by their times in milliseconds.
	 */
	private static void deliver() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		// Two milliseconds ensures the clock advances at least one tick between steps.
		Thread.sleep(2);
	}

	/** The AudioCache broadcasts received so far, by short name. */
	private List<String> results() {
		final List<String> results = new ArrayList<>();
		for (Intent intent : received) {
			results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		received.clear();
		// Status changes accompany most steps, so they are dropped here to keep the expected lists
		// short; boundClientUsesTheCache reads received directly to check them.
		results.removeIf("STATUS_CHANGE"::equals);
		return results;
	}

	@Test
	public void boundClientUsesTheCache() {
		@SuppressWarnings("unchecked")
		final AudioCacheManager cache = ((LocalBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
		final String song = url("bound.mp3");
		cache.setItemStatus(song, CacheItem.Status.QUEUED);
		cache.setItemFlag(song, true);
		cache.setItemProgress(song, 40);
		shadowOf(Looper.getMainLooper()).idle();
		// Three setters produce one broadcast: only the status setter sends STATUS_CHANGE.
		assertEquals(1, received.size());
		assertEquals("QUEUED", received.get(0).getStringExtra(PREFIX + "extra.STATUS"));
		assertEquals(song, received.get(0).getStringExtra(PREFIX + "extra.FILE"));
		assertTrue(cache.hasItem(song));
		assertTrue(cache.isCached(song));
		assertEquals(40, cache.getItem(song).progress);
		assertEquals(CacheItem.Status.QUEUED, cache.getItem(song).status);

		// Looking up an unknown URL gives the shared empty item, with an empty path, and does not
		// add the URL.
		assertSame(CacheItem.empty(), cache.getItem(url("unknown.mp3")));
		assertFalse(cache.hasItem(url("unknown.mp3")));
		assertEquals("", cache.getFilePath(url("unknown.mp3")));
	}

	@Test
	public void downloadsFetchIntoTheCache() throws Exception {
		final String first = url("first.mp3");
		final String second = url("second.mp3");
		// The action "play" is looked for among the application's sent broadcasts after the
		// autoplay download finishes.
		final PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		final IntentFilter progressFilter = new IntentFilter(PREFIX + "FileDownloader.broadcast.PROGRESS");
		progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, progressFilter);
		// One request arrives as a started command with autoplay and the other through
		// queueDownload, so both routes run in one pass.
		app.startService(cacheAction("DOWNLOAD", "FROM_URI", first).putExtra(PREFIX + "extra.AUTOPLAY", true).putExtra(PREFIX + "extra.AUTOPLAY_INTENT", play));
		assertTrue(service.queueDownload(second));
		runServices();
		// The content is smaller than one 8192-byte buffer, so the single PROGRESS report already
		// shows every byte and the served length as the total.
		final Intent progressed = received.stream().filter(intent -> intent.getAction().endsWith("PROGRESS")).findFirst().get();
		assertEquals(SONG.length, progressed.getLongExtra(PREFIX + "extra.PROGRESS_BYTES", 0));
		assertEquals(SONG.length, progressed.getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0));
		// Each download's PROGRESS reaches the receiver before its DOWNLOADING, and the two
		// downloads do not interleave.
		assertEquals(Arrays.asList("PROGRESS", "DOWNLOADING", "DOWNLOADED", "PROGRESS", "DOWNLOADING", "DOWNLOADED"), results());
		for (String song : new String[] {first, second}) {
			assertTrue(service.isCached(song));
			assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(song).status);
			assertArrayEquals(SONG, Files.readAllBytes(new File(service.getFilePath(song)).toPath()));
		}
		assertFalse(service.getFilePath(first).equals(service.getFilePath(second)));
		assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());

		// A second request for a downloaded URL starts no download and is answered
		// ALREADY_IN_CACHE.
		app.startService(cacheAction("DOWNLOAD", "FROM_URI", first));
		runServices();
		assertEquals(Arrays.asList("ALREADY_IN_CACHE"), results());
	}

	@Test
	public void unacceptableResponseEndsInError() throws Exception {
		final String page = url("page.html");
		// page.html is served as text/html, so the download ends in ERROR and nothing is cached.
		service.queueDownload(page);
		runServices();
		assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), results());
		assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
		assertFalse(service.isCached(page));
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		final String song = url("deleted.mp3");
		service.queueDownload(song);
		runServices();
		final File file = new File(service.getFilePath(song));
		assertTrue(file.exists());
		// Drains the download's broadcasts so that only the delete's are checked.
		results();

		app.startService(cacheAction("DELETE", "FROM_URI", song));
		runServices();
		// The file is already gone here because the overridden executor runs FileDeleteTask at
		// once and idling delivers its result.
		assertEquals(Arrays.asList("DELETED"), results());
		assertFalse(file.exists());
		assertFalse(service.isCached(song));
	}

	@Test
	public void savedCacheOpensAgain() throws Exception {
		final String song = url("kept.mp3");
		service.setItemFlag(song, true);
		service.setItemStatus(song, CacheItem.Status.DOWNLOADED);
		app.startService(cacheAction("SAVE_CACHE", "FILENAME", "kept.cache"));
		runServices();
		assertEquals(Arrays.asList("SAVED"), results());

		// A new process: nothing registered, the file alone holds the cache.
		controller.destroy();
		// Clearing the static registration makes the next open read the file instead of reusing a
		// map from before.
		AudioCacheService.putCacheMap("kept.cache", null);
		startCacheService();
		service.openCache("kept.cache", false);
		runServices();
		assertEquals(Arrays.asList("LOADED"), results());
		assertTrue(service.isCached(song));

		// LOAD_CACHE without a FILENAME still answers LOADED and keeps the song cached.
		app.startService(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class));
		runServices();
		assertEquals(Arrays.asList("LOADED"), results());
		assertTrue(service.isCached(song));

		// A missing file is expected to come back as ERROR among the broadcasts registered here.
		service.openCache("missing.cache", false);
		runServices();
		assertEquals(Arrays.asList("ERROR"), results());
	}

	@Test
	public void savesOnlyWhatChanged() throws Exception {
		// With ONLY_IF_CHANGED, a cache with no change since the last save is not saved, so the
		// first run sends nothing and writes no file.
		final Intent saveIfChanged = cacheAction("SAVE_CACHE", "FILENAME", "changed.cache").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true);
		app.startService(saveIfChanged);
		runServices();
		assertEquals(Arrays.asList(), results());
		assertFalse(app.getFileStreamPath("changed.cache").exists());

		// Any status change counts, even one to READY.
		service.setItemStatus(url("changed.mp3"), CacheItem.Status.READY);
		app.startService(saveIfChanged);
		runServices();
		assertEquals(Arrays.asList("SAVED"), results());
	}

	@Test
	public void savesAfterTheLastDownloadAndOnDestroy() throws Exception {
		// Opening a file not written yet answers ERROR, which is the first entry of the list
		// below, and the cache still goes on working.
		service.openCache("downloads.cache", false);
		runServices();
		service.queueDownload(url("one.mp3"));
		runServices();
		// The cache saves on its own once the last queued download finishes, hence the SAVED.
		assertEquals(Arrays.asList("ERROR", "DOWNLOADING", "DOWNLOADED", "SAVED"), results());

		service.queueDownload(url("one.mp3"));
		service.queueDownload(url("two.mp3"));
		runServices();
		// one.mp3 is already cached, so only two.mp3 downloads, followed by a single SAVED.
		assertEquals(Arrays.asList("ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "SAVED"), results());

		service.setItemFlag(url("three.mp3"), true);
		service.setItemStatus(url("three.mp3"), CacheItem.Status.DOWNLOADED);
		// Destroying the service saves the open cache, so three.mp3, set only in memory, is found
		// in the file read back.
		controller.destroy();
		runServices();
		final AudioCacheMap saved = new AudioCacheMap(null);
		saved.read(app, "downloads.cache");
		assertTrue(saved.isCached(url("one.mp3")));
		assertTrue(saved.isCached(url("two.mp3")));
		assertTrue(saved.isCached(url("three.mp3")));
	}

	@Test
	public void mergeAndDeleteFoldsAnOlderFileIn() throws Exception {
		final AudioCacheMap old = new AudioCacheMap(null);
		old.setFlag(url("old.mp3"), true);
		// old.cache is written straight to disk, so no map is registered for it until the loader
		// runs.
		old.write(app, "old.cache");
		service.openCache("current.cache", false);
		service.setItemFlag(url("new.mp3"), true);
		runServices();
		results();

		// The loader is started directly with MERGE_AND_DELETE, and the expected result is that
		// the old entries join the open cache and the old file is removed.
		app.startService(new Intent(app, AudioCacheLoader.class).putExtra(PREFIX + "extra.FILENAME", "old.cache").putExtra(PREFIX + "extra.MERGE_AND_DELETE", true));
		runServices();
		assertEquals(Arrays.asList("LOADED"), results());
		assertTrue(service.isCached(url("old.mp3")));
		assertTrue(service.isCached(url("new.mp3")));
		assertFalse(app.getFileStreamPath("old.cache").exists());
		// Only the deleted file counts as not found; current.cache does not.
		assertTrue(AudioCacheService.isNotFound(app, "old.cache"));
		assertFalse(AudioCacheService.isNotFound(app, "current.cache"));
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
		final String song = url("elsewhere.mp3");
		service.openCache("before.cache", false);
		service.queueDownload(song);
		// The open cache file changes while the download is still queued, and the finished
		// download is expected in before.cache, the file open when it was requested.
		service.openCache("after.cache", false);
		runServices();
		assertEquals(Arrays.asList("ERROR", "DOWNLOADED", "SAVED"), results());
		// The cache now open, after.cache, never receives the song.
		assertFalse(service.hasItem(song));
		final AudioCacheMap before = new AudioCacheMap(null);
		before.read(app, "before.cache");
		assertTrue(before.isCached(song));
		// The recorded path is the one generatePath gives for that URL in any map.
		assertEquals(before.getFilePath(song), new AudioCacheMap(null).generatePath(song));
		assertTrue(new File(before.getFilePath(song)).exists());
	}
}
