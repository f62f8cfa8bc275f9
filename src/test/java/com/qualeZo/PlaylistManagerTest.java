/*
 * Runs one save, load and expand script against three manager classes, reaching each class's
 * same-named constants and static methods by reflection. key reads a constant and call invokes a
 * static method by name. setUp clears each manager's static playlist and collects all fifteen
 * broadcast actions in one list. step starts an intent, runs the host, then compares the actions
 * received in order with the expected ones and checks the status both in any EXTRA_STATUS extra
 * and from readStatus, clearing the list afterward.
 */
package com.qualeZo;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.res.Resources;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The three playlist managers as Android runs them: each started by intent, answering with local
 * broadcasts and the status readStatus reports.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * AudioplayerPlaylistManager names its accessors getLoadedPlaylist and setLoadedPlaylist; the
     * other two use getCurrentPlaylist and setCurrentPlaylist, as current and setCurrent choose.
     */
    private static final Class<?>[] MANAGERS = {AudioplayerPlaylistManager.class,
            Audioplayer_1615437319_8a6ebcae7f_PlaylistManager.class, Audioplayer_Background_PlaylistManager.class};
    /**
     * Names of constants, not actions: each manager's own action string is read through key.
     */
    private static final String[] BROADCASTS = {"BROADCAST_PLAYLIST_LOADED", "BROADCAST_PLAYLIST_NOT_LOADED",
            "BROADCAST_PLAYLIST_EXPANDED", "BROADCAST_PLAYLIST_SAVED", "BROADCAST_ERROR"};
    private static final long DAY = 86400000L;

    private AndroidHost host;
    private List<Intent> got;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        List<String> actions = new ArrayList<>();
        for (Class<?> m : MANAGERS) {
            // Clears the playlist each manager holds statically, so no test starts with one
            // already loaded.
            setCurrent(m, null);
            for (String b : BROADCASTS) {
                actions.add(key(m, b));
            }
        }
        // One list holds the broadcasts of all three managers (3 × 5 actions), so a stray
        // broadcast from any of them breaks the ordered comparison in step.
        got = host.listen(actions.toArray(new String[0]));
    }

    @After
    public void tearDown() {
        host.destroy();
    }

    @Test
    public void eachManagerSavesLoadsAndExpands() throws Exception {
        Resources res = host.app.getResources();
        String name = res.getString(R.string.playlist_name);
        for (Class<?> m : MANAGERS) {
            Playlist playlist = new Playlist(res.getString(R.string.playlist_id), name);
            playlist.author = "author";
            playlist.description = "description";
            playlist.imagePath = "image.png";
            playlist.category = "category";
            playlist.version = 3;
            playlist.autoDownload = true;
            playlist.currentTrack = 2;
            // 4000000000 is past Integer.MAX_VALUE (2147483647), so the round trip would show a
            // cut to int.
            playlist.currentPosition = 4000000000L;
            playlist.shuffle = true;
            playlist.repeat = true;
            setCurrent(m, playlist);
            step(m, intent(m, "ACTION_SAVE", "saved.json"), PlaylistStatus.SAVED, "BROADCAST_PLAYLIST_SAVED");

            setCurrent(m, null);
            // Loading through createLoadIntent yields FRESH and one LOADED broadcast; assertFields
            // then compares every public field with the saved playlist.
            step(m, load(m, "saved.json"), PlaylistStatus.FRESH, "BROADCAST_PLAYLIST_LOADED");
            assertFields(playlist, current(m));

            // With EXTRA_SAVE_AFTER_EXPANDING the manager sends EXPANDED and then SAVED, and the
            // status ends as SAVED.
            step(m, intent(m, "ACTION_EXPAND", "expanded.json")
                            .putExtra(key(m, "EXTRA_FILES_RES_ID"), R.array.playlist_files)
                            .putExtra(key(m, "EXTRA_TITLES_RES_ID"), R.array.playlist_titles)
                            .putExtra(key(m, "EXTRA_DESCRIPTIONS_RES_ID"), R.array.playlist_descriptions)
                            .putExtra(key(m, "EXTRA_TRACK_TYPES_RES_ID"), R.array.playlist_track_types)
                            .putExtra(key(m, "EXTRA_SAVE_AFTER_EXPANDING"), true),
                    PlaylistStatus.SAVED, "BROADCAST_PLAYLIST_EXPANDED", "BROADCAST_PLAYLIST_SAVED");
            Playlist expanded = current(m);
            assertEquals(3, expanded.tracks.size());
            for (int i = 0; i < 3; i++) {
                AudioItem track = expanded.tracks.get(i);
                assertEquals(res.getStringArray(R.array.playlist_files)[i], track.source);
                assertEquals(res.getStringArray(R.array.playlist_titles)[i], track.title);
                assertEquals(res.getStringArray(R.array.playlist_descriptions)[i], track.description);
                assertEquals(res.getStringArray(R.array.playlist_track_types)[i], track.type);
                // Each expanded track takes the playlist's name as its album.
                assertEquals(name, track.album);
            }

            setCurrent(m, null);
            step(m, load(m, "expanded.json"), PlaylistStatus.FRESH, "BROADCAST_PLAYLIST_LOADED");
            assertFields(expanded, current(m));
        }
    }

    @Test
    public void loadSaveExpandAndCancelRules() throws Exception {
        // Only this manager is run through the failure rules; the cancel is left to the end
        // because it stays in effect.
        Class<?> m = Audioplayer_1615437319_8a6ebcae7f_PlaylistManager.class;
        step(m, load(m, "missing.json"), PlaylistStatus.NOT_FOUND, "BROADCAST_PLAYLIST_NOT_LOADED");

        try (FileOutputStream out = host.app.openFileOutput("bad.json", 0)) {
            out.write("{\"id\":".getBytes("UTF-8"));
        }
        // A truncated JSON file gives ERROR_LOADING, while a missing file gave NOT_FOUND; both
        // broadcast NOT_LOADED.
        step(m, load(m, "bad.json"), PlaylistStatus.ERROR_LOADING, "BROADCAST_PLAYLIST_NOT_LOADED");

        // Without the max-age extra a load accepts a file up to one day old.
        setCurrent(m, new Playlist("old", "Old"));
        step(m, intent(m, "ACTION_SAVE", "old.json"), PlaylistStatus.SAVED, "BROADCAST_PLAYLIST_SAVED");
        File file = host.app.getFileStreamPath("old.json");
        // Modified 25 hours ago, past the one-day limit, the file counts as STALE; at 23 hours it
        // loads as FRESH.
        file.setLastModified(System.currentTimeMillis() - DAY - 3600000L);
        step(m, intent(m, "ACTION_LOAD", "old.json"), PlaylistStatus.STALE, "BROADCAST_PLAYLIST_NOT_LOADED");
        file.setLastModified(System.currentTimeMillis() - DAY + 3600000L);
        step(m, intent(m, "ACTION_LOAD", "old.json"), PlaylistStatus.FRESH, "BROADCAST_PLAYLIST_LOADED");

        // An empty file name is an error rather than a missing file: BROADCAST_ERROR with
        // ERROR_LOADING, and ERROR_SAVING for a save.
        step(m, load(m, ""), PlaylistStatus.ERROR_LOADING, "BROADCAST_ERROR");
        step(m, intent(m, "ACTION_SAVE", ""), PlaylistStatus.ERROR_SAVING, "BROADCAST_ERROR");

        setCurrent(m, null);
        // Expanding with no current playlist fails as ERROR_EXPANDING.
        step(m, intent(m, "ACTION_EXPAND", "x.json"), PlaylistStatus.ERROR_EXPANDING, "BROADCAST_ERROR");

        // Last: a cancelled instance stays cancelled.
        host.app.startService(intent(m, "ACTION_CANCEL", null));
        step(m, load(m, "old.json"), PlaylistStatus.CANCELLED_LOADING, "BROADCAST_ERROR");
        setCurrent(m, new Playlist("old", "Old"));
        step(m, intent(m, "ACTION_EXPAND", "x.json"), PlaylistStatus.CANCELLED_EXPANDING, "BROADCAST_ERROR");
    }

    /** Starts intent, runs it and checks the broadcasts it sent and the status readStatus gives. */
    private void step(Class<?> m, Intent intent, PlaylistStatus status, String... broadcasts) throws Exception {
        host.app.startService(intent);
        host.run();
        List<String> expected = new ArrayList<>();
        List<String> actual = new ArrayList<>();
        for (String b : broadcasts) {
            expected.add(key(m, b));
        }
        for (Intent i : got) {
            actual.add(i.getAction());
            // The status extra is checked only on broadcasts that carry it.
            if (i.hasExtra(key(m, "EXTRA_STATUS"))) {
                assertEquals(status.name(), i.getStringExtra(key(m, "EXTRA_STATUS")));
            }
        }
        assertEquals(expected, actual);
        // readStatus is invoked statically with the application context.
        assertEquals(status, call(m, "readStatus", host.app));
        got.clear();
    }

    private Intent intent(Class<?> m, String action, String filename) throws Exception {
        return new Intent(key(m, action), null, host.app, m).putExtra(key(m, "EXTRA_FILENAME"), filename);
    }

    private Intent load(Class<?> m, String filename) throws Exception {
        return (Intent) call(m, "createLoadIntent", host.app, filename);
    }

    private static Playlist current(Class<?> m) throws Exception {
        return (Playlist) call(m, m == AudioplayerPlaylistManager.class ? "getLoadedPlaylist" : "getCurrentPlaylist");
    }

    private static void setCurrent(Class<?> m, Playlist playlist) throws Exception {
        call(m, m == AudioplayerPlaylistManager.class ? "setLoadedPlaylist" : "setCurrentPlaylist", playlist);
    }

    /** A manager's static constant, private or not. */
    private static String key(Class<?> m, String name) throws Exception {
        // getDeclaredField finds only fields declared on that class; get(null) requires a static
        // field.
        Field field = m.getDeclaredField(name);
        field.setAccessible(true);
        return (String) field.get(null);
    }

    /** Calls a manager's package-private static method by name. */
    private static Object call(Class<?> m, String name, Object... args) throws Exception {
        // Takes the first declared method with that name, without looking at parameter types;
        // invoke with a null target requires it to be static.
        for (Method method : m.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Compares the public fields of two playlists, tracks included. */
    private static void assertFields(Object expected, Object actual) throws Exception {
        // getFields gives public fields, inherited ones included; List fields are compared element
        // by element by their public fields, and all other fields with equals, the field name
        // serving as the failure message.
        for (Field field : expected.getClass().getFields()) {
            if (field.getType() == List.class) {
                List<?> e = (List<?>) field.get(expected);
                List<?> a = (List<?>) field.get(actual);
                assertEquals(e.size(), a.size());
                for (int i = 0; i < e.size(); i++) {
                    assertFields(e.get(i), a.get(i));
                }
            } else {
                assertEquals(field.getName(), field.get(expected), field.get(actual));
            }
        }
    }
}
