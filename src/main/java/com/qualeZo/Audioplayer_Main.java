package com.qualeZo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher screen. It lists the tracks of the playlist kept by
 * Audioplayer_1615437319_8a6ebcae7f_PlaylistManager, expanding and saving the bundled playlist on
 * first start. A tap fetches the track into the cache, with the progress dialog 3 shown meanwhile,
 * and shows its track info in dialog 2.
 */
@SuppressWarnings("deprecation")
public class Audioplayer_Main extends Activity {
    static final String PLAYLIST_FILE_NAME = "main_playlist.json";

    String onItemFetchError;
    String itemCopyrightAlbum;
    String itemArtist;
    String itemTitle;
    String itemCopyrightYear;
    String itemCopyrightNotice;
    String itemSource;
    boolean itemLoaded;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ItemFetcher itemFetcher;
    private ListView listView;
    private List<AudioItem> tracks = new ArrayList<>();
    private int itemPosition;
    private String itemLabel = "";

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audioplayer_1615437319_8a6ebcae7f_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                Audioplayer_1615437319_8a6ebcae7f_PlaylistManager.setCurrentPlaylist(
                        new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_name)));
                Intent expand = new Intent(Audioplayer_1615437319_8a6ebcae7f_PlaylistManager.ACTION_EXPAND, null,
                        Audioplayer_Main.this, Audioplayer_1615437319_8a6ebcae7f_PlaylistManager.class);
                expand.putExtra(Audioplayer_1615437319_8a6ebcae7f_PlaylistManager.EXTRA_FILES_RES_ID,
                        R.array.playlist_files);
                expand.putExtra(Audioplayer_1615437319_8a6ebcae7f_PlaylistManager.EXTRA_TITLES_RES_ID,
                        R.array.playlist_titles);
                expand.putExtra(Audioplayer_1615437319_8a6ebcae7f_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                        R.array.playlist_descriptions);
                expand.putExtra(Audioplayer_1615437319_8a6ebcae7f_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                        R.array.playlist_track_types);
                expand.putExtra(Audioplayer_1615437319_8a6ebcae7f_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE_NAME);
                expand.putExtra(Audioplayer_1615437319_8a6ebcae7f_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
                startService(expand);
            } else {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED
                tracks = Audioplayer_1615437319_8a6ebcae7f_PlaylistManager.getCurrentPlaylist().tracks;
                List<String> titles = new ArrayList<>();
                for (AudioItem track : tracks) {
                    titles.add(track.title);
                }
                listView.setAdapter(new ArrayAdapter<>(Audioplayer_Main.this,
                        android.R.layout.simple_list_item_single_choice, titles));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.track_list);
        listView = (ListView) findViewById(R.id.track_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AudioItem item = tracks.get(position);
                itemPosition = position;
                itemLoaded = false;
                onItemFetchError = null;
                listView.setEnabled(false);
                // Dialog 2 is built anew for each item, so it shows that item's label.
                removeDialog(2);
                showDialog(3);
                itemFetcher.fetch(item, new Audioplayer_Main$16(Audioplayer_Main.this, item));
            }
        });
        itemFetcher = new ItemFetcher(this);
        IntentFilter filter = new IntentFilter(
                Audioplayer_1615437319_8a6ebcae7f_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1615437319_8a6ebcae7f_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1615437319_8a6ebcae7f_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1615437319_8a6ebcae7f_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME));
    }

    @Override
    protected void onDestroy() {
        itemFetcher.close();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * With a path, reads the track info off the main thread and hands it to Audioplayer_Main$17
     * on the main thread, or runs Audioplayer_Main$19 there when the file cannot be read. Without
     * one, the fetch failed: Audioplayer_Main$18 shows the item's own details.
     */
    void onItemResult(final AudioItem item, final ItemResult result) {
        if (result.path == null) {
            handler.post(new Audioplayer_Main$18(this, item));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final TrackInfo trackInfo = TrackInfo.read(result.path);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            new Audioplayer_Main$17(Audioplayer_Main.this, item).onTrackInfo(trackInfo);
                        }
                    });
                } catch (Exception e) {
                    handler.post(new Audioplayer_Main$19(Audioplayer_Main.this));
                }
            }
        }).start();
    }

    void doListItemActionCommand() {
        listView.setEnabled(true);
    }

    void setItemLabelContent() {
        itemLabel = getString(R.string.item_label, itemTitle, itemArtist, itemCopyrightAlbum, itemCopyrightYear,
                itemCopyrightNotice, itemSource);
        if (onItemFetchError != null) {
            itemLabel = getString(R.string.fetch_error_label, itemLabel, onItemFetchError);
        }
    }

    void checkDoItem() {
        listView.setItemChecked(itemPosition, itemLoaded);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.fetching_track));
            return dialog;
        }
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setMessage(itemLabel)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }
}
