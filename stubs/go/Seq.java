/*
 * Stand-in for gomobile's go.Seq, which the Go game's bindings bring: it only keeps the context
 * that the app hands it. The real class loads the game's native library.
 */
package go;

import android.content.Context;

public final class Seq {
  public static volatile Context context;

  private Seq() {}

  public static void setContext(Context context) {
    Seq.context = context;
  }
}
