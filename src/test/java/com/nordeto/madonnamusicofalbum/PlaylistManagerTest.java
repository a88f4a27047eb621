/*
 * Runs the same four scenarios against each of six playlist managers under Robolectric, with each
 * run given an album id, the manager class and method references for building a load intent,
 * setting and reading the manager's playlist, and reading its status. Every case starts from a new
 * Host and an empty playlist and listens for the manager's five broadcasts. It then starts the
 * service with intents and waits on Host for the expected broadcast before checking its extras,
 * the held playlist and the status. The scenarios are expanding and saving then loading, missing
 * and stale files, failing expand and save, and cancelling a load.
 */
package com.nordeto.madonnamusicofalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** The six PlaylistManagers, each run as Android runs an IntentService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra names share this one prefix for every album, while action and broadcast names use the
	 * per-album prefix built in the constructor.
	 */
	static final String EXTRA = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.";

	/**
	 * Labels each parameterized run with its album id.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> managers() {
		// The rows differ in method names, such as the last-playlist accessors of 472452 and
		// buildLoadIntent and getStatus of 472457, so each row names its own; every row follows
		// the constructor's parameter order.
		return Arrays.asList(
			manager("471013", Audio471013_PlaylistManager.class, Audio471013_PlaylistManager::createLoadIntent,
				Audio471013_PlaylistManager::setCurrentPlaylist, Audio471013_PlaylistManager::getCurrentPlaylist,
				Audio471013_PlaylistManager::readStatus),
			manager("472452", Audio472452_PlaylistManager.class, Audio472452_PlaylistManager::createLoadIntent,
				Audio472452_PlaylistManager::setLastPlaylist, Audio472452_PlaylistManager::getLastPlaylist,
				Audio472452_PlaylistManager::readStatus),
			manager("472455", Audio472455_PlaylistManager.class, Audio472455_PlaylistManager::createLoadIntent,
				Audio472455_PlaylistManager::setCurrentPlaylist, Audio472455_PlaylistManager::getCurrentPlaylist,
				Audio472455_PlaylistManager::readStatus),
			manager("472457", Audio472457_PlaylistManager.class, Audio472457_PlaylistManager::buildLoadIntent,
				Audio472457_PlaylistManager::setLoadedPlaylist, Audio472457_PlaylistManager::getLoadedPlaylist,
				Audio472457_PlaylistManager::getStatus),
			manager("472459", Audio472459_PlaylistManager.class, Audio472459_PlaylistManager::createLoadIntent,
				Audio472459_PlaylistManager::setCurrentPlaylist, Audio472459_PlaylistManager::getCurrentPlaylist,
				Audio472459_PlaylistManager::readStatus),
			manager("472461", Audio472461_PlaylistManager.class, Audio472461_PlaylistManager::createLoadIntent,
				Audio472461_PlaylistManager::setLoadedPlaylist, Audio472461_PlaylistManager::getLoadedPlaylist,
				Audio472461_PlaylistManager::readStatus));
	}

	/**
	 * Packs one row in constructor order; the typed parameters make the compiler check each method
	 * reference, which a bare Object[] would not.
	 */
	private static Object[] manager(final String album, final Class<?> cls,
			final BiFunction<Context, String, Intent> loadIntent, final Consumer<Playlist> setPlaylist,
			final Supplier<Playlist> getPlaylist, final Function<ContextWrapper, PlaylistStatus> readStatus) {
		return new Object[] {album, cls, loadIntent, setPlaylist, getPlaylist, readStatus};
	}

	private final String album;
	private final Class<?> cls;
	private final BiFunction<Context, String, Intent> loadIntent;
	private final Consumer<Playlist> setPlaylist;
	private final Supplier<Playlist> getPlaylist;
	private final Function<ContextWrapper, PlaylistStatus> readStatus;
	private final String prefix;
	private Host host;
	private List<Intent> received;

	public PlaylistManagerTest(final String album, final Class<?> cls,
			final BiFunction<Context, String, Intent> loadIntent, final Consumer<Playlist> setPlaylist,
			final Supplier<Playlist> getPlaylist, final Function<ContextWrapper, PlaylistStatus> readStatus) {
		this.album = album;
		this.cls = cls;
		this.loadIntent = loadIntent;
		this.setPlaylist = setPlaylist;
		this.getPlaylist = getPlaylist;
		this.readStatus = readStatus;
		// For album "471013" this gives
		// "com.nordeto.madonnamusicofalbum.Audio471013.PlaylistManager.", the base for every
		// action and broadcast name.
		prefix = "com.nordeto.madonnamusicofalbum.Audio" + album + ".PlaylistManager.";
	}

	@Before
	public void setUp() {
		host = new Host();
		// The setter takes no instance, so the playlist outlives a test case; clearing it keeps
		// one case or album from feeding the next.
		setPlaylist.accept(null);
		// Listening starts before any service is started, so no broadcast can be missed.
		received = host.listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
			prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
	}

	private Intent action(final String action) {
		// The explicit class sends the intent to this album's manager, not just to whatever
		// matches the action string.
		return new Intent(prefix + "action." + action).setClass(host.app, cls);
	}

	private int array(final String name) {
		// Resolves a resource by name at run time, e.g. "audio471013_files"; getIdentifier gives 0
		// when no such array exists.
		return host.app.getResources().getIdentifier("audio" + album + "_" + name, "array", host.app.getPackageName());
	}

	@Test
	public void expandSavesAPlaylistThatALaterLoadReadsBack() {
		setPlaylist.accept(new Playlist(album, "Album " + album));
		// The extras carry resource ids, not the arrays, and SAVE_AFTER_EXPANDING makes this one
		// request also write album.json.
		host.app.startService(action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files"))
			.putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("track_types"))
			.putExtra(EXTRA + "FILENAME", "album.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		assertEquals("album.json", host.await(received, prefix + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		// find instead of await: the expanded broadcast is expected to be present already once the
		// saved one has come.
		assertEquals(album, Host.find(received, prefix + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		final String[] files = host.app.getResources().getStringArray(array("files"));
		assertEquals(files.length, getPlaylist.get().tracks.size());
		assertSame(getPlaylist.get(), AudioService.playlist);

		// Clearing the playlist makes the following load rebuild it from the file.
		setPlaylist.accept(null);
		host.app.startService(loadIntent.apply(host.app, "album.json"));
		assertEquals(album, host.await(received, prefix + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		// FRESH because the file was written moments before.
		assertEquals(PlaylistStatus.FRESH, readStatus.apply(host.app));
		final Playlist loaded = getPlaylist.get();
		assertSame(loaded, AudioService.playlist);
		assertEquals("Album " + album, loaded.title);
		final String[] titles = host.app.getResources().getStringArray(array("titles"));
		// Tracks are compared by index, so save and load must keep the order of the resource
		// arrays.
		for (int i = 0; i < files.length; i++) {
			assertEquals(files[i], loaded.tracks.get(i).path);
			assertEquals(titles[i], loaded.tracks.get(i).title);
		}
	}

	@Test
	public void aMissingOrStaleFileIsNotLoaded() throws Exception {
		host.app.startService(loadIntent.apply(host.app, "missing.json"));
		Intent notLoaded = host.await(received, prefix + "broadcast.PLAYLIST_NOT_LOADED");
		assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));

		received.clear();
		// The file is written directly, without the service, so its age can be set next.
		new Playlist.PlaylistFile(new Playlist(album, "Old")).write(host.app, "old.json");
		// Backdated by 2 × 86400000 ms, two days, against a MAX_AGE of 86400000 ms, one day, so
		// the file is too old and must be reported STALE.
		host.app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		// A raw LOAD intent is built because loadIntent takes only a file name, not a maximum age.
		host.app.startService(action("LOAD").putExtra(EXTRA + "FILENAME", "old.json")
			.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
		notLoaded = host.await(received, prefix + "broadcast.PLAYLIST_NOT_LOADED");
		assertEquals("STALE", notLoaded.getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.STALE, readStatus.apply(host.app));
	}

	@Test
	public void expandWithoutPlaylistAndSaveWithoutNameFail() {
		// No playlist is held, since setUp cleared it, and no resource extras are given.
		host.app.startService(action("EXPAND"));
		assertEquals("ERROR_EXPANDING", host.await(received, prefix + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));

		received.clear();
		setPlaylist.accept(new Playlist(album, "Album"));
		// A playlist is held this time, but SAVE carries no FILENAME.
		host.app.startService(action("SAVE"));
		assertEquals("ERROR_SAVING", host.await(received, prefix + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_SAVING, readStatus.apply(host.app));
	}

	@Test
	public void cancelTurnsAFollowingLoadIntoCancelledLoading() throws Exception {
		new Playlist.PlaylistFile(new Playlist(album, "Album")).write(host.app, "album.json");
		// CANCEL is started before LOAD; that order is what should turn the load into
		// CANCELLED_LOADING.
		host.app.startService(action("CANCEL"));
		host.app.startService(loadIntent.apply(host.app, "album.json"));
		assertEquals("CANCELLED_LOADING", host.await(received, prefix + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
		// No loaded broadcast should be among those received.
		assertEquals(null, Host.find(received, prefix + "broadcast.PLAYLIST_LOADED"));
	}
}
