/*
 * Drives AudioCacheService through Host as Android would, starting it with action intents and also
 * calling its methods directly. It runs against a TrackServer on a free port that serves one fixed
 * body. Every local broadcast of the AudioCache actions is kept in received in arrival order, and
 * the tests wait on those broadcasts or on status lists built from them. They cover a download's
 * status sequence and autoplay intent, keys that are already cached, refused or cancelled,
 * deletion, switching and merging named cache files, saving only after a change, and a download
 * that finishes after its cache was switched away.
 */
package com.nordeto.madonnamusicofalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioCacheService and the services it drives, run as Android runs them, against a test HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String PREFIX = "com.nordeto.madonnamusicofalbum.";
	private static final String EXTRA = PREFIX + "extra.";
	private static final String BROADCAST = PREFIX + "AudioCache.broadcast.";

	private final byte[] track = "served track bytes".getBytes();
	private Host host;
	private TrackServer server;
	private AudioCacheService service;
	private List<Intent> received;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		// Port 0 lets the server pick any free port, and server.url builds keys with it.
		server = new TrackServer(0, track);
		// Host creates the service once and keeps it, so intents started later reach this same
		// instance.
		service = host.service(AudioCacheService.class);
		received = host.listen(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
			BROADCAST + "ERROR", BROADCAST + "DELETED", BROADCAST + "LOADED", BROADCAST + "SAVED");
	}

	@After
	public void tearDown() {
		server.close();
	}

	/**
	 * An explicit intent naming the service class, keyed by FROM_URI.
	 */
	private Intent action(final String action, final String key) {
		return new Intent(PREFIX + "AudioCache.action." + action).setClass(host.app, AudioCacheService.class)
			.putExtra(EXTRA + "FROM_URI", key);
	}

	private List<String> statuses(final String key) {
		final List<String> statuses = new ArrayList<>();
		for (final Intent intent : received) {
			// STATUS_CHANGE names the key in FILE rather than in FROM_URI.
			if (intent.getAction().equals(BROADCAST + "STATUS_CHANGE") && key.equals(intent.getStringExtra(EXTRA + "FILE"))) {
				statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
			}
		}
		return statuses;
	}

	private Intent await(final String broadcast, final String extra, final String value) {
		host.runUntil(() -> {
			for (final Intent intent : received) {
				if (intent.getAction().equals(BROADCAST + broadcast) && value.equals(intent.getStringExtra(EXTRA + extra))) {
					return true;
				}
			}
			return false;
		});
		// Returns the first broadcast of that action received, which is not always the one matched
		// above.
		return Host.find(received, BROADCAST + broadcast);
	}

	private String downloaded(final String path) {
		host.app.startService(action("DOWNLOAD", server.url(path)));
		await("DOWNLOADED", "FROM_URI", server.url(path));
		return server.url(path);
	}

	@Test
	public void downloadOfANewKeyFetchesItAndSendsTheAutoplayIntent() throws Exception {
		final String key = server.url("/album/track1.mp3");
		// The service sends this when the autoplay download is done, and the test looks for its
		// action among the app's broadcasts.
		final PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		host.app.startService(action("DOWNLOAD", key).putExtra(EXTRA + "AUTOPLAY", true)
			.putExtra(EXTRA + "AUTOPLAY_INTENT", play));
		final Intent downloaded = await("DOWNLOADED", "FROM_URI", key);
		assertEquals(service.getCachePath(key), downloaded.getStringExtra(EXTRA + "TO_PATH"));
		// For a key that wasn't cached, each status arrives once, in this order.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(key));
		assertArrayEquals(track, Files.readAllBytes(new File(service.getCachePath(key)).toPath()));
		assertTrue(service.isInCache(key));
		// Local broadcasts do not go through the application's sendBroadcast, so they are not
		// among these recorded intents.
		assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void cachedKeysAreNotFetchedAndRefusedOrCancelledDownloadsAreNotCached() {
		final String key = downloaded("/album/track1.mp3");
		// Counting requests after the first download shows that the second one is answered from
		// the cache.
		final int requests = server.requests.get();
		host.app.startService(action("DOWNLOAD", key));
		assertEquals(key, host.await(received, BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(requests, server.requests.get());
		// No foreground notification means no download was started for the cached key.
		assertNull(shadowOf(service).getLastForegroundNotification());

		final String page = server.url("/page");
		host.app.startService(action("DOWNLOAD", page));
		host.runUntil(() -> statuses(page).contains("ERROR"));
		assertFalse(service.isInCache(page));

		final String slow = server.url("/slow/track2.mp3");
		// The download is queued and then cancelled through the service's own methods rather than
		// through intents.
		assertTrue(service.downloadItem(slow));
		service.cancelDownload(slow);
		host.runUntil(() -> statuses(slow).contains("CANCELLED"));
		assertFalse(service.isInCache(slow));
	}

	@Test
	public void deleteRemovesTheCachedFile() {
		final String key = downloaded("/album/track1.mp3");
		final File file = new File(service.getCachePath(key));
		host.app.startService(action("DELETE", key));
		assertEquals(key, host.await(received, BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
		assertFalse(file.exists());
		assertFalse(service.isInCache(key));
	}

	@Test
	public void selectingSavesTheOutgoingCacheAndLoadsTheSelectedOneAndMergingFoldsAnOlderOneIn() {
		service.selectCache("a.cache");
		final String first = downloaded("/album/track1.mp3");
		service.selectCache("b.cache");
		// Selecting another cache first saves the outgoing one, so a.cache is on disk before its
		// map is dropped below.
		await("SAVED", "FILENAME", "a.cache");
		assertFalse(service.isInCache(first));
		final String second = downloaded("/album/track2.mp3");

		// A new process has no map registered under the name, so selecting the cache loads its file.
		AudioCacheService.putCacheMap("a.cache", null);
		service.selectCache("a.cache");
		await("SAVED", "FILENAME", "b.cache");
		// Both the save of b.cache and the load of a.cache must finish before a's keys are
		// checked.
		await("LOADED", "FILENAME", "a.cache");
		assertTrue(service.isInCache(first));
		assertFalse(service.isInCache(second));

		// Merging loads b.cache into the current a.cache map, so both keys are then cached, and
		// the b.cache file is then deleted.
		service.mergeCache("b.cache");
		await("LOADED", "FILENAME", "b.cache");
		assertTrue(service.isInCache(first));
		assertTrue(service.isInCache(second));
		host.runUntil(() -> !host.app.getFileStreamPath("b.cache").exists());
	}

	@Test
	public void saveCacheOnlyIfChangedWritesOnlyAfterAChange() {
		service.selectCache("c.cache");
		final Intent save = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE").setClass(host.app, AudioCacheService.class)
			.putExtra(EXTRA + "ONLY_IF_CHANGED", true);
		host.app.startService(save);
		// A condition that is true at once runs a single pass, delivering pending service starts
		// and idling the loopers once.
		host.runUntil(() -> true);
		assertFalse(host.app.getFileStreamPath("c.cache").exists());

		// Marking an item READY counts as a change, so the next ONLY_IF_CHANGED save writes the
		// file.
		service.setItemStatus(server.url("/album/track1.mp3"), CacheItem.Status.READY);
		host.app.startService(save);
		await("SAVED", "FILENAME", "c.cache");
		assertTrue(host.app.getFileStreamPath("c.cache").exists());
	}

	@Test
	public void aDownloadOfAnotherCacheFileIsRecordedInThatFile() throws Exception {
		final String key = server.url("/album/track3.mp3");
		service.selectCache("x.cache");
		service.downloadItem(key);
		// The cache is switched while the download runs, and the download's result still goes to
		// x.cache, not to the selected y.cache.
		service.selectCache("y.cache");
		await("DOWNLOADED", "FROM_URI", key);
		assertFalse(service.isInCache(key));

		// Clearing the registered map forces x.cache to be read from its file, which shows the
		// download was recorded there.
		AudioCacheService.putCacheMap("x.cache", null);
		service.selectCache("x.cache");
		await("LOADED", "FILENAME", "x.cache");
		assertTrue(service.isInCache(key));
		assertArrayEquals(track, Files.readAllBytes(new File(service.getCachePath(key)).toPath()));
	}
}
