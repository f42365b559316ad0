/*
 * Runs once for each entry of MainActivity.SCREENS and checks that the list shows the screen's
 * titles array in order, and that dialog 2 shows the chosen track's title with exactly three of
 * the eight tags. The static helpers open a screen from MainActivity, run the manager services it
 * starts, choose a track and read the screen's string arrays; AudioScreenBranchesTest uses them
 * too.
 */
package com.zalmerex.mcbruninho.jagodoamor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ListAdapter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Each screen opens from the start, lists its playlist's tracks and shows a track's tags in
 * dialog 2.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {
    /** Tag values, all different; each screen shows three of them. */
    static final int[] KEYS = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
            MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR,
            MediaMetadataRetriever.METADATA_KEY_GENRE, MediaMetadataRetriever.METADATA_KEY_WRITER,
            MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS};

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        // Each parameter set holds the simple class name, used only to name the test, and the
        // index that open() passes to MainActivity.
        for (int i = 0; i < MainActivity.SCREENS.length; i++) {
            screens.add(new Object[] {MainActivity.SCREENS[i].getSimpleName(), i});
        }
        return screens;
    }

    private final int position;

    public AudioScreenTest(String name, int position) {
        this.position = position;
    }

    @Before
    public void lookUpOnTheTestThread() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void listsItsTracksAndShowsTheTagsOfTheChosenOne() {
        AudioScreen<?> screen = open(position);
        String[] titles = array(screen, "titles");
        ListAdapter list = screen.getListAdapter();
        String[] listed = new String[list.getCount()];
        for (int i = 0; i < listed.length; i++) {
            listed[i] = (String) list.getItem(i);
        }
        // The adapter's items are the titles array, with the same count and order.
        assertArrayEquals(titles, listed);

        for (int i = 0; i < KEYS.length; i++) {
            // Each tag of the first file gets its own value, tag0 to tag7, so the message shows
            // which keys a screen uses; tag1 is the artist, which every screen must show.
            ShadowMediaMetadataRetriever.addMetadata(array(screen, "files")[0], KEYS[i], "tag" + i);
        }
        String message = choose(screen, 0);
        assertTrue(message, message.contains(titles[0]) && message.contains("tag1"));
        int tags = 0;
        // Counts how many of the eight values appear in the message; each screen shows exactly
        // three.
        for (int i = 0; i < KEYS.length; i++) {
            tags += message.contains("tag" + i) ? 1 : 0;
        }
        assertEquals(message, 3, tags);
    }

    /** Opens the start, chooses the screen, and runs what the screen asks its manager for. */
    static AudioScreen<?> open(int position) {
        MainActivity start = Robolectric.setupActivity(MainActivity.class);
        // Clicking a position on MainActivity only records an intent for the screen, which is then
        // built with that intent.
        start.getListView().performItemClick(null, position, position);
        Intent intent = shadowOf(start).getNextStartedActivity();
        // asSubclass checks that the SCREENS entry is an Activity. setup takes the screen through
        // create and resume.
        AudioScreen<?> screen = (AudioScreen<?>) Robolectric.buildActivity(
                MainActivity.SCREENS[position].asSubclass(Activity.class), intent).setup().get();
        try {
            // Runs each service the screen started, oldest first, by reflecting onHandleIntent as
            // its worker would, then idles. A start made while handling is picked up by the same
            // loop, which ends when the queue is empty.
            for (Intent request; (request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                    != null; ) {
                Class<? extends Service> type =
                        Class.forName(request.getComponent().getClassName()).asSubclass(Service.class);
                Service manager = Robolectric.buildService(type, request).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(manager, request);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (ReflectiveOperationException e) {
            // A missing class or method fails the test as an assertion.
            throw new AssertionError(e);
        }
        return screen;
    }

    /** Chooses a listed track, and gives dialog 2's text. */
    static String choose(AudioScreen<?> screen, int track) {
        // Clicks the row, then idles so that the lookup's result, computed inline, reaches the
        // screen and dialog 2 is shown.
        screen.getListView().performItemClick(null, track, track);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails if the latest alert dialog is not showing.
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    /** One of the screen's track arrays: files, titles, descriptions or track_types. */
    static String[] array(AudioScreen<?> screen, String name) {
        // Finds the array by name: the screen's class name in lower case, then _ and the kind,
        // such as audio297304_titles for Audio297304.
        return screen.getResources().getStringArray(screen.getResources().getIdentifier(
                screen.getClass().getSimpleName().toLowerCase() + "_" + name, "array", screen.getPackageName()));
    }
}
