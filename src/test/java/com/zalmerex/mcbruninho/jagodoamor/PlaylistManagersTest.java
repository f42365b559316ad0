/*
 * Runs each playlist manager class through its EXPAND, SAVE, LOAD and CANCEL requests, then checks
 * the local broadcasts it sends, the status it records and the playlist it holds. Each request is
 * passed to onHandleIntent by reflection on a Robolectric-built service instead of going through
 * the worker thread. The constructor works out the action, extra and resource-array prefixes from
 * the class name. setUp registers the capturing receiver and clears the shared
 * AudioService.playlist, and tearDown unregisters the receiver. The call helper finds each
 * manager's static accessors by a name pattern, because the classes name them differently.
 */
package com.zalmerex.mcbruninho.jagodoamor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives each of the thirteen playlist managers through onHandleIntent, as its worker thread
 * would, and records the local broadcasts it sends.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
  /**
   * Milliseconds in one day; used to backdate a saved file by two days, past the one-day default.
   */
  private static final long DAY = 86400000L;

  /**
   * Each row is {simple name, class}: the name fills the "{0}" test label and is passed on to the
   * constructor.
   */
  @Parameters(name = "{0}")
  public static List<Object[]> managers() {
    final List<Object[]> managers = new ArrayList<>();
    for (Class<?> type : new Class<?>[] {Audio297296_PlaylistManager.class,
        Audio297298_PlaylistManager.class, Audio297299_PlaylistManager.class,
        Audio297300_PlaylistManager.class, Audio297302_PlaylistManager.class,
        Audio297303_PlaylistManager.class, Audio297304_PlaylistManager.class,
        Audio297305_PlaylistManager.class, Audio297307_PlaylistManager.class,
        Audio299884_PlaylistManager.class, Audio333230_PlaylistManager.class,
        Audio348443_PlaylistManager.class, Audio351051_PlaylistManager.class}) {
      managers.add(new Object[] {type.getSimpleName(), type});
    }
    return managers;
  }

  private final Class<?> type;
  private final String screen;
  /** The screen's track arrays, as in audio297298_; 297296 has no screen and borrows 297298's. */
  private final String arrays;
  private final String prefix;
  private final String extra;
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<Intent> received = new ArrayList<>();
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      received.add(intent);
    }
  };

  public PlaylistManagersTest(final String name, final Class<?> type) {
    this.type = type;
    // Keeps only the screen part of the name, which is the length of "Audio297296" in every class:
    // "Audio297303_PlaylistManager" gives "Audio297303".
    screen = name.substring(0, "Audio297296".length());
    // For example, "Audio297300" gives "audio297300_", so arrayId("files") looks up
    // "audio297300_files".
    arrays = (screen.equals("Audio297296") ? "audio297298" : screen.toLowerCase()) + "_";
    // Only Audio297303 sends and receives its actions and extras under the org.example.audioplayer
    // base.
    final String base = screen.equals("Audio297303")
        ? "org.example.audioplayer." : "com.zalmerex.mcbruninho.jagodoamor.";
    // Actions and broadcasts carry the screen name, such as
    // "…Audio297298.PlaylistManager.action.LOAD".
    prefix = base + screen + ".PlaylistManager.";
    // Extra names have no screen part, so "FILENAME" becomes "…PlaylistManager.extra.FILENAME" for
    // every screen sharing a base.
    extra = base + "PlaylistManager.extra.";
  }

  @Before
  public void setUp() throws Exception {
    final IntentFilter filter = new IntentFilter();
    for (String event : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
        "PLAYLIST_SAVED", "ERROR"}) {
      // Only these five events reach the receiver, so assertReceived counts nothing else the
      // manager sends.
      filter.addAction(prefix + "broadcast." + event);
    }
    // With this category on the filter, broadcasts that carry CATEGORY_DEFAULT still match;
    // broadcasts with no category match either way.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    // The static is shared by every test, so it is cleared here; otherwise the assertSame checks
    // could see a playlist left over from an earlier run.
    AudioService.playlist = null;
  }

  @After
  public void tearDown() {
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
  }

  /** Calls the manager's static method with one of these names. */
  private Object call(final String names, final Object... args) throws Exception {
    // The first declared method that matches both the pattern and the argument count is invoked;
    // the count tells the getter apart from the setter. If nothing matches, an AssertionError
    // naming the pattern is thrown.
    for (Method method : type.getDeclaredMethods()) {
      if (method.getName().matches(names) && method.getParameterCount() == args.length) {
        method.setAccessible(true);
        return method.invoke(null, args);
      }
    }
    throw new AssertionError(names);
  }

  private void setPlaylist(final Playlist playlist) throws Exception {
    // A null Playlist still arrives as one argument, because the varargs array wraps it, so it
    // matches the one-parameter setter.
    call("set(Current|Loaded)Playlist", playlist);
  }

  private Playlist playlist() throws Exception {
    return (Playlist) call("get(Current|Loaded)Playlist");
  }

  private PlaylistStatus status() throws Exception {
    return (PlaylistStatus) call("readStatus|getStatus", app);
  }

  private IntentService newService() {
    // create() runs onCreate only; requests are then delivered by calling onHandleIntent directly
    // through handle.
    return (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class)).create().get();
  }

  private Intent request(final String action, final String filename) {
    return new Intent(prefix + "action." + action).putExtra(extra + "FILENAME", filename);
  }

  private void handle(final IntentService service, final Intent intent) throws Exception {
    final Method method = type.getDeclaredMethod("onHandleIntent", Intent.class);
    method.setAccessible(true);
    method.invoke(service, intent);
    // Idling the main looper delivers broadcasts the manager posted there, so they are in received
    // before anything is asserted.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Checks and clears the broadcasts: each is an event, then pairs of extra name and value. */
  private void assertReceived(final String[]... broadcasts) {
    // The count must match exactly, so an extra or a missing broadcast fails the test.
    assertEquals(broadcasts.length, received.size());
    for (int i = 0; i < broadcasts.length; i++) {
      assertEquals(prefix + "broadcast." + broadcasts[i][0], received.get(i).getAction());
      // Every broadcast must carry exactly the listed extras: {"PLAYLIST_SAVED", "FILENAME",
      // "list"} expects (3 - 1) / 2 = 1 extra.
      assertEquals((broadcasts[i].length - 1) / 2, received.get(i).getExtras().size());
      for (int j = 1; j < broadcasts[i].length; j += 2) {
        assertEquals(broadcasts[i][j + 1], received.get(i).getStringExtra(extra + broadcasts[i][j]));
      }
    }
    received.clear();
  }

  private int arrayId(final String kind) {
    // getIdentifier returns 0 when no array has that name.
    return app.getResources().getIdentifier(arrays + kind, "array", app.getPackageName());
  }

  private Intent expand() {
    final Intent intent = request("EXPAND", "list");
    for (String kind : new String[] {"files", "titles", "descriptions", "track_types"}) {
      // For example, "track_types" is sent as "…extra.TRACK_TYPES_RES_ID" with the id of the
      // screen's track_types array.
      intent.putExtra(extra + kind.toUpperCase() + "_RES_ID", arrayId(kind));
    }
    return intent;
  }

  /** The old track, if the manager kept it, then the screen's tracks. */
  private String[] tracks(final boolean seeded, final String old, final String kind) {
    final List<String> all = new ArrayList<>();
    // When the manager keeps the old track, it comes first, ahead of the screen's tracks.
    if (seeded) {
      all.add(old);
    }
    all.addAll(Arrays.asList(app.getResources().getStringArray(arrayId(kind))));
    return all.toArray(new String[0]);
  }

  @Test
  public void expandSaveAndLoadGiveBackTheTracks() throws Exception {
    final Playlist shell = new Playlist();
    shell.id = "shell";
    shell.title = "Shell";
    shell.files = new String[] {"old.mp3"};
    shell.titles = new String[] {"Old"};
    shell.descriptions = new String[] {"Kept"};
    shell.trackTypes = new String[] {"audio"};
    // The starting playlist holds one track, so a manager that keeps it can be told apart from one
    // that replaces it.
    setPlaylist(shell);
    final IntentService service = newService();

    handle(service, expand());
    assertReceived(new String[] {"PLAYLIST_EXPANDED", "PLAYLIST_ID", "shell"});
    assertEquals(PlaylistStatus.EXPANDED, status());
    assertSame(playlist(), AudioService.playlist);
    handle(service, request("SAVE", "list"));
    assertReceived(new String[] {"PLAYLIST_SAVED", "FILENAME", "list"});
    assertEquals(PlaylistStatus.SAVED, status());

    // The manager's playlist is cleared so that the playlist checked next can only come from the
    // saved file, read by a new service.
    setPlaylist(null);
    // The file was written moments ago, so a one-minute max age reports FRESH.
    handle(newService(), request("LOAD", "list").putExtra(extra + "MAX_AGE_MILLISECS", 60000L));
    assertReceived(new String[] {"PLAYLIST_LOADED", "FILENAME", "list", "PLAYLIST_ID", "shell"});
    assertEquals(PlaylistStatus.FRESH, status());
    final Playlist loaded = playlist();
    assertSame(loaded, AudioService.playlist);
    assertEquals("Shell", loaded.title);
    // 296 and 302 seed the expander with the old tracks; the others keep only the new ones.
    final boolean seeded = screen.equals("Audio297296") || screen.equals("Audio297302");
    assertArrayEquals(tracks(seeded, "old.mp3", "files"), loaded.files);
    assertArrayEquals(tracks(seeded, "Old", "titles"), loaded.titles);
    assertArrayEquals(tracks(seeded, "Kept", "descriptions"), loaded.descriptions);
    assertArrayEquals(tracks(seeded, "audio", "track_types"), loaded.trackTypes);
  }

  @Test
  public void loadOfAMissingOrUnreadableFileIsNotLoaded() throws Exception {
    handle(newService(), request("LOAD", "missing"));
    assertReceived(new String[] {"PLAYLIST_NOT_LOADED", "STATUS", "NOT_FOUND", "FILENAME", "missing"});
    assertEquals(PlaylistStatus.NOT_FOUND, status());

    // A private file with text that is not a playlist makes LOAD fail with ERROR_LOADING rather
    // than NOT_FOUND.
    try (OutputStream out = app.openFileOutput("bad", Context.MODE_PRIVATE)) {
      out.write("not a playlist".getBytes());
    }
    handle(newService(), request("LOAD", "bad"));
    assertReceived(new String[] {"PLAYLIST_NOT_LOADED", "STATUS", "ERROR_LOADING", "FILENAME", "bad"});
  }

  @Test
  public void loadOfAFileOlderThanTheMaxAgeIsStale() throws Exception {
    final Playlist playlist = new Playlist();
    playlist.id = "old";
    setPlaylist(playlist);
    handle(newService(), request("SAVE", "old"));
    // Drops the PLAYLIST_SAVED broadcast, so the next assertReceived sees only the LOAD result.
    received.clear();
    setPlaylist(null);
    // setLastModified returns false if it could not set the time; the assertTrue stops the test
    // from going on with a fresh file.
    assertTrue(app.getFileStreamPath("old").setLastModified(System.currentTimeMillis() - 2 * DAY));

    // Without the extra the max age is one day.
    handle(newService(), request("LOAD", "old"));
    assertReceived(new String[] {"PLAYLIST_NOT_LOADED", "STATUS", "STALE", "FILENAME", "old"});
    assertEquals(PlaylistStatus.STALE, status());
    // createLoadIntent turns the age check off.
    handle(newService(), (Intent) call("createLoadIntent", app, "old"));
    assertReceived(new String[] {"PLAYLIST_LOADED", "FILENAME", "old", "PLAYLIST_ID", "old"});
    assertNotNull(playlist());
  }

  @Test
  public void expandOrSaveWithNothingLoadedIsAnError() throws Exception {
    // With no playlist, EXPAND and SAVE both end in ERROR broadcasts and matching error statuses.
    setPlaylist(null);
    final IntentService service = newService();
    handle(service, expand());
    assertReceived(new String[] {"ERROR", "STATUS", "ERROR_EXPANDING"});
    assertEquals(PlaylistStatus.ERROR_EXPANDING, status());

    handle(service, request("SAVE", "list"));
    assertReceived(new String[] {"ERROR", "STATUS", "ERROR_SAVING", "FILENAME", "list"});
    assertEquals(PlaylistStatus.ERROR_SAVING, status());
  }

  /** After a cancel, EXPAND reports CANCELLED_EXPANDING once and leaves the playlist as it was. */
  @Test
  public void requestsAfterCancelEndCancelled() throws Exception {
    final Playlist shell = new Playlist();
    shell.id = "shell";
    setPlaylist(shell);
    final IntentService service = newService();
    // The cancel is delivered through onStartCommand with start id 1, and the same service then
    // handles the later requests.
    service.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);

    handle(service, expand());
    assertReceived(new String[] {"ERROR", "STATUS", "CANCELLED_EXPANDING", "PLAYLIST_ID", "shell"});
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    // The same object is still the manager's playlist, so the cancelled EXPAND replaced nothing.
    assertSame(shell, playlist());

    // The cancel also ends a LOAD on the same service, reported as CANCELLED_LOADING before any
    // file lookup result.
    handle(service, request("LOAD", "missing"));
    assertReceived(new String[] {"ERROR", "STATUS", "CANCELLED_LOADING", "FILENAME", "missing"});
    assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
  }
}
