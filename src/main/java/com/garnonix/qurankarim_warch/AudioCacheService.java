/*
 * Runs an Android service that keeps an in-memory AudioCache of audio files keyed by source URI
 * and hands the real work to other components: FileDownloader downloads, AudioCacheSaver and
 * AudioCacheLoader persist and restore the cache, and FileDeleteTask removes files. Requests
 * arrive as onStartCommand intents or as direct calls through the binder. The results come back as
 * broadcasts caught by three nested receivers registered in onCreate, which update the shared
 * cache field and the saving and loading state, then rebroadcast app-level AudioCache events.
 * Switching cache files is sequenced: requestLoad first saves the loaded file, and the saver
 * receiver starts the queued load once that save ends. Most AudioCache methods forward to the
 * current cache and return a neutral value when it is null, as it is after onDestroy.
 */
package com.garnonix.qurankarim_warch;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache {
    /**
     * Stored only by setListener on this service; the wrapped cache is given a
     * ServiceCacheListener instead.
     */
    CacheListener listener;
    /**
     * Name of the save in flight, empty when none; startSave uses it to drop a repeat request for
     * the same file, and the saver receiver uses it to ignore replies about other files.
     */
    String saveFileName;
    boolean saving;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the load in flight, empty when none; it plays the same guarding role for startLoad
     * and the loader receiver.
     */
    String loadFileName;
    boolean loading;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    // name of the cache file currently loaded; it is saved back before another one is loaded
    String pendingSaveName = "";
    /**
     * File queued by requestLoad to load once the save of pendingSaveName has finished; it is
     * cleared when that load actually starts.
     */
    String pendingLoadName = "";
    /**
     * Replaced wholesale by the Parcelable delivered on a LOADED broadcast and set to null in
     * onDestroy, which is why every forwarding method checks it for null.
     */
    AudioCache cache = new AudioCacheMap();
    private final Handler handler = new Handler();

    /**
     * Only sends the request; the status change arrives later through the CANCELLED broadcast
     * handled by FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        CacheStatus cacheStatus;
        // Only a QUEUED or DOWNLOADING item gets a cancel request; READY, NONE and every other
        // status return without sending anything.
        if (this.cache == null || fromUri == null || fromUri.length() <= 0 || ((cacheStatus = this.cache.getStatus(fromUri)) != CacheStatus.QUEUED && cacheStatus != CacheStatus.DOWNLOADING)) {
            return;
        }
        Intent i = new Intent("com.garnonix.qurankarim_warch.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        i.putExtra("com.garnonix.qurankarim_warch.extra.FROM_URI", fromUri);
        startService(i);
    }

    /**
     * Returns true for any URI the cache marks as cached, even when no file is deleted, and false
     * otherwise; removing an existing file runs asynchronously, with DeleteCallback receiving the
     * URI and path to finish the work.
     */
    public final boolean deleteAudio(String fromUri) {
        if (this.cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        if (this.cache.isCached(fromUri)) {
            String path = this.cache.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    DeleteCallback callback = new DeleteCallback(this, fromUri, path);
                    FileDeleteTask deleteTask = new FileDeleteTask(callback);
                    deleteTask.execute(path);
                } else {
                    this.cache.setCached(fromUri, false);
                    this.cache.setStatus(fromUri, CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Each broadcast helper rebuilds a fresh intent with the DEFAULT category so it matches
     * filters that declare that category; this one relays a downloader progress event under the
     * AudioCache action.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.garnonix.qurankarim_warch.AudioCache.broadcast.DOWNLOADING");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.garnonix.qurankarim_warch.extra.FROM_URI", fromUri);
        i.putExtra("com.garnonix.qurankarim_warch.extra.TO_PATH", toPath);
        sendBroadcast(i);
    }

    /**
     * AUTOPLAY is passed through from the downloader's broadcast so the listener can decide
     * whether to start playback.
     */
    final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent i = new Intent();
        i.setAction("com.garnonix.qurankarim_warch.AudioCache.broadcast.DOWNLOADED");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.garnonix.qurankarim_warch.extra.FROM_URI", fromUri);
        i.putExtra("com.garnonix.qurankarim_warch.extra.TO_PATH", toPath);
        i.putExtra("com.garnonix.qurankarim_warch.extra.AUTOPLAY", autoplay);
        sendBroadcast(i);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.garnonix.qurankarim_warch.AudioCache.broadcast.DELETED");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.garnonix.qurankarim_warch.extra.FROM_URI", fromUri);
        i.putExtra("com.garnonix.qurankarim_warch.extra.TO_PATH", toPath);
        sendBroadcast(i);
    }

    /**
     * The status travels as the enum constant's name string rather than as the enum itself.
     */
    final void broadcastStatus(String fileName, CacheStatus status) {
        Intent i = new Intent();
        i.setAction("com.garnonix.qurankarim_warch.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.garnonix.qurankarim_warch.extra.STATUS", status.name());
        i.putExtra("com.garnonix.qurankarim_warch.extra.FILE", fileName);
        sendBroadcast(i);
    }

    /**
     * Generic error with no file identified; used for failed or cancelled persistence and for
     * downloader errors that carry no message.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.garnonix.qurankarim_warch.AudioCache.broadcast.ERROR");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.garnonix.qurankarim_warch.extra.FILE", "");
        sendBroadcast(i);
    }

    final void broadcastErrorFile(String fileName) {
        Intent i = new Intent();
        i.setAction("com.garnonix.qurankarim_warch.AudioCache.broadcast.ERROR");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.garnonix.qurankarim_warch.extra.FILE", fileName);
        sendBroadcast(i);
    }

    /**
     * Cancellation, load and save events carry the name under FILENAME, whereas error and status
     * events use FILE.
     */
    final void broadcastCancelled(String fileName) {
        Intent i = new Intent();
        i.setAction("com.garnonix.qurankarim_warch.AudioCache.broadcast.CANCELLED");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.garnonix.qurankarim_warch.extra.FILENAME", fileName);
        sendBroadcast(i);
    }

    final void broadcastLoaded(String fileName) {
        Intent i = new Intent();
        i.setAction("com.garnonix.qurankarim_warch.AudioCache.broadcast.LOADED");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.garnonix.qurankarim_warch.extra.FILENAME", fileName);
        sendBroadcast(i);
    }

    final void broadcastSaved(String fileName) {
        Intent i = new Intent();
        i.setAction("com.garnonix.qurankarim_warch.AudioCache.broadcast.SAVED");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.garnonix.qurankarim_warch.extra.FILENAME", fileName);
        sendBroadcast(i);
    }

    final void broadcastErrorMessage(String fileName, String message) {
        Intent i = new Intent();
        i.setAction("com.garnonix.qurankarim_warch.AudioCache.broadcast.ERROR");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.garnonix.qurankarim_warch.extra.ERROR_MESSAGE", message);
        i.putExtra("com.garnonix.qurankarim_warch.extra.FILE", fileName);
        sendBroadcast(i);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder object is returned for each bind.
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START only brings the service up; any other action also returns START_NOT_STICKY, so
        // the service is not restarted with a null intent after being killed.
        if (action.equals("com.garnonix.qurankarim_warch.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.garnonix.qurankarim_warch.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.garnonix.qurankarim_warch.extra.FILENAME");
            // A missing or empty FILENAME falls back to the default cache file name; the
            // LOAD_CACHE branch does the same.
            startSave((fileName == null || fileName.length() == 0) ? "com.garnonix.qurankarim_warch_cache.dat" : fileName);
        } else if (action.equals("com.garnonix.qurankarim_warch.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.garnonix.qurankarim_warch.extra.FILENAME");
            startLoad((fileName == null || fileName.length() == 0) ? "com.garnonix.qurankarim_warch_cache.dat" : fileName);
        } else if (!action.equals("com.garnonix.qurankarim_warch.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.garnonix.qurankarim_warch.AudioCache.action.DOWNLOAD")) {
                String fromUri = intent.getStringExtra("com.garnonix.qurankarim_warch.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.garnonix.qurankarim_warch.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.garnonix.qurankarim_warch.extra.AUTOPLAY", false);
                startDownload(fromUri, overwrite, autoplay);
            } else if (action.equals("com.garnonix.qurankarim_warch.AudioCache.action.DELETE")) {
                String fromUri = intent.getStringExtra("com.garnonix.qurankarim_warch.extra.FROM_URI");
                deleteAudio(fromUri);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        // A null cache or the shared AudioCacheMap.EMPTY is replaced by a fresh map before a
        // listener is attached to it.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }
        // The loader receiver attaches a new listener of this kind each time it swaps in a loaded
        // cache.
        this.cache.setListener(new ServiceCacheListener(this));
        // Each receiver is created and registered only when its field is null, so a second
        // onCreate on the same instance does not register it twice.
        if (this.downloaderReceiver == null) {
            IntentFilter intFilter = new IntentFilter("com.garnonix.qurankarim_warch.FileDownloader.broadcast.DOWNLOADED");
            intFilter.addAction("com.garnonix.qurankarim_warch.FileDownloader.broadcast.DOWNLOADING");
            intFilter.addAction("com.garnonix.qurankarim_warch.FileDownloader.broadcast.CANCELLED");
            intFilter.addAction("com.garnonix.qurankarim_warch.FileDownloader.broadcast.ERROR");
            intFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver(this);
            if (this.downloaderReceiver != null) {
                registerAppReceiver(this.downloaderReceiver, intFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intFilter = new IntentFilter("com.garnonix.qurankarim_warch.AudioCacheSaver.broadcast.SAVED");
            intFilter.addAction("com.garnonix.qurankarim_warch.AudioCacheSaver.broadcast.CANCELLED");
            intFilter.addAction("com.garnonix.qurankarim_warch.AudioCacheSaver.broadcast.ERROR");
            intFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver(this);
            if (this.saverReceiver != null) {
                // The saving state is reset only when this receiver is newly registered.
                registerAppReceiver(this.saverReceiver, intFilter);
                this.saving = false;
                this.saveFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intFilter = new IntentFilter("com.garnonix.qurankarim_warch.AudioCacheLoader.broadcast.LOADED");
            intFilter.addAction("com.garnonix.qurankarim_warch.AudioCacheLoader.broadcast.CANCELLED");
            intFilter.addAction("com.garnonix.qurankarim_warch.AudioCacheLoader.broadcast.ERROR");
            intFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (this.loaderReceiver != null) {
                registerAppReceiver(this.loaderReceiver, intFilter);
                this.loading = false;
                this.loadFileName = "";
            }
        }
    }

    /**
     * On API 33 (TIRAMISU) and later, receivers are registered with RECEIVER_NOT_EXPORTED so that
     * other apps cannot deliver to them; older versions use the two-argument form, which takes no
     * such flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered and their fields nulled so that a later onCreate registers
        // them afresh.
        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.saveFileName = "";
        }
        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadFileName = "";
        }
        // A final save of the loaded cache file is fired without waiting for its reply;
        // startSave's duplicate check passes because saveFileName was just cleared above.
        startSave(this.pendingSaveName);
        if (this.cache != null) {
            // The listener is detached before the cache is dropped, and every forwarding method
            // then falls back to its null defaults.
            this.cache.setListener(null);
        }
        this.cache = null;
    }

    /**
     * Returns true if the file is already on disk or a download was queued, and false for an empty
     * URI, a null cache or no network.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay) {
        if (this.cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // Without overwrite, an entry marked cached whose file still exists is answered at once
        // with ALREADY_IN_CACHE and status READY; if the file has vanished, control falls through
        // to a fresh download.
        if (!overwrite && this.cache.isCached(fromUri)) {
            String path = this.cache.getFilePath(fromUri);
            File file = new File(path);
            if (file.exists()) {
                this.cache.setStatus(fromUri, CacheStatus.READY);
                Intent i = new Intent();
                i.setAction("com.garnonix.qurankarim_warch.AudioCache.broadcast.ALREADY_IN_CACHE");
                i.addCategory("android.intent.category.DEFAULT");
                i.putExtra("com.garnonix.qurankarim_warch.extra.FROM_URI", fromUri);
                i.putExtra("com.garnonix.qurankarim_warch.extra.TO_PATH", path);
                i.putExtra("com.garnonix.qurankarim_warch.extra.AUTOPLAY", autoplay);
                sendBroadcast(i);
                return true;
            }
        }
        if (NetworkUtil.isAvailable()) {
            // The entry becomes QUEUED and is pointed at its temp path first; TO_PATH is then read
            // back through getFilePath, so the downloader writes wherever the cache now reports
            // for this URI.
            this.cache.setStatus(fromUri, CacheStatus.QUEUED);
            File internalDir = this.cache.getCacheDir();
            // mkdirs creates any missing parent folders of the cache directory and does nothing if
            // it already exists.
            internalDir.mkdirs();
            String tempPath = this.cache.getTempPath(fromUri);
            this.cache.setPath(fromUri, tempPath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.garnonix.qurankarim_warch.extra.FROM_URI", fromUri);
            intent.putExtra("com.garnonix.qurankarim_warch.extra.TO_PATH", this.cache.getFilePath(fromUri));
            intent.putExtra("com.garnonix.qurankarim_warch.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.garnonix.qurankarim_warch.extra.AUTOPLAY", autoplay);
            // The downloader always receives OVERWRITE false, whatever the overwrite argument was;
            // that argument only decides whether the cached-file shortcut above is skipped.
            intent.putExtra("com.garnonix.qurankarim_warch.extra.OVERWRITE", false);
            // A response typed text/html is listed as unacceptable so that it is not kept as
            // audio.
            ArrayList<String> badMimeTypes = new ArrayList<>();
            badMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.garnonix.qurankarim_warch.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
            startService(intent);
            return true;
        }
        return false;
    }

    @Override
    public final CacheItem getItem(String uri) {
        // Like the forwarding overrides below, this uses the current cache; when it is null the
        // getters return an empty item, an empty string, false, NONE or the Context cache
        // directory, and the setters do nothing.
        return this.cache != null ? this.cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(uri, progress);
        }
    }

    @Override
    public final void setProgressWithStatus(String uri, int progress, CacheStatus status) {
        if (this.cache != null) {
            this.cache.setProgressWithStatus(uri, progress, status);
        }
    }

    @Override
    public final void setCached(String uri, boolean cached) {
        if (this.cache != null) {
            this.cache.setCached(uri, cached);
        }
    }

    @Override
    public final void setStatus(String uri, CacheStatus status) {
        if (this.cache != null) {
            this.cache.setStatus(uri, status);
        }
    }

    @Override
    public final void setPath(String uri, String path) {
        if (this.cache != null) {
            this.cache.setPath(uri, path);
        }
    }

    @Override
    public final void setListener(CacheListener listener) {
        // The listener is kept on the service and is not forwarded to the wrapped cache.
        this.listener = listener;
    }

    @Override
    public final File getCacheDir() {
        return this.cache != null ? this.cache.getCacheDir() : super.getCacheDir();
    }

    @Override
    public final String getFilePath(String uri) {
        return this.cache != null ? this.cache.getFilePath(uri) : "";
    }

    @Override
    public final String getDisplayName(String uri) {
        return this.cache != null ? this.cache.getDisplayName(uri) : "";
    }

    @Override
    public final String getTempPath(String uri) {
        return this.cache != null ? this.cache.getTempPath(uri) : "";
    }

    @Override
    public final boolean isCached(String uri) {
        return this.cache != null ? this.cache.isCached(uri) : false;
    }

    @Override
    public final CacheStatus getStatus(String uri) {
        return this.cache != null ? this.cache.getStatus(uri) : CacheStatus.NONE;
    }

    @Override
    public final boolean hasItem(String uri) {
        return this.cache != null ? this.cache.hasItem(uri) : false;
    }

    private void startSave(String fileName) {
        // The whole cache travels to the saver as a Parcelable extra, cast to AudioCacheMap; a
        // request for the file already being saved, or for an empty name, is ignored.
        if (fileName != null && fileName.length() > 0 && this.cache != null && !fileName.equals(this.saveFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.garnonix.qurankarim_warch.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
            intent.putExtra("com.garnonix.qurankarim_warch.extra.FILENAME", fileName);
            this.saving = true;
            this.saveFileName = fileName;
            startService(intent);
        }
    }

    final void startLoad(String fileName) {
        // A load of the file already loading, or of an empty name, is ignored; the loaded map only
        // replaces the cache when the LOADED broadcast arrives.
        if (fileName != null && fileName.length() > 0 && this.cache != null && !fileName.equals(this.loadFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.garnonix.qurankarim_warch.extra.FILENAME", fileName);
            this.loading = true;
            this.loadFileName = fileName;
            startService(intent);
            // Starting the queued file consumes the queue entry so that the saver receiver will
            // not start it a second time.
            if (fileName.equals(this.pendingLoadName)) {
                this.pendingLoadName = "";
            }
        }
    }

    // saves the currently loaded cache first; the load then starts once the save has finished
    public final void requestLoad(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        // For example, with a.dat loaded, requestLoad("b.dat") queues b.dat and saves a.dat, and
        // the SAVED reply then starts the b.dat load; requestLoad("a.dat") just clears the queue,
        // because a.dat is already loaded; with nothing loaded yet, the load starts directly.
        if (this.pendingSaveName != null && this.pendingSaveName.length() != 0) {
            if (!fileName.equals(this.pendingSaveName)) {
                this.pendingLoadName = fileName;
                startSave(this.pendingSaveName);
                return;
            } else {
                this.pendingLoadName = "";
                return;
            }
        }
        startLoad(fileName);
    }

    /**
     * Handles the loader's replies but acts only on one whose FILENAME equals the load in flight,
     * so stale or foreign replies change nothing.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garnonix.qurankarim_warch.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.garnonix.qurankarim_warch.extra.FILENAME");
                if (fileName != null && fileName.equals(service.loadFileName)) {
                    // The loaded file becomes the one that onDestroy and the next requestLoad will
                    // save back.
                    service.pendingSaveName = fileName;
                    // The parcel replaces the whole cache, so the listener must be attached again
                    // on the next lines before status changes can be reported.
                    service.cache = intent.getParcelableExtra("com.garnonix.qurankarim_warch.extra.AUDIO_CACHE");
                    if (fileName.equals(service.pendingLoadName)) {
                        service.pendingLoadName = "";
                    }
                    service.cache.setListener(new ServiceCacheListener(service));
                    service.broadcastLoaded(fileName);
                    service.loading = false;
                    service.loadFileName = "";
                }
            } else if ("com.garnonix.qurankarim_warch.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.garnonix.qurankarim_warch.extra.FILENAME");
                if (fileName != null && fileName.equals(service.loadFileName)) {
                    // On cancel or error, the previous cache stays in place and only the loading
                    // state is cleared.
                    service.broadcastCancelled(fileName);
                    service.loading = false;
                    service.loadFileName = "";
                }
            } else if ("com.garnonix.qurankarim_warch.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.garnonix.qurankarim_warch.extra.FILENAME");
                if (fileName != null && fileName.equals(service.loadFileName)) {
                    service.broadcastError();
                    service.loading = false;
                    service.loadFileName = "";
                }
            }
        }
    }

    /**
     * Handles the saver's replies; a success, a cancellation or an error each clear the saving
     * state and then start any load queued by requestLoad, so a failed save does not block the
     * switch.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garnonix.qurankarim_warch.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.garnonix.qurankarim_warch.extra.FILENAME");
                // Only the reply for the save in flight counts; replies naming any other file are
                // ignored.
                if (fileName != null && fileName.equals(service.saveFileName)) {
                    service.broadcastSaved(fileName);
                    service.saving = false;
                    service.saveFileName = "";
                    if (service.pendingLoadName != null && service.pendingLoadName.length() > 0) {
                        service.startLoad(service.pendingLoadName);
                        // startLoad has normally cleared this already; it is cleared again so that
                        // the queue is empty even if startLoad skipped the file, for example
                        // because that same load is already running.
                        service.pendingLoadName = "";
                    }
                }
            } else if ("com.garnonix.qurankarim_warch.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.garnonix.qurankarim_warch.extra.FILENAME");
                if (fileName != null && fileName.equals(service.saveFileName)) {
                    service.broadcastCancelled(fileName);
                    service.saving = false;
                    service.saveFileName = "";
                    if (service.pendingLoadName != null && service.pendingLoadName.length() > 0) {
                        service.startLoad(service.pendingLoadName);
                        service.pendingLoadName = "";
                    }
                }
            } else if ("com.garnonix.qurankarim_warch.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.garnonix.qurankarim_warch.extra.FILENAME");
                if (fileName != null && fileName.equals(service.saveFileName)) {
                    service.broadcastError();
                    service.saving = false;
                    service.saveFileName = "";
                    if (service.pendingLoadName != null && service.pendingLoadName.length() > 0) {
                        service.startLoad(service.pendingLoadName);
                        service.pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Maps downloader events onto cache entries and ignores URIs that are empty or absent from the
     * current cache.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garnonix.qurankarim_warch.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.garnonix.qurankarim_warch.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.garnonix.qurankarim_warch.extra.TO_PATH");
                    // DOWNLOADING only changes the status and relays the event; the path is not
                    // stored.
                    service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                    service.broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.garnonix.qurankarim_warch.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garnonix.qurankarim_warch.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.garnonix.qurankarim_warch.extra.TO_PATH");
                    // The entry is marked cached before its status becomes DOWNLOADED, so a later
                    // startDownload without overwrite can answer from disk.
                    service.cache.setCached(fromUri, true);
                    service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                    service.broadcastDownloaded(fromUri, toPath, intent.getBooleanExtra("com.garnonix.qurankarim_warch.extra.AUTOPLAY", false));
                }
            } else if ("com.garnonix.qurankarim_warch.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garnonix.qurankarim_warch.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
                    // A cancelled download only updates the status; no app broadcast is sent for
                    // it.
                    service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
                }
            } else if ("com.garnonix.qurankarim_warch.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.garnonix.qurankarim_warch.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
                    service.cache.setStatus(fromUri, CacheStatus.ERROR);
                    String message = intent.getStringExtra("com.garnonix.qurankarim_warch.extra.ERROR_MESSAGE");
                    // A non-empty ERROR_MESSAGE is forwarded together with the URI; otherwise the
                    // generic error with no file is sent.
                    if (message != null && message.length() > 0) {
                        service.broadcastErrorMessage(fromUri, message);
                    } else {
                        service.broadcastError();
                    }
                }
            }
        }
    }
}
