/*
 * Drives the cache service end to end under Robolectric. Each test starts actions through
 * onStartCommand or calls the service's API, then runs the helper services that were recorded and
 * checks broadcasts, files on disk and cache entries. All broadcasts go to one receiver that keeps
 * them in order, and last() picks the newest of a kind. The AsyncTask executor is made synchronous
 * and the main looper is idled after each step, so a helper's effects are visible as soon as the
 * call that ran it returns. Every service built here is kept so that tearDown destroys it.
 */
package com.zalmerex.mcbruninho.jagodoamor;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives AudioCacheService as the app does. The helper services it starts are only recorded by
 * Robolectric; run() runs one of them and delivers its broadcasts. Downloads come from a local
 * server that answers a path with its own bytes: 404 under /missing, text/html for .html.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * Prefix of every extra key that the tests read from broadcasts or put into start intents.
   */
  private static final String X = "com.example.player.jagodoamor.extra.";
  /**
   * Action prefix of the service's broadcasts; setUp registers one action for each event name.
   */
  private static final String EVENT = "com.example.player.jagodoamor.AudioCache.broadcast.";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Every broadcast received, oldest first. A test clears it when it needs to look at a fresh
   * round.
   */
  private final List<Intent> received = new ArrayList<>();
  /**
   * Starts already pulled from Robolectric's queue but not yet taken. The queue hands out each
   * start only once, so take() parks the others here.
   */
  private final List<Intent> started = new ArrayList<>();
  private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      received.add(intent);
    }
  };
  private HttpServer server;
  /**
   * Accept header of the most recent request, written by the server thread and read after the
   * download has run.
   */
  private String acceptHeader;
  private AudioCacheService service;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system pick a free port, which url() reads back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The body is the request path in UTF-8: /song.mp3 gives those 9 bytes, so a test can compare
    // the cached file with the path it asked for.
    server.createContext("/", exchange -> {
      acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
      final String path = exchange.getRequestURI().getPath();
      final byte[] body = path.getBytes(UTF_8);
      exchange.getResponseHeaders().set("Content-Type",
          path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
      // The declared length is the body size. Paths starting with /missing, such as /missing.mp3,
      // get a 404.
      exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    // AsyncTasks run at once on the calling thread, so only the posted results are left for idle()
    // to deliver.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    final IntentFilter filter = new IntentFilter();
    for (String event : new String[] {"STATUS_CHANGE", "ERROR", "DOWNLOADED", "DOWNLOADING",
        "SAVED", "LOADED", "DELETED", "CANCELLED", "ALREADY_IN_CACHE"}) {
      filter.addAction(EVENT + event);
    }
    // An intent with no categories still matches a filter that has categories, so broadcasts are
    // caught whether or not they carry DEFAULT.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    // Each test begins with one service that is created but neither bound nor started.
    service = newService();
  }

  /** LocalBroadcastManager is one for the whole run, so each test unregisters its receivers. */
  @After
  public void tearDown() {
    server.stop(0);
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    for (ServiceController<AudioCacheService> controller : services) {
      controller.destroy();
    }
  }

  private AudioCacheService newService() {
    // The controller is kept for tearDown, and the service object is returned.
    services.add(Robolectric.buildService(AudioCacheService.class).create());
    return services.get(services.size() - 1).get();
  }

  private String url(final String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /** The last AudioCache broadcast of that kind, or null. */
  private Intent last(final String event) {
    // Scans every broadcast and keeps overwriting found, so the newest match wins.
    Intent found = null;
    for (Intent intent : received) {
      if ((EVENT + event).equals(intent.getAction())) {
        found = intent;
      }
    }
    return found;
  }

  private static void idle() {
    // Runs everything queued on the main looper, such as posted AsyncTask results and local
    // broadcasts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Takes the oldest recorded start of that service. */
  private Intent take(final Class<? extends Service> type) {
    // Drains Robolectric's queue into started first, so starts of other types stay available to
    // later calls.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      started.add(intent);
    }
    // Starts are appended in order, so the first match is the oldest. The loop returns right after
    // the removal, so the list is never iterated after it changes.
    for (Intent intent : started) {
      if (intent.getComponent().getClassName().equals(type.getName())) {
        started.remove(intent);
        return intent;
      }
    }
    throw new AssertionError("not started: " + type.getSimpleName());
  }

  /** Runs the oldest recorded start of that helper service, as its worker thread would. */
  private void run(final Class<? extends Service> type) throws Exception {
    final Intent intent = take(type);
    // The helper is only created, not started, so none of its work runs until onHandleIntent is
    // called below.
    final Service helper = Robolectric.buildService(type, intent).create().get();
    // onHandleIntent is protected, so it is reached by reflection. getDeclaredMethod needs the
    // type itself to declare it.
    final Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
    handle.setAccessible(true);
    handle.invoke(helper, intent);
    // Idles so that broadcasts and posts made by the helper reach the receiver and the service.
    idle();
  }

  private void start(final String action, final String uri) {
    // The intent carries only the action and FROM_URI, which may be null, as it is for SAVE_CACHE.
    // The flags are 0 and the startId is 1.
    service.onStartCommand(new Intent("com.example.player.jagodoamor.AudioCache.action." + action)
        .putExtra(X + "FROM_URI", uri), 0, 1);
    idle();
  }

  private void download(final String uri) throws Exception {
    start("DOWNLOAD", uri);
    // The DOWNLOAD start records a FileDownloader start, and running it fetches the URL from the
    // local server.
    run(FileDownloader.class);
  }

  @Test
  public void downloadPutsTheBytesInTheCacheAndASecondOneFindsThem() throws Exception {
    final String uri = url("/song.mp3");
    download(uri);
    assertEquals(uri, last("DOWNLOADED").getStringExtra(X + "FROM_URI"));
    // The downloader asked the server for audio of any type.
    assertEquals("audio/*", acceptHeader);
    // The cached file holds the server's body, which is the path itself.
    assertArrayEquals("/song.mp3".getBytes(UTF_8),
        Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
    assertTrue(service.isCached(uri));
    assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);

    // A second request for a URI already cached is answered with ALREADY_IN_CACHE and the cached
    // path, without any downloader being run.
    start("DOWNLOAD", uri);
    assertEquals(service.getFilePath(uri), last("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
  }

  @Test
  public void deleteRemovesTheFile() throws Exception {
    final String uri = url("/gone.mp3");
    download(uri);
    final File file = new File(service.getFilePath(uri));
    // DELETE answers with a DELETED broadcast carrying the path of the removed file.
    start("DELETE", uri);
    assertEquals(file.getPath(), last("DELETED").getStringExtra(X + "TO_PATH"));
    assertFalse(file.exists());
    assertFalse(service.isCached(uri));
  }

  /** An entry made before any file is current goes into the first file's map. */
  @Test
  public void savedCacheComesBackInANewService() throws Exception {
    // Set before any file is current; the hasEntry check at the end shows that it survived the
    // save and reload.
    service.setItemStatus("early", CacheItem.Status.READY);
    // Choosing a file records an AudioCacheLoader start, which is run next, before any entries are
    // set.
    service.setCurrentFile("saved.json");
    run(AudioCacheLoader.class);
    service.setItemSize("u", 42);
    service.setItemSaved("u", true);
    service.setItemStatus("u", CacheItem.Status.DOWNLOADED);
    // Idles so that the STATUS_CHANGE broadcast for u arrives; its STATUS extra is the status
    // name.
    idle();
    assertEquals("DOWNLOADED", last("STATUS_CHANGE").getStringExtra(X + "STATUS"));
    // SAVE_CACHE needs no URI. It records an AudioCacheSaver start, which broadcasts SAVED with
    // the file name once it has run.
    start("SAVE_CACHE", null);
    run(AudioCacheSaver.class);
    assertEquals("saved.json", last("SAVED").getStringExtra(X + "FILENAME"));

    // A new process: no registered map, and a new service.
    services.get(0).destroy();
    // Registers null for saved.json, so the new service cannot reuse the map held in memory and
    // must load it from the saved file.
    AudioCacheService.putMap("saved.json", null);
    final AudioCacheService next = newService();
    next.setCurrentFile("saved.json");
    run(AudioCacheLoader.class);
    assertEquals("saved.json", last("LOADED").getStringExtra(X + "FILENAME"));
    final CacheItem item = next.getItem("u");
    // Size, saved flag and status all come back unchanged after the round trip through the file.
    assertEquals(42, item.size);
    assertTrue(item.saved);
    assertEquals(CacheItem.Status.DOWNLOADED, item.status);
    assertTrue(next.hasEntry("early"));
  }

  @SuppressWarnings("unchecked")
  @Test
  public void requestLoadMergesAnotherSavedCache() throws Exception {
    // onBind's binder is a ServiceBinder whose getService gives the CacheServiceApi. The cast is
    // unchecked, hence the suppression.
    final CacheServiceApi api = ((ServiceBinder<CacheServiceApi>) service.onBind(new Intent())).getService();
    api.setCurrentFile("other.json");
    run(AudioCacheLoader.class);
    // old goes into other.json's cache while that file is current.
    api.setItemSaved("old", true);
    // The saver and the loader run next are the starts recorded by these file switches.
    api.setCurrentFile("main.json");
    run(AudioCacheSaver.class);
    run(AudioCacheLoader.class);
    // Drops the registered map for other.json. The asserts below show that the load still brings
    // old back and that no other.json file is ever written.
    AudioCacheService.putMap("other.json", null);
    api.setItemSaved("new", true);

    // requestLoad merges the named cache into the current one instead of switching to it: new
    // stays and old is added.
    api.requestLoad("other.json");
    run(AudioCacheLoader.class);
    assertEquals("other.json", last("LOADED").getStringExtra(X + "FILENAME"));
    assertTrue(api.isCached("old"));
    assertTrue(api.isCached("new"));
    assertFalse(app.getFileStreamPath("other.json").exists());
  }

  @Test
  public void downloadForAnotherCacheFileGoesThroughTheUpdater() throws Exception {
    final String uri = url("/later.mp3");
    service.setCurrentFile("first.json");
    run(AudioCacheLoader.class);
    // The request is recorded while first.json is current, but its downloader only runs after the
    // switch to second.json.
    service.downloadFile(uri);
    service.setCurrentFile("second.json");
    run(AudioCacheSaver.class);
    run(AudioCacheLoader.class);
    // first.json's map is no longer registered, so the finished download has no map in memory to
    // go straight into.
    AudioCacheService.putMap("first.json", null);

    // After the downloader has run, an AudioCacheUpdater start has been recorded, and it is run
    // next.
    run(FileDownloader.class);
    run(AudioCacheUpdater.class);
    assertEquals(uri, last("DOWNLOADED").getStringExtra(X + "FROM_URI"));
    // The current cache, second.json, does not list the URI; only reloading first.json shows it,
    // together with its file on disk.
    assertFalse(service.isCached(uri));
    service.setCurrentFile("first.json");
    run(AudioCacheLoader.class);
    assertTrue(service.isCached(uri));
    assertTrue(new File(service.getFilePath(uri)).exists());
  }

  @Test
  public void httpErrorAndHtmlAnswerEndInError() throws Exception {
    for (String path : new String[] {"/missing.mp3", "/page.html"}) {
      final String uri = url(path);
      // Both a 404 and an HTML answer end with an ERROR broadcast naming the URI under FILE, the
      // entry in ERROR, and no file kept.
      download(uri);
      final Intent error = last("ERROR");
      assertEquals(uri, error.getStringExtra(X + "FILE"));
      assertNotNull(error.getStringExtra(X + "ERROR_MESSAGE"));
      assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
      assertFalse(new File(service.getFilePath(uri)).exists());
      // Clears the broadcasts so that the second path's last("ERROR") cannot return the first
      // path's broadcast.
      received.clear();
    }
  }

  @Test
  public void cancelledDownloadEndsCancelled() throws Exception {
    final String uri = url("/stopped.mp3");
    service.downloadFile(uri);
    service.cancelDownload(uri);
    // Built by hand so that the cancel reaches onStartCommand before onHandleIntent runs, an order
    // that run() cannot give.
    final FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
    // downloadFile and cancelDownload each recorded a FileDownloader start; the first is the
    // download request and the second is the cancel.
    final Intent request = take(FileDownloader.class);
    // The cancel arrives through onStartCommand as a second start would, with startId 2, before
    // the request itself is handled.
    downloader.onStartCommand(take(FileDownloader.class), 0, 2);
    // Called directly, since the method is visible from this package without reflection.
    downloader.onHandleIntent(request);
    idle();
    // The entry ends as CANCELLED, no DOWNLOADED broadcast was sent, and no file was left behind.
    assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
    assertNull(last("DOWNLOADED"));
    assertFalse(new File(service.getFilePath(uri)).exists());
  }

  @Test
  public void blankUriOrNoNetworkReturnsFalseAndStaysInTheBackground() {
    // An empty URI is refused even while a network is present.
    assertFalse(service.downloadFile(""));
    // With no active network set, the shadow ConnectivityManager reports none.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(null);
    assertFalse(service.downloadFile(url("/offline.mp3")));
    // Neither refused call recorded a service start or put the service in the foreground.
    assertNull(shadowOf(app).getNextStartedService());
    assertNull(shadowOf(service).getLastForegroundNotification());
  }
}
