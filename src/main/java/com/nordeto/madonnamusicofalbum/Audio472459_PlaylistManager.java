/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each phase is written as a PlaylistStatus to SharedPreferences, so other components can query it
 * through the static readStatus helpers, and each outcome goes out as a local broadcast. A load
 * reads a file into a Playlist; an expand builds a new Playlist from the static currentPlaylist
 * plus four string-array resources and can then save it; a save writes currentPlaylist to a file.
 * A CANCEL intent is handled in onStartCommand on the main thread, before queueing, so it can
 * signal the loader and expander through volatile fields while the worker thread is still busy.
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

/**
 *
 * PlaylistManager
 *
 */
public class Audio472459_PlaylistManager extends IntentService {
    /**
     * Used both as the SharedPreferences file name and, through getActionPrefix, as the common
     * prefix of the action and broadcast strings.
     */
    final static String sPreferencesName = "com.nordeto.madonnamusicofalbum.Audio472459.PlaylistManager";
    /**
     * LOAD, EXPAND and SAVE are handled in onHandleIntent; CANCEL takes effect in onStartCommand,
     * and its queued copy does nothing.
     */
    final static String sActionLoad = "com.nordeto.madonnamusicofalbum.Audio472459.PlaylistManager.action.LOAD";
    final static String sActionExpand = "com.nordeto.madonnamusicofalbum.Audio472459.PlaylistManager.action.EXPAND";
    final static String sActionSave = "com.nordeto.madonnamusicofalbum.Audio472459.PlaylistManager.action.SAVE";
    final static String sActionCancel = "com.nordeto.madonnamusicofalbum.Audio472459.PlaylistManager.action.CANCEL";
    final static String sExtraFileName = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.FILENAME";
    final static String sExtraMaxAgeMillisecs = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
    final static String sExtraSaveAfterExpanding = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Each of these four extras holds the id of a string-array resource, read with getStringArray
     * during EXPAND.
     */
    final static String sExtraFilesArrayID = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.FILES_RES_ID";
    final static String sExtraTitlesArrayID = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.TITLES_RES_ID";
    final static String sExtraDescriptionsArrayID = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final static String sExtraTrackTypesArrayID = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    final static String sExtraPlaylistID = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.PLAYLIST_ID";
    final static String sExtraStatus = "com.nordeto.madonnamusicofalbum.PlaylistManager.extra.STATUS";
    /**
     * Key under which setStatus stores the enum constant's name.
     */
    final static String sStatusKey = "STATUS";
    /**
     * These broadcast actions are sent through LocalBroadcastManager, so only receivers registered
     * in this process get them.
     */
    final static String sPlaylistSaved = "com.nordeto.madonnamusicofalbum.Audio472459.PlaylistManager.broadcast.PLAYLIST_SAVED";
    final static String sPlaylistLoaded = "com.nordeto.madonnamusicofalbum.Audio472459.PlaylistManager.broadcast.PLAYLIST_LOADED";
    final static String sPlaylistNotLoaded = "com.nordeto.madonnamusicofalbum.Audio472459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    final static String sPlaylistExpanded = "com.nordeto.madonnamusicofalbum.Audio472459.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    final static String sError = "com.nordeto.madonnamusicofalbum.Audio472459.PlaylistManager.broadcast.ERROR";


    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
     * broadcast read it, and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The PlaylistFile of the current load or save, kept in a field so onStartCommand and
     * onDestroy can set its cancelState from the main thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set to true by onStartCommand when a CANCEL intent arrives; the load and expand paths check
     * it on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any onHandleIntent call, so every broadcast below
     * has a manager.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Shared across service instances and with other classes; a successful load or expand replaces
     * it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * The name passed to super names the IntentService worker thread.
     */
    public Audio472459_PlaylistManager() {
        super("Audio472459_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service. The max age of 0 turns off the staleness
     * check, whereas a LOAD intent without that extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(final Context c, final String fileName) {
        final Intent loadIntent = new Intent(sActionLoad, null, c, Audio472459_PlaylistManager.class);
        loadIntent.putExtra(sExtraFileName, fileName);
        loadIntent.putExtra(sExtraMaxAgeMillisecs, 0L);  // = no age test
        return loadIntent;
    }

    /**
     * Returns null on a stale, missing, unreadable or cancelled file, leaving the reason in
     * status. A cancelled load that throws nothing keeps the LOADING status.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
        Playlist returnedPlaylist = null;
        // A new PlaylistFile per load lets cancel signals reach this particular open.
        loader = new Playlist.PlaylistFile();
        if (loader != null)
            try {
                // The clock is read before open, so the time spent opening is not counted in the
                // file's age.
                final long currentTimeMillis = System.currentTimeMillis();
                loader.open(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = currentTimeMillis - loader.timestamp;
                    // With the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms ago
                    // gives an age above the limit and is STALE. A timestamp in the future gives a
                    // negative age and is STALE too.
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {  // playlist file too old or time is inconsistent?
                        setStatus(PlaylistStatus.STALE);
                        return null;  // discard playlist file
                    }
                    returnedPlaylist = loader.read(this);  // get the loaded playlist
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent checks for cancellation and
                    // broadcasts.
                    AudioService.onPlaylistLoaded(returnedPlaylist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return returnedPlaylist;
    }

    /**
     * Gives other components the persisted status without binding to the service, and returns
     * UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sP =
                cw.getSharedPreferences(sPreferencesName, MODE_PRIVATE);
        if (sP != null && sP.contains(sStatusKey))
            status = PlaylistStatus.valueOf(sP.getString(sStatusKey, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Returns the preferences name followed by a dot; for example, the prefix plus "action.LOAD"
     * equals sActionLoad, and the broadcast actions share the prefix too, but the extra keys do
     * not.
     */
    public static String getActionPrefix() {
        return sPreferencesName + ".";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist=playlist;
    }

    /**
     * A null playlist or a null or empty file name skips writing and falls through to ERROR_SAVING
     * with an error broadcast. On success the method returns early, so the error tail runs only on
     * bad input or an IOException.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // While status is SAVING, onDestroy does not set this writer's cancelState, so a save
            // in progress is left to finish.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null)
                return;
            try {
                loader.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                final Intent i = new Intent();
                i.setAction(sPlaylistSaved);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(sExtraFileName, fileName);
                broadcaster.sendBroadcast(i);
                return;
            } catch (final IOException ie) {
                ie.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the field first and then persists it with commit, which writes synchronously, so a
     * readStatus call on another thread sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus ps) {
        status = ps;
        final SharedPreferences sP = getSharedPreferences(sPreferencesName, MODE_PRIVATE);
        if (sP != null) {   // should never be null
            final SharedPreferences.Editor e = sP.edit();
            if (e != null) {
                e.putString(sStatusKey, ps.name());
                e.commit();
            }
        }
    }

    /**
     * Sends the status field's current name, so callers must call setStatus before this. The file
     * name and playlist id extras are added only when non-null.
     */
    private void broadcastError(final String fileName, final String playlistID) {
        final Intent i = new Intent();
        i.setAction(sError);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(sExtraStatus, status.name());
        if (fileName != null)
            i.putExtra(sExtraFileName, fileName);
        if (playlistID != null)
            i.putExtra(sExtraPlaylistID, playlistID);
        broadcaster.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the helpers around it, this checks the persisted status, so it reflects the latest
     * setStatus of any instance of the service.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread, possibly while onHandleIntent is still working, so it only signals
     * through the shared fields.
     */
    @Override
    public void onDestroy() {
        // Set the stop signal for running loading and expanding operations
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
            loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
        // Only an expander that is still running or pending is cancelled.
        if (expander != null && (expander.isExpanding() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent workIntent) {
        if (workIntent != null) {
            final String action = workIntent.getAction();
            if (sActionLoad.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = workIntent.getStringExtra(sExtraFileName);
                // When the extra is absent, 24 * 60 * 60 * 1000 = 86,400,000 ms applies;
                // createLoadIntent passes 0 instead.
                final long maxAgeMillisecs = workIntent.getLongExtra(sExtraMaxAgeMillisecs, 24L * 60L * 60L * 1000L);  // default = 1 day
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    final Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation can come from the flag, the loader or the expander. Any of them
                    // leads to CANCELLED_LOADING, which replaces whatever status loadPlaylist
                    // left, even when a playlist was read.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (newPlaylist != null) {
                            if (newPlaylist != null) {
                                // broadcast a successful loading
                                final Intent i = new Intent();
                                i.setAction(sPlaylistLoaded);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The new playlist is stored before the broadcast, so receivers
                                // calling getCurrentPlaylist see it.
                                setCurrentPlaylist(newPlaylist);
                                i.putExtra(sExtraFileName, fileName);
                                i.putExtra(sExtraPlaylistID, newPlaylist.id);
                                broadcaster.sendBroadcast(i);
                            }
                        } else {
                            // broadcast a failed loading
                            final Intent i = new Intent();
                            i.setAction(sPlaylistNotLoaded);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason that loadPlaylist left in status, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            i.putExtra(sExtraStatus, status.name());
                            i.putExtra(sExtraFileName, fileName);
                            broadcaster.sendBroadcast(i);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
            } else if (sActionExpand.equals(action)) {
                Playlist initialPlaylist, newPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                if ((initialPlaylist = getCurrentPlaylist()) != null) {
                    final String initialPlaylistID = initialPlaylist.id;
                    // A missing array extra yields 0, which is not a valid resource id, so
                    // getStringArray below throws Resources.NotFoundException.
                    final int filesArrayID = workIntent.getIntExtra(sExtraFilesArrayID, 0);
                    final int titlesArrayID = workIntent.getIntExtra(sExtraTitlesArrayID, 0);
                    final int descriptionsArrayID = workIntent.getIntExtra(sExtraDescriptionsArrayID, 0);
                    final int trackTypesArrayID = workIntent.getIntExtra(sExtraTrackTypesArrayID, 0);
                    final String fileName = workIntent.getStringExtra(sExtraFileName);
                    // Only an empty name turns saving off here; a null name passes, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && workIntent.getBooleanExtra(sExtraSaveAfterExpanding, false);
                    // A cancel that arrived earlier stops the expand before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylist.id);
                        return;
                    } else if (initialPlaylist != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            // The expander is kept in the field so onStartCommand and onDestroy
                            // can cancel it while it builds.
                            if ((expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.title)) != null) {
                                final String[] files = r.getStringArray(filesArrayID);
                                final String[] titles = r.getStringArray(titlesArrayID);
                                final String[] descriptions = r.getStringArray(descriptionsArrayID);
                                final String[] trackTypes = r.getStringArray(trackTypesArrayID);
                                // The expanded playlist inherits the description, author,
                                // category and artwork of the current one.
                                expander.description = initialPlaylist.description;
                                expander.author = initialPlaylist.author;
                                expander.category = initialPlaylist.category;
                                expander.artwork = initialPlaylist.artwork;
                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types.
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (expander == null || !expander.isCancelled()) {  // do not overwrite a CANCELLED_* status in case of cancellation
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told first; then the current playlist is replaced
                            // and broadcast, and an optional save follows, whose SAVED or
                            // ERROR_SAVING status replaces EXPANDED.
                            AudioService.onPlaylistExpanded(newPlaylist);
                            if (newPlaylist != null) {
                                final Intent i = new Intent();
                                i.setAction(sPlaylistExpanded);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(newPlaylist);
                                i.putExtra(sExtraPlaylistID, newPlaylist.id);
                                broadcaster.sendBroadcast(i);
                            }
                            if (saveAfterExpanding)
                                savePlaylist(newPlaylist, fileName);
                        } else {  // newPlaylist == null
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, initialPlaylistID);
                        }
                    } else {  // expander.isCancelled()
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylistID);
                    }
                } else {  // getCurrentPlaylist() == null
                    // Without a current playlist there is nothing to expand, so the error carries
                    // neither a file name nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (sActionSave.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist; if there is none, savePlaylist ends in
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), workIntent.getStringExtra(sExtraFileName));
            } else if (sActionCancel.equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Called on the main thread before the intent is queued, so a CANCEL takes effect while an
     * earlier request is still running. The intent is still passed to super, which queues it.
     */
    @Override
    public int onStartCommand(final Intent workIntent, final int flags, final int startId) {
        if (workIntent != null) {
            // Set the cancellation signal
            final String action = workIntent.getAction();
            if (sActionCancel.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Ends the service after the cancel signals are set, which also leads to
                // onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(workIntent, flags, startId);
    }
}
