/*
 * Stand-in for the package functions of the Go game's gomobile bindings. There is no game here:
 * it keeps what the app hands it (the files directory, the update status lines, the registered
 * Updater, suspends and backs) where a run can read it. The game's settings ask for a manual update
 * check through updater.
 */
package dev.telvotor.stmpck.stmpckmobile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Stmpckmobile {
  public static volatile String filesDir;
  public static final List<String> statuses = new CopyOnWriteArrayList<>();
  public static volatile Updater updater;
  public static volatile int suspends;
  public static volatile int backs;

  private Stmpckmobile() {}

  public static void start(String filesDir) {
    Stmpckmobile.filesDir = filesDir;
  }

  public static void reportUpdateStatus(String status) {
    statuses.add(status);
  }

  public static void registerUpdater(Updater updater) {
    Stmpckmobile.updater = updater;
  }

  public static synchronized void suspend() {
    suspends++;
  }

  public static synchronized void back() {
    backs++;
  }
}
