package com.garnonix.qurankarim_warch;

/**
 * Marks a deleted item not cached and broadcasts DELETED, or an error when the file stayed.
 */
public class DeleteCallback {
    private final AudioCacheService service;
    private final String fromUri;
    private final String path;

    public DeleteCallback(AudioCacheService service, String fromUri, String path) {
        this.service = service;
        this.fromUri = fromUri;
        this.path = path;
    }

    /**
     * Runs on the main thread, from FileDeleteTask.onPostExecute.
     */
    void onDeleted(boolean deleted) {
        if (deleted) {
            service.setCached(fromUri, false);
            // After a delete the status is READY, not NONE.
            service.setStatus(fromUri, CacheStatus.READY);
            service.broadcastDeleted(fromUri, path);
        } else {
            // When the file could not be deleted, the cached flag and status stay as they were.
            service.broadcastErrorFile(fromUri);
        }
    }
}
