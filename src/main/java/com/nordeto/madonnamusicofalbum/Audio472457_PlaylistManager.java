/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a local broadcast. Progress is kept as a PlaylistStatus, both in memory and in
 * SharedPreferences, so the static getStatus and is* helpers can read it from any context. A load
 * reads through Playlist.PlaylistFile and checks the file's age before keeping the result in the
 * static loadedPlaylist. An expand builds a new playlist from loadedPlaylist plus four
 * string-array resources, may then save it, and AudioService is told of loaded and expanded
 * playlists. CANCEL intents are caught in onStartCommand, which sets flags that the worker checks
 * after loading or expanding.
 */
package com.nordeto.madonnamusicofalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472457_PlaylistManager extends IntentService {
	/**
	 * Namespaces every action and broadcast string; getActionPrefix hands it to callers that need
	 * to match these actions.
	 */
	private static final String PREFIX = "com.nordeto.madonnamusicofalbum.Audio472457.PlaylistManager.";
	private static final String PREFS_NAME = "com.nordeto.madonnamusicofalbum.Audio472457.PlaylistManager";
	static final String ACTION_LOAD = PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	static final String BROADCAST_ACTION_ERROR = PREFIX + "broadcast.ERROR";
	static final String BROADCAST_ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Extra keys shared by request intents and result broadcasts; FILENAME and PLAYLIST_ID travel
	 * in both directions.
	 */
	static final String FILENAME = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.FILENAME";
	static final String MAX_AGE_MILLISECS = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.STATUS";
	static final String PLAYLIST_ID = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.PLAYLIST_ID";
	static final String FILES_RES_ID = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.FILES_RES_ID";
	static final String TITLES_RES_ID = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String SAVE_AFTER_EXPANDING = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** Keys for SharedPreferences */
	private static final String STATUS_KEY = "STATUS";
    /** Status of the PlaylistManager */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
    /** Use to cancel a load or expand operation */
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives one service instance; EXPAND and SAVE both start from whatever the
	 * last load or expand stored here.
	 */
	private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;
	
    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio472457_PlaylistManager() {
    	super("Audio472457_PlaylistManager");
    }

    public static String getActionPrefix() {
    	return PREFIX;
    }
    
    /**
     * A max age of 0 makes loadPlaylist accept a file of any age, unlike the one-day default used
     * when the extra is absent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio472457_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
    }
    
	/**
	 * Returns the last committed status, or UNKNOWN when none was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences p = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (p != null && p.contains(STATUS_KEY))
			s = PlaylistStatus.valueOf(p.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return s;
	}

	/**
	 * Updates the PlaylistManager status
	 * @param s The new status
	 */
    private void setStatus(PlaylistStatus s) {
        // The field feeds broadcastError and onDestroy; commit writes synchronously, so getStatus
        // sees the new value as soon as this returns.
        status = s;
        SharedPreferences p = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString(STATUS_KEY, s.name());
				e.commit();
			}
		}
	}

	/**
	 * Broadcast that an error has occurred.
	 * <p>Broadcast Action: ({@link #BROADCAST_ACTION_ERROR});<br>
	 *  Broadcast Extra(s): ({@link #EXTRA_STATUS})</p>
	 * @param filename
	 * @param playlistId
	 */
    private void broadcastError(String filename, String playlistId) {
	    Intent intent = new Intent();
	    intent.setAction(BROADCAST_ACTION_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Reports whichever status the caller set just before the call.
	    intent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null)
	    	intent.putExtra(FILENAME, filename);
	    if (playlistId != null)
	    	intent.putExtra(PLAYLIST_ID, playlistId);
	    broadcastManager.sendBroadcast(intent);
    }
	
    /**
     * Loads the playlist from a file.
     * @param filename The name of the file which stores the playlist
     * @param maxAge The maximum age the playlist can be, in milliseconds
     * @return The playlist loaded, or null if it is stale or any error occurred
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
	            // The time is taken before open, so the age is measured from when the request
	            // began.
	            long timeNow = System.currentTimeMillis();
	            loader.open(this, filename);
	            // A cancelled open leaves the status at LOADING and returns null; the caller then
	            // reports cancellation.
	            if (!loader.isCancelled() && !loader.hasFailed()) {
	            	// Example: maxAge 86400000 and a timestamp two hours old gives delta 7200000,
	            	// which is in range, so the file is read; a timestamp in the future gives a
	            	// negative delta and counts as stale unless maxAge <= 0.
	            	long delta = timeNow - loader.timestamp;
	            	if (maxAge <= 0L || (delta >= 0L && delta <= maxAge)) {
	            		playlist = loader.read(this);
	            		setStatus(PlaylistStatus.FRESH);
	            		// AudioService hears of the playlist before onHandleIntent sends its
	            		// LOADED broadcast.
	            		AudioService.onPlaylistLoaded(playlist);
	            	}
		    		else {
		    			setStatus(PlaylistStatus.STALE);
		    		}
	            }
	            else if (loader.hasFailed()) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            }
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
    }

    /**
     * Saves the <code>playlist</code> to the file at <code>filename</code>.
     * <p>Status values: {@link PlaylistStatus#SAVING}, {@link PlaylistStatus#SAVED} and
     * {@link PlaylistStatus#ERROR_SAVING} </p>
     * @param playlist The Playlist to save
     * @param filename The name of the file to save the playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	// A null or empty filename, or no playlist, ends in ERROR_SAVING plus an error broadcast
    	// with no write attempted.
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    	else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
            	return;
            }
            // Success returns early, so the error steps below run only when write throws.
            try {
				loader.write(this, filename);
		        setStatus(PlaylistStatus.SAVED);
		        Intent intent = new Intent();
		        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		        intent.addCategory(Intent.CATEGORY_DEFAULT);
		        intent.putExtra(FILENAME, filename);
		        broadcastManager.sendBroadcast(intent);
		        return;
			} 
            catch (IOException ioe) {
            	ioe.printStackTrace();
			} 
	    	setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, null);
    	}
    }
    
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio472457_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
    public void onCreate() {
	    super.onCreate();
	    // Every broadcast goes through this manager, so nothing can be sent before onCreate has
	    // run.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// Stops a read or write in progress unless the status is SAVING, which lets a save run on
    	// to its end.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
    	}
    	if (expander != null && (expander.isExpanding() || expander.isPending())) {
	    	expander.cancel();
	    }
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// LOAD ends in one of three ways: cancelled gives CANCELLED_LOADING plus an error
			// broadcast; a playlist gives a LOADED broadcast with its id; null gives NOT_LOADED
			// with the reason.
			if (ACTION_LOAD.equals(action)) {
				Intent broadcastIntent;
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME);
				// 86400000 ms is one day.
				long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
				}
				else {
		    		Playlist loaded = loadPlaylist(filename, maxAge);
					// Any cancel signal wins, even when loadPlaylist returned a playlist.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
			    		setStatus(PlaylistStatus.CANCELLED_LOADING);
			    		broadcastError(filename, null);
					}
			    	else if (loaded != null) {
				    	if (loaded != null) {
				    		broadcastIntent = new Intent();
				            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            loadedPlaylist = loaded;
				            broadcastIntent.putExtra(FILENAME, filename);
				            broadcastIntent.putExtra(PLAYLIST_ID, loaded.id);
				            broadcastManager.sendBroadcast(broadcastIntent);
				    	}
			    	}
			    	else {
			    		broadcastIntent = new Intent();
			            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            // Carries why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
			            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			            broadcastIntent.putExtra(FILENAME, filename);
			            broadcastManager.sendBroadcast(broadcastIntent);
			    	}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// EXPAND needs a playlist in loadedPlaylist; without one it ends in
				// ERROR_EXPANDING with neither a filename nor an id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded = null;
				Playlist playlist = loadedPlaylist;
				if (playlist != null) {
		    		String playlistId = playlist.id;
		    		// Each of the four ids must name a string array; a missing extra leaves 0,
		    		// which getStringArray cannot resolve.
		    		int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
		    		int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
		    		int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
		    		int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
		    		String filename = intent.getStringExtra(FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveWhenExpanded = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived earlier stops the request before any resources are
					// read.
					if (cancelled) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlist.id);
			    		return;
					}
					else if (playlist != null) {	    		
			    		Resources resources = getResources();
			    		if (resources != null) {
			    			// The expander copies the loaded playlist's id, title and metadata,
			    			// then adds the tracks from the four parallel arrays.
			    			expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
			    			if (expander != null) {
			    				String[] files = resources.getStringArray(filesResId);
			    				String[] titles = resources.getStringArray(titlesResId);
			    				String[] descriptions = resources.getStringArray(descriptionsResId);
			    				String[] trackTypes = resources.getStringArray(trackTypesResId);
			    				expander.description = playlist.description;
			    				expander.author = playlist.author;
			    				expander.category = playlist.category;
			    				expander.artwork = playlist.artwork;
			    				expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
			    			}
			    		}
					}
					// Cancellation during expansion takes precedence over a playlist that was
					// still built.
					if (expander != null && expander.isCancelled()) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlistId);
					}
					else if (expanded != null) {
						// Order: set EXPANDED, notify AudioService, replace loadedPlaylist,
						// broadcast, then optionally save, which moves the status on to SAVING and
						// then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
			    		if (expanded != null) {
			    			Intent broadcastIntent = new Intent();
				            broadcastIntent.setAction(Audio472457_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            Audio472457_PlaylistManager.setLoadedPlaylist(expanded);
				            broadcastIntent.putExtra(PLAYLIST_ID, expanded.id);
				            broadcastManager.sendBroadcast(broadcastIntent);
			    		}
						if (saveWhenExpanded)
				    		savePlaylist(expanded, filename);
					}
				    else {
			    		setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		broadcastError(null, playlistId);
				    }
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist the last load or expand stored.
				savePlaylist(loadedPlaylist, intent.getStringExtra(FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
    	// the flags while an earlier request is still being handled; super still queues the
    	// CANCEL, and onHandleIntent ignores it.
    	if (intent != null) {
			String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
	    		cancelled = true;
        		if (loader != null) {
    	            loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
        		}
    	    	if (expander != null)
    	    		expander.cancel();
    	        stopSelf();
			}
    	}
		return super.onStartCommand(intent, flags, startId);
	}


}
