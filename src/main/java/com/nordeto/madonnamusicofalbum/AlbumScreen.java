package com.nordeto.madonnamusicofalbum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An album screen: the cover, a line of track info and the album's tracks. Its PlaylistManager
 * loads the album's playlist file, or expands the album's arrays into a playlist and saves it. A
 * tap on a track downloads it into the album's cache; a long press shows the track's info (dialog
 * 2), read from the tags of its cached file. Each AudioNNNNNN screen gives its album, its
 * PlaylistManager and its callbacks.
 */
abstract class AlbumScreen extends Activity {
	/**
	 * Prefix of the extra keys that the EXPAND request gives the PlaylistManager.
	 */
	private static final String EXTRA = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.";

	private final String albumId;

	/**
	 * Resource ids in the order files, titles, descriptions, track types. The EXPAND request reads
	 * them by index, 0 to 3.
	 */
	private final int[] albumArrays;

	/**
	 * Holds only requests whose send succeeded. Each one is cancelled in onDestroy.
	 */
	private final List<ServiceRequest> requests = new ArrayList<ServiceRequest>();

	// The playlist that the list shows
	private Playlist playlist;

	/**
	 * Filled only from playlist.tracks, in order, so a list position is also an index into
	 * playlist.tracks.
	 */
	private ArrayAdapter<String> trackTitles;

	private BroadcastReceiver playlistReceiver;

	// The request to load the album's playlist file; it names the PlaylistManager
	private Intent load;

	// Dialog 2's title and text
	private String dialogTitle;

	private String dialogText;

	/** The album's id, then its arrays of files, titles, descriptions and track types. */
	AlbumScreen(final String albumId, final int files, final int titles, final int descriptions, final int trackTypes) {
		this.albumId = albumId;
		albumArrays = new int[] {files, titles, descriptions, trackTypes};
	}

	/** The prefix of the PlaylistManager's actions and broadcasts. */
	abstract String managerPrefix();

	abstract Intent loadIntent(String fileName);

	abstract Playlist getPlaylist();

	abstract void setPlaylist(Playlist playlist);

	abstract ServiceRequest.ResultCallback resultCallback(AudioItem item);

	abstract TrackInfoCallback trackInfoCallback(AudioItem item);

	/** Shows the info of a track that is not in the cache. */
	abstract Runnable noTrackInfo(AudioItem item);

	abstract Runnable trackInfoError();

	/** The message that the result callback kept. */
	abstract String keptMessage();

