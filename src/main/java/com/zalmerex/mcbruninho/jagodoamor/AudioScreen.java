/*
 * Runs a screen through local broadcasts. onCreate registers for the manager's three replies and
 * starts LOAD. The receiver then either starts EXPAND or lists the returned playlist's titles, and
 * a click goes through ResultLoader to handleLoadResult. The type parameter A is the concrete
 * screen, so the factory functions receive the subclass itself through self. The playlist,
 * listener and info fields are shared by the receiver, the list click, the dialogs and the static
 * helpers.
 */
package com.zalmerex.mcbruninho.jagodoamor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * What the twelve audio screens share. A screen asks its playlist manager to LOAD its saved
 * playlist; when there is none, or it is stale, it hands the manager a shell playlist to EXPAND
 * with the screen's track arrays and save. It lists the tracks of the playlist that comes back.
 * Choosing a track shows dialog 3 while the loader looks up the track's tags; the screen's
 * callback or fallback then fills its fields and shows them in dialog 2, or its error runnable
 * shows a toast. A screen hands the constructor its manager, its track arrays and the makers of
 * its four classes, and writes its dialog text.
 */
abstract class AudioScreen<A extends AudioScreen<A>> extends ListActivity
        implements DialogInterface.OnClickListener {
    private final Class<? extends IntentService> manager;
    /** The manager's action prefix. */
    private final String prefix;
    private final Supplier<Playlist> loaded;
    private final Consumer<Playlist> load;
    /** Files, titles, descriptions and track types. */
    private final int[] arrays;
    private final BiFunction<A, AudioItem, ResultLoader.ResultListener> listeners;
    private final BiFunction<A, AudioItem, TrackInfoCallback> callbacks;
    private final BiFunction<A, AudioItem, Runnable> fallbacks;
    private final Function<A, Runnable> errors;
    private Playlist playlist;
    /** The load listener of the chosen track; dialog 2's buttons report to it. */
    private ResultLoader.ResultListener listener;
    /** Dialog 2's text. */
    private String info;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it receives replies only while the
     * screen exists.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED starts an expansion. PLAYLIST_LOADED and PLAYLIST_EXPANDED both reach the
            // else branch and take whatever playlist the loaded supplier gives.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                expand();
            } else {
                playlist = loaded.get();
                // Titles are listed in array order, so a list position is also an index into files
                // and descriptions.
                setListAdapter(new ArrayAdapter<>(AudioScreen.this, android.R.layout.simple_list_item_1,
                        playlist.titles));
            }
        }
    };

    AudioScreen(Class<? extends IntentService> manager, String prefix, Supplier<Playlist> loaded,
            Consumer<Playlist> load, int[] arrays, BiFunction<A, AudioItem, ResultLoader.ResultListener> listeners,
            BiFunction<A, AudioItem, TrackInfoCallback> callbacks, BiFunction<A, AudioItem, Runnable> fallbacks,
            Function<A, Runnable> errors) {
        this.manager = manager;
        this.prefix = prefix;
        this.loaded = loaded;
        this.load = load;
        this.arrays = arrays;
        this.listeners = listeners;
        this.callbacks = callbacks;
        this.fallbacks = fallbacks;
        this.errors = errors;
    }

    /** Dialog 2's text, made from the screen's track fields. */
    abstract String text();

    @SuppressWarnings("unchecked")
    private A self() {
        // The cast holds as long as each subclass names itself as A.
        return (A) this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            // Example: with a prefix of p., the filter accepts p.broadcast.PLAYLIST_LOADED.
            filter.addAction(prefix + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before LOAD is started, so a quick reply cannot arrive
        // unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        startService(request("LOAD"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * An intent for the manager, naming the playlist's file after the screen. A LOAD without a max
     * age gets the manager's default, so a playlist saved over a day ago is stale.
     */
    private Intent request(String action) {
        // The intent names the manager class, so it is explicit. FILENAME is the screen's simple
        // name, which gives each screen its own file.
        return new Intent(prefix + "action." + action, null, this, manager)
                .putExtra(extra("FILENAME"), getClass().getSimpleName());
    }

    /** The manager's extras are named by its prefix without the screen's name. */
    private String extra(String name) {
        // Example: a prefix of x.Audio297298. on screen Audio297298 gives x.extra.FILENAME.
        return prefix.replace(getClass().getSimpleName() + ".", "") + "extra." + name;
    }

    private void expand() {
        Playlist shell = new Playlist();
        // The shell carries only its id, the screen's simple name.
        shell.id = getClass().getSimpleName();
        // load receives the shell before the EXPAND request is started.
        load.accept(shell);
        // arrays must hold at least four resource ids, in this order: files, titles, descriptions,
        // track types.
        startService(request("EXPAND").putExtra(extra("FILES_RES_ID"), arrays[0])
                .putExtra(extra("TITLES_RES_ID"), arrays[1])
                .putExtra(extra("DESCRIPTIONS_RES_ID"), arrays[2])
                .putExtra(extra("TRACK_TYPES_RES_ID"), arrays[3])
                .putExtra(extra("SAVE_AFTER_EXPANDING"), true));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        AudioItem item = new AudioItem(playlist.titles[position], playlist.descriptions[position],
                playlist.files[position]);
        // The listener is stored before the lookup starts, since dialog 2's buttons report to it
        // later.
        listener = listeners.apply(self(), item);
        // Dialog 3 shows while the lookup runs; the shown callback and error runnable remove it.
        showDialog(3);
        new ResultLoader(listener).execute(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Every id other than 3 gets the track dialog.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.looking_up_track_info));
            return progress;
        }
        // info is read only when the dialog is built, and the dialog keeps that text afterwards;
        // removeTrackDialog makes the next showDialog(2) build it again.
        return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(info)
                .setPositiveButton(android.R.string.ok, this)
                .setNeutralButton(R.string.close, this)
                .setNegativeButton(android.R.string.cancel, this).create();
    }

    /** Dialog 2's buttons hand its text and the button's code to the track's load listener. */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // All three buttons call onStatus, and the listener decides which codes matter.
        listener.onStatus(info, which);
    }

    /**
     * Runs the screen's callback with the tags, its fallback when the track has nothing to look
     * up, or its error runnable when the lookup failed.
     */
    static <A extends AudioScreen<A>> void handleLoadResult(AudioScreen<A> screen, AudioItem item,
            LoadResult result) {
        // failed is tested first, so a failed result runs the error runnable even if info is set.
        if (result.failed) {
            screen.errors.apply(screen.self()).run();
        } else if (result.info == null) {
            // Each branch gets a new runnable or callback from the screen's factory, bound to this
            // screen and item.
            screen.fallbacks.apply(screen.self(), item).run();
        } else {
            screen.callbacks.apply(screen.self(), item).onTrackInfo(result.info);
        }
    }

    /** Drops the previous track's dialog 2, so that showDialog(2) makes it anew. */
    static void removeTrackDialog(AudioScreen<?> screen) {
        screen.removeDialog(2);
    }

    /** Makes dialog 2's text from the fields just set. */
    static void updateTrackInfo(AudioScreen<?> screen) {
        screen.info = screen.text();
    }

    /** Redraws the track list. */
    static void refreshTrackList(AudioScreen<?> screen) {
        // invalidateViews redraws the rows without replacing the adapter.
        screen.getListView().invalidateViews();
    }
}
