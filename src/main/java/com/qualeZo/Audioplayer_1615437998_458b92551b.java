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
 * The screen of Audioplayer_Main over AudioplayerPlaylistManager. It lists the tracks of that
 * manager's playlist, expanding and saving the bundled playlist on first start. A tap fetches the
 * track into the cache, with the progress dialog 3 shown meanwhile, and shows its track info in
 * dialog 2.
 */
@SuppressWarnings("deprecation")
public class Audioplayer_1615437998_458b92551b extends Activity {
    static final String PLAYLIST_FILE_NAME = "playlist_1615437998.json";

    String lastErrorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    boolean trackInfoReady;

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
            if (AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                AudioplayerPlaylistManager.setLoadedPlaylist(
                        new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_name)));
                Intent expand = new Intent(AudioplayerPlaylistManager.ACTION_EXPAND, null,
                        Audioplayer_1615437998_458b92551b.this, AudioplayerPlaylistManager.class);
                expand.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
                expand.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
                expand.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
                expand.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
                expand.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE_NAME);
                expand.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
                startService(expand);
            } else {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED
                tracks = AudioplayerPlaylistManager.getLoadedPlaylist().tracks;
                List<String> titles = new ArrayList<>();
                for (AudioItem track : tracks) {
                    titles.add(track.title);
                }
                listView.setAdapter(new ArrayAdapter<>(Audioplayer_1615437998_458b92551b.this,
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
                trackInfoReady = false;
                lastErrorMessage = null;
                listView.setEnabled(false);
                // Dialog 2 is built anew for each item, so it shows that item's label.
                removeDialog(2);
                showDialog(3);
                itemFetcher.fetch(item,
                        new Audioplayer_1615437998_458b92551b$16(Audioplayer_1615437998_458b92551b.this, item));
            }
        });
        itemFetcher = new ItemFetcher(this);
        IntentFilter filter = new IntentFilter(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME));
    }

    @Override
    protected void onDestroy() {
        itemFetcher.close();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * With a path, reads the track info off the main thread and hands it to the $17 callback on
     * the main thread, or runs $19 there when the file cannot be read. Without one, the fetch
     * failed: $18 shows the item's own details.
     */
    private void onItemResult(final AudioItem item, final ItemResult result) {
        if (result.path == null) {
            handler.post(new Audioplayer_1615437998_458b92551b$18(this, item));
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
                            new Audioplayer_1615437998_458b92551b$17(Audioplayer_1615437998_458b92551b.this, item)
                                    .onTrackInfo(trackInfo);
                        }
                    });
                } catch (Exception e) {
                    handler.post(new Audioplayer_1615437998_458b92551b$19(Audioplayer_1615437998_458b92551b.this));
                }
            }
        }).start();
    }

    private void doListItemActionCommand() {
        listView.setEnabled(true);
    }

    private void setItemLabelContent() {
        itemLabel = getString(R.string.track_label, trackTitle, trackArtist, trackAlbum, trackGenre, trackComment,
                trackDescription);
        if (lastErrorMessage != null) {
            itemLabel = getString(R.string.fetch_error_label, itemLabel, lastErrorMessage);
        }
    }

    private void checkDoItem() {
        listView.setItemChecked(itemPosition, trackInfoReady);
    }

    static void access$3300(Audioplayer_1615437998_458b92551b activity, AudioItem item, ItemResult result) {
        activity.onItemResult(item, result);
    }

    static void access$5300(Audioplayer_1615437998_458b92551b activity) {
        activity.doListItemActionCommand();
    }

    static void access$5100(Audioplayer_1615437998_458b92551b activity) {
        activity.setItemLabelContent();
    }

    static void access$5500(Audioplayer_1615437998_458b92551b activity) {
        activity.checkDoItem();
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
