/*
 * Runs the service under Robolectric through a ServiceHost that starts and binds it. An HttpServer
 * on a free local port serves three paths: a small audio body, an HTML page and a slow body that
 * waits on a latch. Tests start actions with string extras, let the host settle, then check the
 * cache state and the broadcasts the host recorded. setUp starts the server before the service.
 * tearDown releases the latch before stopping the server, so a held slow response can finish.
 */
package com.garnonix.qurankarim_warch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache service's jobs, started and bound by the host, with a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PACKAGE = "com.garnonix.qurankarim_warch.";
    /**
     * Only the bytes matter: tests compare the downloaded file with them byte for byte.
     */
    private static final byte[] AUDIO = "ID3 not really an mp3, but bytes all the same".getBytes(StandardCharsets.UTF_8);

    private final ServiceHost host = new ServiceHost();
    /**
     * Holds back the second half of slow.mp3 until a test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Gets one entry per sura.mp3 request, so its size counts how often that audio was fetched.
     */
    private final List<String> acceptHeaders = new ArrayList<>();
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which uri() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sura.mp3", exchange -> {
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A fixed length, so the client reads exactly AUDIO.length bytes.
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.createContext("/page.mp3", exchange -> {
            // The charset parameter means the type only matches after the downloader strips
            // everything from the semicolon on.
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html>moved</html>".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Declares twice the length but sends only half and then waits. The client therefore
            // stays blocked in a read until the latch is released.
            exchange.sendResponseHeaders(200, 2 * AUDIO.length);
            OutputStream body = exchange.getResponseBody();
            body.write(AUDIO);
            body.flush();
            try {
                // The 20-second limit ends the response even if nothing releases the latch.
                release.await(20, TimeUnit.SECONDS);
                body.write(AUDIO);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        server.start();
        // START is sent in setUp, so every test begins with a running service.
        service = (AudioCacheService) host.start(action("START"));
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent action(String name, String... extras) {
        Intent intent = new Intent(PACKAGE + "AudioCache.action." + name).setClass(host.app, AudioCacheService.class);
        // Extras come in name and value pairs, and each name gets the "extra." prefix.
        // action("DOWNLOAD", "FROM_URI", u) puts u under the FROM_URI extra.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(PACKAGE + "extra." + extras[i], extras[i + 1]);
        }
        return intent;
    }

    private void run(String name, String... extras) throws Exception {
        host.start(action(name, extras));
        host.settle();
    }

    /** The service's own broadcasts with this action, oldest first. */
    private List<Intent> sent(String broadcast) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : host.broadcasts()) {
            // Keeps only the service's own "AudioCache.broadcast." actions, so worker results such
            // as FileDownloader.broadcast.DOWNLOADED are left out.
            if (intent.getAction().equals(PACKAGE + "AudioCache.broadcast." + broadcast)) {
                found.add(intent);
            }
        }
        return found;
    }

    private String extra(Intent intent, String name) {
        return intent.getStringExtra(PACKAGE + "extra." + name);
    }

    private void download(String uri) throws Exception {
        run("DOWNLOAD", "FROM_URI", uri);
    }

    @Test
    public void startRegistersTheReceiversOfItsWorkers() {
        for (String worker : new String[] {"FileDownloader", "AudioCacheSaver", "AudioCacheLoader"}) {
            // Each worker's ERROR action, with CATEGORY_DEFAULT as the workers send it, must find
            // exactly one registered receiver.
            Intent result = new Intent(PACKAGE + worker + ".broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT);
            assertEquals(worker, 1, shadowOf(host.app).getReceiversForIntent(result).size());
        }
    }

    @Test
    public void aBoundClientReadsAndChangesTheCache() throws Exception {
        AudioCacheService bound = ((ServiceBinder) host.bind(AudioCacheService.class)).getService();
        // Binding gives back the same instance that setUp started.
        assertSame(service, bound);
        String uri = uri("juz/sura.mp3");
        assertFalse(bound.hasItem(uri));
        // An unknown URI reads as an empty item and is not added by the read.
        assertEquals(CacheStatus.NONE, bound.getStatus(uri));
        assertEquals("", bound.getFilePath(uri));

        bound.setPath(uri, "/sdcard/sura.mp3");
        bound.setCached(uri, true);
        bound.setProgressWithStatus(uri, 40, CacheStatus.DOWNLOADING);
        assertTrue(bound.hasItem(uri));
        assertTrue(bound.isCached(uri));
        assertEquals("/sdcard/sura.mp3", bound.getItem(uri).path);
        assertEquals(40, bound.getItem(uri).progress);
        assertEquals(CacheStatus.DOWNLOADING, bound.getStatus(uri));
        assertEquals("sura.mp3", bound.getDisplayName(uri));
        // the temp path is the URI's own file in the cache directory
        File temp = new File(bound.getTempPath(uri));
        assertEquals(bound.getCacheDir(), temp.getParentFile());
        assertTrue(temp.getName().endsWith("sura.mp3"));
        // Two URIs that end in the same segment must still get different temp paths.
        assertNotEquals(bound.getTempPath(uri), bound.getTempPath(uri("sura.mp3")));
    }

    @Test
    public void downloadFetchesTheAudioIntoTheCache() throws Exception {
        String uri = uri("sura.mp3");
        download(uri);
        // The Accept header the request carried.
        assertEquals("audio/*", acceptHeaders.get(0));
        assertEquals(1, sent("DOWNLOADING").size());
        Intent downloaded = sent("DOWNLOADED").get(0);
        assertEquals(uri, extra(downloaded, "FROM_URI"));
        String path = extra(downloaded, "TO_PATH");
        // The path in DOWNLOADED is the one recorded in the cache.
        assertEquals(service.getFilePath(uri), path);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri));
    }

    @Test
    public void anAudioFileInTheCacheIsNotFetchedAgain() throws Exception {
        String uri = uri("sura.mp3");
        download(uri);
        download(uri);
        // The second download of a cached URI makes no request, so there is still only one Accept
        // header.
        assertEquals(1, acceptHeaders.size());
        assertEquals(uri, extra(sent("ALREADY_IN_CACHE").get(0), "FROM_URI"));
        assertEquals(CacheStatus.READY, service.getStatus(uri));

        // once the file is gone, the item is fetched again
        new File(service.getFilePath(uri)).delete();
        // With its file deleted the item is fetched again, giving a second request and a second
        // DOWNLOADED.
        download(uri);
        assertEquals(2, acceptHeaders.size());
        assertEquals(2, sent("DOWNLOADED").size());
    }

    @Test
    public void aFailedDownloadGivesAnErrorWithItsMessage() throws Exception {
        // page.mp3 fails on its text/html type. missing.mp3 has no context, so the server answers
        // 404.
        for (String name : new String[] {"page.mp3", "missing.mp3"}) {
            String uri = uri(name);
            download(uri);
            List<Intent> errors = sent("ERROR");
            // Errors pile up over the loop, so the last one belongs to this round's URI.
            Intent error = errors.get(errors.size() - 1);
            assertEquals(uri, extra(error, "FILE"));
            // The message carries either the rejected type or the HTTP code.
            assertTrue(extra(error, "ERROR_MESSAGE"), extra(error, "ERROR_MESSAGE").contains(name.equals("page.mp3") ? "text/html" : "404"));
            assertEquals(CacheStatus.ERROR, service.getStatus(uri));
            assertFalse(service.isCached(uri));
            // No partial file remains at the temp path.
            assertFalse(new File(service.getTempPath(uri)).exists());
        }
        assertTrue(sent("DOWNLOADED").isEmpty());
    }

    @Test
    public void cancelStopsARunningAndAQueuedDownload() throws Exception {
        String running = uri("slow.mp3");
        String queued = uri("sura.mp3");
        // Both are started before delivery, so sura.mp3 waits in the queue behind slow.mp3.
        host.start(action("DOWNLOAD", "FROM_URI", running));
        host.start(action("DOWNLOAD", "FROM_URI", queued));
        host.deliverStarted();
        long end = System.currentTimeMillis() + 20000;
        // Runs the main looper until the DOWNLOADING status for slow.mp3 has been applied, giving
        // up after 20 seconds. At that point the body's first half has been sent and the rest is
        // held by the latch.
        while (service.getStatus(running) != CacheStatus.DOWNLOADING && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(CacheStatus.QUEUED, service.getStatus(queued));
        service.cancelDownload(running);
        service.cancelDownload(queued);
        // The cancels are delivered while slow.mp3 is still held. The latch then lets the read
        // return, so the copy loop sees the mark.
        host.deliverStarted();
        release.countDown();
        host.settle();

        assertEquals(CacheStatus.CANCELLED, service.getStatus(running));
        assertEquals(CacheStatus.CANCELLED, service.getStatus(queued));
        // The partly written slow.mp3 file was deleted.
        assertFalse(new File(service.getTempPath(running)).exists());
        // Only sura.mp3 records an Accept header, so an empty list shows that the queued download
        // never connected.
        assertTrue(acceptHeaders.isEmpty());
        assertTrue(sent("DOWNLOADED").isEmpty());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = uri("sura.mp3");
        download(uri);
        File file = new File(service.getFilePath(uri));
        run("DELETE", "FROM_URI", uri);
        assertFalse(file.exists());
        assertEquals(uri, extra(sent("DELETED").get(0), "FROM_URI"));
        assertFalse(service.isCached(uri));
        // Deleting leaves the item in the map, not cached and READY.
        assertEquals(CacheStatus.READY, service.getStatus(uri));
    }

    @Test
    public void aSavedCacheLoadsBack() throws Exception {
        String uri = uri("sura.mp3");
        download(uri);
        run("SAVE_CACHE");
        // SAVE_CACHE without a name uses this default file name.
        assertEquals("com.garnonix.qurankarim_warch_cache.dat", extra(sent("SAVED").get(0), "FILENAME"));

        // another run of the app loads it
        ServiceHost next = new ServiceHost();
        // A second host stands for the next run of the app and loads the default file that the
        // first host saved.
        AudioCacheService loaded = (AudioCacheService) next.start(action("LOAD_CACHE"));
        next.settle();
        assertEquals(1, sent("LOADED").size());
        assertTrue(loaded.isCached(uri));
        assertEquals(service.getFilePath(uri), loaded.getFilePath(uri));
        // The status comes back as saved, DOWNLOADED, not READY.
        assertEquals(CacheStatus.DOWNLOADED, loaded.getStatus(uri));
    }

    @Test
    public void loadingAnotherCacheSavesTheLoadedOneFirst() throws Exception {
        // first.dat does not exist yet, so the loader gives an empty cache and still answers
        // LOADED.
        service.requestLoad("first.dat");
        host.settle();
        // a file that does not exist yet loads as an empty cache
        assertEquals("first.dat", extra(sent("LOADED").get(0), "FILENAME"));
        String uri = uri("sura.mp3");
        download(uri);

        service.requestLoad("second.dat");
        host.settle();
        // Switching to second.dat first saved first.dat with the downloaded item, then loaded the
        // empty second.dat.
        assertEquals("first.dat", extra(sent("SAVED").get(0), "FILENAME"));
        assertEquals("second.dat", extra(sent("LOADED").get(1), "FILENAME"));
        assertFalse(service.hasItem(uri));

        service.requestLoad("first.dat");
        host.settle();
        // Loading first.dat again brings the item back, which shows the save came before the
        // switch.
        assertTrue(service.isCached(uri));
    }

    @Test
    public void everyStatusChangeIsBroadcastAndReachesTheClientsListener() throws Exception {
        List<CacheStatus> heard = new ArrayList<>();
        AudioCacheService bound = ((ServiceBinder) host.bind(AudioCacheService.class)).getService();
        // Records every status the service reports to the bound client, in order.
        bound.setListener((uri, status) -> heard.add(status));
        String uri = uri("sura.mp3");
        download(uri);

        List<CacheStatus> broadcast = new ArrayList<>();
        for (Intent change : sent("STATUS_CHANGE")) {
            assertEquals(uri, extra(change, "FILE"));
            broadcast.add(CacheStatus.valueOf(extra(change, "STATUS")));
        }
        // A download passes through exactly these three statuses, each once and in order, both as
        // broadcasts and at the client's listener.
        List<CacheStatus> expected = List.of(CacheStatus.QUEUED, CacheStatus.DOWNLOADING, CacheStatus.DOWNLOADED);
        assertEquals(expected, broadcast);
        assertEquals(expected, heard);

        // the listener is attached again to a loaded cache
        service.requestLoad("other.dat");
        host.settle();
        // After the switch to another cache, a change still reaches the client's listener, so the
        // listener must be attached to the loaded map as well.
        service.setStatus(uri, CacheStatus.READY);
        assertEquals(CacheStatus.READY, heard.get(heard.size() - 1));
    }

    @Test
    public void theCacheMapSurvivesAParcel() {
        AudioCacheMap map = new AudioCacheMap();
        map.setPath("http://a/1.mp3", "/cache/1.mp3");
        map.setCached("http://a/1.mp3", true);
        map.setProgressWithStatus("http://a/1.mp3", 100, CacheStatus.DOWNLOADED);
        // setStatus on a new URI creates an item that has an empty path and is not cached.
        map.setStatus("http://a/2.mp3", CacheStatus.ERROR);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // writeToParcel leaves the position at the end, so it is rewound before reading.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("/cache/1.mp3", copy.getFilePath("http://a/1.mp3"));
        assertTrue(copy.isCached("http://a/1.mp3"));
        assertEquals(100, copy.getItem("http://a/1.mp3").progress);
        assertEquals(CacheStatus.DOWNLOADED, copy.getStatus("http://a/1.mp3"));
        assertEquals(CacheStatus.ERROR, copy.getStatus("http://a/2.mp3"));
        // The second item survives as well, with only its status set.
        assertFalse(copy.isCached("http://a/2.mp3"));
    }
}
