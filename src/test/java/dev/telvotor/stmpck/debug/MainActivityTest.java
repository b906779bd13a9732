/*
 * The jobs of the app through MainActivity as Robolectric launches it, then the update rules they
 * rest on. The release host is a loopback HttpServer that AppUpdater's https URL is pointed at.
 */
package dev.telvotor.stmpck.debug;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ApplicationPackageManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowInsets;

import com.sun.net.httpserver.HttpServer;

import dev.telvotor.stmpck.stmpckmobile.EbitenView;
import dev.telvotor.stmpck.stmpckmobile.Stmpckmobile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Every test runs with ShadowArchives installed, so archive signature lookups return whatever
 * ShadowArchives.signatures holds, and each test starts from the state that setUp builds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowArchives.class)
public class MainActivityTest {
  /**
   * These are two different signature sets: setUp gives SIGNED to both the installed package and
   * the archives, so by default a download matches, and handing archives OTHER_SIGNED makes the
   * two disagree.
   */
  private static final Signature[] SIGNED = {new Signature(new byte[] {1, 2, 3})};
  private static final Signature[] OTHER_SIGNED = {new Signature(new byte[] {9})};
  /**
   * These are the exact status lines the app reports through Stmpckmobile.reportUpdateStatus; the
   * tests compare them for equality, so any change of wording has to be made here as well.
   */
  private static final String CHECKING = "Checking for an update...";
  private static final String AVAILABLE = "An update is available.";
  private static final String NOT_NEWER = "No compatible newer update available.";
  private static final String OFFLINE = "Unable to check. Try again when online.";
  /**
   * This is the URI the installer intent is expected to carry, and the tests also read the staged
   * file back through it; its authority is the package name followed by ".update".
   */
  private static final Uri LATEST = Uri.parse("content://dev.telvotor.stmpck.debug.update/latest.apk");

  /**
   * The server's handler runs on the HttpServer's own thread and reads these static fields:
   * requests counts the exchanges, code and body set the next reply, and hold can delay every
   * reply until a test counts it down.
   */
  private static final AtomicInteger requests = new AtomicInteger();
  private static volatile int code;
  private static volatile byte[] body;
  private static volatile CountDownLatch hold;

  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private PackageManager packages;

  /** Robolectric never reads archive signatures: these stand for the archive's. */
  @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
  public static class ShadowArchives extends ShadowApplicationPackageManager {
    /**
     * The shadow reads this on every archive lookup; setUp resets it to SIGNED, and a test sets
     * OTHER_SIGNED to make an archive look foreign.
     */
    static Signature[] signatures;

