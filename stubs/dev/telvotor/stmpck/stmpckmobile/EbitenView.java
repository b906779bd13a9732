/*
 * Stand-in for the EbitenView of the Go game's ebitenmobile bindings, which draws the game. This
 * one draws nothing; it keeps whether the game is suspended. The real view calls
 * onErrorOnGameUpdate when the game's update loop fails.
 */
package dev.telvotor.stmpck.stmpckmobile;

import android.content.Context;
import android.view.View;

public class EbitenView extends View {
  public volatile boolean suspended;

  public EbitenView(Context context) {
    super(context);
  }

  protected void onErrorOnGameUpdate(Exception exception) {}

  public void suspendGame() {
    suspended = true;
  }

  public void resumeGame() {
    suspended = false;
  }
}
