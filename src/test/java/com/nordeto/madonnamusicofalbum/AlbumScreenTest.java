/*
 * Runs each album screen in Robolectric, one parameter row per screen class, against a local
 * TrackServer that serves a generated MP3 with known ID3 tags. Host makes AudioCacheService
 * bindable and runs started services and loopers, so start can wait until the track list is filled
 * from the album's string arrays, which array reads. The tests check that a first start expands
 * and saves the playlist and the next start loads it. They also check that a tap downloads a track
 * into the album's cache, that a long press shows its tags or its text, and that a toast appears
 * when the cache service can't be bound.
 */
package com.nordeto.madonnamusicofalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;

import com.mpatric.mp3agic.ID3v24Tag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Each album screen, started and used as a user does, with the track server on this machine. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlbumScreenTest {
	/**
	 * Each row gives the album number used in resource and file names, the screen class, the third
	 * tag dialog 2 must contain, and whether dialog 2 for a track not downloaded shows its path.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] {
			{"471013", Audio471013.class, "Pop", false},
			{"472452", Audio472452.class, "Pop", false},
			{"472455", Audio472455.class, "2001", true},
			{"472457", Audio472457.class, "Pop", true},
			{"472459", Audio472459.class, "Pop", true},
			{"472461", Audio472461.class, "Pop", false},
		});
	}

	private final String album;
	private final Class<? extends AlbumScreen> cls;
	// The third tag that dialog 2 shows, and whether it shows the track's path rather than its description
	private final String thirdTag;
	private final boolean showsPath;
	private Host host;
	private TrackServer server;
	private byte[] track;

	public AlbumScreenTest(final String album, final Class<? extends AlbumScreen> cls, final String thirdTag,
			final boolean showsPath) {
		this.album = album;
		this.cls = cls;
		this.thirdTag = thirdTag;
		this.showsPath = showsPath;
	}

	@Before
	public void setUp() throws Exception {
		// These tag values are what the long-press dialog is checked against; the genre and year
		// are the two thirdTag values.
		final ID3v24Tag tag = new ID3v24Tag();
		tag.setArtist("Test Artist");
		tag.setAlbum("Test Album");
		tag.setGenreDescription("Pop");
		tag.setYear("2001");
		final ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
		mp3.write(tag.toBytes());
		// 20 blocks of a 4-byte header and 413 zero bytes, 8340 bytes after the tag, give Mp3File
		// data to parse beyond the tag.
		for (int i = 0; i < 20; i++) {
			mp3.write(new byte[] {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0});
			mp3.write(new byte[413]);
		}
		track = mp3.toByteArray();
		// The server is given the exact bytes, so the cached copy can be compared byte for byte.
		server = new TrackServer(8471, track);
		host = new Host();
		// Without this, bindService from the screen could not reach the service.
		host.bindable(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		server.close();
	}

	private String[] array(final String name) {
		// Looks up the array named audio<album>_<name>; for album 472452 and name "titles" that is
		// audio472452_titles.
		return host.app.getResources().getStringArray(
			host.app.getResources().getIdentifier("audio" + album + "_" + name, "array", host.app.getPackageName()));
	}

	private ActivityController<? extends AlbumScreen> start() {
		final ActivityController<? extends AlbumScreen> screen = Robolectric.buildActivity(cls,
			new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		final ListView tracks = screen.get().findViewById(R.id.tracks);
		// The list fills asynchronously, so services and loopers run until it has one row per
		// entry of the files array.
		host.runUntil(() -> tracks.getCount() == array("files").length);
		for (int i = 0; i < tracks.getCount(); i++) {
			assertEquals(array("titles")[i], tracks.getItemAtPosition(i));
		}
		return screen;
	}

	/** Dialog 2, once it shows; dialog 3 is a ProgressDialog. */
	private static AlertDialog dialog2() {
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog is a subclass of AlertDialog, so this returns null while the progress
		// dialog is the latest one.
		return dialog instanceof ProgressDialog ? null : dialog;
	}

	private static ListView tracks(final AlbumScreen screen) {
		return screen.findViewById(R.id.tracks);
	}

	@Test
	public void theFirstStartExpandsAndSavesThePlaylistAndALaterStartLoadsIt() {
		final ActivityController<? extends AlbumScreen> first = start();
		final String prefix = first.get().managerPrefix();
		// The playlist file appears only once expanding and saving are done, so the first screen
		// is destroyed only after that.
		host.runUntil(() -> host.app.getFileStreamPath(album + ".playlist").exists());
		first.destroy();

		// Listening starts after the first screen is gone, so only the second start's broadcasts
		// are counted.
		final List<Intent> received = host.listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED");
		start();
		assertNotNull(Host.find(received, prefix + "broadcast.PLAYLIST_LOADED"));
		assertNull(Host.find(received, prefix + "broadcast.PLAYLIST_EXPANDED"));
	}

	@Test
	public void aTapDownloadsTheTrackAndALongPressShowsItsInfo() throws Exception {
		final AlbumScreen screen = start().get();
		final String url = array("files")[0];
		tracks(screen).performItemClick(null, 0, 0);
		// The album's cache map is registered only once the service has selected it, hence the
		// null check before isCached.
		host.runUntil(() -> AudioCacheService.getCacheMap(album + ".cache") != null
			&& AudioCacheService.getCacheMap(album + ".cache").isCached(url));
		final File file = new File(AudioCacheService.getCacheMap(album + ".cache").getPath(url));
		assertArrayEquals(track, Files.readAllBytes(file.toPath()));

		// A downloaded track: its tags
		tracks(screen).getOnItemLongClickListener().onItemLongClick(tracks(screen), null, 0, 0);
		host.runUntil(() -> dialog2() != null);
		final String message = shadowOf(dialog2()).getMessage().toString();
		assertTrue(message, message.contains("Test Artist") && message.contains("Test Album") && message.contains(thirdTag));
		assertEquals(array("titles")[0], shadowOf(dialog2()).getTitle());

		// A track not downloaded: its title and description, or path, only
		ShadowAlertDialog.reset();
		tracks(screen).getOnItemLongClickListener().onItemLongClick(tracks(screen), null, 1, 1);
		host.runUntil(() -> dialog2() != null);
		// Track 1 was never tapped, so it has no cached file and the dialog falls back to the
		// playlist's own text.
		assertEquals(array(showsPath ? "files" : "descriptions")[1], shadowOf(dialog2()).getMessage().toString());
		assertEquals(array("titles")[1], shadowOf(dialog2()).getTitle());

		// A cached file that cannot be read
		Files.write(file.toPath(), "not an mp3 file".getBytes());
		tracks(screen).getOnItemLongClickListener().onItemLongClick(tracks(screen), null, 0, 0);
		host.runUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withTheCacheServiceUnreachableATapShowsTheKeptMessage() {
		// bindService then returns false, and ServiceRequest reports unable_to_reach_audio_cache
		// before handing back no result.
		shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, AudioCacheService.class));
		final AlbumScreen screen = start().get();
		tracks(screen).performItemClick(null, 0, 0);
		host.runUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals(screen.getString(R.string.unable_to_reach_audio_cache), ShadowToast.getTextOfLatestToast());
	}
}