    @Override
    @Implementation
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
      // GET_SIGNATURES is masked out before delegating, and the static array is attached
      // afterwards; a null info comes back as is, with nothing attached.
      PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES);
      if (info != null) {
        info.signatures = signatures;
      }
      return info;
    }
  }

  @BeforeClass
  public static void serveReleases() throws Exception {
    // Port 0 lets the system pick a free loopback port, and a backlog of 0 means the system
    // default.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext(
        "/",
        exchange -> {
          // The count goes up before the wait, so a test sees that a request arrived even while
          // hold is blocking the reply.
          requests.incrementAndGet();
          try {
            // With a latch at zero, await returns at once. With a latch of one, the reply stalls
            // until the test counts down or 10 seconds pass, which keeps the update worker busy in
            // the meantime.
            hold.await(10, TimeUnit.SECONDS);
          } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
          }
          // Every reply carries a Location header, so a 302 looks like a real redirect;
          // onlyAPlain200Counts expects one request only, meaning the redirect is not followed.
          exchange.getResponseHeaders().set("Location", "/moved");
          // In HttpServer a length of -1 means no body, so serve(200, new byte[0]) sends a 200
          // with no content rather than a zero-length stream.
          exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
          try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
          }
        });
    server.start();
    String loopback = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    // A JVM accepts URL.setURLStreamHandlerFactory only once, which is why the call sits in
    // @BeforeClass. Returning null for any protocol other than https keeps the default handlers,
    // so the plain http URL built below opens normally.
    URL.setURLStreamHandlerFactory(
        protocol ->
            !protocol.equals("https")
                ? null
                : new URLStreamHandler() {
                  @Override
                  protected URLConnection openConnection(URL url) throws IOException {
                    // Only the file part (path plus query) of the https URL is kept and sent over
                    // http to the loopback server, so a URL whose file part is /a?b opens loopback
                    // + "/a?b".
                    return new URL(loopback + url.getFile()).openConnection();
                  }
                });
  }

  @Before
  public void setUp() throws Exception {
    // The stub's counters and the server script are static and outlive each test, so all of them
    // are reset here.
    Stmpckmobile.statuses.clear();
    Stmpckmobile.suspends = 0;
    Stmpckmobile.backs = 0;
    requests.set(0);
    hold = new CountDownLatch(0);
    // By default the server answers 200 with the newer release, so a check finds an update unless
    // the test serves something else.
    serve(200, release("newer.apk"));
    // Marking the startup check as done keeps launch from starting the automatic check; tests of
    // that check set it back to false before launching.
    startupChecked().set(true);
    ShadowArchives.signatures = SIGNED;
    packages = RuntimeEnvironment.getApplication().getPackageManager();
    // The installed package also gets SIGNED, so the archive's signatures and the app's match
    // unless a test changes one side.
    shadowOf(packages).getInternalMutablePackageInfo("dev.telvotor.stmpck.debug").signatures = SIGNED;
    // By default the app may not install packages, so pressing Update first leads to the system
    // settings.
    shadowOf(packages).setCanRequestPackageInstalls(false);
  }

  // Job 2
  @Test
  public void safeAreaPadsTheRootBySystemBarsAndCutout() {
    launch();
    ViewGroup root = (ViewGroup) game().getParent();
    // Each side should take the inset of the type that sets it: 25 left from the cutout, 40 top
    // from the status bar and 30 bottom from the navigation bar, which gives the padding (25, 40,
    // 0, 30).
    root.dispatchApplyWindowInsets(
        new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 40, 0, 0))
            .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 30))
            .setInsets(WindowInsets.Type.displayCutout(), Insets.of(25, 0, 0, 0))
            .build());
    assertEquals(
        Arrays.asList(25, 40, 0, 30),
        Arrays.asList(root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom()));
  }

  // Job 3
  @Test
  public void backReachesTheGameOnce() {
    launch();
    // This is one full press, down and then up, and it must reach the game once, not once per
    // event.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertEquals(1, Stmpckmobile.backs);
  }

  // Job 4, with an offer that arrives while paused, waits for the resume and is not downloaded again.
  @Test
  public void lifecycleReachesGameAndUpdater() {
    launch();
    controller.pause();
    assertEquals(1, Stmpckmobile.suspends);
    assertTrue(game().suspended);
    // A check made while paused reports that an update is available but shows no dialog yet.
    checkManually();
    assertEquals(AVAILABLE, lastStatus());
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    // A second check while paused leaves the request count at 1, so the offer already fetched is
    // reused rather than downloaded again.
    checkManually();
    assertEquals(1, requests.get());
    // Resuming should show the dialog that was held back during the pause.
    controller.resume();
    assertFalse(game().suspended);
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    controller.pause().stop().destroy();
    assertNull(Stmpckmobile.updater);
  }

  // Job 5
  @Test
  public void gameUpdateErrorFailsTheApp() throws Exception {
    launch();
    Exception cause = new Exception("update loop");
    // onErrorOnGameUpdate is protected, so it is reached through reflection. invoke wraps whatever
    // the method throws in an InvocationTargetException, which the catch unwraps to check the
    // message and that the original cause is chained.
    Method onError = EbitenView.class.getDeclaredMethod("onErrorOnGameUpdate", Exception.class);
    onError.setAccessible(true);
    try {
      onError.invoke(game(), cause);
      // This is reached only if the call returned without throwing.
      throw new AssertionError("no failure");
    } catch (InvocationTargetException failure) {
      assertEquals("STMPCK game update failed", failure.getCause().getMessage());
      assertSame(cause, failure.getCause().getCause());
    }
  }

  // Job 6, with the sweep of stale downloads.
  @Test
  public void automaticCheckSweepsStalePartsAndOffersTrustedNewer() throws Exception {
    File cache = RuntimeEnvironment.getApplication().getCacheDir();
    // Only the .part file named like the app's downloads should be swept; other.part checks that
    // other files are left in place.
    File stale = new File(cache, "stmpck-update-1.part");
    File other = new File(cache, "other.part");
    assertTrue(stale.createNewFile() && other.createNewFile());
    startupChecked().set(false);
    launch();
    settle();
    assertFalse(stale.exists());
    assertTrue(other.exists());
    assertArrayEquals(release("newer.apk"), Files.readAllBytes(new File(cache, "update.apk").toPath()));
    // The automatic check adds no CHECKING line; only the launch line and the result appear.
    assertEquals(Arrays.asList("Check for a newer Android build.", AVAILABLE), Stmpckmobile.statuses);
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
  }

  @Test
  public void automaticCheckDropsUntrustedBuildsSilently() throws Exception {
    // With foreign archive signatures, the automatic check still makes its one request, but it
    // reports nothing more and stages no file.
    ShadowArchives.signatures = OTHER_SIGNED;
    startupChecked().set(false);
    launch();
    settle();
    assertEquals(1, requests.get());
    assertEquals(Arrays.asList("Check for a newer Android build."), Stmpckmobile.statuses);
    assertFalse(new File(activity.getCacheDir(), "update.apk").exists());
  }

  // Job 7
  @Test
  public void manualCheckReportsAndOffers() {
    launch();
    checkManually();
    // Index 0 is the launch line, so the manual check's lines are at positions 1 and 2.
    assertEquals(Arrays.asList(CHECKING, AVAILABLE), Stmpckmobile.statuses.subList(1, 3));
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
  }

  @Test
  public void onlyATrustedNewerBuildIsOffered() throws Exception {
    launch();
    // Serving the app's own APK means the same version from the same package, which should read
    // "Up to date."; each case after it should give NOT_NEWER.
    serve(200, Files.readAllBytes(new File(activity.getApplicationInfo().sourceDir).toPath()));
    assertEquals("Up to date.", checkManually());
    serve(200, release("same-version.apk"));
    assertEquals(NOT_NEWER, checkManually());
    serve(200, release("other-package.apk"));
    assertEquals(NOT_NEWER, checkManually());
    serve(200, "not an apk".getBytes());
    assertEquals(NOT_NEWER, checkManually());
    serve(200, release("newer.apk"));
    ShadowArchives.signatures = OTHER_SIGNED;
    assertEquals(NOT_NEWER, checkManually());
    ShadowArchives.signatures = SIGNED;
    // An installed package with no signatures is also refused.
    shadowOf(packages).getInternalMutablePackageInfo("dev.telvotor.stmpck.debug").signatures = null;
    assertEquals(NOT_NEWER, checkManually());
    // None of these cases may show an offer dialog.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void manualRequestJoinsTheRunningAutomaticCheck() throws Exception {
    // A latch of one holds the server, so the automatic check is still running when the manual
    // request comes in.
    hold = new CountDownLatch(1);
    serve(200, Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir).toPath()));
    startupChecked().set(false);
    launch();
    Stmpckmobile.updater.checkForUpdate();
    hold.countDown();
    settle();
    // Only one request is made: the manual call joins the check already running, and it reports
    // CHECKING followed by that check's result.
    assertEquals(1, requests.get());
    assertEquals(Arrays.asList(CHECKING, "Up to date."), Stmpckmobile.statuses.subList(1, 3));
  }

  // Job 8
  @Test
  public void laterLeavesTheUpdateForSettings() {
    launch();
    checkManually();
    // The negative button is Later.
    click(AlertDialog.BUTTON_NEGATIVE);
    assertEquals("Update available. Use Settings to retry.", lastStatus());
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void updateWithoutPermissionAsksForItThenGoesOn() {
    launch();
    checkManually();
    click(AlertDialog.BUTTON_POSITIVE);
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals(Uri.parse("package:dev.telvotor.stmpck.debug"), settings.getData());
    assertEquals("Allow updates from STMPCK to continue.", lastStatus());
    controller.pause().resume();
    assertEquals("Install permission not granted. Try again.", lastStatus());
    assertNull(shadowOf(activity).getNextStartedActivity());

    checkManually();
    click(AlertDialog.BUTTON_POSITIVE);
    // This drains the settings intent, so the next getNextStartedActivity sees only what the
    // resume starts.
    shadowOf(activity).getNextStartedActivity();
    shadowOf(packages).setCanRequestPackageInstalls(true);
    controller.pause().resume();
    assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
  }

  // Job 9, with the provider that serves the staged file.
  @Test
  public void installOpensTheInstallerOnTheStagedUpdate() throws Exception {
    shadowOf(packages).setCanRequestPackageInstalls(true);
    launch();
    checkManually();
    click(AlertDialog.BUTTON_POSITIVE);
    Intent installer = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    assertEquals(LATEST, installer.getData());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    // The installer can read the staged file only through this read grant.
    assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    assertEquals("Installer opened; confirm in Android.", lastStatus());
    assertEquals(1, Stmpckmobile.suspends);
    // This reads through UpdateProvider via the content resolver and must return exactly the
    // downloaded bytes.
    try (InputStream staged = activity.getContentResolver().openInputStream(LATEST)) {
      assertArrayEquals(release("newer.apk"), staged.readAllBytes());
    }
  }

  @Test
  public void installChecksTheStagedFileAgain() {
    shadowOf(packages).setCanRequestPackageInstalls(true);
    launch();
    checkManually();
    // The signatures change after the offer but before Update is pressed, so the click has to
    // verify the staged archive again and refuse it.
    ShadowArchives.signatures = OTHER_SIGNED;
    click(AlertDialog.BUTTON_POSITIVE);
    assertEquals("Update verification failed. Try again.", lastStatus());
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  // Job 10
  @Test
  public void onlyAPlain200Counts() {
    launch();
    // A 302, even one carrying a valid release, counts as offline.
    serve(302, release("newer.apk"));
    assertEquals(OFFLINE, checkManually());
    assertEquals(1, requests.get());
    serve(200, new byte[0]);
    assertEquals(OFFLINE, checkManually());
  }

  @Test
  public void nothingIsReportedAfterClose() {
    // The held reply keeps the check in flight across destroy.
    hold = new CountDownLatch(1);
    launch();
    Stmpckmobile.updater.checkForUpdate();
    controller.pause().stop().destroy();
    hold.countDown();
    settle();
    // The result that arrives after destroy must not be reported, so CHECKING stays last.
    assertEquals(CHECKING, lastStatus());
  }

  private void launch() {
    // setup() drives the activity through create, start and resume, so the game and the updater
    // are registered before launch returns.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  private EbitenView game() {
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The content view's first child is the root layout, and the root's first child is the game
    // view, the same layout StartTest checks.
    return (EbitenView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
  }

  /** Asks for a check as the game's settings do and returns the last status once it is done. */
  private String checkManually() {
    Stmpckmobile.updater.checkForUpdate();
    settle();
    return lastStatus();
  }

  private void click(int button) {
    // The click posts work to the main looper, and idle runs it before the test asserts.
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Waits for the update worker, then runs what it posted to the UI thread. */
  private static void settle() {
    // The worker is found by its thread name and joined for up to 20 seconds; if no such thread
    // exists, only the looper is idled.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().equals("stmpck-update")) {
        try {
          thread.join(20000);
        } catch (InterruptedException exception) {
          throw new AssertionError(exception);
        }
      }
    }
    // Robolectric's main looper runs posted results only when idled, so without this call the
    // worker's status reports would never appear.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String lastStatus() {
    List<String> statuses = Stmpckmobile.statuses;
    // This throws if no status has been reported yet.
    return statuses.get(statuses.size() - 1);
  }

  private static void serve(int status, byte[] bytes) {
    code = status;
    body = bytes;
  }

  private static byte[] release(String name) {
    try {
      // The release builds are read from target/ relative to the working directory, and a missing
      // file fails the test as an AssertionError.
      return Files.readAllBytes(new File("target", name).toPath());
    } catch (IOException exception) {
      throw new AssertionError(exception);
    }
  }

  private static AtomicBoolean startupChecked() throws Exception {
    Field field = AppUpdater.class.getDeclaredField("startupChecked");
    field.setAccessible(true);
    // This is AppUpdater's static AtomicBoolean itself, so set() changes what the next launch
    // does.
    return (AtomicBoolean) field.get(null);
  }
}
