/*
 * Covers what the parameterised screen test leaves out: a track with an empty file path, a lookup
 * that throws, and each of dialog 2's three buttons. It reuses AudioScreenTest's helpers to open a
 * screen and choose tracks.
 */
package com.zalmerex.mcbruninho.jagodoamor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.Toast;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The other outcomes of choosing a track, and dialog 2's buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenBranchesTest {
    @Before
    public void lookUpOnTheTestThread() {
        // AsyncTasks run inline, so one idle of the main looper after a click delivers the
        // lookup's result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** After another track's dialog 2, so that the dialog is made anew for this track. */
    @Test
    public void aTrackWithNothingToLookUpShowsBlanks() {
        // Screen 2 is used because its files array holds an empty entry. Without one, indexOf
        // gives -1 and titles[-1] throws.
        AudioScreen<?> screen = AudioScreenTest.open(2);
        AudioScreenTest.choose(screen, 0);
        int track = Arrays.asList(AudioScreenTest.array(screen, "files")).indexOf("");
        String title = AudioScreenTest.array(screen, "titles")[track];
        // Metadata is set for the empty path, so the text would show not looked up if a lookup
        // ran; ResultLoader returns before reading it.
        ShadowMediaMetadataRetriever.addMetadata("", MediaMetadataRetriever.METADATA_KEY_ARTIST, "not looked up");
        // The title fills the first slot and the other five arguments are empty strings.
        assertEquals(screen.getString(R.string.track_info_year, title, "", "", "", "", ""),
                AudioScreenTest.choose(screen, track));
    }

    @Test
    public void aFailingLookupShowsTheToast() {
        AudioScreen<?> screen = AudioScreenTest.open(0);
        // Makes setDataSource throw for the first file, which ResultLoader turns into a failed
        // result.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(AudioScreenTest.array(screen, "files")[0]),
                new IllegalArgumentException("unreadable"));
        screen.getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        // Only the first dialog was ever shown, so dialog 2 never appeared after the failure.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // Robolectric's removeDialog only forgets a dialog: showing dialog 3 again makes a new one.
        Dialog progress = ShadowDialog.getLatestDialog();
        screen.showDialog(3);
        assertNotSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theListenerKeepsDialogTwosTextForNeutralAndPositiveOnly() {
        // Screen 5 is an Audio297304, whose listener stores dialog 2's text in selectedTitle.
        Audio297304 screen = (Audio297304) AudioScreenTest.open(5);
        String message = AudioScreenTest.choose(screen, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Negative leaves selectedTitle null. The field is reset after the neutral click so that
        // the positive click is checked on its own.
        click(screen, dialog, DialogInterface.BUTTON_NEGATIVE);
        assertNull(screen.selectedTitle);
        click(screen, dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(message, screen.selectedTitle);
        screen.selectedTitle = null;
        click(screen, dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(message, screen.selectedTitle);
    }

    private static void click(AudioScreen<?> screen, AlertDialog dialog, int button) {
        // Shows dialog 2 again before every click, because each click closes it.
        screen.showDialog(2);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
