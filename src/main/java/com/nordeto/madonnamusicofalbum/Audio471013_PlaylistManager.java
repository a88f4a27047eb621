/*
 * IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. Each step writes a PlaylistStatus both to a volatile field and
 * to shared preferences, so other components can poll it through readStatus and the
 * isLoading-style helpers without binding to the service. The loaded or expanded playlist sits in
 * a static field that expand and save act on, so a load or setCurrentPlaylist must supply one
 * first. Cancel requests are caught in onStartCommand on the main thread, which flags the active
 * loader and expander that the worker then checks.
 */
package com.nordeto.madonnamusicofalbum;

import static com.nordeto.madonnamusicofalbum.PlaylistStatus.CANCELLED_EXPANDING;
import static com.nordeto.madonnamusicofalbum.PlaylistStatus.CANCELLED_LOADING;
import static com.nordeto.madonnamusicofalbum.PlaylistStatus.ERROR_EXPANDING;
import static com.nordeto.madonnamusicofalbum.PlaylistStatus.ERROR_LOADING;
import static com.nordeto.madonnamusicofalbum.PlaylistStatus.ERROR_SAVING;
import static com.nordeto.madonnamusicofalbum.PlaylistStatus.EXPANDED;
import static com.nordeto.madonnamusicofalbum.PlaylistStatus.EXPANDING;
import static com.nordeto.madonnamusicofalbum.PlaylistStatus.FRESH;
import static com.nordeto.madonnamusicofalbum.PlaylistStatus.LOADING;
import static com.nordeto.madonnamusicofalbum.PlaylistStatus.NOT_FOUND;
import static com.nordeto.madonnamusicofalbum.PlaylistStatus.SAVED;
import static com.nordeto.madonnamusicofalbum.PlaylistStatus.SAVING;
import static com.nordeto.madonnamusicofalbum.PlaylistStatus.STALE;
import static com.nordeto.madonnamusicofalbum.PlaylistStatus.UNKNOWN;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio471013_PlaylistManager extends IntentService {
	/**
	 * FILENAME, PLAYLIST_ID and STATUS key both incoming intent extras and the extras of the
	 * outgoing broadcasts.
	 */
	private static final String FILENAME = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.FILENAME";

	private static final String PLAYLIST_ID = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.PLAYLIST_ID";

	private static final String MAX_AGE_MILLISECS = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String STATUS = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.STATUS";

	private static final String FILES_RES_ID = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.FILES_RES_ID";

	private static final String TITLES_RES_ID = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.TITLES_RES_ID";

	private static final String DESCRIPTIONS_RES_ID = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String TRACK_TYPES_RES_ID = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String SAVE_AFTER_EXPANDING = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preferences file that holds the current status name under STATUS_KEY.
	 */
	private static final String PREFS_NAME = "com.nordeto.madonnamusicofalbum.Audio471013.PlaylistManager";

	private static final String PREFIX = "com.nordeto.madonnamusicofalbum.Audio471013.PlaylistManager.";

	/**
	 * The ACTION_ constants are handled by onHandleIntent; the PLAYLIST_ and ERROR constants are
	 * the actions of outgoing broadcasts.
	 */
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";

	private static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

	private static final String ACTION_SAVE = PREFIX + "action.SAVE";

	private static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String ERROR = PREFIX + "broadcast.ERROR";

	private static final String STATUS_KEY = "STATUS";

	// Default maximum playlist age: one day
	private static final long ONE_DAY_MILLISECS = 86400000L;

	/**
	 * Set in onCreate, so it is null until the service has been created.
	 */
	private LocalBroadcastManager broadcastManager;

	// Playlist most recently loaded or expanded
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the main thread reads it in onStartCommand and onDestroy while the worker
	 * replaces it; it is reused for both reads and writes.
	 */
	private volatile Playlist.PlaylistFile loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set in onStartCommand and never cleared here, so every later load or expand handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirrors the value stored in preferences; broadcastError and the not-loaded broadcast read
	 * it.
	 */
	private volatile PlaylistStatus status = UNKNOWN;

	public Audio471013_PlaylistManager() {
		super("Audio471013_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist; a load intent without this extra
	 * gets one day instead.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent(ACTION_LOAD,
			null,
			context,
			Audio471013_PlaylistManager.class);
		intent.putExtra(FILENAME, fileName);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on stale, missing, failed or cancelled files. Every case except cancellation
	 * sets the status here; onHandleIntent detects cancellation itself.
	 */
	private Playlist loadPlaylist(final String fileName,
			long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if(loader != null) {
			try {
				// The time is sampled before open, so time spent opening is not counted in the
				// age.
				final long now = System.currentTimeMillis();
				loader.open(this, fileName);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					// Example: with a one-day limit of 86400000 ms and a timestamp 25 hours old,
					// age is 90000000, so the file is STALE. A timestamp in the future gives a
					// negative age and is also stale.
					if(maxAgeMillisecs > 0
							&& (age < 0 || age > maxAgeMillisecs)) {
						setStatus(STALE);
						return null;
					}
					playlist = loader.read(this);
					setStatus(FRESH);
					// AudioService learns of the playlist before onHandleIntent broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				} else if(loader.hasFailed()) {
					setStatus(ERROR_LOADING);
				}
			} catch(final FileNotFoundException e) {
				setStatus(NOT_FOUND);
			} catch(final IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
	 * the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String statusName;
		final SharedPreferences sharedPrefs =
			contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(sharedPrefs != null
				&& sharedPrefs.contains(STATUS_KEY)) {
			statusName =
				sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name ends in ERROR_SAVING with an error broadcast.
	 * Success ends in SAVED and a PLAYLIST_SAVED broadcast carrying the file name.
	 */
	private void savePlaylist(final Playlist playlist, String fileName) {
		boolean error = false;
		if(playlist != null) {
			if(fileName != null && !"".equals(fileName)) {
				setStatus(SAVING);
				// The loader is replaced by a writer, so a cancel or destroy during the write
				// targets this write.
				loader = new Playlist.PlaylistFile(playlist);
				if(loader != null) {
					try {
						loader.write(this, fileName);
						setStatus(SAVED);
						final Intent intent = new Intent();
						intent.setAction(PLAYLIST_SAVED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(FILENAME, fileName);
						broadcastManager.sendBroadcast(intent);
					} catch(final IOException e) {
						e.printStackTrace();
						error = true;
					}
				}
			} else {
				error = true;
			}
		} else {
			error = true;
		}
		if(error) {
			// The status is set first because broadcastError copies the current status into the
			// broadcast.
			setStatus(ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus called elsewhere sees the new value once this
	 * returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPrefs =
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if(sharedPrefs != null) {
			editor = sharedPrefs.edit();
			if(editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name; the file name and playlist id are added only when non-null.
	 */
	private void broadcastError(final String fileName,
			final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS, status.name());
		if(fileName != null) {
			intent.putExtra(FILENAME, fileName);
		}
		if(playlistId != null) {
			intent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == EXPANDING;
	}

	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here.
		return status == LOADING || status == EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == SAVING || status == EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish
		if(status != SAVING) {
			// Only a loader that is still reading or writing gets flagged.
			if(loader != null
					&& (loader.isReading() || loader.isWriting())) {
				loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, even during a save.
		if(expander != null
				&& (expander.isExpanding() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(LOADING);
				String fileName;
				long maxAgeMsecs;
				fileName = intent.getStringExtra(FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
				// turns the limit off.
				maxAgeMsecs = intent.getLongExtra(MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				if(fileName == null || "".equals(fileName)) {
					setStatus(ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMsecs);
					// Cancellation is checked first, so it overrides any status loadPlaylist set,
					// even FRESH on a completed read.
					if(cancelled
							|| loader != null && loader.isCancelled()
							|| expander != null && expander.isCancelled()) {
						setStatus(CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if(playlist == null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(STATUS, status.name());
						broadcastIntent.putExtra(FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before broadcasting, so receivers that call getCurrentPlaylist see
						// the new playlist.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(FILENAME, fileName);
						broadcastIntent.putExtra(PLAYLIST_ID,
							playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				boolean sendBroadcast = false;
				Playlist playlist = null;
				final Playlist curPL = getCurrentPlaylist();
				String prevPlId = null;
				if(curPL != null) {
					prevPlId = curPL.id;
					int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(FILENAME);
					// A null file name passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName)
							&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before expanding returns at once, without building,
					// and reports the current playlist id.
					if(cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, curPL.id);
						return;
					} else if(curPL != null) {
						final Resources r = getResources();
						if(r != null) {
							// The expander starts from the current playlist's id, title and
							// metadata, and the tracks come from the four resource arrays named by
							// the intent.
							expander = new Playlist.PlaylistExpander(curPL.id, curPL.title);
							if(expander != null) {
								final String[] files = r.getStringArray(filesResId);
								final String[] titles = r.getStringArray(titlesResId);
								final String[] descriptions = r.getStringArray(descriptionsResId);
								final String[] trackTypes = r.getStringArray(trackTypesResId);
								expander.description = curPL.description;
								expander.author = curPL.author;
								expander.category = curPL.category;
								expander.artwork = curPL.artwork;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel seen after building overrides a non-null result, and the error
					// broadcast carries the previous playlist id.
					if(expander != null
							&& expander.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						sendBroadcast = true;
					} else if(playlist == null) {
						setStatus(ERROR_EXPANDING);
						sendBroadcast = true;
					}
					if(sendBroadcast) {
						broadcastError(null, prevPlId);
					} else if(playlist != null) {
						// On success AudioService is told first, then the current playlist is
						// replaced before the broadcast, and the optional save runs last.
						setStatus(EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						if(saveAfterExpanding) {
							// Changes the status and sends broadcasts as usual
							savePlaylist(playlist, fileName);
						}
					}
				} else {
					// No playlist to expand
					setStatus(ERROR_EXPANDING);
					// Neither a file name nor a playlist id is available to report.
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				// SAVING is set again inside savePlaylist when its inputs are valid.
				setStatus(SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(final Intent intent,
			int flags,
			int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				// A cancel intent is still passed to super and queued, and onHandleIntent does
				// nothing with it.
				cancelled = true;
				if(loader != null) {
					loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