	/**
	 * Each album has its own cache file. For example, album 471013 uses "471013.cache".
	 */
	private String cacheFileName() {
		return albumId + ".cache";
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album);
		trackTitles = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		final ListView list = (ListView) findViewById(R.id.tracks);
		list.setAdapter(trackTitles);
		// No tap can come before a playlist broadcast, since the list stays empty until then.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				final ServiceRequest request =
					new ServiceRequest(AlbumScreen.this, resultCallback(playlist.tracks.get(position)));
				if (request.send()) {
					requests.add(request);
				}
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				showTrackInfo(playlist.tracks.get(position));
				return true;
			}
		});

		final String prefix = managerPrefix();
		// Each action is the prefix plus one of these names. onPlaylistBroadcast gets the name
		// back with the prefix cut off.
		final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				onPlaylistBroadcast(intent.getAction().substring(prefix.length()));
			}
		};
		// Registered before the load starts, so the load's broadcast cannot arrive unheard.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		// Kept because the EXPAND request reuses its component, so both requests reach the same
		// PlaylistManager.
		load = loadIntent(albumId + ".playlist");
		startService(load);
	}

	/** Takes the broadcast's action without the PlaylistManager's prefix. */
	private void onPlaylistBroadcast(final String broadcast) {
		// ERROR, and any other name, falls through to the toast below.
		if ("broadcast.PLAYLIST_LOADED".equals(broadcast) || "broadcast.PLAYLIST_EXPANDED".equals(broadcast)) {
			playlist = getPlaylist();
			// Cleared first, so a second broadcast replaces the titles instead of adding to them.
			trackTitles.clear();
			for (final AudioItem item : playlist.tracks) {
				trackTitles.add(item.title);
			}
		} else if ("broadcast.PLAYLIST_NOT_LOADED".equals(broadcast)) {
			// The first start: the playlist is expanded from the album's arrays and saved, so that
			// the next start loads it.
			setPlaylist(new Playlist(albumId, getTitle().toString()));
			// The expanded playlist is saved under the same file name that the load asked for.
			startService(new Intent(managerPrefix() + "action.EXPAND").setComponent(load.getComponent())
				.putExtra(EXTRA + "FILES_RES_ID", albumArrays[0]).putExtra(EXTRA + "TITLES_RES_ID", albumArrays[1])
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", albumArrays[2])
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", albumArrays[3])
				.putExtra(EXTRA + "FILENAME", albumId + ".playlist").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		} else {
			Toast.makeText(this, R.string.unable_to_get_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/** With no result, shows the message that the result callback kept. */
	void handleItemResult(final AudioItem item, final ServiceResult result) {
		if (result == null) {
			Toast.makeText(this, keptMessage(), Toast.LENGTH_LONG).show();
			return;
		}
		// The cache file is selected first, so the download is recorded in this album's cache.
		result.service.selectCache(cacheFileName());
		if (!result.service.downloadItem(item.path)) {
			Toast.makeText(this, R.string.unable_to_download, Toast.LENGTH_LONG).show();
		}
	}

	/** Reads the tags of the track's cached file off the main thread, with dialog 3 shown meanwhile. */
	private void showTrackInfo(final AudioItem item) {
		// Shown before the cache is checked, so it is also shown when noTrackInfo runs.
		showDialog(3);
		final AudioCacheMap cache = AudioCacheService.getCacheMap(cacheFileName());
		// With no cache map registered, no track of this album counts as cached.
		if (cache == null || !cache.isCached(item.path)) {
			noTrackInfo(item).run();
			return;
		}
		final String path = cache.getPath(item.path);
		final TrackInfoCallback callback = trackInfoCallback(item);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final TrackInfo info = TrackInfo.read(path);
					// The callback runs on the main thread, where views and dialogs may be
					// touched.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onTrackInfo(info);
						}
					});
				} catch (final IOException | UnsupportedTagException | InvalidDataException | IllegalArgumentException e) {
					// mp3agic tells some files that are not MP3 by an IllegalArgumentException
					runOnUiThread(trackInfoError());
				}
			}
		}).start();
	}

	/** Forgets the previous track's info and its dialog. */
	void resetTrackInfo() {
		dialogTitle = null;
		dialogText = null;
		// showDialog keeps the dialog it created for each id. Removing it makes onCreateDialog
		// build it again with the new title and text.
		removeDialog(2);
	}

	/** Makes dialog 2 show the fields, empty ones left out, under the track's title. */
	void applyTrackInfo(final String title, final String... fields) {
		// Takes effect only when dialog 2 is next created, so resetTrackInfo must have removed the
		// old one.
		dialogTitle = title;
		dialogText = join("\n", fields);
	}

	/** Shows the track's title and artist under the cover once its info is ready. */
	void refreshTrackInfo(final boolean ready, final String title, final String artist) {
		((TextView) findViewById(R.id.track_info)).setText(ready ? join(" - ", title, artist) : "");
	}

	/**
	 * Skips null and empty fields. For example, join(" - ", "Title", null, "", "Artist") gives
	 * "Title - Artist", and all empty fields give "".
	 */
	private static String join(final String separator, final String... fields) {
		final StringBuilder text = new StringBuilder();
		for (final String field : fields) {
			if (field != null && field.length() > 0) {
				// The separator goes only between kept fields, never first or last.
				text.append(text.length() > 0 ? separator : "").append(field);
			}
		}
		return text.toString();
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		if (id == 2) {
			// The title and text are fixed when the dialog is created. Later changes need
			// removeDialog(2).
			return new AlertDialog.Builder(this).setTitle(dialogTitle).setMessage(dialogText)
				.setPositiveButton(android.R.string.ok, null).create();
		}
		if (id == 3) {
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.reading_track_info));
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onDestroy() {
		// Unregistered first, so no playlist broadcast reaches a destroyed screen.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		for (final ServiceRequest request : requests) {
			request.cancel();
		}
		super.onDestroy();
	}
}
