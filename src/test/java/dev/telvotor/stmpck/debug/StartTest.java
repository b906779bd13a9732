/*
 * Starts the app as the phone does: Robolectric launches MainActivity, which starts the game's
 * stand-in bindings from stubs/. Run alone with: mvn -B test -Dtest=StartTest
 */
package dev.telvotor.stmpck.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import dev.telvotor.stmpck.stmpckmobile.EbitenView;
import dev.telvotor.stmpck.stmpckmobile.Stmpckmobile;

import go.Seq;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void startsTheGameInsideTheDarkRoot() {
    // statuses is static and outlives other tests in the same JVM, so it is cleared to make index
    // 0 this launch's first line.
    Stmpckmobile.statuses.clear();
    // setup() takes the activity through create, start and resume, so all the state asserted below
    // must be in place once launch finishes.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    assertSame(activity.getApplicationContext(), Seq.context);
    assertEquals(activity.getFilesDir().getAbsolutePath(), Stmpckmobile.filesDir);
    ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    // The root's background must be a ColorDrawable, or the cast fails, and its colour is the
    // opaque ARGB value 0xff111314.
    assertEquals(0xff111314, ((ColorDrawable) root.getBackground()).getColor());
    View game = root.getChildAt(0);
    assertTrue(game instanceof EbitenView);
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, game.getLayoutParams().width);
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, game.getLayoutParams().height);
    assertTrue(game.getKeepScreenOn());
    // The game view must hold focus after launch, so key events go to it.
    assertTrue(game.hasFocus());
    // The first status the app reports on launch is this line.
    assertEquals("Check for a newer Android build.", Stmpckmobile.statuses.get(0));
    assertNotNull(Stmpckmobile.updater);
  }
}
