/*
 * Downloads the latest release APK on a background thread and compares its SHA-256 with the
 * installed APK. It keeps the file only if its package name matches, its version code is higher,
 * and its signatures equal the installed ones. A kept file is staged as update.apk in the cache
 * and offered in an install dialog once the activity is resumed. The activity must call startup
 * once, forward resume and pause, and call close on destroy; check can also be called on demand.
 * Results leave only through status, and candidate and the pending flags are handled on the UI
 * thread.
 */
package dev.telvotor.stmpck.debug;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import dev.telvotor.stmpck.stmpckmobile.Stmpckmobile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

final class AppUpdater {
  private static final String URL_LATEST =
      "https://downloads.example/stmpck/releases/android/arm64/app/latest.apk";
  /**
   * Static, so the cache sweep and the automatic check run once per process, even when the
   * activity is recreated.
   */
  private static final AtomicBoolean startupChecked = new AtomicBoolean();
  private final Activity activity;
  /**
   * Set when a worker starts and cleared by a UI-thread post after it ends, so a second download
   * cannot start while one is running.
   */
  private final AtomicBoolean checking = new AtomicBoolean();
  /**
   * Whether the running check reports every outcome; an automatic check stays silent unless a
   * manual request joins it.
   */
  private volatile boolean manual;
  private volatile boolean destroyed;
  /**
   * Volatile so close, on the UI thread, can disconnect it and unblock the worker's read.
   */
  private volatile HttpURLConnection connection;
  private Thread worker;
  private File candidate;
  /**
   * True while a staged candidate waits for its dialog, which offer shows only while the activity
   * is resumed.
   */
  private boolean offerPending;
  /**
   * True after the user is sent to the install-sources settings, so the next resume continues the
   * install.
   */
  private boolean permissionPending;
  private boolean resumed;

  AppUpdater(Activity activity) {
    this.activity = activity;
  }

  void startup() {
    // Removes temporary files left in the cache by download, which uses this prefix and suffix,
    // before the first automatic check.
    if (startupChecked.compareAndSet(false, true)) {
      File[] partials =
          activity
              .getCacheDir()
              .listFiles(
                  new FilenameFilter() {
                    @Override
                    public boolean accept(File directory, String name) {
                      return name.startsWith("stmpck-update-") && name.endsWith(".part");
                    }
                  });
      if (partials != null) {
        for (File partial : partials) {
          partial.delete();
        }
      }
      check(false);
    }
  }

