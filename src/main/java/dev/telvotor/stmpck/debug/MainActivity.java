/*
 * Hosts the game view full screen, padded clear of system bars and cutouts, and passes lifecycle,
 * back navigation and update requests to the Stmpckmobile bindings. onCreate starts the game with
 * the files directory, then wires an AppUpdater whose manual check the game triggers through a
 * registered Updater. Pause, resume and destroy are forwarded to both the game and the updater.
 */
package dev.telvotor.stmpck.debug;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import dev.telvotor.stmpck.stmpckmobile.EbitenView;
import dev.telvotor.stmpck.stmpckmobile.Stmpckmobile;
import dev.telvotor.stmpck.stmpckmobile.Updater;

import go.Seq;

public class MainActivity extends Activity {
  private EbitenView game;
  private AppUpdater updater;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Set first so the bindings have the application context before start runs.
    Seq.setContext(getApplicationContext());
    Stmpckmobile.start(getFilesDir().getAbsolutePath());
    game =
        new EbitenView(this) {
          @Override
          protected void onErrorOnGameUpdate(Exception exception) {
            // An error from the game's update loop crashes the app instead of being swallowed.
            throw new RuntimeException("STMPCK game update failed", exception);
          }
        };
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(0xff111314);
    root.addView(
        game,
        new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    // Padding the root by system-bar and cutout insets keeps the game inside the visible area; API
    // 30+ reads typed insets, older releases the system-window values.
    root.setOnApplyWindowInsetsListener(
        new View.OnApplyWindowInsetsListener() {
          @Override
          public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
              Insets safe =
                  insets.getInsets(
                      WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
              view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            } else {
              view.setPadding(
                  insets.getSystemWindowInsetLeft(),
                  insets.getSystemWindowInsetTop(),
                  insets.getSystemWindowInsetRight(),
                  insets.getSystemWindowInsetBottom());
            }
            return insets;
          }
        });
    setContentView(root);
    game.setKeepScreenOn(true);
    game.setFocusable(true);
    game.setFocusableInTouchMode(true);
    game.requestFocus();

    updater = new AppUpdater(this);
    Stmpckmobile.reportUpdateStatus("Check for a newer Android build.");
    Stmpckmobile.registerUpdater(
        new Updater() {
          @Override
          public void checkForUpdate() {
            // Posted to the UI thread because AppUpdater's non-volatile state is only used there.
            runOnUiThread(
                new Runnable() {
                  @Override
                  public void run() {
                    updater.check(true);
                  }
                });
          }
        });
    updater.startup();

    // API 33+ delivers back through the dispatcher; older releases reach onBackPressed below.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      getOnBackInvokedDispatcher()
          .registerOnBackInvokedCallback(
              OnBackInvokedDispatcher.PRIORITY_DEFAULT,
              new OnBackInvokedCallback() {
                @Override
                public void onBackInvoked() {
                  Stmpckmobile.back();
                }
              });
    }
  }

  @Override
  public void onBackPressed() {
    Stmpckmobile.back();
  }

  @Override
  protected void onPause() {
    // The updater is paused first, so an offer that arrives now waits for the next resume.
    if (updater != null) {
      updater.pause();
    }
    Stmpckmobile.suspend();
    if (game != null) {
      game.suspendGame();
    }
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // Unregistered before close, so the game can no longer request a check on a closed updater.
    Stmpckmobile.registerUpdater(null);
    if (updater != null) {
      updater.close();
    }
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (game != null) {
      game.resumeGame();
    }
    if (updater != null) {
      updater.resume();
    }
  }
}
