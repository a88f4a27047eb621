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
 * Creación y gestión de listas de reproducción
 */
public class Audio472461_PlaylistManager extends IntentService
{
    // Estado/situación de gestión de listas de reproducción
    // - gestor de emisiones
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // - componentes de proceso
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    // - acceso de solo lectura a última lista conocida
    private static Playlist loadedPlaylist;
    
    
    public Audio472461_PlaylistManager()
    {
        super(Audio472461_PlaylistManager.class.getSimpleName());
    }

    /**
     * Prepara intent para IntentService: carga de lista desde fichero
     * 
     * @param context (contexto de cliente local equivalente a servicio en caso)
     * @param path (nombre de fichero local)
     * @return intent listo para usar
     */
    static Intent createLoadIntent(Context context, String path)
    {
        // The action string must match the LOAD constant tested in onHandleIntent exactly.
        Intent intent = new Intent("com.nordeto.madonnamusicofalbum.Audio472461.PlaylistManager.action.LOAD",
                null, context, Audio472461_PlaylistManager.class);
        intent.putExtra("com.nordeto.madonnamusicofalbum.PlaylistManager.extra.FILENAME", path);
        // antigüedad máxima 0: sin límite de antigüedad
        intent.putExtra("com.nordeto.madonnamusicofalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        
        return intent;
    }

    /**
     * Carga un fichero (caché)
     * 
     * @param path (nombre de fichero)
     * @param maxAgeMillisecs (antigüedad máxima en milisegundos)
     * @return lista cargada, o null si no se pudo cargar o está caducada
     */
    private Playlist loadPlaylist(String path, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null)
        {
            try
            {
                // The time is taken before the read, so the age is measured from the start of the
                // request. Time spent reading the file does not count toward it.
                long now = System.currentTimeMillis();

                loader.open(this, path);
                // If the loader reports cancelled, no status is set here; the cancellation check
                // of the caller catches it.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // For example, with now = 10000, a file timestamp of 4000 and a limit of 5000,
                    // the age is 6000 and the result is STALE. A negative age, from a file
                    // timestamp in the future, is also treated as stale.
                    long age = now - loader.timestamp;
                    if (maxAgeMillisecs <= 0 ||
                        (age >= 0 && age <= maxAgeMillisecs))
                    {
                        // Fichero encontrado y válido
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // preparar diccionario de acceso directo a títulos, etc. para el servicio
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        // Fichero completo pero datos caducados
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed())
                {
                    // Fichero no válido
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fex)
            {
                // Fichero no encontrado (o inaccesible)
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException io)
            {
                // otros errores de lectura
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Estado de última carga/despliegue/operación de gestión de lista de reproducción
     * 
     * @param upper (recuperación de clase 'superior')
     * @return último estado (PlaylistStatus.UNKNOWN si no hay persistencia válida)
     */
    static PlaylistStatus readStatus(ContextWrapper upper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name and the "STATUS" key must match the ones setStatus uses.
        SharedPreferences data = upper.getSharedPreferences("com.nordeto.madonnamusicofalbum.Audio472461.PlaylistManager", MODE_PRIVATE);
        if (data != null && data.contains("STATUS"))
        {
            String label = data.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored label is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(label);
        }
        return status;
    }

    /**
     * This returns the shared prefix of the action and preference names. Note that the extras use
     * a different prefix, without "Audio472461.".
     */
    public static String getPrefix()
    {
        return "com.nordeto.madonnamusicofalbum.Audio472461.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist pl)
    {
        loadedPlaylist = pl;
    }

    /**
     * Guarda una lista de reproducción
     * 
     * @param pl lista (desplegada) a guardar
     * @param name nombre de fichero
     */
    private void savePlaylist(Playlist pl, String name)
    {
        // Null or empty input still sets a status and broadcasts an error, so the caller always
        // gets a reply.
        if (pl == null || name == null || "".equals(name))
        {
            // nada que hacer si no hay lista
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(name, null);
            return;
        }
        
        // The status is set before loader is replaced. onDestroy checks SAVING to decide whether
        // the loader may be cancelled.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistFile(pl);
        if (loader != null)
        {
            try
            {
                loader.write(this, name);
                setStatus(PlaylistStatus.SAVED);

                // Emisión del hecho
                Intent iB = new Intent();
                iB.setAction("com.nordeto.madonnamusicofalbum.Audio472461.PlaylistManager.broadcast.PLAYLIST_SAVED");
                iB.addCategory(Intent.CATEGORY_DEFAULT);
                iB.putExtra("com.nordeto.madonnamusicofalbum.PlaylistManager.extra.FILENAME", name);
                broadcastManager.sendBroadcast(iB);
            }
            catch (IOException io)
            {
                // errores de escritura
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(name, null);
            }
        }
    }

    /**
     * @param status the status to set
     */
    private void setStatus(PlaylistStatus status)
    {
        // The status is kept both in memory, for broadcasts, and in preferences. Code outside this
        // instance can only query it through the static is*() helpers.
        this.status = status;

        // Persistir para futuras referencias
        SharedPreferences data = getSharedPreferences("com.nordeto.madonnamusicofalbum.Audio472461.PlaylistManager", MODE_PRIVATE);
        if (data != null)
        {
            SharedPreferences.Editor edit = data.edit();
            if (edit != null)
            {
                edit.putString("STATUS", status.name());
                // commit writes synchronously, so the stored status is already visible to
                // readStatus callers when the next step runs. This call runs on the worker thread.
                edit.commit();
            }
        }
    }
    
    /**
     * Emite un mensaje de error de creación/gestión de lista de forma homogénea
     * 
     * @param name nombre fichero (puede ser nulo)
     * @param id ID de lista (puede ser nulo)
     */
    private void broadcastError(String name, String id)
    {
        // Emisión del error
        Intent iB = new Intent();
        iB.setAction("com.nordeto.madonnamusicofalbum.Audio472461.PlaylistManager.broadcast.ERROR");
        iB.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is read from the field, so every caller must call setStatus before
        // broadcastError. Otherwise receivers would see the previous state instead of the error.
        iB.putExtra("com.nordeto.madonnamusicofalbum.PlaylistManager.extra.STATUS", status.name());
        if (name != null)
        {
            iB.putExtra("com.nordeto.madonnamusicofalbum.PlaylistManager.extra.FILENAME", name);
        }
        if (id != null)
        {
            iB.putExtra("com.nordeto.madonnamusicofalbum.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(iB);
    }
    
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Comprueba si se está desplegando una lista actualmente
     * 
     * @param upper (recuperación de clase 'superior')
     * @return true si el último estado persistido es EXPANDING
     */
    static boolean isExpanding(ContextWrapper upper)
    {
        PlaylistStatus status = readStatus(upper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Comprueba si hay un proceso de carga o despliegue de lista en marcha actualmente
     * 
     * @param upper (recuperación de clase 'superior')
     * @return true si el último estado persistido es LOADING o EXPANDING
     */
    static boolean isLoadingOrExpanding(ContextWrapper upper)
    {
        PlaylistStatus status = readStatus(upper);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * Comprueba si hay un proceso de guardado o despliegue de lista en marcha actualmente
     * 
     * @param upper (recuperación de clase 'superior')
     * @return true si el último estado persistido es SAVING o EXPANDING
     */
    static boolean isSavingOrExpanding(ContextWrapper upper)
    {
        PlaylistStatus status = readStatus(upper);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Cancela carga, inicialización y despliegue de lista de reproducción y suspende el servicio de forma inmediata
     */
    @Override
    public void onDestroy()
    {
        // cancelación de operaciones en curso
        // - carga de ficheros
        // El guardado en curso no se anula
        if (status != PlaylistStatus.SAVING &&
            loader != null &&
                (loader.isReading() ||
                 loader.isWriting()))
        {
            loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
        }
        // - despliegue de lista de reproducción
        if (expander != null && 
                (expander.isExpanding() || 
                 expander.isPending()))
        {
            expander.cancel();
        }

        // Cancellation only marks the components. The worker thread is stopped by the base class.
        super.onDestroy();
    }
    
    
    /**
     * Ejecuta un comando de gestión de listas de reproducción (carga, despliegue, guardado)
     * 
     * @param intent comando a ejecutar
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.nordeto.madonnamusicofalbum.Audio472461.PlaylistManager.action.LOAD".equals(action))
            {
                // preparar lista de reproducción - desde caché o preliminar
                setStatus(PlaylistStatus.LOADING);
                final String path = intent.getStringExtra("com.nordeto.madonnamusicofalbum.PlaylistManager.extra.FILENAME");
                // A missing max-age extra falls back to 86400000 ms, which is 24 hours.
                // createLoadIntent always sends 0, which disables the age check.
                final long maxAgeMillisecs = intent.getLongExtra("com.nordeto.madonnamusicofalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (path == null || "".equals(path))
                {
                    // solicitud inválida
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(path, maxAgeMillisecs);
                    // The cancel flag and the cancel states are set from onStartCommand on the
                    // main thread, while this code runs on the worker thread. That is why those
                    // fields are volatile.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(path, null);
                    }
                    else
                    {
                        if (playlist == null)
                        {
                            // No se cargó lista desde fichero 
                            Intent iB = new Intent();
                            iB.setAction("com.nordeto.madonnamusicofalbum.Audio472461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            iB.addCategory(Intent.CATEGORY_DEFAULT);
                            // This status comes from loadPlaylist: NOT_FOUND, STALE or
                            // ERROR_LOADING.
                            iB.putExtra("com.nordeto.madonnamusicofalbum.PlaylistManager.extra.STATUS", status.name());
                            iB.putExtra("com.nordeto.madonnamusicofalbum.PlaylistManager.extra.FILENAME", path);
                            broadcastManager.sendBroadcast(iB);
                        }
                        else
                        {
                            // se apuntala lista prelim. (y su id) para despliegue
                            if (playlist != null)
                            {
                                // Emisión de playlist
                                Intent iB = new Intent();
                                iB.setAction("com.nordeto.madonnamusicofalbum.Audio472461.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                iB.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field must be set before the broadcast is sent, so
                                // that receivers calling getLoadedPlaylist see this list.
                                setLoadedPlaylist(playlist);
                                iB.putExtra("com.nordeto.madonnamusicofalbum.PlaylistManager.extra.FILENAME", path);
                                iB.putExtra("com.nordeto.madonnamusicofalbum.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(iB);
                            }
                        }
                    }
                }
            }
            else if ("com.nordeto.madonnamusicofalbum.Audio472461.PlaylistManager.action.EXPAND".equals(action))
            {
                // despliegue y post-proceso de lista
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the list left by a previous LOAD or EXPAND, through the static
                // field. Without a loaded list it fails with ERROR_EXPANDING.
                Playlist pldef = getLoadedPlaylist();
                Playlist pl = null;
                String pid = null;
                if (pldef != null)
                {
                    pid = pldef.id;
                    // Resource IDs default to 0 when the extra is missing.
                    final int resFiles       = intent.getIntExtra("com.nordeto.madonnamusicofalbum.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int resTitles      = intent.getIntExtra("com.nordeto.madonnamusicofalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int resDescription = intent.getIntExtra("com.nordeto.madonnamusicofalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int resTypes       = intent.getIntExtra("com.nordeto.madonnamusicofalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String name        = intent.getStringExtra("com.nordeto.madonnamusicofalbum.PlaylistManager.extra.FILENAME");
                    // A missing name is null, and !"".equals(null) is true. In that case saving is
                    // attempted, and savePlaylist reports ERROR_SAVING.
                    final boolean save       = !"".equals(name) &&
                                               intent.getBooleanExtra("com.nordeto.madonnamusicofalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled)
                    {
                        // Operación cancelada
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pid);
                        return;
                    }
                    else
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            expander = new Playlist.PlaylistExpander(pldef.id, pldef.title);
                            if (expander != null)
                            {
                                // leer datos de recursos
                                String[] files = res.getStringArray(resFiles);
                                String[] titles = res.getStringArray(resTitles);
                                String[] descriptions = res.getStringArray(resDescription);
                                String[] types = res.getStringArray(resTypes);

                                // proceder al despliegue exhaustivo de lista de reproducción, 
                                // a partir de los metadatos originales, con títulos, etc. incluidos
                                expander.description = pldef.description;
                                expander.author   = pldef.author;
                                expander.category = pldef.category;
                                expander.artwork  = pldef.artwork;
                                pl = expander.
                                     addTracks(files, titles, descriptions, types).
                                     build();
                            }
                        }
                    }
                    // Se comprueba si el despliegue se canceló mientras se ejecutaba
                    if (expander != null && expander.isCancelled())
                    {
                        // Operación cancelada
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pid);
                    }
                    else if (pl != null)
                    {
                        // despliegue realizado
                        setStatus(PlaylistStatus.EXPANDED);

                        // preparar para búsqueda rápida de títulos, etc. para el servicio
                        AudioService.onPlaylistExpanded(pl);

                        if (pl != null)
                        {
                            // Emisión de playlist
                            Intent iB = new Intent();
                            iB.setAction("com.nordeto.madonnamusicofalbum.Audio472461.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            iB.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded list replaces the loaded one, so a later SAVE writes
                            // this expanded list.
                            setLoadedPlaylist(pl);
                            iB.putExtra("com.nordeto.madonnamusicofalbum.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                            broadcastManager.sendBroadcast(iB);
                        }

                        // Saving happens after the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                        if (save)
                        {
                            savePlaylist(pl, name);
                        }
                    }
                    else
                    {
                        // error en despliegue
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, pid);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.nordeto.madonnamusicofalbum.Audio472461.PlaylistManager.action.SAVE".equals(action))
            {
                // Guardar la lista desplegada
                setStatus(PlaylistStatus.SAVING);
                final String name = intent.getStringExtra("com.nordeto.madonnamusicofalbum.PlaylistManager.extra.FILENAME");
                Playlist pl = getLoadedPlaylist();
                savePlaylist(pl, name);
            }
            else if ("com.nordeto.madonnamusicofalbum.Audio472461.PlaylistManager.action.CANCEL".equals(action))
            {
                // La cancelación se atiende en onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.nordeto.madonnamusicofalbum.Audio472461.PlaylistManager.action.CANCEL".equals(action))
            {
                // IntentService queues intents and runs them one at a time. Setting these flags
                // here, before the CANCEL intent is queued, is the only way to reach work that is
                // already running.
                cancelled = true;

                // Nota: No es posible interrumpir la FIFO de Intents, por lo que no puede aprovecharse
                // ni cancelar las llamadas previas, ni atender la cancelación inmediatamente (LOADING, etc.)
                // - carga de ficheros
                if (loader != null)
                {
                    loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
                }
                // - despliegue de lista de reproducción
                if (expander != null)
                {
                    expander.cancel();
                }

                // The CANCEL intent is still passed to super below, so it is queued and later
                // reaches onHandleIntent, which ignores it.
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
}
