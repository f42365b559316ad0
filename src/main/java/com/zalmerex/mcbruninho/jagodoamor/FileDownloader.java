/*
 * Each download is an IntentService request without an action, handled one at a time on the worker
 * thread. A CANCEL request carries an action; onStartCommand only records its time in cancelTimes
 * on the main thread. The download loop checks cancelTimes before every read, so a cancel takes
 * effect within one buffer. Results go out as local broadcasts whose action ends in the outcome,
 * each with the request's extras so receivers can tell downloads apart.
 */
package com.zalmerex.mcbruninho.jagodoamor;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP or HTTPS into TO_PATH. Each broadcast (DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED, ERROR) carries the request's extras.
 */
public class FileDownloader extends IntentService {
  /**
   * Time of the last CANCEL for each URI. A download requested no later than that is cancelled.
   */
  private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // A cancel is noted here, since the worker thread may be busy with the download it cancels.
    if ("com.example.player.jagodoamor.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      // A later cancel for the same URI replaces an earlier one. A missing TIMESTAMP counts as 0.
      cancelTimes.put(intent.getStringExtra("com.example.player.jagodoamor.extra.FROM_URI"),
                      intent.getLongExtra("com.example.player.jagodoamor.extra.TIMESTAMP", 0));
    }
    return super.onStartCommand(intent, flags, startId);
  }

  private boolean isCancelled(final String fromUri, final long timestamp) {
    final Long cancelTime = cancelTimes.get(fromUri);
    // Example: a download stamped 100 is cancelled by a cancel stamped 100 or later, but not by
    // one stamped 99. So a request made after a cancel still runs.
    return cancelTime != null && cancelTime >= timestamp;
  }

  private void broadcast(final Intent intent) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  private Intent reply(final Intent request, final String result) {
    return new Intent("com.example.player.jagodoamor.FileDownloader.broadcast." + result)
        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request.getExtras());
  }

  /**
   * Writes into TO_PATH + ".part" and renames it when complete, so a failed or cancelled download
   * leaves TO_PATH as it was.
   */
  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent.getAction() != null) {
      // CANCEL intents also reach this queue after onStartCommand, so any intent with an action is
      // dropped here.
      return;
    }
    final String fromUri = intent.getStringExtra("com.example.player.jagodoamor.extra.FROM_URI");
    final long timestamp = intent.getLongExtra("com.example.player.jagodoamor.extra.TIMESTAMP", 0);
    final String accept = intent.getStringExtra("com.example.player.jagodoamor.extra.ACCEPT_HEADER");
    final List<String> unacceptable = intent.getStringArrayListExtra("com.example.player.jagodoamor.extra.UNACCEPTABLE_MIME_TYPES");
    final File file = new File(intent.getStringExtra("com.example.player.jagodoamor.extra.TO_PATH"));
    final File part = new File(file.getPath() + ".part");
    // DOWNLOADING is sent before connecting, so it goes out even when the connection then fails.
    broadcast(reply(intent, "DOWNLOADING"));
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(fromUri).openConnection();
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      final int code = connection.getResponseCode();
      // Any status other than 200 ends as ERROR, with the code and message in ERROR_MESSAGE.
      if (code != HttpURLConnection.HTTP_OK) {
        throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
      }
      final String type = connection.getContentType();
      if (type != null && unacceptable != null
          && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
        throw new IOException("Unacceptable content type " + type);
      }
      // getContentLength gives -1 when the length is unknown, and that -1 is sent as TOTAL_BYTES.
      final long total = connection.getContentLength();
      long progress = 0;
      long shownTime = 0;
      try (InputStream in = connection.getInputStream();
           OutputStream out = new FileOutputStream(part)) {
        final byte[] buffer = new byte[8192];
        int count;
        // The cancel check comes before read, so a cancelled download stops without reading
        // another buffer. read returns -1 at the end of the stream, which also ends the loop.
        while (!isCancelled(fromUri, timestamp) && (count = in.read(buffer)) >= 0) {
          out.write(buffer, 0, count);
          progress += count;
          // At most two progress broadcasts a second.
          if (SystemClock.elapsedRealtime() - shownTime >= 500) {
            shownTime = SystemClock.elapsedRealtime();
            broadcast(reply(intent, "PROGRESS")
                .putExtra("com.example.player.jagodoamor.extra.PROGRESS_BYTES", progress)
                .putExtra("com.example.player.jagodoamor.extra.TOTAL_BYTES", total));
          }
        }
      }
      // Checked again because the loop also ends on a cancel. The streams are closed by this
      // point, so the part file is complete before it is deleted or renamed.
      if (isCancelled(fromUri, timestamp)) {
        part.delete();
        broadcast(reply(intent, "CANCELLED"));
      } else if (part.renameTo(file)) {
        broadcast(reply(intent, "DOWNLOADED"));
      } else {
        // A failed rename falls into the catch below, which deletes the part file and sends ERROR.
        throw new IOException("Unable to write " + file);
      }
    } catch (final IOException e) {
      part.delete();
      broadcast(reply(intent, "ERROR")
          .putExtra("com.example.player.jagodoamor.extra.ERROR_MESSAGE", e.toString()));
    } finally {
      if (connection != null) {
        // disconnect runs on every path, including a failed status or content-type check.
        connection.disconnect();
      }
    }
  }
}