  void resume() {
    resumed = true;
    // On return from settings, API 26+ rechecks the permission before installing; below 26 the
    // install goes ahead directly.
    if (permissionPending) {
      permissionPending = false;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
          && !activity.getPackageManager().canRequestPackageInstalls()) {
        status("Install permission not granted. Try again.");
      } else {
        install();
      }
    } else if (offerPending) {
      offer();
    }
  }

  void pause() {
    resumed = false;
  }

  void close() {
    // Set before disconnecting, so the worker treats the IOException that follows as cancellation
    // and reports nothing.
    destroyed = true;
    HttpURLConnection current = connection;
    if (current != null) {
      current.disconnect();
    }
    if (worker != null) {
      worker.interrupt();
    }
  }

  void check(boolean manualRequest) {
    if (destroyed) {
      return;
    }
    // A manual request during an automatic check upgrades it to manual, so its outcome gets
    // reported.
    if (checking.get()) {
      if (manualRequest) {
        manual = true;
        status("Checking for an update...");
      }
      return;
    }
    // An already staged update is offered again instead of being downloaded again.
    if (offerPending) {
      offer();
      return;
    }
    manual = manualRequest;
    if (!checking.compareAndSet(false, true)) {
      return;
    }
    if (manual) {
      status("Checking for an update...");
    }
    worker =
        new Thread(
            new Runnable() {
              @Override
              public void run() {
                File downloaded = null;
                boolean accepted = false;
                try {
                  downloaded = download();
                  // If the download is byte-identical to the installed APK file, there is no
                  // update.
                  if (Arrays.equals(hash(downloaded), hash(new File(activity.getApplicationInfo().sourceDir)))) {
                    downloaded.delete();
                    if (manual) {
                      status("Up to date.");
                    }
                  } else if (!trustedNewer(downloaded)) {
                    downloaded.delete();
                    if (manual) {
                      status("No compatible newer update available.");
                    }
                  } else {
                    // Hands the file to the UI-thread task, so the finally block does not delete
                    // it.
                    accepted = true;
                    final File apk = downloaded;
                    activity.runOnUiThread(
                        new Runnable() {
                          @Override
                          public void run() {
                            if (destroyed) {
                              apk.delete();
                              return;
                            }
                            // Fixed name in the cache; install opens a content URI under the
                            // package's .update authority rather than this path.
                            File staged = new File(activity.getCacheDir(), "update.apk");
                            if (!apk.renameTo(staged)) {
                              apk.delete();
                              if (manual) {
                                status("Unable to prepare update. Try again.");
                              }
                              return;
                            }
                            candidate = staged;
                            offerPending = true;
                            status("An update is available.");
                            if (resumed) {
                              offer();
                            }
                          }
                        });
                  }
                } catch (Exception exception) {
                  if (manual && !destroyed) {
                    status("Unable to check. Try again when online.");
                  }
                } finally {
                  if (!accepted && downloaded != null) {
                    downloaded.delete();
                  }
                  // Posted after the staging task, so both run in order on the UI thread and check
                  // cannot start a new download before candidate and offerPending are set.
                  activity.runOnUiThread(
                      new Runnable() {
                        @Override
                        public void run() {
                          checking.set(false);
                        }
                      });
                }
              }
            },
            "stmpck-update");
    worker.start();
  }

  private File download() throws Exception {
    // Uses the prefix and suffix that startup sweeps.
    File output = File.createTempFile("stmpck-update-", ".part", activity.getCacheDir());
    connection = (HttpURLConnection) new URL(URL_LATEST).openConnection();
    try {
      connection.setUseCaches(false);
      // Redirects are not followed, so any answer other than 200, including a 3xx, fails the
      // check.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      if (destroyed || connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("update unavailable");
      }
      // An overall 120-second budget on top of the 15-second per-read timeout; a slow trickle
      // whose every read stays under 15 s still stops at the deadline.
      long deadline = SystemClock.elapsedRealtime() + 120000L;
      try (InputStream input = connection.getInputStream();
          FileOutputStream out = new FileOutputStream(output)) {
        long total = 0;
        byte[] buffer = new byte[65536];
        for (int read; (read = input.read(buffer)) != -1; ) {
          total += read;
          // The cap is 128 × 1024 × 1024 = 134,217,728 bytes, and total is tested before writing,
          // so the chunk that crosses it is never written.
          if (destroyed || Thread.currentThread().isInterrupted() || total > 128L * 1024L * 1024L
              || SystemClock.elapsedRealtime() > deadline) {
            throw new IOException("cancelled or limit exceeded");
          }
          out.write(buffer, 0, read);
        }
        if (total == 0 || destroyed) {
          throw new IOException("empty or cancelled");
        }
        // Flushes the data to disk before the file is hashed and parsed.
        out.getFD().sync();
      }
      connection.disconnect();
      connection = null;
      return output;
    } catch (Throwable throwable) {
      connection.disconnect();
      connection = null;
      output.delete();
      throw throwable;
    }
  }

  /**
   * Rejects a null archive info, a different package name, or a version code that is not strictly
   * higher. For example, installed 41 and archive 41 is rejected even if the bytes differ. It also
   * requires a non-empty installed signature array equal, element by element, to the archive's.
   */
  private boolean trustedNewer(File apk) throws Exception {
    PackageManager manager = activity.getPackageManager();
    PackageInfo installed =
        manager.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
    PackageInfo archive =
        manager.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
    if (archive == null || !installed.packageName.equals(archive.packageName)) {
      return false;
    }
    // From API 28 the long version code is used; older releases only offer the int field.
    long installedVersion =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? installed.getLongVersionCode()
            : installed.versionCode;
    long archiveVersion =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? archive.getLongVersionCode()
            : archive.versionCode;
    return archiveVersion > installedVersion
        && installed.signatures != null
        && installed.signatures.length > 0
        && archive.signatures != null
        && Arrays.equals(installed.signatures, archive.signatures);
  }

  private void offer() {
    if (!resumed || destroyed || !offerPending) {
      return;
    }
    // Cleared before showing so a repeated resume does not stack dialogs; Later does not restore
    // it, so a later check downloads again.
    offerPending = false;
    new AlertDialog.Builder(activity)
        .setTitle("STMPCK update available")
        .setMessage("Install the newer version? Your saved games will be kept.")
        .setNegativeButton(
            "Later",
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int button) {
                status("Update available. Use Settings to retry.");
              }
            })
        .setPositiveButton(
            "Update",
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int button) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !activity.getPackageManager().canRequestPackageInstalls()) {
                  // Set before leaving, so resume on return either continues with install or
                  // reports the missing permission.
                  permissionPending = true;
                  try {
                    activity.startActivity(
                        new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName())));
                    status("Allow updates from STMPCK to continue.");
                  } catch (Exception exception) {
                    permissionPending = false;
                    status("Unable to open install permission settings.");
                  }
                } else {
                  install();
                }
              }
            })
        .show();
  }

  private void install() {
    if (destroyed) {
      return;
    }
    try {
      // Runs the package, version and signature test again on the staged file right before the
      // installer is launched.
      if (candidate == null || !trustedNewer(candidate)) {
        status("Update verification failed. Try again.");
        return;
      }
      // The game is suspended before the installer takes over the screen.
      Stmpckmobile.suspend();
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(
          Uri.parse("content://" + activity.getPackageName() + ".update/latest.apk"),
          "application/vnd.android.package-archive");
      // Lets the installer read the content URI it is given.
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      activity.startActivity(intent);
      status("Installer opened; confirm in Android.");
    } catch (Exception exception) {
      status("Unable to open the Android installer.");
    }
  }

  private void status(String message) {
    // After close, no status message reaches the game.
    if (!destroyed) {
      Stmpckmobile.reportUpdateStatus(message);
    }
  }

  /**
   * Streams the file in 64 KiB chunks into SHA-256 so the whole APK is never held in memory.
   */
  private static byte[] hash(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[65536];
      for (int read; (read = input.read(buffer)) != -1; ) {
        digest.update(buffer, 0, read);
      }
    }
    return digest.digest();
  }
}
