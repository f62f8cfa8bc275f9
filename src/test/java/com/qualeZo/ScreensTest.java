/*
 * Runs each test once for each of two screens, launched from the launcher entry that names it. A
 * screen lists the tracks of the playlist saved under its own file name; a tap on a row shows a
 * progress dialog, fetches the track through the bound AudioCacheService and ends in dialog 2 with
 * the track's info or the failure. The tests check the dialog texts, which rows stay checked, when
 * the list takes taps, the ERROR broadcast and the toast for an unreadable file. setUp clears both
 * managers' static playlists, so each launch reads its file.
 */
package com.qualeZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Both screens, each launched as Android launches it, through one body.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    /**
     * {1} names each run after the screen's playlist file name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> screens() {
        // Each screen's playlist file, and the item detail its dialog 2 shows after a failed fetch.
        Function<AudioItem, String> album = item -> item.album;
        Function<AudioItem, String> description = item -> item.description;
        return Arrays.asList(
                new Object[]{Audioplayer_Main.class, Audioplayer_Main.PLAYLIST_FILE_NAME, album},
                new Object[]{Audioplayer_1615437998_458b92551b.class,
                        Audioplayer_1615437998_458b92551b.PLAYLIST_FILE_NAME, description});
    }

    private final Class<? extends Activity> screen;
    private final String fileName;
    private final Function<AudioItem, String> failedDetail;
    private AndroidHost host;
    private AudioCacheService cache;
    private Activity activity;

    public ScreensTest(Class<? extends Activity> screen, String fileName, Function<AudioItem, String> failedDetail) {
        this.screen = screen;
        this.fileName = fileName;
        this.failedDetail = failedDetail;
    }

    @Before
    public void setUp() {
        Audioplayer_1615437319_8a6ebcae7f_PlaylistManager.setCurrentPlaylist(null);
        AudioplayerPlaylistManager.setLoadedPlaylist(null);
        host = new AndroidHost();
        // The service is bound before launch; the tests use its getFilePath to find where each
        // track is stored.
        cache = host.bindable(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        host.destroy();
    }

    @Test
    public void tapsFetchSavedTracksAndShowTheirInfoOrFailure() throws Exception {
        Playlist playlist = new Playlist("test", "Test");
        List<String> titles = new ArrayList<>();
        for (String name : new String[]{"tagged", "missing", "unreadable"}) {
            AudioItem item = new AudioItem();
            item.title = "Title " + name;
            item.description = "About " + name;
            item.album = "Album " + name;
            item.type = "audio/mpeg";
            // The "missing" track answers 404; the other two answer 200 with three bytes.
            item.source = host.serve("/" + name + ".mp3", "missing".equals(name) ? 404 : 200, "audio/mpeg",
                    new byte[]{1, 2, 3});
            playlist.tracks.add(item);
            titles.add(item.title);
        }
        // Saved under the screen's file name before launch, so the screen lists these three tracks
        // instead of the bundled playlist.
        new Playlist.PlaylistLoader(playlist).save(host.app, fileName);
        String tagged = cache.getFilePath(playlist.tracks.get(0).source);
        // The first track's cache path reports "Tag Artist", and reading the third's path throws,
        // which the screen shows as a toast.
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(cache.getFilePath(playlist.tracks.get(2).source)),
                new IllegalArgumentException());
        List<Intent> errors = host.listen("com.example.audioplayer.AudioCache.broadcast.ERROR");

        ListView list = launch();
        assertEquals(titles, rows(list));

        // A good fetch shows the tag, leaves the row checked and takes taps again.
        Dialog info = tap(list, 0);
        assertTrue(message(info).contains("Tag Artist"));
        assertTrue(list.isItemChecked(0));
        assertTrue(list.isEnabled());
        info.dismiss();

        info = tap(list, 1);
        // A failed fetch shows the screen's chosen detail (album or description) together with the
        // FILE extra of the single ERROR broadcast, and unchecks the row.
        assertTrue(message(info).contains(failedDetail.apply(playlist.tracks.get(1))));
        assertEquals(1, errors.size());
        String error = errors.get(0).getStringExtra("com.example.audioplayer.extra.FILE");
        assertTrue(message(info).contains(error));
        assertFalse(message(info).contains("Tag Artist"));
        assertFalse(list.isItemChecked(1));
        assertTrue(list.isEnabled());
        info.dismiss();

        // Offline, downloadFile refuses the fetch.
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = Shadows.shadowOf(manager);
        // Kept to put the network back once the offline tap is checked.
        NetworkInfo online = manager.getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        info = tap(list, 2);
        assertTrue(message(info).contains(host.app.getString(R.string.offline)));
        assertFalse(list.isItemChecked(2));
        network.setActiveNetworkInfo(online);
        info.dismiss();

        // Tapped by hand rather than through tap, because this fetch ends in a toast instead of
        // dialog 2.
        list.performItemClick(null, 2, 2);
        host.runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertTrue(list.isEnabled());
        // The progress dialog is gone here too.
        assertNull(Shadows.shadowOf(activity).getDialogById(3));
    }

    @Test
    public void firstStartListsAndSavesTheBundledPlaylist() throws Exception {
        ListView list = launch();
        assertEquals(Arrays.asList(host.app.getResources().getStringArray(R.array.playlist_titles)), rows(list));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, fileName);
        assertEquals(3, loader.createPlaylist(host.app).tracks.size());
    }

    /** Launches the screen from the launcher entry that names it; each entry has its own label. */
    private ListView launch() {
        PackageManager manager = host.app.getPackageManager();
        Intent entry = null;
        Set<String> labels = new HashSet<>();
        List<ResolveInfo> entries = manager.queryIntentActivities(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName()), 0);
        for (ResolveInfo info : entries) {
            labels.add(info.loadLabel(manager).toString());
            // entry is set only when a launcher entry names this screen's class; otherwise
            // assertNotNull fails.
            if (info.activityInfo.name.equals(screen.getName())) {
                entry = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        // Equal counts mean no two launcher entries share a label.
        assertEquals(entries.size(), labels.size());
        assertNotNull(entry);
        // setup() takes the activity through create, start and resume before the host runs the
        // pending work.
        activity = Robolectric.buildActivity(screen, entry).setup().get();
        host.run();
        return activity.findViewById(R.id.track_list);
    }

    private static List<Object> rows(ListView list) {
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Adapter items are compared with title strings, so each item must equal its track's
            // title.
            rows.add(list.getItemAtPosition(i));
        }
        return rows;
    }

    /**
     * Taps a row: the progress dialog shows and the list takes no taps until the fetch ends in
     * dialog 2, which is returned, with the progress dialog removed.
     */
    private Dialog tap(ListView list, int position) {
        list.performItemClick(null, position, position);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Right after the tap the progress dialog shows and the list takes no more taps.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertFalse(list.isEnabled());
        // Runs until the latest dialog is no longer the progress dialog, meaning the fetch has
        // ended.
        host.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull(Shadows.shadowOf(activity).getDialogById(3));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof AlertDialog && info.isShowing());
        return info;
    }

    private static String message(Dialog dialog) {
        // Only called on dialogs that tap has already checked to be an AlertDialog.
        return Shadows.shadowOf((AlertDialog) dialog).getMessage().toString();
    }
}
