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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * What the two track-list screens share. The screen lists the tracks of its playlist manager's
 * playlist, expanding and saving the bundled playlist on first start. A tap fetches the track into
 * the cache, with the progress dialog 3 shown meanwhile, and dialog 2 then shows the item label.
 */
@SuppressWarnings("deprecation")
abstract class TrackListActivity extends Activity {
    /**
     * Bound to the main looper, so results posted from the worker thread run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ItemFetcher itemFetcher;
    private ListView listView;
    /**
     * Replaced by the playlist's own list once loaded. Until then it is empty.
     */
    private List<AudioItem> tracks = new ArrayList<>();
    private int itemPosition;
    /**
     * Empty until setItemLabel runs, so dialog 2 would show no message.
     */
    private String itemLabel = "";

    /** The manager's PLAYLIST_LOADED, PLAYLIST_NOT_LOADED and PLAYLIST_EXPANDED actions. */
    abstract String[] playlistBroadcasts();

    abstract Intent createLoadIntent();

    /** The manager's EXPAND of the bundled arrays, saving the playlist file after. */
    abstract Intent createExpandIntent();

    abstract Playlist getPlaylist();

    abstract void setPlaylist(Playlist playlist);

    /** Starts the fetch of a tapped item, with the screen's callback. */
    abstract void fetch(ItemFetcher fetcher, AudioItem item);

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Index 1 must be PLAYLIST_NOT_LOADED, so the order of playlistBroadcasts matters.
            if (playlistBroadcasts()[1].equals(intent.getAction())) {
                // A fresh empty playlist for the expand to fill.
                setPlaylist(new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_name)));
                startService(createExpandIntent());
            } else {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED
                tracks = getPlaylist().tracks;
                List<String> titles = new ArrayList<>();
                for (AudioItem track : tracks) {
                    titles.add(track.title);
                }
                // The adapter keeps the order of tracks, so a list position is a track index.
                listView.setAdapter(new ArrayAdapter<>(TrackListActivity.this,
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
                itemPosition = position;
                // The list stays disabled until doListItemActionCommand, so taps cannot start
                // overlapping fetches.
                listView.setEnabled(false);
                // Dialog 2 is built anew for each item, so it shows that item's label.
                removeDialog(2);
                showDialog(3);
                fetch(itemFetcher, tracks.get(position));
            }
        });
        itemFetcher = new ItemFetcher(this);
        IntentFilter filter = new IntentFilter();
        for (String action : playlistBroadcasts()) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so the load's broadcast finds this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent());
    }

    @Override
    protected void onDestroy() {
        itemFetcher.close();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * Ends a fetch. With a path, reads the track info off the main thread and hands it to
     * trackInfoCallback on the main thread, or runs unreadable there when the file cannot be read.
     * Without one, the fetch failed and failed runs on the main thread.
     */
    final void onFetched(final ItemResult result, final TrackInfoCallback trackInfoCallback, Runnable failed,
                         final Runnable unreadable) {
        if (result.path == null) {
            // Posted rather than run, so failed always runs on the main thread.
            handler.post(failed);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reading the tags opens the file, so this stays off the main thread.
                    final TrackInfo trackInfo = TrackInfo.read(result.path);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            trackInfoCallback.onTrackInfo(trackInfo);
                        }
                    });
                } catch (Exception e) {
                    handler.post(unreadable);
                }
            }
        }).start();
    }

    /** The list takes taps again. */
    void doListItemActionCommand() {
        listView.setEnabled(true);
    }

    /** The label dialog 2 shows: the item's content, and the fetch error when there is one. */
    final void setItemLabel(String content, String error) {
        // fetch_error_label takes the content first, then the error.
        itemLabel = error != null ? getString(R.string.fetch_error_label, content, error) : content;
    }

    final void setItemChecked(boolean checked) {
        listView.setItemChecked(itemPosition, checked);
    }

    /** What both screens do when a fetched file cannot be read: the list takes taps again. */
    final class ShowUnreadableToast implements Runnable {
        @Override
        public final void run() {
            // Removed, not dismissed, so the next showDialog(3) builds a fresh progress dialog.
            removeDialog(3);
            doListItemActionCommand();
            Toast.makeText(TrackListActivity.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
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
