/*
 * Runs each playlist-manager job against every Audio-numbered manager class, one parameter row per
 * class, and drives the service through ServiceHost as Android would start it. Tests build intents
 * with intent() and hand them to run(), which starts the service, lets the host settle and returns
 * the last broadcast; broadcast() then strips that broadcast's action prefix for comparison. The
 * manager's static current playlist and its static status queries are reached by reflection, so
 * tests can read or clear that shared state between requests. Playlist files are written into the
 * app's files directory before a LOAD reads them.
 */
package com.garnonix.qurankarim_warch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Each job of the seventeen playlist managers, each manager started by the host as Android would.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key on both requests and broadcasts, so a key such as FILENAME is read
     * back as EXTRA + "FILENAME".
     */
    private static final String EXTRA = "com.garnonix.qurankarim_warch.PlaylistManager.extra.";
    /**
     * The product 3,600,000 fits an int; storing it as a long makes later sums such as 25 * HOUR =
     * 90,000,000 use long arithmetic.
     */
    private static final long HOUR = 60 * 60 * 1000;

    /**
     * The name pattern labels each case as Audio plus its number, e.g. Audio68750; the boolean
     * becomes keepsTracks.
     */
    @Parameters(name = "Audio{0}")
    public static List<Object[]> managers() {
        // whether the manager's EXPAND keeps the tracks the playlist already has
        return Arrays.asList(new Object[][] {
                {"68750", true}, {"68873", true}, {"68894", true}, {"69060", true}, {"69262", false},
                {"70958", false}, {"70977", false}, {"71044", false}, {"71203", true}, {"71343", true},
                {"71350", true}, {"71481", true}, {"71589", false}, {"71628", false}, {"71653", false},
                {"71656", false}, {"71682", false}});
    }

    /**
     * Each test instance gets its own host, so its map of running services starts empty.
     */
    private final ServiceHost host = new ServiceHost();
    private final String number;
    private final boolean keepsTracks;
    private final Class<?> manager;

    public PlaylistManagerTest(String number, boolean keepsTracks) throws ClassNotFoundException {
        this.number = number;
        this.keepsTracks = keepsTracks;
        // The number gives the class name, e.g. 68750 gives Audio68750_PlaylistManager; an unknown
        // number fails construction with ClassNotFoundException.
        this.manager = Class.forName("com.garnonix.qurankarim_warch.Audio" + number + "_PlaylistManager");
    }

    private Intent intent(String action, Object... extras) {
        // The action embeds the number after a dot, e.g.
        // ...Audio68750.PlaylistManager.action.LOAD, while the class name uses an underscore.
        Intent intent = new Intent("com.garnonix.qurankarim_warch.Audio" + number + ".PlaylistManager.action." + action)
                .setClassName(host.app, manager.getName());
        // Extras come as key/value pairs, so an odd count throws ArrayIndexOutOfBoundsException at
        // extras[i + 1].
        for (int i = 0; i < extras.length; i += 2) {
            Object value = extras[i + 1];
            // Unboxing picks the primitive putExtra overload, so the manager sees a long, int or
            // boolean extra rather than a Serializable one.
            if (value instanceof Long) {
                intent.putExtra(EXTRA + extras[i], (long) (Long) value);
            } else if (value instanceof Integer) {
                intent.putExtra(EXTRA + extras[i], (int) (Integer) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(EXTRA + extras[i], (boolean) (Boolean) value);
            } else {
                // Any other type is cast to String, so it throws ClassCastException; null passes
                // through as a null string extra.
                intent.putExtra(EXTRA + extras[i], (String) value);
            }
        }
        return intent;
    }

    /** Starts the manager with the intent, lets it finish, and returns the last broadcast. */
    private Intent run(String action, Object... extras) throws Exception {
        // Broadcasts accumulate across requests, so if this request sent none, an earlier one is
        // returned instead.
        host.start(intent(action, extras));
        host.settle();
        List<Intent> sent = host.broadcasts();
        return sent.get(sent.size() - 1);
    }

    private String broadcast(Intent intent) {
        // Leaves only the suffix, e.g. PLAYLIST_LOADED.
        return intent.getAction().replace("com.garnonix.qurankarim_warch.Audio" + number + ".PlaylistManager.broadcast.", "");
    }

    private void writeFile(String name, String text) throws Exception {
        Files.write(new File(host.app.getFilesDir(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A one-track playlist with id juz-amma; savedAt fills the timestamp field that the stale
     * tests set to past or future times.
     */
    private void writePlaylist(String name, long savedAt) throws Exception {
        writeFile(name, "{\"id\": \"juz-amma\", \"title\": \"Juz Amma\", \"timestamp\": " + savedAt + ", \"tracks\": ["
                + "{\"file\": \"078.mp3\", \"title\": \"An-Naba\", \"description\": \"Sura 78\", \"type\": \"audio/mpeg\"}]}");
    }

    private Playlist currentPlaylist() throws Exception {
        return (Playlist) playlistField().get(null);
    }

    /**
     * Takes the first static Playlist field found and opens it, so tests can read and also clear a
     * private field; a manager without one fails with AssertionError.
     */
    private Field playlistField() {
        for (Field field : manager.getDeclaredFields()) {
            if (field.getType() == Playlist.class && Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                return field;
            }
        }
        throw new AssertionError("no current playlist in " + manager);
    }

    /** Calls the manager's own static query: readStatus/getStatus, isLoading..., isExpanding, isSaving... */
    private Object query(String prefix, Class<?> returns) throws Exception {
        // With prefix "" any static method taking one ContextWrapper and returning the given type
        // matches, so status() takes the first such method in getDeclaredMethods order.
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().startsWith(prefix) && method.getReturnType() == returns
                    && Arrays.equals(method.getParameterTypes(), new Class<?>[] {ContextWrapper.class})) {
                method.setAccessible(true);
                return method.invoke(null, host.app);
            }
        }
        throw new AssertionError("no " + prefix + " in " + manager);
    }

    private PlaylistStatus status() throws Exception {
        return (PlaylistStatus) query("", PlaylistStatus.class);
    }

    private Intent expand(String filename, boolean save) throws Exception {
        // The four track arrays are passed by resource id; the assertions below expect them to add
        // three tracks, the last being 003.mp3.
        return run("EXPAND", "FILES_RES_ID", R.array.track_files, "TITLES_RES_ID", R.array.track_titles,
                "DESCRIPTIONS_RES_ID", R.array.track_descriptions, "TRACK_TYPES_RES_ID", R.array.track_types,
                "FILENAME", filename, "SAVE_AFTER_EXPANDING", save);
    }

    @Test
    public void loadSetsTheCurrentPlaylist() throws Exception {
        // One hour old stays within the default maximum age, unlike the 25-hour-old file in
        // loadReportsWhyNothingWasLoaded.
        writePlaylist("juz.json", System.currentTimeMillis() - HOUR);
        Intent loaded = run("LOAD", "FILENAME", "juz.json");
        assertEquals("PLAYLIST_LOADED", broadcast(loaded));
        assertEquals("juz.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("juz-amma", currentPlaylist().getId());
        assertEquals("Juz Amma", currentPlaylist().getTitle());
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void expandAddsTheArraysAndSavesThePlaylist() throws Exception {
        writePlaylist("juz.json", System.currentTimeMillis());
        run("LOAD", "FILENAME", "juz.json");
        // Counting first limits the checks to this request's broadcasts, since expand returns only
        // the last while both EXPANDED and SAVED must appear in that order.
        int before = host.broadcasts().size();
        expand("expanded.json", true);
        List<Intent> sent = host.broadcasts().subList(before, host.broadcasts().size());
        assertEquals("PLAYLIST_EXPANDED", broadcast(sent.get(0)));
        assertEquals("juz-amma", sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("PLAYLIST_SAVED", broadcast(sent.get(1)));

        // Clearing the static playlist makes the next load prove the file was written, rather than
        // memory still holding the expanded list.
        playlistField().set(null, null);
        assertEquals("PLAYLIST_LOADED", broadcast(run("LOAD", "FILENAME", "expanded.json")));
        Playlist expanded = currentPlaylist();
        assertEquals("juz-amma", expanded.getId());
        assertEquals("Juz Amma", expanded.getTitle());
        List<Playlist.Track> tracks = expanded.getTracks();
        // The arrays give three tracks; a manager that keeps existing tracks puts the original
        // 078.mp3 first, making four.
        assertEquals(keepsTracks ? 4 : 3, tracks.size());
        if (keepsTracks) {
            assertEquals("078.mp3", tracks.get(0).file);
        }
        Playlist.Track last = tracks.get(tracks.size() - 1);
        assertEquals(Arrays.asList("003.mp3", "Al-Imran", "Sura 3", "audio/mpeg"),
                Arrays.asList(last.file, last.title, last.description, last.type));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        writePlaylist("juz.json", System.currentTimeMillis());
        run("LOAD", "FILENAME", "juz.json");
        Intent saved = run("SAVE", "FILENAME", "copy.json");
        assertEquals("PLAYLIST_SAVED", broadcast(saved));
        assertEquals("copy.json", saved.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());
        // After a finished save, neither busy flag may stay raised.
        assertFalse((Boolean) query("isLoading", boolean.class));
        assertFalse((Boolean) query("isSaving", boolean.class));
        // saved now, so a load that allows one hour finds it fresh
        assertEquals("PLAYLIST_LOADED", broadcast(run("LOAD", "FILENAME", "copy.json", "MAX_AGE_MILLISECS", HOUR)));
    }

    /** Holds the manager's worker while the request and a CANCEL arrive; the one broadcast after. */
    private Intent cancelUnderWay(Intent request) throws Exception {
        // The service is created before pausing, so its worker looper exists to be paused; while
        // paused, the request and the CANCEL both queue before the request's work runs.
        IntentService service = (IntentService) host.service(manager.getName());
        // IntentService keeps its worker looper in the private mServiceLooper field, read here by
        // reflection.
        Field looperField = IntentService.class.getDeclaredField("mServiceLooper");
        looperField.setAccessible(true);
        Looper worker = (Looper) looperField.get(service);
        int before = host.broadcasts().size();
        shadowOf(worker).pause();
        host.start(request);
        host.start(intent("CANCEL"));
        shadowOf(worker).unPause();
        host.settle();
        // Exactly one broadcast must follow: the error for the cancelled request, with nothing
        // else from the request itself.
        assertEquals(before + 1, host.broadcasts().size());
        return host.broadcasts().get(before);
    }

    @Test
    public void cancelEndsALoadOrAnExpandUnderWay() throws Exception {
        writePlaylist("juz.json", System.currentTimeMillis());
        Intent load = cancelUnderWay(intent("LOAD", "FILENAME", "juz.json"));
        assertEquals("ERROR", broadcast(load));
        assertEquals("CANCELLED_LOADING", load.getStringExtra(EXTRA + "STATUS"));

        // A playlist is loaded first because an expand needs a current one, as
        // requestsWithoutANameOrAPlaylistGiveErrors shows.
        run("LOAD", "FILENAME", "juz.json");
        Intent expand = cancelUnderWay(intent("EXPAND", "FILES_RES_ID", R.array.track_files));
        assertEquals("ERROR", broadcast(expand));
        assertEquals("CANCELLED_EXPANDING", expand.getStringExtra(EXTRA + "STATUS"));
        assertEquals("juz-amma", expand.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void loadReportsWhyNothingWasLoaded() throws Exception {
        // No such file was written, so the status is NOT_FOUND.
        Intent missing = run("LOAD", "FILENAME", "missing.json");
        assertEquals("PLAYLIST_NOT_LOADED", broadcast(missing));
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        // At 25 hours old the file is past the default maximum age.
        writePlaylist("old.json", System.currentTimeMillis() - 25 * HOUR);
        Intent stale = run("LOAD", "FILENAME", "old.json");
        assertEquals("PLAYLIST_NOT_LOADED", broadcast(stale));
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        // a maximum age of 0 turns the check off
        assertEquals("PLAYLIST_LOADED", broadcast(run("LOAD", "FILENAME", "old.json", "MAX_AGE_MILLISECS", 0L)));

        // A timestamp an hour ahead is also STALE, so the age check rejects saves dated in the
        // future.
        writePlaylist("future.json", System.currentTimeMillis() + HOUR);
        assertEquals("STALE", run("LOAD", "FILENAME", "future.json").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadOfAFileThatIsNotAPlaylistEndsInAnError() throws Exception {
        writeFile("notes.txt", "not a playlist");
        Intent notLoaded = run("LOAD", "FILENAME", "notes.txt");
        assertEquals("PLAYLIST_NOT_LOADED", broadcast(notLoaded));
        assertEquals("ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        // After a failed load, all three busy flags must be down.
        assertFalse((Boolean) query("isLoading", boolean.class));
        assertFalse((Boolean) query("isExpanding", boolean.class));
        assertFalse((Boolean) query("isSaving", boolean.class));
    }

    @Test
    public void requestsWithoutANameOrAPlaylistGiveErrors() throws Exception {
        // An empty name ends in ERROR rather than PLAYLIST_NOT_LOADED, unlike a missing file.
        Intent noName = run("LOAD", "FILENAME", "");
        assertEquals("ERROR", broadcast(noName));
        assertEquals("ERROR_LOADING", noName.getStringExtra(EXTRA + "STATUS"));

        // With no current playlist, both EXPAND and SAVE fail.
        playlistField().set(null, null);
        Intent noPlaylist = expand("expanded.json", true);
        assertEquals("ERROR", broadcast(noPlaylist));
        assertEquals("ERROR_EXPANDING", noPlaylist.getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_SAVING", run("SAVE", "FILENAME", "copy.json").getStringExtra(EXTRA + "STATUS"));

        writePlaylist("juz.json", System.currentTimeMillis());
        run("LOAD", "FILENAME", "juz.json");
        // SAVE with no FILENAME extra fails even with a playlist loaded.
        Intent unnamed = run("SAVE");
        assertEquals("ERROR", broadcast(unnamed));
        assertEquals("ERROR_SAVING", unnamed.getStringExtra(EXTRA + "STATUS"));
    }
}
