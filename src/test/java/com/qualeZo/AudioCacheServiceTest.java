/*
 * Drives AudioCacheService through intents started on the app and through direct calls, then
 * checks the local broadcasts it sends, the files it leaves at its cache paths and the status of
 * its entries; the last test exercises AudioCacheMap on its own. setUp registers the cache names
 * "one" and "two", collects five broadcast actions into got, binds the service and switches it to
 * "one". took() drains got into one string, so a test compares the whole ordered sequence of
 * broadcasts at once. Tests that need a fresh service call tearDown's host.destroy and setUp
 * again.
 */
package com.qualeZo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * X prefixes every extra key and B every broadcast action; took() cuts B off, so a broadcast
     * reads as "DOWNLOADED <uri>;".
     */
    private static final String X = "com.example.audioplayer.extra.";
    private static final String B = "com.example.audioplayer.AudioCache.broadcast.";
    private AndroidHost host;
    private AudioCacheService service;
    private List<Intent> got;

    @Before
    public void setUp() {
        AudioCacheService.registerCache("one", null);
        AudioCacheService.registerCache("two", null);
        host = new AndroidHost();
        // Only these five actions are collected, so an ERROR broadcast never shows up in took().
        got = host.listen(B + "DOWNLOADED", B + "ALREADY_IN_CACHE", B + "SAVED", B + "DELETED", B + "LOADED");
        service = host.bindable(AudioCacheService.class);
        // In a fresh test this switch leaves got empty, as the first took() in
        // downloadsIntoTheCacheAndSaves holds only download broadcasts; after SAVE_CACHE and a new
        // setUp it yields "LOADED one;".
        service.switchFile("one");
        host.run();
    }

    @After
    public void tearDown() {
        host.destroy();
    }

    private void start(String action, String extra, String value) {
        // The explicit component sends the action to AudioCacheService; the extra key is X plus
        // the given name.
        host.app.startService(new Intent("com.example.audioplayer.AudioCache.action." + action, null,
                host.app, AudioCacheService.class).putExtra(X + extra, value));
    }

    /** The actions received since the last call, each with its FROM_URI or FILENAME. */
    private String took() {
        StringBuilder s = new StringBuilder();
        for (Intent i : got) {
            // FROM_URI wins over FILENAME; with neither, StringBuilder appends "null". For
            // example, SAVED with FILENAME "one" gives "SAVED one;".
            String v = i.getStringExtra(X + "FROM_URI");
            s.append(i.getAction().substring(B.length())).append(' ')
                    .append(v != null ? v : i.getStringExtra(X + "FILENAME")).append(';');
        }
        // Clearing makes each call return only what arrived since the previous one.
        got.clear();
        return s.toString();
    }

    @Test
    public void downloadsIntoTheCacheAndSaves() throws Exception {
        String a = host.serve("/a.mp3", 200, "audio/mpeg", new byte[]{1, 2, 3});
        String b = host.serve("/b.mp3", 200, "audio/mpeg", new byte[]{4, 5});
        start("DOWNLOAD", "FROM_URI", a);
        start("DOWNLOAD", "FROM_URI", b);
        host.run();
        // Both downloads are reported in start order, followed by a single SAVED for the current
        // cache file "one".
        assertEquals("DOWNLOADED " + a + ";DOWNLOADED " + b + ";SAVED one;", took());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(service.getFilePath(a)).toPath()));
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(new File(service.getFilePath(b)).toPath()));
        assertTrue(service.isCached(a) && service.isCached(b));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Downloading an already cached URI gives ALREADY_IN_CACHE instead of DOWNLOADED, and the
        // cache is still saved.
        start("DOWNLOAD", "FROM_URI", a);
        host.run();
        assertEquals("ALREADY_IN_CACHE " + a + ";SAVED one;", took());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void errorsCancelDeleteAndOffline() throws Exception {
        // A 200 response with an HTML content type and a 404 must both end as ERROR, with no file
        // at the cache path.
        String html = host.serve("/h.mp3", 200, "text/html; charset=utf-8", new byte[]{1});
        String missing = host.serve("/m.mp3", 404, "audio/mpeg", new byte[]{1});
        start("DOWNLOAD", "FROM_URI", html);
        start("DOWNLOAD", "FROM_URI", missing);
        host.run();
        for (String uri : new String[]{html, missing}) {
            assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(uri).status);
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());

        // The downloader runs on its own thread, and the cancel comes once the file is begun.
        String big = host.serve("/big.mp3", 200, "audio/mpeg", new byte[32 << 20]);
        assertTrue(service.downloadFile(big));
        // FileDownloader is started by hand with the intent downloadFile sent, using start id 1,
        // so it runs off the main looper.
        host.service(FileDownloader.class).onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        // Polls every millisecond, at most 10000 times, until the partial file appears.
        for (int i = 0; i < 10000 && !new File(service.getFilePath(big)).exists(); i++) {
            Thread.sleep(1);
        }
        service.cancelDownload(big);
        host.start(shadowOf(host.app).getNextStartedService());
        host.run();
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(big).status);
        assertFalse(new File(service.getFilePath(big)).exists());

        String d = host.serve("/d.mp3", 200, "audio/mpeg", new byte[]{7});
        start("DOWNLOAD", "FROM_URI", d);
        host.run();
        // Drains the download's DOWNLOADED and SAVED broadcasts, so the DELETE check below sees
        // only its own broadcast.
        took();
        start("DELETE", "FROM_URI", d);
        host.runUntil(() -> !got.isEmpty());
        assertEquals("DELETED " + d + ";", took());
        assertFalse(new File(service.getFilePath(d)).exists());
        assertFalse(service.isCached(d));
        // After a delete the entry stays in the map as READY, while isCached turns false.
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(d).status);

        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline: downloadFile returns false and the service stays
        // out of the foreground.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(service.downloadFile(d));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void savesLoadsSwitchesAndMerges() throws Exception {
        // Sets a flag and a state for "u1" with no download behind them; SAVE_CACHE with FILENAME
        // "one" writes them out.
        service.setItemFlag("u1", true);
        service.setItemState("u1", CacheItem.CacheStatus.DOWNLOADED);
        start("SAVE_CACHE", "FILENAME", "one");
        host.run();
        assertEquals("SAVED one;", took());
        host.destroy();
        AudioCacheService.registerCache("one", null);
        // A new host and service: the switch to "one" in setUp reads back the saved file and
        // broadcasts LOADED.
        setUp();
        assertEquals("LOADED one;", took());
        assertTrue(service.isCached("u1"));

        service.switchFile("two");
        service.setItemState("u2", CacheItem.CacheStatus.DOWNLOADED);
        host.run();
        service.switchFile("one");
        host.run();
        // Leaving a file saves it, so switching to "two" saves "one" and switching back saves
        // "two", in that order.
        assertEquals("SAVED one;SAVED two;", took());
        assertTrue(service.contains("u1"));
        assertFalse(service.contains("u2"));

        // Merges the entries of "two" into the current map and removes the "two" file and its
        // registration; a second call, with "two" gone, starts no service.
        service.mergeAndDelete("two");
        host.runUntil(() -> !host.app.getFileStreamPath("two").exists());
        assertTrue(service.contains("u1") && service.contains("u2"));
        assertNull(AudioCacheService.getCache("two"));
        service.mergeAndDelete("two");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void updaterRecordsADownloadForAnotherCacheFile() throws Exception {
        String a = host.serve("/o.mp3", 200, "audio/mpeg", new byte[]{9});
        // The download is queued while "one" is current, and the cache is switched to "two" before
        // it finishes.
        assertTrue(service.downloadFile(a));
        service.switchFile("two");
        host.run();
        assertTrue(took().contains("DOWNLOADED " + a + ";"));
        // The finished download is recorded in the saved "one" file, not in the now current map.
        assertFalse(service.contains(a));
        AudioCacheMap saved = new AudioCacheMap(9, null);
        saved.read(host.app, "one");
        assertTrue(saved.isCached(a));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getState(a));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void mapDropsItsLeastRecentlyUsedEntry() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2: x is set, y is flagged, then getState touches x, leaving y the least
        // recently used, so adding z evicts y. The listener gets y's uri, its path and true, and
        // y's file is removed.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, ok) -> deleted.add(uri + " " + path + " " + ok));
        File y = new File(map.getFilePath("http://h/y.mp3"));
        // A real file at y's cache path lets the test see that eviction deletes it.
        y.getParentFile().mkdirs();
        assertTrue(y.createNewFile());
        map.setState("http://h/x.mp3", CacheItem.CacheStatus.READY);
        map.setFlag("http://h/y.mp3", true);
        map.getState("http://h/x.mp3");
        map.setState("http://h/z.mp3", CacheItem.CacheStatus.QUEUED);
        assertTrue(map.contains("http://h/x.mp3") && map.contains("http://h/z.mp3"));
        assertFalse(map.contains("http://h/y.mp3") || y.exists());
        assertEquals("[http://h/y.mp3 " + y.getPath() + " true]", deleted.toString());
    }
}
