/*
 * Stand-in for the Updater interface of the Go game's gomobile bindings: the game's settings call
 * checkForUpdate on the registered Updater to ask for a manual update check.
 */
package dev.telvotor.stmpck.stmpckmobile;

public interface Updater {
  void checkForUpdate();
}
